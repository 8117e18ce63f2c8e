/*
 * Runs a poker table screen as a frame-driven state machine. It deals community-card hands (two
 * hole cards, a three-card opening board, seven cards in all), takes bets from the player and the
 * computer seats, settles the pot, and moves on to new hands, new opponents and career cutscenes.
 * loadTables and loadSprites fill the character tables and sprite arrays first; setupTable or
 * resetRound builds the seats; startHand begins each hand by switching to the dealing state. Each
 * refresh scrolls the view, slides the banner and advances one step of the current state, and
 * paint draws that state from the same static fields. setState does each state's entry work and
 * resets stepIndex, and save and load use one fixed field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field and helper is static, so all instances share one table. The constructor only
 * repoints midlet and pot, and the few instance fields hold the menu, the slider and the per-round
 * statistics.
 */
public final class GameScreen
{
  // ===== Constants =====

  public static int frameCount = 0;
  /**
   * These screen-relative positions are computed once, when the class initialises, so
   * PokerCanvas.screenWidth and screenHeight need their final values before GameScreen is first
   * used.
   */
  public static final int arrowX = PokerCanvas.screenWidth - 26;
  public static final int softKeyY = PokerCanvas.screenHeight - 5;
  public static final int seatTop = PokerCanvas.screenHeight - 42;
  public static final int portraitY = PokerCanvas.screenHeight - 155;
  public static final int frameBottom = PokerCanvas.screenHeight - 46;
  public static final int frameY = portraitY;
  public static final int hudTop = PokerCanvas.screenHeight - 41;
  public static final int hintTop = PokerCanvas.screenHeight - 57;
  public static final int moneyY = PokerCanvas.screenWidth - 6;
  public static final int buttonY = PokerCanvas.screenHeight - 30;
  public static final int chipTextY = PokerCanvas.screenHeight - 16;
  public static final int buttonRowY = PokerCanvas.screenHeight - 18;
  public static final int tableBottomY = PokerCanvas.screenHeight - 1;
  /**
   * Shift binds looser than minus, so this is (screenWidth - 129) / 2, the left edge that centres
   * the 129-pixel board on screen; a 240-pixel screen gives 55.
   */
  public static final int cardSpacing = PokerCanvas.screenWidth - 129 >> 1;
  /**
   * Indexed by slide index 0 to 5 in paint. True puts the portrait at x 0 with the text block 170
   * pixels from the right edge; false puts the portrait against the right edge with the text at x
   * 6.
   */
  public static boolean[] widthFlags = { true, false, true, false, true, false };

  // ===== State =====

  public static int frameWidth;
  public static int tileWidth;
  public static int snapDistance;
  public static int stateIndex;
  public static int playerCharacter;
  public static int backgroundWidth;
  /**
   * Divisor of the background parallax in drawTable, where the background x is viewLeft *
   * backgroundOffset / scrollRange.
   */
  public static int scrollRange;
  public static int tableSlot;
  public static int cardWidth;
  public static int seatSpacing;
  public static int panelOffset;
  public static int backgroundOffset;
  /**
   * Centre x of the visible window in table coordinates; startScrollTo and updateScroll recompute
   * viewLeft and viewRight from it as this value minus half the screen width and plus half the
   * screen width.
   */
  public static int scrollTarget;
  public static int viewLeft;
  public static int viewRight;
  public static int scrollSpeed;
  /**
   * Scroll phase: 3 waits out scrollDeadline before moving, 0 moves toward scrollGoal, 2 waits
   * after arriving, and 1 means the scroll is finished and idle.
   */
  public static int scrollPhase;
  /**
   * Requested centre x; setScrollGoal clamps it so that the window stays inside the table.
   */
  public static int scrollGoal;
  public static int tableWidth;
  public static int tableRight;
  public static int tableEdge;
  public static int activeSeat;
  public static long scrollDeadline;
  /**
   * True while the scroll may still speed up; it is cleared once the view is within snapDistance
   * of the goal, so the speed then ramps down.
   */
  public static boolean scrollActive;
  public static int characterCount;
  /**
   * Appearance bytes per sprite index: body, head, chip frame and badge, where a negative badge
   * draws none. Each array has one slot more than characterCount; that slot is playerCharacter and
   * holds the player's own look.
   */
  public static byte[] rankBytes;
  public static byte[] suitBytes;
  public static byte[] chipBytes;
  public static byte[] flagBytes;
  /**
   * These tables map a character id to its entries; drawSeat and the lineup pickers read rankTable
   * to get a character's sprite index in the appearance arrays.
   */
  public static byte[] rankTable;
  public static byte[] suitTable;
  /**
   * Lead character for each career level, read by setupTable as seatOrder[level].
   */
  public static byte[] seatOrder;
  /**
   * Sprite sets filled by loadSprites. The plain images serve normal seats, and the
   * decodeImage(bytes, 2) copies (rankImages, seatFlagTable, overlayImages, chipImages) serve the
   * mirrored last seat.
   */
  public static Image[] cardImages;
  public static Image[] backImages;
  public static Image[] doubleFlag;
  public static Image[] splitFlag;
  public static Image[] rankImages;
  public static Image[] seatFlagTable;
  public static Image[] overlayImages;
  public static Image[] chipImages;
  /**
   * Offsets indexed by pose (body / 6) that place the chip and head sprites relative to the body
   * in drawSeat.
   */
  public static short[] cardOffsetX;
  public static short[] cardOffsetY;
  public static short[] backOffsetX;
  public static short[] backOffsetY;
  public static short[] chipOffsetX;
  public static short[] chipOffsetY;
  public static short[] badgeOffsetX;
  public static short[] badgeOffsetY;
  public static int bannerWidth;
  public static int bannerX;
  public static int bannerSpeed;
  public static boolean bannerVisible = false;
  public static long bannerDeadline;
  public static String bannerTitle;
  public static String bannerSubtitle;
  public static int flightSeat;
  public static int flightX;
  public static int flightY;
  public static int flightTargetX;
  public static int flightTargetY;
  public static int flightFrame;
  /**
   * Completed dealing passes. Each time a card flight lands on the dealer seat, one card has gone
   * to every seat; two passes finish the deal.
   */
  public static int passCount;
  /**
   * Y of the player's raised hole cards. It rests at messageRestY and slides 7 pixels a frame
   * between there and screenHeight - 67.
   */
  public static int messageY;
  /**
   * The shared board row. prepareHand fills it with blank cards (handLimit - cardsPerHand of
   * them), and state 5 sets dealt cards into it at dealtCount.
   */
  public static Hand seatRow;
  public static int infoMode;
  /**
   * The player's share, in percent, of the summed hand scores of the seated players; it is 0 on
   * the last betting round.
   */
  public static int percentValue;
  /**
   * Seat being refilled or announced in states 12 and 13; removeBrokePlayers sets it to the lowest
   * newly emptied seat, or -1 when none emptied.
   */
  public static int targetSeat;
  public static int nextOpponent;
  /**
   * True for characters already taken. pickOpponent only draws characters marked false, and state
   * 13 clears the mark of a departed character.
   */
  public static boolean[] characterUsed;
  public static Label dealBanner;
  public static boolean showSeatStatus;
  public static boolean toggleFlag;
  public static long turnDeadline;
  public static boolean timerOn;
  public static boolean tournamentFinished;
  public static int finishPosition;
  public static int bestChips;
  public static int winnerIndex;
  public static int slideX;
  public static int slideX2;
  public static int slideSpeed;
  public static int slideSpeed2;
  public static int leftIndex;
  public static int rightIndex;
  public static int titleIndex;
  public static Label leftBanner;
  public static Label rightBanner;
  public static Label titleBanner;
  public static int tournamentScore;
  public static int totalBank;
  /**
   * Career award bytes saved with the game. On certain level wins, setState(2) clears entries 0 to
   * 2 and writes an unlock index into entry 3.
   */
  public static byte[] awards;
  public static short[] sparkX;
  public static short[] sparkY;
  public static int[] sparkColor;
  public static boolean randomSeatOn;
  public static boolean betLimitOn;
  public static int randomSeat;
  /**
   * Hand sizes: cards per hole hand, cards in the first board deal, and the total a seat plays
   * with. The board therefore holds handLimit - cardsPerHand cards, which is 5 with the
   * constructor's defaults.
   */
  public static int cardsPerHand;
  public static int openingCards;
  public static int handLimit;
  public String[] menuItems;
  /**
   * Pot chips; direct changes to chips are followed by update, the same way the seats' chip stacks
   * are handled.
   */
  public static Layout pot;
  /**
   * Pot share per winner, pot.chips divided by the number of winners; any remainder stays in the
   * pot.
   */
  public int splitAmount;
  /**
   * Per betting round: the summed pot size at the round's close, the number of closings, and their
   * integer average. All three are updated on entry to state 5.
   */
  public int[] seatAverages;
  public short[] seatHands;
  public short[] seatTotals;
  /**
   * Seats that share the best hand, built in setState(8); more than one routes the payout through
   * state 16.
   */
  public static byte[] winnerSeats;
  public long nextTimer;
  private int hintCounter = 0;
  private boolean hintFlag = true;

  // ===== Game =====

  public static Deck deck;
  public int dealtCount;
  /**
   * Board cards currently in play, as returned by seatRow.getSelected(); the array is empty before
   * the first board deal.
   */
  public static Card[] handCards;
  /**
   * Scores of the board row from updateOdds: handValue uses cardsPerHand further cards,
   * handPotential uses all board cards still to come.
   */
  public static long handValue;
  public static long handPotential;
  /**
   * Seat 0 is the human player. After setupTable or load, the array length becomes seatCount.
   */
  public static PlayerStats[] seats;
  public static int currentSeat;
  public static int dealerSeat;
  public static int seatCount;
  /**
   * Number of seats the layout was built for, 6 or 10; drawSeatStatus draws one box for each of
   * seats 1 to seatSlots - 1.
   */
  public static int seatSlots;
  /**
   * Seat that closes the betting round. The action ends when nextWithChips returns to it, and a
   * bet or raise moves it to the bettor.
   */
  public static int lastSeat;
  /**
   * liveSeats counts seats still in the hand, activeCount seats still in the game, and bustCount
   * seats left with no chips this hand. When liveSeats - bustCount drops below 2, no more betting
   * happens.
   */
  public static int liveSeats;
  public static int activeCount;
  public static int bustCount;
  public static String[] seatMessages;
  /**
   * seatMessages[i] is shown in place of seat i's chip count until seatDeadlines[i] passes.
   */
  public static long[] seatDeadlines;
  /**
   * Cycles 0, 1, 2 in advanceAnimation; drawSeat hides the current winner's cards on phase 0,
   * which makes them blink.
   */
  public static int animPhase;
  public static int winnerSeat;
  public boolean betConfirmed;
  public int sliderValue;
  /**
   * Current state number; previousState keeps the one before it, which setState(8) reads to count
   * showdown wins.
   */
  public static int screenState;
  public static int previousState;
  /**
   * Sub-step within the current state; setState resets it to 0.
   */
  public static int stepIndex;
  public static int menuIndex;
  /**
   * Running total of chips added in this round; prepareHand seeds it with the pot, and each later
   * betting round restarts it at 0.
   */
  public static int chipDisplay;
  /**
   * betTotal is the amount every seat must match this round; betStep is the minimum raise
   * increment, reset to the big blind at each round.
   */
  public static int betTotal;
  public static int betStep;
  public static int bonusCount;
  public static int handCount;
  public static long elapsedTime;
  /**
   * elapsedStart marks when the hand began. At payout the hand's length goes into elapsedBase,
   * which is then added to elapsedTime, the game total.
   */
  public static long elapsedBase;
  public static long elapsedStart;
  public static int backgroundIndex;
  public static boolean fastForward;
  public static boolean inputReceived;

  // ===== UI =====

  public static int topMargin;
  public static int bottomMargin;
  public static int messageRestY;
  public Hand dealerHand;
  public boolean busy = false;
  public String statusText;

  // ===== Blinds/strategy =====

  public static int smallBlind;
  public static int bigBlind;
  public final byte[] blindSteps = { 25, 50 };
  /**
   * Small and big blind for career levels 0 to 5; setupTable also starts each seat with 100 times
   * the level's small blind.
   */
  public static final short[][] blindTable = { { 1, 2 }, { 5, 10 }, { 10, 20 }, { 25, 50 }, { 50, 100 },
      { 100, 200 } };

  /**
   * 0 before the board, 1 after the opening cards, then 2 and 3 after each single card;
   * setState(5) advances it.
   */
  public static int bettingRound;
  public static PokerCanvas midlet;

  static {
    // Snap distance: sum of the scroll speeds 32, 26, 20, 14, 8, 2.
    snapDistance = 0;
    // The loop stops once speed would drop to -4, giving 102. updateScroll starts slowing down
    // once the goal is within this distance.
    for (int speed = 32; speed > 0; speed -= 6) {
      snapDistance += speed;
    }
    toggleFlag = false;
    fastForward = false;
  }

  // ===== Implementation =====

  public GameScreen(PokerCanvas canvas)
  {
    midlet = canvas;
    seatCount = 0;
    pot = new Layout();
    menuItems = new String[3];
    animPhase = 0;
    // State 3 matches none of runState's branches, so refresh only runs the shared per-frame work
    // until setState or startHand picks a real state.
    screenState = 3;
    // Hand sizes are set only while frameCount is still 0.
    if (frameCount == 0) {
      cardsPerHand = 2;
      openingCards = 3;
      handLimit = 7;
    }
    // Resting y of the player's hand; the hand is drawn only above this line. It uses the margins
    // as they stand at construction.
    messageRestY = PokerCanvas.screenHeight
        - (bottomMargin + topMargin);
    midlet.getHeight();
  }

  /**
   * Advances the rendering animation state machine.
   */
  public static void advanceAnimation()
  {
    animPhase++;
    // Wraps after 2, so the phases run 0, 1, 2, 0.
    if (animPhase > 2) {
      animPhase = 0;
    }
    toggleFlag = !toggleFlag;
  }

  /**
   * Keeps a bet total within what the player may put in. With the limit option on it is capped at
   * the seat's maxBet, it never exceeds the player's chips, and otherwise it is at least the
   * amount to call plus one betStep. Example: betTotal 100, roundBet 40 and betStep 50 give a
   * minimum of 110, so 80 becomes 110, or 90 if the player holds only 90.
   */
  private int clampBet(int amount)
  {
    int clamped = amount;
    if (isBetLimitOn()) {
      int maxBet = seats[0].maxBet();
      if (clamped > maxBet) {
        clamped = maxBet;
      }
    }
    // Chips take priority over the minimum, so an all-in below the minimum raise is still allowed.
    if (clamped > seats[0].chips.chips) {
      clamped = seats[0].chips.chips;
    } else {
      int minBet = betTotal - seats[0].roundBet + betStep;
      if (clamped < minBet) {
        clamped = minBet;
        if (clamped > seats[0].chips.chips) {
          clamped = seats[0].chips.chips;
        }
      }
    }
    return clamped;
  }

  /**
   * Jumps the view straight to a seat, with no animation. Seat numbers past the table are ignored,
   * so the 8 requested by key 9 does nothing on a six-seat table.
   */
  private static void selectSeat(int seat)
  {
    if (seat >= seatCount) {
      return;
    }
    activeSeat = seat;
    startScrollTo(seats[seat].screenX);
  }

  /**
   * Moves the view at once: setScrollGoal clamps the goal, the target jumps to it, and phase 1
   * marks the scroll finished. Called with 0, the goal clamps to halfWidth, which shows the left
   * end of the table.
   */
  private static void startScrollTo(int x)
  {
    setScrollGoal(x);
    scrollSpeed = 0;
    scrollTarget = scrollGoal;
    scrollPhase = 1;
    viewLeft = scrollTarget - PokerCanvas.halfWidth;
    viewRight = viewLeft + PokerCanvas.screenWidth;
  }

  /**
   * Starts an animated scroll: phase 3 waits 250 ms, then updateScroll moves the view in phase 0.
   * The goal is clamped to halfWidth through tableWidth - halfWidth so the window stays on the
   * table.
   */
  private static void setScrollGoal(int x)
  {
    // A scroll already under way restarts from speed 0.
    if (scrollPhase != 0) {
      scrollSpeed = 0;
    }
    scrollPhase = 3;
    scrollActive = true;
    // In fast-forward mode the deadline is not extended, so an earlier deadline that has already
    // passed ends the wait at once.
    if (!fastForward) {
      scrollDeadline = System.currentTimeMillis() + 250L;
    }
    if (x - PokerCanvas.halfWidth < 0) {
      x = PokerCanvas.halfWidth;
    } else if (x + PokerCanvas.halfWidth > tableWidth) {
      x = tableWidth - PokerCanvas.halfWidth;
    }
    scrollGoal = x;
  }

