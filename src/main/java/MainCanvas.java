/*
 * A canvas that paints nothing is made the current display before a new main menu or game is
 * created, the heap is collected, and that screen is started; the local reference is then dropped.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends FullCn {
    public final void paint(Graphics graphics) {
    }

    final void showMenu() {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        System.gc();
        MainMenuCanvas menu = new MainMenuCanvas();
        menu.showCanvas();
        menu = null;
    }

    final void showGame() {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        System.gc();
        SquadronGame game = new SquadronGame();
        game.startGame();
        game = null;
    }
}
