import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The normal game played by its keys: a hand, save and continue, the pause menu, the table keys. */
public class NormalGameTest {

  /**
   * the emulator runs once per JVM, so each test starts from the main menu wherever the last test
   * left the game
   */
  @Before
  public void phone() {
    Phone.mainMenu();
    PokerCanvas.gameSpeed = 2;
  }

  static boolean atTable() {
    // seats is null before the first deal; the normal game seats six
    return !PokerCanvas.instance.inMenu && GameScreen.seats != null && GameScreen.seats.length == 6;
  }

  /** main menu > Play > Normal game (> New game > warning 21) > name > the table */
  static void newGame() {
    Phone.newGame(0);
    Phone.choose(6, 0);
    toTable();
  }

  /** to the table once the cards are dealt, past help 30 on the first deal without settings */
  static void toTable() {
    // && binds first, so either help 30 or the table past state 1 ends the wait
    Phone.waitFor("the deal", () -> Phone.shown(30) || atTable() && GameScreen.screenState != 1);
    if (Phone.inMenu(30)) {
      Phone.press(Phone.FIRE);
    }
    Phone.waitFor("the table", NormalGameTest::atTable);
  }

  /** the right soft key at the table opens menu 7 (again if the loop cleared the key before reading it) */
  static void pause() {
    // five tries of a second each; if menu 7 never opens, the loop ends quietly and the caller's
    // next wait fails
    for (int i = 0; i != 5 && !Phone.waitQuietly(() -> Phone.inMenu(7), 1000); i++) {
      Phone.press(Phone.SELECT);
    }
  }