  /**
   * Scrolls toward a seat. Outside state 15 it skips the player's own seat and any seat whose card
   * area already lies inside viewLeft..viewRight. Otherwise it aims at an anchor seat instead:
   * seats 1-3 use seat 1, 4-6 use seat 5, 7 and up use seat 9. If that anchor seat has left the
   * game, it uses the seat itself.
   */
  private static void focusSeat(int seat)
  {
    PlayerStats stats = seats[seat];
    int cappedSeat = seat;
    if (screenState != 15) {
      if (seat == 0) {
        return;
      }
      int left;
      // The card area is cardWidth wide and centred on the seat's screenX.
      int right = (left = stats.screenX - (cardWidth >> 1))
          + cardWidth;
      // Seat already fully visible: no scroll needed.
      if (left > viewLeft && right < viewRight) {
        return;
      }
      if (seat < 4) {
        seat = 1;
      } else if (seat < 7) {
        seat = 5;
      } else {
        seat = 9;
      }
    }
    if (cappedSeat != seat && !seats[seat].inGame) {
      seat = cappedSeat;
    }
    activeSeat = seat;
    setScrollGoal(seats[seat].screenX);
  }

  /**
   * True only in phase 1, after the settle pause; states use it to wait until the view has come to
   * rest.
   */
  private static boolean isScrollDone()
  {
    if (scrollPhase == 1) {
      return true;
    }
    return false;
  }

  /**
   * True only in phase 0, while the view is moving; the 250 ms start wait and the settle pause
   * both return false.
   */
  private static boolean isScrolling()
  {
    if (scrollPhase == 0) {
      return true;
    }
    return false;
  }

  /**
   * Advances the scroll by one frame. Phase 0 speeds up by 6 per frame to at most 32 until it is
   * within snapDistance (102) of the goal, then slows by 6 per frame down to 6. Once the remaining
   * distance is no more than the speed, it snaps to the goal and enters phase 2 for 400 ms. Phases
   * 3 and 2 only wait for scrollDeadline, then move to 0 and 1.
   */
  private static void updateScroll()
  {
    if (scrollPhase == 0) {
      int dist;
      if ((dist = Math.abs(scrollGoal - scrollTarget))
          <= snapDistance) {
        scrollActive = false;
      }
      if (scrollActive) {
        if (scrollSpeed < 32) {
          scrollSpeed += 6;
          if (scrollSpeed > 32) {
            scrollSpeed = 32;
          }
        }
      } else if (scrollSpeed > 6) {
        scrollSpeed -= 6;
        if (scrollSpeed < 6) {
          scrollSpeed = 6;
        }
      } else {
        scrollSpeed = 6;
      }
      // The arrival test uses the speed just chosen, so the last step never overshoots the goal.
      if (dist <= scrollSpeed) {
        scrollTarget = scrollGoal;
        scrollPhase = 2;
        if (!fastForward) {
          scrollDeadline = System.currentTimeMillis() + 400L;
        }
        scrollSpeed = 0;
      } else if (scrollGoal > scrollTarget) {
        scrollTarget += scrollSpeed;
      } else {
        scrollTarget -= scrollSpeed;
      }
      viewLeft = scrollTarget - PokerCanvas.halfWidth;
      viewRight = viewLeft + PokerCanvas.screenWidth;
      return;
    }
    if (scrollPhase == 2) {
      if (scrollDeadline <= System.currentTimeMillis()) {
        scrollPhase = 1;
        return;
      }
    } else if (scrollPhase == 3
        && scrollDeadline <= System.currentTimeMillis()) {
      scrollPhase = 0;
    }
  }

  /**
   * Recomputes the win estimate from the board cards shown so far. When initial is true (a new
   * board deal), it also scores the board row alone and each seat's potential with the cards still
   * to come. Every call then scores each seated hand on the current board and sums those scores.
   * Hand.enumerateOutcomes leaves its result in score, which is read right after each call.
   * Example: seated scores 30, 10 and 20, with the player's 30, give 30 * 100 / 60 = 50.
   */
  private static void updateOdds(boolean initial)
  {
    handCards = seatRow.getSelected();
    if (initial) {
      seatRow.enumerateOutcomes(new Card[0],
          handLimit - handCards.length,
          deck.remaining, true);
      handPotential = seatRow.score;
      seatRow.enumerateOutcomes(new Card[0],
          cardsPerHand, deck.remaining, true);
      handValue = seatRow.score;
    }
    percentValue = 0;
    for (int index = 0; index != seatCount; index++) {
      if (seats[index].seated) {
        if (initial) {
          // After the opening three cards, the potential counts 7 - 2 - 3 = 2 cards still to come.
          seats[index].hand
              .enumerateOutcomes(
                  handCards,
                  handLimit - cardsPerHand
                      - handCards.length,
                  deck.remaining, false);
          seats[index].potentialScore = seats[index].hand.score;
        }
        seats[index].hand.enumerateOutcomes(handCards, 0,
            deck.remaining,
            false);
        seats[index].handScore = seats[index].hand.score;
        percentValue = (int) (percentValue + seats[index].handScore);
      }
    }
    // On the last betting round no cards remain, so the percentage is 0, and drawInfoBar then
    // shows none.
    if (bettingRound == 3) {
      percentValue = 0;
      return;
    }
    percentValue = (int) seats[0].handScore * 100 / percentValue;
  }

  /**
   * Reads sprite geometry from input and the matching images through PokerCanvas, in a fixed
   * order: pose offsets, body images, head images, chip images plus four extras, then badge images
   * with their offsets. The last part of each group (six bodies, six heads, the last quarter of
   * the chips, the last third of the badges) is also decoded with mode 2 into a second array that
   * drawSeat uses for the mirrored seat. Any exception is printed and loading stops there.
   */
  public static void loadSprites(DataInputStream input)
  {
    try {
      byte count = input.readByte();
      cardOffsetX = new short[count];
      cardOffsetY = new short[count];
      backOffsetX = new short[count];
      backOffsetY = new short[count];
      chipOffsetX = new short[count];
      chipOffsetY = new short[count];
      for (int i = 0; i != count; i++) {
        cardOffsetX[i] = input.readShort();
        cardOffsetY[i] = input.readShort();
        backOffsetX[i] = input.readShort();
        backOffsetY[i] = input.readShort();
        chipOffsetX[i] = input.readShort();
        chipOffsetY[i] = input.readShort();
      }
      byte rankCount;
      // Entries from rankCount - 6 on get both forms. With 24 bodies, indices 18 to 23 land in
      // rankImages 0 to 5, which matches drawSeat's rankImages[body - 18].
      int rankSplit = (rankCount = input.readByte()) - 6;
      cardImages = new Image[rankCount];
      rankImages = new Image[6];
      // cardWidth is the widest of the plain-only body images; focusSeat uses it as a seat's
      // visible width.
      cardWidth = 0;
      for (int i = 0; i != rankCount; i++) {
        if (i >= rankSplit) {
          byte[] imageBytes = PokerCanvas.readBytes();
          cardImages[i] = Image.createImage(imageBytes, 0,
              imageBytes.length);
          rankImages[i - rankSplit] = PokerCanvas.decodeImage(
              imageBytes, 2);
        } else {
          cardImages[i] = PokerCanvas.readImage();
          if (cardImages[i].getWidth() > cardWidth) {
            cardWidth = cardImages[i].getWidth();
          }
        }
      }
      byte backCount;
      int backSplit = (backCount = input.readByte()) - 6;
      backImages = new Image[backCount];
      seatFlagTable = new Image[6];
      for (int i = 0; i != backCount; i++) {
        if (i >= backSplit) {
          byte[] imageBytes = PokerCanvas.readBytes();
          backImages[i] = Image.createImage(imageBytes, 0,
              imageBytes.length);
          seatFlagTable[i - backSplit] = PokerCanvas.decodeImage(
              imageBytes, 2);
        } else {
          backImages[i] = PokerCanvas.readImage();
        }
      }
      byte chipCount;
      // Room for chipCount images plus the extras at chipCount to chipCount + 3; chipCount +
      // chipCount / 2 covers them whenever chipCount is at least 8.
      doubleFlag = new Image[(chipCount = input.readByte())
          + (chipCount >> 1)];
      // Example with chipCount 8: chipSplit is 6, so chips 6 and 7 fill overlayImages 0 and 1, and
      // the last extra, at index 11, fills overlayImages[2]. drawSeat reads
      // overlayImages[chipFrame - 6].
      overlayImages = new Image[chipCount / 4 + 1];
      int chipSplit = chipCount / 4 * 3;
      for (int i = 0; i != chipCount; i++) {
        if (i >= chipSplit) {
          byte[] imageBytes = PokerCanvas.readBytes();
          doubleFlag[i] = Image.createImage(imageBytes, 0,
              imageBytes.length);
          overlayImages[i - chipSplit] = PokerCanvas
              .decodeImage(imageBytes, 2);
        } else {
          doubleFlag[i] = PokerCanvas.readImage();
        }
      }
      doubleFlag[chipCount] = PokerCanvas.readImage();
      doubleFlag[chipCount + 1] = PokerCanvas.readImage();
      doubleFlag[chipCount + 2] = PokerCanvas.readImage();
      byte[] imageBytes = PokerCanvas.readBytes();
      doubleFlag[chipCount + 3] = Image.createImage(
          imageBytes, 0, imageBytes.length);
      overlayImages[chipCount / 4] = PokerCanvas.decodeImage(
          imageBytes, 2);
      byte flagCount;
      splitFlag = new Image[flagCount = input.readByte()];
      badgeOffsetX = new short[flagCount];
      badgeOffsetY = new short[flagCount];
      chipImages = new Image[flagCount / 3];
      // Badges from two thirds of flagCount on also get a decoded copy. With 9 badges, 6 to 8 fill
      // chipImages 0 to 2, as drawSeat's chipImages[badge - 6] expects.
      int flagSplit = flagCount / 3 << 1;
      for (int i = 0; i != flagCount; i++) {
        badgeOffsetX[i] = input.readShort();
        badgeOffsetY[i] = input.readShort();
        if (i >= flagSplit) {
          byte[] flagBytesImage = PokerCanvas.readBytes();
          splitFlag[i] = Image.createImage(flagBytesImage, 0,
              flagBytesImage.length);
          chipImages[i - flagSplit] = PokerCanvas
              .decodeImage(flagBytesImage, 2);
        } else {
          splitFlag[i] = PokerCanvas.readImage();
        }
      }
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    }
  }

  /**
   * Reads the character tables: a leading int that is skipped, three byte counts summed into
   * characterCount, two bytes per character (rankTable and suitTable), the per-level lead order,
   * then the four appearance arrays. Each appearance array gets one spare slot at index
   * characterCount, recorded as playerCharacter and filled by load. It must run before setupTable
   * or load, which size their arrays by characterCount.
   */
  public static void loadTables(DataInputStream input)
  {
    try {
      input.readInt();
      characterCount = input.readByte() + input.readByte()
          + input.readByte();
      rankTable = new byte[characterCount];
      suitTable = new byte[characterCount];
      for (int i = 0; i != characterCount; i++) {
        rankTable[i] = input.readByte();
        suitTable[i] = input.readByte();
      }
      seatOrder = new byte[input.readByte()];
      for (int i = 0; i != seatOrder.length; i++) {
        seatOrder[i] = input.readByte();
      }
      playerCharacter = characterCount;
      rankBytes = new byte[characterCount + 1];
      suitBytes = new byte[characterCount + 1];
      chipBytes = new byte[characterCount + 1];
      flagBytes = new byte[characterCount + 1];
      for (int i = 0; i != characterCount; i++) {
        rankBytes[i] = input.readByte();
      }
      for (int i = 0; i != characterCount; i++) {
        suitBytes[i] = input.readByte();
      }
      for (int i = 0; i != characterCount; i++) {
        chipBytes[i] = input.readByte();
      }
      for (int i = 0; i != characterCount; i++) {
        flagBytes[i] = input.readByte();
      }
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    }
  }

  /**
   * Runs one frame of the current state.
   */
  public final void refresh()
  {
    runState(screenState);
  }

