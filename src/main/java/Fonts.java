/*
 * Creates three shared fonts once, then takes from the small font a line height one pixel shorter
 * than the font's height and the vertical offset that centres text on such a line.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final int lineHeight;
    private static final int baseline;
    public static final int textCenterY;


    static {
        lineHeight = smallFont.getHeight() - 1;
        baseline = smallFont.getBaselinePosition();
        // The baseline minus half the line height. For example, height 13 and baseline 10 give
        // lineHeight 12, and 12 >> 1 = 6, so textCenterY is 4.
        textCenterY = baseline - (lineHeight >> 1);
    }
}
