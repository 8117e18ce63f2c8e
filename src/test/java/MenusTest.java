/*
 * JUnit tests that drive the running MIDlet through the emulated phone's keys and menus. They
 * check the outcome in PokerCanvas's static state, in the pixels it paints, in the record store
 * and against the asset text files. Helpers wait on conditions through Phone.waitFor, count the
 * pixels of one colour in a fresh 240 x 290 paint, and restart the MIDlet through exitAndStart.
 * Tests that change shared state (trophies, record store manager, player name, speed) put it back
 * in finally blocks so later tests see the phone as before.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/** Start, language, options, high scores, help, about, exit, storage error. */
public class MenusTest {

  @Before
  public void mainMenu() {
    Phone.mainMenu();
    // Each test starts from speed 2 whatever the test before it left.
    PokerCanvas.gameSpeed = 2;
  }

  static void until(String what, BooleanSupplier condition) { Phone.waitFor(what, condition); }

  static void sound(int item) {
    // Picks an item in menu 28 and waits for the main menu; item 1 leaves soundOn false, as the
    // first test checks.
    Phone.choose(28, item);
    until("menu 0", () -> Phone.inMenu(0));
  }

  /**
   * The emulator behind MIDletBridge, cast to Common for initMIDlet and for swapping the record
   * store manager.
   */
  static Common phone() { return (Common) MIDletBridge.getMicroEmulator(); }

  /** the pixels of a colour (-1 white) on the screen as the canvas paints it */
  static int count(int argb) {
    Image image = Image.createImage(240, 290);
    PokerCanvas.instance.paint(image.getGraphics());
    int[] rgb = new int[240 * 290];
    image.getRGB(rgb, 0, 240, 0, 0, 240, 290);
    // OR-ing in the alpha byte makes the match ignore alpha, so -1 (0xffffffff) counts white
    // pixels whatever their transparency.
    return (int) Arrays.stream(rgb).filter(p -> (p | 0xff000000) == argb).count();
  }

  /** Exit, then the MIDlet starts again (for the other tests too): the states before menu 20 */
  static List<Integer> exitAndStart(boolean firstRun) throws Exception {
    PokerCanvas old = PokerCanvas.instance;
    // Main menu item 5, then item 0 of menu 29, ends the MIDlet; the wait needs both running false
    // and a current MIDlet that is no longer a PokerMillion2.
    Phone.choose(0, 5);
    Phone.choose(29, 0);
    until("the end", () -> !PokerCanvas.running && !(MIDletBridge.getCurrentMIDlet() instanceof PokerMillion2));
    // The loop thread is a private field, read by reflection from the old instance.
    Field loop = PokerCanvas.class.getDeclaredField("thread");
    loop.setAccessible(true);
    ((Thread) loop.get(old)).join(60000); // the old loop sees running false before the new start sets it again
    PokerCanvas.gameSpeed = -1; // the new start reads it again
    if (firstRun) {
      PokerCanvas.currentPlayerName = null; // as a fresh start has it
      // With no SETTINGS store and no name, the new start takes the first-run path, as
      // startReachesLanguageThenMainMenu expects.
      MIDletBridge.getRecordStoreManager().deleteRecordStore("SETTINGS");
    }
    phone().initMIDlet(true);
    List<Integer> states = new ArrayList<>();
    // Polls every 10 ms until the new instance shows menu 20, collecting each state it passes
    // outside menus once, in order of first appearance.
    while (!Phone.inMenu(20) || PokerCanvas.instance == old) {
      PokerCanvas now = PokerCanvas.instance;
      if (now != old && !now.inMenu && !states.contains(now.state)) {
        states.add(now.state);
      }
      Phone.sleep(10);
    }
    return states;
  }

  /** the MIDlet's attributes from the file the build writes, read as --propertiesjad reads them */
  static void jad(JadProperties jad) throws Exception {
    try (InputStream in = MenusTest.class.getResourceAsStream("/PokerMillion2.jad")) {
      jad.read(in);
    }
  }