  /**
   * One frame of game logic. Shared work comes first: scroll, banner, star cycling infoMode 0-3,
   * key 0 toggling the seat boxes, and keys 7 and 9 jumping the view. Then the block for the given
   * state runs; most blocks wait on PokerCanvas.isDelayOver, do one stepIndex step and set the
   * next delay. The final payout block tests screenState rather than state, so a switch into state
   * 8 earlier in the same call is handled in that call.
   */
  private void runState(int state)
  {
    updateScroll();
    updateBanner();
    if (PokerCanvas.keyStar) {
      infoMode++;
      if (infoMode > 3) {
        infoMode = 0;
      }
      PokerCanvas.keyStar = false;
    }
    if (PokerCanvas.numberKey == 0) {
      showSeatStatus = !showSeatStatus;
    }
    if (PokerCanvas.numberKey == 7) {
      int target = -1;
      // Key 7 moves the view one group left (from seats 7 and up to seat 5, from 4-6 to seat 2),
      // and key 9 moves it right the same way; nothing happens from the end group.
      if (activeSeat > 6) {
        target = 5;
      } else if (activeSeat > 3) {
        target = 2;
      }
      if (target != -1) {
        selectSeat(target);
      }
    } else if (PokerCanvas.numberKey == 9) {
      int target = -1;
      if (activeSeat < 4) {
        target = 5;
      } else if (activeSeat < 7) {
        target = 8;
      }
      if (target != -1) {
        selectSeat(target);
      }
    }
    // State 16 pays a split pot one winner at a time. Once the view has settled, the banner names
    // the winner and the share; after 1250 ms the share moves from the pot to that seat.
    if (state == 16) {
      if (!PokerCanvas.isDelayOver()) {
        return;
      }
      PlayerStats stats = seats[winnerSeats[winnerIndex]];
      if (stepIndex == 0) {
        if (isScrollDone()) {
          showBanner(PokerCanvas.texts[363], new StringBuffer().append(stats.name).append(" - ")
              .append(formatMoney(splitAmount)).toString());
          PokerCanvas.setDelay(1250);
          stepIndex++;
        }
      } else if (stepIndex == 1) {
        pot.chips -= splitAmount;
        pot.update();
        stats.chips.chips += splitAmount;
        stats.chips.update();
        midlet.playSound(4);
        winnerIndex++;
        // After the last winner, state 8 resumes at step 2, because its steps 0 and 1 would move
        // the pot a second time.
        if (winnerIndex == winnerSeats.length) {
          screenState = 8;
          stepIndex = 2;
        } else {
          focusSeat(winnerSeats[winnerIndex]);
          stepIndex = 0;
        }
      }
    } else if (state == 15) {
      if (!PokerCanvas.isDelayOver()) {
        return;
      }
      if (stepIndex == 0) {
        focusSeat(0);
        stepIndex++;
      } else if (PokerCanvas.keySelect) {
        PokerCanvas.canResume = false;
        midlet.needsFullRepaint = true;
        midlet.saveSettings();
        midlet.showMenu(16);
        PokerCanvas.stopSound();
        return;
      }
    }
    // State 14 runs the level cutscene. Fire or select calls setDelay(-1) and moves step 1 (up to
    // level 5) on to step 2 and step 5 on to step 6. Step 8 animates every frame, so it alone
    // skips the delay gate.
    if (state == 14) {
      if (PokerCanvas.keyFire || PokerCanvas.keySelect) {
        PokerCanvas.setDelay(-1);
        if (stepIndex == 1 && PokerCanvas.level <= 5) {
          stepIndex = 2;
        }
        if (stepIndex == 5) {
          stepIndex = 6;
        }
      }
      if (stepIndex != 8 && !PokerCanvas.isDelayOver()) {
        return;
      }
      // Steps 0 to 7: 5.6 s on the previous level's panel, then the title, a key wait, the next
      // slide sliding in, its texts over 2.2 s and 3.8 s holds, and finally a key that starts the
      // next hand with the same dealer.
      if (stepIndex == 0) {
        PokerCanvas.setDelay(5600);
        stepIndex = 1;
      } else if (stepIndex == 1) {
        if (PokerCanvas.keyFire || PokerCanvas.keySelect) {
          if (PokerCanvas.level > 5) {
            PokerCanvas.setDelay(8000);
            stepIndex = 8;
          } else {
            PokerCanvas.setDelay(1000);
            stepIndex = 2;
          }
        }
      } else if (stepIndex == 2) {
        if (!PokerCanvas.tournamentLost) {
          PokerCanvas.setDelay(6200);
        }
        stepIndex = 3;
      } else if (stepIndex == 3) {
        // After a lost tournament, the key at step 3 returns to menu 0 instead of continuing.
        if (PokerCanvas.tournamentLost) {
          if (PokerCanvas.keyFire || PokerCanvas.keySelect) {
            midlet.showMenu(0);
            midlet.inMenu = true;
            return;
          }
        } else if (PokerCanvas.keyFire || PokerCanvas.keySelect) {
          stepIndex = 4;
        }
      } else if (stepIndex == 4) {
        // slideX starts at -seatSpacing and its speed grows by 8 per frame, up to 52, until it
        // reaches 0.
        slideX += slideSpeed;
        if (slideX < 0) {
          slideSpeed += 8;
          if (slideSpeed > 52) {
            slideSpeed = 52;
          }
        } else {
          slideX = 0;
          slideSpeed = 20;
          PokerCanvas.setDelay(2200);
          stepIndex = 5;
        }
      } else if (stepIndex == 5) {
        PokerCanvas.setDelay(3800);
        stepIndex = 6;
      } else if (stepIndex == 6) {
        stepIndex = 7;
      } else if (stepIndex == 7 && (PokerCanvas.keyFire || PokerCanvas.keySelect)) {
        startHand(true, false);
        leftBanner = null;
        rightBanner = null;
        System.gc();
      }
      // Step 8 scrolls two rows of slides in opposite directions at up to 26 pixels a frame. When
      // a slide leaves the screen, the row's position jumps back by seatSpacing and its index
      // steps by 2, wrapping from below 0 to 5 and from above 5 to 0.
      if (stepIndex == 8) {
        slideX += slideSpeed;
        slideX2 -= slideSpeed2;
        if (slideX >= PokerCanvas.screenWidth) {
          slideX -= seatSpacing;
          leftIndex -= 2;
          if (leftIndex < 0) {
            leftIndex = 5;
          }
        }
        if (slideX2 + seatSpacing <= 0) {
          slideX2 += seatSpacing;
          rightIndex += 2;
          if (rightIndex > 5) {
            rightIndex = 0;
          }
        }
        slideSpeed2 += 8;
        slideSpeed += 8;
        if (slideSpeed2 > 26) {
          slideSpeed2 = 26;
        }
        if (slideSpeed > 26) {
          slideSpeed = 26;
        }
        if (PokerCanvas.isDelayOver()) {
          setState(15);
        }
      }
      return;
    }
    // State 13 shows a character's label for 3 s, pauses 800 ms, then continues. Outside mode 1 it
    // clears that character's mark and repeats for any other out-of-game seat whose character is
    // still marked, starting the next hand when none is left. Mode 1 goes on to state 12 to seat a
    // new opponent.
    if (state == 13) {
      if (!PokerCanvas.isDelayOver()) {
        return;
      }
      if (stepIndex == 0) {
        PokerCanvas.setDelay(3000);
        stepIndex++;
      } else if (stepIndex == 1) {
        PokerCanvas.setDelay(800);
        stepIndex++;
      } else if (stepIndex == 2) {
        dealBanner = null;
        System.gc();
        if (PokerCanvas.gameMode != 1) {
          characterUsed[seats[targetSeat].characterId] = false;
          int next = -1;
          for (int i = 1; i != seatCount; i++) {
            if (!seats[i].inGame && characterUsed[seats[i].characterId]) {
              next = i;
              break;
            }
          }
          if (next != -1) {
            targetSeat = next;
            setState(13);
          } else {
            startHand(false, false);
            if (midlet.state != 5) {
              // Saving is skipped whenever midlet.state is 5, here and after every hand.
              PokerCanvas.saveGame();
            }
          }
        } else {
          setState(12);
        }
      }
    }
    // State 12 seats the opponent chosen in setState(12) with 1000 chips. Then, once the banner
    // has gone, it moves to the next empty seat through state 13, or it starts the next hand when
    // no empty seat is left.
    if (state == 12) {
      if (!PokerCanvas.isDelayOver()) {
        return;
      }
      if (stepIndex == 0) {
        characterUsed[nextOpponent] = true;
        seats[targetSeat] = new PlayerStats(nextOpponent, 1, seatX(targetSeat), seatY(targetSeat));
        seats[targetSeat].wins = 0;
        seats[targetSeat].chips.chips = 1000;
        seats[targetSeat].chips.update();
        activeCount++;
        PokerCanvas.setDelay(1500);
        int next = -1;
        for (int i = 1; i != seatCount; i++) {
          if (!seats[i].inGame) {
            next = i;
            break;
          }
        }
        if (next != -1) {
          targetSeat = next;
          PokerCanvas.setDelay(0);
          stepIndex = 2;
        } else {
          stepIndex++;
        }
      }
      if (stepIndex == 1) {
        startHand(false, false);
        if (midlet.state != 5) {
          PokerCanvas.saveGame();
        }
      }
      if (stepIndex == 2 && !bannerVisible) {
        setState(13);
      }
    }
    // State 1 posts the blinds and deals. Steps 0-2 post the small blind, scroll, and post the big
    // blind. Step 3 waits for the banner and picks the first seat after the big blind that still
    // has chips. After that the player's hand slides up and betting starts.
    if (state == 1) {
      // Without saved settings the settings menu opens first, and paint draws nothing for this
      // state.
      if (!PokerCanvas.hasSettings) {
        midlet.showMenu(30);
        return;
      }
      // Until two passes are done, each frame moves the flying card, and on landing the next
      // in-game seat gets one. The player's seat gets no flight, so the loop steps straight past
      // seat 0. A landing on the dealer ends one pass.
      if (passCount < 2 && stepIndex > 0) {
        if (moveCard()) {
          do {
            if (flightSeat == dealerSeat) {
              passCount++;
              if (passCount == 2) {
                PokerCanvas.setDelay(800);
                messageY = messageRestY;
                break;
              }
              startCardFlight(nextPlayer(flightSeat));
            } else {
              startCardFlight(nextPlayer(flightSeat));
            }
          } while (flightSeat == 0);
        }
      } else if (passCount == 2) {
        // After the deal, the player's hand rises 7 pixels a frame up to screenHeight - 67; the
        // frame that stops it returns early.
        int stopY = PokerCanvas.screenHeight - 67;
        if (messageY > stopY) {
          messageY -= 7;
          if (messageY <= stopY) {
            messageY = stopY;
            return;
          }
        }
      }
      if (!PokerCanvas.isDelayOver()) {
        return;
      }
      if (stepIndex == 0) {
        if (isScrollDone()) {
          showMessage(PokerCanvas.texts[19]);
          PokerCanvas.setDelay(2500);
          int posted;
          // postBlind returns what was put in, and only a positive amount plays the sound; a seat
          // left below 1 chip counts as bust.
          if ((posted = seats[currentSeat].postBlind(smallBlind)) > 0) {
            midlet.playSound(4);
          }
          if (seats[currentSeat].chips.chips < 1) {
            bustCount++;
          }
          chipDisplay += posted;
          pot.setChips(pot.chips + posted);
          startCardFlight(currentSeat);
          PokerCanvas.setDelay(800);
          stepIndex++;
        }
      } else if (stepIndex == 1) {
        focusSeat(nextPlayer(currentSeat));
        stepIndex++;
      } else if (stepIndex == 2) {
        if (isScrollDone()) {
          currentSeat = nextPlayer(currentSeat);
          showMessage(PokerCanvas.texts[20]);
          int posted;
          if ((posted = seats[currentSeat].postBlind(bigBlind)) > 0) {
            midlet.playSound(4);
          }
          if (seats[currentSeat].chips.chips < 1) {
            bustCount++;
          }
          chipDisplay += posted;
          pot.setChips(pot.chips + posted);
          // The big blind sets both the amount to match and the minimum raise step.
          betTotal = bigBlind;
          betStep = bigBlind;
          PokerCanvas.setDelay(2500);
          stepIndex++;
        }
      } else if (stepIndex == 3) {
        if (!bannerVisible) {
          // With stopSeat equal to the start, nextWithChips can walk the whole table. The first
          // seat after the big blind that is still in the hand with chips acts first and is also
          // recorded as lastSeat.
          currentSeat = nextWithChips(currentSeat, currentSeat);
          focusSeat(currentSeat);
          lastSeat = currentSeat;
          stepIndex++;
        }
      } else if (messageY == PokerCanvas.screenHeight - 67) {
        setState(0);
        updateOdds(false);
      }
    }
    // State 11 shows the raised blinds, then starts the hand without calling prepareHand again,
    // because it already ran when the raise was found.
    if (state == 11) {
      if (PokerCanvas.isDelayOver()) {
        startHand(false, true);
      }
      return;
    }
    // State 10 is the bet slider. Right adds betStep, star adds four steps, pound takes all the
    // player's chips and left removes a step; every result goes through clampBet. When the turn
    // timer runs out, the screen drops back to state 0 directly, without setState.
    if (state == 10) {
      if (!PokerCanvas.keyRight && !PokerCanvas.keyPound && !PokerCanvas.keyStar) {
        if (PokerCanvas.keyLeft) {
          sliderValue -= betStep;
          sliderValue = clampBet(sliderValue);
        } else if (isTimerOn() && turnDeadline < System.currentTimeMillis()) {
          screenState = 0;
        }
      } else {
        if (PokerCanvas.keyRight) {
          sliderValue += betStep;
        } else if (PokerCanvas.keyStar) {
          sliderValue += betStep * 4;
        } else if (PokerCanvas.keyPound) {
          sliderValue = seats[0].chips.chips;
        }
        sliderValue = clampBet(sliderValue);
      }
    } else if (state == 0) {
      // State 0 runs the betting. Computer turns wait for the delay, while the player's turn does
      // not; every turn waits for the scroll to finish.
      if (!PokerCanvas.isDelayOver() && currentSeat != 0) {
        return;
      }
      if (!isScrollDone()) {
        return;
      }
      if (stepIndex == 0) {
        if (currentSeat == 0) {
          // While hints are enabled, the hint counter flips between 1 and 2 every 1.5 s.
          if (hintFlag && nextTimer < System.currentTimeMillis()) {
            hintCounter++;
            if (hintCounter > 2) {
              hintCounter = 1;
            }
            nextTimer = System.currentTimeMillis() + 1500L;
          }
          int chosen = 0;
          // betConfirmed commits the action in menu slot 2, the one the slider sets up.
          if (betConfirmed) {
            betConfirmed = false;
            seats[0].chosenAction = PlayerStats.availableActions[2];
            chosen = 1;
          } else if (!PokerCanvas.keyFire && !PokerCanvas.keySelect) {
            if (PokerCanvas.keyLeft) {
              menuIndex--;
              if (menuIndex < 0) {
                menuIndex = 0;
              }
            } else if (PokerCanvas.keyRight) {
              menuIndex++;
              if (menuIndex == menuItems.length) {
                menuIndex--;
              }
              // Moving right stops at the last slot and before a null slot 2.
              if (menuItems[menuIndex] == null) {
                menuIndex--;
              }
            }
          } else {
            byte action;
            // Action 6 does nothing when picked; actions 0 and 4 first open the slider to choose
            // an amount.
            if ((action = PlayerStats.availableActions[menuIndex]) != 6) {
              if (action == 0 || action == 4) {
                setState(10);
                return;
              }
              seats[0].chosenAction = action;
              chosen = 1;
            }
          }
          if (chosen == 0) {
            // Timed mode: pick the default action once the timer runs out.
            if (!isTimerOn() || turnDeadline >= System.currentTimeMillis()) {
              return;
            }
            // With the timer on and expired, the default is action 1 when slot 1 offers it,
            // otherwise the action in slot 0.
            int actionIndex = 0;
            if (PlayerStats.availableActions[1] == 1) {
              actionIndex = 1;
            }
            seats[0].chosenAction = PlayerStats.availableActions[actionIndex];
          }
          hintFlag = false;
        }
        // decide runs for every seat in turn; for the player it is reached only after chosenAction
        // has been set above.
        seats[currentSeat].decide(currentSeat);
        if (liveSeats == 1) {
          setState(8);
          return;
        }
        // Advances to the next seat still in the hand with chips, stopping at lastSeat, which
        // closes the round.
        currentSeat = nextWithChips(currentSeat, lastSeat);
        if (currentSeat == 0) {
          turnDeadline = System.currentTimeMillis() + 5000L;
        }
        if (currentSeat == lastSeat) {
          if (liveSeats == 1) {
            setState(8);
          } else {
            // On the last betting round the showdown follows after 1.5 s; earlier rounds go on to
            // deal more board cards.
            if (bettingRound == 3) {
              PokerCanvas.setDelay(1500);
              stepIndex++;
              return;
            }
            setState(5);
          }
        } else {
          // Setting the deadline just into the past clears any old message, so the seat shows its
          // chips during its turn.
          seatDeadlines[currentSeat] = System.currentTimeMillis() - 1L;
          seats[currentSeat].beginTurn();
          if (currentSeat == 0) {
            buildMenu();
          }
          // Delay by speed setting: 0 gives 2000 ms, 1 (or midlet.state 5) gives 1400 ms, 2 gives
          // 800 ms, and other values set none.
          if (PokerCanvas.gameSpeed == 0) {
            PokerCanvas.setDelay(2000);
          } else if (PokerCanvas.gameSpeed != 1 && midlet.state != 5) {
            if (PokerCanvas.gameSpeed == 2) {
              PokerCanvas.setDelay(800);
            }
          } else {
            PokerCanvas.setDelay(1400);
          }
          focusSeat(currentSeat);
        }
      } else if (stepIndex == 1 && PokerCanvas.isDelayOver()) {
        setState(7);
      }
    }
    // State 7 reveals hands one seat at a time, 2 s apart, from the first seated seat after the
    // dealer round to the dealer.
    if (state == 7) {
      if (stepIndex == 0) {
        PokerCanvas.setDelay(1000);
        stepIndex++;
      }
      if (stepIndex == 1 && PokerCanvas.isDelayOver()) {
        PlayerStats stats = seats[currentSeat];
        PokerCanvas.setDelay(2000);
        int reveal = 0;
        // A hand is shown when it is the player's, when the first revealed hand (dealerHand) does
        // not beat it, or when the seat's reveal flags ask for it. Otherwise applyAction(5) turns
        // it face down and takes it out of the hand.
        if (currentSeat == 0 || dealerHand.compare(stats.hand) != 1 || stats.revealsHand
            || stats.revealsSameRank && stats.hand.rank == dealerHand.rank && dealerHand.rank > 1) {
          reveal = 1;
        }
        if (reveal != 0) {
          midlet.playSound(1);
          for (int i = 0; i != cardsPerHand; i++) {
            stats.hand.getCard(i).faceUp = true;
          }
        } else {
          applyAction(5, 666);
        }
        if (reveal != 0) {
          if (currentSeat == 0) {
            showBanner(new StringBuffer().append(PokerCanvas.texts[247]).append(" - ")
                .append(PokerCanvas.texts[189 + stats.hand.rank]).toString(), stats.hand.description);
          } else {
            showBanner(new StringBuffer().append(stats.name).append(" - ")
                .append(PokerCanvas.texts[189 + stats.hand.rank]).toString(), stats.hand.description);
          }
        } else {
          showMessage(new StringBuffer().append(stats.name).append(" - ").append(PokerCanvas.texts[214])
              .toString());
        }
        stepIndex++;
      }
      if (stepIndex == 2 && PokerCanvas.isDelayOver()) {
        if (currentSeat == dealerSeat) {
          stepIndex = 3;
          PokerCanvas.setDelay(500);
        } else {
          stepIndex = 0;
          currentSeat = nextSeated(currentSeat, dealerSeat);
          // Reaching the dealer seat ends the reveals; a folded dealer has nothing to show.
          if (currentSeat == dealerSeat && !seats[currentSeat].seated) {
            stepIndex = 3;
            PokerCanvas.setDelay(500);
          } else {
            focusSeat(currentSeat);
          }
        }
      }
      if (stepIndex == 3 && PokerCanvas.isDelayOver()) {
        setState(8);
      }
    }
    // State 5 deals board cards: on the first board round, openingCards cards 350 ms apart, on
    // later rounds one card. The hands are then rescored, and play returns to betting, or keeps
    // dealing when fewer than two seats can still bet.
    if (state == 5) {
      if (!PokerCanvas.isDelayOver()) {
        return;
      }
      // Dealing waits while the view is moving.
      if (isScrolling()) {
        return;
      }
      if (stepIndex == 0 && PokerCanvas.isDelayOver()) {
        if (bettingRound == 1) {
          PokerCanvas.setDelay(250);
          stepIndex++;
        } else {
          midlet.playSound(1);
          Card card;
          (card = deck.deal()).faceUp = true;
          seatRow.setCard(dealtCount, card);
          dealtCount++;
          PokerCanvas.setDelay(1200);
          stepIndex = 2;
        }
      }
      if (stepIndex == 1 && PokerCanvas.isDelayOver()) {
        midlet.playSound(1);
        Card card;
        (card = deck.deal()).faceUp = true;
        seatRow.setCard(dealtCount, card);
        dealtCount++;
        if (dealtCount == openingCards) {
          PokerCanvas.setDelay(1200);
          stepIndex++;
        } else {
          PokerCanvas.setDelay(350);
        }
      }
      if (stepIndex == 2) {
        if (!fastForward) {
          midlet.vibrate();
        }
        updateOdds(true);
        new StringBuffer().append("hand value     : ").append(handValue).toString();
        new StringBuffer().append("hand potential : ").append(handPotential).toString();
        stepIndex++;
      }
      if (stepIndex == 3 && PokerCanvas.isDelayOver()) {
        // With at most one seat able to bet, the remaining cards are dealt round by round straight
        // to the showdown.
        if (liveSeats - bustCount < 2) {
          if (bettingRound == 3) {
            setState(7);
          } else {
            setState(5);
          }
        } else {
          setState(0);
        }
      }
    }
    // State 8 settles a single-winner pot: step 0 takes the share out of the pot, and step 1
    // credits it 1 s later. Step 2, which state 16 also lands on, books the hand time, removes
    // broke seats and decides what comes next.
    if (screenState == 8) {
      if (stepIndex == 0 && PokerCanvas.isDelayOver()) {
        // The pot loses splitAmount times the winner count, so the remainder of an uneven split
        // stays in the pot.
        pot.chips -= splitAmount * winnerSeats.length;
        pot.update();
        System.gc();
        stepIndex++;
        PokerCanvas.setDelay(1000);
        return;
      }
      if (stepIndex == 1) {
        if (PokerCanvas.isDelayOver()) {
          int playerWon = 0;
          for (int i = 0; i != winnerSeats.length; i++) {
            if (winnerSeats[i] == 0) {
              playerWon = 1;
            }
            seats[winnerSeats[i]].chips.chips += splitAmount;
            seats[winnerSeats[i]].chips.update();
          }
          PokerCanvas.setDelay(1000);
          stepIndex++;
          if (PokerCanvas.vibrationEnabled) {
            midlet.vibrate();
          }
          // A win by the player already played sound 5 in setState(8).
          if (playerWon == 0) {
            midlet.playSound(4);
          }
          return;
        }
      } else if (stepIndex == 2 && PokerCanvas.isDelayOver()) {
        // elapsedBase was zeroed in startHand, so this adds the length of this hand to the game
        // total.
        elapsedBase += System.currentTimeMillis() - elapsedStart;
        elapsedTime += elapsedBase;
        removeBrokePlayers();
        if (PokerCanvas.gameMode == 1 && seats[0].chips.chips > bestChips) {
          bestChips = seats[0].chips.chips;
        }
        // The game ends when one seat is left or the player is out. The total minutes are split
        // into hours and minutes; for example, 7500000 ms is 125 minutes, shown as 2 hours and 5
        // minutes.
        if (activeCount == 1 || !seats[0].inGame) {
          int hours = 0;
          int minutes;
          if ((minutes = (int) (elapsedTime / 60000L)) < 0) {
            minutes = 0;
          }
          for (; minutes > 59; minutes -= 60) {
            hours++;
          }
          statusText = new StringBuffer().append(minutes).append(PokerCanvas.texts[208]).toString();
          if (hours > 0) {
            statusText = new StringBuffer().append(hours).append(PokerCanvas.texts[207]).append(" ")
                .append(statusText).toString();
          }
          statusText = new StringBuffer().append(PokerCanvas.texts[209]).append(" : ").append(statusText)
              .toString();
          if (!seats[0].inGame) {
            winnerSeat = -1;
            currentSeat = 0;
            // activeCount already excludes the player, so one more than it is the player's place;
            // with three opponents left the player finishes fourth.
            finishPosition = activeCount + 1;
          } else {
            finishPosition = 1;
          }
          setState(2);
          return;
        }
        // Emptied seats are announced, and refilled in mode 1, through state 13 before the next
        // hand.
        if (midlet.state != 5 && targetSeat != -1) {
          setState(13);
          return;
        }
        startHand(false, false);
        if (midlet.state != 5) {
          PokerCanvas.saveGame();
        }
      }
    }
  }

