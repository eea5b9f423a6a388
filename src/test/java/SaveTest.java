import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {
    SquadronGame game;

    @Before
    public void newGame() throws Exception {
        Phone.start();
        game = Phone.newGame();
    }

    @Test
    public void thePauseMenuResumesTogglesTheSoundAndSavesIntoTheMainMenu() throws Exception {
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
        RecordStore store = RecordStore.openRecordStore("Z_DB", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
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
        int[][] units = new int[19][];
        for (int field = 0; field < 19; field++) {
            units[field] = java.util.Arrays.copyOf(game.units[field], 16);
        }
        int[][] equipment = game.equipment.clone();
        byte[][] cells = new byte[game.mapMaxX + 1][];
        for (int col = 0; col <= game.mapMaxX; col++) {
            cells[col] = java.util.Arrays.copyOf(game.objectGrid[col], game.mapMaxY + 1);
        }
        Phone.press('#', Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.current(MainMenuCanvas.class).selectedItem = 1;
        Phone.press(Phone.FIRE);
        SquadronGame restored = Phone.current(SquadronGame.class);
        assertNotSame(game, restored);
        assertEquals(1, restored.levelNumber);
        assertEquals(1, restored.turnNumber);
        for (int field = 0; field < 19; field++) {
            assertArrayEquals("field " + field, units[field], java.util.Arrays.copyOf(restored.units[field], 16));
        }
        for (int field = 0; field < 10; field++) {
            assertArrayEquals(equipment[field], restored.equipment[field]);
        }
        for (int col = 0; col <= game.mapMaxX; col++) {
            assertArrayEquals("column " + col, cells[col], java.util.Arrays.copyOf(restored.objectGrid[col], game.mapMaxY + 1));
        }
    }
}
