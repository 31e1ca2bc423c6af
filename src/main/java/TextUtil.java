/*
 * Wraps text by font width: findWrapIndex finds where the next line ends, and drawWrapped cuts
 * lines off the front, draws those past skipLines until limitY is reached, then draws whatever is
 * left as a last line.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil {
	/**
	 * Returns the index after a newline, the index of the first character that overflows, or 0
	 * when the whole text fits; with 10-pixel characters and maxWidth 25, abc gives 2.
	 */
	public static final int findWrapIndex(String text, Font font, int maxWidth) {
		int width = 0;
		int i = 0;

		while (i < text.length()) {
			char c = text.charAt(i);

			if (c == '\n') {
				return i + 1;
			}

			width += font.charWidth(c);

			if (width > maxWidth) {
				return i;
			}

			i++;
		}

		return 0;
	}

	public static final int measureWidth(String text, Font font) {
		int width = 0;

		for (int i = 0; i < text.length(); i++) {
			width += font.charWidth(text.charAt(i));
		}

		return width;
	}

	public static final int[] drawWrapped(Graphics g, String text, Font font, int maxWidth, int limitY, int skipLines, int startX, int startY, int lineSpacing) {
		int index = 0;
		int currentY = startY;
		int hiddenLines = 0;

		while (true) {
			int wrapIndex = findWrapIndex(text, font, maxWidth);

			if (wrapIndex == 0) {
				break;
			}

			String lineText;

			if (text.charAt(wrapIndex - 1) == '\n') {
				lineText = text.substring(0, wrapIndex - 1);
			} else {
				lineText = text.substring(0, wrapIndex);
			}

			if (index >= skipLines && currentY < limitY) {
				g.drawString(lineText, startX, currentY, 0);
				currentY = currentY + font.getHeight() + lineSpacing;
			}

			// A drawn line that pushes currentY to limitY is counted here as well.
			if (currentY >= limitY) {
				hiddenLines++;
			}

			index++;
			text = text.substring(wrapIndex, text.length());
		}

		g.drawString(text, startX, currentY, 0);
		return new int[] { currentY, hiddenLines };
	}
}
