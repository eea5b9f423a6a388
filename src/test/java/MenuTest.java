/*
 * Checks MainMenuCanvas screens by pressing keys and reading its private menuItems array. It
 * covers the main menu's items, the three option toggles and their bytes in the saved record, the
 * wrapped and scrollable help and credits texts, and Continue with nothing loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void boot() throws Exception {
        Phone.start();
    }

    /**
     * Reads menuItems by reflection and returns its first count entries, padded with nulls when
     * count is larger.
     */
    static String[] menuItems(MainMenuCanvas menu, int count) throws Exception {
        Field field = MainMenuCanvas.class.getDeclaredField("menuItems");
        field.setAccessible(true);
        return Arrays.copyOf((String[]) field.get(menu), count);
    }

    @Test
    public void startShowsTheMainMenu() throws Exception {
        MainMenuCanvas menu = Phone.current(MainMenuCanvas.class);
        // screenId 0 is the main menu, with maxIndex + 1 items.
        assertEquals(0, menu.screenId);
        assertArrayEquals(new String[] {"New Game", "Continue", "Options", "Help", "Credits"}, menuItems(menu, menu.maxIndex + 1));
    }

    @Test
    public void optionsToggleAndComeBackOnTheNextStart() throws Exception {
        MainMenuCanvas menu = Phone.current(MainMenuCanvas.class);
        // Selection starts on item 1, so DOWN and FIRE open Options, screen 2.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(2, menu.screenId);
        String[] options = menuItems(menu, menu.maxIndex + 1);
        assertArrayEquals(new String[] {"Sound On", "Vibro On", "Light On", "Back"}, options);
        Phone.press(Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertFalse(menu.soundEnabled || menu.vibroEnabled || menu.lightEnabled);
        assertArrayEquals(new String[] {"Sound Off", "Vibro Off", "Light Off", "Back"}, menuItems(menu, 4));
        // Bytes 1 to 3 of the record follow the three options, summing to 0 when all are off and 3
        // when all are on.
        byte[] record = Phone.record();
        assertEquals(0, record[1] + record[2] + record[3]);

        // A second MainMenuCanvas set up on the event thread reads the stored options back.
        final MainMenuCanvas next = new MainMenuCanvas();
        Phone.run(new Runnable() {
            public void run() {
                next.initMenu();
            }
        });
        assertFalse(next.soundEnabled || next.vibroEnabled || next.lightEnabled);

        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertTrue(menu.soundEnabled && menu.vibroEnabled && menu.lightEnabled);
        record = Phone.record();
        assertEquals(3, record[1] + record[2] + record[3]);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(0, menu.screenId);
    }

    @Test
    public void helpAndCreditsShowTheirTextWrappedAndScroll() throws Exception {
        MainMenuCanvas menu = Phone.current(MainMenuCanvas.class);
        String[] titles = {"HELP", "CREDITS"};
        for (int screen = 0; screen < 2; screen++) {
            // Selecting item 2 or 3, then DOWN, opens Help and then Credits.
            menu.selectedItem = 2 + screen;
            Phone.press(Phone.DOWN, Phone.FIRE);
            assertTrue(menu.actionPending);
            String[] lines = menuItems(menu, menu.itemCount);
            StringBuffer text = new StringBuffer();
            for (int line = 0; line < lines.length; line++) {
                // Each wrapped line fits the screen once trimmed, and the joined lines give back
                // the resource text without its '{' marks.
                assertTrue(lines[line], menu.font.stringWidth(lines[line].trim()) <= menu.screenWidth);
                text.append(lines[line]);
            }
            String resource = new SaveData().readText(titles[screen] + ".png");
            assertEquals(resource.replace("{", ""), text.toString());
            assertTrue(lines.length > 3);
            if (lines.length > menu.visibleItems) {
                // Two '8's and a '2' scroll down twice and up once, leaving offset 1.
                Phone.press('8', '8', '2');
                assertEquals(1, menu.scrollOffset);
            }
            Phone.press('5');
            assertFalse(menu.actionPending);
            assertEquals(0, menu.screenId);
        }
    }

    @Test
    public void continueWithoutASavedGameStaysInTheMenu() throws Exception {
        MainMenuCanvas menu = Phone.current(MainMenuCanvas.class);
        // Without a loaded save, FIRE on Continue leaves this same menu showing.
        assertEquals(1, menu.selectedItem);
        Phone.press(Phone.FIRE);
        assertFalse(menu.loaded);
        assertTrue(Phone.current() == menu);
    }
}