  /**
   * Applies one seat's action and sets the text shown under the seat for 2.5 s. By effect: 0 and 4
   * put amount in, raise betTotal and make the seat the round closer, and 4 also counts in
   * bonusCount. 1 puts nothing in. 3 adds amount to the pot without raising betTotal. 2 and 5 turn
   * the hole cards face down, drop the seat from the hand and decrement liveSeats. A seat with no
   * chips left counts in bustCount and, unless it was action 5, shows texts[215].
   */
  public static void applyAction(int action, int amount)
  {
    seats[currentSeat].lastAction = action;
    seatDeadlines[currentSeat] = System.currentTimeMillis() + 2500L;
    if (action == 0) {
      midlet.playSound(4);
      seatMessages[currentSeat] = new String(new StringBuffer().append(PokerCanvas.texts[184]).append(" ")
          .append(formatMoney(amount)).toString());
      int width;
      // Messages wider than 78 pixels drop the amount and keep only the action word.
      if ((width = PokerCanvas.mainFont.stringWidth(seatMessages[currentSeat])) > 78) {
        seatMessages[currentSeat] = new String(PokerCanvas.texts[184]);
      }
      lastSeat = currentSeat;
      betTotal += amount;
      chipDisplay += amount;
      pot.setChips(pot.chips + amount);
    } else if (action == 1) {
      midlet.playSound(0);
      seatMessages[currentSeat] = new String(PokerCanvas.texts[185]);
    } else if (action == 5) {
      midlet.playSound(2);
      liveSeats--;
      seatMessages[currentSeat] = PokerCanvas.texts[214];
      for (int i = 0; i != cardsPerHand; i++) {
        seats[currentSeat].hand.getCard(i).faceUp = false;
      }
      seats[currentSeat].seated = false;
    } else if (action == 2) {
      midlet.playSound(2);
      liveSeats--;
      if (currentSeat != 0) {
        seatMessages[currentSeat] = new String(PokerCanvas.texts[186]);
      } else {
        // For the player, the deadline is cleared, so no fold message is shown.
        seatDeadlines[currentSeat] = 0L;
      }
      for (int i = 0; i != cardsPerHand; i++) {
        seats[currentSeat].hand.getCard(i).faceUp = false;
      }
      seats[currentSeat].seated = false;
    } else if (action == 3) {
      midlet.playSound(4);
      seatMessages[currentSeat] = new String(PokerCanvas.texts[187]);
      chipDisplay += amount;
      pot.setChips(pot.chips + amount);
    } else if (action == 4) {
      midlet.playSound(4);
      seatMessages[currentSeat] = new String(new StringBuffer().append(PokerCanvas.texts[188]).append(" ")
          .append(formatMoney(amount)).toString());
      int width;
      if ((width = PokerCanvas.mainFont.stringWidth(seatMessages[currentSeat])) > 78) {
        seatMessages[currentSeat] = new String(PokerCanvas.texts[188]);
      }
      lastSeat = currentSeat;
      betTotal += amount;
      chipDisplay += amount;
      pot.setChips(pot.chips + amount);
      bonusCount++;
    }
    if (seats[currentSeat].chips.chips < 1) {
      bustCount++;
    }
    if (action != 5 && seats[currentSeat].chips.chips == 0) {
      seatMessages[currentSeat] = new String(PokerCanvas.texts[215]);
    }
  }

  /**
   * Table x of a seat's centre: the player at a quarter of the screen width minus 15, the end
   * seats 23 in from each table end, and the rest 74 apart starting at 113. On the 683-wide table,
   * seat 8 sits at 113 + 6 * 74 = 557 and seat 9 at 660, which equals tableRight.
   */
  public static int seatX(int seat)
  {
    if (seat == 0) {
      return (PokerCanvas.screenWidth >> 2) - 15;
    }
    if (seat == 1) {
      return 23;
    }
    if (seat == seatCount - 1) {
      return tableWidth - 23;
    }
    seat -= 2;
    return 113 + seat * 74;
  }

  /**
   * The player sits at portraitY, end seats at 118 and middle seats at 138.
   */
  public static int seatY(int seat)
  {
    if (seat == 0) {
      return portraitY;
    }
    if (seat != 1 && seat != seatCount - 1) {
      return 138;
    }
    return 118;
  }

  /**
   * Next seat in index order, wrapping at seatCount, that is still in the game; it relies on at
   * least one seat being in the game.
   */
  private static int nextPlayer(int seat)
  {
    do {
      seat++;
      if (seat == seatCount) {
        seat = 0;
      }
    } while (!seats[seat].inGame);
    return seat;
  }

  /**
   * Next seat still in the hand, except that stopSeat is returned as soon as it is reached, even
   * if that seat has folded, so callers check seated themselves. A stopSeat of -1 never matches.
   */
  public static int nextSeated(int seat, int stopSeat)
  {
    do {
      seat++;
      if (seat == seatCount) {
        seat = 0;
      }
      if (seat == stopSeat) {
        return seat;
      }
    } while (!seats[seat].seated);
    return seat;
  }

  /**
   * Like nextSeated, but it also skips seats with no chips left, which have nothing to bet.
   */
  private static int nextWithChips(int seat, int stopSeat)
  {
    do {
      seat++;
      if (seat == seatCount) {
        seat = 0;
      }
      if (seat == stopSeat) {
        return seat;
      }
    } while (!seats[seat].seated || seats[seat].chips.chips <= 0);
    return seat;
  }

  /**
   * Fills the three menu slots for the player's turn from PlayerStats.availableActions. Slot 0
   * always shows texts[186]. Slot 1 shows texts[185] when action 1 is offered; otherwise it shows
   * the amount to call, or texts[215] when calling would take all the player's chips. Slot 2 names
   * the bet or the raise action, or is null when neither is offered.
   */
  private void buildMenu()
  {
    // The first menu of a hint cycle waits 5 s before hinting; after hints were turned off, the
    // menu waits 12 s and restarts the hint counter.
    if (hintFlag) {
      nextTimer = System.currentTimeMillis() + 5000L;
    } else {
      nextTimer = System.currentTimeMillis() + 12000L;
      hintCounter = 0;
      hintFlag = true;
    }
    String currency = " $";
    menuIndex = 1;
    menuItems[0] = PokerCanvas.texts[186];
    if (PlayerStats.availableActions[1] == 1) {
      menuItems[1] = PokerCanvas.texts[185];
    } else {
      int toCall;
      if ((toCall = betTotal - seats[currentSeat].roundBet) >= seats[0].chips.chips) {
        menuItems[1] = PokerCanvas.texts[215];
      } else {
        // formatShort drops the leading dollar sign, since currency already supplies one; a call
        // of 250 reads texts[187] $250.
        menuItems[1] = new StringBuffer().append(PokerCanvas.texts[187]).append(currency)
            .append(formatShort(toCall)).toString();
      }
    }
    if (PlayerStats.availableActions[2] == 0) {
      menuItems[2] = new StringBuffer().append(PokerCanvas.texts[184]).append("...").toString();
      return;
    }
    if (PlayerStats.availableActions[2] == 4) {
      menuItems[2] = new StringBuffer().append(PokerCanvas.texts[188]).append("...").toString();
      return;
    }
    // Without a bet or raise option, the cursor starts on slot 1 when that slot holds action 3,
    // and on slot 0 otherwise.
    if (PlayerStats.availableActions[1] == 3) {
      menuIndex = 1;
    } else {
      menuIndex = 0;
    }
    menuItems[2] = null;
  }

  /**
   * Amounts below 9999 print as a dollar sign and the number. Larger ones get a comma before every
   * third digit from the right: 1234567 becomes 1234,567, then 1,234,567, so the result is
   * $1,234,567. 9999 itself comes out as $9,999.
   */
  public static String formatMoney(int amount)
  {
    if (amount < 9999) {
      return new StringBuffer().append("$").append(amount).toString();
    }
    // Insert thousands separators from the right.
    StringBuffer buffer;
    int lastIndex;
    // pos starts three digits from the end and moves left by three while it stays above 0, so no
    // comma goes before the first digit.
    for (int pos = (lastIndex = (buffer = new StringBuffer(new StringBuffer().append("").append(amount)
        .toString())).length() - 1) - 2; pos > 0; pos -= 3) {
      buffer.insert(pos, ",");
    }
    return new StringBuffer().append("$").append(buffer.toString()).toString();
  }

  /**
   * The formatCompact text without its first character, the dollar sign.
   */
  private static String formatShort(int amount)
  {
    String text;
    return (text = formatCompact(amount)).substring(1, text.length());
  }

  /**
   * Below 1000 the amount is plain, exactly 1000000 reads $1m, and anything else goes through
   * formatMoney, so 2500 stays $2500 and 12000 becomes $12,000.
   */
  private static String formatCompact(int amount)
  {
    if (amount < 1000) {
      return new StringBuffer().append("$").append(amount).toString();
    }
    if (amount == 1000000) {
      return "$1m";
    }
    return formatMoney(amount);
  }

  /**
   * Rebuilds the table; a new game, one that is not a resume, is also saved.
   */
  public final void resetRound(boolean resume)
  {
    setupTable(resume, true);
  }

