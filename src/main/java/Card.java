/*
 * Holds one playing card as a suit byte, a value byte and two flags. It draws the card either face
 * up from the shared glyph tables or as the shared back image, and it writes or reads those four
 * fields in one fixed order for stored games.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Card
{
  public byte suit;
  public byte value;
  public boolean faceUp;
  /**
   * A card whose selected flag is false is not drawn, and draw returns false for it; the two- and
   * three-argument constructors set it true.
   */
  public boolean selected;

  public Card()
  {
  }

  public Card(int suit, int value)
  {
    this.suit = (byte) suit;
    this.value = (byte) value;
    selected = true;
  }

  public Card(int suit, int value, boolean faceUp)
  {
    this(suit, value);
    this.faceUp = faceUp;
  }

  public boolean draw(Graphics g, int x, int y, boolean allFaceUp)
  {
    if (!selected) {
      return false;
    }
    if (faceUp || allFaceUp) {
      g.setColor(0xFFFFFF);
      g.fillRect(x, y, 25, 35);
      g.setColor(0x303030);
      g.drawRect(x, y, 24, 34);
      // Suits 1 (diamonds) and 2 (hearts) are red.
      Image glyph = PokerCanvas.cardImages[suit == 1 || suit == 2 ? 1 : 0][value];
      g.drawImage(glyph, x + 2, y + 2, 20);
      // The suit image goes one pixel lower than the value glyph's bottom edge, whatever height
      // that glyph has.
      g.drawImage(PokerCanvas.suitImages[suit], x + 2, y + 3 + glyph.getHeight(), 20);
    } else {
      g.drawImage(PokerCanvas.cardBackImage, x, y, 20);
    }
    return true;
  }

  public void save(DataOutputStream out) throws IOException
  {
    out.writeByte(suit);
    out.writeByte(value);
    out.writeBoolean(faceUp);
    out.writeBoolean(selected);
  }

  /**
   * Reads in exactly the order save writes, so a change to one needs the same change to the other.
   */
  public void load(DataInputStream in) throws IOException
  {
    suit = in.readByte();
    value = in.readByte();
    faceUp = in.readBoolean();
    selected = in.readBoolean();
  }
}
