import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Runs the MIDlet once per test JVM in MicroEmulator without a window, and presses its keys. */
final class Phone {
  /**
   * the digits, STAR and POUND are MIDP key codes: 2, 4, 6 and 8 move, and 5 fires
   */
  static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = 53, BACK = -6, SELECT = -7, STAR = 42, POUND = 35;
  private static boolean started;

  /**
   * synchronized with started, so Headless.main runs once and later calls only wait for the loop
   */
  static synchronized void start() {
    if (!started) {
      started = true;
      // the MIDlet loads through the system class loader, so its statics are the ones the tests
      // read and set
      Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "290", "PokerMillion2",
          "--propertiesjad", Phone.class.getResource("/PokerMillion2.jad").getPath() });
    }
    waitFor("the game loop", () -> PokerCanvas.instance != null && PokerCanvas.running);
  }

  /** from wherever the game is, to the main menu with English loaded */
  static void mainMenu() {
    start();
    // texts and menus loaded, and either the language menu (a first start) or a language already
    // in place
    waitFor("the language menu", () -> PokerCanvas.texts != null && PokerCanvas.menus != null && PokerCanvas.menus[0] != null
        && (PokerCanvas.menu == 20 || PokerCanvas.largeTexts != null));
    if (PokerCanvas.largeTexts == null) {
      // first start: item 0 is English, and the sound question (28) may follow
      choose(20, 0);
      waitFor("the sound question or the main menu", () -> inMenu(28) || inMenu(0));
      if (inMenu(28)) {
        choose(28, 1);
      }
    } else {
      // later starts jump straight to menu 0 from whatever screen is up
      PokerCanvas.instance.showMenu(0);
    }
    waitFor("the main menu", () -> inMenu(0));
  }

  /** the player's turn: the table waits for his key, so this stays true until he acts */
  static boolean playersTurn() {
    return !PokerCanvas.instance.inMenu && GameScreen.screenState == 0 && GameScreen.currentSeat == 0
        && GameScreen.seats[0].seated && GameScreen.stepIndex == 0;
  }

  /** Back plays on a hand the player folded; a frame that reads it does not run the table, so it is pressed only where
   * it plays on: not at the showdown (7) or the pot (8), and not in states 2, 11 and 14 */
  static boolean backPlaysOn() {
    int state = GameScreen.screenState;
    return !PokerCanvas.instance.inMenu && !GameScreen.seats[0].seated && state != 2 && state != 7 && state != 8
        && state != 11 && state != 14;
  }

  /** Play > normal (0) or tournament (1) to name entry (6): past a saved game, new game and yes to the warning (21) */
  static void newGame(int mode) {
    choose(0, 0);
    choose(18, mode);
    // without a saved game menu 5 passes on to 6 at once
    waitFor("menu 5 or 6", () -> inMenu(6) || inMenu(5) && (mode == 0 ? PokerCanvas.normalSaved : PokerCanvas.tournamentSaved));
    if (inMenu(5)) {
      choose(5, 1);
      waitFor("the new game warning", () -> shown(21));
      press(SELECT);
    }
    waitFor("name entry", () -> inMenu(6));
  }

  /** a key pressed in the frame that opens a menu is cleared with it: the next frame draws the menu */
  static boolean shown(int menu) {
    // a key reaches a menu only once the menu is drawn
    return inMenu(menu) && !MenuItem.redrawAll;
  }

  static boolean inMenu(int menu) {
    return PokerCanvas.instance.inMenu && PokerCanvas.menu == menu;
  }

  static void press(int key) {
    PokerCanvas.instance.keyPressed(key);
    // the key is held so a frame of the loop can read it
    sleep(250);
    PokerCanvas.instance.keyReleased(key);
  }

  static void choose(int menu, int item) {
    waitFor("menu " + menu, () -> shown(menu));
    // at most 12 steps toward the item; FIRE is then pressed on whatever is selected
    for (int i = 0; i != 12 && PokerCanvas.menus[menu].selected != item; i++) {
      press(PokerCanvas.menus[menu].selected < item ? DOWN : UP);
    }
    press(FIRE);
  }

  static boolean waitQuietly(BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      // the condition is read before the deadline, so a wait of 0 still checks once
      if (System.currentTimeMillis() > end) {
        return false;
      }
      sleep(20);
    }
    return true;
  }

  static void waitFor(String what, BooleanSupplier condition) {
    if (!waitQuietly(condition, 60000)) {
      throw new AssertionError("timed out waiting for " + what + " (state " + PokerCanvas.instance.state + ", menu "
          + (PokerCanvas.instance.inMenu ? PokerCanvas.menu : -1) + ", table " + GameScreen.screenState + " step "
          + GameScreen.stepIndex + ", seat " + GameScreen.currentSeat + ", hand " + GameScreen.handCount + ")");
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