  /**
   * Builds or restores the table. For a new game it picks the table size, fills the opponents by
   * tier and gives every seat its starting chips. On a resume it only re-derives the table
   * geometry from the loaded seatCount. Afterwards it sizes the per-seat message arrays, and for a
   * new game it also resets the counters and blinds and saves.
   */
  public final void setupTable(boolean resume, boolean save)
  {
    // Shows the left end of the table at once.
    startScrollTo(0);
    infoMode = 0;
    if (!resume) {
      characterUsed = new boolean[characterCount];
      for (int i = 0; i != characterCount; i++) {
        characterUsed[i] = false;
      }
    }
    showSeatStatus = false;
    tournamentFinished = false;
    PokerCanvas.tournamentLost = false;
    // Career mode (gameMode 0) and the other mode each build their own lineup. The new-game career
    // path leaves this block through break setup, so the geometry code after it runs only on a
    // resume.
    setup: {
      if (PokerCanvas.gameMode == 0) {
        PlayerStats player;
        (player = seats[0]).inGame = true;
        backgroundIndex = PokerCanvas.level;
        if (backgroundIndex >= PokerCanvas.backgrounds.length) {
          backgroundIndex = PokerCanvas.backgrounds.length - 1;
        }
        if (!resume) {
          PokerCanvas.blindLevel = 0;
          PokerCanvas.skipIntro = false;
          // Level 5 plays on the six-seat table; every other career level uses ten seats.
          if (PokerCanvas.level == 5) {
            seatSlots = 6;
            seatCount = 6;
            tableWidth = 378;
            tableRight = 355;
            tableEdge = 332;
          } else {
            seatSlots = 10;
            seatCount = 10;
            tableWidth = 683;
            tableRight = 660;
            tableEdge = 637;
          }
          seats = new PlayerStats[seatCount];
          seats[0] = player;
          seats[0].wins = 0;
          // lineup[i - 1] holds the character for seat i. The two end slots always get large
          // sprites; the last seat needs one because its mirrored drawing indexes rankImages[body
          // - 18].
          byte[] lineup = new byte[seatCount - 1];
          // Remaining opponents per tier for this level.
          byte[] tierSlots;
          // All opponents come from one tier: tier 0 on levels 0-1, tier 1 on levels 2-3, and tier
          // 2 above.
          if (PokerCanvas.level == 0) {
            tierSlots = new byte[] { (byte) (seatCount - 1), 0, 0 };
          } else if (PokerCanvas.level == 1) {
            tierSlots = new byte[] { (byte) (seatCount - 1), 0, 0 };
          } else if (PokerCanvas.level == 2) {
            tierSlots = new byte[] { 0, (byte) (seatCount - 1), 0 };
          } else if (PokerCanvas.level == 3) {
            tierSlots = new byte[] { 0, (byte) (seatCount - 1), 0 };
          } else {
            if (PokerCanvas.level == 4) {}
            tierSlots = new byte[] { 0, 0, (byte) (seatCount - 1) };
          }
          byte leadCharacter;
          int leadTier = tierOf(leadCharacter = seatOrder[PokerCanvas.level]);
          int filled = 0;
          int leadSlot;
          // A large lead character takes seat 1. Otherwise it sits mid-table at lineup[seatCount
          // >> 1], and seat 1 gets a large opponent from the lead's tier, which costs that tier
          // one more slot.
          if (hasLargeSprite(leadCharacter)) {
            lineup[0] = leadCharacter;
            leadSlot = 0;
            characterUsed[leadCharacter] = true;
          } else {
            leadSlot = seatCount >> 1;
            lineup[leadSlot] = leadCharacter;
            characterUsed[leadCharacter] = true;
            lineup[0] = pickOpponent(leadTier, true);
            tierSlots[leadTier]--;
          }
          tierSlots[leadTier]--;
          int tier;
          do {
            // The last seat's opponent comes from a random tier that still has slots.
            tier = PokerCanvas.random(tierSlots.length);
          } while (tierSlots[tier] < 1);
          lineup[seatCount - 2] = pickOpponent(tier, true);
          tierSlots[tier]--;
          int slot = 1;
          int fillTier = 0;
          // The remaining slots fill in order from tier 0 up, stepping over the lead's slot. When
          // tier 2 is used up, every seat gets a PlayerStats with startChips chips.
          while (true) {
            if (tierSlots[fillTier] > 0) {
              if (slot == leadSlot) {
                slot++;
              }
              lineup[slot] = pickOpponent(fillTier, false);
              tierSlots[fillTier]--;
              slot++;
              continue;
            }
            if (++fillTier >= 3) {
              // Starting chips are 100 times the level's small blind, e.g. 1000 on level 2 (blinds
              // 10/20); totalBank sums them.
              int startChips = blindTable[PokerCanvas.level][0] * 100;
              totalBank = 0;
              for (int i = 0; i != seatCount; i++) {
                if (i > 0) {
                  seats[i] = new PlayerStats(lineup[i - 1], 1, seatX(i), seatY(i));
                }
                seats[i].wins = 0;
                seats[i].chips.chips = startChips;
                totalBank += startChips;
                seats[i].chips.update();
              }
              break setup;
            }
          }
        }
        // Resume only: the slide indices restart and the table width follows the saved seat count.
        leftIndex = -1;
        rightIndex = -1;
        if (seatCount == 10) {
          tableWidth = 683;
          tableRight = 660;
          tableEdge = 637;
        } else {
          tableWidth = 378;
          tableRight = 355;
          tableEdge = 332;
        }
      } else {
        // The other mode always uses the six-seat table. New games draw a background up to the
        // highest level reached and split five opponents 1/2/2 or 2/2/1 across the tiers.
        tableWidth = 378;
        tableRight = 355;
        tableEdge = 332;
        if (!resume) {
          backgroundIndex = PokerCanvas.random(PokerCanvas.maxLevel + 1);
          if (backgroundIndex >= PokerCanvas.backgrounds.length) {
            backgroundIndex = PokerCanvas.backgrounds.length - 1;
          }
          seatSlots = 6;
          seatCount = 6;
          bestChips = 0;
          seats = new PlayerStats[seatCount];
          byte[] tierSlots;
          if (PokerCanvas.random(100) < 50) {
            tierSlots = new byte[] { 1, 2, 2 };
          } else {
            tierSlots = new byte[] { 2, 2, 1 };
          }
          byte[] lineup;
          (lineup = new byte[seatCount - 1])[0] = pickOpponent(-1, true);
          // Seat 1 gets a large sprite from any tier, and that tier loses a slot.
          tierSlots[tierOf(lineup[0])]--;
          int tier;
          do {
            tier = PokerCanvas.random(tierSlots.length);
          } while (tierSlots[tier] < 1);
          lineup[seatCount - 2] = pickOpponent(tier, true);
          tierSlots[tier]--;
          int slot = 1;
          int fillTier = 0;
          while (true) {
            if (tierSlots[fillTier] > 0) {
              lineup[slot] = pickOpponent(fillTier, false);
              tierSlots[fillTier]--;
              slot++;
              continue;
            }
            if (++fillTier >= 3) {
              // The player joins at seat 0, and every seat starts with 1000 chips.
              seats[0] = new PlayerStats(PokerCanvas.currentPlayerName, 0, 0, seatX(0), seatY(0));
              seats[0].wins = 0;
              for (int i = 0; i != seatCount; i++) {
                PokerCanvas.debugText = new StringBuffer().append(PokerCanvas.debugText)
                    .append(String.valueOf(i)).toString();
                if (i > 0) {
                  int x = seatX(i);
                  int y = seatY(i);
                  seats[i] = new PlayerStats(lineup[i - 1], 1, x, y);
                }
                seats[i].wins = 0;
                seats[i].chips.chips = 1000;
                seats[i].chips.update();
              }
              PokerCanvas.debugText = "RIECCOMI QUA1234";
              break;
            }
          }
        }
      }
    }
    PokerCanvas.debugText = "RIECCOMI QUA!!!!asdasda";
    // The board row is created only the first time; prepareHand replaces it each hand.
    if (frameCount == 0) {
      seatRow = new Hand(handLimit - cardsPerHand);
    }
    seatCount = seats.length;
    seatMessages = new String[seatCount];
    seatDeadlines = new long[seatCount];
    if (!resume) {
      activeCount = seatCount;
      handCount = 0;
      elapsedTime = 0L;
      dealerSeat = 0;
      pot = new Layout();
      if (PokerCanvas.gameMode == 0) {
        smallBlind = blindTable[PokerCanvas.level][0];
        bigBlind = blindTable[PokerCanvas.level][1];
      } else {
        // Outside career mode the blinds start at 25/50 from blindSteps.
        smallBlind = this.blindSteps[0];
        bigBlind = this.blindSteps[1];
      }
    }
    seatTotals = new short[6];
    seatHands = new short[6];
    seatAverages = new int[6];
    for (int i = 0; i != 4; i++) {
      seatTotals[i] = 0;
      seatHands[i] = 0;
      seatAverages[i] = 0;
    }
    betConfirmed = false;
    // A new game is saved at once, unless save is false or midlet.state is 5.
    if (!resume && save && midlet.state != 5) {
      PokerCanvas.saveGame();
    }
  }

  private static boolean isRandomSeatOn()
  {
    // Option flags count only outside career mode and while midlet.state is not 5; isBetLimitOn
    // and isTimerOn follow the same rule.
    if (randomSeatOn && PokerCanvas.gameMode != 0 && midlet.state != 5) {
      return true;
    }
    return false;
  }

  public static boolean isBetLimitOn()
  {
    if (betLimitOn && PokerCanvas.gameMode != 0 && midlet.state != 5) {
      return true;
    }
    return false;
  }

  private static boolean isTimerOn()
  {
    if (timerOn && PokerCanvas.gameMode != 0 && midlet.state != 5) {
      return true;
    }
    return false;
  }

  /**
   * True when the character's body index is 18 or more, the bodies that also have a copy in
   * rankImages.
   */
  private static boolean hasLargeSprite(int character)
  {
    byte body;
    if ((body = rankBytes[rankTable[character]]) < 18) {
      return false;
    }
    return true;
  }

  /**
   * Draws random characters until one is unused, has a body index in 18..23 when large is set
   * (0..17 otherwise), and belongs to the given tier, where -1 accepts any tier. It marks that
   * character used and returns it.
   */
  private static byte pickOpponent(int tier, boolean large)
  {
    int minSprite = 0;
    int maxSprite = 18;
    if (large) {
      minSprite = 18;
      maxSprite = 24;
    }
    int candidate;
    byte sprite;
    do {
      candidate = PokerCanvas.random(characterCount);
      sprite = rankTable[candidate];
    } while (characterUsed[candidate] || rankBytes[sprite] >= maxSprite || rankBytes[sprite] < minSprite
        || tier != -1 && tierOf(candidate) != tier);
    characterUsed[candidate] = true;
    return (byte) candidate;
  }

  /**
   * Character ids 0-11 are tier 0, 12-27 tier 1, and 28 and up tier 2.
   */
  public static int tierOf(int character)
  {
    if (character < 12) {
      return 0;
    }
    if (character < 28) {
      return 1;
    }
    return 2;
  }

  /**
   * Takes seats with exactly 0 chips out of the game and records the lowest such seat in
   * targetSeat, or -1 when there is none. Outside career mode the opponent's character is freed
   * for reuse; in career mode the mark stays until state 13 clears it.
   */
  private static void removeBrokePlayers()
  {
    targetSeat = -1;
    for (int i = 0; i != seatCount; i++) {
      if (seats[i].inGame && seats[i].chips.chips == 0) {
        if (PokerCanvas.gameMode != 0 && i != 0) {
          characterUsed[seats[i].characterId] = false;
        }
        seats[i].inGame = false;
        seats[i].seated = false;
        activeCount--;
        if (targetSeat == -1) {
          targetSeat = i;
        }
      }
    }
  }

  /**
   * Starts the dealing animation from the deck at table centre, (tableWidth / 2, tableSlot - 44),
   * toward a seat, with the card tilted according to its horizontal distance. For the player's
   * seat only flightSeat is set and no card flies.
   */
  private static void startCardFlight(int seat)
  {
    flightSeat = seat;
    if (seat == 0) {
      return;
    }
    flightY = tableSlot - 44;
    flightX = tableWidth >> 1;
    flightTargetX = seats[flightSeat].screenX;
    flightTargetY = seats[flightSeat].screenY;
    flightFrame = PokerCanvas.cardFlightFrames.length >> 1;
    int dx = flightX - flightTargetX;
    int direction = 1;
    if (dx > 0) {
      direction = -1;
    }
    // Tilt the flying card more the farther it travels.
    int distance;
    // The thresholds are fractions of tableEdge. On the ten-seat table (637), more than 212 pixels
    // tilts 3 frames, more than 127 tilts 2 and more than 91 tilts 1, toward lower frames for a
    // target left of centre and higher frames for one to the right.
    if ((distance = Math.abs(dx)) > tableEdge / 3) {
      flightFrame += direction * 3;
    } else if (distance > tableEdge / 5) {
      flightFrame += direction * 2;
    } else if (distance > tableEdge / 7) {
      flightFrame += direction * 1;
    }
    // The first step runs at once, so the card leaves the deck on this frame.
    moveCard();
  }

  /**
   * Moves the card 16 pixels up per frame and shifts x in proportion, keeping it on the straight
   * line to the target. It returns true once y reaches the target, snapping y but not x. Example:
   * from (341, 200) toward (113, 138), x moves by 228 * 16 / -62 = -58 to 283, and y goes to 184.
   */
  private static boolean moveCard()
  {
    // The guard avoids dividing by zero once y equals the target.
    if (flightY != flightTargetY) {
      flightX += (flightX - flightTargetX) * 16 / (flightTargetY - flightY);
      flightY -= 16;
    }
    if (flightY <= flightTargetY) {
      flightY = flightTargetY;
      return true;
    }
    return false;
  }

  /**
   * Draws the optional top line chosen by infoMode: 1 shows the player's hand rank and
   * description, only while that hand is raised; 2 shows the win percentage when it is above 0; 3
   * shows the pot odds. Nothing is drawn in states 7, 1, 12 and 13.
   */
  private static void drawInfoBar(Graphics graphics)
  {
    if (screenState != 7 && screenState != 1 && screenState != 12 && screenState != 13) {
      if (showSeatStatus) {
        return;
      }
      String text = null;
      if (infoMode == 1) {
        if (messageY < messageRestY && seats[0].seated) {
          text = new StringBuffer().append(PokerCanvas.texts[189 + seats[0].hand.rank]).append(" - ")
              .append(seats[0].hand.description).toString();
          // Text wider than 84% of the screen falls back to the rank name alone.
          if (PokerCanvas.mainFont.stringWidth(text) > PokerCanvas.screenWidth * 84 / 100) {
            text = PokerCanvas.texts[189 + seats[0].hand.rank];
          }
        }
      } else if (infoMode == 2) {
        if (percentValue > 0) {
          text = new StringBuffer().append(PokerCanvas.texts[249]).append(" - ").append(percentValue).append("%")
              .toString();
        }
      } else if (infoMode == 3) {
        if (seats[0].handBet > 0) {
          // Pot odds are the pot over the player's chips in this hand, rounded down: a 600 pot
          // against 150 reads 4 : 1.
          int odds = pot.chips / seats[0].handBet;
          text = new StringBuffer().append(PokerCanvas.texts[248]).append(" - ").append(odds).append(" : 1")
              .toString();
        } else {
          text = new StringBuffer().append(PokerCanvas.texts[248]).append(" - 0 : 0").toString();
        }
      }
      if (text != null) {
        if (PokerCanvas.topBarImage != null) {
          graphics.drawImage(PokerCanvas.topBarImage, PokerCanvas.halfWidth, 0, 17);
          PokerCanvas.mainFont.drawString(graphics, text, PokerCanvas.halfWidth, 6, 17);
          return;
        }
        PokerCanvas.mainFont.drawString(graphics, text, PokerCanvas.halfWidth, 6, 17);
        return;
      }
      if (PokerCanvas.topBarImage == null) {
        return;
      }
      graphics.drawImage(PokerCanvas.topBarImage, PokerCanvas.halfWidth, 0, 17);
      return;
    }
  }

  /**
   * Draws the sliding banner at y 3, either as one image or as a left cap, ten middle tiles and a
   * right cap. The text appears only once bannerX has reached 0: one line at y 20, or two lines at
   * 14 and 27, 43 pixels in.
   */
  private static void drawBanner(Graphics graphics)
  {
    if (PokerCanvas.bannerImage != null || PokerCanvas.bannerLeftImage != null) {
      if (PokerCanvas.bannerLeftImage != null) {
        int leftWidth = PokerCanvas.bannerLeftImage.getWidth();
        int x;
        // Anchor 24 is TOP|RIGHT, so the left cap spans bannerX to bannerX plus its own width.
        if ((x = bannerX + leftWidth) > 0) {
          graphics.drawImage(PokerCanvas.bannerLeftImage, x, 3, 24);
        }
        int middleWidth = PokerCanvas.bannerMiddleImage.getWidth();
        int tileX = x + middleWidth;
        for (int i = 0; i != 10; i++) {
          if (tileX > 0) {
            graphics.drawImage(PokerCanvas.bannerMiddleImage, tileX, 3, 24);
          }
          tileX += middleWidth;
        }
        graphics.drawImage(PokerCanvas.bannerRightImage, tileX - middleWidth, 3, 20);
      } else {
        graphics.drawImage(PokerCanvas.bannerImage, bannerX, 3, 20);
      }
      if (bannerX == 0) {
        if (bannerSubtitle == null) {
          PokerCanvas.mainFont.drawString(graphics, bannerTitle, bannerX + 43, 20, 20);
          return;
        }
        PokerCanvas.mainFont.drawString(graphics, bannerTitle, bannerX + 43, 14, 20);
        PokerCanvas.mainFont.drawString(graphics, bannerSubtitle, bannerX + 43, 27, 20);
      }
    }
  }

  private static void showMessage(String title)
  {
    showBanner(title, null);
  }

  /**
   * Replacing the text of a visible banner only restarts its 2.4 s hold; a hidden banner slides in
   * from -bannerWidth at speed 22.
   */
  private static void showBanner(String title, String subtitle)
  {
    bannerTitle = title;
    bannerSubtitle = subtitle;
    if (bannerVisible) {
      bannerDeadline = System.currentTimeMillis() + 2400L;
      return;
    }
    bannerVisible = true;
    bannerX = -bannerWidth;
    bannerSpeed = 22;
  }

