// Stand-in for the Nokia UI API's FullCanvas (no registry serves that API): a MIDP 2 Canvas that
// sets itself full screen, so the game owns the whole display.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    /**
     * Commands can still be added here; Nokia's FullCanvas throws IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
