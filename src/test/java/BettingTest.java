/*
 * JUnit tests that lay out a table in GameScreen's static fields, post the blinds, and drive
 * PlayerStats.beginTurn and decide directly. After every action they check that the stacks and the
 * pot still add up to the chips the table started with. One test scripts a hand action by action
 * through seat 0's menu path; the other lets opponents pick random allowed actions over 200 random
 * tables and checks that the pot equals the seats' handBet totals.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Betting rounds as GameScreen state 0 plays them: PlayerStats decides and moves the chips, no chip is lost. */
public class BettingTest {

  @BeforeClass
  public static void phone() {
    // Brings the emulated MIDlet to its main menu once, before any table is built.
    Phone.mainMenu();
  }

  /** a fresh hand: seat 0 the player, the others opponents, blinds 25/50 posted by seats 1 and 2 as state 1 does */
  static void table(int... stacks) {
    int n = stacks.length;
    GameScreen.seatCount = n;
    GameScreen.seats = new PlayerStats[n];
    GameScreen.deck = new Deck(true);
    GameScreen.deck.shuffle();
    for (int i = 0; i != n; i++) {
      // Seats other than 0 get characters 7, 14, 21 and so on in turn; seat 0 is built with a name
      // given directly.
      PlayerStats seat = i == 0 ? new PlayerStats("me", 0, 0, 0, 0) : new PlayerStats(i * 7, 1, 0, 0);
      seat.chips.setChips(stacks[i]);
      seat.seated = true;
      seat.hand.add(GameScreen.deck.deal());
      seat.hand.add(GameScreen.deck.deal());
      // Scores are 100 plus a random part, so every live seat has a non-zero share in decide's
      // strength.
      seat.handScore = 100 + PokerCanvas.random(1000);
      seat.potentialScore = 100 + PokerCanvas.random(1000);
      GameScreen.seats[i] = seat;
    }
    GameScreen.pot = new Layout();
    GameScreen.seatMessages = new String[n];
    GameScreen.seatDeadlines = new long[n];
    GameScreen.liveSeats = n;
    GameScreen.bettingRound = 0;
    GameScreen.chipDisplay = 0;
    GameScreen.bigBlind = GameScreen.betStep = 50;
    // Seats 1 and 2 post 25 and 50, so the pot starts at 75 and those stacks drop to 975 and 950.
    GameScreen.pot.setChips(GameScreen.seats[1].postBlind(25) + GameScreen.seats[2].postBlind(50));
    GameScreen.betTotal = 50;
  }

  static int total() {
    int sum = GameScreen.pot.chips;
    for (int i = 0; i != GameScreen.seatCount; i++) {
      sum += GameScreen.seats[i].chips.chips;
    }
    return sum;
  }

  /** the next betting round, as setState(0) starts it */
  static void nextRound() {
    GameScreen.bettingRound++;
    GameScreen.betTotal = 0;
    for (int i = 0; i != GameScreen.seatCount; i++) {
      GameScreen.seats[i].roundBet = 0;
      GameScreen.seats[i].raiseCount = 0;
    }
  }

  /** a seat acts with the action the test picks, the way the player's menu choice is played */
  static void act(int seat, int action, int amount) {
    GameScreen.currentSeat = seat;
    PlayerStats stats = GameScreen.seats[seat];
    stats.beginTurn();
    stats.chosenAction = action;
    PlayerStats.game.sliderValue = amount;
    // decide(0) plays chosenAction with sliderValue as set here, so any seat can take the player's
    // path.
    stats.decide(0);
    assertEquals(4000, total());
  }

  @Test
  public void betRaiseCallFoldAllIn() {
    table(1000, 1000, 1000, 1000);
    assertEquals(4000, total());
    // Seat 3 calls the 50 big blind: 1000 - 50 = 950.
    act(3, 3, 0);
    assertEquals(950, GameScreen.seats[3].chips.chips);
    // With 50 to call, 200 is a raise of 150 on top, which makes the round's total 200.
    act(0, 0, 200);
    assertEquals(200, GameScreen.betTotal);
    assertEquals(1, GameScreen.seats[0].raises);
    act(1, 2, 0);
    assertEquals(3, GameScreen.liveSeats);
    assertEquals(1, GameScreen.seats[1].endedPreflop);
    act(2, 3, 0);
    act(3, 3, 0);
    // The pot is seat 1's folded 25 plus 200 from each of the three seats still in.
    assertEquals(25 + 600, GameScreen.pot.chips);
    nextRound();
    act(2, 1, 0);
    act(3, 4, 100);
    assertEquals(1, GameScreen.seats[3].bets);
    // 5000 is more than the 800 seat 0 has left, so decide caps it at the stack and counts an
    // all-in.
    act(0, 0, 5000);
    assertEquals(0, GameScreen.seats[0].chips.chips);
    assertEquals(1, GameScreen.seats[0].allIns);
    act(2, 3, 0);
    assertEquals(0, GameScreen.seats[2].chips.chips);
    assertEquals(1, GameScreen.seats[2].allIns);
    act(3, 3, 0);
    assertEquals(2, GameScreen.seats[3].calls);
    assertEquals(1, GameScreen.seats[3].allIns);
    // Every action, blinds included, lands in exactly one counter.
    for (int i = 0; i != 4; i++) {
      PlayerStats s = GameScreen.seats[i];
      assertEquals(s.actions, s.checks + s.bets + s.raises + s.calls + s.folds + s.allIns + s.blinds);
    }
  }

  @Test
  public void opponentsKeepTheBooks() {
    for (int hand = 0; hand != 200; hand++) {
      table(1000, 20 + PokerCanvas.random(1500), 1000, 60 + PokerCanvas.random(300), 1000, 2000);
      int start = total();
      for (int round = 0; round != 4 && GameScreen.liveSeats > 1; round++) {
        if (round > 0) {
          nextRound();
        }
        int seat = round == 0 ? 3 : 1;
        GameScreen.lastSeat = seat;
        for (int turns = 0; turns != 60; turns++) {
          PlayerStats stats = GameScreen.seats[seat];
          if (stats.seated && stats.chips.chips > 0) {
            GameScreen.currentSeat = seat;
            stats.beginTurn();
            // A random slot is picked; a raise that is not allowed (6) falls back to check or
            // call.
            stats.chosenAction = PlayerStats.availableActions[PokerCanvas.random(3)];
            if (stats.chosenAction == 6) {
              stats.chosenAction = PlayerStats.availableActions[1];
            }
            // The slider holds the call plus a multiple of 50 on top.
            PlayerStats.game.sliderValue = GameScreen.betTotal - stats.roundBet + 50 * (1 + PokerCanvas.random(8));
            stats.decide(seat);
            assertEquals(start, total());
            assertTrue(stats.chips.chips >= 0);
          }
          if (GameScreen.liveSeats == 1) {
            break;
          }
          seat = (seat + 1) % GameScreen.seatCount;
          // The round ends when the turn reaches lastSeat again, when one seat is left, or after
          // 60 turns.
          if (seat == GameScreen.lastSeat) {
            break;
          }
        }
      }
      int bets = 0;
      for (int i = 0; i != GameScreen.seatCount; i++) {
        bets += GameScreen.seats[i].handBet;
      }
      // No chip leaves the pot during these rounds, so it must equal everything bet in the hand.
      assertEquals(GameScreen.pot.chips, bets);
    }
  }
}