  /**
   * Slides the banner in, its speed growing by 8 per frame up to 38, snaps it to 0, and holds it
   * 2.4 s before hiding it. With bannerWidth 176 it sits at -146, -108, -70 and -32, then reaches
   * 0 on the fifth frame.
   */
  private static void updateBanner()
  {
    if (!bannerVisible) {
      return;
    }
    if (bannerX < 0) {
      if (bannerSpeed < 38) {
        bannerSpeed += 8;
        if (bannerSpeed > 38) {
          bannerSpeed = 38;
        }
      }
      bannerX += bannerSpeed;
      if (bannerX >= 0) {
        bannerX = 0;
        bannerDeadline = System.currentTimeMillis() + 2400L;
        return;
      }
    } else if (bannerDeadline < System.currentTimeMillis()) {
      bannerVisible = false;
    }
  }

  /**
   * Puts a spark at a random x above the top of the screen, up to 125 pixels up in state 15 and 50
   * otherwise, with one of three colours, each about a third of the time.
   */
  public static void resetSpark(int index)
  {
    PokerCanvas.random(100);
    int offset = 0;
    sparkX[index] = (short) PokerCanvas.random(PokerCanvas.screenWidth);
    int range;
    if (screenState == 15) {
      range = 125;
    } else {
      range = 50;
    }
    sparkY[index] = (short) -PokerCanvas.random(range);
    int roll;
    if ((roll = PokerCanvas.random(100)) < 33) {
      sparkColor[index] = 16777215;
      return;
    }
    if (roll < 67) {
      sparkColor[index] = 16776960;
      return;
    }
    sparkColor[index] = 16755366;
  }

  /**
   * Switches to a state and runs its entry work. Keys are cleared and stepIndex is reset first, so
   * a key pressed in the old state never carries over.
   */
  public final void setState(int state)
  {
    PokerCanvas.clearKeys();
    previousState = screenState;
    screenState = state;
    stepIndex = 0;
    // State 2 ends the game. In career mode a first place adds the player's chips to
    // tournamentScore and sets awards by level, and a new highest level is saved.
    if (screenState == 2) {
      if (PokerCanvas.gameMode == 0) {
        if (finishPosition == 1) {
          tournamentScore += seats[0].chips.chips;
          int unlocked = -1;
          if (PokerCanvas.level == 1) {
            unlocked = 0;
          } else if (PokerCanvas.level == 2) {
            awards[0] = 0;
            unlocked = 1;
          } else if (PokerCanvas.level == 3) {
            unlocked = 2;
          } else if (PokerCanvas.level == 4) {
            awards[1] = 0;
            unlocked = 3;
          } else if (PokerCanvas.level == 5) {
            awards[2] = 0;
          }
          if (unlocked != -1) {
            awards[3] = (byte) unlocked;
          }
        }
        if (PokerCanvas.level > PokerCanvas.maxLevel) {
          PokerCanvas.maxLevel = PokerCanvas.level;
          midlet.saveSettings();
        }
      }
    } else if (screenState == 16) {
      // A split pot starts with the first winner in view.
      winnerIndex = 0;
      currentSeat = winnerSeats[winnerIndex];
      focusSeat(currentSeat);
    } else if (screenState == 15) {
      // For the closing scene the player is moved to the middle seat's position, the view jumps to
      // the left end, and 125 sparks start.
      tournamentFinished = true;
      seats[0].screenX = seatX(seatCount >> 1);
      seats[0].screenY = seatY(seatCount >> 1);
      startScrollTo(0);
      PokerCanvas.setDelay(1000);
      sparkX = new short[125];
      sparkY = new short[125];
      sparkColor = new int[125];
      for (int i = 0; i != sparkX.length; i++) {
        resetSpark(i);
      }
      midlet.playSound(6);
    } else if (screenState == 14) {
      // Both slide rows start one slide width off the left edge; the left row shows the slide of
      // the level just played, the right row this level's slide.
      slideX = -seatSpacing;
      slideX2 = -seatSpacing;
      slideSpeed = 20;
      slideSpeed2 = 20;
      leftIndex = rightIndex;
      rightIndex = PokerCanvas.level;
      // Past level 5 the second row starts at the right edge and plays the step 8 scroll instead
      // of the panels.
      if (PokerCanvas.level > 5) {
        slideX2 = PokerCanvas.screenWidth;
        rightIndex = PokerCanvas.random(2);
        PokerCanvas.tournamentRunning = false;
      } else {
        PokerCanvas.setDelay(1000);
        int showPrevious = 1;
        if (PokerCanvas.tournamentLost) {
          titleIndex = 362;
          showPrevious = 0;
        } else {
          titleIndex = 355 + PokerCanvas.level;
          if (PokerCanvas.level == 0) {
            showPrevious = 0;
          }
        }
        // The previous level's panel shows only after a won level above 0; otherwise the sequence
        // starts at step 2.
        if (showPrevious != 0 && leftIndex != -1) {
          String text = PokerCanvas.texts[267 + leftIndex];
          leftBanner = new Label(text, null, 164, 150, PokerCanvas.mainFont);
        } else {
          leftIndex = -1;
          stepIndex = 2;
        }
        String text = PokerCanvas.texts[261 + rightIndex];
        rightBanner = new Label(text, null, 164, 150, PokerCanvas.mainFont);
        // While a tournament continues, resetRound(false) builds the next level's table now,
        // before the panels play.
        if (PokerCanvas.tournamentRunning && !PokerCanvas.tournamentLost) {
          resetRound(!PokerCanvas.tournamentRunning);
          PokerCanvas.tournamentRunning = false;
        }
        titleBanner = new Label(PokerCanvas.texts[titleIndex], null, PokerCanvas.screenWidth - 12,
            PokerCanvas.screenHeight, PokerCanvas.mainFont);
        if (PokerCanvas.skipIntro) {
          stepIndex = 4;
          PokerCanvas.skipIntro = false;
        }
      }
    } else if (screenState == 13) {
      // State 13 scrolls to the emptied seat and prepares the label from texts[315 + characterId].
      setScrollGoal(seats[targetSeat].screenX);
      int textIndex = 315 + seats[targetSeat].characterId;
      String text = PokerCanvas.texts[textIndex];
      dealBanner = new Label(text, null, PokerCanvas.screenWidth - 8, PokerCanvas.screenHeight,
          PokerCanvas.mainFont);
      PokerCanvas.setDelay(800);
    }
    if (screenState == 12) {
      // End seats need a large sprite, as setupTable gives them.
      boolean large = false;
      if (targetSeat == 1 || targetSeat == seatCount - 1) {
        large = true;
      }
      nextOpponent = pickOpponent(-1, large);
      setScrollGoal(seatX(targetSeat));
      showBanner(PokerCanvas.texts[251], PokerCanvas.texts[275 + nextOpponent]);
      PokerCanvas.setDelay(1500);
    }
    // State 11 announces the new blinds for 4 s and skips the rest of setState.
    if (screenState == 11) {
      showBanner(PokerCanvas.texts[366], new StringBuffer().append("$").append(smallBlind).append(", $")
          .append(bigBlind).toString());
      PokerCanvas.setDelay(4000);
      return;
    }
    if (screenState == 10) {
      // The slider starts at the smallest raise: the amount to call plus one betStep.
      sliderValue = betTotal - seats[0].roundBet + betStep;
      sliderValue = clampBet(sliderValue);
    }
    if (screenState == 1) {
      // Nothing here; see below.
      menuIndex = 0;
      // Two cards go to every seat in the game at once; the flights in state 1 only animate them.
      for (int i = 0; i != seatCount; i++) {
        if (seats[i].inGame) {
          seats[i].hand.add(deck.deal());
          seats[i].hand.add(deck.deal());
        }
      }
      passCount = 0;
      flightSeat = currentSeat = nextPlayer(dealerSeat);
      focusSeat(currentSeat);
    }
    // State 7 starts the reveals at the first seated seat after the dealer, and that seat's hand
    // becomes the reference hand.
    if (screenState == 7) {
      PokerCanvas.setDelay(1000);
      currentSeat = nextSeated(dealerSeat, dealerSeat);
      focusSeat(currentSeat);
      dealerHand = seats[currentSeat].hand;
      // With exactly two seats left in the hand, the higher bettor takes back the part the other
      // seat could not match: 500 against an all-in of 300 returns 200 from the pot.
      if (liveSeats == 2) {
        // Return the uncalled part of the highest bet.
        int highest = 0;
        int highestSeat = -1;
        for (int i = 0; i != seatCount; i++) {
          if (seats[i].seated && seats[i].roundBet > highest) {
            highest = seats[i].roundBet;
            highestSeat = i;
          }
        }
        for (int i = 0; i != seatCount; i++) {
          if (seats[i].seated && seats[i].roundBet < highest && seats[highestSeat].seated && i != highestSeat
              && seats[highestSeat].roundBet == highest) {
            int refund = highest - seats[i].roundBet;
            seats[highestSeat].chips.chips += refund;
            seats[highestSeat].chips.update();
            pot.chips -= refund;
            pot.update();
            break;
          }
        }
      }
    }
    // State 0 opens a betting round. Before the board it keeps the seat chosen in state 1; later
    // rounds restart at the first seat after the dealer that has chips and clear every round bet.
    if (screenState == 0) {
      bonusCount = 0;
      if (PokerCanvas.gameSpeed == 0) {
        PokerCanvas.setDelay(2000);
      } else if (PokerCanvas.gameSpeed != 1 && midlet.state != 5) {
        if (PokerCanvas.gameSpeed == 2) {
          PokerCanvas.setDelay(800);
        }
      } else {
        PokerCanvas.setDelay(1400);
      }
      if (bettingRound != 0) {
        chipDisplay = 0;
        betTotal = 0;
        currentSeat = nextWithChips(dealerSeat, -1);
        lastSeat = currentSeat;
        betStep = bigBlind;
        for (int i = 0; i != seatCount; i++) {
          seats[i].roundBet = 0;
        }
      } else {
        betStep = bigBlind;
      }
      seats[currentSeat].beginTurn();
      if (currentSeat == 0) {
        buildMenu();
        turnDeadline = System.currentTimeMillis() + 5000L;
      }
      for (int i = 0; i != seatCount; i++) {
        seats[i].chosenAction = -1;
        seats[i].raiseCount = 0;
      }
      focusSeat(currentSeat);
    }
    // Before bettingRound advances, the pot at the close of this round goes into the averages:
    // pots of 300 and 500 give an average of 400.
    if (screenState == 5) {
      seatTotals[bettingRound] += pot.chips;
      seatHands[bettingRound]++;
      seatAverages[bettingRound] = (short) (seatTotals[bettingRound] / seatHands[bettingRound]);
      PokerCanvas.setDelay(500);
      bettingRound++;
      if (bettingRound == 1) {
        for (int i = 0; i != seatCount; i++) {
          if (seats[i].seated) {
            seats[i].flopsSeen++;
          }
        }
      }
    }
    if (screenState == 8) {
      for (int i = 0; i != seatCount; i++) {
        if (seats[i].seated) {
          seats[i].finishedHands++;
        }
      }
      // Finds the winners by walking from the first seated seat after the dealer round to the
      // dealer. A better hand (compare returns 1) restarts the list, and an equal one (0) joins
      // it.
      currentSeat = nextSeated(dealerSeat, -1);
      Hand best = seats[currentSeat].hand;
      winnerSeats = new byte[1];
      winnerSeats[0] = (byte) currentSeat;
      if (liveSeats != 1) {
        do {
          currentSeat = nextSeated(currentSeat, dealerSeat);
          if (currentSeat != dealerSeat || seats[dealerSeat].seated) {
            int result;
            if ((result = seats[currentSeat].hand.compare(best)) == 1) {
              winnerSeats = new byte[1];
              winnerSeats[0] = (byte) currentSeat;
              best = seats[currentSeat].hand;
            } else if (result == 0) {
              byte[] previous = winnerSeats;
              winnerSeats = new byte[winnerSeats.length + 1];
              for (int i = 0; i != previous.length; i++) {
                winnerSeats[i] = previous[i];
              }
              winnerSeats[previous.length] = (byte) currentSeat;
            }
          }
        } while (currentSeat != dealerSeat);
      }
      // Integer share: a pot of 1001 split two ways pays 500 each.
      splitAmount = pot.chips / winnerSeats.length;
      if (winnerSeats.length == 1) {
        winnerSeat = winnerSeats[0];
        currentSeat = winnerSeat;
      } else {
        currentSeat = winnerSeats[0];
      }
      PokerCanvas.setDelay(1000);
      int playerWon = 0;
      for (int i = 0; i != winnerSeats.length; i++) {
        seats[winnerSeats[i]].wins++;
        if (bettingRound >= 1) seats[winnerSeats[i]].wonAfterFlop++;
        if (previousState == 7) {
          seats[winnerSeats[i]].showdownWins++;
        }
        if (winnerSeats[i] == 0) {
          playerWon = 1;
        }
      }
      handCount++;
      // A single winner gets a message here and is paid by state 8; a split goes through state 16.
      if (winnerSeats.length == 1) {
        focusSeat(currentSeat);
        showMessage(new StringBuffer().append(seats[currentSeat].name).append(" ")
            .append(PokerCanvas.texts[246]).append(" ").append(formatMoney(splitAmount)).toString());
        if (playerWon != 0) {
          if (bettingRound >= 1) {
            midlet.insertHighScore(0, seats[0].hand);
          }
          midlet.playSound(5);
          return;
        }
      } else {
        setState(16);
      }
    }
  }

  /**
   * Resets everything for a new hand and returns whether the career blinds just doubled.
   */
  private boolean prepareHand(boolean keepDealer)
  {
    percentValue = 0;
    boolean blindsRaised = false;
    int rounds;
    // Career mode doubles the blinds every seventh hand.
    if (PokerCanvas.gameMode == 0 && PokerCanvas.blindLevel < 7 && (rounds = handCount / 7) > 0
        && rounds * 7 == handCount) {
      // Doubling happens on hands 7, 14 and so on, at most seven times; 10/20 becomes 20/40, with
      // the big blind recomputed as twice the small.
      smallBlind <<= 1;
      bigBlind = smallBlind << 1;
      blindsRaised = true;
      PokerCanvas.blindLevel++;
    }
    deck = new Deck(true);
    deck.shuffle();
    // The dealer button moves on unless keepDealer is set; the next two in-game seats get the
    // blind flags.
    if (!keepDealer) {
      dealerSeat = nextPlayer(dealerSeat);
    }
    currentSeat = nextPlayer(dealerSeat);
    pot.update();
    chipDisplay = pot.chips;
    liveSeats = activeCount;
    bustCount = 0;
    for (int i = 0; i != seatCount; i++) {
      seats[i].hand.reset();
      seats[i].roundBet = 0;
      seats[i].handBet = 0;
      seatMessages[i] = null;
      seatDeadlines[i] = 0L;
      if (seats[i].inGame) {
        seats[i].seated = true;
      }
      seats[i].isSmallBlind = false;
      seats[i].isBigBlind = false;
    }
    seats[currentSeat].isSmallBlind = true;
    int bigBlindSeat = nextPlayer(currentSeat);
    seats[bigBlindSeat].isBigBlind = true;
    dealtCount = 0;
    // Each hand, a fresh board of handLimit - cardsPerHand blank cards replaces the row.
    Card[] board = new Card[handLimit - cardsPerHand];
    for (int i = 0; i != board.length; i++) {
      board[i] = new Card();
    }
    seatRow = new Hand(board, board.length);
    handCards = new Card[0];
    messageY = messageRestY;
    bettingRound = 0;
    return blindsRaised;
  }

  /**
   * Starts a hand. prepareHand runs unless skipPrepare is set; if it raised the blinds, the hand
   * waits in state 11, which calls back with skipPrepare true. Otherwise the hand clock restarts,
   * the random-seat option picks an in-game opponent, and dealing begins in state 1.
   */
  public final void startHand(boolean keepDealer, boolean skipPrepare)
  {
    boolean blindsRaised;
    if (!skipPrepare && (blindsRaised = prepareHand(keepDealer))) {
      setState(11);
      return;
    }
    elapsedBase = 0L;
    elapsedStart = System.currentTimeMillis();
    if (isRandomSeatOn()) {
      do {
        randomSeat = 1 + PokerCanvas.random(seatCount - 1);
      } while (!seats[randomSeat].inGame);
    } else {
      randomSeat = -1;
    }
    setState(1);
  }

