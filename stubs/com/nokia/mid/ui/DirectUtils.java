// Stand-in for Nokia's UI API (com.nokia.mid.ui), written for this project:
// only the member the game uses. Not Nokia's code.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xs, int xo, int[] ys, int yo, int n, int argb) {
                if (n < 3) return;
                int minY = ys[yo], maxY = ys[yo];
                for (int i = 1; i < n; i++) {
                    minY = Math.min(minY, ys[yo + i]);
                    maxY = Math.max(maxY, ys[yo + i]);
                }
                int old = g.getColor();
                g.setColor(argb & 0xFFFFFF);
                int[] cut = new int[n];
                for (int y = minY; y < maxY; y++) { // scan line through pixel centres y + 0.5
                    int k = 0;
                    for (int i = 0, j = n - 1; i < n; j = i++) {
                        int x1 = xs[xo + i], y1 = ys[yo + i], x2 = xs[xo + j], y2 = ys[yo + j];
                        if ((y1 <= y) == (y2 <= y)) continue;
                        int x = x1 + ((2 * (y - y1) + 1) * (x2 - x1)) / (2 * (y2 - y1));
                        int m = k++;
                        for (; m > 0 && cut[m - 1] > x; m--) cut[m] = cut[m - 1];
                        cut[m] = x;
                    }
                    for (int i = 0; i + 1 < k; i += 2) g.fillRect(cut[i], y, cut[i + 1] - cut[i], 1);
                }
                g.setColor(old);
            }
        };
    }
}
