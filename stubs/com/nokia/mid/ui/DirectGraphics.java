// Stand-in for Nokia's UI API (com.nokia.mid.ui), written for this project:
// only the member the game uses. Not Nokia's code.
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Fills the polygon (even-odd rule) in the RGB of argbColor; alpha is ignored. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
