import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Most state is static and shared with GameCanvas. This class drives menus, trigger checks and
 * cutscenes, blocking inside checkTriggers while a cutscene or the pause menu runs.
 */
public final class GameState implements Runnable {

	public PhantomMIDlet midlet;

	// Set while an automatic movement or cutscene is running.
	public static boolean finished;
	public static byte modeValue;
	public static byte statusValue;
	// Number of collected pickups.
	public static byte bonusScore;
	public static int bombCount = 11;
	public static int savedBombCount = 11;
	public static byte bonusLevel;
	// -1 while playing; 0 once the level exit has been reached.
	public static byte cursor = -1;
	public static boolean cancelBetweenSteps;
	public static short levelTimer;
	// Scroll offset of the text pages (menu pages 3 and 4).
	public static int textScroll;
	// Current menu page.
	public static byte menuAction;
	// True while a cutscene step is shown.
	public static boolean dead;
	public static byte unlockedLevels;

	public GameCanvas canvas;
	private short columns;
	private short mapTilesHigh;
	private short mapTileCount;

	public static short playerX;
	public static short playerY;
	public static short cursorX;
	public static short cursorY2;
	public static byte stage;
	public static byte progressStage;

	private short pendingAction = -1;

	public static Random random;

	public static byte[][] objectTable;
	public short[][] entities;
	public static String[] scoreNames = { "A", "B", "C", "D", "E" };
	public static short[] scoreValues;
	public static short[][] portalTiles;

	// Start offsets of the menu pages' entries.
	public final byte[] breakpoints = new byte[] { 0, 6, 12, 14, 40, 62, 65,
			67, 68, 73, 78, 88, 93 };

	public static byte energy = 30;

	public static byte restartFlag = 1;

	private byte lastKey;

	public short projectileX;
	public short projectileY;
	public short carriedX;
	public short carriedY;
	public int frameTick;
	public byte carriedObject;

	// Index of the entity currently moved by stepTowardTarget, -1 if none.
	public static int movingIndex;

	public static int deltaX;

	public static int deltaY;

	public static int stepsX;

	public static int stepsY;

	public static int boundLeft;

	public static int boundTop;

	public static int boundRight;

	public static int boundBottom;

	private int lastHit;

	public int sceneTimer;

	public byte recordingSubStage;