  @Test
  public void startReachesLanguageThenMainMenu() throws Exception {
    assertEquals(Arrays.asList(1, 6, 7), exitAndStart(true));
    Phone.choose(20, 0);
    sound(1);
    assertFalse(PokerCanvas.soundOn);
    // Choosing sound off is written at once: the first byte of record 1 of SETTINGS is 0.
    assertEquals(0, settings()[0]);
  }

  static List<String> lines(String folder, String file) throws Exception {
    // The path is relative to the working directory; CRLF is folded to LF so each list index is
    // the matching text index.
    String text = new String(Files.readAllBytes(Paths.get("src/main/assets", folder, file + ".txt")), StandardCharsets.UTF_8);
    return Arrays.asList(text.replace("\r\n", "\n").split("\n"));
  }

  @Test
  public void languagesLoadTheirTexts() throws Exception {
    String[] folders = { "english", "french", "italian", "german", "spanish" };
    List<String> titles = lines("english", "text_header");
    // Ending on entry 0, English, leaves the texts in English for the tests that follow.
    for (int entry : new int[] { 1, 2, 3, 4, 0 }) {
      PokerCanvas.instance.showMenu(20);
      Phone.choose(20, entry);
      until("menu 0", () -> Phone.inMenu(0) || Phone.inMenu(28));
      // Menu 28 comes instead of the main menu while the first run is unfinished; answering it
      // keeps the current sound setting.
      if (Phone.inMenu(28)) { // still the first run
        sound(PokerCanvas.soundOn ? 0 : 1);
      }
      List<String> white = lines(folders[entry], "text_white");
      assertEquals(lines("english", "text_white").size(), PokerCanvas.texts.length);
      assertEquals(titles.size(), PokerCanvas.largeTexts.length);
      assertEquals(lines(folders[entry], "text_header").get(0), PokerCanvas.largeTexts[0]);
      // Only English gives the English file's first title, so any other language must differ from
      // it.
      assertEquals(entry == 0, titles.get(0).equals(PokerCanvas.largeTexts[0]));
      for (byte item : PokerCanvas.menus[0].items) {
        assertEquals(white.get(item), PokerCanvas.texts[item]);
      }
    }
  }

  @Test
  public void optionsToggleSoundAndCycleSpeed() {
    Phone.choose(0, 1);
    boolean sound = PokerCanvas.soundOn;
    int speed = PokerCanvas.gameSpeed;
    Phone.choose(1, 0);
    // The wait holds until both the flag and item 0's label (text 6 or 7) have changed.
    until("sound", () -> PokerCanvas.soundOn != sound && PokerCanvas.menus[1].items[0] == (sound ? 7 : 6));
    assertTrue(!PokerCanvas.soundOn || !SoundManager.enabled || MusicPlayer.current == 7);
    Phone.press(Phone.DOWN);
    for (int i = 1; i <= 3; i++) {
      // FIRE on item 1 cycles speed 0, 1, 2, labelled by texts 18, 8 and 9; three presses come
      // back to the starting speed.
      int next = (speed + i) % 3;
      Phone.press(Phone.FIRE);
      until("speed " + next, () -> PokerCanvas.gameSpeed == next && PokerCanvas.menus[1].items[1] == new int[] { 18, 8, 9 }[next]);
    }
    Phone.press(Phone.BACK);
    until("menu 0", () -> Phone.inMenu(0));
  }

  /** each page drawn (more white pixels than given: cards), down to the next */
  static void pages(int menu, int count, int white) {
    for (int page = 0; page != count; page++) {
      int p = page;
      // A page counts as drawn once the menu is shown, menuValue equals the page and more than the
      // given number of white pixels are painted.
      until("page " + p + " of menu " + menu, () -> Phone.shown(menu) && PokerCanvas.menuValue == p && count(-1) > white);
      Phone.press(Phone.DOWN);
    }
    // After count DOWN presses, menuValue stays at the last page rather than going past it.
    assertEquals(count - 1, PokerCanvas.menuValue);
    Phone.press(Phone.BACK);
  }

