/*
 * Drives battles on level 1 of the emulated phone through Phone, which presses keys and waits for
 * the MIDlet's event thread to handle them. After each step it checks the SquadronGame state that
 * results: unit slots, equipment, map grids, screen pixels and the saved record. Each test starts
 * from a fresh level 1, so orders, turns and menus never carry over from one test to the next. The
 * game's arrays are indexed first by field, then by unit slot, and tests sometimes write them to
 * set up a case before pressing keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {
    SquadronGame game;

    /**
     * Phone.start boots the MIDlet once per JVM, or again if an earlier test quit it, and
     * Phone.newGame leaves any running battle through the pause menu.
     */
    @Before
    public void newGame() throws Exception {
        Phone.start();
        game = Phone.newGame();
    }

    @Test
    public void newGameLoadsLevelOneWithTheSquad() throws Exception {
        // Level 1's map spans columns 0 to 31 and rows 0 to 27.
        assertEquals(1, game.levelNumber);
        assertEquals(31, game.mapMaxX);
        assertEquals(27, game.mapMaxY);
        int enemies = 0;
        for (int unit = 0; unit < game.unitCapacity; unit++) {
            // Slots 0 to 3 hold the squad: each has id slot + 1 in field 0 and 1 in field 8, and
            // the grid cell at its column and row holds that id.
            if (unit < 4) {
                assertEquals(unit + 1, game.units[0][unit]);
                assertEquals(1, game.units[8][unit]);
                int active = game.equipment[5][unit];
                // equipment[5] names the row of the active weapon, and that row's value must be
                // odd.
                assertEquals(1, game.equipment[active][unit] % 2);
                assertEquals(unit + 1, game.objectGrid[game.units[1][unit]][game.units[2][unit]]);
            } else if (game.units[0][unit] > 0 && game.units[8][unit] == 2) {
                enemies++;
            }
        }
        assertEquals(3, enemies);
        // The cursor starts on squad member 0.
        assertEquals(game.units[1][0], game.cursorCol);
        assertEquals(game.units[2][0], game.cursorRow);
    }

    @Test
    public void anOrderWalksRoundTheWallAndSpendsTheMovesPerStep() throws Exception {
        // Cell 6,7 holds 65, so the path to 9,9 must go round it, and every path cell stays below
        // 64.
        assertEquals(65, game.objectGrid[6][7]);
        int moves = game.units[5][2];
        Phone.order(2, 4, 9, 9);
        assertEquals(2, game.pathCols[0]);
        assertEquals(4, game.pathRows[0]);
        int col = game.units[1][2];
        int row = game.units[2][2];
        // The cost is recomputed as 5 per path entry, the starting cell included, plus 2 when
        // column and row both change: start, one straight step and one diagonal step cost 5 + 5 +
        // 7 = 17.
        int spent = 0;
        for (int step = 0; step < game.pathLength; step++) {
            assertTrue(game.objectGrid[game.pathCols[step]][game.pathRows[step]] < 64);
            spent += 5;
            if (step > 0 && game.pathCols[step] != game.pathCols[step - 1] && game.pathRows[step] != game.pathRows[step - 1]) {
                spent += 2;
            }
            // The count stops where the member ended, because the walk ends once its moves run
            // out.
            if (game.pathCols[step] == col && game.pathRows[step] == row) {
                break;
            }
        }
        assertEquals(moves - spent, game.units[5][2]);
        assertTrue(game.units[5][2] <= 0);
        // The member's cell holds its id 3, and fields 3 and 4 keep the goal 9,9 although it
        // stopped short.
        assertEquals(3, game.objectGrid[col][row]);
        assertEquals(0, game.units[19][2]);
        assertEquals(9, game.units[3][2]);
        assertEquals(9, game.units[4][2]);
    }

    @Test
    public void anAttackFiresUntilTheMovesRunOutAndTheBarrelBurnsToACrater() throws Exception {
        // Field 16 at 100 lets the test count every shot as a hit, and the target in slot 4 gets a
        // known health of 100.
        game.units[16][1] = 100;
        game.units[12][4] = 100;
        Phone.order(3, 3, 9, 3);
        assertEquals(3, game.units[1][1]);
        // Shots are fired while a full shot cost remains: with field 11 at 60 and field 13 at 20,
        // 3 shots each take field 15 off the target.
        int shots = game.units[11][1] / game.units[13][1];
        assertEquals(100 - shots * game.units[15][1], game.units[12][4]);
        assertTrue(game.units[5][1] < game.units[13][1]);

        // Restoring the full allowance in field 11 lets a second volley destroy slot 4.
        game.units[5][1] = game.units[11][1];
        Phone.order(3, 3, 9, 3);
        assertEquals(0, game.units[0][4]);
        assertEquals(-17, game.objectGrid[9][3]);
        assertEquals(-17, game.overlayGrid[9][3]);

        // Attacking cell 10,6 also brings slot 5's 30 health to 0 and removes it.
        game.units[12][5] = 30;
        game.units[5][1] = game.units[11][1];
        Phone.order(3, 3, 10, 6);
        assertEquals(0, game.units[12][5]);
        assertEquals(0, game.units[0][5]);
        assertEquals(-17, game.objectGrid[11][7]);
        assertEquals(-19, game.objectGrid[10][6]);
        assertEquals(-20, game.overlayGrid[10][6]);
        // The overlay at 10,6 changes later on its own, so the test polls for up to 10 seconds.
        for (int wait = 0; wait < 100 && game.overlayGrid[10][6] == -20; wait++) {
            Thread.sleep(100);
        }
        assertEquals(-19, game.overlayGrid[10][6]);
    }

    @Test
    public void theEndOfTurnMovesTheEnemiesAndTheDoorsFollowTheSquad() throws Exception {
        assertEquals(112, game.objectGrid[2][10]);
        // Moving slot 3 to 2,9, next to cell 2,10, sets that cell from 112 to 0.
        Phone.order(3, 4, 2, 9);
        assertEquals(9, game.units[2][3]);
        assertEquals(0, game.objectGrid[2][10]);

        // Slots 5 and 6 get -1 in field 16, so only slot 4's shots count toward the damage below.
        game.units[16][4] = 100;
        game.units[16][5] = -1;
        game.units[16][6] = -1;
        int health = game.units[12][1];
        Phone.press('0');
        assertEquals(1, game.turnNumber);
        // Each hit is cut by member 1's percentage in equipment[0]: damage 20 against 25 gives 20
        // * 75 / 100 = 15, and slot 4 lands three.
        int hit = game.units[15][4] * (100 - game.equipment[0][1]) / 100;
        assertEquals(health - 3 * hit, game.units[12][1]);
        for (int unit = 5; unit <= 6; unit++) {
            assertTrue(game.units[10][unit] >= 0);
            assertEquals(1, game.units[26][unit]);
            assertTrue(game.units[1][unit] == game.units[3][unit] && game.units[2][unit] == game.units[4][unit]
                    || game.units[5][unit] < game.units[11][unit]);
        }

        // Once the member leaves 2,9, cell 2,10 returns to 112.
        Phone.order(2, 9, 3, 6);
        assertEquals(112, game.objectGrid[2][10]);
    }

    @Test
    public void theRadarShowsTheWholeMapThenACloserViewThenTheBattle() throws Exception {
        // Each '*' steps the radar: whole map at 5 pixels a cell, a closer view at 7, then the
        // battle again.
        Phone.press('*');
        assertTrue(game.overviewMode);
        assertEquals(0xFF0000, Phone.pixel(2 * 5, 3 * 5));
        assertEquals(0xF0F0F0, Phone.pixel(9 * 5, 3 * 5));
        Phone.press('*');
        assertEquals(0xFF0000, Phone.pixel(2 * 7, 3 * 7));
        assertEquals(0xF0F0F0, Phone.pixel(2 * 5, 3 * 5));
        Phone.press('*');
        assertFalse(game.overviewMode);
        assertNull(game.mapLogic);
        assertEquals(0x3A5A3A, Phone.pixel(9 * 5, 3 * 5));
    }

    @Test
    public void theUnitPanelMakesAWeaponActiveAndPoursAmmunition() throws Exception {
        game.equipment[7][0] = 0;
        Phone.cursorTo(2, 3);
        // The first FIRE selects member 0 and the second opens its info panel.
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertTrue(game.infoOpen);
        assertEquals(0xFF0000, Phone.pixel(game.sidePanelX + 5, 27));
        // This sequence makes equipment row 1 active, and fields 13 and 15 follow from the weapons
        // table.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertFalse(game.infoOpen);
        assertEquals(1, game.equipment[5][0]);
        assertEquals(game.weapons[1][0], game.units[13][0]);
        assertEquals(game.weapons[3][0], game.units[15][0]);

        int rounds = game.equipment[7][0] + game.equipment[8][0];
        // Pouring moves all of equipment[8]'s rounds into equipment[7] and leaves equipment[3] at
        // 0.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(rounds, game.equipment[7][0]);
        assertEquals(0, game.equipment[3][0]);
        // The allowance falls by the carried weight as a percentage: a base of 80 with weight 25
        // gives 80 * 75 / 100 = 60.
        int weight = game.weapons[6][0] + game.weapons[6][2] + 5;
        assertEquals(game.unitTypes[3][0] * (100 - weight) / 100, game.units[11][0]);

        game.equipment[1][0] = 5;
        game.equipment[4][0] = 2;
        game.equipment[9][0] = 6;
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertFalse(game.infoOpen);
        assertEquals(2, game.equipment[4][0]);
        assertEquals(6, game.equipment[9][0]);
    }

    @Test
    public void thePauseMenuResumesTogglesTheSoundAndSavesIntoTheMainMenu() throws Exception {
        // In the pause menu the first item resumes, the second toggles the sound and the third
        // saves.
        Phone.press('#');
        assertTrue(game.menuOpen);
        Phone.press(Phone.FIRE);
        assertFalse(game.menuOpen);
        Phone.press('#', Phone.DOWN, Phone.FIRE);
        assertFalse(game.soundEnabled);
        Phone.press(Phone.FIRE);
        assertTrue(game.soundEnabled);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(game.gameOver);
        byte[] record = Phone.record();
        assertEquals(1, record[8]);
        assertEquals(1, record[9]);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.current() instanceof MainMenuCanvas);
    }

    @Test
    public void continueRestoresTheSavedBattle() throws Exception {
        Phone.order(2, 4, 9, 9);
        Phone.cursorTo(2, 3);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE, '#');
        Phone.press('0');
        // Snapshots are taken before saving, since Continue builds a new SquadronGame; only the
        // first 16 slots of fields 0 to 18 and cells inside the map are compared.
        int[][] units = new int[19][];
        for (int field = 0; field < 19; field++) {
            units[field] = Arrays.copyOf(game.units[field], 16);
        }
        int[][] equipment = new int[10][];
        for (int field = 0; field < 10; field++) {
            equipment[field] = game.equipment[field].clone();
        }
        byte[][] cells = new byte[game.mapMaxX + 1][];
        for (int col = 0; col <= game.mapMaxX; col++) {
            cells[col] = Arrays.copyOf(game.objectGrid[col], game.mapMaxY + 1);
        }
        // Save, return to the main menu, then choose item 1, Continue.
        Phone.press('#', Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.current(MainMenuCanvas.class).selectedItem = 1;
        Phone.press(Phone.FIRE);
        SquadronGame restored = Phone.current(SquadronGame.class);
        assertNotSame(game, restored);
        assertEquals(1, restored.levelNumber);
        assertEquals(1, restored.turnNumber);
        for (int field = 0; field < 19; field++) {
            assertArrayEquals("field " + field, units[field], Arrays.copyOf(restored.units[field], 16));
        }
        for (int field = 0; field < 10; field++) {
            assertArrayEquals(equipment[field], restored.equipment[field]);
        }
        for (int col = 0; col <= game.mapMaxX; col++) {
            assertArrayEquals("column " + col, cells[col], Arrays.copyOf(restored.objectGrid[col], game.mapMaxY + 1));
        }
    }
}
