/*
 * Grades a poker hand against the known community cards. The result is a category, the ranks that
 * break ties, the five deciding cards with a text label, and a weighted score that also counts the
 * chance of completing stronger hands from cards still to come. enumerateOutcomes loads shared
 * static buffers of seen cards and unseen-card counts. It then walks nine categories from high
 * card to straight flush, asking getOddsToWorkingOutHand (through countCardsNeeded, choose and
 * factorial) how likely each target is, scaled to 32. compare orders two graded hands, and
 * save/load persist the graded result, so enumerateOutcomes or load must run before either.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;


/**
 * A mutable hand: the cards Vector holds what is dealt, while values, suits, rank, primary,
 * secondary, description and score describe the best hand found by the last enumerateOutcomes or
 * load call.
 */
public final class Hand {

    /**
     * Per-rank score increment, shared by every Hand and overwritten on each enumerateOutcomes
     * call from stepTable according to GameScreen.bettingRound.
     */
    public static int stepValue = 0;
    /**
     * Gap added between one category's weight range and the next, taken from offsetTable the same
     * way as stepValue.
     */
    public static int baseValue = 0;
    /**
     * Indexed by betting round minus one, with round 0 also using index 0, so rounds 0 and 1 both
     * get 5 and 300.
     */
    public static short[] stepTable = { 5, 9, 13 };
    public static short[] offsetTable = { 300, 302, 305 };
    
    /**
     * Dealt cards in deal order; slot indexes used by getCard and setCard refer to positions in
     * this Vector.
     */
    public Vector cards;
    /**
     * Kept in step with cards by add, clearCards and the constructors; setCard leaves it unchanged
     * because it replaces rather than inserts.
     */
    public int cardCount;
    
    /**
     * Weighted sum built by enumerateOutcomes: the made hand contributes 32 times its weight and
     * each unmade target adds its weight times its 32-scaled odds.
     */
    public long score;
    /**
     * Category 0 (high card) through 8 (straight flush), with 9 for a straight flush topped by
     * rank 12; -1 until graded.
     */
    public byte rank;

    /**
     * Deciding rank of the category (pair rank, trip rank, straight top, flush top card); for a
     * straight flush it is the top rank.
     */
    public byte primary;
    /**
     * Second deciding value: the lower pair, the full-house pair, the flush suit, or the
     * straight-flush suit; -1 where unused.
     */
    public byte secondary;
    /**
     * Rank indexes 0 to 12 of the best five (or fewer) cards in the order compare reads them, with
     * suits holding the matching suit per slot.
     */
    public byte[] values;
    
    public byte[] suits;    
    public String description;
    
    /**
     * Cards of each of the 4 suits not yet seen, counted down from 13 by enumerateOutcomes and
     * read by the odds helpers.
     */
    private static byte[] suitCounts = new byte[4];
    /**
     * Unseen cards of each of the 13 ranks, counted down from 4.
     */
    private static byte[] rankCounts = new byte[13];
    
    /**
     * Held plus community cards sorted by value, highest first, with suits kept in the same slot
     * order as valueBuf; static, so grading another hand overwrites them.
     */
    private static byte[] suitBuf;
    private static byte[] valueBuf;
    
    /**
     * Leaves cards null and cardCount 0; load assigns a new Vector, so this form suits a hand that
     * will be loaded.
     */
    public Hand() {
        rank = -1;
        primary = -1;
        secondary = -1;
    }

    /**
     * maxCards only sets the Vector's starting capacity; the hand starts empty and ungraded.
     */
    public Hand(int maxCards) {
        cardCount = 0;
        cards = new Vector(maxCards);
        rank = -1;
        primary = -1;
        secondary = -1;
    }

    /**
     * Copies the array elements in order so later changes to the array do not affect the hand;
     * cardCount equals hand.length.
     */
    public Hand(Card[] hand, int maxCards) {
        cardCount = hand.length;
        cards = new Vector(maxCards);
        for(int i=0; i!=cardCount; i++)
            cards.addElement(hand[i]);
        rank = -1;
        primary = -1;
        secondary = -1;
    }