	// Handles key input on the menu pages.
	private final void updateScene() {
		// Index of the last entry of the current menu page.
		int lastEntry = (menuAction > 0 ? breakpoints[menuAction + 1]
				- breakpoints[menuAction] : (int) breakpoints[menuAction + 1]) - 1;
		// For example, page 0 gives breakpoints[1] - 1 = 5 (entries 0 to 5), and page 3 gives 40 -
		// 14 - 1 = 25.
		int selection;
		if (canvas.keyStates[1]) {
			if (menuAction == 3 || menuAction == 4) {
				if (textScroll > 0) {
					textScroll--;
					if (textScroll == 0) {
						GameCanvas.showUpArrow = false;
					}
					GameCanvas.showDownArrow = true;
					return;
				}
				GameCanvas.showUpArrow = false;
				GameCanvas.showDownArrow = true;
				return;
			}
			if (menuAction == 5) {
				selection = GameCanvas.menuSelection > 1 ? GameCanvas.menuSelection - 1
						: lastEntry;
			} else if (menuAction != 9 && menuAction != 8 && menuAction != 11) {
				if (menuAction == 1) {
					// On the level page, entries run from 1 to unlockedLevels + 1, and the last
					// entry goes back. Both directions wrap within that range.
					selection = GameCanvas.menuSelection > 1 ? GameCanvas.menuSelection - 1
							: unlockedLevels + 1;
				} else {
					if (menuAction != 0 && menuAction != 2 && menuAction != 6
							&& menuAction != 5) {
						return;
					}
					selection = GameCanvas.menuSelection > 0 ? GameCanvas.menuSelection - 1
							: lastEntry;
				}
			} else {
				// Pages 8, 9 and 11 number their entries from 3, so wrapping stays at 3 or above.
				selection = GameCanvas.menuSelection > 3 ? GameCanvas.menuSelection - 1
						: lastEntry;
			}
		} else if (canvas.keyStates[6]) {
			if (menuAction == 9 || menuAction == 8 || menuAction == 11) {
				selection = GameCanvas.menuSelection < lastEntry ? GameCanvas.menuSelection + 1
						: 3;
			} else {
				if (menuAction == 3 || menuAction == 4) {
					// A text page shows 9 rows. On page 3, textScroll stops at 17, which shows
					// entries 17 to 25.
					if (textScroll + 9 <= lastEntry) {
						textScroll++;
						GameCanvas.showUpArrow = true;
						if (textScroll + 9 > lastEntry) {
							GameCanvas.showDownArrow = false;
							return;
						}
						return;
					}
					GameCanvas.showUpArrow = true;
					GameCanvas.showDownArrow = false;
					return;
				}
				if (menuAction != 0 && menuAction != 2 && menuAction != 6
						&& menuAction != 5) {
					if (menuAction != 1) {
						return;
					}
					selection = GameCanvas.menuSelection < unlockedLevels + 1 ? GameCanvas.menuSelection + 1
							: 1;
				} else if (GameCanvas.menuSelection < lastEntry) {
					selection = GameCanvas.menuSelection + 1;
				} else if (menuAction != 5) {
					selection = menuAction == 8 ? 3 : 0;
				} else {
					selection = 1;
				}
			}
		} else {
			if (menuAction == 0 && canvas.keyStates[8]) {
				GameCanvas.showUpArrow = false;
				GameCanvas.showDownArrow = false;
				GameCanvas.highlight = 1;
				int nextSelection;
				switch (GameCanvas.menuSelection) {
				case 0:
					menuAction = 1;
					nextSelection = 1;
					break;
				case 1:
					menuAction = 3;
					GameCanvas.menuSelection = 0;
					GameCanvas.showDownArrow = true;
					GameCanvas.highlight = 0;
					textScroll = 0;
					return;
				case 2:
					menuAction = 7;
					nextSelection = -1;
					break;
				case 3:
					menuAction = 2;
					nextSelection = 0;
					break;
				case 4:
					menuAction = 4;
					GameCanvas.menuSelection = 0;
					GameCanvas.showDownArrow = true;
					GameCanvas.highlight = 0;
					textScroll = 0;
					return;
				case 5:
					menuAction = 5;
					nextSelection = 2;
					break;
				default:
					return;
				}
				GameCanvas.menuSelection = nextSelection;
				return;
			}
			if (menuAction == 1 && canvas.keyStates[8]) {
				if (GameCanvas.menuSelection == unlockedLevels + 1) {
					menuAction = 0;
					GameCanvas.menuSelection = 0;
					GameCanvas.showUpArrow = true;
					GameCanvas.showDownArrow = true;
					GameCanvas.highlight = 1;
					return;
				}
				// Start the chosen level.
				stage = (byte) (GameCanvas.menuSelection - 1);
				cursor = -1;
				progressStage = stage;
				// Transition 8 starts the level fully covered, and moveCursor then counts it down.
				GameCanvas.transition = 8;
				repaintAndSleep(1);
				restartFlag = 1;
				GameCanvas.state = 3;
				frameTick = 0;
				levelTimer = 0;
				bombCount = 11;
				savedBombCount = bombCount;
				// Clearing the confirm key keeps it from acting inside the level.
				canvas.keyStates[8] = false;
				return;
			}
			if (menuAction == 2 && canvas.keyStates[8]) {
				switch (GameCanvas.menuSelection) {
				case 0:
					menuAction = 11;
					GameCanvas.menuSelection = 3;
					break;
				case 1:
					menuAction = 0;
					GameCanvas.menuSelection = 3;
					GameCanvas.showUpArrow = true;
					GameCanvas.showDownArrow = true;
					break;
				default:
					return;
				}
				GameCanvas.highlight = 1;
				return;
			}
			if ((menuAction == 3 || menuAction == 4 || menuAction == 7)
					&& canvas.keyStates[8]) {
				int nextSelection;
				if (menuAction == 3) {
					nextSelection = 1;
					GameCanvas.menuSelection = nextSelection;
				} else if (menuAction == 4) {
					nextSelection = 4;
					GameCanvas.menuSelection = nextSelection;
				} else if (menuAction == 7) {
					nextSelection = 2;
					GameCanvas.menuSelection = nextSelection;
				}
				menuAction = 0;
				GameCanvas.showUpArrow = true;
				GameCanvas.showDownArrow = true;
				GameCanvas.highlight = 1;
				return;
			}
			if (menuAction == 5 && canvas.keyStates[8]) {
				switch (GameCanvas.menuSelection) {
				case 1:
					saveSettings();
					midlet.exitGame();
					return;
				case 2:
					menuAction = 0;
					GameCanvas.menuSelection = 5;
					GameCanvas.showUpArrow = true;
					GameCanvas.showDownArrow = true;
					GameCanvas.highlight = 1;
					break;
				default:
					break;
				}
				return;
			}
			if (menuAction == 6 && canvas.keyStates[8]) {
				switch (GameCanvas.menuSelection) {
				case 0:
					restartFlag = 0;
					cancelBetweenSteps = false;
					GameCanvas.state = 1;
					canvas.keyStates[8] = false;
					return;
				case 1:
					menuAction = 8;
					GameCanvas.menuSelection = 4;
					GameCanvas.highlight = 1;
					break;
				default:
					break;
				}
				return;
			}
			if (menuAction == 8 && canvas.keyStates[8]) {
				switch (GameCanvas.menuSelection) {
				case 3:
					GameCanvas.state = 10;
					menuAction = 10;
					return;
				case 4:
					restartFlag = 0;
					GameCanvas.state = 1;
					canvas.keyStates[8] = false;
					break;
				default:
					break;
				}
				return;
			}
			if (menuAction == 9 && canvas.keyStates[8]) {
				switch (GameCanvas.menuSelection) {
				case 3:
					// Retry the level with the bombs it was started with.
					bombCount = savedBombCount;
					energy = 30;
					GameCanvas.state = 3;
					frameTick = 0;
					canvas.keyStates[8] = false;
					return;
				case 4:
					GameCanvas.state = 10;
					menuAction = 10;
					break;
				default:
					break;
				}
				return;
			}
			if (menuAction != 11 || !canvas.keyStates[8]) {
				return;
			}
			switch (GameCanvas.menuSelection) {
			case 3:
				// Reset the high score table.
				scoreNames = new String[] { "A", "B", "C", "D", "E" };
				scoreValues = new short[] { 0, 0, 0, 0, 0 };
				saveScores();
				menuAction = 7;
				selection = -1;
				break;
			case 4:
				menuAction = 2;
				selection = 1;
				break;
			default:
				return;
			}
		}
		GameCanvas.menuSelection = selection;
	}

