import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Runs the MIDlet once per test JVM in MicroEmulator without a window, and presses its keys. */
final class Phone {
  static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = 53, BACK = -6, SELECT = -7, STAR = 42, POUND = 35;
  private static boolean started;

  static synchronized void start() {
    if (!started) {
      started = true;
      Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "290", "PokerMillion2",
          "--propertiesjad", Phone.class.getResource("/PokerMillion2.jad").getPath() });
    }
    waitFor("the game loop", () -> PokerCanvas.instance != null && PokerCanvas.running);
  }

  /** from wherever the game is, to the main menu with English loaded */
  static void mainMenu() {
    start();
    waitFor("the language menu", () -> PokerCanvas.texts != null && PokerCanvas.menus != null && PokerCanvas.menus[0] != null
        && (PokerCanvas.menu == 20 || PokerCanvas.largeTexts != null));
    if (PokerCanvas.largeTexts == null) {
      waitFor("menu 20", () -> inMenu(20));
      press(FIRE);
      waitFor("the sound question or the main menu", () -> inMenu(28) || inMenu(0));
      if (inMenu(28)) {
        press(DOWN);
        press(FIRE);
      }
    } else {
      PokerCanvas.instance.showMenu(0);
    }
    waitFor("the main menu", () -> inMenu(0));
  }

  static boolean inMenu(int menu) {
    return PokerCanvas.instance.inMenu && PokerCanvas.menu == menu;
  }

  static void press(int key) {
    PokerCanvas.instance.keyPressed(key);
    sleep(250);
    PokerCanvas.instance.keyReleased(key);
  }

  static void choose(int menu, int item) {
    waitFor("menu " + menu, () -> inMenu(menu));
    sleep(150); // a key pressed in the frame that opens a menu is cleared with it
    for (int i = 0; i != 12 && PokerCanvas.menus[menu].selected != item; i++) {
      press(PokerCanvas.menus[menu].selected < item ? DOWN : UP);
    }
    press(FIRE);
  }

  static boolean waitQuietly(BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      sleep(20);
    }
    return true;
  }

  static void waitFor(String what, BooleanSupplier condition) {
    if (!waitQuietly(condition, 60000)) {
      throw new AssertionError("timed out waiting for " + what);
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
