import java.util.Random;

public final class GameState implements Runnable {

	public int goalNode;
	public int currentNode;
	public short anchorX;
	public short anchorY;
	public short anchorX2;
	public short anchorY2;
	public short maxX;
	public short maxY;
	public boolean attacking;
	public boolean attacking2;
	public int idleTicks;
	public boolean dead2;
	public byte lastIndex;
	public byte chosenGhost;
	public byte curDirX;
	public byte aimTarget;
	public boolean hasTarget;
	public byte depth;

	public static boolean finished;
	public static byte bombCount;
	private byte direction = 4;
	public GameCanvas canvas;

	public static short playerX;
	public static short playerY;
	public static short cursorX;
	public static short cursorY2;
	public static byte stage;
	public static int startDelay = 11;
	private short levelTimer;

	public static byte difficulty = 1;
	public static byte[][] objectTable;
	private int[][] entities;
	public short[][] tileMap;
	public short[][] branchCounts;
	public short[] pathNodes;
	public static short[][] portalTiles;
	private short maxSpeedY;
	public static short[][] collisionMap;
	private short columns;
	public static byte blinkPhase = -1;
	public static byte collisionType;
	public static byte aiMode = 2;
	private byte dirSelect;
	public int currentSprite = -1;
	public int currentTile = 1;
	public static Random random;
	public int cursorX2;
	public int cursorY;
	public static byte bombStyle;
	private int lastHit;

