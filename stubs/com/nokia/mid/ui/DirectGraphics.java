/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws 0x0RGB pixel
 * arrays (4 bits a channel) through the wrapped Graphics with drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    public static final int TYPE_USHORT_444_RGB = 444;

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
        if (rgb.length < width * height) rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int argb = ((p >> 8 & 0xf) * 0x11) << 16 | ((p >> 4 & 0xf) * 0x11) << 8 | (p & 0xf) * 0x11;
                if (!transparency || (p & 0xf000) != 0) argb |= 0xff000000;
                rgb[row * width + col] = argb;
            }
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, true);
    }
}
