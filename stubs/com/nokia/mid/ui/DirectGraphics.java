/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws 0x0RGB pixel
 * arrays (4 bits a channel) through the wrapped Graphics with drawRGB, clipped to its clip as a
 * phone does. A blit also takes as long as on the phones the game was written for, where a full
 * 128x112 screen took about 40 ms: the game paces its frames by that time alone.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    public static final int TYPE_USHORT_444_RGB = 444;

    private static final long NANOS_PER_PIXEL = 40000000L / (128 * 112);

    private final Graphics g;
    private int[] rgb = new int[0];

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws width x height pixels of pixels, starting at offset with scanlength shorts a row, at
     * (x, y). Only TYPE_USHORT_444_RGB is known; with transparency false every pixel is opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        // manipulation and format are ignored here, unlike Nokia's DirectGraphics, which flips and
        // rotates by manipulation.
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        int w = right - left, h = bottom - top;
        if (w <= 0 || h <= 0) return;
        if (rgb.length < w * h) rgb = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int p = pixels[offset + (top - y + row) * scanlength + left - x + col];
                int argb = ((p >> 8 & 0xf) * 0x11) << 16 | ((p >> 4 & 0xf) * 0x11) << 8 | (p & 0xf) * 0x11;
                if (!transparency || (p & 0xf000) != 0) argb |= 0xff000000;
                rgb[row * w + col] = argb;
            }
        }
        g.drawRGB(rgb, 0, w, left, top, w, h, true);
        long nanos = w * h * NANOS_PER_PIXEL;
        try {
            Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