	/**
	 * Updates the tile objects, queues their sprites and notes which one the
	 * cursor touches.
	 */
	private final void updateEnemies() {
		{
			for (int h = 0; h < tileMap.length; ++h) {
				// A -1 in column 13 of the object's zone stops it from being selected; for types
				// other than 0, overlap then gives collisionType 4 instead of 1.
				currentTile = collisionMap[findZone(tileMap[h][1], tileMap[h][2])][13];
				// A negative flag in column 4 removes the object; it is then neither drawn nor
				// hit-tested.
				if (tileMap[h][4] >= 0) {
					switch (tileMap[h][0]) {
					case 0:
						{
							currentSprite = 35;
							// Type 0 steps through states: state 1 opens the zone 20 pixels to its
							// right and moves on to 2; state 2 clears portal 7 and removes the
							// object. It is drawn only below state 2.
							if (tileMap[h][3] == 1) {
								collisionMap[findZone(tileMap[h][1] + 20,
										tileMap[h][2])][13] = 1;
								++tileMap[h][3];
							} else if (tileMap[h][3] == 2) {
								if (lastHit != -1 && portalTiles[7][0] == 1)
									findTrigger(0, cursorX, cursorY2);
								portalTiles[7][2] = -1;
								tileMap[h][4] = -1;
							}
							if (tileMap[h][3] < 2)
								this.addRecord(-1024, tileMap[h][1],
										tileMap[h][2], currentSprite, 2, 0);
							if (this.currentTile != -1
									&& rectsOverlap(anchorX, anchorY, 10, 10,
											tileMap[h][1], tileMap[h][2],
											canvas.spriteFrames[currentSprite][1],
											canvas.spriteFrames[currentSprite][2]) == 1) {
								lastIndex = (byte) h;
								collisionType = (byte) 1;
							}
						}
						break;
					case 5:
						{
							// sprite depends on whether the player stands on the tile
							this.currentSprite = ((playerX > tileMap[h][1] - 7
									&& playerX < tileMap[h][1] + 21
									&& playerY > tileMap[h][2] - 12 && playerY < tileMap[h][2] + 12) ? 40
									: 41);
							if (tileMap[h][3] != 0)
								this.currentTile = -1;
						}
						break;
					case 1:
						{
							this.currentSprite = 36;
							if (tileMap[h][3] == 1) {
								collisionMap[findZone(tileMap[h][1],
										tileMap[h][2] - 50)][13] = 1;
								tileMap[h][4] = -1;
							}
						}
						break;

					case 3:
						{
							// slides right until the step count reaches its limit
							if (tileMap[h][3] >= 1 && tileMap[h][3] < tileMap[h][5]) {
								tileMap[h][1] += 4;
								++tileMap[h][3];
								if (tileMap[h][3] == tileMap[h][5])
									collisionMap[(tileMap[h][4] == 0) ? findZone(
											tileMap[h][1], tileMap[h][2] - 50)
											: findZone(tileMap[h][1],
													tileMap[h][2] + 50)][13] = 1;
							}
							this.currentSprite = 38;
							this.currentTile = -1;
						}
						break;
					case 2:
						{
							this.currentSprite = 37;
							// Type 2 can be selected only on stage 2.
							if (stage != 2) {
								this.currentTile = -1;
							} else if (tileMap[h][3] >= 1)
								portalTiles[11][2] = -1;
						}
						break;
					case 4:
						{
							this.currentSprite = 39;
							if (tileMap[h][3] == 1)
								portalTiles[7][2] = -1;
						}
						break;
					default:
					{
					}
					}
					// Type 0 was drawn above. Other types get two records, the second one sprite
					// width minus one to the right, and both halves are hit-tested.
					if (tileMap[h][0] != 0 && tileMap[h][0] != 6) {
						this.addRecord(-1024, tileMap[h][1], tileMap[h][2],
								currentSprite, 2, 0);
						this.addRecord(-1024, tileMap[h][1]
								+ canvas.spriteFrames[currentSprite][1] - 1,
								tileMap[h][2], currentSprite, 2, 4);

						if (this.currentTile != -1
								&& (rectsOverlap(anchorX, anchorY, 10, 10,
										tileMap[h][1], tileMap[h][2],
										canvas.spriteFrames[currentSprite][1],
										canvas.spriteFrames[currentSprite][2]) == 1 || rectsOverlap(
										anchorX,
										anchorY,
										10,
										10,
										tileMap[h][1]
												+ canvas.spriteFrames[currentSprite][1],
										tileMap[h][2],
										canvas.spriteFrames[currentSprite][1],
										canvas.spriteFrames[currentSprite][2]) == 1)) {
							lastIndex = (byte) h;
							collisionType = (byte) 1;
						} else if (rectsOverlap(anchorX, anchorY, 10, 10,
								tileMap[h][1], tileMap[h][2],
								canvas.spriteFrames[currentSprite][1],
								canvas.spriteFrames[currentSprite][2]) == 1
								|| rectsOverlap(
										anchorX,
										anchorY,
										10,
										10,
										tileMap[h][1]
												+ canvas.spriteFrames[currentSprite][1],
										tileMap[h][2],
										canvas.spriteFrames[currentSprite][1],
										canvas.spriteFrames[currentSprite][2]) == 1) {
							collisionType = (byte) 4;
						}
					}
				}
			}
		}
	}

