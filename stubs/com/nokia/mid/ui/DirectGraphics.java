// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members the
// game calls, drawn through MIDP 2.0's Graphics and its current translation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {

    /**
     * Mirrors the image left to right. Other manipulations are rotations in degrees,
     * counter-clockwise.
     */
    public static final int FLIP_HORIZONTAL = 0x10000;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Scan-line fill with the even-odd rule, one row at a time through pixel centres. The alpha
     * of the ARGB colour is dropped, since MIDP Graphics paints opaque.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
        int argbColor) {
        int oldColor = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; ++i) {
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int[] crossings = new int[nPoints];
        for (int y = top; y < bottom; ++y) {
            // Twice the row centre keeps the test in integers.
            int centre2 = 2 * y + 1;
            int count = 0;
            for (int i = 0; i < nPoints; ++i) {
                int j = (i + 1) % nPoints;
                int x0 = xPoints[xOffset + i], y0 = yPoints[yOffset + i];
                int x1 = xPoints[xOffset + j], y1 = yPoints[yOffset + j];
                if ((2 * y0 < centre2) != (2 * y1 < centre2)) {
                    crossings[count++] = x0 + (centre2 - 2 * y0) * (x1 - x0) / (2 * (y1 - y0));
                }
            }
            // Insertion sort: a polygon has few crossings on one row.
            for (int i = 1; i < count; ++i) {
                int x = crossings[i];
                int k = i - 1;
                while (k >= 0 && crossings[k] > x) {
                    crossings[k + 1] = crossings[k];
                    --k;
                }
                crossings[k + 1] = x;
            }
            for (int i = 0; i + 1 < count; i += 2) {
                g.fillRect(crossings[i], y, crossings[i + 1] - crossings[i], 1);
            }
        }
        g.setColor(oldColor);
    }

    public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
        int argbColor) {
        int oldColor = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        for (int i = 0; i < nPoints; ++i) {
            int j = (i + 1) % nPoints;
            g.drawLine(xPoints[xOffset + i], yPoints[yOffset + i],
                xPoints[xOffset + j], yPoints[yOffset + j]);
        }
        g.setColor(oldColor);
    }

    /**
     * Supports no manipulation, FLIP_HORIZONTAL and 90 (a quarter turn counter-clockwise, which
     * is a clockwise turn of 270 for Sprite).
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        if (manipulation == 0) {
            transform = Sprite.TRANS_NONE;
        } else if (manipulation == FLIP_HORIZONTAL) {
            transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == 90) {
            transform = Sprite.TRANS_ROT270;
        } else {
            throw new IllegalArgumentException("manipulation " + manipulation);
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
