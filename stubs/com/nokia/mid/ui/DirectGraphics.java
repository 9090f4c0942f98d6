// Stand-in for the Nokia UI API's DirectGraphics (no registry serves that API), done on MIDP 2:
// images turned counter-clockwise, and 16-bit 444 RGB pixels drawn and read with flips.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** manipulation is a turn of 0, 90, 180 or 270 degrees counter-clockwise. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        // Flips are ignored here: a value with FLIP_HORIZONTAL or FLIP_VERTICAL set falls to the
        // default and is drawn unturned, whereas the Nokia API combines flips with turns.
        switch (manipulation) {
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        for (int row = 0; row < height; row++) {
            int toRow = flipY ? height - 1 - row : row;
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                // format is never read, so pixels are always taken as opaque 444 RGB, unlike the
                // Nokia API, which also has alpha formats.
                int argb = 0xff000000 | ((p >> 8) & 0xf) * 0x110000 | ((p >> 4) & 0xf) * 0x1100 | (p & 0xf) * 0x11;
                rgb[toRow * width + (flipX ? width - 1 - col : col)] = argb;
            }
        }
        // only the part inside the clip is drawn, as on the phone
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (left < right && top < bottom) {
            g.drawRGB(rgb, (top - y) * width + left - x, width, left, top, right - left, bottom - top, transparency);
        }
    }

    /** Reads the pixels of the image this Graphics draws on (MicroEmulator's getImage()). */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format) {
        Image target;
        try {
            target = (Image) g.getClass().getMethod("getImage").invoke(g);
        } catch (Exception e) {
            throw new IllegalArgumentException("no image behind this Graphics");
        }
        int[] rgb = new int[width * height];
        target.getRGB(rgb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = rgb[row * width + col];
                pixels[offset + row * scanlength + col] =
                        (short) (((p >> 20) & 0xf) << 8 | ((p >> 12) & 0xf) << 4 | ((p >> 4) & 0xf));
            }
        }
    }
}