  /**
   * Writes the table in the exact order load reads it. The mode block differs between gameMode 1
   * and career mode, so load must run under the same gameMode. Errors are printed and writing
   * stops there.
   */
  public static void save(DataOutputStream stream)
  {
    try {
      stream.writeByte(currentSeat);
      stream.writeByte(dealerSeat);
      stream.writeByte(seatCount);
      stream.writeByte(seatSlots);
      stream.writeByte(activeCount);
      stream.writeByte(bustCount);
      stream.writeShort(handCount);
      stream.writeLong(elapsedTime);
      stream.writeShort(smallBlind);
      stream.writeShort(bigBlind);
      // Mode 1 keeps its background and best chip count; career mode keeps level progress, awards
      // and the avatar bytes.
      if (PokerCanvas.gameMode == 1) {
        stream.writeByte(backgroundIndex);
        stream.writeShort(bestChips);
      } else {
        stream.writeByte(PokerCanvas.blindLevel);
        stream.writeInt(tournamentScore);
        stream.writeInt(totalBank);
        stream.writeBoolean(PokerCanvas.skipIntro);
        stream.writeByte(awards.length);
        for (int i = 0; i != awards.length; i++) {
          stream.writeByte(awards[i]);
        }
        stream.writeByte(PokerCanvas.level);
        stream.writeByte(PokerCanvas.avatarHair);
        stream.writeByte(PokerCanvas.avatarFace);
        stream.writeByte(PokerCanvas.avatarSkin);
        stream.writeByte(PokerCanvas.avatarAccessory);
      }
      for (int i = 0; i != characterCount; i++) {
        stream.writeBoolean(characterUsed[i]);
      }
      pot.save(stream);
      for (int i = 0; i != seatCount; i++) {
        seats[i].save(stream);
      }
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    }
  }

  /**
   * Reads back what save wrote and rebuilds the pot and the seats. loadTables must have run first,
   * because characterCount and the spare playerCharacter slot come from it.
   */
  public static void load(DataInputStream stream)
  {
    try {
      currentSeat = stream.readByte();
      dealerSeat = stream.readByte();
      seatCount = stream.readByte();
      seatSlots = stream.readByte();
      activeCount = stream.readByte();
      bustCount = stream.readByte();
      handCount = stream.readShort();
      elapsedTime = stream.readLong();
      smallBlind = stream.readShort();
      bigBlind = stream.readShort();
      if (PokerCanvas.gameMode == 1) {
        backgroundIndex = stream.readByte();
        bestChips = stream.readShort();
      } else {
        PokerCanvas.blindLevel = stream.readByte();
        tournamentScore = stream.readInt();
        totalBank = stream.readInt();
        PokerCanvas.skipIntro = stream.readBoolean();
        awards = new byte[stream.readByte()];
        for (int i = 0; i != awards.length; i++) {
          awards[i] = stream.readByte();
        }
        PokerCanvas.level = stream.readByte();
        PokerCanvas.avatarHair = stream.readByte();
        PokerCanvas.avatarFace = stream.readByte();
        PokerCanvas.avatarSkin = stream.readByte();
        PokerCanvas.avatarAccessory = stream.readByte();
        // The extra table slot holds the player's own look.
        suitBytes[playerCharacter] = (byte) PokerCanvas.avatarHair;
        rankBytes[playerCharacter] = (byte) PokerCanvas.avatarFace;
        chipBytes[playerCharacter] = (byte) PokerCanvas.avatarSkin;
        flagBytes[playerCharacter] = (byte) PokerCanvas.avatarAccessory;
      }
      characterUsed = new boolean[characterCount];
      for (int i = 0; i != characterCount; i++) {
        characterUsed[i] = stream.readBoolean();
      }
      pot = new Layout();
      pot.load(stream);
      // Seat objects are created empty and filled from the stream, and the player's name is taken
      // from seat 0.
      seats = new PlayerStats[seatCount];
      for (int i = 0; i != seatCount; i++) {
        seats[i] = new PlayerStats();
        seats[i].load(stream);
      }
      PokerCanvas.currentPlayerName = seats[0].name;
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    }
  }

  /**
   * Draws one seat's character (body, chip stack, head and badge), then its dealer button, face-up
   * cards, highlight and label; offsetX is the view's left edge, which turns table x into screen
   * x. The last seat is drawn mirrored from the second image set, whose arrays start at index 18
   * for body and head and at 6 for chip frame and badge.
   */
  public static void drawSeat(Graphics graphics, int seat, int offsetX)
  {
    PlayerStats stats;
    if (PokerCanvas.menu == 27) {
      stats = PokerCanvas.infoPlayer;
    } else if (!(stats = seats[seat]).inGame && seat != 0) {
      if (PokerCanvas.gameMode == 0) {
        if (screenState != 13) {
          return;
        }
        if (screenState == 13 && !characterUsed[stats.characterId]) {
          return;
        }
      } else if (screenState == 12 && stepIndex == 0 && seat == targetSeat) {
        return;
      }
    }
    int character = stats.characterId;
    int x = stats.screenX;
    int y = stats.screenY;
    int sprite;
    // The player's characterId indexes the appearance arrays directly; opponents go through
    // rankTable.
    if (seat == 0) {
      sprite = character;
    } else {
      sprite = rankTable[character];
    }
    int isEnd = seat != 1 && seat != seatCount - 1 ? 0 : 1;
    byte body = rankBytes[sprite];
    byte head = suitBytes[sprite];
    int chipFrame = chipBytes[sprite];
    byte badge = flagBytes[sprite];
    // The pose is body / 6 and selects the offset row. In the menu 27 view, pose 3 is drawn as an
    // end seat, shifted left by frameWidth and up by 20.
    int pose = body / 6;
    int mirrored = seat == seatCount - 1 ? 1 : 0;
    if (PokerCanvas.menu == 27) {
      mirrored = 0;
      if ((isEnd = pose == 3 ? 1 : 0) != 0) {
        x = x - frameWidth - 0;
        y -= 20;
      }
    }
    // Winning pose, for the state 8 winner while the view is not moving or for the player in state
    // 15 once centred. Chip frames 0-1, 2-3, 4-5 and above map to 8, 9, 10 and 11, and a mirrored
    // seat uses the last overlay instead.
    if (screenState == 8 && winnerSeat == seat && scrollPhase != 0
        || screenState == 15 && scrollTarget == seats[0].screenX) {
      if (mirrored != 0) {
        chipFrame = 6 + (overlayImages.length - 1);
      } else if (chipFrame < 2) {
        chipFrame = 8;
      } else if (chipFrame < 4) {
        chipFrame = 9;
      } else if (chipFrame < 6) {
        chipFrame = 10;
      } else {
        chipFrame = 11;
      }
    }
    if (mirrored != 0) {
      int drawX = x - offsetX - cardOffsetX[pose];
      int drawY = y - cardOffsetY[pose];
      int extraX = 0;
      int extraY = 0;
      graphics.drawImage(rankImages[body - 18], drawX, drawY, 40);
      graphics.drawImage(overlayImages[chipFrame - 6], drawX - chipOffsetX[pose], drawY + chipOffsetY[pose], 24);
      int headX = drawX - backOffsetX[pose];
      int headY = drawY + backOffsetY[pose];
      graphics.drawImage(seatFlagTable[head - 18], headX, headY, 33);
      if (badge > -1) {
        int extra = 0;
        int badgeX = headX - badgeOffsetX[badge];
        int badgeY = headY + badgeOffsetY[badge];
        graphics.drawImage(chipImages[badge - 6], badgeX, badgeY - 1, 40);
      }
    } else {
      int drawX = x - offsetX + cardOffsetX[pose];
      int drawY = y - cardOffsetY[pose];
      graphics.drawImage(cardImages[body], drawX, drawY, 36);
      graphics.drawImage(doubleFlag[chipFrame], drawX + chipOffsetX[pose], drawY + chipOffsetY[pose], 20);
      int headX = drawX + backOffsetX[pose];
      int headY = drawY + backOffsetY[pose];
      graphics.drawImage(backImages[head], headX, headY, 33);
      if (badge > -1) {
        int badgeX = headX + badgeOffsetX[badge];
        int badgeY = headY + badgeOffsetY[badge];
        graphics.drawImage(splitFlag[badge], badgeX, badgeY - 1, 36);
      }
    }
    // End seats show their cards and label 39 pixels lower and 22 pixels toward the table centre.
    if (isEnd != 0) {
      y += 39;
      if (mirrored != 0) {
        x -= 22;
      } else {
        x += 22;
      }
    }
    if (screenState != 4 && screenState != 15) {
      if (!stats.inGame) {
        return;
      }
      if (seat == dealerSeat) {
        graphics.drawImage(PokerCanvas.dealerButtonImage, x - offsetX - 30, y + 14, 20);
      }
      Card first;
      // Hole cards show face up during showdown and payout; in payout, the current seat's cards
      // blink off on animPhase 0 during steps 0 and 1.
      if ((screenState == 7 || screenState == 8) && (first = stats.hand.getCard(0)) != null && first.faceUp
          && (screenState == 7 || animPhase > 0 || screenState == 8 && (currentSeat != seat || stepIndex > 1))) {
        stats.hand.draw(graphics, x - 25 - offsetX, y - 19, true, true);
      }
      int highlight = 0;
      if (screenState == 8 && currentSeat != seat) {
        for (int i = 0; i != winnerSeats.length; i++) {
          if (winnerSeats[i] == seat) {
            highlight = 1;
            break;
          }
        }
      }
      // The acting seat is highlighted while it bets, deals or reveals; in payout the other
      // winners are highlighted too.
      if ((currentSeat == seat || highlight != 0) && (screenState == 10 || screenState == 0 && stepIndex != 1
          || screenState == 1 || screenState == 7 && stepIndex < 2)) {
        highlight = 1;
      }
      if (highlight != 0) {
        graphics.drawImage(PokerCanvas.highlightImage, x - offsetX, y + 2, 17);
      }
      String text;
      if (!stats.inGame) {
        text = PokerCanvas.texts[204];
      } else if (!stats.seated && seat != 0 && stats.lastAction != 5) {
        text = PokerCanvas.texts[186];
      } else if (seatDeadlines[seat] > System.currentTimeMillis()) {
        text = seatMessages[seat];
      } else {
        text = formatMoney(stats.chips.chips);
      }
      // Labels are left out for seats still in the hand at showdown and payout, where their cards
      // show instead.
      if (!stats.seated || screenState != 7 && screenState != 8) {
        int color = 5789784;
        int anchor = 17;
        int textX = x - offsetX;
        if (isEnd != 0) {
          // Keep the label of an end seat inside the table.
          int halfWidth = PokerCanvas.mainFont.stringWidth(text) >> 1;
          // Anchor 20 left-aligns the text at x 1, and anchor 24 right-aligns it at tableWidth -
          // 1.
          if (x - halfWidth <= 0) {
            textX = 1 - offsetX;
            anchor = 20;
          } else if (x + halfWidth >= tableWidth) {
            textX = tableWidth - 1 - offsetX;
            anchor = 24;
          }
        }
        drawLabel(graphics, text, textX, y - 8, color, anchor);
      }
      return;
    }
  }

  /**
   * Draws one 9x9 box per opponent, 18 pixels apart, coloured by whether the seat is still in the
   * hand, with an extra 9-pixel gap after seats 3 and 6 on the ten-seat table. The row is centred:
   * for 10 slots it is 2 * 9 + 9 * 9 + 8 * 9 = 171 wide, so it starts 85 pixels left of centre.
   */
  private static void drawSeatStatus(Graphics graphics)
  {
    if (screenState != 7 && screenState != 1 && screenState != 12 && screenState != 13) {
      int gap = 0;
      if (seatSlots == 10) {
        gap = 9;
      }
      if (PokerCanvas.topBarImage != null) {
        graphics.drawImage(PokerCanvas.topBarImage, PokerCanvas.halfWidth, 0, 17);
      }
      int boxX = PokerCanvas.halfWidth - ((gap << 1) + (seatSlots - 1) * 9 + (seatSlots - 2) * 9 >> 1);
      for (int i = 1; i != seatSlots; i++) {
        int color;
        if (seats[i].seated) {
          color = 16777215;
        } else {
          color = 16203583;
        }
        graphics.setColor(color);
        graphics.fillRect(boxX, 7, 9, 9);
        boxX += 18;
        if (i == 3 || i == 6) {
          boxX += gap;
        }
      }
      return;
    }
  }

  /**
   * Draws text centred on x for anchor 17, right-aligned for 24, and left-aligned otherwise. It is
   * skipped when wholly off screen, and a colour other than -1 first fills a box one pixel larger
   * on each side.
   */
  private static void drawLabel(Graphics graphics, String text, int x, int y, int color, int anchor)
  {
    int width = PokerCanvas.mainFont.stringWidth(text);
    if (anchor == 17) {
      x -= width >> 1;
    } else if (anchor == 24) {
      x -= width;
    }
    if (x < PokerCanvas.screenWidth && x + width > 0) {
      if (color != -1) {
        graphics.setColor(color);
        graphics.fillRect(x - 1, y - 1, width + 2, PokerCanvas.fontHeight + 2);
      }
      PokerCanvas.mainFont.drawString(graphics, text, x, y, 20);
      return;
    }
  }

