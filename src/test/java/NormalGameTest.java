import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The normal game played by its keys: a hand, save and continue, the pause menu, the table keys. */
public class NormalGameTest {

  @Before
  public void phone() {
    Phone.mainMenu();
    PokerCanvas.gameSpeed = 2;
  }

  static boolean atTable() {
    return !PokerCanvas.instance.inMenu && GameScreen.seats != null && GameScreen.seats.length == 6;
  }

  /** main menu > Play > Normal game (> New game > warning 21) > name > the table */
  static void newGame() {
    Phone.choose(0, 0);
    Phone.choose(18, 0);
    Phone.waitFor("menu 5 or 6", () -> Phone.inMenu(5) || Phone.inMenu(6));
    Phone.sleep(300); // without a saved game menu 5 passes on to 6 at once
    if (Phone.inMenu(5)) {
      Phone.choose(5, 1);
      Phone.waitFor("the new game warning", () -> Phone.inMenu(21));
      Phone.press(Phone.SELECT);
    }
    Phone.choose(6, 0);
    toTable();
  }

  /** to the table once the cards are dealt, past help 30 on the first deal without settings */
  static void toTable() {
    Phone.waitFor("the deal", () -> Phone.inMenu(30) || atTable() && GameScreen.screenState != 1);
    if (Phone.inMenu(30)) {
      Phone.press(Phone.FIRE);
    }
    Phone.waitFor("the table", NormalGameTest::atTable);
  }

  /** the right soft key at the table opens menu 7 (again if the loop cleared the key before reading it) */
  static void pause() {
    for (int i = 0; i != 5 && !Phone.inMenu(7); i++) {
      Phone.press(Phone.SELECT);
    }
  }

  /** the player calls or checks whenever it is his turn, until the condition holds */
  static void playUntil(String what, java.util.function.BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 90000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      if (atTable() && GameScreen.screenState == 0 && GameScreen.currentSeat == 0 && GameScreen.seats[0].seated) {
        Phone.press(Phone.FIRE);
      }
      Phone.sleep(20);
    }
  }

  static int chips() {
    int sum = GameScreen.pot.chips;
    for (int i = 0; i != GameScreen.seatCount; i++) {
      sum += GameScreen.seats[i].chips.chips;
    }
    return sum;
  }

  @Test
  public void handPlayedToItsEndKeepsEveryChip() {
    newGame();
    assertEquals(1000, GameScreen.seats[0].chips.chips + GameScreen.seats[0].handBet);
    String[] names = new String[6];
    for (int i = 0; i != 6; i++) {
      names[i] = GameScreen.seats[i].name;
    }
    // the pot paid: a split pot (state 16) goes on to the next hand at once
    playUntil("the pot paid", () -> GameScreen.handCount == 1
        && (GameScreen.screenState == 8 && GameScreen.stepIndex == 2 || GameScreen.screenState == 1));
    int total = 6000;
    int wins = 0;
    for (int i = 0; i != 6; i++) {
      total += names[i].equals(GameScreen.seats[i].name) ? 0 : 1000; // a new opponent brings 1000
      wins += GameScreen.seats[i].wins;
    }
    assertEquals(total, chips());
    assertTrue(wins > 0);
  }

  @Test
  public void continueRestoresTheSavedTable() {
    for (int tries = 0; tries == 0 || Phone.inMenu(14) && tries != 3; tries++) { // out in hand 1: again
      Phone.mainMenu();
      newGame();
      playUntil("the second hand", () -> GameScreen.handCount == 1 && GameScreen.screenState == 0 || Phone.inMenu(14));
    }
    pause();
    Phone.waitFor("the pause menu", () -> Phone.inMenu(7));
    String[] names = new String[6];
    int[] stacks = new int[6];
    for (int i = 0; i != 6; i++) {
      names[i] = GameScreen.seats[i].name;
      stacks[i] = GameScreen.seats[i].chips.chips + GameScreen.seats[i].handBet;
    }
    Phone.choose(7, 5);
    Phone.choose(0, 0);
    Phone.choose(18, 0);
    Phone.choose(5, 0);
    toTable();
    Phone.waitFor("the restored table", () -> GameScreen.screenState == 0);
    assertEquals(1, GameScreen.handCount);
    for (int i = 0; i != 6; i++) {
      assertEquals(names[i], GameScreen.seats[i].name);
      assertEquals(stacks[i], GameScreen.seats[i].chips.chips + GameScreen.seats[i].handBet);
    }
    pause();
    Phone.choose(7, 5);
    Phone.choose(0, 0);
    Phone.choose(18, 0);
    Phone.choose(5, 1);
    Phone.waitFor("the new game warning", () -> Phone.inMenu(21));
  }

  @Test
  public void pauseMenuOpensEachEntry() {
    newGame();
    int[][] entries = { { 1, 31 }, { 2, 1 }, { 3, 25 }, { 4, 3 } };
    for (int[] entry : entries) {
      pause();
      Phone.choose(7, entry[0]);
      Phone.waitFor("menu " + entry[1], () -> Phone.inMenu(entry[1]));
      if (entry[1] == 31) {
        Phone.choose(31, 0);
        Phone.waitFor("statistics", () -> Phone.inMenu(16));
        Phone.press(Phone.BACK);
        Phone.choose(31, 1);
        Phone.waitFor("the players", () -> Phone.inMenu(27));
        Phone.press(Phone.BACK);
        Phone.waitFor("menu 31", () -> Phone.inMenu(31));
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
    Phone.waitFor("the player's turn", () -> GameScreen.screenState == 0 && GameScreen.currentSeat == 0);
    int mode = GameScreen.infoMode;
    for (int i = 1; i != 5; i++) {
      Phone.press(Phone.STAR);
      assertEquals((mode + i) % 4, GameScreen.infoMode);
    }
    boolean shown = GameScreen.blinkFlag;
    Phone.press(48);
    assertNotEquals(shown, GameScreen.blinkFlag);
    Phone.press(48);
    Phone.press(57);
    int right = GameScreen.activeSeat;
    Phone.press(55);
    assertNotEquals(right, GameScreen.activeSeat);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    assertFalse(GameScreen.seats[0].seated);
    Phone.press(Phone.BACK);
    assertTrue(GameScreen.screenState == 7 || GameScreen.screenState == 8 || GameScreen.handCount == 1);
  }
}
