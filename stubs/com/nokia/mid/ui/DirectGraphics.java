/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. It holds
 * only what the game calls: an ARGB colour and a polygon fill that blends by the colour's alpha,
 * drawn as an image made with MIDP's Image.createRGBImage, since MicroEmulator's drawRGB copies
 * the pixels without blending them or keeping to the clip.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setARGBColor(int argbColor) {
        graphics.setColor(argbColor & 0xFFFFFF);
    }

    /** Fills the pixels that lie inside the polygon or on its edges (even-odd rule). */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor) {
        if (nPoints < 1) {
            return;
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[i] + xOffset);
            maxX = Math.max(maxX, xPoints[i] + xOffset);
            minY = Math.min(minY, yPoints[i] + yOffset);
            maxY = Math.max(maxY, yPoints[i] + yOffset);
        }
        int width = maxX - minX + 1;
        int height = maxY - minY + 1;
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                if (covers(xPoints, xOffset, yPoints, yOffset, nPoints, minX + col, minY + row)) {
                    pixels[row * width + col] = argbColor;
                }
            }
        }
        graphics.drawImage(Image.createRGBImage(pixels, width, height, true), minX, minY,
                Graphics.TOP | Graphics.LEFT);
    }

    private static boolean covers(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
            int nPoints, int x, int y) {
        boolean inside = false;
        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
            long xi = xPoints[i] + xOffset, yi = yPoints[i] + yOffset;
            long xj = xPoints[j] + xOffset, yj = yPoints[j] + yOffset;
            boolean onLine = (xj - xi) * (y - yi) == (yj - yi) * (x - xi);
            if (onLine && x >= Math.min(xi, xj) && x <= Math.max(xi, xj)
                    && y >= Math.min(yi, yj) && y <= Math.max(yi, yj)) {
                return true;
            }
            if ((yi > y) != (yj > y) && x < (double) (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }
}