  @Test
  public void highScoreTables() {
    PokerCanvas game = PokerCanvas.instance;
    byte[] awards = game.tournamentTrophies[0];
    try {
      Phone.choose(0, 2);
      Phone.choose(25, 0);
      pages(19, 5, 2500); // the five cards of each
      Phone.choose(25, 1);
      until("money", () -> Phone.shown(19) && PokerCanvas.scoreTable == 1);
      Phone.press(Phone.BACK);
      // The trophy row is replaced with set values for the pixel counts below and restored in
      // finally.
      game.tournamentTrophies[0] = new byte[] { 0, 1, -1, 2 };
      Phone.choose(25, 2);
      until("medals", () -> Phone.inMenu(19) && PokerCanvas.scoreTable == 2);
      assertEquals("bronze medal", 256, count(0xffcd7f32));
      assertEquals("silver medal", 256, count(0xffc0c0c0));
      assertEquals("gold trophy", 1024, count(0xffffd700));
    } finally {
      game.tournamentTrophies[0] = awards;
    }
  }

  @Test
  public void helpScreens() {
    Phone.choose(0, 3);
    Phone.choose(2, 0);
    until("players", () -> Phone.shown(27));
    // Forty RIGHT presses from character 0: the selection stops at 39, so the last two waits both
    // look for 39.
    for (int character = 1; character != 41; character++) {
      int c = Math.min(character, 39);
      Phone.press(Phone.RIGHT);
      until("player " + c, () -> PokerCanvas.infoPlayer.characterId == c && PokerCanvas.menus[27].selected == c);
    }
    // Character 39's name is text 275 + 39 = 314, as PlayerStats builds it.
    assertEquals(PokerCanvas.texts[314], PokerCanvas.infoPlayer.name);
    Phone.press(Phone.DOWN);
    until("story", () -> !PokerCanvas.showPortrait);
    Phone.press(Phone.UP);
    until("portrait", () -> PokerCanvas.showPortrait);
    Phone.press(Phone.BACK);
    Phone.choose(2, 1);
    // The rules text has to be taller than its box so one DOWN can scroll it by a line.
    until("rules", () -> Phone.shown(10) && PokerCanvas.textBox.maxScroll > 0);
    Phone.press(Phone.DOWN);
    until("scrolled", () -> PokerCanvas.textBox.scrollLine == 1);
    Phone.press(Phone.BACK);
    Phone.choose(2, 3);
    pages(8, 10, 2500);
    Phone.choose(2, 4);
    pages(13, 7, 0);
    until("help", () -> Phone.inMenu(2));
  }

  /** check/call (or fold, Back) on the player's turn; closes help 30 */
  static void play(boolean fold) {
    boolean table = !PokerCanvas.instance.inMenu;
    boolean turn = Phone.playersTurn();
    if (turn && fold) {
      Phone.press(Phone.LEFT);
      Phone.press(Phone.LEFT);
    }
    // FIRE closes help 30, plays the highlighted action on the player's turn and moves on from
    // table state 10; otherwise a folding run presses BACK when Phone allows it.
    if (Phone.shown(30) || turn || table && GameScreen.screenState == 10) {
      Phone.press(Phone.FIRE);
    } else if (fold && Phone.backPlaysOn()) {
      Phone.press(Phone.BACK);
    }
    Phone.sleep(20);
  }

