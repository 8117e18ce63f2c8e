/*
 * Runs the poker game's MIDP canvas. It owns the frame-loop thread, key state, the numbered menu
 * system, staged resource loading and record-store persistence, and hands the table itself to
 * GameScreen. Each frame, run repaints, then passes control to handleMenuInput while a menu is
 * shown or to updateState otherwise, and advances GameScreen animation on a separate 125 ms tick.
 * Startup walks states 1, 6 and 7, each loading one stage of assets behind a timed delay, before
 * the language menu appears. Menus change only through setMenu, which keeps a one-step
 * previousMenu history that most back paths rely on. Settings, score tables and saved games are
 * written with Data streams into single-record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PokerCanvas extends Canvas implements Runnable {
	/**
	 * When set, draw overlays debugText in a black band across the middle of every frame, and
	 * loadImages appends exception messages to it.
	 */
	public static boolean debug = false;
	public static String debugText = null;
	/**
	 * Count of finished loading steps in state 7, from 0 to 4; draw fills that many quarters of
	 * the progress bar.
	 */
	private int loadProgress = 0;
	/**
	 * The screen size is fixed to 240 by 290 in state 1 rather than read from the device; paint
	 * blacks out anything below row 290.
	 */
	public static int screenHeight;
	public static int screenWidth;
	public static int halfHeight;
	public static int halfWidth;
	/**
	 * 1 selects the normal game and the GAME_NORMAL record; 0 selects the tournament, with its
	 * levels and the GAME_TOURNAMENT record.
	 */
	public static int gameMode;
	/**
	 * Target length of one run loop iteration in milliseconds; the loop sleeps off whatever the
	 * frame did not use.
	 */
	private int frameTime;
	/**
	 * Milliseconds between GameScreen.advanceAnimation calls, kept independent of the frame
	 * length.
	 */
	private int tickInterval;
	/**
	 * Once set, loadRecord and saveRecord return at once for the rest of the session.
	 */
	public static boolean storageFailed;
	/**
	 * Raised together with storageFailed; the run loop clears it at the end of a frame and opens
	 * menu 15.
	 */
	public static boolean storageErrorPending;
	public static boolean running;
	public static boolean hasSettings;
	public static boolean firstRun;
	public static Random random;
	private Thread thread = null;
	public static PokerMillion2 midlet;
	public static String[] texts;
	public static String[] largeTexts;
	/**
	 * Phase of the canvas: 1, 6 and 7 are the loading stages, 2 is ordinary play, and 5 is the
	 * hand started from menu 2 that stops for menu 11 texts. stateStep counts sub-steps within a
	 * phase, and setState resets it to 0.
	 */
	public int state;
	public int stateStep;
	public static String stateLabel = null;
	/**
	 * Id of the menu on screen, used as the index into menus and softKeyLayout; it is set to -1
	 * just before the first menu, so that menu's previousMenu is -1.
	 */
	public static int menu;
	/**
	 * Column position: the letter slot in name entry, or the falling card's column in menu 12;
	 * setMenu resets it to 0.
	 */
	public static int cursor;
	/**
	 * Per-menu scratch value. It is the page in menus 8, 13 and 19, the card height in menu 12,
	 * and in state 5 the number of menu 11 texts already shown. setMenu zeroes it for every menu
	 * except 11, so that count survives.
	 */
	public static int menuValue;
	/**
	 * Menu shown before the current one, written by every setMenu call; most back-key paths return
	 * here, so two menu changes in a row lose the earlier entry.
	 */
	public static int previousMenu;
	/**
	 * 0 after the main menu opens and 7 after the pause menu does. Menu 27 browses all characters
	 * in context 0 and table seats otherwise, and back from menu 25 returns to this menu id.
	 */
	public static int menuContext;
	/**
	 * Content rectangle shared by text boxes and the card grid, set in loadData.
	 */
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;
	/**
	 * Persisted in settings; copied into menuValue when name entry opens and back out when the
	 * name is confirmed.
	 */
	public static int savedSelection;
	/**
	 * True while a menu owns input and drawing; setState clears it and setMenu sets it.
	 */
	public boolean inMenu;
	/**
	 * When set, confirming a name in normal mode opens options menu 26 before the first hand is
	 * dealt.
	 */
	public boolean showOptionsOnStart;
	/**
	 * Indexed by menu id; loadData fills all 32 slots.
	 */
	public static MenuItem[] menus;
	/**
	 * Scrolling text of the current menu, built by setMenu or showPlayerStats and dropped on every
	 * menu change.
	 */
	public static Label textBox;
	private Hand[] handExamples;
	/**
	 * Holds one byte per slot as [column][row], with row 0 at the bottom. Each value is an index
	 * into chipIcons[0], or -1 for an empty slot; only the menu 12 animation uses it.
	 */
	private byte[][] cardGrid;
	/**
	 * Screen y of the lowest slot; a card in row r rests at gridBottom - r * Layout.chipHeight.
	 */
	private int gridBottom;
	/**
	 * Vertical speed of the falling card in pixels per frame; it is negative while the card
	 * bounces upward.
	 */
	private int fallSpeed;
	private int fallingCard;
	/**
	 * True between drops; the next card spawns once the delay set on landing has run out.
	 */
	private boolean cardLanded;
	/**
	 * Holds [table][rank] names for the three high score tables: 0 for best hands, 1 for money and
	 * 2 for tournaments.
	 */
	public String[][] scoreNames;
	public Hand[] bestHands;
	public String[] bestHandNames;
	public short[] moneyScores;
	public int[] tournamentScores;
	public byte[][] tournamentTrophies;
	/**
	 * Five indices into chars, one per letter slot of the name being edited.
	 */
	private byte[] nameChars;
	/**
	 * Selectable letters: A to Z, then space, dot and dash.
	 */
	private String[] chars;
	public static String currentPlayerName;
	/**
	 * Avatar parts edited in menu 22 and copied into the player's slot of the GameScreen tables;
	 * firstAvatarSet chooses which half of each part's range is used.
	 */
	public static int avatarHair;
	public static int avatarFace;
	public static int avatarAccessory;
	public static int avatarSkin;
	public static boolean firstAvatarSet;
	public static PlayerStats infoPlayer;
	public static boolean showPortrait;
	public GameScreen game = null;
	/**
	 * Cleared when a table is won or when statistics open after screenState 15; menus 0 and 23 set
	 * it again.
	 */
	public static boolean canResume = true;
	public static boolean tournamentRunning;
	public static boolean tournamentLost;
	public static boolean skipIntro;
	public static int level;
	public static int blindLevel;
	public static Image[] backgrounds;
	public static Image arrowUp;
	public static Image arrowDown;
	public static Image[] softKeys;
	public static Image loadingImage;
	public static Image splashImage;
	public static Image titleImage;
	public static Image cardBackImage;
	public static Image[] suitImages;
	public static Image[][] cardImages;
	public static Image frameLeft;
	public static Image frameRight;
	public static Image frameFill;
	public static Image frameEdge;
	public static Image menuScreen;
	public static Image footerBar;
	public static Image topBarImage;
	public static Image[] trophies;
	public static Image[] medals;
	public static Image emptyMedal;
	public static int trophyHeight;
	public static int medalHeight;
	public static Image panelImage;
	public static Image dealerButtonImage;
	public static Image[] iconImages;
	public static Image labelImage;
	public static Image handOverlayImage;
	public static Image arrowLeft;
	public static Image arrowRight;
	public static Image[] slideImages;
	public static Image[] portraitImages;
	public static Image bannerImage;
	public static Image potImage;
	public static Image bannerLeftImage;
	public static Image bannerMiddleImage;
	public static Image bannerRightImage;
	public static Image highlightImage;
	public static Image playerPortraitImage;
	public static Image[] cardFlightFrames;
	/**
	 * Two sets of four card icons; menu 13 picks the set by page, and menu 12 drops icons from set
	 * 0.
	 */
	public Image[][] chipIcons;
	public static boolean soundOn;
	public static boolean normalSaved;
	public static boolean tournamentSaved;
	public static int gameSpeed;
	public static int maxLevel;
	public static FontRenderer mainFont;
	public static FontRenderer largeFont;
	public static int fontHeight;
	public static int scoreTable;
	public static boolean keyUp;
	public static boolean keyDown;
	public static boolean keyLeft;
	public static boolean keyRight;
	public static boolean keyFire;
	public static boolean keyBack;
	public static boolean keySelect;
	public static boolean keyStar;
	public static boolean keyPound;
	/**
	 * Digit of the last number key pressed, or -1 after clearKeys.
	 */
	public static int numberKey;
	/**
	 * Raw key codes of the two soft keys, fixed in loadData; keyPressed checks them before any
	 * game action.
	 */
	private int backKeyCode;
	private int selectKeyCode;
	/**
	 * Counts frames since the last key press. Name entry changes a letter only when this is 0, and
	 * keyPressed resets it.
	 */
	public static int keyRepeat = 0;
	/**
	 * One {left, right} pair per menu id, each naming a softKeys image for that corner, or -1 for
	 * none; setMenu rewrites rows 16 and 30 to fit the context.
	 */
	public static final byte[][] softKeyLayout;
	public static boolean vibrationEnabled = false;
	public static Font systemFont;
	/**
	 * Set by the constructor so other classes can reach the canvas.
	 */
	public static PokerCanvas instance;
	/**
	 * Set the first time the avatar editor installs its defaults; later visits from name entry
	 * pass it as keepState, so the chosen avatar is kept.
	 */
	private static boolean avatarChosen;
	private static boolean showUpArrow;
	private static boolean showDownArrow;
	/**
	 * Deadline, in System.currentTimeMillis terms, of the single timer shared by every screen. Its
	 * initial value of 100 lies in the past, so isDelayOver is true until setDelay is called.
	 */
	private static long delayEnd;
	/**
	 * Set by showNotify; the next redraw then marks the current menu to be drawn in full.
	 */
	public boolean needsFullRepaint;
	/**
	 * Set by hideNotify when a music track was playing at the time, so showNotify can restart it.
	 */
	public static boolean resumeMusic;
	/**
	 * Lookup table for writeCrc, built once on first use.
	 */
	private static int[] crcTable;
	private static boolean crcTableReady;
	/**
	 * The one resource stream being read. openResource replaces it and closeResource nulls it, so
	 * two loaders must never overlap.
	 */
	public static DataInputStream resource;

	static {
		random = new Random();
		softKeyLayout = new byte[][] { { -1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 },
				{ 1, -1 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, -1 },
				{ 1, -1 }, { 1, -1 }, { 2, 0 }, { -1, 0 }, { 1, -1 },
				{ -1, 0 }, { -1, 0 }, { 1, -1 }, { 1, -1 }, { 1, 0 },
				{ 1, -1 }, { -1, 0 }, { 2, 0 }, { 1, 0 }, { -1, 0 },
				{ -1, 0 }, { 1, 0 }, { 1, 0 }, { 1, -1 }, { -1, 0 },
				{ 1, 0 }, { 1, -1 }, { 1, 0 } };
		avatarChosen = false;
		delayEnd = 100L;
		resumeMusic = false;
		crcTable = new int[256];
		crcTableReady = false;
	}

	/**
	 * Registers the instance, switches to full screen, clears keys and enters state 1; the actual
	 * loading happens later on the run thread through updateState.
	 */
	public PokerCanvas(PokerMillion2 owner) {
		instance = this;
		systemFont = Font.getDefaultFont();
		this.setFullScreenMode(true);
		midlet = owner;
		clearKeys();
		this.setState(1);
		loadingImage = null;
	}

	private void updateState(int currentState) {
		stateLabel = "updateState";

		if (this.state == 1) {
			if (this.stateStep == 0) {
				// Fixed logical screen; the halves come from shifts, for example 290 >> 1 = 145.
				screenHeight = 290;
				screenWidth = 240;
				halfHeight = screenHeight >> 1;
				halfWidth = screenWidth >> 1;
				hasSettings = true;

				// hasSettings later decides whether loadData installs defaults and whether the
				// music starts during loading.
				if (!this.loadSettings()) {
					hasSettings = false;
				}

				// The splash stays until this delay ends; it is measured from before stage 0
				// loads, so slow loading shortens the visible wait.
				setDelay(4300);
				System.out.println("waiting...");
				this.loadImages(0);
				++this.stateStep;
			}

			if (this.stateStep == 1 && isDelayOver()) {
				this.setState(6);
			}
		}

		// Title stage: the title is drawn once and freed, then fonts and stage 1 graphics load
		// under the 4.3 s delay that setState(6) already started.
		if (this.state == 6) {
			if (this.stateStep == 0) {
				this.redraw();
				titleImage = null;
				System.gc();
				this.loadImages(1);
				++this.stateStep;
			}

			if (this.stateStep == 1 && isDelayOver()) {
				this.setState(7);
			}

			debugText = debugText + stateLabel;
		}

		// Final loading stage. Each step raises loadProgress and redraws, so the bar advances.
		// loadData must come after the stage 1 images, because it sizes the card grid from
		// Layout.chipWidth and chipHeight.
		if (this.state == 7) {
			if (this.stateStep == 0) {
				this.redraw();
				loadingImage = null;
				System.gc();
				debugText = "LOAD IMAGES 2";
				this.loadImages(2);
				this.loadProgress = 1;
				this.redraw();
				debugText = "LOAD IMAGES 3";
				this.loadImages(3);
				this.loadProgress = 2;
				this.redraw();
				debugText = "LOAD SOUND";
				loadSound();
				Thread.yield();

				// The music starts only when stored settings exist and allow sound; on a first run
				// nothing has set soundOn yet.
				if (hasSettings && soundOn) {
					this.playSound(7);
				}

				this.loadProgress = 3;
				this.redraw();
				this.loadData();
				this.loadProgress = 4;
				this.redraw();
				loadingImage = null;
				System.gc();
				++this.stateStep;
			}

			// Once the 4 s delay from setState(7) has passed, language menu 20 opens; menu is set
			// to -1 first, so that menu's previousMenu is -1.
			if (this.stateStep == 1 && isDelayOver()) {
				System.gc();
				menu = -1;
				this.showMenu(20);
				return;
			}
		}

		// A finished table (screenState 2) leads to menu 14 in normal mode, to game state 15 after
		// first place at level 5, and to result menu 24 otherwise.
		if (currentState == 2) {
			if (GameScreen.screenState == 2) {
				if (gameMode == 1) {
					this.showMenu(14);
				} else if (level == 5 && GameScreen.finishPosition == 1) {
					this.game.setState(15);
				} else {
					this.showMenu(24);
				}
			} else if (keyBack && this.state != 5) {
				if (GameScreen.screenState == 10) {
					GameScreen.screenState = 0;
					this.game.nextTimer = System.currentTimeMillis() + 12000L;
				} else if (GameScreen.screenState == 14) {
					if (GameScreen.stepIndex == 7) {
						GameScreen.leftBanner = null;
						GameScreen.rightBanner = null;
						System.gc();
						this.showMenu(0);
					}
				} else if (!GameScreen.seats[0].seated) {
					GameScreen.fastForward = true;

					// play the rest of the hand without waiting
					while (GameScreen.screenState != 8 && GameScreen.screenState != 7 && !GameScreen.seats[0].seated) {
						// setDelay(-1) makes isDelayOver true at once and pause(-1) does not
						// sleep, so each refresh advances without waiting; fastForward also mutes
						// playSound.
						setDelay(-1);
						pause(-1);
						this.game.refresh();
					}

					GameScreen.fastForward = false;
				}

				keyBack = false;
			} else if (!keySelect && !keyFire) {
				if (!this.game.busy) {
					this.game.refresh();
				}
			} else {
				// Fire or select on bet screen 10 confirms the bet and refreshes at once,
				// bypassing the pause check below.
				if (GameScreen.screenState == 10) {
					keySelect = false;
					keyFire = false;
					GameScreen.previousState = 10;
					GameScreen.screenState = 0;
					this.game.betConfirmed = true;
					this.game.refresh();
					return;
				}

				// The select soft key pauses: play time so far is added to elapsedBase, and menu 7
				// restarts elapsedStart when play resumes.
				if (keySelect && GameScreen.screenState != 14 && GameScreen.screenState != 15) {
					GameScreen.elapsedBase += System.currentTimeMillis() - GameScreen.elapsedStart;
					this.showMenu(7);
				} else if (!this.game.busy) {
					this.game.refresh();
				}
			}
		}

		// State 5 plays a hand and stops at fixed points to show menu 11, raising menuValue at
		// each stop. Menu 11 turns that count into the text shown. The stops are screenState 0,
		// betting rounds 1 to 3 reaching screenState 5, and screenState 7 or 8; then the end of
		// the hand returns to menu 2.
		if (currentState == 5) {
			// Bet screen keys are handled before refresh so they are not passed on to the table.
			if (GameScreen.screenState == 10) {
				if (keySelect || keyFire) {
					keySelect = false;
					keyFire = false;
					GameScreen.previousState = 10;
					GameScreen.screenState = 0;
					this.game.betConfirmed = true;
					this.game.refresh();
					return;
				}

				if (keyBack) {
					GameScreen.screenState = 0;
					this.game.nextTimer = System.currentTimeMillis() + 12000L;
					keyBack = false;
					return;
				}
			}

			// Select is swallowed here, so the pause menu cannot open during this hand.
			keySelect = false;
			this.game.refresh();

			if (menuValue == 0) {
				if (GameScreen.screenState == 0) {
					++menuValue;
					this.showMenu(11);
					return;
				}
			} else if (menuValue == 1) {
				if (GameScreen.bettingRound == 1 && GameScreen.screenState == 5) {
					this.redraw();
					// The 800 ms pause keeps the betting-round result on screen before the text
					// box covers it.
					pause(800);
					++menuValue;
					this.showMenu(11);
					return;
				}
			} else if (menuValue == 2) {
				if (GameScreen.bettingRound == 2 && GameScreen.screenState == 5) {
					this.redraw();
					pause(800);
					++menuValue;
					this.showMenu(11);
					return;
				}
			} else if (menuValue == 3) {
				if (GameScreen.bettingRound == 3 && GameScreen.screenState == 5) {
					this.redraw();
					pause(800);
					++menuValue;
					this.showMenu(11);
					return;
				}
			} else if (menuValue == 4) {
				if (GameScreen.screenState == 8 || GameScreen.screenState == 7) {
					++menuValue;
					this.showMenu(11);
					return;
				}
			} else if (menuValue == 5 && (GameScreen.bettingRound == 0 || GameScreen.screenState == 2)) {
				++menuValue;
				this.setMenu(2, true);
			}
		}
	}

	/**
	 * Runs once per frame while a menu is shown. Up and down first move the MenuItem selection. A
	 * confirm key then acts on the selected item by menu id and always returns. Otherwise back
	 * navigates, and remaining keys drive each menu's own widget. run clears the keys afterwards.
	 */
	private void handleMenuInput(int menuId) {
		if (keyUp) {
			menus[menuId].moveSelection(true);
		} else if (keyDown) {
			menus[menuId].moveSelection(false);
		}

		if (keyFire || keySelect) {
			int selected = menus[menuId].selected;

			if (menu == 30) {
				// Confirm matters only when no settings existed: it marks them present and resumes
				// the current play state at screenState 1. With settings present, confirm does
				// nothing here.
				if (!hasSettings) {
					hasSettings = true;

					if (this.state == 5) {
						this.setState(5);
					} else {
						this.setState(2);
					}

					GameScreen.screenState = 1;
					return;
				}
			} else if (menu == 31) {
				if (selected == 0) {
					this.showMenu(16);
					return;
				}

				if (selected == 1) {
					this.showMenu(27);
					return;
				}
			} else if (menu == 29) {
				System.out.println("exit game");
				this.exitGame();
				return;
			} else if (menu == 28) {
				// First-run sound question: item 0 turns sound on and starts the music before the
				// main menu opens.
				soundOn = (selected == 0);

				if (soundOn) {
					this.playSound(7);
				}

				this.showMenu(0);
				return;
			} else if (menu == 22) {
				// Starting a tournament clears its score and sets all four awards to -1, meaning
				// none.
				GameScreen.tournamentScore = 0;
				GameScreen.awards = new byte[] { -1, -1, -1, -1 };
				this.game.setState(14);
				this.setState(2);
				return;
			} else if (menu == 24) {
				// The result decides progress only in the tournament. First place raises level;
				// any other place marks the tournament lost. Statistics menu 16 follows either
				// way.
				if (gameMode == 0) {
					if (GameScreen.finishPosition == 1) {
						++level;
						tournamentRunning = true;
						tournamentLost = false;
					} else {
						tournamentLost = true;
					}
				}

				this.showMenu(16);
				return;
			} else if (menu == 25) {
				// scoreTable is the item index: 0 for hands, 1 for money, 2 for tournament.
				scoreTable = selected;
				this.showMenu(19);
				return;
			} else if (menu == 0) {
				if (selected == 0) {
					this.showMenu(18);
					return;
				}

				if (selected == 1) {
					this.showMenu(1);
					return;
				}

				if (selected == 2) {
					this.showMenu(25);
					return;
				}

				if (selected == 3) {
					this.showMenu(2);
					return;
				}

				if (selected == 4) {
					this.showMenu(4);
					return;
				}

				if (selected == 5) {
					this.showMenu(29);
					return;
				}
			} else {
				if (menu == 12) {
					this.showMenu(16);
					return;
				}

				if (menu == 18) {
					// Item 0 picks normal mode and item 1 the tournament. setMenu(5) may redirect
					// straight to name entry when that mode has no save.
					if (selected == 0) {
						gameMode = 1;
					} else if (selected == 1) {
						gameMode = 0;
					}

					this.setMenu(5, false);
					stateLabel = null;
					return;
				}

				if (menu == 20) {
					String folder;

					// Any index above 3 falls to the last folder. Both text tables are reloaded,
					// then settings are saved and read straight back. firstRun, set when no
					// settings were stored at startup, adds the sound question before the main
					// menu.
					if (selected == 0) {
						folder = "/english";
					} else if (selected == 1) {
						folder = "/french";
					} else if (selected == 2) {
						folder = "/italian";
					} else if (selected == 3) {
						folder = "/german";
					} else {
						folder = "/spanish";
					}

					largeTexts = loadText(folder + "/text_header.dat");
					texts = loadText(folder + "/text_white.dat");
					this.saveSettings();
					this.loadSettings();

					if (firstRun) {
						this.showMenu(28);
						return;
					}

					this.showMenu(0);
				} else if (menu == 16) {
					// After a game that ended on screenState 15, confirm goes to summary 23. When
					// reached from the pause path (7 or 31), confirm does nothing. Otherwise
					// normal mode returns to the main menu and the tournament goes to summary 23.
					if (GameScreen.screenState == 15) {
						this.showMenu(23);
						return;
					}

					if (previousMenu != 7 && previousMenu != 31) {
						if (gameMode == 1) {
							this.showMenu(0);
							return;
						}

						this.showMenu(23);
						return;
					}
				} else if (menu == 23) {
					// A finished tournament records its score and ends at the main menu. A lost
					// one records the score, resets the table and saves with skipIntro raised only
					// for the call. Otherwise play resumes at game state 14.
					canResume = true;

					if (GameScreen.tournamentFinished) {
						GameScreen.tournamentFinished = false;

						if (this.insertHighScore(2, null)) {
							this.saveSettings();
						}

						this.showMenu(0);
						return;
					}

					if (tournamentLost) {
						if (this.insertHighScore(2, null)) {
							this.saveSettings();
						}

						this.game.setupTable(false, false);
						tournamentLost = true;
						skipIntro = true;
						saveGame();
						skipIntro = false;
					}

					this.game.setState(14);
					this.setState(2);
					return;
				} else if (menu == 15) {
					this.showMenu(0);
					return;
				} else if (menu == 14) {
					this.showMenu(16);
					return;
				} else if (menu == 5) {
					if (selected == 0) {
						// Item 0 continues the saved game of the current mode; in the tournament,
						// skipIntro is checked right after loadGame and jumps to game state 14.
						if (gameMode == 0) {
							tournamentRunning = false;
							this.loadGame();
							this.game.resetRound(true);
							this.game.startHand(true, false);

							if (skipIntro) {
								this.game.setState(14);
							}

							this.setState(2);
							return;
						}

						stateLabel = "NEW GAME";
						this.repaint();
						this.loadGame();
						this.game.resetRound(true);
						this.game.startHand(true, false);
						stateLabel = "STATE_INGAME";
						this.repaint();
						this.setState(2);
						return;
					}

					if (selected == 1) {
						this.showMenu(21);
						return;
					}
				} else if (menu == 21) {
					// Only the select soft key moves on from this text to name entry; fire is
					// ignored.
					if (keySelect) {
						this.showMenu(6);
						return;
					}
				} else if (menu == 26) {
					// Toggles flip on confirm and the menu redraws in place; item 3 has no text
					// and does nothing, and item 4 deals the first hand.
					menus[26].drawnIndex = -1;

					if (selected == 0) {
						GameScreen.timerOn = !GameScreen.timerOn;
						return;
					}

					if (selected == 1) {
						GameScreen.betLimitOn = !GameScreen.betLimitOn;
						return;
					}

					if (selected == 2) {
						GameScreen.randomSeatOn = !GameScreen.randomSeatOn;
						return;
					}

					if (selected == 4) {
						this.game.resetRound(false);
						this.game.startHand(true, false);
						this.setState(2);
						this.redraw();
						return;
					}
				} else if (menu == 6) {
					// Letters are joined and trimmed, so slots "BOB  " give "BOB". The tournament
					// then opens the avatar editor, keeping the earlier avatar once one was
					// chosen. Normal mode deals at once, or opens options first when
					// showOptionsOnStart is set.
					StringBuffer buffer = new StringBuffer();

					for (int index = 0; index != this.nameChars.length; ++index) {
						buffer.append(this.chars[this.nameChars[index]]);
					}

					currentPlayerName = new String(buffer).trim();
					savedSelection = menuValue;

					if (gameMode != 1) {
						this.setMenu(22, avatarChosen);
						return;
					}

					if (this.showOptionsOnStart) {
						this.showMenu(26);
					} else {
						this.game.resetRound(false);
						this.game.startHand(true, false);
						this.setState(2);
						this.redraw();
					}
				} else if (menu == 2) {
					if (selected == 0) {
						this.showMenu(27);
						return;
					}

					if (selected == 1) {
						this.showMenu(10);
						return;
					}

					// Item 2 starts the state 5 hand with its text counter at 0 and stops the
					// music before the first text appears.
					if (selected == 2) {
						menuValue = 0;
						this.setState(5);
						this.showMenu(11);
						stopSound();
						return;
					}

					if (selected == 3) {
						this.showMenu(8);
						return;
					}

					if (selected == 4) {
						this.showMenu(13);
						return;
					}
				} else if (menu == 3) {
					if (selected == 0) {
						this.showMenu(30);
						return;
					}

					if (selected == 1) {
						this.showMenu(8);
						return;
					}

					if (selected == 2) {
						this.showMenu(10);
						return;
					}

					if (selected == 3) {
						this.showMenu(13);
						return;
					}

					if (selected == 4) {
						this.showMenu(17);
						return;
					}
				} else {
					// Menus 8, 13 and 17 ignore confirm; they are left only with back.
					if (menu == 8 || menu == 13 || menu == 17) {
						return;
					}

					// Item 0 toggles sound and item 1 cycles gameSpeed 0, 1, 2, 0. Reopening the
					// menu refreshes its item texts. previousMenu is restored because setMenu
					// would otherwise record menu 1 as its own predecessor, and back would loop.
					if (menu == 1) {
						if (selected == 0) {
							if (soundOn && SoundManager.enabled && MusicPlayer.current == 7) {
								MusicPlayer.tracks[7].getState();
							}

							stopSound();
							soundOn = !soundOn;

							if (soundOn) {
								this.playSound(7);
							}
						} else if (selected == 1) {
							++gameSpeed;

							if (gameSpeed > 2) {
								gameSpeed = 0;
							}
						}

						int lastMenu = previousMenu;
						this.setMenu(menu, true);
						previousMenu = lastMenu;
						return;
					}

					if (menu == 10) {
						return;
					}

					// Item 0 resumes and restarts elapsedStart, items 1 to 4 open sub-menus, and
					// item 5 quits to the main menu.
					if (menu == 7) {
						if (selected == 0) {
							this.setState(2);
							GameScreen.elapsedStart = System.currentTimeMillis();
							return;
						}

						if (selected == 1) {
							this.showMenu(31);
							return;
						}

						if (selected == 2) {
							this.showMenu(1);
							return;
						}

						if (selected == 3) {
							this.showMenu(25);
							return;
						}

						if (selected == 4) {
							this.showMenu(3);
							return;
						}

						if (selected == 5) {
							this.showMenu(0);
							return;
						}
					} else {
						if (menu == 9) {
							this.setMenu(previousMenu, true);
							return;
						}

						// Confirming a state 5 text sets the shared 2 s delay and hands control
						// back to updateState.
						if (menu == 11) {
							setDelay(2000);
							this.inMenu = false;
						}
					}
				}
			}

			return;
		}

		// Back returns most menus to previousMenu. Fixed targets are used where that history would
		// be wrong: 3 goes to pause menu 7, and 18 goes to the main menu.
		if (keyBack) {
			if (menu == 29) {
				this.setMenu(0, true);
				return;
			}

			if (menu == 1) {
				this.setMenu(previousMenu, true);
				return;
			}

			if (menu == 22) {
				this.setMenu(previousMenu, true);
				return;
			}

			if (menu == 2) {
				this.setMenu(0, true);
				return;
			}

			if (menu == 3) {
				this.setMenu(7, true);
				return;
			}

			if (menu == 4) {
				this.setMenu(previousMenu, true);
				return;
			}

			if (menu == 5) {
				this.setMenu(18, true);
				return;
			}

			if (menu == 21) {
				this.showMenu(5);
				return;
			}

			if (menu == 6) {
				if (gameMode == 1) {
					if (normalSaved) {
						this.setMenu(5, true);
						return;
					}

					this.setMenu(18, true);
					return;
				}

				if (tournamentSaved) {
					this.setMenu(5, true);
					return;
				}

				this.setMenu(18, true);
				return;
			}

			if (menu == 7) {
				this.setState(2);
				GameScreen.elapsedStart = System.currentTimeMillis();
				return;
			}

			if (menu == 8) {
				this.setMenu(previousMenu, true);
				return;
			}

			if (menu == 9) {
				this.setMenu(previousMenu, true);
				return;
			}

			if (menu == 10) {
				this.setMenu(previousMenu, true);
				return;
			}

			if (menu == 11) {
				this.setMenu(2, true);
				return;
			}

			if (menu == 13) {
				this.setMenu(previousMenu, true);
				return;
			}

			if (menu == 15) {
				this.showMenu(0);
				return;
			}

			// Back from statistics works only when they were opened from the pause path; otherwise
			// the end-of-game flow continues only through confirm.
			if (menu == 16) {
				if (GameScreen.screenState != 15) {
					if (previousMenu == 7) {
						this.showMenu(7);
						return;
					}

					if (previousMenu == 31) {
						this.showMenu(31);
						return;
					}
				}
			} else if (menu == 17) {
				this.setMenu(previousMenu, true);
				return;
			} else if (menu == 18) {
				this.setMenu(0, false);
				return;
			} else if (menu == 25) {
				this.setMenu(menuContext, true);
				return;
			} else if (menu == 19) {
				this.setMenu(previousMenu, true);
				return;
			} else if (menu == 26) {
				this.setMenu(previousMenu, true);
				return;
			} else if (menu == 27) {
				this.setMenu(previousMenu, true);
				return;
			} else if (menu == 31) {
				this.showMenu(7);
				return;
			} else if (menu == 30 && hasSettings) {
				this.setMenu(previousMenu, true);
				return;
			}
		} else {
			if (menu == 23) {
				// Trophy browsing is limited to 0..awards[3]; when awards[3] is -1 there is no
				// trophy and the keys are ignored.
				byte bestAward = GameScreen.awards[3];

				if (bestAward != -1) {
					MenuItem item = menus[menu];
					int selected = item.selected;

					if (keyRight) {
						if (++selected > bestAward) {
							selected = bestAward;
						}

						item.drawnIndex = -1;
					} else if (keyLeft) {
						if (--selected < 0) {
							selected = 0;
						}

						item.drawnIndex = -1;
					}

					item.selected = selected;
				}
			} else if (menu == 27) {
				// In context 0 every character from 0 to characterCount - 1 can be shown;
				// otherwise seats 1 to seatCount - 1, skipping seat 0. Any change rebuilds the
				// text box through showPlayerStats.
				int current = menus[menu].selected;
				int next = current;

				if (keyLeft) {
					--next;

					if (menuContext == 0) {
						if (next < 0) {
							next = 0;
						}
					} else if (next < 1) {
						next = 1;
					}
				} else if (keyRight) {
					++next;

					if (menuContext == 0) {
						if (next == GameScreen.characterCount) {
							next = GameScreen.characterCount - 1;
						}
					} else if (next == GameScreen.seatCount) {
						next = GameScreen.seatCount - 1;
					}
				}

				if (current != next) {
					showPlayerStats(next);
					menus[menu].selected = next;
					menus[menu].drawnIndex = -1;
				}
			} else if (menu == 22) {
				// Four rows that wrap vertically: 0 set, 1 face, 2 hair, 3 accessory.
				int row = menus[menu].selected;

				if (keyUp) {
					if (--row < 0) {
						row = 3;
					}

					menus[menu].selected = row;
				} else if (keyDown) {
					if (++row == 4) {
						row = 0;
					}

					menus[menu].selected = row;
				} else if (row == 0) {
					// Switching the set resets face, hair and accessory to that set's defaults.
					// avatarSkin then comes from the first character whose rankBytes entry equals
					// the new face.
					if (keyLeft || keyRight) {
						firstAvatarSet = !firstAvatarSet;

						if (firstAvatarSet) {
							avatarHair = 0;
							avatarFace = 0;
							avatarAccessory = 2;
						} else {
							avatarHair = 12;
							avatarFace = 12;
							avatarAccessory = 5;
						}

						for (int index = 0; index != GameScreen.characterCount; ++index) {
							if (GameScreen.rankBytes[index] == avatarFace) {
								avatarSkin = GameScreen.chipBytes[index];
								break;
							}
						}
					}
				} else if (row == 1) {
					// Face indices wrap within their set, 0..11 in the first and 12..17 in the
					// second; for example, right from 17 goes to 12.
					int first;
					int end;

					if (firstAvatarSet) {
						first = 0;
						end = 12;
					} else {
						first = 12;
						end = 18;
					}

					int previousFace = avatarFace;

					if (keyRight) {
						++avatarFace;

						if (avatarFace == end) {
							avatarFace = first;
						}
					} else if (keyLeft) {
						--avatarFace;

						if (avatarFace < first) {
							avatarFace = end - 1;
						}
					}

					if (previousFace != avatarFace) {
						for (int index = 0; index != GameScreen.characterCount; ++index) {
							if (GameScreen.rankBytes[index] == avatarFace) {
								avatarSkin = GameScreen.chipBytes[index];
								break;
							}
						}
					}
				} else if (row == 2) {
					int first;
					int end;

					if (firstAvatarSet) {
						first = 0;
						end = 12;
					} else {
						first = 12;
						end = 18;
					}

					if (keyRight) {
						++avatarHair;

						if (avatarHair == end) {
							avatarHair = first;
						}
					} else if (keyLeft) {
						--avatarHair;

						if (avatarHair < first) {
							avatarHair = end - 1;
						}
					}
				} else if (row == 3) {
					// Accessories cycle through the set's three values plus -1: in the first set,
					// repeated right gives 2, -1, 0, 1, 2.
					int first;
					int end;

					if (firstAvatarSet) {
						first = 0;
						end = 3;
					} else {
						first = 3;
						end = 6;
					}

					// -1 stands for no accessory
					if (keyRight) {
						if (avatarAccessory == -1) {
							avatarAccessory = first;
						} else {
							++avatarAccessory;

							if (avatarAccessory == end) {
								avatarAccessory = -1;
							}
						}
					} else if (keyLeft) {
						if (avatarAccessory == -1) {
							avatarAccessory = end - 1;
						} else {
							--avatarAccessory;

							if (avatarAccessory < first) {
								avatarAccessory = -1;
							}
						}
					}
				}

				// Any arrow key writes all four edited values into the player's slot of the
				// GameScreen tables and marks the menu for redraw.
				if (keyUp || keyDown || keyRight || keyLeft) {
					GameScreen.suitBytes[GameScreen.playerCharacter] = (byte) avatarHair;
					GameScreen.rankBytes[GameScreen.playerCharacter] = (byte) avatarFace;
					GameScreen.chipBytes[GameScreen.playerCharacter] = (byte) avatarSkin;
					GameScreen.flagBytes[GameScreen.playerCharacter] = (byte) avatarAccessory;
					menus[menu].drawnIndex = -1;
				}
			} else if (menu == 13) {
				// Chip table pages run from 0 to 6, clamped at both ends.
				if (keyUp) {
					--menuValue;

					if (menuValue < 0) {
						menuValue = 0;
					}

					menus[menu].drawnIndex = -1;
				} else if (keyDown) {
					++menuValue;

					if (menuValue > 6) {
						menuValue = 6;
					}

					menus[menu].drawnIndex = -1;
				}
			} else if (menu == 6) {
				// Here held up or down keep their flags across frames, because run skips
				// clearKeys. This gate changes a letter on every fourth frame: keyRepeat 0 acts, 1
				// to 3 wait, then it wraps to 0. A fresh press resets it and acts at once.
				if (keyRepeat == 0) {
					if (keyDown) {
						// Letters wrap: past the dash back to A, and before A to the dash.
						this.nameChars[cursor]++;

						if (this.nameChars[cursor] >= this.chars.length) {
							this.nameChars[cursor] = 0;
						}

						menus[menu].drawnIndex = -1;
					} else if (keyUp) {
						this.nameChars[cursor]--;

						if (this.nameChars[cursor] < 0) {
							this.nameChars[cursor] = (byte) (this.chars.length - 1);
						}

						menus[menu].drawnIndex = -1;
					}
				}

				++keyRepeat;

				if (keyRepeat > 3) {
					keyRepeat = 0;
				}

				// The cursor clamps to slots 0..4 rather than wrapping.
				if (keyRight) {
					int last = this.nameChars.length - 1;
					++cursor;

					if (cursor > last) {
						cursor = last;
					}

					menus[menu].drawnIndex = -1;
				} else if (keyLeft) {
					--cursor;

					if (cursor < 0) {
						cursor = 0;
					}

					menus[menu].drawnIndex = -1;
				}
			} else if (menu == 8) {
				// Hand ranking pages run from 0 to 9, one per entry of handExamples.
				if (keyUp) {
					--menuValue;

					if (menuValue < 0) {
						menuValue = 0;
					}

					menus[menu].drawnIndex = -1;
				}

				if (keyDown) {
					++menuValue;

					if (menuValue > 9) {
						menuValue = 9;
					}

					menus[menu].drawnIndex = -1;
				}
			} else if (menu == 19) {
				// Only the hand and tournament tables page through entries 0 to 4; the money table
				// shows all five at once.
				if (scoreTable != 1) {
					if (keyUp) {
						--menuValue;

						if (menuValue < 0) {
							menuValue = 0;
						}

						menus[menu].drawnIndex = -1;
					}

					if (keyDown) {
						++menuValue;

						if (menuValue == 5) {
							menuValue = 4;
						}

						menus[menu].drawnIndex = -1;
					}
				}
			} else if (menu == 12) {
				// a card falls down the current column and bounces until it rests
				if (!this.cardLanded) {
					menuValue += this.fallSpeed;
					++this.fallSpeed;
					int limit = 0;
					int row = 0;

					// The landing height is the first empty slot of the column, counted from the
					// bottom. Clearing the grid whenever a column fills keeps an empty slot in
					// every column.
					for (int index = 0; index != this.cardGrid[cursor].length; ++index) {
						if (this.cardGrid[cursor][index] == -1) {
							limit = this.gridBottom - index * Layout.chipHeight;
							row = index;
							break;
						}
					}

					if (menuValue > limit) {
						menuValue = limit;
						// Each hit sends a third of the speed back upward; for example, 30 becomes
						// -10. Once a hit at speed 3 to 5 leaves ±1, the card settles into the
						// slot.
						this.fallSpeed = -(this.fallSpeed / 3);

						if (Math.abs(this.fallSpeed) == 1) {
							this.cardGrid[cursor][row] = (byte) this.fallingCard;
							this.cardLanded = true;

							// Filling the top slot of any column empties the whole grid and waits
							// 3 s; other landings wait 125 ms before the next drop.
							if (row + 1 == this.cardGrid[cursor].length) {
								for (int column = 0; column != this.cardGrid.length; ++column) {
									for (int index = 0; index != this.cardGrid[column].length; ++index) {
										this.cardGrid[column][index] = -1;
									}
								}

								setDelay(3000);
							} else {
								setDelay(125);
							}
						}
					}

					menus[menu].drawnIndex = -1;
				} else if (isDelayOver()) {
					// A new drop picks a random column, starts one card height below panelY, and
					// falls at twice the card height per frame.
					this.fallSpeed = Layout.chipHeight * 2;
					this.cardLanded = false;
					cursor = random(this.cardGrid.length);
					menuValue = panelY + Layout.chipHeight;
					this.fallingCard = random(this.chipIcons[0].length);
				}
			}

			// The portrait and the text share the screen. Up at the top of the text brings the
			// portrait back. Down while it shows hides it and consumes keyDown, so the text does
			// not also scroll in the same frame.
			if (menuId == 27) {
				if (keyUp) {
					if (!showPortrait && textBox.scrollLine == 0) {
						showPortrait = true;
						menus[menu].drawnIndex = -1;
					}
				} else if (keyDown && showPortrait) {
					showPortrait = false;
					keyDown = false;
					menus[menu].drawnIndex = -1;
				}
			}

			// Any menu with a text box scrolls it with down (2) and up (1) and marks the menu for
			// redraw.
			if (textBox != null) {
				if (keyDown) {
					textBox.scroll(2);
					menus[menu].drawnIndex = -1;
				}

				if (keyUp) {
					textBox.scroll(1);
					menus[menu].drawnIndex = -1;
				}
			}
		}
	}

	/**
	 * Only up and down are cleared on release, because they are the only keys run lets persist
	 * across frames, in name entry and on bet screen 10; all other keys last a single frame.
	 */
	public final void keyReleased(int keyCode) {
		int gameAction = this.getGameAction(keyCode);

		if (gameAction == 1) {
			keyUp = false;
			return;
		}

		if (gameAction == 6) {
			keyDown = false;
		}
	}

	public final void keyPressed(int keyCode) {
		// Soft keys are checked first and return, so they never also set a game action.
		if (keyCode == this.backKeyCode) {
			keyBack = true;
			return;
		}

		if (keyCode == this.selectKeyCode) {
			keySelect = true;
			return;
		}

		int gameAction = this.getGameAction(keyCode);

		// Key codes 48 to 57 are the ASCII digits 0 to 9; 42 is '*' and 35 is '#'.
		if (keyCode == 49) {
			numberKey = 1;
		} else if (keyCode == 50) {
			numberKey = 2;
		} else if (keyCode == 51) {
			numberKey = 3;
		} else if (keyCode == 52) {
			numberKey = 4;
		} else if (keyCode == 53) {
			numberKey = 5;
		} else if (keyCode == 54) {
			numberKey = 6;
		} else if (keyCode == 55) {
			numberKey = 7;
		} else if (keyCode == 56) {
			numberKey = 8;
		} else if (keyCode == 57) {
			numberKey = 9;
		} else if (keyCode == 48) {
			numberKey = 0;
		}

		if (keyCode == 42) {
			keyStar = true;
		} else if (keyCode == 35) {
			keyPound = true;
		}

		// Keypad 2, 4, 6 and 8 act as arrows and 5 as fire, in addition to the device mapping
		// below (MIDP game actions UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8).
		if (keyCode == 50) {
			keyUp = true;
		} else if (keyCode == 52) {
			keyLeft = true;
		} else if (keyCode == 54) {
			keyRight = true;
		} else if (keyCode == 56) {
			keyDown = true;
		} else if (numberKey == 5) {
			keyFire = true;
		}

		if (gameAction == 8) {
			keyFire = true;
		} else if (gameAction == 1) {
			keyUp = true;
		} else if (gameAction == 2) {
			keyLeft = true;
		} else if (gameAction == 5) {
			keyRight = true;
		} else if (gameAction == 6) {
			keyDown = true;
		}

		// Tells GameScreen that a key arrived; keyRepeat restarts so name entry reacts to this
		// press at once.
		GameScreen.inputReceived = true;
		keyRepeat = 0;
	}

	/**
	 * Reads the sound bank from /sm.dat only when SoundManager is enabled; closeResource runs in
	 * either case.
	 */
	private static void loadSound() {
		if (SoundManager.enabled) {
			openResource("/sm.dat");
		}

		if (SoundManager.enabled) {
			SoundManager.load(resource);
		}

		closeResource();
	}

	public final void playSound(int sound) {
		// -1 and 99 mean no sound. Nothing plays while a hand is fast-forwarded in state 2 or
		// while sound is off. Sound 6 passes 0 as SoundManager's second argument; all others pass
		// 1.
		if (sound != -1 && sound != 99) {
			if (this.state == 2 && GameScreen.fastForward) {
				return;
			}

			if (soundOn) {
				if (sound == 6) {
					SoundManager.play(sound, 0);
					return;
				}

				SoundManager.play(sound, 1);
			}
		}
	}

	/**
	 * Leaves SoundManager alone when sound is already off.
	 */
	public static void stopSound() {
		if (soundOn) {
			SoundManager.stop();
		}
	}

	/**
	 * Needs mainFont and the stage 1 images in place. It builds GameScreen and its tables from
	 * /pd, creates all 32 menus, lays out the panel and card grid, and prepares the sample hands
	 * and letter set. With no stored settings it also installs default scores and options.
	 */
	private void loadData() {
		this.backKeyCode = -6;
		this.selectKeyCode = -7;
		fontHeight = mainFont.height;
		// For now texts holds the language names from /languages.dat, which menu 20 lists as items
		// 0 to 4; the chosen language's file replaces it later.
		texts = loadText("/languages.dat");
		System.gc();
		this.game = new GameScreen(this);
		openResource("/pd");
		GameScreen.loadTables(resource);
		closeResource();
		PlayerStats.game = this.game;
		MenuItem.setStyle(mainFont, 6645093, 11053479, 1);
		menus = new MenuItem[32];
		// Each byte array lists text indices for the items. -1 marks an item whose text setMenu
		// fills in later (menu 1) or a blank item (menu 26, item 3).
		menus[0] = new MenuItem(new byte[] { 0, 42, 22, 1, 2, 3 });
		menus[2] = new MenuItem(new byte[] { 29, 14, 10, 12, 16 });
		menus[3] = new MenuItem(new byte[] { 59, 12, 14, 16, 10 });
		menus[4] = new MenuItem();
		menus[6] = new MenuItem();
		menus[7] = new MenuItem(new byte[] { 13, 60, 42, 22, 1, 15 });
		menus[5] = new MenuItem(new byte[] { 4, 5 });
		menus[8] = new MenuItem();
		menus[10] = new MenuItem();
		menus[1] = new MenuItem(new byte[] { -1, -1 });
		menus[9] = new MenuItem();
		menus[11] = new MenuItem();
		menus[12] = new MenuItem();
		menus[13] = new MenuItem();
		menus[14] = new MenuItem();
		menus[15] = new MenuItem();
		menus[16] = new MenuItem();
		menus[17] = new MenuItem();
		menus[18] = new MenuItem(new byte[] { 45, 46 });
		menus[19] = new MenuItem();
		menus[20] = new MenuItem(new byte[] { 0, 1, 2, 3, 4 });
		menus[21] = new MenuItem();
		menus[22] = new MenuItem();
		menus[23] = new MenuItem();
		menus[24] = new MenuItem();
		menus[25] = new MenuItem(new byte[] { 21, 45, 46 });
		menus[26] = new MenuItem(new byte[] { 23, 24, 25, -1, 28 });
		menus[27] = new MenuItem();
		menus[28] = new MenuItem(new byte[] { 6, 7 });
		menus[29] = new MenuItem();
		menus[30] = new MenuItem();
		menus[31] = new MenuItem(new byte[] { 17, 29 });
		System.gc();
		panelX = 22;
		panelY = 61;
		// The panel is inset 22 px on each side, so 240 - 44 = 196 px wide. The grid holds whole
		// cards only; for example, 196 / 28 gives 7 columns for a 28 px wide icon.
		panelWidth = screenWidth - 44;
		panelHeight = MenuItem.contentBottom - 50 - 22;
		int columns = panelWidth / Layout.chipWidth;
		int rows = panelHeight / Layout.chipHeight;
		this.gridBottom = panelY + panelHeight;
		this.cardGrid = new byte[columns][rows];
		System.gc();
		// One sample hand per ranking page of menu 8, looked up by menuValue.
		this.handExamples = new Hand[10];
		this.handExamples[9] = new Hand(new Card[] { new Card(0, 10), new Card(3, 7), new Card(1, 4), new Card(2, 1), new Card(0, 0) }, 5);
		this.handExamples[8] = new Hand(new Card[] { new Card(1, 9), new Card(2, 9), new Card(3, 6), new Card(2, 4), new Card(1, 1) }, 5);
		this.handExamples[7] = new Hand(new Card[] { new Card(0, 11), new Card(3, 11), new Card(1, 1), new Card(2, 1), new Card(0, 5) }, 5);
		this.handExamples[6] = new Hand(new Card[] { new Card(1, 4), new Card(2, 4), new Card(3, 4), new Card(2, 12), new Card(1, 8) }, 5);
		this.handExamples[5] = new Hand(new Card[] { new Card(0, 11), new Card(3, 10), new Card(1, 9), new Card(2, 8), new Card(0, 7) }, 5);
		this.handExamples[4] = new Hand(new Card[] { new Card(1, 10), new Card(1, 8), new Card(1, 6), new Card(1, 5), new Card(1, 0) }, 5);
		this.handExamples[3] = new Hand(new Card[] { new Card(1, 9), new Card(2, 9), new Card(3, 9), new Card(2, 5), new Card(1, 5) }, 5);
		this.handExamples[2] = new Hand(new Card[] { new Card(1, 7), new Card(2, 7), new Card(3, 7), new Card(0, 7), new Card(1, 12) }, 5);
		this.handExamples[1] = new Hand(new Card[] { new Card(0, 10), new Card(0, 9), new Card(0, 8), new Card(0, 7), new Card(0, 6) }, 5);
		this.handExamples[0] = new Hand(new Card[] { new Card(1, 12), new Card(1, 11), new Card(1, 10), new Card(1, 9), new Card(1, 8) }, 5);
		// 29 letters: 26 generated from 'A' by incrementing the char, then three punctuation
		// entries.
		this.chars = new String[29];
		char letter = 'A';

		for (int index = 0; index != 26; ++index) {
			this.chars[index] = "" + letter;
			++letter;
		}

		this.chars[26] = " ";
		this.chars[27] = ".";
		this.chars[28] = "-";
		this.nameChars = new byte[5];
		firstRun = false;

		// no stored settings: use the defaults
		if (!hasSettings) {
			System.gc();
			soundOn = true;
			normalSaved = false;
			tournamentSaved = false;
			firstRun = true;
			gameSpeed = 2;
			savedSelection = 2;
			this.scoreNames = new String[3][5];
			// Default money scores are in descending order, matching how insertHighScore walks
			// from rank 0 to find the first smaller entry.
			this.moneyScores = new short[5];
			this.moneyScores[0] = 5500;
			this.moneyScores[1] = 4250;
			this.moneyScores[2] = 3700;
			this.moneyScores[3] = 2800;
			this.moneyScores[4] = 1650;
			this.bestHandNames = new String[5];
			GameScreen.bettingRound = 0;
			this.bestHands = new Hand[5];
			this.bestHands[0] = new Hand(new Card[] { new Card(0, 8, true), new Card(3, 8, true), new Card(1, 8, true), new Card(2, 1, true),
					new Card(0, 1, true) }, 5);
			this.bestHands[1] = new Hand(new Card[] { new Card(0, 9, true), new Card(0, 6, true), new Card(0, 5, true), new Card(0, 2, true),
					new Card(0, 0, true) }, 5);
			this.bestHands[2] = new Hand(new Card[] { new Card(0, 7, true), new Card(3, 6, true), new Card(1, 5, true), new Card(2, 4, true),
					new Card(0, 3, true) }, 5);
			this.bestHands[3] = new Hand(new Card[] { new Card(1, 10, true), new Card(2, 10, true), new Card(3, 10, true), new Card(2, 4, true),
					new Card(1, 0, true) }, 5);
			this.bestHands[4] = new Hand(new Card[] { new Card(0, 6, true), new Card(3, 6, true), new Card(1, 6, true), new Card(2, 11, true),
					new Card(0, 2, true) }, 5);
			// Each tournament row holds four award bytes, -1 meaning none, in the same layout as
			// GameScreen.awards.
			this.tournamentTrophies = new byte[5][4];
			this.tournamentScores = new int[5];

			// Tournament table 2 starts with "---" names and zero scores; the other two tables
			// start with preset names.
			for (int table = 0; table != 3; ++table) {
				if (table == 2) {
					this.scoreNames[2][0] = new String("---");
					this.scoreNames[2][1] = new String("---");
					this.scoreNames[2][2] = new String("---");
					this.scoreNames[2][3] = new String("---");
					this.scoreNames[2][4] = new String("---");
				} else {
					this.scoreNames[table][0] = new String("DAN");
					this.scoreNames[table][1] = new String("MARK");
					this.scoreNames[table][2] = new String("JERRY");
					this.scoreNames[table][3] = new String("STEVE");
					this.scoreNames[table][4] = new String("JIMMY");
				}
			}

			for (int index = 0; index != 5; ++index) {
				this.tournamentScores[index] = 0;
				this.tournamentTrophies[index] = new byte[] { -1, -1, -1, -1 };
			}

			this.showOptionsOnStart = false;
			GameScreen.randomSeatOn = false;
			GameScreen.timerOn = false;
			GameScreen.betLimitOn = false;
			maxLevel = 0;
		}
	}

	/**
	 * Settings are written before the MIDlet exits, so sound and score changes persist.
	 */
	private void exitGame() {
		this.saveSettings();
		midlet.exitApp();
	}

	/**
	 * Format: an int count followed by that many UTF strings. On a read error the exception is
	 * logged and the array is returned with its later entries null, or null if even the count
	 * failed.
	 */
	private static String[] loadText(String path) {
		System.gc();
		String[] lines = null;
		openResource(path);

		try {
			lines = new String[resource.readInt()];

			for (int index = 0; index != lines.length; ++index) {
				lines[index] = resource.readUTF();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Engine::loadText()");
		}

		closeResource();
		return lines;
	}

	/**
	 * Stage 0 reads /g0, stage 1 fonts and /g1, stage 2 /pg0 and /g2, and stage 3 continues in
	 * /g2. Each file is read strictly in sequence as length-prefixed images, so reads must match
	 * the file order exactly. Any exception ends the stage and is only logged.
	 */
	private void loadImages(int stage) {
		try {
			if (stage == 0) {
				openResource("/g0");
				// The splash is drawn at once by redraw, kept about 100 ms, then freed before the
				// next images load.
				splashImage = readImage();
				this.redraw();
				Thread.sleep(100L);
				Thread.yield();
				splashImage = null;
				System.gc();
				titleImage = readImage();
				loadingImage = readImage();
				closeResource();
				debugText = " FINE STAGE 0";
				return;
			}

			if (stage == 1) {
				debugText = " INIZIO STAGE 1";
				mainFont = new FontRenderer("/f0", 1);
				System.gc();
				largeFont = new FontRenderer("/f1", 1);
				System.gc();
				debugText = "DOPO FONT STAGE 1";
				openResource("/g1");
				debugText = " DOPO G1 STAGE 1";
				slideImages = null;
				portraitImages = null;
				bannerImage = null;
				highlightImage = null;
				debugText = "PRIMA MenuScreen STAGE 1";
				menuScreen = readImage();
				debugText = "DOPO MenuScreen STAGE 1";
				debugText = "PRIMA Background STAGE 1";
				// Each counted group starts with one count byte, followed by that many images.
				backgrounds = new Image[resource.readByte()];
				debugText = "DOPO Background STAGE 1";
				System.out.println("backgrounds " + backgrounds.length);

				for (int index = 0; index != backgrounds.length; ++index) {
					backgrounds[index] = readImage();
				}

				footerBar = null;
				topBarImage = null;
				debugText = "PRIMA Interstitial STAGE 1";
				slideImages = new Image[resource.readByte()];
				debugText = "DOPO Interstitial STAGE 1";

				for (int index = 0; index != slideImages.length; ++index) {
					slideImages[index] = readImage();
				}

				// Table geometry in GameScreen comes from image sizes, so it follows the graphics.
				GameScreen.seatSpacing = slideImages[0].getWidth();
				GameScreen.panelOffset = slideImages[0].getHeight();
				debugText = "PRIMA imEnemy STAGE 1";
				portraitImages = new Image[resource.readByte()];
				debugText = "DOPO imEnemy STAGE 1";

				for (int index = 0; index != portraitImages.length; ++index) {
					portraitImages[index] = readImage();
				}

				topBarImage = readImage();
				footerBar = readImage();
				debugText = "PRIMA imDATA STAGE 1";
				byte[] frameData = readBytes();
				debugText = "DOPO imDATA STAGE 1";
				// frameRight is frameLeft with each pixel row reversed. Drawn right-anchored and
				// left-anchored at the same x, the pair forms a symmetric frame.
				frameLeft = Image.createImage(frameData, 0, frameData.length);
				frameRight = decodeImage(frameData, 2);
				System.gc();
				frameFill = readImage();
				frameEdge = readImage();
				GameScreen.bottomMargin = frameEdge.getWidth();
				trophies = new Image[4];

				for (int index = 0; index != 4; ++index) {
					trophies[index] = readImage();
				}

				medals = new Image[3];

				for (int index = 0; index != 3; ++index) {
					medals[index] = readImage();
				}

				emptyMedal = readImage();
				trophyHeight = trophies[0].getHeight();
				medalHeight = medals[0].getHeight();

				if (backgrounds == null || backgrounds.length <= 0) {
					GameScreen.backgroundWidth = 0;
				} else {
					GameScreen.backgroundWidth = backgrounds[0].getWidth();
				}

				GameScreen.frameWidth = frameLeft.getWidth();
				GameScreen.tileWidth = frameFill.getWidth();
				GameScreen.tableSlot = 138 + frameFill.getHeight();
				bannerImage = readImage();
				GameScreen.bannerWidth = bannerImage.getWidth();
				potImage = readImage();
				highlightImage = readImage();
				// scrollRange is 683 minus the screen width, 443 here; backgroundOffset puts the
				// background's right edge on the screen's right edge.
				GameScreen.scrollRange = 683 - screenWidth;
				GameScreen.backgroundOffset = -(GameScreen.backgroundWidth - screenWidth);
				panelImage = readImage();
				handOverlayImage = readImage();
				labelImage = readImage();
				arrowLeft = readImage();
				arrowRight = readImage();
				arrowUp = readImage();
				arrowDown = readImage();
				iconImages = new Image[resource.readByte()];

				for (int index = 0; index != iconImages.length; ++index) {
					iconImages[index] = readImage();
				}

				this.chipIcons = new Image[2][];
				this.chipIcons[0] = new Image[4];
				this.chipIcons[1] = new Image[4];

				for (int index = 0; index != 4; ++index) {
					this.chipIcons[0][index] = readImage();
				}

				for (int index = 0; index != 4; ++index) {
					this.chipIcons[1][index] = readImage();
				}

				dealerButtonImage = readImage();
				debugText = "PRIMA imSFK STAGE 1";
				System.gc();
				softKeys = new Image[3];
				debugText = "DOPO imSFK STAGE 1";

				for (int index = 0; index != softKeys.length; ++index) {
					softKeys[index] = readImage();
				}

				softKeys[0].getHeight();
				softKeys[0].getWidth();
				debugText = "PRIMA RESclose STAGE 1";
				closeResource();
				debugText = "DOPO RESclose STAGE 1";
				// Layout.chipWidth and chipHeight come from the first card icon; loadData and the
				// menu 12 animation depend on them.
				Layout.chipWidth = this.chipIcons[0][0].getWidth();
				Layout.chipHeight = this.chipIcons[0][0].getHeight();
				dealerButtonImage.getWidth();
				debugText = "FINE CARICAMENTO STAGE 1";
				return;
			}

			// Stage 2 leaves /g2 open on purpose: stage 3 keeps reading card faces from the same
			// stream and closes it.
			if (stage == 2) {
				debugText = "INIZIO CARICAMENTO STAGE 2";
				openResource("/pg0");
				debugText = "DOPO RESopen STAGE 2";
				GameScreen.loadSprites(resource);
				debugText = "DOPO Game.load...STAGE 2";
				closeResource();
				debugText = "DOPO RESclose STAGE 2";
				openResource("/g2");
				cardBackImage = readImage();
				suitImages = new Image[4];

				for (int index = 0; index != 4; ++index) {
					suitImages[index] = readImage();
				}

				// the card flying from the deck: the back, upright and tilted up to 3 steps either side
				cardFlightFrames = new Image[7];

				for (int index = 0; index != cardFlightFrames.length; ++index) {
					cardFlightFrames[index] = cardBackImage;
				}

				return;
			}

			if (stage == 3) {
				debugText = "INIZIO CARICAMENTO STAGE 3";
				System.gc();
				cardImages = new Image[2][13];

				// Two sets of 13 face images, read in order.
				for (int set = 0; set != 2; ++set) {
					for (int index = 0; index != 13; ++index) {
						cardImages[set][index] = readImage();
					}
				}

				closeResource();
			}
		} catch (Exception e) {
			System.out.println("DBGTEST : " + debugText);
			e.printStackTrace();

			if (debug) {
				debugText = debugText + "__" + e.getMessage();
			}
		}
	}

	/**
	 * Clears keys, resets stateStep and leaves menu mode before any state-specific setup, so no
	 * key from the previous screen leaks into the new one.
	 */
	private void setState(int newState) {
		clearKeys();
		this.state = newState;
		this.stateStep = 0;
		this.inMenu = false;

		if (this.state == 1) {
			return;
		}

		if (this.state == 6) {
			// updateState's stage 6 waits for this delay before moving to stage 7.
			setDelay(4300);
			System.out.println("state_load1");
			return;
		}

		if (this.state == 7) {
			setDelay(4000);
			System.out.println("state_load2");
			return;
		}

		// State 5 always uses normal mode and deals a fresh hand.
		if (this.state == 5) {
			gameMode = 1;
			this.game.resetRound(false);
			this.game.startHand(true, false);
			return;
		}

		if (this.state == 2 && soundOn) {
			stopSound();
		}
	}

	/**
	 * In context 0, index is the character id and is shown 1-based; otherwise the seat index is
	 * mapped to its characterId and shown as is. Per-character strings sit at offsets 275, 62, 102
	 * and 142 of texts, and "\N" sequences split the Label text into lines.
	 */
	private static void showPlayerStats(int index) {
		int character;

		if (menuContext == 0) {
			character = index;
		} else {
			character = GameScreen.seats[index].characterId;
		}

		infoPlayer = new PlayerStats(character, 1, halfWidth, 0);
		infoPlayer.animated = false;
		infoPlayer.screenY = GameScreen.portraitY;
		StringBuffer buffer = new StringBuffer();

		if (menuContext == 0) {
			buffer.append((character + 1) + " ");
		} else {
			buffer.append(index + " ");
		}

		buffer.append("> " + texts[275 + character] + "\\N \\N");
		buffer.append(texts[182] + ": " + texts[62 + character] + "\\N");
		buffer.append(texts[183] + ": " + texts[102 + character] + "\\N \\N");
		buffer.append(texts[142 + character]);
		textBox = new Label(buffer.toString(), null, panelWidth, panelHeight, mainFont);
	}

	/**
	 * Same as setMenu with keepState false, which MenuItem.activate receives.
	 */
	public final void showMenu(int newMenu) {
		this.setMenu(newMenu, false);
	}

	/**
	 * Clears keys and shifts menu into previousMenu. It resets cursor, menuValue (except for 11)
	 * and the text box, then builds the new menu's content by id. Title overflow is measured
	 * before MenuItem.activate, and the starting selection of menus 27 and 23 is set after it.
	 */
	private void setMenu(int newMenu, boolean keepState) {
		clearKeys();
		previousMenu = menu;
		menu = newMenu;
		cursor = 0;

		// Menu 11 keeps menuValue because it carries the state 5 text counter.
		if (newMenu != 11) {
			menuValue = 0;
		}

		textBox = null;
		System.gc();
		this.inMenu = true;
		MenuItem.titleScroll = 0;
		MenuItem.titleOverflow = 0;
		MenuItem.redrawAll = true;
		System.out.println("SetMenu " + newMenu);

		if (menu == 7) {
			menuContext = 7;
		}

		if (menu == 23) {
			// The player's name becomes this menu's title, and seat 0 is placed at its table
			// position for the portrait.
			largeTexts[23] = currentPlayerName;
			GameScreen.seats[0].screenX = GameScreen.seatX(0);
			GameScreen.seats[0].screenY = GameScreen.seatY(0);
			this.game.setState(4);
		} else if (menu == 27) {
			showPortrait = true;

			if (menuContext == 0) {
				showPlayerStats(0);
			} else {
				showPlayerStats(1);
			}
		} else if (menu == 24) {
			StringBuffer buffer = new StringBuffer();

			// The heading depends on level: levels 0 to 3 show texts[47] and level + 1 (level 2
			// shows 3), level 4 shows texts[58] and level 5 texts[48].
			if (level < 4) {
				buffer.append(texts[47] + " " + (level + 1));
			} else if (level == 4) {
				buffer.append(texts[58]);
			} else if (level == 5) {
				buffer.append(texts[48]);
			}

			buffer.append(" - ");

			if (GameScreen.finishPosition == 1) {
				buffer.append(texts[52]);
			} else if (GameScreen.finishPosition == 2) {
				buffer.append(texts[53]);
			} else if (GameScreen.finishPosition == 3) {
				buffer.append(texts[54]);
			} else {
				buffer.append(texts[55] + " " + GameScreen.finishPosition);
			}

			buffer.append("\\N \\N");

			// Only first place pays totalBank and blocks resume; it also creates 125 sparks for
			// the celebration drawn by draw.
			if (GameScreen.finishPosition == 1) {
				buffer.append(texts[365] + " $" + GameScreen.totalBank);
				canResume = false;
			} else {
				buffer.append(texts[365] + " $0");
			}

			buffer.append("\\N" + this.game.statusText);

			if (GameScreen.finishPosition == 1) {
				buffer.append("\\N \\N" + texts[371 + level]);
				GameScreen.sparkX = new short[125];
				GameScreen.sparkY = new short[125];
				GameScreen.sparkColor = new int[125];

				for (int index = 0; index != 125; ++index) {
					GameScreen.resetSpark(index);
				}

				this.playSound(5);
			}

			textBox = new Label(buffer.toString(), null, panelWidth, panelHeight, mainFont);
		} else if (menu == 13) {
			// Opened from menu 3 in a tournament, the chip table starts at the current level's
			// page; for example, level 2 opens page 3.
			if (gameMode == 0 && previousMenu == 3) {
				menuValue = level + 1;
			}
		} else if (menu == 5) {
			// without a saved game go straight to name entry
			int redirect = -1;

			if (gameMode == 0 && !tournamentSaved) {
				redirect = 6;
			}

			if (gameMode == 1 && !normalSaved) {
				redirect = 6;
			}

			if (redirect != -1) {
				this.showMenu(redirect);
				return;
			}
		} else if (menu == 0) {
			canResume = true;
			menuContext = 0;

			if (previousMenu == 16) {
				stopSound();
			}

			// After the language choice or the first-run sound question, best-hand names are
			// rebuilt from their hands in the newly loaded texts. The name placeholder comes from
			// texts[247], and settings are saved.
			if (previousMenu == 28 || previousMenu == 20) {
				for (int index = 0; index != 5; ++index) {
					this.bestHands[index].enumerateOutcomes(new Card[0], 0, 47, false);
					this.bestHandNames[index] = texts[189 + this.bestHands[index].rank];
				}

				currentPlayerName = "-" + texts[247] + "-";
				this.saveSettings();
			}
		} else if (menu == 22) {
			largeTexts[22] = currentPlayerName;

			// A first visit installs face 0, hair 0, accessory 2 from the first set.
			if (!keepState) {
				avatarHair = 0;
				avatarFace = 0;
				avatarAccessory = 2;
				firstAvatarSet = true;
				avatarChosen = true;
			}

			// The seat table shrinks to the player alone for the preview, with activeCount and
			// currentSeat set to match.
			GameScreen.seats = new PlayerStats[1];
			GameScreen.seats[0] = new PlayerStats(currentPlayerName, 0, 0, GameScreen.seatX(0), GameScreen.seatY(0));
			GameScreen.suitBytes[GameScreen.playerCharacter] = (byte) avatarHair;
			GameScreen.rankBytes[GameScreen.playerCharacter] = (byte) avatarFace;
			GameScreen.flagBytes[GameScreen.playerCharacter] = (byte) avatarAccessory;
			GameScreen.seats[0].setCharacter(GameScreen.playerCharacter);
			this.game.setState(4);
			GameScreen.activeCount = 1;
			GameScreen.currentSeat = 1;
			tournamentLost = false;
		} else if (menu == 6) {
			if (gameMode == 0) {
				tournamentRunning = true;
				level = 0;
			}

			// Converts currentPlayerName to letter indices, padding with spaces to five slots. A
			// character not in chars leaves that slot's previous index.
			int length = currentPlayerName.length();

			for (int index = 0; index != this.nameChars.length; ++index) {
				String letter;

				if (index >= length) {
					letter = new String(" ");
				} else {
					letter = new String("" + currentPlayerName.charAt(index));
				}

				for (int code = 0; code != this.chars.length; ++code) {
					if (this.chars[code].compareTo(letter) == 0) {
						this.nameChars[index] = (byte) code;
						break;
					}
				}
			}

			menuValue = savedSelection;
		} else if (menu == 8) {
			menuValue = 0;
		} else if (menu == 1) {
			if (soundOn) {
				menus[menu].items[0] = 6;
			} else {
				menus[menu].items[0] = 7;
			}

			if (gameSpeed == 0) {
				menus[menu].items[1] = 18;
			} else if (gameSpeed == 1) {
				menus[menu].items[1] = 8;
			} else if (gameSpeed == 2) {
				menus[menu].items[1] = 9;
			}
		} else if (menu == 4) {
			String about = texts[44] + " " + midlet.getAppProperty("MIDlet-Version") + "\\N \\N" + texts[49];
			textBox = new Label(about, null, panelWidth, panelHeight, mainFont);
		} else if (menu == 10) {
			System.gc();
			textBox = new Label(texts[206], null, panelWidth, panelHeight, mainFont);
		} else if (menu == 15) {
			textBox = new Label(texts[211], null, panelWidth, panelHeight, mainFont);
		} else if (menu == 30) {
			System.gc();

			if (!hasSettings) {
				softKeyLayout[30] = new byte[] { -1, 0 };
			} else {
				softKeyLayout[30] = new byte[] { 1, -1 };
			}

			textBox = new Label(texts[61], null, panelWidth, panelHeight, mainFont);
		} else if (menu == 29) {
			textBox = new Label("\\c \\N" + texts[364], null, panelWidth, panelHeight, mainFont);
		} else if (menu == 11) {
			// menuValue 0 and 1 pick texts 212 and 213; higher values jump to 30 onward, so
			// menuValue 2 gives 30 and 5 gives 33.
			int textIndex = 212 + menuValue;

			if (textIndex > 213) {
				textIndex = 30 + (textIndex - 214);
			}

			textBox = new Label(texts[textIndex], null, panelWidth, panelHeight, mainFont);
		} else if (menu == 17) {
			textBox = new Label(texts[200], null, panelWidth, panelHeight, mainFont);
		} else if (menu == 21) {
			textBox = new Label(texts[205], null, panelWidth, panelHeight, mainFont);
		} else if (menu == 16) {
			StringBuffer buffer = new StringBuffer();
			PlayerStats player = GameScreen.seats[0];
			int hands = GameScreen.handCount;
			int showdowns = player.finishedHands;
			int entered = player.flopsSeen;
			int actions = player.actions;

			// Zero divisors become 1; a zero count still shows 0%.
			if (hands == 0) {
				hands = 1;
			}

			if (showdowns == 0) {
				showdowns = 1;
			}

			if (entered == 0) {
				entered = 1;
			}

			if (actions == 0) {
				actions = 1;
			}

			// Integer percentages truncate, so their sum can fall short of 100. For example, three
			// actions of one check, one call and one fold give 33 each, and the remaining 1 goes
			// to checks, making 34.
			int checks = player.checks * 100 / actions;
			int bets = player.bets * 100 / actions;
			int raises = player.raises * 100 / actions;
			int calls = player.calls * 100 / actions;
			int folds = player.folds * 100 / actions;
			int allIns = player.allIns * 100 / actions;
			int blinds = player.blinds * 100 / actions;
			// give the rounding remainder to the first non-zero share
			int remainder = 100 - (checks + bets + calls + raises + folds + allIns + blinds);

			if (remainder > 0) {
				if (checks != 0) {
					checks += remainder;
				} else if (calls != 0) {
					calls += remainder;
				} else if (raises != 0) {
					raises += remainder;
				} else if (folds != 0) {
					folds += remainder;
				} else if (bets != 0) {
					bets += remainder;
				} else if (blinds != 0) {
					blinds += remainder;
				}
			}

			buffer.append(texts[43] + " : " + GameScreen.handCount);
			buffer.append("\\N");
			buffer.append(texts[210] + " " + (player.wins * 100 / hands) + "%");
			buffer.append("\\N");
			buffer.append(texts[34] + " " + (player.showdownWins * 100 / showdowns) + "%");
			buffer.append("\\N");

			// During a hand opened from the pause menu, the divisor handCount + 1 includes the
			// hand in progress.
			if (GameScreen.bettingRound != 0 && previousMenu == 7) {
				buffer.append(texts[39] + " " + (player.flopsSeen * 100 / (GameScreen.handCount + 1)) + "%");
			} else {
				buffer.append(texts[39] + " " + (player.flopsSeen * 100 / hands) + "%");
			}

			buffer.append("\\N");
			buffer.append(texts[40] + " " + (player.wonAfterFlop * 100 / entered) + "%");
			buffer.append("\\N \\N");
			buffer.append(texts[35]);
			buffer.append("\\N");
			buffer.append(texts[36] + " " + blinds + "%");
			buffer.append("\\N");
			buffer.append(texts[185] + " " + checks + "%");
			buffer.append("\\N");
			buffer.append(texts[188] + " " + bets + "%");
			buffer.append("\\N");
			buffer.append(texts[184] + " " + raises + "%");
			buffer.append("\\N");
			buffer.append(texts[187] + " " + calls + "%");
			buffer.append("\\N");
			buffer.append(texts[186] + " " + folds + "%");
			buffer.append("\\N");
			buffer.append(texts[215] + " " + allIns + "%");
			buffer.append("\\N \\N");

			if (!player.seated && GameScreen.handCount > 0) {
				++hands;
			}

			int endedPreflop = player.endedPreflop * 100 / hands;
			int endedFlop = player.endedFlop * 100 / hands;
			int endedTurn = player.endedTurn * 100 / hands;
			int endedRiver = player.endedRiver * 100 / hands;
			int reachedShowdown = player.finishedHands * 100 / hands;
			// showdownShare absorbs the rounding shortfall, so the five stage lines add up to 100.
			int showdownShare = reachedShowdown + (100 - (endedPreflop + endedFlop + endedTurn + endedRiver + reachedShowdown));
			buffer.append(texts[41]);
			buffer.append("\\N");
			buffer.append(texts[37] + " " + endedPreflop + "%");
			buffer.append("\\N");
			buffer.append(texts[201] + " " + endedFlop + "%");
			buffer.append("\\N");
			buffer.append(texts[202] + " " + endedTurn + "%");
			buffer.append("\\N");
			buffer.append(texts[203] + " " + endedRiver + "%");
			buffer.append("\\N");
			buffer.append(texts[38] + " " + showdownShare + "%");
			StringBuffer prefix = new StringBuffer();
			textBox = new Label(prefix.toString() + buffer.toString(), null, panelWidth, panelHeight, mainFont);

			// After screenState 15, or outside the pause path, only the left soft key image shows;
			// from the pause path both do.
			if (GameScreen.screenState == 15) {
				softKeyLayout[16] = new byte[] { -1, 0 };
				canResume = false;
			} else if (previousMenu != 7 && previousMenu != 31) {
				softKeyLayout[16] = new byte[] { -1, 0 };
			} else {
				softKeyLayout[16] = new byte[] { 1, -1 };
			}
		} else if (menu == 12 || menu == 14) {
			// Menus 12 and 14 end a game. Normal mode clears its save flag and records the money
			// score; in the tournament only 14 clears the tournament save flag.
			if (gameMode == 1) {
				normalSaved = false;
				this.insertHighScore(1, null);
			} else if (menu == 14) {
				tournamentSaved = false;
			}

			if (menu == 12) {
				this.playSound(6);

				for (int column = 0; column != this.cardGrid.length; ++column) {
					for (int row = 0; row != this.cardGrid[column].length; ++row) {
						this.cardGrid[column][row] = -1;
					}
				}
			} else {
				this.playSound(3);
			}

			this.cardLanded = true;
			setDelay(3000);
			this.saveSettings();

			if (menu == 14) {
				GameScreen.frameCount = 0;
			}
		}

		// long titles scroll horizontally
		if (menu != 20) {
			// Titles wider than 152 px scroll by the excess after a 1 s delay; for example, a 171
			// px string gives 182, so an overflow of 30.
			int titleWidth = 11 + largeFont.stringWidth(largeTexts[newMenu]);

			if (titleWidth > 152) {
				MenuItem.titleOverflow = titleWidth - 152;
				setDelay(1000);
			}
		}

		menus[menu].activate(keepState);

		// Seat 1 is preselected because seat 0 is the player; the summary preselects the best
		// trophy.
		if (menu == 27 && menuContext != 0) {
			menus[menu].selected = 1;
			return;
		}

		if (menu == 23) {
			menus[menu].selected = GameScreen.awards[3];
		}
	}

	/**
	 * Branches are checked in order: menu 8, then any text box except menu 27's, then menus 19 and
	 * 13. Money table 1 of menu 19 gets no arrows.
	 */
	private static void updateScrollArrows() {
		showUpArrow = false;
		showDownArrow = false;

		if (menu == 8) {
			if (menuValue > 0) {
				showUpArrow = true;
			}

			if (menuValue < 9) {
				showDownArrow = true;
			}
		} else if (textBox != null && menu != 27) {
			if (textBox.maxScroll > 0) {
				if (textBox.scrollLine < textBox.maxScroll) {
					showDownArrow = true;
				}

				if (textBox.scrollLine > 0) {
					showUpArrow = true;
				}
			}
		} else if (menu == 19) {
			if (scoreTable == 0) {
				if (menuValue > 0) {
					showUpArrow = true;
				}

				if (menuValue < 4) {
					showDownArrow = true;
				}
			} else if (scoreTable == 2) {
				if (menuValue > 0) {
					showUpArrow = true;
				}

				if (menuValue < 4) {
					showDownArrow = true;
				}
			}
		} else if (menu == 13) {
			if (menuValue > 0) {
				showUpArrow = true;
			}

			if (menuValue < 6) {
				showDownArrow = true;
			}
		}
	}

	/**
	 * Draws the frame, then blacks out everything below row 290, since all layout assumes the
	 * fixed 240 by 290 screen.
	 */
	public final void paint(Graphics graphics) {
		this.draw(graphics);
		graphics.setColor(0);
		graphics.fillRect(0, 290, 240, this.getHeight() - 290);
	}

	/**
	 * In menu mode it draws the MenuItem, the soft keys and the scroll arrows, then any per-menu
	 * content, and returns. Otherwise it draws the loading screens for states 1, 6 and 7, or the
	 * table for states 2 and 5.
	 */
	private void draw(Graphics graphics) {
		if (debug) {
			graphics.setColor(0);
			graphics.fillRect(0, halfHeight - 15, screenWidth, 30);
			graphics.setColor(255);
			// A small plain monospace system font.
			graphics.setFont(Font.getFont(32, 0, 8));

			if (debugText != null) {
				graphics.drawString(debugText, 20, halfHeight, 20);
			} else {
				graphics.drawString("OK", 20, halfHeight, 20);
			}
		}

		graphics.setFont(systemFont);

		if (this.inMenu) {
			try {
				// Failures in menu or soft-key drawing are logged and skipped, so the frame still
				// completes.
				menus[menu].draw(graphics, menu);
			} catch (Exception e) {
				System.out.println("MERDA " + menu);
			}

			try {
				// Anchors 36 and 40 are MIDP BOTTOM|LEFT and BOTTOM|RIGHT, pinning the images to
				// the bottom corners.
				if (softKeyLayout[menu][0] != -1) {
					graphics.drawImage(softKeys[softKeyLayout[menu][0]], 2, GameScreen.softKeyY, 36);
				}

				if (softKeyLayout[menu][1] != -1) {
					graphics.drawImage(softKeys[softKeyLayout[menu][1]], screenWidth - 2, GameScreen.softKeyY, 40);
				}
			} catch (Exception e) {
				System.out.println("MERDA 2");
			}

			if (!menus[menu].hasContent) {
				return;
			}

			updateScrollArrows();

			if (showUpArrow) {
				graphics.drawImage(arrowUp, GameScreen.arrowX, 28, 40);
			}

			if (showDownArrow) {
				graphics.drawImage(arrowDown, GameScreen.arrowX, 32, 24);
			}

			if (menu == 24) {
				// A won table clips sparks below y 50 and marks the menu for redraw each frame, so
				// they keep animating.
				if (GameScreen.finishPosition == 1) {
					graphics.setClip(0, 50, screenWidth, screenHeight - 50);
					this.game.drawSparks(graphics);
					menus[menu].drawnIndex = -1;
					graphics.setClip(0, 0, screenWidth, screenHeight);
					return;
				}
			} else if (menu == 27) {
				if (showPortrait) {
					graphics.setClip(0, 0, screenWidth, screenHeight - 40);
					graphics.drawImage(frameLeft, halfWidth, GameScreen.portraitY, 24);
					graphics.drawImage(frameRight, halfWidth, GameScreen.portraitY, 20);
					GameScreen.drawSeat(graphics, -1, 0);
					// Centres the name vertically within the portrait frame.
					int nameY = GameScreen.portraitY + (frameLeft.getHeight() >> 1) - (fontHeight >> 1);
					mainFont.drawString(graphics, infoPlayer.name, halfWidth, nameY, 3);
				}

				int selected = menus[menu].selected;
				boolean canGoLeft = false;
				boolean canGoRight = false;

				if (menuContext == 0) {
					if (selected > 0) {
						canGoLeft = true;
					}

					if (selected < GameScreen.characterCount - 1) {
						canGoRight = true;
					}
				} else {
					if (selected > 1) {
						canGoLeft = true;
					}

					if (selected < GameScreen.seatCount - 1) {
						canGoRight = true;
					}
				}

				int arrowHeight = arrowLeft.getHeight();
				int arrowWidth = arrowUp.getWidth();
				// With arrows 10 px wide, rightX is 240 - 32 = 208 and leftX is 208 - 16 = 192.
				int rightX = screenWidth - (22 + arrowWidth);
				int leftX = rightX - (6 + arrowWidth);
				int arrowY = MenuItem.contentTop + 11;

				if (canGoLeft) {
					graphics.drawImage(arrowLeft, leftX, arrowY, 24);
				}

				if (canGoRight) {
					graphics.drawImage(arrowRight, rightX, arrowY, 20);
				}

				if (textBox.maxScroll > 0) {
					if (textBox.scrollLine < textBox.maxScroll) {
						showDownArrow = true;
					}

					if (textBox.scrollLine > 0) {
						showUpArrow = true;
					}
				}

				// Mirrors handleMenuInput: with the portrait shown, down leads to the text; with
				// the text shown, up leads back.
				if (showPortrait) {
					showDownArrow = true;
				} else {
					showUpArrow = true;
				}

				int scrollX = rightX - 3;

				if (showUpArrow) {
					graphics.drawImage(arrowUp, scrollX, arrowY - 1, 40);
				}

				if (showDownArrow) {
					graphics.drawImage(arrowDown, scrollX, arrowY + (2 + arrowHeight), 24);
				}

				return;
			} else if (menu == 19) {
				if (scoreTable == 0) {
					// The entry line, the hand name and the five cards form a block centred on
					// MenuItem.contentCenter.
					int gap = fontHeight * 2 / 3;
					int blockHeight = (fontHeight << 1) + (gap << 1) + 38;
					int top = MenuItem.contentCenter - (blockHeight >> 1) + fontHeight - 2;
					String line = (menuValue + 1) + ". " + this.scoreNames[0][menuValue];
					System.out.println(line);
					mainFont.drawString(graphics, line, 49, top, 36);
					int handY = top + (gap + fontHeight);
					mainFont.drawString(graphics, this.bestHandNames[menuValue], 49, handY, 36);
					System.out.println(this.bestHandNames[menuValue]);
					this.bestHands[menuValue].draw(graphics, 49, handY + gap, true, true);
				} else if (scoreTable == 2) {
					// Counts the three medal slots that are set; medals are drawn left to right,
					// with the trophy below when slot 3 is set.
					boolean hasTrophy = this.tournamentTrophies[menuValue][3] != -1;
					int medalCount = 0;

					for (int index = 0; index != 3; ++index) {
						if (this.tournamentTrophies[menuValue][index] != -1) {
							++medalCount;
						}
					}

					int numberWidth = mainFont.stringWidth((menuValue + 1) + ". ");
					mainFont.drawString(graphics, (menuValue + 1) + ". " + this.scoreNames[2][menuValue],
							66 - numberWidth, 75, 20);
					int y = 75 + (fontHeight * 3 >> 1);
					mainFont.drawString(graphics, GameScreen.formatMoney(this.tournamentScores[menuValue]), 66, y, 20);
					y += fontHeight << 1;

					if (medalCount > 0) {
						int x = 66;

						for (int index = 0; index != 3; ++index) {
							if (this.tournamentTrophies[menuValue][index] != -1) {
								graphics.drawImage(medals[index], x, y, 20);
								x += medalHeight + 2;
							}
						}

						y += fontHeight + medalHeight;
					}

					if (hasTrophy) {
						byte trophy = this.tournamentTrophies[menuValue][3];
						graphics.drawImage(trophies[trophy], 66, y, 20);
						return;
					}
				} else if (scoreTable == 1) {
					// Five rows spaced 1.5 lines apart, centred vertically, with money
					// right-aligned 20 px from the edge.
					int lineHeight = fontHeight * 3 / 2;
					int blockHeight = lineHeight * 5 - (fontHeight >> 1);
					int y = MenuItem.contentCenter - (blockHeight >> 1);
					int numberWidth = mainFont.stringWidth("3. ");

					for (int index = 0; index != 5; ++index) {
						mainFont.drawString(graphics, (index + 1) + ".", 20, y, 20);
						mainFont.drawString(graphics, this.scoreNames[1][index], 20 + numberWidth, y, 20);
						mainFont.drawString(graphics, GameScreen.formatMoney(this.moneyScores[index]), screenWidth - 20, y, 24);
						y += lineHeight;
					}
				}
			} else if (menu == 8) {
				int gap = fontHeight * 3 / 4;
				int blockHeight = fontHeight + gap + 38;
				int top = MenuItem.contentCenter - (blockHeight >> 1) + fontHeight - 2;
				// Pages count down through the hand texts: page 0 shows texts[198] and page 9
				// texts[189].
				String line = "(" + (menuValue + 1) + ") " + texts[189 + (9 - menuValue)];
				mainFont.drawString(graphics, line, 49, top, 36);
				this.handExamples[menuValue].draw(graphics, 49, top + gap, true, true);
				return;
			} else if (menu == 23) {
				graphics.setClip(0, 0, screenWidth, GameScreen.frameBottom);
				int fillX = 30;
				graphics.drawImage(frameRight, 30, GameScreen.frameY, 20);

				// Tiles the fill image leftward from x 30 in frameWidth steps until it passes the
				// left edge.
				for (; fillX > 0; fillX -= GameScreen.frameWidth) {
					graphics.drawImage(frameFill, fillX, GameScreen.frameY, 24);
				}

				GameScreen.drawSeat(graphics, 0, 0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				int textHeight = 24 + fontHeight * 4 + (fontHeight >> 1);
				int trophyBlock = 0;
				boolean hasTrophy = GameScreen.awards[3] != -1;

				if (hasTrophy) {
					trophyBlock = 0 + trophyHeight;
				}

				int medalBlock = trophyBlock + (medalHeight + fontHeight);
				int centerX = screenWidth * 3 >> 2;
				int y = MenuItem.contentCenter - (textHeight + medalBlock >> 1);
				mainFont.drawString(graphics, texts[273], centerX, y, 17);
				y += fontHeight * 3 >> 1;
				mainFont.drawString(graphics, GameScreen.formatMoney(GameScreen.tournamentScore), centerX, y, 17);
				y += fontHeight * 5 >> 1;
				mainFont.drawString(graphics, texts[274], centerX, y, 17);
				y += fontHeight << 1;
				// Three medal slots centred on centerX, empty slots drawn with emptyMedal.
				int x = centerX - (3 * medalHeight + 4 >> 1);

				for (int index = 0; index != 3; ++index) {
					if (GameScreen.awards[index] != -1) {
						graphics.drawImage(medals[index], x, y, 20);
					} else {
						graphics.drawImage(emptyMedal, x, y, 20);
					}

					x += medalHeight + 2;
				}

				int trophyY = y + (fontHeight + medalHeight);

				if (hasTrophy) {
					byte bestAward = GameScreen.awards[3];
					int selected = menus[menu].selected;

					// Arrows appear only on the sides toward which browsing can still move.
					if (selected > 0) {
						graphics.drawImage(arrowLeft, centerX - ((trophyHeight >> 1) + 2), trophyY + (trophyHeight >> 1), 10);
					}

					if (selected < bestAward) {
						graphics.drawImage(arrowRight, centerX + (trophyHeight >> 1) + 2, trophyY + (trophyHeight >> 1), 6);
					}

					graphics.drawImage(trophies[selected], centerX, trophyY, 17);
				}

				return;
			} else if (menu == 22) {
				graphics.setClip(0, 0, screenWidth, GameScreen.frameBottom);
				int fillX = 30;
				graphics.drawImage(frameRight, 30, GameScreen.frameY, 20);

				for (; fillX > 0; fillX -= GameScreen.frameWidth) {
					graphics.drawImage(frameFill, fillX, GameScreen.frameY, 24);
				}

				GameScreen.drawSeat(graphics, 0, 0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				int textHeight = 24 + fontHeight * 4;
				int centerX = screenWidth * 3 >> 2;
				int y = MenuItem.contentCenter - (textHeight >> 1);
				int letterWidth = mainFont.stringWidth("W");

				for (int row = 0; row != 4; ++row) {
					String line;

					if (row == 0) {
						if (firstAvatarSet) {
							line = texts[252];
						} else {
							line = texts[253];
						}
					} else if (row == 1) {
						// Numbers shown are 1-based within the set; for example, face 14 in the
						// second set shows 3.
						int number = avatarFace + 1;

						if (!firstAvatarSet) {
							number -= 12;
						}

						line = texts[254] + " " + number;
					} else if (row == 2) {
						int number = avatarHair + 1;

						if (!firstAvatarSet) {
							number -= 12;
						}

						line = texts[255] + " " + number;
					} else if (avatarAccessory == -1) {
						line = texts[256];
					} else {
						// The first set uses texts 257 + a, the second 254 + a, so both sets map
						// onto texts 257 to 259; -1 shows texts[256].
						int textIndex = 257 + avatarAccessory;

						if (!firstAvatarSet) {
							textIndex -= 3;
						}

						line = texts[textIndex];
					}

					mainFont.drawString(graphics, line, centerX, y, 17);

					if (row == menus[menu].selected) {
						int halfLine = mainFont.stringWidth(line) >> 1;
						graphics.drawImage(arrowLeft, centerX - (halfLine + letterWidth), y + (fontHeight >> 1), 10);
						graphics.drawImage(arrowRight, centerX + (halfLine + letterWidth), y + (fontHeight >> 1), 6);
					}

					y += fontHeight + 8;
				}

				return;
			} else if (menu == 6) {
				// Letters are right-anchored at 4 + letterWidth steps; with a 10 px "W", x starts
				// at 120 - 20 - 8 = 92, giving right edges at 92, 106, 120, 134 and 148.
				int centerX = halfWidth;
				int y = MenuItem.contentCenter - (fontHeight >> 1);
				int letterWidth = mainFont.stringWidth("W");
				int left = centerX - (letterWidth << 1);
				left -= 8;
				int x = left + letterWidth - ((letterWidth << 1) >> 1);

				for (int index = 0; index != this.nameChars.length; ++index) {
					String letter = this.chars[this.nameChars[index]];
					mainFont.drawString(graphics, letter, x, y, 24);

					if (cursor == index) {
						graphics.drawImage(arrowUp, x - 3, y - 4, 33);
						graphics.drawImage(arrowDown, x - 3, y + fontHeight + 4, 17);
					}

					x += 4 + letterWidth;
				}

				return;
			} else if (menu == 12 || menu == 14) {
				int centerX = halfWidth;
				int center = MenuItem.contentCenter;
				int y = center - (fontHeight * 4 + 5 + 15 >> 1);
				mainFont.drawString(graphics, GameScreen.seats[GameScreen.currentSeat].name, centerX, y, 17);
				y += fontHeight + 10;
				mainFont.drawString(graphics, texts[43] + " : " + GameScreen.handCount, centerX, y, 17);
				y += fontHeight + 5;
				mainFont.drawString(graphics,
						texts[210] + " " + (GameScreen.seats[GameScreen.currentSeat].wins * 100 / GameScreen.handCount)
								+ "%", centerX, y, 17);
				y += fontHeight + 5;
				mainFont.drawString(graphics, this.game.statusText, centerX, y, 17);
				return;
			} else if (menu == 13) {
				int set;

				// Page 0 shows set 1 with Layout.chipValues; pages 1 to 6 show set 0 with
				// roundChipValues[page - 1].
				if (menuValue == 0) {
					set = 1;
				} else {
					set = 0;
				}

				int y = MenuItem.contentCenter - ((Label.lineSpacing << 1) + (fontHeight << 1) + (fontHeight >> 2));
				String title;

				if (menuValue == 0) {
					title = texts[45];
				} else {
					title = texts[46] + " " + menuValue;
				}

				mainFont.drawString(graphics, title, 82, y, 6);
				int rowsTop = y + fontHeight;
				int cardY = rowsTop + (fontHeight >> 1);

				for (int index = 0; index != this.chipIcons[set].length; ++index) {
					graphics.drawImage(this.chipIcons[set][index], 82, cardY, 6);
					cardY += fontHeight + Label.lineSpacing;
				}

				int prizeY = rowsTop;
				int prizeX = 82 + (Layout.chipWidth + 49);

				for (int index = 0; index != Layout.chipValues.length; ++index) {
					if (set == 1) {
						mainFont.drawString(graphics, "$" + Layout.chipValues[index], prizeX, prizeY, 20);
					} else {
						mainFont.drawString(graphics, "$" + Layout.roundChipValues[menuValue - 1][index], prizeX, prizeY, 20);
					}

					prizeY += fontHeight + Label.lineSpacing;
				}
			}

			return;
		}

		// The loading stages draw only while their image is still loaded; state 7 adds the
		// progress bar.
		if (this.state == 1) {
			if (splashImage != null) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				graphics.drawImage(splashImage, halfWidth, halfHeight, 3);
			}
		} else if (this.state == 6) {
			if (titleImage != null) {
				graphics.setColor(995688);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(titleImage, halfWidth, screenHeight, 33);
			}
		} else if (this.state == 7) {
			if (loadingImage != null) {
				graphics.drawImage(loadingImage, halfWidth, 0, 17);
			}

			// loading progress bar
			int margin = screenWidth / 28;
			int barWidth = screenWidth - (margin << 1);
			int barHeight = margin >> 1;
			int barY = screenHeight - (barHeight + margin - 1);
			int filled = barWidth * this.loadProgress / 4;
			graphics.setColor(16777215);
			graphics.fillRect(margin, barY, filled, barHeight);
		}

		// Play states draw through GameScreen; exceptions are logged so the loop keeps running.
		if (this.state == 2 || this.state == 5) {
			try {
				stateLabel = "INGAME";
				this.game.paint(graphics);
			} catch (Exception e) {
				System.out.println("MERDA 3");
				System.out.println("Exception during paint: " + e + " " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Repaints synchronously through serviceRepaints, so loading steps can show progress before
	 * continuing on the same thread.
	 */
	public final void redraw() {
		if (this.needsFullRepaint) {
			this.needsFullRepaint = false;

			if (this.inMenu) {
				menus[menu].drawnIndex = -1;
			}
		}

		this.repaint();
		this.serviceRepaints();
	}

	public final void vibrate() {
		Display.getDisplay(midlet).vibrate(200);
	}

	public final void start() {
		this.thread = new Thread(this);
		this.thread.start();
	}

	public static void stop() {
		running = false;
	}

	/**
	 * The frame loop lasts until stop clears running. Each frame redraws, handles input or state,
	 * clears keys, ticks animation and sleeps to about frameTime ms. A pending storage error is
	 * shown after the frame.
	 */
	public final void run() {
		this.frameTime = 60;
		this.tickInterval = 125;
		System.currentTimeMillis();
		storageFailed = false;
		storageErrorPending = false;
		long nextTick = 0L;
		running = true;

		while (running) {
			long frameStart = System.currentTimeMillis();

			try {
				this.redraw();
				Thread.yield();

				if (this.inMenu) {
					this.handleMenuInput(menu);

					// Held up or down survive in name entry so the repeat gate in handleMenuInput
					// can act on them.
					if (menu != 6 || !keyDown && !keyUp) {
						clearKeys();
					}
				} else {
					this.updateState(this.state);

					// In play, held up or down survive only on bet screen 10.
					if (GameScreen.screenState != 10 || !keyUp && !keyDown) {
						clearKeys();
					}
				}

				// Fires the tick and schedules the next one; if the loop fell behind, it
				// resynchronises. With nextTick 1000, interval 125 and a frame at 1130, it ticks,
				// and 1125 < 1130 moves nextTick to 1255.
				if (frameStart > nextTick) {
					if (this.game != null) {
						GameScreen.advanceAnimation();
					}

					if ((nextTick += this.tickInterval) < frameStart) {
						nextTick = frameStart + this.tickInterval;
					}
				}

				System.gc();
				Thread.yield();
				Thread.sleep(10L);
				Thread.yield();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Sleeps off the rest of the frame; 1 to 5 ms left gives a 1 ms sleep, and none left
			// gives no sleep.
			long elapsed = System.currentTimeMillis() - frameStart;
			long remaining = this.frameTime - elapsed;

			try {
				if (remaining > 5L) {
					Thread.sleep(remaining);
				} else if (remaining > 0L) {
					Thread.sleep(1L);
				}
			} catch (InterruptedException e) {
			}

			if (storageErrorPending) {
				storageErrorPending = false;
				this.showMenu(15);
			}
		}
	}

	/**
	 * Finds the first rank strictly beaten, shifts lower entries down one and drops the fifth,
	 * then fills the rank; ties never displace. For example, 4000 against 5500, 4250, 3700, 2800,
	 * 1650 lands at rank 2 and drops 1650. Returns true only on insertion.
	 */
	public final boolean insertHighScore(int table, Hand hand) {
		for (int rank = 0; rank < 5; rank++) {
			if (table == 0) {
				if (hand.compare(this.bestHands[rank]) == 1) {
					for (int index = 4; index > rank; index--) {
						this.bestHands[index] = this.bestHands[index - 1];
						this.scoreNames[table][index] = this.scoreNames[table][index - 1];
						this.bestHandNames[index] = this.bestHandNames[index - 1];
					}

					Card[] cards = new Card[5];

					for (int index = 0; index != cards.length; index++) {
						cards[index] = new Card(hand.suits[index], hand.values[index], true);
					}

					Hand copy = new Hand(cards, 5);
					copy.enumerateOutcomes(new Card[0], 0, 40, true);
					this.bestHands[rank] = copy;
					// The hand table stores the seat 0 name; the other tables store
					// currentPlayerName.
					this.scoreNames[table][rank] = GameScreen.seats[0].name;
					this.bestHandNames[rank] = texts[189 + hand.rank];
					return true;
				}
			} else if (table == 1) {
				if (GameScreen.bestChips > this.moneyScores[rank]) {
					for (int index = 4; index > rank; index--) {
						this.scoreNames[table][index] = this.scoreNames[table][index - 1];
						this.moneyScores[index] = this.moneyScores[index - 1];
					}

					this.scoreNames[table][rank] = currentPlayerName;
					// The short cast keeps 16 bits, so chip totals above 32767 wrap.
					this.moneyScores[rank] = (short) GameScreen.bestChips;
					return true;
				}
			} else if (table == 2 && GameScreen.tournamentScore > this.tournamentScores[rank]) {
				for (int index = 4; index > rank; index--) {
					this.scoreNames[table][index] = this.scoreNames[table][index - 1];
					this.tournamentScores[index] = this.tournamentScores[index - 1];

					for (int award = 0; award < 4; award++) {
						this.tournamentTrophies[index][award] = this.tournamentTrophies[index - 1][award];
					}
				}

				this.scoreNames[table][rank] = currentPlayerName;
				this.tournamentScores[rank] = GameScreen.tournamentScore;

				for (int award = 0; award < 4; award++) {
					this.tournamentTrophies[rank][award] = GameScreen.awards[award];
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * nextInt() % bound lies strictly between -bound and bound, so its absolute value lies in
	 * 0..bound-1; for example, -17 % 5 = -2 gives 2.
	 */
	public static int random(int bound) {
		return Math.abs(random.nextInt() % bound);
	}

	/**
	 * Sleeps only for positive values and swallows interruption.
	 */
	private static void pause(int millis) {
		try {
			if (millis > 0) {
				Thread.sleep(millis);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Restarts the single shared timer; a later call overwrites any deadline still running.
	 */
	public static final void setDelay(int millis) {
		delayEnd = System.currentTimeMillis() + millis;
	}

	/**
	 * Strictly after the deadline: setDelay(0) is not over within the same millisecond.
	 */
	public static final boolean isDelayOver() {
		if (delayEnd < System.currentTimeMillis()) {
			return true;
		}

		return false;
	}

	/**
	 * Opening with create true makes a missing store empty, which returns null, as does any
	 * failure or storageFailed.
	 */
	private static byte[] loadRecord(String name, int index) {
		byte[] data = null;

		if (storageFailed) {
			return null;
		}

		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(name, true);

			if (store.getNumRecords() > index) {
				// Record ids start at 1, so index 0 reads record 1.
				data = store.getRecord(index + 1);
			}
		} catch (Exception e) {
			data = null;
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}

		System.gc();
		return data;
	}

	/**
	 * Serialises GameScreen into the current mode's record and sets that mode's saved flag only on
	 * success.
	 */
	public static void saveGame() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		GameScreen.save(new DataOutputStream(stream));
		byte[] data = stream.toByteArray();

		if (gameMode == 1) {
			if (saveRecord("GAME_NORMAL", data)) {
				normalSaved = true;
			}
		} else if (saveRecord("GAME_TOURNAMENT", data)) {
			tournamentSaved = true;
		}
	}

	/**
	 * Reads the current mode's record and hands it to GameScreen.load.
	 */
	private void loadGame() {
		stateLabel = "loadGame";
		this.repaint();
		byte[] data;

		if (gameMode == 1) {
			data = loadRecord("GAME_NORMAL", 0);
		} else {
			data = loadRecord("GAME_TOURNAMENT", 0);
		}

		GameScreen.load(new DataInputStream(new ByteArrayInputStream(data)));
	}

	/**
	 * The field order here must match loadSettings exactly. Each of the five ranks writes three
	 * names, a money score, a hand, a hand name, a tournament score and four award bytes. A write
	 * failure returns without storing anything.
	 */
	public final void saveSettings() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);

		try {
			output.writeBoolean(soundOn);
			output.writeUTF(currentPlayerName);
			output.writeBoolean(normalSaved);
			output.writeBoolean(tournamentSaved);
			output.writeByte(gameSpeed);
			output.writeShort(savedSelection);
			output.writeBoolean(this.showOptionsOnStart);
			output.writeBoolean(GameScreen.randomSeatOn);
			output.writeBoolean(GameScreen.timerOn);
			output.writeBoolean(GameScreen.betLimitOn);
			output.writeByte(maxLevel);

			for (int rank = 0; rank != 5; ++rank) {
				for (int table = 0; table != 3; ++table) {
					output.writeUTF(this.scoreNames[table][rank]);
				}

				output.writeShort(this.moneyScores[rank]);
				this.bestHands[rank].save(output);
				output.writeUTF(this.bestHandNames[rank]);
				output.writeInt(this.tournamentScores[rank]);

				for (int award = 0; award != 4; ++award) {
					output.writeByte(this.tournamentTrophies[rank][award]);
				}
			}
		} catch (Exception e) {
			return;
		}

		saveRecord("SETTINGS", stream.toByteArray());
	}

	/**
	 * Returns false when the record is missing or fails to parse; the fields already read keep
	 * their new values.
	 */
	private boolean loadSettings() {
		byte[] data = loadRecord("SETTINGS", 0);

		if (data == null) {
			return false;
		}

		DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

		try {
			soundOn = input.readBoolean();
			currentPlayerName = input.readUTF();
			normalSaved = input.readBoolean();
			tournamentSaved = input.readBoolean();
			gameSpeed = input.readByte();
			savedSelection = input.readShort();
			this.showOptionsOnStart = input.readBoolean();
			GameScreen.randomSeatOn = input.readBoolean();
			GameScreen.timerOn = input.readBoolean();
			GameScreen.betLimitOn = input.readBoolean();
			maxLevel = input.readByte();
			this.scoreNames = new String[3][5];
			this.bestHands = new Hand[5];
			this.bestHandNames = new String[5];
			this.moneyScores = new short[5];
			this.tournamentScores = new int[5];
			this.tournamentTrophies = new byte[5][4];

			for (int rank = 0; rank != 5; ++rank) {
				for (int table = 0; table != 3; ++table) {
					this.scoreNames[table][rank] = input.readUTF();
				}

				this.moneyScores[rank] = input.readShort();
				this.bestHands[rank] = new Hand();
				this.bestHands[rank].load(input);
				this.bestHandNames[rank] = input.readUTF();
				this.tournamentScores[rank] = input.readInt();

				for (int award = 0; award != 4; ++award) {
					this.tournamentTrophies[rank][award] = input.readByte();
				}
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Engine::loadSettings()");
			return false;
		}
	}

	/**
	 * Requires room for twice the data, then deletes and recreates the store so the data ends up
	 * as record 1. Any failure sets storageFailed, which disables storage for the session, and
	 * storageErrorPending, which shows menu 15.
	 */
	private static boolean saveRecord(String name, byte[] data) {
		if (storageFailed) {
			return false;
		}

		boolean saved = false;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(name, true);

			if (store.getSizeAvailable() < data.length * 2) {
				storageFailed = true;
				storageErrorPending = true;
				store.closeRecordStore();
				return false;
			}

			store.closeRecordStore();
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception e) {
			}

			store = RecordStore.openRecordStore(name, true);

			// The store was just recreated, so normally no records exist and addRecord creates
			// record 1.
			if (store.getSizeAvailable() >= data.length) {
				if (store.getNumRecords() > 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}

				saved = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			storageFailed = true;
			storageErrorPending = true;
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}

		System.gc();
		return saved;
	}

	/**
	 * Forces a full menu redraw and restarts music that hideNotify interrupted.
	 */
	public final void showNotify() {
		this.needsFullRepaint = true;

		if (SoundManager.enabled && resumeMusic) {
			this.playSound(MusicPlayer.current);
			resumeMusic = false;
		}
	}

	/**
	 * Stops sound, remembering whether one of the music tracks was running, and opens the pause
	 * menu when play in state 2 is hidden outside screens 14 and 15.
	 */
	public final void hideNotify() {
		if (soundOn) {
			if (SoundManager.enabled) {
				int track = MusicPlayer.current;

				// 400 is the started state of a media player
				if ((track == 7 || track == 5 || track == 6 || track == 3)
						&& MusicPlayer.tracks[track].getState() == 400) {
					resumeMusic = true;
				}
			}

			stopSound();
		}

		if (!this.inMenu && this.state == 2 && GameScreen.screenState != 14 && GameScreen.screenState != 15) {
			this.showMenu(7);
			this.redraw();
		}
	}

	/**
	 * Walks chunks from offset 8, past the 8-byte PNG signature. Each chunk is a 4-byte big-endian
	 * length, a 4-byte type, the data and a 4-byte CRC, so the next chunk lies 12 + length further
	 * on. Returns the offset of the chunk's length field, or -1.
	 */
	private static int findChunk(byte[] png, int type, int offset) {
		boolean found = false;

		do {
			int length = ((png[offset] & 0xff) << 24) + ((png[offset + 1] & 0xff) << 16)
					+ ((png[offset + 2] & 0xff) << 8) + (png[offset + 3] & 0xff);
			int chunkType = ((png[offset + 4] & 0xff) << 24) + ((png[offset + 5] & 0xff) << 16)
					+ ((png[offset + 6] & 0xff) << 8) + (png[offset + 7] & 0xff);

			if (chunkType == type) {
				found = true;
			} else {
				offset += 8;
				offset += length;
				offset += 4;
			}
		} while (!found && offset < png.length);

		if (offset < png.length) {
			return offset;
		}

		return -1;
	}

	/**
	 * Same walk as findChunk, returning the chunk's data length instead of its offset, or -1.
	 */
	private static int chunkLength(byte[] png, int type, int offset) {
		boolean found = false;
		int length;

		do {
			length = ((png[offset] & 0xff) << 24) + ((png[offset + 1] & 0xff) << 16)
					+ ((png[offset + 2] & 0xff) << 8) + (png[offset + 3] & 0xff);
			int chunkType = ((png[offset + 4] & 0xff) << 24) + ((png[offset + 5] & 0xff) << 16)
					+ ((png[offset + 6] & 0xff) << 8) + (png[offset + 7] & 0xff);

			if (chunkType == type) {
				found = true;
			} else {
				offset += 8;
				offset += length;
				offset += 4;
			}
		} while (!found && offset < png.length);

		if (offset < png.length) {
			return length;
		}

		return -1;
	}

	/**
	 * Each entry comes from eight shift-and-xor steps with 0xedb88320, filling indices 255 down to
	 * 0.
	 */
	private static void buildCrcTable() {
		int index = 256;

		while (--index >= 0) {
			long value = index;

			for (int bit = 0; bit < 8; bit++) {
				if ((value & 1L) != 0L) {
					value = 0xedb88320L ^ value >> 1;
				} else {
					value >>= 1;
				}
			}

			crcTable[index] = (int) value;
		}

		crcTableReady = true;
	}

	// writes the CRC-32 of the given range right after it
	private static void writeCrc(byte[] data, int offset, int length) {
		// Starts from all ones, builds the table on first use, and writes the final value
		// big-endian into the four bytes after the range.
		long crc = 4294967295L;

		if (!crcTableReady) {
			buildCrcTable();
		}

		for (int index = 0; index < length; index++) {
			crc = crcTable[(int) ((crc ^ data[offset + index] & 0xff) & 0xffL)] & 0xffffffffL ^ crc >> 8;
		}

		long result = crc ^ 0xffffffffL;
		int end = offset + length;
		data[end] = (byte) (result >> 24);
		data[end + 1] = (byte) (result >> 16);
		data[end + 2] = (byte) (result >> 8);
		data[end + 3] = (byte) result;
	}

	// writes the Adler-32 of the given range right after it
	private static void writeAdler(byte[] data, int offset, int length) {
		// For bytes {1, 2}: A goes 2 then 4 and B goes 2 then 6, giving 0x00060004, written
		// big-endian after the range.
		int sumA = 1;
		int sumB = 0;

		for (int index = 0; index < length; index++) {
			sumA = (sumA + (data[offset + index] & 0xff)) % 65521;
			sumB = (sumB + sumA) % 65521;
		}

		int checksum = (sumB << 16) + sumA;
		int end = offset + length;
		data[end] = (byte) (checksum >> 24);
		data[end + 1] = (byte) (checksum >> 16);
		data[end + 2] = (byte) (checksum >> 8);
		data[end + 3] = (byte) checksum;
	}

	/**
	 * keyRepeat is left unchanged, so name entry's repeat timing is unaffected.
	 */
	public static void clearKeys() {
		keyStar = false;
		keyPound = false;
		keyUp = false;
		keyDown = false;
		keyLeft = false;
		keyRight = false;
		keyFire = false;
		keyBack = false;
		keySelect = false;
		numberKey = -1;
	}

	// rebuilds an uncompressed PNG with every pixel row reversed
	public static final Image decodeImage(byte[] png, int transform) {
		// 1229472850 is the IHDR chunk type
		int headerOffset = findChunk(png, 1229472850, 8);
		int headerLength = chunkLength(png, 1229472850, 8);
		int dataOffset = headerOffset + 8;
		int width = ((png[dataOffset] & 0xff) << 24) + ((png[dataOffset + 1] & 0xff) << 16)
				+ ((png[dataOffset + 2] & 0xff) << 8) + (png[dataOffset + 3] & 0xff);
		int height = ((png[dataOffset + 4] & 0xff) << 24) + ((png[dataOffset + 5] & 0xff) << 16)
				+ ((png[dataOffset + 6] & 0xff) << 8) + (png[dataOffset + 7] & 0xff);
		byte colorType = png[dataOffset + 9];
		// Counts one byte per sample: palette 1, grey 1, grey with alpha 2, RGB 3, RGBA 4; the bit
		// depth is not read.
		int bytesPerPixel = 1;

		if ((colorType & 1) == 0) {
			if ((colorType & 2) != 0) {
				bytesPerPixel += 2;
			}

			if ((colorType & 4) != 0) {
				bytesPerPixel++;
			}
		}

		int sizeChange = 0;

		// Only transforms 5 and 6 change the size; the call with 2 keeps it at 0.
		if (transform == 5 || transform == 6) {
			sizeChange = width - height;
		}

		byte[] result = new byte[png.length + sizeChange];
		// 1229209940 is the IDAT chunk type
		int idatOffset = findChunk(png, 1229209940, 8);
		// Signature, header and any chunks before IDAT are copied unchanged.
		System.arraycopy(png, 0, result, 0, idatOffset);

		if (sizeChange != 0) {
			// Swaps the header's width and height fields and recomputes the header CRC over type
			// and data.
			int headerPos = headerOffset;
			headerPos += 8;
			result[headerPos] = (byte) (height >> 24);
			result[headerPos + 1] = (byte) (height >> 16);
			result[headerPos + 2] = (byte) (height >> 8);
			result[headerPos + 3] = (byte) height;
			result[headerPos + 4] = (byte) (width >> 24);
			result[headerPos + 5] = (byte) (width >> 16);
			result[headerPos + 6] = (byte) (width >> 8);
			result[headerPos + 7] = (byte) width;
			headerPos -= 4;
			writeCrc(result, headerPos, headerLength + 4);
		}

		int pos = idatOffset;
		int idatLength = chunkLength(png, 1229209940, 8);
		int newLength = idatLength + sizeChange;
		result[pos] = (byte) (newLength >> 24);
		result[pos + 1] = (byte) (newLength >> 16);
		result[pos + 2] = (byte) (newLength >> 8);
		result[pos + 3] = (byte) newLength;
		pos += 4;
		result[pos] = 73;
		result[pos + 1] = 68;
		result[pos + 2] = 65;
		result[pos + 3] = 84;
		pos += 4;
		// Subtracts the 7 bytes of zlib and stored-block header and the 4-byte Adler trailer,
		// leaving the raw row data size.
		newLength -= 7;
		newLength -= 4;
		// zlib header and a single stored deflate block
		result[pos] = 120;
		result[pos + 1] = -38;
		result[pos + 2] = 1;
		result[pos + 3] = (byte) newLength;
		result[pos + 4] = (byte) (newLength >> 8);
		result[pos + 5] = (byte) (65535 - newLength);
		result[pos + 6] = (byte) (65535 - newLength >> 8);
		pos += 7;
		// Skips the first row's filter byte, which stays 0 in the new array.
		pos++;
		// With width 10 and 4 bytes per pixel: rowBytes 41; source starts at the row's last pixel,
		// and rowSkip 81 moves from just before a row's first pixel to the last pixel of the next
		// row.
		int rowBytes = bytesPerPixel * width + 1;
		int source = pos + rowBytes - 1 - bytesPerPixel;
		int step = -bytesPerPixel;
		int rowSkip = rowBytes * 2 - 1;
		int row = height;

		while (--row >= 0) {
			int column = width;

			while (--column >= 0) {
				System.arraycopy(png, source, result, pos, bytesPerPixel);
				pos += bytesPerPixel;
				source += step;
			}

			// Filter byte 0 for the next row; after the last row this byte is overwritten by
			// writeAdler.
			result[pos] = 0;
			source += rowSkip;
			pos++;
		}

		// The Adler sum covers the row data, and the CRC covers type, zlib header, data and Adler,
		// that is 4 + 7 + newLength + 4 bytes.
		int checksumStart = idatOffset;
		checksumStart += 4;
		checksumStart += 4;
		checksumStart += 7;
		writeAdler(result, checksumStart, newLength);
		checksumStart -= 7;
		checksumStart -= 4;
		writeCrc(result, checksumStart, 11 + newLength + 4);
		// Copies every chunk after the source IDAT, past its data, Adler and CRC, to just after
		// the new CRC.
		System.arraycopy(png, idatOffset + 4 + 4 + 7 + rowBytes * height + 4 + 4, result, checksumStart + (15 + newLength + 4),
				png.length - (idatOffset + 4 + 4 + 7 + rowBytes * height + 4 + 4));
		return Image.createImage(result, 0, result.length);
	}

	/**
	 * Opens a resource next to the MIDlet class; callers must pair it with closeResource before
	 * opening another.
	 */
	private static void openResource(String path) {
		System.gc();
		resource = new DataInputStream(midlet.getClass().getResourceAsStream(path));
	}

	private static void closeResource() {
		try {
			resource.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		resource = null;
		System.gc();
	}

	/**
	 * Reads an int length followed by that many bytes.
	 */
	public static final byte[] readBytes() throws IOException {
		byte[] data = new byte[resource.readInt()];
		resource.readFully(data);
		return data;
	}

	/**
	 * Reads one length-prefixed encoded image from the open resource and decodes it.
	 */
	public static final Image readImage() throws IOException {
		int length = resource.readInt();
		byte[] data = new byte[length];
		resource.readFully(data);
		return Image.createImage(data, 0, length);
	}
}
