// Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no registry serves:
// only drawPolygon, drawing the closed outline on the wrapped Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        g.setColor(argb & 0xFFFFFF);
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            g.drawLine(xs[xOff + i], ys[yOff + i], xs[xOff + j], ys[yOff + j]);
        }
    }
}