  @Test
  public void tutorialExplainsEachRound() {
    Phone.choose(0, 3);
    Phone.choose(2, 2);
    Set<Integer> explained = new LinkedHashSet<>();
    long end = System.currentTimeMillis() + 120000;
    // Plays the tutorial until it returns to help menu 2 or two minutes pass, noting each
    // explanation page of menu 11 once; pages 0 to 5 must all appear, in that order.
    while (!Phone.inMenu(2) && System.currentTimeMillis() < end) {
      if (Phone.inMenu(11)) {
        explained.add(PokerCanvas.menuValue);
        Phone.press(Phone.FIRE);
      }
      play(false);
    }
    assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), new ArrayList<>(explained));
  }

  @Test
  public void aboutShowsTheVersion() throws Exception {
    JadProperties built = new JadProperties();
    jad(built);
    String version = built.getProperty("MIDlet-Version");
    // The version from the built jad must be digits and dots, and the About text's first line must
    // be text 44, a space and that version.
    assertTrue(version, version.matches("[0-9.]+"));
    Phone.choose(0, 4);
    until("about", () -> Phone.inMenu(4));
    // The wrapped lines are a private field of Label, read by reflection.
    Field lines = Label.class.getDeclaredField("lines");
    lines.setAccessible(true);
    assertEquals(PokerCanvas.texts[44] + " " + version, ((String[]) lines.get(PokerCanvas.textBox))[0]);
  }

  @Test
  public void exitSavesSettingsAndEnds() throws Exception {
    Phone.choose(0, 1);
    int before = PokerCanvas.gameSpeed;
    Phone.choose(1, 1);
    until("speed", () -> PokerCanvas.gameSpeed != before);
    int speed = PokerCanvas.gameSpeed;
    Phone.press(Phone.BACK);
    until("menu 0", () -> Phone.inMenu(0));
    // The speed change has to survive exiting and a restart that reads SETTINGS again.
    exitAndStart(false);
    assertEquals(speed, PokerCanvas.gameSpeed);
    Phone.choose(20, 0);
    until("menu 0", () -> Phone.inMenu(0));
  }

  /** Play, normal, (new, yes,) name */
  static void newGame() {
    Phone.newGame(0);
    Phone.press(Phone.FIRE);
  }

  @Test
  public void storageErrorShownAndGameGoesOn() {
    Common phone = phone();
    RecordStoreManager store = phone.getRecordStoreManager();
    // A proxy manager whose openRecordStore always throws, forwarding every other call to the real
    // one.
    phone.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { RecordStoreManager.class }, (proxy, method, args) -> {
          if (method.getName().equals("openRecordStore")) {
            throw new RecordStoreException("full");
          }
          return method.invoke(store, args);
        }));
    try {
      newGame();
      long end = System.currentTimeMillis() + 60000;
      // Plays folding hands until menu 15 shows, failing after a minute.
      while (!Phone.shown(15)) {
        assertTrue("menu 15", System.currentTimeMillis() < end);
        play(true); // saved after the hand
      }
      Phone.press(Phone.FIRE);
      until("menu 0", () -> Phone.inMenu(0));
      newGame();
      // After the failed save a second new game still has to reach the table, or help 30 before
      // it.
      until("the table", () -> Phone.inMenu(30) || !PokerCanvas.instance.inMenu && PokerCanvas.instance.state == 2);
    } finally {
      phone.setRecordStoreManager(store);
      // storageFailed is cleared along with the manager so later tests start without the error.
      PokerCanvas.storageFailed = false;
    }
  }

  static byte[] settings() throws Exception {
    return MIDletBridge.getRecordStoreManager().openRecordStore("SETTINGS", false).getRecord(1);
  }

  /** rule: the settings record is read back as it was written */
  @Test
  public void settingsRecordReadsBackAsWritten() throws Exception {
    PokerCanvas game = PokerCanvas.instance;
    Method load = PokerCanvas.class.getDeclaredMethod("loadSettings");
    load.setAccessible(true);
    int speed = PokerCanvas.gameSpeed;
    String name = PokerCanvas.currentPlayerName;
    try {
      PokerCanvas.gameSpeed = 1;
      PokerCanvas.currentPlayerName = "ZOE";
      game.saveSettings();
      byte[] written = settings();
      PokerCanvas.gameSpeed = 0;
      PokerCanvas.currentPlayerName = "";
      // These changes are never saved; loading must overwrite them, so saving again gives the same
      // bytes as before.
      game.moneyScores[2]++;
      game.tournamentTrophies[0][3] = 9;
      // loadSettings is private, so it is called through reflection and must report true.
      assertTrue((Boolean) load.invoke(game));
      assertEquals(1, PokerCanvas.gameSpeed);
      assertEquals("ZOE", PokerCanvas.currentPlayerName);
      game.saveSettings();
      assertArrayEquals(written, settings());
    } finally {
      PokerCanvas.gameSpeed = speed;
      PokerCanvas.currentPlayerName = name;
      // Saving again puts the record back as it was before the test.
      game.saveSettings();
    }
  }
}
