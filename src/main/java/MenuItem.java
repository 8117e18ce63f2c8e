/*
 * Holds one menu screen: a list of text indices, the highlighted row, and drawing style shared by
 * every menu. moveSelection and activate change the selection and set drawnIndex to -1. draw
 * paints the background, a title that scrolls when too wide, the rows with a framed highlight and
 * the option checkboxes, and then the text box. At its end drawnIndex equals selected and
 * redrawAll is false.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem {
	public static final int contentTop = 50;
	public static final int contentBottom = 266;
	/**
	 * The + binds tighter than >>, so this is (50 + 266) >> 1 = 158, the middle of the content
	 * area.
	 */
	public static final int contentCenter = contentTop + contentBottom >> 1;
	public static int titleScroll;
	/**
	 * Pixels by which the current title is wider than its slot; when it is above zero, draw
	 * scrolls the title, and titleScroll is the offset reached so far, from 0 up to titleOverflow.
	 */
	public static int titleOverflow;
	public static boolean redrawAll;
	private static FontRenderer font;
	private static int colour;
	private static int selectedColour;
	private static int frame;
	/**
	 * Indices into PokerCanvas.texts; an entry of -1 is a gap that moveSelection skips and draw
	 * leaves blank but still spaces. Null means the screen has no rows.
	 */
	public byte[] items;
	public int selected;
	public int drawnIndex = -1;
	// the screen's own content (text, pictures) is drawn by PokerCanvas after the menu
	public boolean hasContent;

	public MenuItem() {
		this.hasContent = true;
	}

	public MenuItem(byte[] items) {
		this.items = items;
	}

	public static void setStyle(FontRenderer itemFont, int itemColour, int markColour, int markFrame) {
		font = itemFont;
		colour = itemColour;
		selectedColour = markColour;
		frame = markFrame;
	}

	public final void moveSelection(boolean up) {
		if (this.items == null) {
			return;
		}

		int count = this.items.length;

		// Steps at least once and keeps stepping while it lands on a -1 entry, wrapping at both
		// ends. Adding count keeps the upward step non-negative: with 4 items, up from 0 gives (0
		// + 4 - 1) % 4 = 3.
		do {
			if (up) {
				this.selected = (this.selected + count - 1) % count;
			} else {
				this.selected = (this.selected + 1) % count;
			}
		} while (this.items[this.selected] == -1);

		this.drawnIndex = -1;
	}

	public final void activate(boolean keepState) {
		if (!keepState) {
			this.selected = 0;
		}

		this.drawnIndex = -1;
	}

	public final void draw(Graphics graphics, int menu) {
		int width = PokerCanvas.screenWidth;
		int center = PokerCanvas.halfWidth;

		if (PokerCanvas.menuScreen != null) {
			graphics.drawImage(PokerCanvas.menuScreen, 0, 0, 20);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, width, PokerCanvas.screenHeight);
		}

		if (PokerCanvas.footerBar != null) {
			graphics.drawImage(PokerCanvas.footerBar, center, PokerCanvas.screenHeight, 33);
		}

		if (PokerCanvas.panelImage != null) {
			graphics.drawImage(PokerCanvas.panelImage, center, contentCenter, 3);
		}

		// the title: one too wide for its 152 px slides to its end and starts over
		if (menu != 20) {
			String title = PokerCanvas.largeTexts[menu];

			if (titleOverflow > 0) {
				// Each time the delay has passed the title moves 2 px. On reaching the end it
				// holds for a second, then jumps back to the start and holds again.
				if (PokerCanvas.isDelayOver()) {
					if (titleScroll == titleOverflow) {
						titleScroll = 0;
						PokerCanvas.setDelay(1000);
					} else if ((titleScroll += 2) >= titleOverflow) {
						titleScroll = titleOverflow;
						PokerCanvas.setDelay(1000);
					}
				}

				// The clip limits the title to a 152 px slot above the content area; the
				// full-screen clip is restored right after so the rows below are not cut.
				graphics.setClip(center - 76, 0, 152, contentTop);
				PokerCanvas.largeFont.drawString(graphics, title, center - 70 - titleScroll, 28, 6);
				graphics.setClip(0, 0, width, PokerCanvas.screenHeight);
			} else {
				PokerCanvas.largeFont.drawString(graphics, title, center, 28, 3);
			}
		}

		if (this.items != null) {
			int rowHeight = font.height + 8;
			// Rows are centred on contentCenter. Example: a font height of 16 gives 24 px rows, so
			// five items start at 158 - 60 + 4 = 102.
			int y = contentCenter - (this.items.length * rowHeight >> 1) + 4;

			for (int index = 0; index != this.items.length; ++index) {
				if (this.items[index] != -1) {
					String text = PokerCanvas.texts[this.items[index]];
					// menu 26: a box before each toggle, filled when it is on
					int box = 0;

					if (menu == 26 && index < 3) {
						box = 12;
					}

					int textWidth = font.stringWidth(text) + box;
					int left = center - (textWidth >> 1);

					if (index == this.selected) {
						graphics.setColor(selectedColour);
						// Two fills make the highlight: an outer box in the mark colour, grown by
						// frame pixels on each side, then an inner box in the item colour, which
						// leaves a border frame pixels wide.
						graphics.fillRect(left - 8 - frame, y - 2 - frame, textWidth + 16 + (frame << 1), font.height + 4 + (frame << 1));
						graphics.setColor(colour);
						graphics.fillRect(left - 8, y - 2, textWidth + 16, font.height + 4);
					}

					font.drawString(graphics, text, left + box, y, 20);

					if (box != 0) {
						// Row 0 shows timerOn, row 1 betLimitOn and row 2 randomSeatOn.
						boolean on = GameScreen.randomSeatOn;

						if (index == 0) {
							on = GameScreen.timerOn;
						} else if (index == 1) {
							on = GameScreen.betLimitOn;
						}

						// The 8 px box is centred on the middle of the text line and drawn at the
						// row's left edge, which the text was shifted past by 12 px.
						int boxY = y + (font.height >> 1) - 4;
						graphics.setColor(selectedColour);
						graphics.drawRect(left, boxY, 7, 7);

						if (on) {
							graphics.fillRect(left + 2, boxY + 2, 4, 4);
						}
					}
				}

				y += rowHeight;
			}
		}

		// on menu 27 the portrait takes the place of the text
		if (PokerCanvas.textBox != null && (menu != 27 || !PokerCanvas.showPortrait)) {
			PokerCanvas.textBox.draw(graphics, PokerCanvas.panelX, PokerCanvas.panelY);
		}

		this.drawnIndex = this.selected;
		redrawAll = false;
	}
}