	/**
	 * Queues the sprites of the active objects and notes which one the cursor
	 * touches.
	 */
	private final void updatePickups() {
		{
			for (int h = 0; h < objectTable.length; ++h) {
				// Object positions are unsigned bytes counting 8-pixel cells; & 255 undoes sign
				// extension, so a stored -56 becomes cell 200, pixel 1600.
				cursorX2 = (objectTable[h][1] & 255) << 3;
				cursorY = (objectTable[h][2] & 255) << 3;
				this.currentTile = collisionMap[findZone(cursorX2, cursorY)][13];
				// Drawn only when column 4 is 2 and the state is 1 (sprite base 35), or column 4
				// is 3 and the state is not -1 (base 53).
				if (objectTable[h][4] != 2 || objectTable[h][3] != 1) {
					if (objectTable[h][4] != 3 || objectTable[h][3] == -1)
						continue;
					this.currentSprite = (objectTable[h][5] + 35 + 18);
					if (objectTable[h][5] == 4)
						cursorX2 += 4;
					addRecord(cursorY, cursorX2, cursorY, currentSprite,
							objectTable[h][4], 0);
					if (this.currentTile != -1
							&& rectsOverlap(anchorX, anchorY, 10, 10, cursorX2,
									cursorY - canvas.spriteFrames[currentSprite][2]
											/ 2,
									canvas.spriteFrames[currentSprite][1],
									canvas.spriteFrames[currentSprite][2]) == 1) {
						collisionType = (byte) 1;
						curDirX = (byte) h;
					}
					continue;
				}
				this.currentSprite = (objectTable[h][5] + 35);
				canvas.queueSprite(cursorX2, cursorY, currentSprite,
						objectTable[h][4], 0);
				if (this.currentTile != -1
						&& rectsOverlap(anchorX, anchorY, 10, 10, cursorX2,
								cursorY, canvas.spriteFrames[currentSprite][1],
								canvas.spriteFrames[currentSprite][2]) == 1) {
					collisionType = (byte) 1;
					curDirX = (byte) h;
				}
			}
		}
	}

