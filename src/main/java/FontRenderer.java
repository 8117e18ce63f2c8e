import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontRenderer {
	public int height;
	private Font font;
	private int colour = 16777215;

	public FontRenderer(String path, int spacing) {
		try {
			// face, style and size come first, the RGB colour is the last four bytes
			InputStream input = this.getClass().getResourceAsStream(path);
			byte[] data = new byte[16];
			int length = 0;
			int value;

			while (length != data.length && (value = input.read()) != -1) {
				data[length++] = (byte) value;
			}

			input.close();
			this.colour = (data[length - 3] & 255) << 16 | (data[length - 2] & 255) << 8 | data[length - 1] & 255;
			this.font = Font.getFont(data[0], data[1], data[2]);
		} catch (Exception e) {
			this.font = Font.getDefaultFont();
		}

		this.height = this.font.getHeight() + spacing;
	}

	public final int stringWidth(String text) {
		return this.font.stringWidth(text);
	}

	public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
		// text takes no VCENTER: centre on the line height from the top instead
		if ((anchor & 2) != 0) {
			y -= this.height >> 1;
			anchor ^= 18;
		}

		graphics.setFont(this.font);
		graphics.setColor(this.colour);
		graphics.drawString(text, x, y, anchor);
	}
}
