/*
 * Checks normal-game table rules in two ways. The blinds test starts a real game by keys and
 * watches the live loop. The other tests build a table straight into GameScreen's static fields
 * with table() and fold(), jump into a state with setState, and step it with run(). They overwrite
 * that shared static state, so each test starts from the main menu set up by @Before, where the
 * loop runs menus only and leaves the table to the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

/** Normal game rules: blinds and rounds by keys; the rest sets up a table while the canvas sits in the main menu
 * (its loop then runs menus only) and runs GameScreen's states as the loop would, without the waits. */
public class TableRulesTest {

  @Before
  public void phone() {
    // Each test starts from the main menu; speed 2 is set after that, so a test wanting another
    // speed sets its own.
    Phone.mainMenu();
    PokerCanvas.gameSpeed = 2;
  }

  /**
   * Builds one seated seat per stack: seat 0 is the player, seat i an opponent with character i*6,
   * each with two cards. The dealer is at seat 0, the pot is empty, and bettingRound is 3.
   */
  static void table(int... stacks) {
    int n = stacks.length;
    PokerCanvas.gameMode = 1;
    GameScreen.seatCount = n;
    GameScreen.seats = new PlayerStats[n];
    GameScreen.characterUsed = new boolean[GameScreen.characterCount];
    for (int i = 0; i != n; i++) {
      PlayerStats seat = i == 0 ? new PlayerStats("me", 0, 0, GameScreen.seatX(0), GameScreen.seatY(0))
          : new PlayerStats(i * 6, 1, GameScreen.seatX(i), GameScreen.seatY(i));
      seat.chips.setChips(stacks[i]);
      seat.seated = true;
      seat.hand.add(new Card(i % 4, i));
      seat.hand.add(new Card((i + 1) % 4, i + 6));
      GameScreen.characterUsed[seat.characterId] = true;
      GameScreen.seats[i] = seat;
    }
    GameScreen.pot = new Layout();
    GameScreen.seatMessages = new String[n];
    GameScreen.seatDeadlines = new long[n];
    // Every seat starts live and active; fold() lowers only liveSeats, so activeCount stays n.
    GameScreen.liveSeats = GameScreen.activeCount = n;
    GameScreen.dealerSeat = 0;
    GameScreen.handCount = 0;
    GameScreen.bettingRound = 3;
  }

  /**
   * Unseats each given seat and lowers liveSeats once per seat, so a seat passed twice is counted
   * twice.
   */
  static void fold(int... seats) {
    for (int seat : seats) {
      GameScreen.seats[seat].seated = false;
      GameScreen.liveSeats--;
    }
  }

  /**
   * Stands in for the game loop: setDelay(-1) before each refresh drops the wait between states.
   * The 20 second limit fails the test with the state it stuck in.
   */
  static void run(BooleanSupplier until) {
    long end = System.currentTimeMillis() + 20000;
    while (!until.getAsBoolean()) {
      assertTrue("stuck in state " + GameScreen.screenState, System.currentTimeMillis() < end);
      PokerCanvas.setDelay(-1);
      PokerCanvas.instance.game.refresh();
      Phone.sleep(2);
    }
  }

  @Test
  public void blindsThenFirstToActAndRoundsEndAtTheLastRaiser() {
    // Speed 0 holds only for the deal and the first bet; the rest of the test plays at speed 2.
    PokerCanvas.gameSpeed = 0;
    NormalGameTest.newGame();
    Phone.waitFor("the first bet", () -> GameScreen.screenState == 0);
    int dealer = GameScreen.dealerSeat;
    // With the dealer at seat d, the blinds sit at d+1 and d+2 and d+3 acts first, all mod 6. For
    // example, dealer 5 puts the blinds on seats 0 and 1 and seat 2 to act, with 25+50 = 75 in the
    // pot.
    assertEquals(25, GameScreen.seats[(dealer + 1) % 6].handBet);
    assertEquals(50, GameScreen.seats[(dealer + 2) % 6].handBet);
    assertEquals((dealer + 3) % 6, GameScreen.currentSeat);
    assertEquals(75, GameScreen.pot.chips);
    PokerCanvas.gameSpeed = 2;
    int rounds = 0;
    while (rounds == 0 || GameScreen.handCount == 0) { // a hand that all but one leave before the flop ends no round
      int hands = GameScreen.handCount;
      NormalGameTest.playUntil("a round's end", () -> GameScreen.screenState == 5 || GameScreen.handCount != hands);
      if (GameScreen.screenState == 5) {
        rounds++;
        // At a round's end every seated seat with chips left has matched betTotal; a seat with 0
        // chips may be all in for less, so it is skipped.
        for (PlayerStats seat : GameScreen.seats) {
          if (seat.seated && seat.chips.chips > 0) {
            assertEquals(GameScreen.betTotal, seat.roundBet);
          }
        }
        if (GameScreen.bettingRound > 1 && GameScreen.betTotal > 0) {
          int last = GameScreen.seats[GameScreen.lastSeat].lastAction;
          assertTrue(last == 0 || last == 4);
        }
        // Waits for state 5 to pass, so the next playUntil does not return at once on the same
        // round's end.
        Phone.waitFor("round", () -> GameScreen.screenState != 5);
      }
    }
    assertTrue(rounds > 0);
  }

