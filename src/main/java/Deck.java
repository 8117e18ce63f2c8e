/**
 * A stack of up to 52 cards: the full constructor fills index i with Card(i / 13, i % 13), shuffle
 * swaps downward through remaining cards, deal pops the top.
 */
public final class Deck
{
  private Card[] cards = new Card[52];
  public int remaining;

  public Deck(boolean full)
  {
    if (full) {
      for (remaining = 0; remaining != 52; remaining++) {
        cards[remaining] = new Card(remaining / 13, remaining % 13);
      }
    }
  }

  public void shuffle()
  {
    for (int i = remaining - 1; i > 0; i--) {
      int j = PokerCanvas.random(i + 1);
      Card card = cards[i];
      cards[i] = cards[j];
      cards[j] = card;
    }
  }

  public Card deal()
  {
    return cards[--remaining];
  }
}