    /**
     * Grades this hand (all cards, or only selected ones) with comCards and scores future
     * outcomes. comCardCount is the number of cards still to be drawn and remCards the pool they
     * come from. The nine category blocks run in ascending strength, and a made hand found later
     * overwrites the earlier one, so the final rank, values and description come from the
     * strongest match tried last.
     */
    public final void enumerateOutcomes(
        Card[] comCards, int comCardCount, int remCards,
        boolean selectedOnly
    ) {
        long max, count;
        int numerator, outcomesForHand, heldCount, i, j, k, l, m, n;

        // Round 0 reuses the first table entries so the bettingRound-1 index never reaches -1.
        if(GameScreen.bettingRound == 0) {

            stepValue = stepTable[0];
            baseValue = offsetTable[0];

        } else {

            stepValue = stepTable[GameScreen.bettingRound-1];
            baseValue = offsetTable[GameScreen.bettingRound-1];

        }

        // Cleared here because every category adds to it, and made hands replace it with 32 times
        // their weight.
        score = 0;

        k = cardCount;

        // only count the selected cards
        if(selectedOnly) {
            // With selectedOnly, only cards flagged selected join the evaluation; heldCount
            // records how many so community cards are stored right after them.
            k = 0; for(i=0; i!=cardCount; i++)
                if(((Card)cards.elementAt(i)).selected) k++;
        }
        heldCount = k;

        // keep hold of hand values in a byte array buffer
        suitBuf = new byte[k + comCards.length];
        // Both buffers are allocated per call, sized to held plus community cards.
        valueBuf = new byte[k + comCards.length];

        // The best hand is capped at five cards; with fewer cards known, values and suits are
        // shorter, for example 2 held cards plus 0 community cards gives length 2.
        k = suitBuf.length;
        if(k > 5) k = 5;

        // ranks and suits of the best hand found, at most five cards
        values = new byte[k];
        suits = new byte[k];
        
        // j only advances for cards actually copied, so skipped unselected cards leave no gaps.
        for(i=0, j=0; i!=cardCount; i++) {
            if(selectedOnly && !((Card)cards.elementAt(i)).selected) continue;
            suitBuf[j] = ((Card)cards.elementAt(i)).suit;
            valueBuf[j++] = ((Card)cards.elementAt(i)).value;
        }

        for(i=0; i!=comCards.length; i++) {
            suitBuf[heldCount+i] = comCards[i].suit;
            valueBuf[heldCount+i] = comCards[i].value;
        }

        byte temp;
        // Bubble sort, highest value first, swapping suits in step so each slot still describes
        // one card; later code relies on valueBuf[0] being the top card and on kickers being read
        // in descending order.
        for(i=0; i!=valueBuf.length; i++) {
            for(j=0; j!=valueBuf.length-1; j++) {
                if(valueBuf[j] < valueBuf[j+1]) {
                    temp = valueBuf[j];
                    k = suitBuf[j];
                    valueBuf[j] = valueBuf[j+1];
                    suitBuf[j] = suitBuf[j+1];
                    valueBuf[j+1] = temp;
                    suitBuf[j+1] = (byte)k;
                }
            }
        }

        // Start from a full 52-card deck and subtract every seen card, leaving counts of cards
        // still in the pool.
        for(i=0; i!=4; i++)
            suitCounts[i] = 13;

        for(i=0; i!=13; i++)
            rankCounts[i] = 4;

        for(i=0; i!=suitBuf.length; i++) {
            suitCounts[suitBuf[i]]--;
        }

        for(i=0; i!=valueBuf.length; i++) {
            rankCounts[valueBuf[i]]--;
        }

        // Target description passed to the odds helper: slots 0 to 4 give a rank in ranks and how
        // many of it are needed in amounts, and slot 5 gives a suit and count for flushes.
        byte[] amounts = new byte[6];
        byte[] ranks = new byte[6];

        count = 0;

        // number of ordered ways to draw the remaining community cards
        outcomesForHand = 1;
        // Ordered draws of comCardCount cards from remCards, e.g. remCards 47 and comCardCount 2
        // give 47 * 46 = 2162; this is the denominator of every odds value.
        l = remCards;
        for(i=0; i!=comCardCount; i++) {
            outcomesForHand *= l;
            l--;
        }

        // Both arrays are zeroed at the start of each category so slots set by the previous
        // category do not leak into the next target.
        for(i=0; i<9; i++) {

            for(j=0; j!=6; j++) {
               amounts[j] = 0;
            }
            for(j=0; j!=6; j++) {
                ranks[j] = 0;
            }

            if(i == 0) {

                // high card
                primary = -1;
                // count climbs by stepValue per rank, so each high card gets its own weight; with
                // stepValue 5 and an ace on top (index 12), count is 65 at the match and score is
                // 32 * 65 = 2080. After the loop count is 13 * stepValue.
                for(j=0; j!=13; j++) {
                    count += stepValue;
                    if(j == valueBuf[0]) {
                        primary = (byte)j;
                        score = 32 * count;
                        for(k=0; k!=values.length; k++) {
                            values[k] = valueBuf[k];
                            suits[k] = suitBuf[k];
                        }
                    }
                }

                // High card is always recorded as the starting made hand, so rank is never left at
                // -1 once grading reaches this point with at least one card.
                rank = 0; secondary = -1;

                StringBuffer str = new StringBuffer();
                str.append(PokerCanvas.texts[233+primary] + ", ");
                for(j=1; j!=values.length; j++) {
                    // Ranks below 9 print as their number, value + 2, so 0 prints 2 and 8 prints
                    // 10; ranks 9 to 12 use texts 229 to 232.
                    if(values[j] < 9) str.append(values[j]+2);
                    else str.append(PokerCanvas.texts[229+(values[j]-9)]);
                    if(j < values.length-1) str.append(",");
                }
                description = str.toString();

            } else if(i == 1) {

                // one pair
                max = (count+baseValue);

                // Asks for two cards of rank j; the weight range for pairs starts baseValue above
                // the last high-card weight.
                amounts[0] = 2;

                for(j=0; j<13; j++) {

                    // An odds value of exactly 32 means the pair is already present among the seen
                    // cards, so it becomes the made hand instead of adding expected value.
                    ranks[0] = (byte)j; numerator =  getOddsToWorkingOutHand(
                            amounts, ranks,
                            comCardCount, remCards,
                            outcomesForHand, false
                    ); if(numerator == 32) {

                        // Pair cards go first in values, and the loop below fills kickers from the
                        // sorted buffer and pair suits in slots 0 and 1.
                        rank = 1; primary = (byte)j; secondary = -1;
                        
                        values[0] = (byte)j;
                        values[1] = (byte)j;

                        // k indexes pair suits and l the next kicker slot, so kickers stay in
                        // descending order and are cut off once values is full.
                        k = 0; l = 2; for(m=0; m!=valueBuf.length; m++) {
                                if(valueBuf[m] != j) {
                                    if(l < values.length) {
                                        values[l] = valueBuf[m];
                                        suits[l] = suitBuf[m];
                                        l++;
                                    }
                                } else {
                                    suits[k] = suitBuf[m];
                                    k++;
                                }
                            }

                        // Replaces everything accumulated so far, so only the best made hand plus
                        // the odds of stronger targets tried afterwards shape the final score.
                        score = 32 * (max);

                        StringBuffer str = new StringBuffer();

                        str.append(PokerCanvas.texts[216+primary]);
                        if(values.length > 2) {
                            str.append(", ");
                            for(k=2; k!=values.length; k++) {
                                if(values[k] < 9)
                                    str.append(values[k]+2);
                                else
                                    str.append(
                                            PokerCanvas.texts[229+(values[k]-9)]
                                    );

                                if(k < values.length-1)
                                    str.append(",");
                            }
                        }
                        
                        description = str.toString();

                    } else
                        score += (max * numerator);

                    // Each pair rank gets a higher weight; with stepValue 5 and baseValue 300,
                    // pairs of ranks 0 to 12 weigh 365 to 425.
                    max += stepValue;

                }

                // Undoes the extra step after the last rank so count holds the highest weight
                // used, here 425, and the next category starts baseValue above it.
                max -= stepValue;
                count = max;

            } else if(i == 2) {

                // two pair
                max = (count+baseValue);
                
                // Two pair asks for two of rank j and two of rank k.
                amounts[0] = 2;
                amounts[1] = 2;
                
                // k runs only below j, so each unordered pair of ranks is tried once with the
                // higher rank as primary; 78 combinations in all.
                for(j=0; j<13; j++) {

                    for(k=0; k<13; k++) {

                        // The first check skips equal ranks and the second stops the inner loop at
                        // j, because higher k values were covered when they were j.
                        if(k == j) continue;
                        if(k > j) break;

                        ranks[0] = (byte)j;
                        ranks[1] = (byte)k;
                        numerator =  getOddsToWorkingOutHand(
                                amounts, ranks,
                                comCardCount, remCards,
                                outcomesForHand, false
                        ); if(numerator == 32) {

                            rank = 2; primary = (byte)j; secondary = (byte)k;
                            
                            values[0] = (byte)j;
                            values[1] = (byte)j;
                            
                            values[2] = (byte)k;
                            values[3] = (byte)k;
                            
                            // Kickers come from cards matching neither pair, stopping when values
                            // is full.
                            l = 4; for(m=0; (m!=valueBuf.length && l!=values.length); m++) {
                                if(valueBuf[m] != j && valueBuf[m] != k) {
                                    values[l] = valueBuf[m];
                                    suits[l] = suitBuf[m];
                                    l++;
                                }
                            }

                            // Suits of the high pair fill from slot 0 and those of the low pair
                            // from slot 2, the latter guarded so extra matching cards cannot run
                            // past suits.
                            l = 0; n = 2; for(m=0; m!=valueBuf.length; m++) {
                                if(valueBuf[m] == j) {
                                    suits[l] = suitBuf[m];
                                    l++;
                                } else
                                    if(valueBuf[m] == k) {
                                        if(n < suits.length) {
                                            suits[n] = suitBuf[m];
                                            n++;
                                        }
                                    }
                            }

                           StringBuffer str = new StringBuffer();
                           str.append(PokerCanvas.texts[216+primary] + ", ");
                           str.append(PokerCanvas.texts[216+secondary]);

                           if(values.length > 4) {
                               str.append(", ");
                               for(n=4; n!=values.length; n++) {
                                   if(values[n] < 9)
                                       str.append(values[n]+2);
                                   else
                                       str.append(
                                               PokerCanvas.texts[229+(values[n]-9)]
                                       );
                                   if(n < values.length-1)
                                       str.append(",");
                               }
                           }
                           
                            description =
                                    str.toString();

                            // Continuing the weight example, two-pair weights run from 425 + 300 =
                            // 725 up to 1110 after the final step is undone.
                            score = 32*(max);

                        } else {
                            score += (max*numerator);
                        }

                        max += stepValue;

                    }

                }

                max -= stepValue;
                count = max;

            } else if(i == 3) {

                // three of a kind
                max = (count+baseValue);
                // Three of a kind uses the same fill pattern as the pair block with three rank
                // slots and kickers from slot 3.
                amounts[0] = 3;
                for(j=0; j<13; j++) {

                    ranks[0] = (byte)j;
                    numerator =  getOddsToWorkingOutHand(
                            amounts, ranks,
                            comCardCount, remCards,
                            outcomesForHand, false
                    ); if(numerator == 32) {

                        rank = 3; primary = (byte)j; secondary = -1;
                        values[0] = (byte)j;
                        values[1] = (byte)j;
                        values[2] = (byte)j;

                        k = 0; l = 3; for(m=0; m!=valueBuf.length; m++) {
                            if(valueBuf[m] != j) {
                                if(l < values.length) {
                                    values[l] = valueBuf[m];
                                    suits[l] = suitBuf[m];
                                    l++;
                                }
                            } else {
                                suits[k] = suitBuf[m];
                                k++;
                            }
                        }

                        StringBuffer str = new StringBuffer();

                        str.append(PokerCanvas.texts[216+primary]);
                        if(values.length > 3) {
                            str.append(", ");
                            for(k=3; k!=values.length; k++) {
                                if(values[k] < 9)
                                    str.append(values[k]+2);
                                else
                                    str.append(
                                            PokerCanvas.texts[229+(values[k]-9)]
                                    );
                                if(k < values.length-1)
                                    str.append(",");
                            }
                        }
                        
                        description = str.toString();
                        score = 32*(max);

                    } else {
                        score += (max*numerator);
                    }

                    max += stepValue;

                }

                max -= stepValue;
                count = max;

            } else if(i == 4) {

                // straight
                max = (count+baseValue);
                // Straights need one card of each of five consecutive ranks.
                amounts[0] = 1;
                amounts[1] = 1;
                amounts[2] = 1;
                amounts[3] = 1;
                amounts[4] = 1;

                // k is the top rank of the straight; starting at 3 makes the lowest straight end
                // on rank 3.
                for(k=3; k<13; k++) {

                    m = 0; for(l=k-4; l!=k+1; l++) {
                        ranks[m] = (byte)l;
                        m++;
                    }
                    // For k = 3 the run would start at -1, so slot 0 is replaced by rank 12,
                    // giving the low straight 12, 0, 1, 2, 3.
                    if(k == 3) {

                        ranks[0] = 12;

                    }
                    numerator = getOddsToWorkingOutHand(
                        amounts, ranks,
                        comCardCount, remCards,
                        outcomesForHand, false
                    ); if(numerator == 32) {

                        rank = 4; primary = (byte)k; secondary = -1;

                        // values counts down from k, and the -1 that appears for the low straight
                        // becomes 12; each slot takes the suit of the first matching card in the
                        // sorted buffer.
                        for(m=0; m!=values.length; m++) {

                            values[m] = (byte)(k-m);
                            if(values[m] < 0) 
                                values[m] = 12;

                            for(l=0; l!=valueBuf.length; l++) {

                                if(valueBuf[l] == values[m]) {
                                    suits[m] = suitBuf[l];
                                    break;
                                }

                            }

                        }

                        StringBuffer str = new StringBuffer();

                        str.append(PokerCanvas.texts[233+primary] + ", ");
                        // Lists the four ranks below the top, with -1 (the low straight's bottom
                        // card) mapped to texts 232, the same entry rank 12 uses.
                        for(l=k-1; l!=k-5; l--) {
                            if(l < 9) {
                                if(l != -1)
                                    str.append(l+2);
                                else str.append(
                                        PokerCanvas.texts[232]
                                );
                            } else str.append(
                                    PokerCanvas.texts[229+(l-9)]
                            );
                            if(l > k-4) str.append(",");
                        }

                        description = str.toString();

                        score = 32*(max);

                    } else {
                        score += (max*numerator);
                    }

                    max += stepValue;

                }

                max -= stepValue;
                count = max;

             } else if(i == 5) {

                // flush
                count += baseValue;

                // Flush uses only slot 5: five cards of suit ranks[5], with amounts 0 to 4 left at
                // zero so no rank slot counts.
                amounts[5] = 5;
                // All four suits share one weight: count rises by baseValue once and is not
                // stepped per suit, and count is not reset afterwards, so the next category starts
                // from it.
                for(j=0; j<4; j++) {

                    ranks[5] = (byte)j;
                    numerator = getOddsToWorkingOutHand(
                            amounts, ranks,
                            comCardCount, remCards,
                            outcomesForHand, false
                    ); if(numerator == 32) {

                        rank = 5;
                        
                        // Takes the first five cards of suit j from the value-sorted buffer, which
                        // are the five highest of that suit.
                        m = 0; for(k=0; k!=valueBuf.length; k++) {

                            if(m != values.length) {
                                if(suitBuf[k] == j) {

                                    values[m] = valueBuf[k];
                                    suits[m] = suitBuf[k];

                                    m++;
                                }
                            }
                            if(m == values.length) break;

                        }

                        // primary is the flush's top card and secondary holds the suit, which
                        // compare uses only through primary and the kickers.
                        primary = values[0];
                        secondary = (byte)j;

                        StringBuffer str = new StringBuffer();

                        str.append(
                            PokerCanvas.texts[233+primary] + ", "
                        );
                        for(m=1; m<values.length; m++) {
                            if(values[m] < 9) 
                                str.append(values[m]+2);
                            else str.append(
                                    PokerCanvas.texts[229+(values[m]-9)]
                            );
                            if(m < values.length-1) str.append(",");
                        }

                        description = str.toString();

                        score = 32*count;

                    } else {
                        score += (count*numerator);
                    }
                }

            } else if(i == 6) {

                // full house
                max = (count+baseValue);
                // Full house: three of rank j and two of rank k, tried for every ordered pair of
                // distinct ranks, 156 in all.
                amounts[0] = 3;
                amounts[1] = 2;
                for(j=0; j<13; j++) {

                    for(k=0; k<13; k++) {

                        if(k == j) continue;

                        ranks[0] = (byte)j;
                        ranks[1] = (byte)k;
                        numerator = getOddsToWorkingOutHand(
                            amounts, ranks,
                            comCardCount, remCards,
                            outcomesForHand, false
                        ); if(numerator == 32) {

                            rank = 6; primary = (byte)j; secondary = (byte)k;

                            values[0] = primary;
                            values[1] = primary;
                            values[2] = primary;
                            values[3] = secondary;
                            values[4] = secondary;

                            // Suits of the three go to slots 0 to 2 and those of the pair to slots
                            // 3 and 4, the latter guarded against a third card of rank k.
                            l = 0; n = 3; for(m=0; m!=valueBuf.length; m++) {
                                if(valueBuf[m] == j) {
                                    suits[l] = suitBuf[m];
                                    l++;
                                } else if(valueBuf[m] == k) {
                                    if(n < values.length) {
                                        suits[n] = suitBuf[m];
                                        n++;
                                    }
                                }
                            }

                            // Only the two ranks appear in the description since a full house has
                            // no kickers.
                            description =
                                PokerCanvas.texts[216+primary] + ", " +
                                PokerCanvas.texts[216+secondary]
                            ;

                            score = 32*(max);

                        } else {
                            score += (max*numerator);
                        }

                        max += stepValue;

                    }

                }

                max -= stepValue;
                count = max;

            } else if(i == 7) {

                // four of a kind
                max = (count+baseValue);
                // Four of a kind: four of rank j, with one kicker at slot 4 when five or more
                // cards are known.
                amounts[0] = 4;
                for(j=0; j<13; j++) {

                    ranks[0] = (byte)j;
                    numerator = getOddsToWorkingOutHand(
                            amounts, ranks,
                            comCardCount, remCards,
                            outcomesForHand, false
                    ); if(numerator == 32) {

                        rank = 7; primary = (byte)j; secondary = -1;

                        values[0] = (byte)j;
                        values[1] = (byte)j;
                        values[2] = (byte)j;
                        values[3] = (byte)j;
                        
                        k = 0; l = 4; for(m=0; m!=valueBuf.length; m++) {
                                if(valueBuf[m] != j) {
                                    if(l < values.length) {
                                        values[l] = valueBuf[m];
                                        suits[l] = suitBuf[m];
                                        l++;
                                    }
                                } else {
                                    suits[k] = suitBuf[m];
                                    k++;
                                }
                            }

                        StringBuffer str = new StringBuffer();

                        str.append(PokerCanvas.texts[216+primary]);
                        if(values.length > 4) {
                            str.append(", ");
                            for(k=4; k!=values.length; k++) {
                                if(values[k] < 9)
                                    str.append(values[k]+2);
                                else
                                    str.append(
                                            PokerCanvas.texts[229+(values[k]-9)]
                                    );
                                if(k < values.length-1)
                                    str.append(",");
                            }
                        }

                        description = str.toString();

                        score = 32*(max);

                    } else {
                        score += (max*numerator);
                    }

                    max += stepValue;

                }

                max -= stepValue;
                count = max;

            } else if(i == 8) {

                // straight flush
                max = (count+baseValue);
                // Straight flush asks for five consecutive ranks all in suit ranks[5], checked per
                // card by the sameSuit path of the odds helpers.
                amounts[0] = 1;
                amounts[1] = 1;
                amounts[2] = 1;
                amounts[3] = 1;
                amounts[4] = 1;

                // Outer loop is the top rank k, inner loop the suit m; unlike the other
                // categories, weight steps once per top rank, so all four suits of one straight
                // share a weight.
                for(k=3; k<13; k++) {

                    for(m=0; m!=4; m++) {

                        ranks[5] = (byte)m;

                        l = 0; for(n=k-4; n!=k+1; n++) {
                            ranks[l] = (byte)n;
                            l++;
                        }
                        // Same low-straight substitution as in the straight block.
                        if(k == 3) ranks[0] = 12;
                        numerator = getOddsToWorkingOutHand(
                                amounts, ranks,
                                comCardCount, remCards, 
                                outcomesForHand, true
                        ); if(numerator == 32) {

                            rank = 8;

                            primary = (byte)k; secondary = (byte)m;

                            // A straight flush topped by rank 12 is stored as rank 9.
                            if(primary == 12) rank = 9;

                            // values mirror the straight's layout, and every suit slot is the suit
                            // that made the flush.
                            for(n=0; n!=values.length; n++) {
                                values[n] = (byte)(k-n);
                                if(values[n] < 0) values[n] = 12;
                                suits[n] = secondary;
                            }

                            StringBuffer str = new StringBuffer();

                            str.append(
                                PokerCanvas.texts[233+primary] + ", "
                            );
                            for(l=1; l<values.length; l++) {
                                if(values[l] < 9) 
                                    str.append(values[l]+2);
                                else str.append(
                                        PokerCanvas.texts[229+(values[l]-9)]
                                );
                                if(l < values.length-1) str.append(",");
                            }

                            description = str.toString();

                            score = 32*(max);

                        } else {
                            score += (max*numerator);
                        }

                    }

                    // Placed after the suit loop, so max rises once per top rank rather than once
                    // per suit.
                    max += stepValue;

                }

                max -= stepValue;
                count = max;

            }

        }

    }


