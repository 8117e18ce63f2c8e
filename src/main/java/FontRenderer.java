import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontRenderer {
	public int height;
	private Font font;
	private int colour;

	public FontRenderer(String path, int spacing) throws IOException {
		// face, style and size, then the RGB colour
		DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));
		this.font = Font.getFont(input.readByte(), input.readByte(), input.readByte());
		this.colour = input.readInt();
		input.close();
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
