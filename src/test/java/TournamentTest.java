import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Job 4, the tournament: avatar, intro, tables of ten (six in the final), results, high score. */
public class TournamentTest {

  @Before
  public void phone() {
    Phone.mainMenu();
  }

  static boolean atTable(int state) {
    // state 2 is the table; screenState picks its step
    return !PokerCanvas.instance.inMenu && PokerCanvas.instance.state == 2 && GameScreen.screenState == state;
  }

  /** Play > tournament > name, to the avatar (22) */
  static void avatar() {
    Phone.newGame(1);
    Phone.waitFor("avatar", () -> {
      // FIRE on name entry whenever it is drawn, until the avatar menu, so a key lost to the loop
      // is pressed again
      if (Phone.shown(6)) {
        Phone.press(Phone.FIRE);
      }
      return Phone.inMenu(22);
    });
  }

  /** the round's intro (state 14) to its last slide, where the table is set up */
  static void intro() {
    Phone.waitFor("intro", () -> atTable(14));
    Phone.waitFor("last slide", () -> {
      // one FIRE per poll until slide 7, so a missed key costs a poll and no slide is skipped
      if (GameScreen.stepIndex != 7) {
        Phone.press(Phone.FIRE);
      }
      return GameScreen.stepIndex == 7;
    });
  }

  /** the driver's share: opponents' chips go to the player (before = still set, else all) */
  static void give(int keep) {
    // with keep 0 at a table of ten, opponents of 100 each put 900 onto the player's stack; a keep
    // above a stack takes chips from the player
    for (int i = 1; i != GameScreen.seatCount; i++) {
      int moved = GameScreen.seats[i].chips.chips - keep;
      GameScreen.seats[i].chips.setChips(keep);
      GameScreen.seats[0].chips.setChips(GameScreen.seats[0].chips.chips + moved);
    }
  }

  /** the driver's share the other way round: the player's chips go to an opponent still in */
  static void giveAway() {
    // the first opponent still in game takes the whole stack; if none is in game, i runs past the
    // seats
    for (int i = 1; GameScreen.seats[0].chips.chips > 0; i++) {
      if (GameScreen.seats[i].inGame) {
        GameScreen.seats[i].chips.setChips(GameScreen.seats[i].chips.chips + GameScreen.seats[0].chips.chips);
        GameScreen.seats[0].chips.setChips(0);
      }
    }
  }

  /** deal and play: the player checks or calls (or folds and plays the hand out), until the condition holds;
   * the condition is read first, so on the player's turn the table stands still while it moves chips */
  static void play(boolean fold, java.util.function.BooleanSupplier until) {
    Phone.press(Phone.FIRE);
    playOn(fold, until);
  }

  static void playOn(boolean fold, java.util.function.BooleanSupplier until) {
    Phone.waitFor("the round played", () -> {
      if (until.getAsBoolean()) {
        return true;
      }
      if (Phone.shown(30) || atTable(14) && GameScreen.stepIndex == 7) { // a key lost to the loop is pressed again
        Phone.press(Phone.FIRE);
      } else if (Phone.playersTurn()) {
        int index = fold ? 0 : 1; // fold, or check/call
        // one key per poll: RIGHT below the wanted index, FIRE on it, LEFT above it
        Phone.press(GameScreen.menuIndex < index ? Phone.RIGHT : GameScreen.menuIndex == index ? Phone.FIRE : Phone.LEFT);
      } else if (fold && Phone.backPlaysOn()) { // a folded hand is played on
        Phone.press(Phone.BACK);
      }
      PokerCanvas.setDelay(-1); // no waiting: the states still run one by one
      return false;
    });
  }

  /** menu 24 > 16 > 23 (or state 15 > 16 > 23) and fire on 23 */
  static void result() {
    Phone.waitFor("statistics", () -> {
      if (Phone.shown(24) || atTable(15)) {
        // menu 24 takes FIRE, state 15 takes SELECT
        Phone.press(Phone.inMenu(24) ? Phone.FIRE : Phone.SELECT);
      }
      return Phone.shown(16);
    });
    Phone.press(Phone.FIRE);
    Phone.waitFor("tournament screen", () -> Phone.shown(23));
    Phone.press(Phone.FIRE);
  }