    // fills cardsNeeded with the cards still missing per slot and returns their total
    private static int countCardsNeeded(
        byte[] rankAmounts,
        byte[] ranks,
        byte[] cardsNeeded,
        boolean sameSuit
    ) {

        // Uses the static buffers and counts that enumerateOutcomes fills, so it must only run
        // after they are set for the current hand.
        int i, j, k, n;

        // Slots with amount zero still store 0 in cardsNeeded and add nothing to the total.
        k = 0; for(i=0; i!=6; i++) {

            n = rankAmounts[i];

            if(n > 0) {
                // In same-suit mode slot 5 only names the suit, so it is skipped, and a rank slot
                // needs nothing once a seen card has both that rank and that suit; otherwise n
                // stays at its required amount.
                if(sameSuit) {
                    if(i == 5) continue;
                    for(j=0; j!=valueBuf.length; j++) {
                        if(
                                valueBuf[j] == ranks[i] &&
                                suitBuf[j] == ranks[5]
                        ) {
                            n = 0;
                        }
                    }
                } else {
                    // Subtracts cards already seen of the target suit or rank, e.g. a pair needs
                    // 2, one of that rank is seen, so 1 is still needed.
                    if(i == 5) n -= (13-suitCounts[ranks[i]]);
                    else n -= (4-rankCounts[ranks[i]]);
                }
                // Seeing more than required, such as three of a rank when two are asked, still
                // means nothing is needed rather than a negative count.
                if(n < 0) n = 0;
                k += n;
            }
            cardsNeeded[i] = (byte)n;
        }

        // Total missing cards across all slots; zero means the target is already made.
        return k;

    }