	// Moves the view 8 pixels per call towards the moving entity and, once it
	// has finished, back again.
	private final void stepTowardTarget() {
		GameState.finished = true;
		if (entities[movingIndex][3] == 0) {
			if (stepsX < Math.abs(deltaX) && stepsY < Math.abs(deltaY)) {
				// The sign factor deltaX / |deltaX| is only computed when stepsX < |deltaX|, and
				// steps start at 0, so a zero delta never reaches the division.
				cursorX += deltaX / Math.abs(deltaX) * 8;
				cursorY2 += deltaY / Math.abs(deltaY) * 8;
				stepsX++;
				stepsY++;
				return;
			}
			if (stepsX < Math.abs(deltaX) && stepsY >= Math.abs(deltaY)) {
				cursorX += deltaX / Math.abs(deltaX) * 8;
				stepsX++;
				return;
			}
			if (stepsX >= Math.abs(deltaX) && stepsY < Math.abs(deltaY)) {
				cursorY2 += deltaY / Math.abs(deltaY) * 8;
				stepsY++;
				return;
			}
			entities[movingIndex][3] = 1;
			return;
		}
		// The view returns only once entity field 3 equals field 5. Until then each call sets
		// finished and returns without moving.
		if (entities[movingIndex][3] == entities[movingIndex][5]) {
			// The steps keep counting up to 2 × |delta|, so this phase moves back exactly as many
			// 8-pixel steps as the outbound phase. The view ends where it started.
			if (stepsX < Math.abs(deltaX) * 2 && stepsY < Math.abs(deltaY) * 2) {
				cursorX += deltaX / Math.abs(deltaX) * (-8);
				cursorY2 += deltaY / Math.abs(deltaY) * (-8);
				stepsX++;
				stepsY++;
				return;
			}
			if (stepsX < Math.abs(deltaX) * 2 && stepsY >= Math.abs(deltaY) * 2) {
				cursorX += deltaX / Math.abs(deltaX) * (-8);
				stepsX++;
				return;
			}
			if (stepsX >= Math.abs(deltaX) * 2 && stepsY < Math.abs(deltaY) * 2) {
				cursorY2 += deltaY / Math.abs(deltaY) * (-8);
				stepsY++;
				return;
			}
			if (stepsX >= Math.abs(deltaX) * 2 && stepsY >= Math.abs(deltaY) * 2) {
				movingIndex = -1;
				GameState.finished = false;
			}
		}
	}

