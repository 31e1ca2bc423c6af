import javax.microedition.lcdui.Font;

public final class Fonts {
    /**
     * Font.getFont(face, style, size): 0/0/8 is the system face, plain, small.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font boldFont = Font.getFont(0, 1, 0);
    public static final Font monoBoldFont = Font.getFont(64, 1, 16);
    public static final int lineHeight;
    private static final int baseline;
    public static final int textCenterY;


    static {
        final int[] array = {0, 0, 0, 240, 320};
        lineHeight = smallFont.getHeight() - 1;
        smallFont.stringWidth("宽");
        baseline = smallFont.getBaselinePosition();
        // Vertical offset from the baseline to the middle of a text line, halved with a shift.
        textCenterY = baseline - (lineHeight >> 1);
    }
}