    /**
     * Returns the chance, in 32nds, that the next combination ordered draws from a pool of
     * outcomes cards complete the target, computed as favourable ordered draws over
     * outcomesForHand. Integer division rounds down, so small chances can become 0.
     */
    private int getOddsToWorkingOutHand(
        byte[] rankAmounts,
        byte[] ranks,
        int combination,
        int outcomes,
        long outcomesForHand,
        boolean sameSuit
    ) {

        int i, j, k, m, n;

        byte[] cardsNeeded = new byte[6];

        // cardsNeeded is a fresh array here, so slots that countCardsNeeded skips read as 0.
        k = countCardsNeeded(rankAmounts, ranks, cardsNeeded, sameSuit);

        // 32 is the made-hand signal that enumerateOutcomes tests for with equality.
        if(k == 0) return 32;

        // More cards are missing than will be drawn, so the target is impossible.
        if(combination < k) return 0;

        // Number of ways to choose which of the draw positions receive the needed cards.
        int ways = choose(combination, k);

        // For each slot that still needs cards, multiplies the falling count of matching unseen
        // cards, e.g. 3 unseen cards of a rank with 1 needed gives 3; p totals the pool of
        // matching cards.
        long product = 1; int p = 0; for(i=0; i!=6; i++) {

            if(cardsNeeded[i] == 0) continue;
            // In same-suit mode exactly one card (that rank in that suit) can fill each slot.
            if(sameSuit) {
                if(i == 5) continue;
                m = 1;
            } else {
                if(i == 5) m = suitCounts[ranks[i]];
                else m = rankCounts[ranks[i]];
            }

            // p counts every matching card, not just those drawn, so it is what must be excluded
            // from the non-contributing draws below.
            p += m;

            // Stops at zero so the product never multiplies by 0 or a negative count.
            for(j=0; j!=cardsNeeded[i]; j++) {
                product *= m;
                m--;
                if(m == 0) break;
            }

        }

        // Remaining draw positions must be filled from the other outcomes - p cards, again as a
        // falling product.
        if(combination > k) {

            n = outcomes-p;
            for(i=k; i!=combination; i++) {
                product *= n;
                n--;
                if(n == 0) break;
            }

        }

        // Worked case: pool 47, two draws, one card needed with 3 matching: ways 2, product 3 * 44
        // = 132, so 132 * 2 * 32 / 2162 = 3.
        return (int)((product * ways * 32L) / outcomesForHand);

    }


