/*
 * Plays levels to their end and checks how a won or lost level hands over to MainMenuCanvas and
 * how the introduction picks the starting level. winLevel gives the tests a quick win by removing
 * every other enemy and shooting the last one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {
    @Before
    public void boot() throws Exception {
        Phone.start();
    }

    /** Leaves the enemy in slot 4 alone on the level, lets squad member 1 shoot it down and ends the turn. */
    static void winLevel(SquadronGame game) throws Exception {
        for (int unit = 5; unit < game.unitCapacity; unit++) {
            if (game.units[8][unit] == 2) {
                game.units[0][unit] = 0;
                game.clearCell(game.units[1][unit], game.units[2][unit]);
            }
        }
        // Field 16 at 100 makes the shot sure, and an order from member 1's cell onto slot 4's
        // cell is an attack.
        game.units[16][1] = 100;
        Phone.order(game.units[1][1], game.units[2][1], game.units[1][4], game.units[2][4]);
        assertEquals(0, game.units[0][4]);
        Phone.press('0');
        assertTrue(game.gameOver);
        assertEquals(0, game.statusY);
    }

    @Test
    public void eachWonLevelOffersTheNextWithTheSurvivorsUntilTheGameIsWon() throws Exception {
        SquadronGame game = Phone.newGame();
        // Removing member 3 first shows each new level carries over only the survivors 1, 2 and 3.
        game.units[0][3] = 0;
        String[] names = {"", "REACTOR", "COMMAND DECK"};
        for (int level = 1; level <= 3; level++) {
            assertEquals(level, game.levelNumber);
            assertArrayEquals(new int[] {1, 2, 3, 0}, java.util.Arrays.copyOf(game.units[0], 4));
            winLevel(game);
            Phone.press(Phone.FIRE);
            MainMenuCanvas menu = Phone.current(MainMenuCanvas.class);
            // The menu's levelNumber is already the next level, so field levelNumber - 1 of ln.png
            // matches names[level].
            if (level < 3) {
                assertTrue(MainMenuCanvas.showHint);
                assertEquals(names[level], new SaveData().readField("ln.png", menu.levelNumber - 1));
                Phone.press(Phone.FIRE);
                game = Phone.current(SquadronGame.class);
            } else {
                // Winning level 3 leaves the menu in state 3 with VICTORY as its first line, and
                // FIRE clears the win flag.
                assertEquals(3, menu.gameState);
                assertTrue(menu.actionPending);
                assertEquals("VICTORY", MenuTest.menuItems(menu, 1)[0].trim());
                Phone.press(Phone.FIRE);
                assertFalse(MainMenuCanvas.gameWon);
                assertFalse(menu.actionPending);
            }
        }
    }

    @Test
    public void theLevelIsLostWhenTheWholeSquadFalls() throws Exception {
        SquadronGame game = Phone.newGame();
        // With every member at 1 health and slot 4 sure to hit, the loop ends turns until the
        // battle ends or six turns pass.
        for (int unit = 0; unit < 4; unit++) {
            game.units[12][unit] = 1;
        }
        game.units[14][4] = 8;
        game.units[16][4] = 100;
        for (int turn = 0; turn < 6 && !game.gameOver; turn++) {
            Phone.press('0');
        }
        assertTrue(game.gameOver);
        assertArrayEquals(new int[4], java.util.Arrays.copyOf(game.units[0], 4));
        assertFalse(MainMenuCanvas.showHint || MainMenuCanvas.gameWon);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.current(MainMenuCanvas.class).levelNumber);
    }

    @Test
    public void theIntroductionPicksTheStartingLevelWithHashSevenAndANumber() throws Exception {
        Phone.current(MainMenuCanvas.class).selectedItem = 1;
        // On the introduction, '#', '7' and a digit pick that level, here 3 with a 34-column map,
        // and '5' starts it.
        Phone.press(Phone.UP, Phone.FIRE, '#', '7', '3', '5');
        SquadronGame game = Phone.current(SquadronGame.class);
        assertEquals(3, game.levelNumber);
        assertEquals(33, game.mapMaxX);
        Phone.press('#', Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.current(MainMenuCanvas.class).selectedItem = 1;
        // Without the '7' the digit is ignored and level 1 starts.
        Phone.press(Phone.UP, Phone.FIRE, '#', '3', '5');
        assertEquals(1, Phone.current(SquadronGame.class).levelNumber);
    }
}
