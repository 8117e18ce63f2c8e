/*
 * Keeps one seat's state at the table: name, character, screen position, chip pile, two-card hand,
 * this round's and this hand's bets, and running counts of each kind of action. beginTurn fills
 * the shared availableActions for whoever acts. decide then takes either the menu choice (seat 0)
 * or an action worked out from hand scores, character style and tier. It moves the chips with pay,
 * counts the action and passes it to GameScreen.applyAction.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PlayerStats
{
  // Action codes: 0 raise, 1 check, 2 fold, 3 call, 4 bet, 6 none.
  public static byte[] availableActions = new byte[3];
  /**
   * decide reads the slider amount from this screen, so it has to be set before any decide call.
   */
  public static GameScreen game;

  public String name;
  public int characterId;
  public int screenX;
  public int screenY;
  public Layout chips = new Layout();
  public Hand hand = new Hand(2);
  public boolean inGame;
  public boolean seated;
  public boolean isSmallBlind;
  public boolean isBigBlind;
  public boolean revealsHand;
  public boolean revealsSameRank;
  public boolean animated = true;
  /**
   * roundBet is what this seat has put in during the current betting round and is weighed against
   * GameScreen.betTotal to get the call; handBet sums the whole hand, blinds included.
   */
  public int roundBet;
  public int handBet;
  public int lastAction;
  /**
   * decide starts from this action; for seat 0 it stands, while an opponent's computed action
   * replaces it.
   */
  public int chosenAction = -1;
  /**
   * Bets and raises made this round; beginTurn removes the raise from the third one on, and an
   * opponent raises only while this is at most style / 2.
   */
  public int raiseCount;
  public long handScore;
  public long potentialScore;
  public int wins;
  public int showdownWins;
  public int finishedHands;
  public int flopsSeen;
  public int wonAfterFlop;
  public int actions;
  public int checks;
  public int bets;
  public int raises;
  public int calls;
  public int folds;
  public int allIns;
  public int blinds;
  public int endedPreflop;
  public int endedFlop;
  public int endedTurn;
  public int endedRiver;

  public PlayerStats()
  {
  }

  public PlayerStats(int character, int type, int x, int y)
  {
    // Opponent names are texts from 275 on, indexed by character.
    this(PokerCanvas.texts[275 + character], type, character, x, y);
    // Style 3 shows every hand at the showdown, styles 1-3 a hand of the same rank as the best.
    int style = style();
    revealsHand = style == 3;
    revealsSameRank = style > 0;
  }

  public PlayerStats(String name, int type, int character, int x, int y)
  {
    this.name = name;
    characterId = character;
    screenX = x;
    screenY = y;
    inGame = true;
  }

  public void setCharacter(int character)
  {
    characterId = character;
  }

  /** the character's style from /pd: 0 tight and passive, 1 careful, 2 loose, 3 loose and aggressive */
  private int style()
  {
    return GameScreen.suitTable[characterId] & 3;
  }

  public void beginTurn()
  {
    // Example: betTotal 200 and roundBet 50 give toCall 150, so slot 1 is call (3) and slot 2
    // raise (0).
    int toCall = GameScreen.betTotal - roundBet;
    availableActions[0] = 2;
    availableActions[1] = (byte) (toCall > 0 ? 3 : 1);
    availableActions[2] = (byte) (GameScreen.betTotal > 0 ? 0 : 4);
    // no raise when calling takes every chip, nor after three raises of its own in a round
    if (toCall >= chips.chips || raiseCount > 2) {
      availableActions[2] = 6;
    }
  }

  public int postBlind(int amount)
  {
    // A short stack posts what it has; the amount actually posted is returned so the caller adds
    // that, not the full blind, to the pot.
    if (amount > chips.chips) {
      amount = chips.chips;
    }
    pay(amount);
    blinds++;
    actions++;
    return amount;
  }

  private void pay(int amount)
  {
    chips.chips -= amount;
    // update splits the new total into chip denominations for drawing.
    chips.update();
    roundBet += amount;
    handBet += amount;
  }

  /** Fixed limit: the call plus one small bet (the big blind) before the turn, one big bet (twice it) after. */
  public int maxBet()
  {
    return GameScreen.betTotal - roundBet + (GameScreen.bettingRound < 2 ? GameScreen.bigBlind
        : GameScreen.bigBlind << 1);
  }

  public void decide(int seat)
  {
    beginTurn();
    int toCall = GameScreen.betTotal - roundBet;
    int pot = GameScreen.pot.chips;
    int action = chosenAction;
    // amount: all the chips put in now, the call part included
    int amount = game.sliderValue;
    if (seat != 0) {
      // strength: this hand's share of the live seats' scores, 100 = an average hand
      long sum = 1;
      long sumPotential = 1;
      int live = 0;
      for (int i = 0; i != GameScreen.seatCount; i++) {
        PlayerStats other = GameScreen.seats[i];
        if (other.seated) {
          sum += other.handScore;
          sumPotential += other.potentialScore;
          live++;
        }
      }
      // Example: three live seats scoring 300, 200 and 100 give sum 601, so the 300 hand gets 300
      // * 100 * 3 / 601 = 149.
      int strength = (int) (handScore * 100 * live / sum);
      if (GameScreen.bettingRound > 0) {
        // From the flop on, the strength is the mean of the current and the potential share; the
        // shift applies to the whole sum because + binds tighter than >>.
        strength = strength + (int) (potentialScore * 100 * live / sumPotential) >> 1;
      }
      // lower tiers misjudge more
      int spread = (3 - GameScreen.tierOf(characterId)) * 20;
      // Example: tier 0 gives spread 60, so the noise is random(61) - 30.
      strength += PokerCanvas.random(spread + 1) - (spread >> 1);
      int style = style();
      // looser styles need less; a dear call (pot odds, share of the stack) needs more
      int need = 60 - style * 12 + toCall * 100 / (pot + toCall + 1) + toCall * 40 / (chips.chips + 1);
      int raiseNeed = 150 - style * 15;
      if (availableActions[2] != 6 && raiseCount <= style >> 1
          && (strength >= raiseNeed || PokerCanvas.random(100) < style * 4)) {
        action = availableActions[2];
        // A raise is the call plus one to style + 1 bet steps; a strength more than 60 above
        // raiseNeed adds half the pot.
        amount = toCall + GameScreen.betStep * (1 + PokerCanvas.random(1 + style));
        if (strength > raiseNeed + 60) {
          amount += pot >> 1;
        }
      } else if (toCall == 0) {
        action = 1;
      } else if (strength >= need) {
        action = 3;
      } else {
        action = 2;
      }
    }
    actions++;
    if (action == 2) {
      folds++;
      if (GameScreen.bettingRound == 0) {
        endedPreflop++;
      } else if (GameScreen.bettingRound == 1) {
        endedFlop++;
      } else if (GameScreen.bettingRound == 2) {
        endedTurn++;
      } else {
        endedRiver++;
      }
      GameScreen.applyAction(2, 0);
      return;
    }
    if (action == 1) {
      checks++;
      GameScreen.applyAction(1, 0);
      return;
    }
    // A bet or raise no larger than the call is turned into a plain call.
    if (action == 3 || amount <= toCall) {
      action = 3;
      amount = toCall;
    }
    // The amount is capped at the stack; a payment that empties it counts as an all-in rather than
    // a call, bet or raise.
    if (amount > chips.chips) {
      amount = chips.chips;
    }
    pay(amount);
    if (chips.chips == 0) {
      allIns++;
    } else if (action == 3) {
      calls++;
    } else if (action == 4) {
      bets++;
    } else {
      raises++;
    }
    if (action != 3) {
      raiseCount++;
    }
    // For a raise the call part goes straight into the pot and the display, so only the part above
    // the call is passed on to applyAction.
    if (action == 0) {
      GameScreen.pot.setChips(pot + toCall);
      GameScreen.chipDisplay += toCall;
      amount -= toCall;
    }
    GameScreen.applyAction(action, amount);
  }

  public void save(DataOutputStream out) throws IOException
  {
    out.writeUTF(name);
    out.writeByte(characterId);
    out.writeShort(screenX);
    out.writeShort(screenY);
    chips.save(out);
    out.writeBoolean(inGame);
    out.writeBoolean(seated);
    out.writeBoolean(revealsHand);
    out.writeBoolean(revealsSameRank);
    // The counters go out in this fixed order, and load reads them back in the same order.
    int[] counts = { wins, showdownWins, finishedHands, flopsSeen, wonAfterFlop, actions, checks, bets, raises,
        calls, folds, allIns, blinds, endedPreflop, endedFlop, endedTurn, endedRiver };
    for (int i = 0; i != counts.length; i++) {
      out.writeInt(counts[i]);
    }
  }

  public void load(DataInputStream in) throws IOException
  {
    name = in.readUTF();
    characterId = in.readByte();
    screenX = in.readShort();
    screenY = in.readShort();
    chips.load(in);
    inGame = in.readBoolean();
    seated = in.readBoolean();
    revealsHand = in.readBoolean();
    revealsSameRank = in.readBoolean();
    wins = in.readInt();
    showdownWins = in.readInt();
    finishedHands = in.readInt();
    flopsSeen = in.readInt();
    wonAfterFlop = in.readInt();
    actions = in.readInt();
    checks = in.readInt();
    bets = in.readInt();
    raises = in.readInt();
    calls = in.readInt();
    folds = in.readInt();
    allIns = in.readInt();
    blinds = in.readInt();
    endedPreflop = in.readInt();
    endedFlop = in.readInt();
    endedTurn = in.readInt();
    endedRiver = in.readInt();
  }
}