  /**
   * Draws the table scene for the current view: the parallax background, the table frame tiles at
   * y 138 with end pieces when a table end is in view, the seats near the view, then the board and
   * the pot label.
   */
  private static void drawTable(Graphics graphics, int scrollX)
  {
    int leftEdge = 0;
    int rightEdge = 0;
    int edgeX;
    // The left end piece shows while viewLeft is within 23 + frameWidth of the table start, the
    // right one while viewRight passes tableRight - frameWidth; edgeX is the screen x of the
    // visible piece.
    if (viewLeft < 23 + frameWidth) {
      leftEdge = 1;
      edgeX = -(frameWidth - (23 + frameWidth - viewLeft));
      if (viewRight > tableRight - frameWidth) {
        rightEdge = 1;
      }
    } else if (viewRight > tableRight - frameWidth) {
      rightEdge = 1;
      edgeX = PokerCanvas.screenWidth - (frameWidth - (tableRight - viewRight));
    } else {
      edgeX = 0;
    }
    if (backgroundIndex > -1) {
      graphics.drawImage(PokerCanvas.backgrounds[backgroundIndex], viewLeft * backgroundOffset / scrollRange, -30, 20);
    } else {
      graphics.setColor(2823256);
      graphics.fillRect(0, 0, PokerCanvas.screenWidth, PokerCanvas.screenHeight);
    }
    if (leftEdge != 0 && rightEdge != 0) {
      graphics.drawImage(PokerCanvas.frameLeft, edgeX, 138, 20);
      int tileX = edgeX + (-1 + frameWidth + tileWidth);
      int endX = PokerCanvas.screenWidth - (viewRight - (tableRight - frameWidth));
      for (; tileX < endX; tileX += tileWidth) {
        graphics.drawImage(PokerCanvas.frameFill, tileX, 138, 24);
      }
      graphics.drawImage(PokerCanvas.frameFill, endX, 138, 24);
      graphics.drawImage(PokerCanvas.frameRight, endX, 138, 20);
    } else if (rightEdge != 0) {
      graphics.drawImage(PokerCanvas.frameRight, edgeX, 138, 20);
      for (; edgeX > 0; edgeX -= tileWidth) {
        graphics.drawImage(PokerCanvas.frameFill, edgeX, 138, 24);
      }
    } else {
      if (leftEdge != 0) {
        graphics.drawImage(PokerCanvas.frameLeft, edgeX, 138, 20);
        edgeX += -1 + frameWidth;
      }
      for (; edgeX < PokerCanvas.screenWidth; edgeX += tileWidth) {
        graphics.drawImage(PokerCanvas.frameFill, edgeX, 138, 20);
      }
    }
    // In state 15 on the six-seat table, the centre shows the player's name between two images,
    // and only the player's seat is drawn.
    if (seatCount < 10 && screenState == 15) {
      int middleX = (tableWidth >> 1) - viewLeft;
      int middleY = 165 + (PokerCanvas.labelImage.getHeight() >> 1);
      PokerCanvas.largeFont.drawString(graphics, PokerCanvas.currentPlayerName, middleX, middleY, 3);
      if (PokerCanvas.playerPortraitImage != null) {
        graphics.drawImage(PokerCanvas.playerPortraitImage, middleX - PokerCanvas.screenWidth * 3 / 10, middleY,
            3);
      } else {
        graphics.drawImage(PokerCanvas.iconImages[2], middleX - PokerCanvas.screenWidth * 3 / 10, middleY, 3);
      }
      graphics.drawImage(PokerCanvas.iconImages[2], middleX + PokerCanvas.screenWidth * 3 / 10, middleY, 3);
    }
    // During dealing, the flying card and the deck at table centre are drawn.
    if (screenState == 1) {
      if (passCount < 2 && stepIndex > 0) {
        graphics.drawImage(PokerCanvas.cardFlightFrames[flightFrame], flightX - viewLeft, flightY, 17);
      }
      graphics.drawImage(PokerCanvas.cardFlightFrames[PokerCanvas.cardFlightFrames.length >> 1],
          (tableWidth >> 1) - viewLeft, tableSlot - 44, 17);
    } else if (screenState == 15) {
      drawSeat(graphics, 0, viewLeft);
      return;
    }
    int previousX = -1;
    int nextX = -1;
    for (int seat = 1; seat < seatCount; seat++) {
      int x;
      // Skip seats whose neighbours are off screen as well.
      if ((x = seatX(seat)) < viewLeft || x > viewRight) {
        if (seat > 1) {
          previousX = seatX(seat - 1);
        }
        if (seat < seatCount - 1) {
          nextX = seatX(seat + 1);
        }
        // Seats are in x order, so the loop stops at the first seat past the right edge whose left
        // neighbour is also past it.
        if (x > viewRight) {
          if (previousX >= viewRight) {
            break;
          }
        } else if (x < viewLeft && nextX <= viewLeft) {
          continue;
        }
      }
      drawSeat(graphics, seat, viewLeft);
    }
    if (screenState != 11 && screenState != 13 && screenState != 12) {
      // The 129-pixel board is centred on screen, but clamped to stay at least 23 plus two thirds
      // of frameWidth inside each table end.
      int boardX = viewLeft + cardSpacing;
      int margin = 23 + frameWidth * 2 / 3;
      int drawX;
      if (boardX < margin) {
        drawX = margin - viewLeft;
      } else if (boardX + 129 > tableWidth - margin) {
        int shiftedX;
        drawX = (shiftedX = boardX - (boardX + 129 - (tableWidth - margin))) - viewLeft;
      } else {
        drawX = cardSpacing;
      }
      int boardRight = seatRow.draw(graphics, drawX, 173, true, false);
      int anchor;
      // With the board face down the pot label is centred. Otherwise it is right-aligned just left
      // of the board, or left-aligned after the board's right edge when it would otherwise fall in
      // the left quarter of the screen.
      if (!seatRow.getCard(0).faceUp) {
        drawX = PokerCanvas.halfWidth;
        anchor = 17;
      } else {
        drawX -= 2;
        if (drawX < PokerCanvas.screenWidth >> 2) {
          drawX = boardRight + 2;
          anchor = 20;
        } else {
          anchor = 24;
        }
      }
      if (pot.chips > 0) {
        drawLabel(graphics, formatMoney(pot.chips), drawX, 185, -1, anchor);
      }
    }
  }

  /**
   * Draws and advances every spark. Each frame a spark is drawn as a short vertical or horizontal
   * dash, or on about one roll in five as a white cross, which makes it twinkle. In state 15
   * sparks reset only below y 138, on a 35% roll or past five sixths of the height. Otherwise a
   * 10% roll, or reaching 40 pixels above the bottom, resets them. All other sparks fall 15
   * pixels.
   */
  public final void drawSparks(Graphics graphics)
  {
    int limit;
    if (screenState == 15) {
      limit = PokerCanvas.screenHeight * 5 / 6;
    } else {
      limit = PokerCanvas.screenHeight - 40;
    }
    for (int i = 0; i != sparkX.length; i++) {
      graphics.setColor(sparkColor[i]);
      int roll;
      if ((roll = PokerCanvas.random(100)) < 50) {
        graphics.fillRect(sparkX[i], sparkY[i] - 1, 1, 3);
      } else if (roll > 80) {
        graphics.setColor(16777215);
        graphics.fillRect(sparkX[i] + 0, sparkY[i] - 2, 1, 5);
        graphics.fillRect(sparkX[i] + 0 - 2, sparkY[i], 5, 1);
      } else {
        graphics.fillRect(sparkX[i] - 1, sparkY[i], 3, 1);
      }
      int falling = 1;
      if (screenState == 15) {
        if (sparkY[i] > 138 && (PokerCanvas.random(100) < 35 || sparkY[i] >= limit)) {
          resetSpark(i);
          falling = 0;
        }
      } else if (PokerCanvas.random(100) < 10 || sparkY[i] >= limit) {
        resetSpark(i);
        falling = 0;
      }
      if (falling != 0) {
        sparkY[i] += 15;
      }
    }
  }

  /**
   * Draws the current state. States 15 and 14 use full-screen scenes. Every other state draws the
   * table, the player's chips and timer, one top bar (banner first, then seat boxes, then the info
   * line), the player's hand and the bottom controls.
   */
  public final void paint(Graphics graphics)
  {
    if (screenState == 15) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, PokerCanvas.screenWidth, PokerCanvas.screenHeight);
      drawTable(graphics, scrollTarget);
      if (stepIndex != 0) {
        drawSparks(graphics);
        graphics.drawImage(PokerCanvas.softKeys[0], PokerCanvas.screenWidth - 2, softKeyY, 40);
      }
      return;
    }
    if (screenState == 14) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, PokerCanvas.screenWidth, PokerCanvas.screenHeight);
      // Step 8 tiles slides leftward from slideX along the top and rightward from slideX2 along
      // the bottom, each index stepping by 2 as in runState, behind a white panel with two lines
      // of text.
      if (stepIndex == 8) {
        int topX = slideX;
        int topIndex = leftIndex;
        do {
          graphics.drawImage(PokerCanvas.slideImages[topIndex], topX, 0, 20);
          topX -= seatSpacing;
          topIndex -= 2;
          if (topIndex < 0) {
            topIndex = 5;
          }
        } while (topX + seatSpacing > 0);
        int bottomX = slideX2;
        int bottomIndex = rightIndex;
        do {
          graphics.drawImage(PokerCanvas.slideImages[bottomIndex], bottomX, PokerCanvas.screenHeight, 36);
          bottomX += seatSpacing;
          bottomIndex += 2;
          if (bottomIndex > 5) {
            bottomIndex = 0;
          }
        } while (bottomX < PokerCanvas.screenWidth);
        int middleY = PokerCanvas.halfHeight;
        int spacing = 0;
        graphics.setColor(16777215);
        graphics.fillRect(0, panelOffset, PokerCanvas.screenWidth, PokerCanvas.screenHeight - (panelOffset << 1));
        PokerCanvas.largeFont.drawString(graphics, PokerCanvas.largeTexts[42], PokerCanvas.halfWidth, middleY - 3, 33);
        PokerCanvas.largeFont.drawString(graphics, PokerCanvas.largeTexts[43], PokerCanvas.halfWidth, middleY, 17);
        return;
      }
      // Steps 0-1 show the previous level's portrait, with its banner at step 1. Step 3 shows the
      // title. Steps 4 and up show the new slide moving in, then its texts and its portrait.
      if (stepIndex < 2) {
        int top = panelOffset;
        int portraitX;
        int textX;
        if (widthFlags[leftIndex]) {
          portraitX = 0;
          textX = PokerCanvas.screenWidth - 170;
        } else {
          if (PokerCanvas.portraitImages != null) {
            portraitX = PokerCanvas.screenWidth - PokerCanvas.portraitImages[leftIndex].getWidth();
          } else {
            portraitX = 0;
          }
          textX = 6;
        }
        graphics.drawImage(PokerCanvas.portraitImages[leftIndex], portraitX, top, 36);
        if (stepIndex == 1) {
          leftBanner.draw(graphics, textX, 6);
        }
      } else if (stepIndex == 3) {
        titleBanner.draw(graphics, 6, 6);
        if (PokerCanvas.tournamentLost) {
          graphics.drawImage(PokerCanvas.softKeys[0], PokerCanvas.screenWidth - 0, PokerCanvas.screenHeight,
              40);
        }
      } else {
        graphics.drawImage(PokerCanvas.slideImages[rightIndex], slideX, 0, 20);
        int spacing = 0;
        int top = panelOffset;
        int bottom = PokerCanvas.screenHeight - (panelOffset + 0);
        if (stepIndex > 4) {
          graphics.setColor(16777215);
          graphics.fillRect(0, top, PokerCanvas.screenWidth, bottom - top);
          int padding = 0;
          String title;
          if (PokerCanvas.level < 4) {
            title = new StringBuffer().append(PokerCanvas.largeTexts[41]).append(" ").append(PokerCanvas.level + 1)
                .toString();
          } else if (PokerCanvas.level == 4) {
            title = PokerCanvas.largeTexts[39];
          } else {
            title = PokerCanvas.largeTexts[40];
          }
          int middleY = top + (bottom - top >> 1) + 1;
          PokerCanvas.largeFont.drawString(graphics, title, PokerCanvas.halfWidth, middleY - 3, 33);
          PokerCanvas.largeFont.drawString(graphics, PokerCanvas.largeTexts[32 + PokerCanvas.level],
              PokerCanvas.halfWidth, middleY, 17);
        }
        if (stepIndex > 5) {
          int portraitX;
          int textX;
          if (widthFlags[rightIndex]) {
            portraitX = 0;
            textX = PokerCanvas.screenWidth - 170;
          } else {
            portraitX = PokerCanvas.screenWidth - PokerCanvas.portraitImages[rightIndex].getWidth();
            textX = 6;
          }
          graphics.drawImage(PokerCanvas.portraitImages[rightIndex], portraitX, PokerCanvas.screenHeight, 36);
          rightBanner.draw(graphics, textX, bottom + 6);
        }
        // The back key is hidden past level 5, and after level 4 when the player did not finish
        // first.
        if (stepIndex == 7) {
          int showBack = 1;
          if (PokerCanvas.level >= 4) {
            if (PokerCanvas.level > 5) {
              showBack = 0;
            } else if (PokerCanvas.level == 4 && finishPosition > 1) {
              showBack = 0;
            }
          }
          int margin = 0;
          if (showBack != 0) {
            graphics.drawImage(PokerCanvas.softKeys[2], 0, PokerCanvas.screenHeight - 0, 36);
          }
        }
      }
      if (stepIndex == 7 || stepIndex == 1 || stepIndex == 3) {
        graphics.drawImage(PokerCanvas.softKeys[0], PokerCanvas.screenWidth - 0, PokerCanvas.screenHeight - 0,
            40);
      }
      return;
    }
    if (screenState == 1 && !PokerCanvas.hasSettings) {
      return;
    }
    int showDealBanner = screenState == 13 && stepIndex == 1 ? 1 : 0;
    graphics.setColor(0);
    graphics.fillRect(0, 0, PokerCanvas.screenWidth, PokerCanvas.screenHeight);
    drawTable(graphics, scrollTarget);
    int panelColor = 4726153;
    drawLabel(graphics, formatMoney(seats[0].chips.chips), 8, hudTop, panelColor, 20);
    seats[0].chips.draw(graphics, false, moneyY, buttonY, true);
    if (isTimerOn() && (screenState == 0 || screenState == 10) && currentSeat == 0) {
      // Seconds left plus one, so the final part-second reads 1 rather than 0: 3400 ms shows 4.
      int seconds = (int) (turnDeadline - System.currentTimeMillis()) / 1000;
      if (++seconds < 0) {
        seconds = 0;
      }
      drawLabel(graphics, new StringBuffer().append(PokerCanvas.texts[260]).append(" ").append(seconds).toString(),
          8, hintTop, panelColor, 20);
    }
    if (bannerVisible) {
      drawBanner(graphics);
    } else if (showSeatStatus) {
      drawSeatStatus(graphics);
    } else if (infoMode > 0) {
      drawInfoBar(graphics);
    }
    if (dealerSeat == 0) {
      graphics.drawImage(PokerCanvas.dealerButtonImage, 74, seatTop, 20);
    }
    // A folded player's hand slides back down 7 pixels a frame until it reaches messageRestY.
    if (seats[0].seated) {
      if (messageY < messageRestY) {
        seats[0].hand.draw(graphics, 90, messageY, true, true);
        graphics.drawImage(PokerCanvas.handOverlayImage, 133, messageY + 10, 20);
      }
    } else if (messageY < messageRestY) {
      messageY += 7;
      seats[0].hand.draw(graphics, 90, messageY, true, true);
      graphics.drawImage(PokerCanvas.handOverlayImage, 133, messageY + 10, 20);
    }
    if (PokerCanvas.footerBar != null) {
      graphics.drawImage(PokerCanvas.footerBar, PokerCanvas.halfWidth, PokerCanvas.screenHeight, 33);
    }
    // On the player's turn, the selected action is drawn with arrows on each side the cursor can
    // still move to. The slider shows an arrow only where clampBet would change the value.
    if (screenState == 0 && currentSeat == 0) {
      int hasLeft = 0;
      int hasRight = 0;
      PokerCanvas.mainFont.drawString(graphics, menuItems[menuIndex], PokerCanvas.halfWidth, chipTextY, 17);
      int halfWidth = PokerCanvas.mainFont.stringWidth(menuItems[menuIndex]) >> 1;
      if (menuIndex > 0) {
        hasLeft = 1;
      }
      if (menuIndex < menuItems.length - 1 && menuItems[menuIndex + 1] != null) {
        hasRight = 1;
      }
      int arrowWidth = PokerCanvas.arrowLeft.getWidth();
      if (hasLeft != 0) {
        graphics.drawImage(PokerCanvas.arrowLeft, PokerCanvas.halfWidth - (halfWidth + arrowWidth), buttonRowY,
            24);
      }
      if (hasRight != 0) {
        graphics.drawImage(PokerCanvas.arrowRight, PokerCanvas.halfWidth + (halfWidth + arrowWidth), buttonRowY,
            20);
      }
    } else if (screenState == 10) {
      int hasLeft = 0;
      int hasRight = 0;
      String text = formatMoney(sliderValue);
      PokerCanvas.mainFont.drawString(graphics, text, PokerCanvas.halfWidth, chipTextY, 17);
      int halfWidth = PokerCanvas.mainFont.stringWidth(text) >> 1;
      if (clampBet(sliderValue - betStep) < sliderValue) {
        hasLeft = 1;
      }
      if (clampBet(sliderValue + betStep) > sliderValue) {
        hasRight = 1;
      }
      int arrowWidth = PokerCanvas.arrowLeft.getWidth();
      graphics.setColor(0);
      graphics.fillRect(0, PokerCanvas.screenHeight - 5, 12, 5);
      graphics.fillRect(PokerCanvas.screenWidth - 12, PokerCanvas.screenHeight - 5, 12, 5);
      graphics.drawImage(PokerCanvas.softKeys[2], 1, tableBottomY, 36);
      graphics.drawImage(PokerCanvas.softKeys[0], PokerCanvas.screenWidth - 1, tableBottomY, 40);
      if (hasLeft != 0) {
        graphics.drawImage(PokerCanvas.arrowLeft, PokerCanvas.halfWidth - (halfWidth + arrowWidth), buttonRowY,
            24);
      }
      if (hasRight != 0) {
        graphics.drawImage(PokerCanvas.arrowRight, PokerCanvas.halfWidth + (halfWidth + arrowWidth), buttonRowY,
            20);
      }
    } else if (midlet.state != 5) {
      PokerCanvas.mainFont.drawString(graphics, PokerCanvas.texts[42], PokerCanvas.screenWidth - 20, chipTextY, 24);
      if (!seats[0].seated && (screenState == 0 || screenState == 5)) {
        PokerCanvas.mainFont.drawString(graphics, PokerCanvas.texts[250], 20, chipTextY, 20);
      }
    }
    if (showDealBanner != 0) {
      dealBanner.draw(graphics, 4, 4, 0);
    }
  }
}
