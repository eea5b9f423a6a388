/*
 * Entry point: the constructor stores itself in two static fields and builds the shared
 * MainCanvas, startApp shows the main menu through it, and quit ends the app through the stored
 * reference.
 */
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    static MainMidlet instance;
    static MainMidlet midlet;
    static MainCanvas canvas;

    public MainMidlet() {
        midlet = this;
        instance = this;
        canvas = new MainCanvas();
    }

    public void startApp() {
        canvas.showMenu();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    public static void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }
}