    /**
     * Binomial coefficient from three factorials, e.g. choose(2, 1) = 2 / (1 * 1) = 2.
     */
    private int choose(int n, int r) {
    	return factorial(n) / (factorial((n-r))*factorial(r));
    }

    /**
     * Returns 1 for n of 1 or less, e.g. factorial(4) = 24.
     */
    private static int factorial(int n) {

        int m = 1;

        if(n > 1) {

            do {

                m *= n;
                --n;

            } while(n > 1);

        }

        return m;

    }


    /**
     * Two passes: the first sizes the array, the second copies selected cards in hand order.
     */
    public final Card[] getSelected() {

        int i, count = 0;

        for(i=0; i!=cardCount; i++)
            if(((Card)cards.elementAt(i)).selected)
                count++;

        Card[] selectedCards = new Card[count];

        for(i=0, count=0; i!=cardCount; i++)
            if(((Card)cards.elementAt(i)).selected)
                selectedCards[count++] = (Card)cards.elementAt(i);

        return selectedCards;

    }
    
    
    /**
     * Sized from the Vector itself rather than cardCount.
     */
    public final Card[] getCards() {

        int i;
        
        Card[] handCards = new Card[cards.size()];

        for(i=0; i!=handCards.length; i++)
            handCards[i] = (Card)cards.elementAt(i);

        return handCards;

    }