	// Advances the screen transition counter; handles the game over and level
	// end states.
	private void moveCursor() {
		// Running out of energy takes precedence over the level exit. The transition counts up to
		// 8 before the game over menu (page 9) opens.
		if (GameState.energy <= 0) {
			if (GameCanvas.transition < 8) {
				GameCanvas.transition++;
				return;
			}
			menuAction = 9;
			GameCanvas.menuSelection = 3;
			GameCanvas.showUpArrow = false;
			GameCanvas.showDownArrow = false;
			GameCanvas.highlight = 1;
			GameCanvas.state = 2;
			// Keys are cleared so a key still held does not act on the new menu at once.
			this.canvas.keyStates[1] = false;
			this.canvas.keyStates[6] = false;
			this.canvas.keyStates[8] = false;
			return;
		}

		if (GameState.cursor >= 0) {
			GameState.finished = true;
			if (GameCanvas.transition < 8) {
				GameCanvas.transition++;
				return;
			}
			if (GameState.cursor == 0) {
				System.out.println("moving to score details page !!");
				GameCanvas.state = 10;
				menuAction = 10;
				restartFlag = 1;
				GameState.cursor = -1;
				GameState.finished = false;
				return;
			}
			return;
		}

		// While playing, the transition counts down from 8 to 0.
		if (GameCanvas.transition <= 0) {
			return;
		}
		GameCanvas.transition--;
	}