  /** wins the round at the given level by the game's own flow, the player holding every chip */
  static void winRound(int level, int seats) {
    intro();
    assertEquals(level, PokerCanvas.level);
    assertEquals(seats, GameScreen.seatCount);
    // the round's lead character must be seated; opponents' tier is 0 for levels 0-1, 1 for levels
    // 2-3 and 2 for levels 4-5
    int lead = GameScreen.seatOrder[level];
    boolean leadSeated = false;
    for (int i = 1; i != seats; i++) {
      int tier = level < 2 ? 0 : level < 4 ? 1 : 2;
      assertEquals(tier, GameScreen.tierOf(GameScreen.seats[i].characterId));
      leadSeated |= GameScreen.seats[i].characterId == lead;
    }
    assertTrue(leadSeated);
    give(0); // the player calls: the broke leave at the hand's end; one who took the pot gives it back on his turn
    play(false, () -> {
      if (Phone.playersTurn()) {
        give(0);
      }
      return Phone.inMenu(24) || atTable(15);
    });
    // 1 is first place
    assertEquals(1, GameScreen.finishPosition);
  }

  @Test
  public void tournamentToTheSecondRound() {
    avatar();
    Phone.press(Phone.RIGHT); // set 2
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT); // face 13
    assertEquals(13, GameScreen.rankBytes[GameScreen.playerCharacter]);
    Phone.press(Phone.FIRE);
    winRound(0, 10);
    assertEquals(100 * 10, GameScreen.totalBank);
    result();
    intro();
    assertEquals(1, PokerCanvas.level);
    assertEquals(10, GameScreen.seatCount);
    assertEquals(5, GameScreen.smallBlind);
    assertEquals(GameScreen.playerCharacter, GameScreen.seats[0].characterId);
    // the face picked before the first round stays with the player's seat in the second
    assertEquals(13, GameScreen.rankBytes[GameScreen.seats[0].characterId]);
  }

  @Test
  public void blindsDoubleEverySeventhHand() {
    avatar();
    Phone.press(Phone.FIRE);
    intro();
    assertEquals(0, PokerCanvas.blindLevel);
    play(true, () -> PokerCanvas.blindLevel != 0); // from the eighth deal on; the raise's banner (11) passes at once
    // the blinds go up after seven hands, so the first change shows with handCount from 7 to 13,
    // at 2 and 4
    assertEquals(1, GameScreen.handCount / 7);
    assertEquals(2, GameScreen.smallBlind);
    assertEquals(4, GameScreen.bigBlind);
    assertEquals(1, PokerCanvas.blindLevel);
  }

  /** the tournament's score is in the high scores, with its medals and trophy */
  static void highScore() {
    PokerCanvas canvas = PokerCanvas.instance;
    int rank = 0;
    // rank is the score's place among the five, or 4 if it is absent
    while (rank != 4 && canvas.tournamentScores[rank] != GameScreen.tournamentScore) {
      rank++;
    }
    if (canvas.tournamentScores[4] >= GameScreen.tournamentScore && canvas.tournamentScores[rank] != GameScreen.tournamentScore) {
      return; // the table (kept by the phone between runs) holds five better ones
    }
    assertEquals(GameScreen.tournamentScore, canvas.tournamentScores[rank]);
    assertEquals(PokerCanvas.currentPlayerName, canvas.scoreNames[2][rank]);
    // the trophies are compared as text, element by element
    assertEquals(java.util.Arrays.toString(GameScreen.awards), java.util.Arrays.toString(canvas.tournamentTrophies[rank]));
  }

  @Test
  public void losingEndsTheTournament() {
    avatar();
    Phone.press(Phone.FIRE);
    winRound(0, 10);
    result();
    intro();
    play(true, () -> {
      if (Phone.playersTurn()) {
        giveAway(); // he folds with nothing left: out at the hand's end, whatever the cards
      }
      return Phone.inMenu(24);
    });
    // a finish above 1 means the player is out
    assertTrue(GameScreen.finishPosition > 1);
    result();
    highScore();
    Phone.waitFor("knocked out", () -> atTable(14) && GameScreen.titleIndex == 362);
    Phone.waitFor("the main menu", () -> {
      // FIRE on each poll until the main menu
      Phone.press(Phone.FIRE);
      return Phone.inMenu(0);
    });
  }

  @Test
  public void winningEveryRoundToTheChampion() {
    avatar();
    Phone.press(Phone.FIRE);
    int score = 0;
    for (int level = 0; level != 6; level++) {
      // five rounds at ten seats and the final at six; the score must rise every round
      winRound(level, level == 5 ? 6 : 10);
      assertTrue(GameScreen.tournamentScore > score);
      score = GameScreen.tournamentScore;
      // after the final, the champion screen (15) comes first and result follows it
      if (level < 5) {
        result();
      }
    }
    Phone.waitFor("champion", () -> atTable(15));
    assertEquals("[0, 0, 0, 3]", java.util.Arrays.toString(GameScreen.awards));
    result();
    Phone.waitFor("the main menu", () -> Phone.inMenu(0));
    highScore();
  }
}