  @Test
  public void uncalledBetReturned() {
    // Seat 2 is all in for 200 against seat 1's 500, so 300 is uncalled. State 7 returns it:
    // 500+300 = 800 chips, and 700-300 = 400 stays in the pot.
    table(800, 500, 0);
    fold(0);
    GameScreen.seats[1].roundBet = 500;
    GameScreen.seats[2].roundBet = 200;
    GameScreen.pot.setChips(700);
    PokerCanvas.instance.game.setState(7);
    assertEquals(800, GameScreen.seats[1].chips.chips);
    assertEquals(400, GameScreen.pot.chips);
  }

  @Test
  public void splitPot() {
    table(100, 100, 100);
    fold(0);
    Card[] board = { new Card(0, 0), new Card(1, 5), new Card(2, 7), new Card(3, 9), new Card(0, 10) };
    for (int i = 1; i != 3; i++) {
      GameScreen.seats[i].hand.reset();
      // Both hands hold ranks 12 and 11 in different suits, so on this board they tie.
      GameScreen.seats[i].hand.add(new Card(i, 12));
      GameScreen.seats[i].hand.add(new Card(i + 1, 11));
      GameScreen.seats[i].hand.enumerateOutcomes(board, 0, 45, false);
    }
    // 1001 splits as 500 each, giving 100+500 = 600 per stack, and the odd chip stays in the pot.
    GameScreen.pot.setChips(1001);
    PokerCanvas.instance.game.setState(8);
    // With a tie, setState(8) passes on to state 16 at once; run then plays on to state 1.
    assertEquals(16, GameScreen.screenState);
    run(() -> GameScreen.screenState == 1);
    assertEquals(600, GameScreen.seats[1].chips.chips);
    assertEquals(600, GameScreen.seats[2].chips.chips);
    assertEquals(1, GameScreen.pot.chips);
  }

  /** Back after folding, pressed while a busted opponent leaves, plays on to the next deal and no further */
  @Test
  public void backAfterTheHandStopsAtTheNextDeal() {
    table(700, 1000, 0);
    fold(0, 2);
    GameScreen.pot.setChips(300);
    PokerCanvas.instance.game.setState(8);
    run(() -> GameScreen.screenState == 12);
    // busy keeps the loop from stepping the table by itself, so only Back moves it. State 2 with
    // inMenu false hands the table to the live loop.
    PokerCanvas.instance.game.busy = true; // the loop plays the table on by Back alone
    try {
      PokerCanvas.instance.state = 2;
      PokerCanvas.instance.inMenu = false;
      // Back is pressed on each poll while the player is unseated; the next deal seats him and
      // ends the presses.
      Phone.waitFor("the next deal", () -> {
        if (!GameScreen.seats[0].seated) {
          Phone.press(Phone.BACK);
        }
        return GameScreen.seats[0].seated;
      });
      // The canvas goes back to the main menu before busy is cleared, so the loop has left the
      // table by then.
      PokerCanvas.instance.showMenu(0);
      Phone.waitFor("the loop running on", () -> Phone.shown(0));
    } finally {
      PokerCanvas.instance.game.busy = false;
    }
  }

  /** a busted opponent leaves, a new one sits down with 1000; the game saved then is read back as written */
  @Test
  public void bustedPlayerReplacedAndSavedGameReadBack() {
    // Seat 3 is already broke and only seat 1 stays in, so seat 1 takes the pot: 1000+1400 = 2400.
    table(700, 1000, 900, 0, 1000, 1000);
    fold(0, 2, 3, 4, 5);
    GameScreen.seats[0].wins = 3;
    GameScreen.seats[0].folds = 5;
    GameScreen.seats[4].calls = 7;
    GameScreen.pot.setChips(1400);
    PlayerStats busted = GameScreen.seats[3];
    PokerCanvas.instance.game.setState(8);
    run(() -> GameScreen.screenState == 1);
    assertTrue(GameScreen.seats[3].inGame);
    assertNotSame(busted, GameScreen.seats[3]);
    assertEquals(6, GameScreen.activeCount);
    String[] names = new String[6];
    int[] stacks = new int[6];
    for (int i = 0; i != 6; i++) {
      names[i] = GameScreen.seats[i].name;
      stacks[i] = GameScreen.seats[i].chips.chips;
    }
    assertEquals(1000, stacks[3]);
    assertEquals(2400, stacks[1]);
    int dealer = GameScreen.dealerSeat;
    // Continue loads the game saved at the hand's end. The restored hand has its blinds posted, so
    // stacks compare with handBet added back.
    Phone.mainMenu();
    Phone.choose(0, 0);
    Phone.choose(18, 0);
    Phone.choose(5, 0);
    NormalGameTest.toTable();
    assertEquals(1, GameScreen.handCount);
    assertEquals(dealer, GameScreen.dealerSeat);
    for (int i = 0; i != 6; i++) {
      assertEquals(names[i], GameScreen.seats[i].name);
      assertEquals(stacks[i], GameScreen.seats[i].chips.chips + GameScreen.seats[i].handBet);
      assertTrue(GameScreen.seats[i].inGame);
    }
    assertEquals(3, GameScreen.seats[0].wins);
    assertEquals(5, GameScreen.seats[0].folds);
    assertEquals(7, GameScreen.seats[4].calls);
  }
}
