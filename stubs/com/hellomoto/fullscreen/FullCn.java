// Stand-in for Motorola's full-screen canvas (com.hellomoto.fullscreen.FullCn),
// which no registry serves: a plain MIDP 2.0 Canvas that covers the whole screen.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
    protected FullCn() {
        setFullScreenMode(true);
    }
}
