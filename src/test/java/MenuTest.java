import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void boot() throws Exception {
        Phone.start();
    }

    static String[] menuItems(MainMenuCanvas menu, int count) throws Exception {
        Field field = MainMenuCanvas.class.getDeclaredField("menuItems");
        field.setAccessible(true);
        return Arrays.copyOf((String[]) field.get(menu), count);
    }

    @Test
    public void startShowsTheMainMenu() throws Exception {
        MainMenuCanvas menu = Phone.current(MainMenuCanvas.class);
        assertEquals(0, menu.screenId);
        assertArrayEquals(new String[] {"New Game", "Continue", "Options", "Help", "Credits"}, menuItems(menu, menu.maxIndex + 1));
    }
}
