import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Layout
{
  public static int chipWidth;
  public static int chipHeight;
  // Chip values, small to large: the normal game (blinds 25/50), then each tournament round.
  public static int[] chipValues = { 5, 25, 100, 500 };
  public static int[][] roundChipValues = { { 1, 5, 25, 100 }, { 5, 25, 100, 500 }, { 10, 50, 250, 1000 },
      { 25, 100, 500, 2500 }, { 50, 250, 1000, 5000 }, { 100, 500, 2500, 10000 } };

  public int chips;
  private int[] pile = new int[4];

  public void setChips(int amount)
  {
    chips = amount;
    update();
  }

  public void update()
  {
    // Tournament levels above 5 keep the last row of values.
    int[] values = PokerCanvas.gameMode == 1 ? chipValues : roundChipValues[Math.min(PokerCanvas.level, 5)];
    int rest = chips;
    // Greedy split, largest first. For example, 1180 with 5/25/100/500 gives 2×500, 1×100, 3×25,
    // 1×5. A rest below the smallest value is not shown, but chips keeps the exact amount.
    for (int i = 3; i >= 0; i--) {
      pile[i] = rest / values[i];
      rest -= pile[i] * values[i];
    }
  }

  /**
   * Draws the pile from (x, y), its bottom: columns of each denomination, largest first, going right
   * when leftAlign, else left; a column shows at most ten chips.
   */
  public void draw(Graphics g, boolean leftAlign, int x, int y, boolean onPot)
  {
    // 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, so the pile grows up from (x, y).
    int anchor = leftAlign ? 36 : 40;
    if (onPot && PokerCanvas.potImage != null) {
      g.drawImage(PokerCanvas.potImage, x, y, anchor);
      y -= 2;
    }
    int set = PokerCanvas.gameMode == 1 ? 1 : 0;
    for (int i = 3; i >= 0; i--) {
      if (pile[i] > 0) {
        for (int n = 0; n != pile[i] && n != 10; n++) {
          g.drawImage(PokerCanvas.instance.chipIcons[set][i], x, y - n * 3, anchor);
        }
        x += leftAlign ? chipWidth + 1 : -chipWidth - 1;
      }
    }
  }

  /**
   * Only the amount is stored. load rebuilds the pile through setChips.
   */
  public void save(DataOutputStream out) throws IOException
  {
    out.writeInt(chips);
  }

  public void load(DataInputStream in) throws IOException
  {
    setChips(in.readInt());
  }
}