  /** the player calls or checks whenever it is his turn, until the condition holds */
  static void playUntil(String what, java.util.function.BooleanSupplier condition) {
    // three times waitFor's minute
    long end = System.currentTimeMillis() + 180000; // a whole hand of calls on a busy machine
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      if (Phone.playersTurn()) {
        Phone.press(Phone.FIRE);
      }
      Phone.sleep(20);
    }
  }

  static int chips() {
    // bets already made sit in the pot, so pot plus stacks is the table's total: after the blinds,
    // 75 in the pot and 5925 in the stacks make 6000
    int sum = GameScreen.pot.chips;
    for (int i = 0; i != GameScreen.seatCount; i++) {
      sum += GameScreen.seats[i].chips.chips;
    }
    return sum;
  }

  @Test
  public void handPlayedToItsEndKeepsEveryChip() {
    newGame();
    // a blind is already out of the stack, so stack plus bet gives back the starting 1000
    assertEquals(1000, GameScreen.seats[0].chips.chips + GameScreen.seats[0].handBet);
    String[] names = new String[6];
    for (int i = 0; i != 6; i++) {
      names[i] = GameScreen.seats[i].name;
    }
    // the pot paid: the player's turn in a later hand (the table waits for him), or the player out
    playUntil("the pot paid", () -> GameScreen.handCount >= 1 && (Phone.playersTurn() || Phone.inMenu(14)));
    int total = 6000;
    int wins = 0;
    for (int i = 0; i != 6; i++) {
      // two new opponents make the total 8000
      total += names[i].equals(GameScreen.seats[i].name) ? 0 : 1000; // a new opponent brings 1000
      wins += GameScreen.seats[i].wins;
    }
    assertEquals(total, chips());
    assertTrue(wins > 0);
  }

  @Test
  public void continueRestoresTheSavedTable() {
    newGame();
    // the player folds, so he is never out: to his turn in a later hand, where the table waits for him
    Phone.waitFor("the second hand", () -> {
      if (GameScreen.handCount >= 1 && Phone.playersTurn()) {
        return true;
      }
      MenusTest.play(true);
      return false;
    });
    // the same hand count after Continue shows it was the saved hand that was restored
    int hands = GameScreen.handCount;
    pause();
    Phone.waitFor("the pause menu", () -> Phone.inMenu(7));
    String[] names = new String[6];
    int[] stacks = new int[6];
    for (int i = 0; i != 6; i++) {
      names[i] = GameScreen.seats[i].name;
      // the blinds may be out of the stacks, so each bet is kept with its stack
      stacks[i] = GameScreen.seats[i].chips.chips + GameScreen.seats[i].handBet;
    }
    // pause > main menu (item 5), Play, normal game, then item 0 of menu 5 continues the saved
    // game
    Phone.choose(7, 5);
    Phone.choose(0, 0);
    Phone.choose(18, 0);
    Phone.choose(5, 0);
    toTable(); // the restored hand is dealt: its stacks stand until its pot is paid
    assertEquals(hands, GameScreen.handCount);
    for (int i = 0; i != 6; i++) {
      assertEquals(names[i], GameScreen.seats[i].name);
      assertEquals(stacks[i], GameScreen.seats[i].chips.chips + GameScreen.seats[i].handBet);
    }
    pause();
    Phone.choose(7, 5);
    Phone.choose(0, 0);
    Phone.choose(18, 0);
    // item 1 is the new game; the test ends at its warning without answering it
    Phone.choose(5, 1);
    Phone.waitFor("the new game warning", () -> Phone.inMenu(21));
  }

  @Test
  public void pauseMenuOpensEachEntry() {
    newGame();
    // pairs of pause menu item and the menu it opens; Back returns to 7, whose item 0 is the table
    // again
    int[][] entries = { { 1, 31 }, { 2, 1 }, { 3, 25 }, { 4, 3 } };
    for (int[] entry : entries) {
      pause();
      Phone.choose(7, entry[0]);
      Phone.waitFor("menu " + entry[1], () -> Phone.shown(entry[1]));
      if (entry[1] == 31) {
        // menu 31 holds two more: statistics (16) and the players (27), each left by Back
        Phone.choose(31, 0);
        Phone.waitFor("statistics", () -> Phone.shown(16));
        Phone.press(Phone.BACK);
        Phone.choose(31, 1);
        Phone.waitFor("the players", () -> Phone.shown(27));
        Phone.press(Phone.BACK);
        Phone.waitFor("menu 31", () -> Phone.shown(31));
      }
      Phone.press(Phone.BACK);
      Phone.waitFor("the pause menu", () -> Phone.inMenu(7));
      Phone.choose(7, 0);
      Phone.waitFor("the table", NormalGameTest::atTable);
    }
    pause();
    Phone.choose(7, 5);
    Phone.waitFor("the main menu", () -> Phone.inMenu(0));
  }

  @Test
  public void tableKeysChangeTheView() {
    newGame();
    Phone.waitFor("the player's turn", Phone::playersTurn);
    int mode = GameScreen.infoMode;
    for (int i = 1; i != 5; i++) {
      // infoMode cycles mod 4, so the four presses end where they began: from 2 it goes 3, 0, 1, 2
      int next = (mode + i) % 4;
      Phone.press(Phone.STAR);
      Phone.waitFor("top bar " + next, () -> GameScreen.infoMode == next);
    }
    boolean shown = GameScreen.showSeatStatus;
    // 48 is MIDP's 0 key; it is pressed twice, so the view is left as found
    Phone.press(48);
    Phone.waitFor("who is still in", () -> GameScreen.showSeatStatus != shown);
    Phone.press(48);
    Phone.waitFor("who is still in, hidden", () -> GameScreen.showSeatStatus == shown);
    Phone.press(57);
    // 57 is the 9 key; only its reading is checked, with numberKey back at -1
    Phone.waitFor("9 read", () -> PokerCanvas.numberKey == -1);
    int right = GameScreen.activeSeat;
    // 55, the 7 key, scrolls the view left
    Phone.press(55);
    Phone.waitFor("scrolled left", () -> right != GameScreen.activeSeat);
    Phone.press(Phone.LEFT);
    Phone.waitFor("fold picked", () -> GameScreen.menuIndex == 0);
    Phone.press(Phone.FIRE);
    Phone.waitFor("folded", () -> !GameScreen.seats[0].seated);
    GameScreen game = PokerCanvas.instance.game;
    game.busy = true; // the table stands still: only Back plays the hand on
    try {
      Phone.press(Phone.BACK);
      Phone.waitFor("the hand played out", () -> GameScreen.screenState == 7 || GameScreen.screenState == 8);
    } finally {
      // reset even on failure, since the canvas carries into the next test
      game.busy = false;
    }
  }
}