	/**
	 * Reacts to the pressed key: runs the action for what the cursor touches,
	 * moves the cursor and the view, or jumps to the nearest visible entity.
	 */
	private final void updatePlayer() {
		if (canvas.keyStates[8]) {
			int a = 0;
			int b = 0;
			attacking2 = false;
			aimTarget = -1;
			// A new search starts only when no entity was chosen; the first dirSelect path nodes
			// and their four branch slots are reset to -1.
			if (chosenGhost == -1) {
				currentNode = findZone(playerX, playerY);
				hasTarget = false;
				depth = 0;
				for (byte cn = 0; cn < dirSelect; ++cn) {
					pathNodes[cn] = -1;
					for (byte ncn = 0; ncn < 4; ++ncn)
						branchCounts[cn][ncn] = -1;
				}
			}
			// Nothing is touched, so the walk goal becomes the cursor position.
			if (collisionType == 0) {
				anchorX2 = anchorX;
				anchorY2 = anchorY;
				goalNode = findZone(anchorX2, anchorY2);
			} else if (startDelay > 0 && (collisionType == 3 || collisionType == 2)) {
				dead2 = false;
				aimTarget = chosenGhost;
				aiMode = (byte) 1;
				anchorX2 = playerX;
				anchorY2 = playerY;
				maxX = anchorX;
				maxY = anchorY;
				attacking = true;
				// aimTarget was just set to chosenGhost; when both are -1 the offset stays 0, 0
				// and directionOf gets no target.
				if (this.aimTarget != -1) {
					a = entities[aimTarget][1] - playerX;
					b = entities[aimTarget][2] - playerY;
				} else if (chosenGhost != -1) {
					a = entities[chosenGhost][1] - playerX;
					b = entities[chosenGhost][2] - playerY;
				}
				direction = (byte) directionOf(a, b);
				this.updateMonsterState();
				--startDelay;
			} else if (startDelay <= 0
					&& (collisionType == 3 || collisionType == 2)) {
				dead2 = true;
				idleTicks = 0;
			} else if (lastIndex != -1 && collisionType == 1) {
				aimTarget = lastIndex;
				attacking2 = true;
				// Each object type has its own approach point; types 2 and 4 use fixed map
				// positions.
				if (tileMap[aimTarget][0] == 0) {
					anchorX2 = (short) (tileMap[aimTarget][1] - 12);
					anchorY2 = (short) (tileMap[aimTarget][2] + 12);
				} else if (tileMap[aimTarget][0] == 1) {
					anchorX2 = (short) (tileMap[aimTarget][1] + 8);
					anchorY2 = (short) (tileMap[aimTarget][2] + 32);
				} else if (tileMap[aimTarget][0] == 2) {
					anchorX2 = (short) (440);
					anchorY2 = (short) (88);
				} else if (tileMap[aimTarget][0] == 4) {
					anchorX2 = (short) (448);
					anchorY2 = (short) (64);
				} else if (tileMap[aimTarget][0] == 5) {
					anchorX2 = tileMap[aimTarget][1];
					anchorY2 = tileMap[aimTarget][2];
				}
				goalNode = findZone(anchorX2, anchorY2);
			} else if (curDirX != -1 && collisionType == 1) {
				aimTarget = curDirX;
				// Stage-specific portal switches: column 2 set to -1 and column 0 set to 0 go
				// together.
				if (stage == 0) {
					if (portalTiles[4][2] == -1) {
						portalTiles[13][0] = 1;
					} else if (portalTiles[2][0] == 1 && portalTiles[4][2] == 1) {
						portalTiles[13][2] = -1;
						portalTiles[13][0] = 0;
					}
					if (portalTiles[4][0] == 1) {
						portalTiles[14][2] = -1;
						portalTiles[14][0] = 0;
					}
				} else if (stage == 1) {
					if (portalTiles[0][0] == 1)
					{
						portalTiles[8][2] = -1;
						portalTiles[8][0] = 0;
					}
				} else if (stage == 2) {
					if (portalTiles[9][0] == 1) {
						portalTiles[10][2] = -1;
						portalTiles[10][0] = 0;
					}
					if (portalTiles[10][0] == 1) {
						portalTiles[10][0] = 0;
					}
				}
				// target the centre of the linked portal area
				byte ptrTileMap = objectTable[aimTarget][6];
				// Since + binds tighter than >>, this is (left + right) >> 1 in pixels, the middle
				// of the portal area; cells 10 and 14 give (80 + 112) >> 1 = 96.
				anchorX2 = (short) ((portalTiles[ptrTileMap][3] << 3) + (portalTiles[ptrTileMap][5] << 3) >> 1);
				anchorY2 = (short) ((portalTiles[ptrTileMap][4] << 3) + (portalTiles[ptrTileMap][6] << 3) >> 1);
				goalNode = findZone(anchorX2, anchorY2);
			}

			// Selections are cleared after every confirm so the next press only sees fresh hits.
			lastIndex = -1;
			chosenGhost = -1;
			curDirX = -1;
		} else {

			if (canvas.keyStates[1]) { // up
				// While an entity is targeted (type 2 or 3) the cursor moves 4 pixels a step
				// instead of 8. It moves inside the view until within 8 pixels of an edge, then
				// the view origin moves with it.
				if (collisionType == 3 || collisionType == 2) {
					if (anchorY - cursorY2 >= 8) {
						anchorY -= 4;
					} else if (playerY - cursorY2 < (maxSpeedY - 2 << 3)
							&& anchorY >= 8) {
						cursorY2 -= 4;
						anchorY -= 4;
					}
				} else if (anchorY - cursorY2 >= 8) {
					anchorY -= 8;
				} else if (playerY - cursorY2 < (maxSpeedY - 2 << 3)
						&& anchorY >= 8) {
					cursorY2 -= 8;
					anchorY -= 8;
				}
			} else
			if (canvas.keyStates[5]) { // right
				if (collisionType == 3 || collisionType == 2) {
					if (anchorX - cursorX <= (levelTimer << 3) - 8) {
						anchorX += 4;
					} else if (playerX - cursorX > 12
							&& anchorX < (columns << 3) - 8) {
						cursorX += 4;
						anchorX += 4;
					}
				} else if (anchorX - cursorX <= (levelTimer << 3) - 8) {
					anchorX += 8;
				} else if (playerX - cursorX > 12
						&& anchorX < (columns << 3) - 8) {
					cursorX += 8;
					anchorX += 8;
				}
			} else
			if (canvas.keyStates[6]) { // down
				if (collisionType == 3 || collisionType == 2) {
					if (anchorY - cursorY2 <= (maxSpeedY - 2 << 3) - 12) {
						anchorY += 4;
					} else if (playerY - cursorY2 > 46 && anchorY < (columns << 3) - 8) {
						cursorY2 += 4;
						anchorY += 4;
					}
				} else if (anchorY - cursorY2 <= (maxSpeedY - 2 << 3) - 12) {
					anchorY += 8;
				} else if (playerY - cursorY2 > 46
						&& anchorY < (columns << 3) - 8) {
					cursorY2 += 8;
					anchorY += 8;
				}
			} else
			if (canvas.keyStates[2]) { // left
				if (collisionType == 3 || collisionType == 2) {
					if (anchorX - cursorX >= 8) {
						anchorX -= 4;
					} else if (playerX - cursorX < (levelTimer << 3) - 12
							&& anchorX >= 8) {
						cursorX -= 4;
						anchorX -= 4;
					}
				} else if (anchorX - cursorX >= 8) {
					anchorX -= 8;
				} else if (playerX - cursorX < (levelTimer << 3) - 12
						&& anchorX >= 8) {
					cursorX -= 8;
					anchorX -= 8;
				}
			} else
			if (canvas.keyStates[17]) {
				lastIndex = -1;
				chosenGhost = -1;
				curDirX = -1;
				int a = -1;
				int b = 0;
				int c = 0;
				int aa = -1;
				// pick the nearest visible entity within range
				for (int i = 0; i < entities.length; ++i) {
					if (entities[i][0] != -1 && entities[i][0] != 1
							&& entities[i][11] > 0
							&& (entities[i][3] < 10 || entities[i][3] == 16)
							&& entities[i][3] != 14
							&& entities[i][1] - playerX < 104
							&& entities[i][1] - playerX > -104
							&& entities[i][2] - playerY < 64
							&& entities[i][2] - playerY > -64) {
						if (hasClearLine(playerX, playerY, entities[i][1],
								entities[i][2])
								&& entities[i][3] != 14) {
							c = entities[i][1] - playerX;
							b = entities[i][2] - playerY;
							// Squared distances are compared, so no root is needed; a == -1 means
							// no candidate yet. The range limits keep the square at most 104*104 +
							// 64*64 = 14912.
							if (a == -1 || a > c * c + b * b) {
								a = c * c + b * b;
								aa = i;
							}
						}
					}
				}
				if (aa != -1) {
					final int ww = entities[aa][1];
					c = entities[aa][1] - playerX;
					b = entities[aa][2] - playerY;
					// Places the view origin so that both the player and the chosen entity fall
					// inside it.
					if (c >= 0 && b >= 0) {
						cursorX = (short) (playerX - 16);
						cursorY2 = (short) (entities[aa][2] - 80);
					} else if (c >= 0 && b <= 0) {
						cursorX = (short) (playerX - 16);
						cursorY2 = (short) (playerY - 80);
					} else if (c <= 0 && b >= 0) {
						cursorX = (short) (entities[aa][1] - 16);
						cursorY2 = (short) (entities[aa][2] - 80);
					} else if (c <= 0 && b <= 0) {
						cursorX = (short) (entities[aa][1] - 16);
						cursorY2 = (short) (playerY - 80);
					}
					anchorX = (short) ww;
					// Only entity types 0 and 2 become the chosen target; type 2 aims 60 pixels
					// higher, 8 more in state 16.
					if (entities[aa][0] == 0) {
						anchorY = (short) (entities[aa][2] - 20);
						collisionType = (byte) 3;
						chosenGhost = (byte) aa;
					} else if (entities[aa][0] == 2) {
						anchorY = (short) (entities[aa][2] - 60
								- ((entities[aa][3] == 16) ? 8 : 0));
						collisionType = (byte) 3;
						chosenGhost = (byte) aa;
					}
					aiMode = (byte) 1;
					direction = (byte) directionOf(c, b);
				}
			}
		}
	}

}
