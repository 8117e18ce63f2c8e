import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Hand ranking and comparison as the showdown (GameScreen state 8) uses them: two hole cards, five on the board. */
public class HandTest {

  @BeforeClass
  public static void texts() {
    if (PokerCanvas.instance != null) { // the MIDlet of the other tests: out of any game, English loaded
      Phone.mainMenu();
    } else {
      // Without the MIDlet, numbered placeholder texts let descriptions be built.
      PokerCanvas.texts = new String[400];
      for (int i = 0; i != PokerCanvas.texts.length; i++) {
        PokerCanvas.texts[i] = "t" + i;
      }
    }
    // The last betting round, as at the showdown.
    GameScreen.bettingRound = 3;
  }

  /** cards as suit * 100 + value (value 0 = two .. 12 = ace); the first two are the hole cards */
  static Hand showdown(int... cards) {
    Hand hand = new Hand(2);
    hand.add(new Card(cards[0] / 100, cards[0] % 100));
    hand.add(new Card(cards[1] / 100, cards[1] % 100));
    Card[] board = new Card[cards.length - 2];
    for (int i = 0; i != board.length; i++) {
      board[i] = new Card(cards[i + 2] / 100, cards[i + 2] % 100);
    }
    hand.enumerateOutcomes(board, 0, 45, false);
    return hand;
  }

  @Test
  public void everyCategory() {
    // Categories run from 0, high card, up to 9, the ace-high straight flush. Each line changes a
    // card or two from the line above.
    assertEquals(0, showdown(12, 105, 203, 309, 1, 207, 310).rank);
    assertEquals(1, showdown(12, 112, 203, 309, 1, 207, 310).rank);
    assertEquals(2, showdown(12, 112, 203, 303, 1, 207, 310).rank);
    assertEquals(3, showdown(12, 112, 212, 303, 1, 207, 310).rank);
    assertEquals(4, showdown(8, 109, 210, 311, 1, 207, 304).rank);
    assertEquals(5, showdown(202, 205, 208, 211, 1, 200, 310).rank);
    assertEquals(6, showdown(12, 112, 212, 303, 3, 207, 310).rank);
    assertEquals(7, showdown(12, 112, 212, 312, 3, 207, 310).rank);
    assertEquals(8, showdown(302, 303, 304, 305, 306, 207, 110).rank);
    assertEquals(9, showdown(308, 309, 310, 311, 312, 207, 110).rank);
  }

  @Test
  public void kickersDecide() {
    // Both hands pair aces with the board. The king kicker beats the queen.
    Hand kingKicker = showdown(12, 11, 112, 203, 305, 207, 9);
    Hand queenKicker = showdown(212, 10, 112, 203, 305, 207, 9);
    assertEquals(1, kingKicker.compare(queenKicker));
    assertEquals(-1, queenKicker.compare(kingKicker));
    // Aces and nines against aces and eights.
    Hand higherTwoPair = showdown(12, 107, 112, 207, 303, 305, 1);
    Hand lowerTwoPair = showdown(12, 106, 112, 206, 303, 305, 1);
    assertEquals(1, higherTwoPair.compare(lowerTwoPair));
  }

  @Test
  public void sameHandIsATie() {
    // The same ten-to-ace straight in different suits: suits break no tie.
    Hand first = showdown(8, 109, 210, 311, 12, 207, 304);
    Hand second = showdown(108, 209, 210, 311, 12, 207, 304);
    assertEquals(0, first.compare(second));
  }

  @Test
  public void aceLowStraightIsTheLowest() {
    // A-2-3-4-5: the ace counts low, so the high card is the five (value 3).
    Hand wheel = showdown(12, 100, 201, 302, 3, 209, 110);
    assertEquals(4, wheel.rank);
    assertEquals(3, wheel.primary);
    Hand sixHigh = showdown(4, 100, 201, 302, 3, 209, 110);
    assertEquals(-1, wheel.compare(sixHigh));
  }

  /** the best five, as saved and shown, are five of the seven cards: lower pairs and kickers past the fifth card too */
  @Test
  public void bestFiveAreTheHandsOwnCards() {
    int[][] hands = {
        { 12, 212, 111, 310, 9, 1, 201 }, // aces and threes, king
        { 5, 105, 205, 312, 311, 102, 0 }, // three sevens, ace, king
        { 12, 112, 212, 311, 310, 1, 101 }, // aces full of threes
        { 7, 107, 207, 307, 112, 2, 3 } // four nines, ace
    };
    for (int[] cards : hands) {
      Hand hand = showdown(cards);
      Set<Integer> seven = new HashSet<>(), best = new HashSet<>();
      for (int card : cards) {
        seven.add(card);
      }
      for (int i = 0; i != 5; i++) {
        best.add(hand.suits[i] * 100 + hand.values[i]);
      }
      // Five distinct cards: none counted twice.
      assertEquals(5, best.size());
      assertTrue(hand.description, seven.containsAll(best));
    }
  }

  /** a card left unselected counts neither among the selected cards nor in the odds that count only those */
  @Test
  public void onlySelectedCardsCount() {
    Hand hand = new Hand(3);
    Card ace = new Card(0, 12);
    // Left unselected, the ace is ignored. Only the two fives count, making a pair.
    ace.selected = false;
    hand.add(ace);
    hand.add(new Card(1, 3));
    hand.add(new Card(2, 3));
    assertEquals(3, hand.getSelected()[0].value);
    hand.enumerateOutcomes(new Card[0], 0, 47, true);
    assertEquals(1, hand.rank);
  }
}
