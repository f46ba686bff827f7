/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a full-screen Canvas with
 * the two soft key codes the game reads. Written from the game's own calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    // The key codes the emulator reports for the left and right soft keys.
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
