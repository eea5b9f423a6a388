/*
 * Checks both ways out of the MIDlet, the right soft key in the main menu and the pause menu's
 * fourth item. Each clears MainMidlet.midlet and leaves another MIDlet current in the emulator.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Before
    public void boot() throws Exception {
        Phone.start();
    }

    @Test
    public void theRightSoftKeyInTheMainMenuDestroysTheMidlet() throws Exception {
        Phone.current(MainMenuCanvas.class);
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(MainMidlet.midlet);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
    }

    @Test
    public void exitInThePauseMenuSavesAndQuits() throws Exception {
        SquadronGame game = Phone.newGame();
        // Resetting menuIndex makes three DOWNs land on the fourth item, which saves before
        // quitting.
        game.menuIndex = 0;
        Phone.press('#', Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(game.gameOver);
        byte[] record = Phone.record();
        assertTrue(record[8] == 1 && record[9] == 1);
        assertNull(MainMidlet.midlet);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
    }
}