    public final Card getCard(int slot) {
       return(Card)cards.elementAt(slot);
    }


    /**
     * Replaces the card at slot by removing then inserting at the same index, so other cards keep
     * their positions and cardCount stays correct.
     */
    public final void setCard(int slot, Card card) {

        cards.removeElementAt(slot);
        cards.insertElementAt(card, slot);

    }


    /**
     * Appends to the end and keeps cardCount in step with the Vector.
     */
    public final void add(Card card) {

        cards.addElement(card);
        cardCount++;

    }


    /**
     * Ungrades the hand and empties it; values, suits, score and description keep their old
     * contents.
     */
    public final void reset() {

        rank = -1;
        primary = -1;
        secondary = -1;

        clearCards();

    }


    /**
     * Removes from the front until empty, then zeroes the counter used by draw and
     * enumerateOutcomes.
     */
    private void clearCards() {

        while(cards.size() > 0) cards.removeElementAt(0);
        cardCount = 0;

    }


    /**
     * Draws cards left to right 26 pixels apart, stopping at the first card whose draw returns
     * false, and returns the x just past the last card drawn.
     */
    public final int draw(
        Graphics g,
        int x,
        int y,
        boolean halignLeft,
        boolean allFaceUp
    ) {

        // Right alignment shifts the starting x left by 51 before drawing.
        if(!halignLeft) x -= 51;
        int numberOfCardsDrawn = 0;
        while( 
            numberOfCardsDrawn != cardCount 
            &&
            ((Card)cards.elementAt(
                numberOfCardsDrawn)).draw(g, x, y, allFaceUp) 
        ) {
            x += 26;
            numberOfCardsDrawn++;
        }

        return x;

    }


