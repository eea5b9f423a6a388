import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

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

/** Runs MainMidlet on MicroEmulator's default device without a window, and presses its keys. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    private static Common emulator;

    /** Boots the device and the MIDlet once a JVM, and waits past the splash for the main menu. */
    static synchronized void start() throws Exception {
        if (emulator != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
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
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader", "MainMidlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        for (int wait = 0; wait < 200 && MainMenuCanvas.showSplash; wait++) {
            Thread.sleep(100);
        }
        settle();
    }

    static Displayable current() {
        return Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    static <T> T current(Class<T> type) {
        return type.cast(current());
    }

    /** Presses and releases each key on the device, as the phone's keypad does, and waits for the MIDlet to handle it. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            display.keyPressed(key);
            display.keyReleased(key);
            settle();
            Thread.sleep(20);
        }
    }

    /** Runs the code on the MIDlet's event thread, after every event before it. */
    static void run(Runnable code) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Runnable task = code;
        Display.getDisplay(MainMidlet.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("the MIDlet did not answer");
        }
    }

    static void settle() throws Exception {
        run(new Runnable() {
            public void run() {
            }
        });
    }
}
