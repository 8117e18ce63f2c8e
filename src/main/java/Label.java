/*
 * Word-wraps a text into lines no wider than width, measured with the FontRenderer, honouring \N
 * breaks and a \c marker from which lines are centred. A window of as many lines as fit the height
 * is drawn, and scroll moves it between 0 and maxScroll.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Label {
	public static int lineSpacing = 3;
	public int scrollLine;
	public int maxScroll;
	private String[] lines;
	private int centredFrom;
	private int width;
	private int visibleLines;
	private FontRenderer font;

	// "\N" in the text breaks the line, "\c" centres the lines that follow
	public Label(String text, Image icon, int width, int height, FontRenderer font) {
		this.width = width;
		this.font = font;
		this.centredFrom = Integer.MAX_VALUE;
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		StringBuffer word = new StringBuffer();
		int length = text.length();

		// The extra pass at index == length acts as a trailing space, flushing the last word.
		for (int index = 0; index <= length; ++index) {
			char letter = ' ';

			if (index < length) {
				letter = text.charAt(index);
			}

			char escape = ' ';

			if (letter == '\\' && index + 1 < length) {
				escape = text.charAt(index + 1);
			}

			// Only \N and \c act as separators; any other backslash stays literal text.
			if (letter != ' ' && escape != 'N' && escape != 'c') {
				word.append(letter);
				continue;
			}

			if (word.length() > 0) {
				// A word wider than width still goes alone on an empty line.
				if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
					lines.addElement(line.toString());
					line.setLength(0);
				}

				if (line.length() > 0) {
					line.append(' ');
				}

				line.append(word);
				word.setLength(0);
			}

			if (escape == 'N') {
				lines.addElement(line.toString());
				line.setLength(0);
			} else if (escape == 'c') {
				// Centring starts at the line now being built; a later \c overrides the earlier
				// one.
				this.centredFrom = lines.size();
			}

			if (escape != ' ') {
				++index;
			}
		}

		if (line.length() > 0) {
			lines.addElement(line.toString());
		}

		this.lines = new String[lines.size()];
		lines.copyInto(this.lines);
		// The last line needs no spacing below, hence the added lineSpacing: height 50, font
		// height 13 gives (50 + 3) / 16 = 3 lines.
		this.visibleLines = (height + lineSpacing) / (font.height + lineSpacing);
		this.maxScroll = Math.max(0, this.lines.length - this.visibleLines);
	}

	public final void scroll(int direction) {
		if (direction == 1 && this.scrollLine > 0) {
			--this.scrollLine;
		} else if (direction == 2 && this.scrollLine < this.maxScroll) {
			++this.scrollLine;
		}
	}

	public final void draw(Graphics graphics, int x, int y) {
		int end = Math.min(this.lines.length, this.scrollLine + this.visibleLines);

		for (int index = this.scrollLine; index < end; ++index) {
			if (index >= this.centredFrom) {
				// 17 is HCENTER | TOP, 20 is LEFT | TOP.
				this.font.drawString(graphics, this.lines[index], x + (this.width >> 1), y, 17);
			} else {
				this.font.drawString(graphics, this.lines[index], x, y, 20);
			}

			y += this.font.height + lineSpacing;
		}
	}

	// the text on a box of the given colour
	public final void draw(Graphics graphics, int x, int y, int background) {
		int shown = Math.min(this.lines.length, this.visibleLines);
		graphics.setColor(background);
		graphics.fillRect(x - 2, y - 2, this.width + 4, shown * (this.font.height + lineSpacing) - lineSpacing + 4);
		this.draw(graphics, x, y);
	}
}