    /**
     * Returns 1 when this hand beats the other, -1 when it loses and 0 on a tie; both hands must
     * already be graded.
     */
    public final int compare(Hand hand) {

        int i;

        // Category decides first, then primary, which is the pair, trip, quad or full-house three
        // rank, or the top card of a straight or flush.
        if(hand.rank > rank) return -1;
        if(hand.rank < rank) return 1;
        if(primary > hand.primary) return 1;
        if(primary < hand.primary) return -1;
        // Straights and straight flushes are fully decided by their top rank.
        if(rank == 8) return 0;
        if(rank == 4) return 0;

        // Two pair and full house next compare the second rank; a full house has no kickers, so
        // equal ranks tie there.
        if(rank == 2 || rank == 6) {
            if(secondary > hand.secondary)
                return 1;
            else if(secondary < hand.secondary)
                return -1;
            else if(rank == 6)
                return 0;
        }

        // Start index of the kickers in values for each category, e.g. a pair skips its two pair
        // cards and starts at 2; categories without an entry start at 0.
        i = 0;
        if(rank == 0) i = 1;
        else if(rank == 1) i = 2;
        else if(rank == 2) i = 4;
        else if(rank == 3) i = 3;
        else if(rank == 5) i = 1;
        else if(rank == 7) i = 4;

        for(; i != values.length; i++) {

            // Guards a start index past the end of values, which the != loop test alone would not
            // stop.
            if(i >= values.length) return 0;
            if(values[i] > hand.values[i]) return 1;
            else if(values[i] < hand.values[i]) return -1;

        }

        return 0;

    }


