import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs MainMidlet on MicroEmulator's default device without a window, and presses its keys. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    private static Common emulator;
    private static Display display;
    private static NoUiDisplayComponent screen;

    /** Boots the device and the MIDlet once a JVM, and waits past the splash for the main menu; starts the MIDlet again once it has quit. */
    static synchronized void start() throws Exception {
        // The emulator is kept for the JVM. Later calls only launch the MIDlet again, if it has
        // quit.
        if (emulator != null) {
            if (!(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet)) {
                emulator.initMIDlet(true);
                display = Display.getDisplay(MainMidlet.instance);
                settle();
            }
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            // Kept in screen so that pixel can read the drawn image.
            private final DisplayComponent displayComponent = screen = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public java.io.InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context);
        // "--rms memory" keeps record stores in memory for the JVM, shared by every test, and the
        // system class loader finds MainMidlet on the test classpath.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader", "MainMidlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        display = Display.getDisplay(MainMidlet.instance);
        // Waits up to 20 s for the splash to end.
        for (int wait = 0; wait < 200 && MainMenuCanvas.showSplash; wait++) {
            Thread.sleep(100);
        }
        settle();
    }

    /** The colour of a pixel on the phone's screen, as 0xRRGGBB. */
    static int pixel(int x, int y) {
        // The mask drops the alpha byte.
        return ((BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** The record that SaveData keeps in the record store Z_DB. */
    static byte[] record() throws Exception {
        // With false, this throws if nothing has been saved yet; the data sits in record 1.
        RecordStore store = RecordStore.openRecordStore("Z_DB", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    static Displayable current() {
        return display.getCurrent();
    }

    static <T> T current(Class<T> type) {
        return type.cast(current());
    }

    /** Presses and releases each key on the device, as the phone's keypad does, and waits for the MIDlet to handle it. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Fetched per key, because the MIDlet can quit and be launched again between presses.
            DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
            access.keyPressed(key);
            access.keyReleased(key);
            settle();
            Thread.sleep(20);
        }
    }

    /** Runs the code on the MIDlet's event thread, after every event before it, unless the MIDlet quits first. */
    static void run(Runnable code) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Runnable task = code;
        // callSerially runs after every event already queued, which is what lets settle wait for
        // key handling.
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        for (int wait = 0; !done.await(100, TimeUnit.MILLISECONDS); wait++) {
            // Once the MIDlet has quit, its queue may never run, so the wait ends.
            if (MainMidlet.midlet == null) {
                return;
            }
            // Gives up after about 60 s of 100 ms waits.
            if (wait > 600) {
                throw new AssertionError("the MIDlet did not answer");
            }
        }
    }

    static void settle() throws Exception {
        run(new Runnable() {
            public void run() {
            }
        });
    }

    /** From the main menu or a battle: New Game, past the introduction, into level 1. */
    static SquadronGame newGame() throws Exception {
        if (current() instanceof SquadronGame) {
            SquadronGame game = current(SquadronGame.class);
            // Presses '#' up to four times, since one press may only close an open panel or view.
            for (int tries = 0; tries < 4 && !game.menuOpen; tries++) {
                press('#');
            }
            game.menuIndex = 0;
            // The third pause item saves, and the next FIRE leaves the ended battle for the main
            // menu.
            press(DOWN, DOWN, FIRE, FIRE);
        }
        current(MainMenuCanvas.class).selectedItem = 1;
        // UP moves from Continue to New Game, and '5' passes the introduction.
        press(UP, FIRE, '5');
        return current(SquadronGame.class);
    }

    /** Moves the battle's cursor to the cell, a key a step. */
    static void cursorTo(int col, int row) throws Exception {
        SquadronGame game = current(SquadronGame.class);
        while (game.cursorCol != col) {
            press(game.cursorCol < col ? RIGHT : LEFT);
        }
        while (game.cursorRow != row) {
            press(game.cursorRow < row ? DOWN : UP);
        }
    }

    /** Selects the squad member on the first cell and gives it the order to go to, or attack, the second. */
    static void order(int col, int row, int toCol, int toRow) throws Exception {
        cursorTo(col, row);
        press(FIRE);
        cursorTo(toCol, toRow);
        press(FIRE);
    }
}