	/**
	 * portalTiles rows are read as: [0] fired flag, [1] type, [2] -1 when enabled, [3..6] area in
	 * 8-pixel tiles, [7] action, [8] object index, [10] -1 for no cutscene, and pairs from index 9
	 * whose second value is the step shown.
	 */
	private void checkTriggers() {
		for (int i = 0; i < GameState.portalTiles.length; i++) {
			// The low byte is read unsigned, then turned from tiles into pixels. For example, 12
			// becomes 96.
			boundLeft = (GameState.portalTiles[i][3] & 0xff) << 3;
			boundTop = (GameState.portalTiles[i][4] & 0xff) << 3;
			boundRight = (GameState.portalTiles[i][5] & 0xff) << 3;
			boundBottom = (GameState.portalTiles[i][6] & 0xff) << 3;

			// Only enabled triggers that have not fired yet.
			if (GameState.portalTiles[i][2] != -1
					|| GameState.portalTiles[i][0] != 0)
				continue;

			switch (GameState.portalTiles[i][1]) {
			case 0:
				// The carried object is dropped inside the area next to the
				// player.
				if (this.carriedObject == GameState.portalTiles[i][8]
						&& carriedX >= boundLeft && carriedY >= boundTop
						&& carriedX <= boundRight && carriedY <= boundBottom
						&& playerX <= carriedX + 5 && playerX >= carriedX - 5
						&& playerY <= carriedY + 5 && playerY >= carriedY - 5) {

					GameState.portalTiles[i][0] = 1;
					pendingAction = GameState.portalTiles[i][7];

					// In stage 0, firing one trigger marks others as fired or enables them, which
					// chains the level's order. Trigger 12 is enabled only after both 4 and 10
					// have fired.
					if (GameState.stage == 0) {
						if (i == 5) {
							GameState.portalTiles[2][0] = 1;
							GameState.portalTiles[3][0] = 1;
							GameState.portalTiles[4][2] = (short) -1;
						} else if (i == 2) {
							GameState.portalTiles[3][2] = (short) -1;
						} else if (i == 4) {
							if (GameState.portalTiles[10][0] == 0) {
								GameState.portalTiles[11][2] = (short) -1;
							}
						} else if (i == 10) {
							GameState.portalTiles[11][0] = (short) 1;
						}

						if ((GameState.portalTiles[10][0] == 1)
								&& (GameState.portalTiles[4][0] == 1)) {
							GameState.portalTiles[12][2] = (short) -1;
						}
					} else if (GameState.stage == 3) {

						// The view pans to each entity only while its field 3 is 0, so it happens
						// once per entity.
						if ((i == 6) && (entities[5][3] == 0)) {
							// Subtraction binds tighter than >>, so the whole difference becomes a
							// count of 8-pixel steps. For example, x 200 and cursorX 40 give (200
							// - 64 - 40) >> 3 = 12 steps. The arithmetic shift rounds negatives
							// down.
							deltaX = entities[5][1] - 64 - cursorX >> 3;
							deltaY = entities[5][2] - 64 - cursorY2 >> 3;

							recordingSubStage = 6;
							resetActionLock(3);
							stepsX = 0;
							stepsY = 0;
							movingIndex = 5;
						} else if ((i == 7) && (entities[6][3] == 0)) {
							deltaX = entities[6][1] - 64 - cursorX >> 3;
							deltaY = entities[6][2] - 64 - cursorY2 >> 3;

							recordingSubStage = 9;
							resetActionLock(6);
							stepsX = 0;
							stepsY = 0;
							movingIndex = 6;
						} else if ((i == 8) && (entities[7][3] == 0)) {
							deltaX = entities[7][1] - 64 - cursorX >> 3;
							deltaY = entities[7][2] - 64 - cursorY2 >> 3;

							recordingSubStage = 12;
							resetActionLock(9);
							stepsX = 0;
							stepsY = 0;
							movingIndex = 7;
						} else if ((i == 9) && (entities[8][3] == 0)) {
							deltaX = entities[8][1] - 64 - cursorX >> 3;
							deltaY = entities[8][2] - 64 - cursorY2 >> 3;

							recordingSubStage = 15;
							resetActionLock(12);
							stepsX = 0;
							stepsY = 0;
							movingIndex = 8;
						} else if ((i == 10) && (entities[9][3] == 0)) {
							deltaX = entities[9][1] - 64 - cursorX >> 3;
							deltaY = entities[9][2] - 64 - cursorY2 >> 3;

							stepsX = 0;
							stepsY = 0;
							movingIndex = 9;
						} else if (i == 12) {
							GameState.portalTiles[13][2] = (short) -1;
						}
					}
				}
				break;

			case 1:
				// Fires at once.
				GameState.portalTiles[i][0] = 1;
				if (GameState.stage == 4 && i == 0) {
					sceneTimer = 0;
					lastHit = 0;
					GameState.finished = true;
				}
				break;

			case 2:
				// The player enters the area.
				if (GameState.playerX >= boundLeft
						&& GameState.playerY >= boundTop
						&& GameState.playerX <= boundRight
						&& GameState.playerY <= boundBottom) {
					GameState.portalTiles[i][0] = 1;

					pendingAction = GameState.portalTiles[i][7];

					if (GameState.stage == 0 && i == 7) {
						lastHit = 0;
						GameState.finished = true;
					} else if (GameState.stage == 4 && i == 11) {
						lastHit = 0;
						GameState.finished = true;
					}
				}
				break;

			case 3:
				// Level exit.
				cursor = 0;

				if (GameState.stage < 4) {
					GameState.portalTiles[i][0] = 1;
					if (GameState.stage <= 3) {
						progressStage++;
					}
					// This snapshot is what a retry from the game over menu restores.
					savedBombCount = bombCount;
					// Levels unlock only from stages 0 to 2, and only if no later level is open
					// yet. With stage 1 and unlockedLevels 2, the value becomes 3. Replaying stage
					// 0 then changes nothing.
					if (GameState.stage <= 2 && unlockedLevels <= GameState.stage + 1) {
						unlockedLevels++;
					}
					saveSettings();
					break;
				}
				if (GameState.stage >= 4) {
					GameState.portalTiles[i][0] = (short) 1;
				}
				break;

			case 4:
				// The projectile hits the area or the player comes near it.
				if (((projectileX >= boundLeft)
						&& (projectileY >= boundTop)
						&& (projectileX <= boundRight) && (projectileY <= boundBottom))
						|| ((GameState.playerX >= boundLeft - 50)
								&& (GameState.playerY >= boundTop - 50)
								&& (GameState.playerX <= boundRight + 50) && (GameState.playerY <= boundBottom + 50))) {

					GameState.portalTiles[i][0] = 1;

					// Triggers 8 and 9 fire together: reaching either one marks both.
					if (i == 8) {
						GameState.portalTiles[9][0] = 1;
					}

					if (i == 9) {
						GameState.portalTiles[8][0] = 1;
					}
				}
				break;

			default:
				break;
			}

			// Apply the trigger's pickup, removing its object.
			switch (this.pendingAction) {
			case 0:
				GameState.objectTable[GameState.portalTiles[i][8]][3] = 0;
				bonusScore++;
				break;

			case 1:
				GameState.objectTable[GameState.portalTiles[i][8]][3] = 0;
				GameState.energy = 30;
				bonusScore++;
				break;

			case 2:
				GameState.objectTable[GameState.portalTiles[i][8]][3] = 0;
				bonusScore++;
				break;

			case 4:
				GameState.objectTable[GameState.portalTiles[i][8]][3] = 0;
				GameState.bombCount += 11;
				bonusScore++;
				break;

			case 5:
				GameState.objectTable[GameState.portalTiles[i][8]][3] = 0;
				bonusScore++;
				break;

			default:
				break;
			}

			if (GameState.portalTiles[i][0] == 1) {
				if (GameState.portalTiles[i][10] != -1) {
					// Play the trigger's cutscene; its steps start at index 9.
					int step = (GameState.stage == 4 ? (9 + (GameState.bonusLevel * 2))
							: 9);
					if (step < GameState.portalTiles[i].length) {
						// Keys held when the cutscene starts are cleared so they do not skip its
						// first step.
						canvas.keyStates[5] = false;
						canvas.keyStates[8] = false;
					}

					dead = false;

					while (step < GameState.portalTiles[i].length) {
						if (cancelBetweenSteps) {
							// Show the pause menu until it is left.
							dead = false;
							menuAction = 6;
							GameCanvas.menuSelection = 0;
							GameCanvas.state = 2;

							while (GameCanvas.state == 2 && menuAction == 6) {
								updateScene();
								repaintAndSleep(70);
							}

							canvas.keyStates[13] = false;

							// Resuming (menu 6, entry 0) leaves menuAction at 6 and sets state 1,
							// so the cutscene continues. Any other way out of the pause menu ends
							// it.
							if (menuAction != 6 && GameCanvas.state != 1) {
								break;
							}
						}

						GameCanvas.highlight = 0;
						dead = true;

						boolean backPressed = canvas.keyStates[2];
						boolean forwardPressed = canvas.keyStates[5]
								|| canvas.keyStates[8];

						canvas.keyStates[2] = false;
						canvas.keyStates[5] = false;
						canvas.keyStates[8] = false;

						// In stage 4, every trigger except 7 shows a single step, chosen by
						// bonusLevel, and any key ends it. Elsewhere key 2 steps back, never
						// before index 9, and keys 5 or 8 step forward by one pair.
						if (GameState.stage == 4 && i == 7 || GameState.stage != 4) {
							if (backPressed && step > 9) {
								step -= 2;
							}
							if (forwardPressed) {
								step += 2;
							}
						} else if (forwardPressed || backPressed) {
							break;
						}

						// The bound keeps step + 1 inside the row. Once step passes the end, the
						// loop exits on the next check.
						if (step <= GameState.portalTiles[i].length - 2) {
							GameCanvas.stepIndex = GameState.portalTiles[i][step + 1];
						}

						repaintAndSleep(1);
					}

					// Returning here skips the pendingAction reset below.
					if (menuAction != 6 && GameCanvas.state != 1) {
						dead = false;
						return;
					}
					dead = false;
					GameCanvas.highlight = 1;

					System.gc();
				} else {
					System.gc();

					// Without a cutscene, a pending value of 8 or none is left as it is.
					if (pendingAction < 0 || pendingAction == 8) {
						continue;
					}
				}

				pendingAction = -1;
			}
		}
	}

	private void repaintAndSleep(int ms) {
		((Canvas) canvas).repaint();
		((Canvas) canvas).serviceRepaints();
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

}