    /**
     * Writes the count of best-hand cards, each as a Card built from its suit and value, then
     * score, rank, primary and secondary; the dealt cards themselves are not written.
     */
    public final void save(DataOutputStream d) {

        try {

            d.writeByte(values.length);
            int i; for(i=0; i!=values.length; i++) {

                // A temporary Card is built only so Card.save can write the suit and value in its
                // own format.
                Card card = new Card(
                    suits[i],
                    values[i]
                );
                card.save(d);

            }

            d.writeLong(score);
            d.writeByte(rank);
            d.writeByte(primary);
            d.writeByte(secondary);

        } catch(Exception e) {
            // Write errors are printed and swallowed, so a caller cannot tell that the stream is
            // incomplete.
            e.printStackTrace();
        }

    }


    /**
     * Reads the layout save writes. The saved best cards become the hand's cards as well as values
     * and suits, so cardCount equals the saved best-hand size rather than the original deal.
     */
    public final void load(DataInputStream d) {

        try {

            int i;

            cardCount = d.readByte();
            int j = cardCount;
            // Replaces the Vector, so this works on a Hand made by the no-argument constructor
            // whose cards is null.
            cards = new Vector(j);
            values = new byte[j];
            suits = new byte[j];
            for(i=0; i!=j; i++) {
                Card card = new Card();
                card.load(d);
                cards.addElement(card);
                values[i] = card.value;
                suits[i] = card.suit;
            }

            // Fields after the cards are read in the same order save wrote them.
            score = d.readLong();
            rank = d.readByte();
            primary = d.readByte();
            secondary = d.readByte();

        } catch(Exception e) {
            // A failed read is only printed, leaving fields read before the failure updated and
            // the rest unchanged.
            e.printStackTrace();
        }

    }

}
