import java.util.Random;

public final class GameState implements Runnable {

	public static boolean finished;
	public static byte bonusLevel;
	public static byte deathSlowdown;
	public static byte heartLevel;
	public static byte cursor = -1;
	public static byte levelPhase;
	public static byte gameStep;
	private short levelTimer;
	public static short playerX;
	public static short playerY;
	public static byte cookieCount;
	public static Random random;
	public static byte difficulty = 1;

	// Per-entity rows: [0] kind, [1] x, [2] y, [3] state, [4] animation step, [5] state counter,
	// [6] sprite frame, [7] tick counter, [8] direction (0-7), [9] wait timer.
	private int[][] entities;
	public static short[][] objectTable;
	public static short[][] collisionMap;
	public static byte collisionType;
	private short activeProjectiles;
	public short respawnBuffer;
	public short safeZoneTwin;
	public byte chosenGhost;
	public byte lastHitKind;
	public byte lastHitFrame;

	// Entity indices to update, terminated by -1.
	private byte[] aiRadius;
	private int readPos;
	public int vanishTimer;

	// Eight packed frame offsets, one byte per direction.
	public long frameBits = 567365247041536L;
	public boolean canSeePlayer = false;
	public int hintCount = -1;
	public int phaseDuration = 0;
	public int hintToken = 0;
	public int healBlockSrc = 0;
	public int pwAOE = 0;

	private void updateGhosts() {
		// Update each ghost.
		for (int idx = 0; aiRadius[idx] != -1; idx++) {
			byte ghostId = aiRadius[idx];
			if (entities[ghostId][0] == -1 || entities[ghostId][0] == 1) {
				continue;
			}

			// [11] counts down; once it is at or below 0 in state 12, the ghost leaves normal AI
			// for this tick. Kind 2 goes to state 19 and the rest advance their phase.
			if (entities[ghostId][11] <= 0 && entities[ghostId][3] == 12) {
				if (entities[ghostId][0] == 2) {
					entities[ghostId][5] = 0;
					entities[ghostId][3] = 19;
				} else {
					advancePhase(ghostId);
				}
				continue;
			}

			int xs = findZone(playerX, playerY);
			int xg = findZone(entities[ghostId][1], entities[ghostId][2]);
			switch (entities[ghostId][0]) {
				case 0: {
					// Same-zone proximity check.
					final int PROX_X = 90;
					final int PROX_Y = 90;
					final int ALERT_PROX_X = 40;
					final int ALERT_PROX_Y = 40;

					int farOverlap = overlapsPlayer(entities[ghostId][1], entities[ghostId][2], entities[ghostId][8], PROX_X, PROX_Y);
					int nearOverlap = overlapsPlayer(entities[ghostId][1], entities[ghostId][2], entities[ghostId][8], ALERT_PROX_X, ALERT_PROX_Y);

					// While finished is set, no state changes are triggered by the player.
					if (xs == xg && !finished) {
						if (nearOverlap > 0) {
							if (hasClearLine(entities[ghostId][1], entities[ghostId][2], playerX, playerY) && entities[ghostId][3] <= 3) {
								entities[ghostId][9] = 0;
								entities[ghostId][5] = 0;
								entities[ghostId][3] = 4;
							} else if (!hasClearLine(entities[ghostId][1], entities[ghostId][2], playerX, playerY) && entities[ghostId][3] <= 5) {
								entities[ghostId][3] = 2;
							}
						} else if ((farOverlap > 0 || hasClearLine(entities[ghostId][1], entities[ghostId][2], playerX, playerY))
								&& entities[ghostId][3] <= 5) {
							entities[ghostId][3] = 2;
						}
					} else if (xs != xg && !finished && collisionMap[xg][13] != -1) {
						// Player is in another zone.
						if (nearOverlap > 0) {
							if (hasClearLine(entities[ghostId][1], entities[ghostId][2], playerX, playerY) && entities[ghostId][3] <= 3) {
								// Masking with 12 keeps only bits 2 and 3, so the wait is 12, 16,
								// 20 or 24 ticks.
								entities[ghostId][9] = (short) ((random.nextInt() & 12) + 12);
								entities[ghostId][3] = 5;
							} else if (!hasClearLine(entities[ghostId][1], entities[ghostId][2], playerX, playerY) && entities[ghostId][3] > 1
									&& entities[ghostId][3] < 6) {
								entities[ghostId][3] = 3;
							}
						} else if (entities[ghostId][3] == 5 || entities[ghostId][3] == 4
								|| farOverlap > 0 && hasClearLine(entities[ghostId][1], entities[ghostId][2], playerX, playerY)
										&& entities[ghostId][3] <= 5) {
							entities[ghostId][3] = 3;
						}
					}

					// Behaviour for the current state.
					switch (entities[ghostId][3]) {
						case 0: {
							if (entities[ghostId][9] > 0) {
								entities[ghostId][9]--;
								break;
							}
							// Turn around.
							if (entities[ghostId][8] == 0) {
								entities[ghostId][8] = 4;
							} else if (entities[ghostId][8] == 4) {
								entities[ghostId][8] = 0;
							} else if (entities[ghostId][8] == 2) {
								entities[ghostId][8] = 6;
							} else if (entities[ghostId][8] == 6) {
								entities[ghostId][8] = 2;
							}
							entities[ghostId][3] = 1;
							break;
						}
						case 1:
							accelerate(ghostId);
							break;
						case 2:
							moveAlongPath(ghostId);
							break;
						case 3:
							chooseDirection(ghostId);
							break;
						case 4:
							attack(ghostId);
							break;
						case 5:
							entities[ghostId][8] = directionOf(playerX - entities[ghostId][1], playerY - entities[ghostId][2]);
							if (entities[ghostId][9] > 0) {
								entities[ghostId][9]--;
								break;
							}
							entities[ghostId][5] = 0;
							entities[ghostId][3] = 4;
							break;
						case 6:
							moveOrPause(ghostId);
							break;
						case 8:
							if (entities[ghostId][9] > 0) {
								entities[ghostId][9]--;
								break;
							}
							entities[ghostId][5] = 0;
							entities[ghostId][3] = 4;
							break;
						default:
							break;
					}

					// Sprite frame for the current state.
					switch (entities[ghostId][3]) {
						case 0:
						case 5:
						case 8:
							// The frame is readPos % 2 + 57 plus the byte of frameBits for this
							// direction; direction d selects bits 8d to 8d+7. Results of 59 and 62
							// are moved to 60 and 61.
							entities[ghostId][6] = readPos % 2 + 63 - 6 + ((int) (frameBits >> (entities[ghostId][8] << 3)) & 0xff);
							if (entities[ghostId][6] == 59) {
								entities[ghostId][6] = 60;
							} else if (entities[ghostId][6] == 62) {
								entities[ghostId][6] = 61;
							}
							break;

						case 1:
						case 2:
						case 3:
						case 6:
							entities[ghostId][6] = readPos % 2 + 63 - 6 + ((int) (frameBits >> (entities[ghostId][8] << 3)) & 0xff);
							if (entities[ghostId][6] == 59) {
								entities[ghostId][6] = 60;
							} else if (entities[ghostId][6] == 62) {
								entities[ghostId][6] = 61;
							}
							break;

						case 4:
							// The counter keeps rising while not finished. Counts 0-4 show the
							// first attack frame and 5-8 the second, and after 8 the frame is left
							// unchanged.
							if (!finished) {
								if (entities[ghostId][5] <= 4) {
									if (entities[ghostId][8] == 0 || entities[ghostId][8] == 7 || entities[ghostId][8] == 1) {
										entities[ghostId][6] = 65;
									} else if (entities[ghostId][8] == 2 || entities[ghostId][8] == 6) {
										entities[ghostId][6] = 69;
									} else if (entities[ghostId][8] >= 3 && entities[ghostId][8] <= 5) {
										entities[ghostId][6] = 73;
									}
								} else if (entities[ghostId][5] <= 8) {
									if (entities[ghostId][8] == 0 || entities[ghostId][8] == 7 || entities[ghostId][8] == 1) {
										entities[ghostId][6] = 66;
									} else if (entities[ghostId][8] == 2 || entities[ghostId][8] == 6) {
										entities[ghostId][6] = 70;
									} else if (entities[ghostId][8] >= 3 && entities[ghostId][8] <= 5) {
										entities[ghostId][6] = 74;
									}
								}
								entities[ghostId][5]++;
							}
							break;

						case 10:
							entities[ghostId][6] = readPos % 2 + 63 - 6 + ((int) (frameBits >> (entities[ghostId][8] << 3)) & 0xff);
							entities[ghostId][5]++;
							// The counter is raised first, so records happen at counts 3 and 6 and
							// the reset happens at 7.
							if (entities[ghostId][5] % 3 == 0) {
								addRecord(entities[ghostId][2], entities[ghostId][1], entities[ghostId][2], entities[ghostId][6], 4,
										entities[ghostId][8] < 5 ? 0 : 4);
							}
							if (entities[ghostId][5] > 6) {
								entities[ghostId][5] = 0;
								entities[ghostId][9] = 0;
								entities[ghostId][3] = 4;
							}
							break;

						case 14:
							// [14] is raised only while it is at or below 0, so the turn toward
							// the player happens once. The count in [5] starts only after that and
							// ends the state at 17.
							if (overlapsPlayer(entities[ghostId][1], entities[ghostId][2], entities[ghostId][8], 100, 100) > 0
									&& entities[ghostId][14] <= 0 && collisionMap[xg][13] != -1
									&& hasClearLine(entities[ghostId][1], entities[ghostId][2], playerX, playerY)) {
								entities[ghostId][8] = directionOf(playerX - entities[ghostId][1], playerY - entities[ghostId][2]);
								entities[ghostId][14]++;
							}
							if (entities[ghostId][14] > 0) {
								entities[ghostId][5]++;
							}
							if (entities[ghostId][5] >= 17) {
								entities[ghostId][10] = 0;
								entities[ghostId][6] = readPos % 2 + 63 - 6
										+ ((int) (frameBits >> (entities[ghostId][8] << 3)) & 0xff);
								entities[ghostId][5] = 0;
								// The wait is 10, 14, 18 or 22 ticks.
								entities[ghostId][9] = (short) ((random.nextInt() & 12) + 10);
								entities[ghostId][3] = 5;
							}
							break;

						default:
							break;
					}

					// States 10 and 14 are excluded because state 10 records on its own and state
					// 14 records nothing here.
					if (entities[ghostId][3] != 14 && entities[ghostId][3] != 10) {
						addRecord(entities[ghostId][2], entities[ghostId][1], entities[ghostId][2], entities[ghostId][6], 4, entities[ghostId][8] < 5 ? 0 : 4);
					}
					break;
				}

				case 2: {
					long idleFrames = 72623859756564736L;
					long attackFrames = 724820141498370570L;
					long chargeFrames = 1418413117603840L;
					long launchFrames = 434046556145320193L;
					int overlap = overlapsPlayer(entities[ghostId][1], entities[ghostId][2], entities[ghostId][8], 60, 60);

					// [11] splits kind 2 into three phases: above 18, 7 to 18, and 6 or below. In
					// the middle phase [14] = 16 marks that charging has started, so it is not
					// restarted every tick.
					if (entities[ghostId][11] > 18 && !finished) {
						if (overlap > 0 && entities[ghostId][3] < 10 && entities[ghostId][3] != 4) {
							entities[ghostId][9] = 0;
							entities[ghostId][5] = 0;
							entities[ghostId][3] = 4;
							entities[ghostId][14] = 4;
						} else if (overlap == 0 && entities[ghostId][3] != 15) {
							vanishTimer = 0;
							entities[ghostId][3] = 15;
						}
					} else if (entities[ghostId][11] <= 18 && entities[ghostId][11] > 6 && !finished) {
						if (entities[ghostId][14] != 16 && entities[ghostId][3] != 4 && entities[ghostId][3] != 5) {
							entities[ghostId][4] = 0;
							entities[ghostId][5] = 0;
							entities[ghostId][14] = 16;
							entities[ghostId][3] = 16;
						}
					} else if (!finished) {
						if (overlap > 0 && entities[ghostId][3] != 4 && entities[ghostId][3] < 10) {
							entities[ghostId][9] = 0;
							entities[ghostId][5] = 0;
							entities[ghostId][3] = 4;
							entities[ghostId][14] = 4;
						} else if (overlap == 0 && entities[ghostId][3] != 15 && entities[ghostId][3] < 10) {
							vanishTimer = 0;
							entities[ghostId][3] = 15;
						}
					}

					// Behaviour for the current state.
					switch (entities[ghostId][3]) {
						case 0:
							if (entities[ghostId][9] > 0) {
								entities[ghostId][9]--;
								break;
							}
							if (overlap > 0 && entities[ghostId][3] < 10 && entities[ghostId][14] == 4) {
								entities[ghostId][5] = 0;
								entities[ghostId][3] = 4;
								entities[ghostId][14] = 4;
								break;
							}
							if (!finished) {
								entities[ghostId][4] = 0;
								entities[ghostId][5] = 0;
								entities[ghostId][14] = 16;
								entities[ghostId][3] = 16;
							}
							break;
						case 4:
							if (!finished) {
								if (overlap == 0 && entities[ghostId][3] != 15) {
									vanishTimer = 0;
									entities[ghostId][3] = 15;
									break;
								}
								entities[ghostId][8] = directionOf(playerX - entities[ghostId][1], playerY - entities[ghostId][2]);
								attack(ghostId);
							}
							break;
						case 5:
							entities[ghostId][8] = directionOf(playerX - entities[ghostId][1], playerY - entities[ghostId][2]);
							if (entities[ghostId][9] > 0) {
								entities[ghostId][9]--;
								break;
							}
							entities[ghostId][5] = 0;
							entities[ghostId][3] = 4;
							break;
						case 17:
							if (entities[ghostId][9] > 0) {
								entities[ghostId][9]--;
								break;
							}
							entities[ghostId][8] = directionOf(playerX - entities[ghostId][1], playerY - entities[ghostId][2]);
							entities[ghostId][5] = 0;
							entities[ghostId][3] = 14;
							break;
						case 18: {
							// Wait until entities 1 to 3 are all of kind 1.
							byte launched = 0;
							for (int i = 1; i < 4; i++) {
								if (entities[i][0] == 1) {
									launched++;
								}
							}
							if (launched >= 3) {
								entities[ghostId][14] = 16;
								entities[ghostId][5] = 0;
								entities[ghostId][3] = 4;
							}
							break;
						}
						default:
							break;
					}

					// Sprite frame for the current state.
					switch (entities[ghostId][3]) {
						case 0:
						case 5:
							entities[ghostId][6] = 79 + ((int) (idleFrames >> (entities[ghostId][8] << 3)) & 0xff);
							break;
						case 4:
							// The step is updated after the frame is chosen, so a new step first
							// shows on the next tick. Counts 1-6 give step 2, 7-12 step 3, 13-18
							// step 4, and later counts keep step 4.
							entities[ghostId][6] = entities[ghostId][4] % 5 + 79 + ((int) (attackFrames >> (entities[ghostId][8] << 3)) & 0xff);
							entities[ghostId][5]++;
							if (entities[ghostId][5] <= 6) {
								entities[ghostId][4] = 2;
							} else if (entities[ghostId][5] <= 12) {
								entities[ghostId][4] = 3;
							} else if (entities[ghostId][5] <= 18) {
								entities[ghostId][4] = 4;
							}
							break;
						case 10:
							// [12] is not reset here. After it passes 6, the ghost vanishes when
							// [13] is a positive multiple of 4 and attacks otherwise.
							entities[ghostId][12]++;
							if (entities[ghostId][12] > 6) {
								if (entities[ghostId][13] % 4 == 0 && entities[ghostId][13] > 0 && entities[ghostId][3] != 15) {
									vanishTimer = 0;
									entities[ghostId][3] = 15;
									break;
								}
								entities[ghostId][5] = 0;
								entities[ghostId][3] = 4;
							}
							break;
						case 14:
							// Appearing.
							entities[ghostId][5]++;
							if (entities[ghostId][5] <= 5) {
								entities[ghostId][6] = 87;
							} else if (entities[ghostId][5] <= 8) {
								entities[ghostId][6] = 86;
							} else if (entities[ghostId][5] <= 14) {
								entities[ghostId][6] = 85;
							}
							if (entities[ghostId][5] == 19) {
								entities[ghostId][6] = 79 + ((int) (idleFrames >> (entities[ghostId][8] << 3)) & 0xff);
								// The wait is 0, 4, 8 or 12 ticks.
								entities[ghostId][9] = random.nextInt() & 0xc;
								entities[ghostId][3] = 0;
							}
							addRecord(entities[ghostId][2], entities[ghostId][1], entities[ghostId][2], entities[ghostId][6], 5, 0);
							break;
						case 15:
							// Vanishing.
							vanishTimer++;
							if (vanishTimer <= 3) {
								entities[ghostId][6] = 85;
							} else if (vanishTimer <= 7) {
								entities[ghostId][6] = 86;
							} else if (vanishTimer <= 11) {
								entities[ghostId][6] = 87;
							}
							addRecord(entities[ghostId][2], entities[ghostId][1], entities[ghostId][2], entities[ghostId][6], 5, 0);
							if (vanishTimer == 11) {
								finishVanish(ghostId);
							}
							break;
						case 16:
							// Charging, then launching.
							entities[ghostId][8] = directionOf(playerX - entities[ghostId][1], playerY - entities[ghostId][2]);
							// [4] advances every third count and picks the frame step. The remaps
							// fold unwanted frame numbers onto neighbours. At count 16 the
							// projectile is launched and state 18 waits for the check in the state
							// 18 behaviour.
							entities[ghostId][6] = entities[ghostId][4] % 5 + 109 - 6
									+ ((int) (chargeFrames >> (entities[ghostId][8] << 3)) & 0xff);
							entities[ghostId][5]++;
							if (entities[ghostId][6] == 105 || entities[ghostId][6] == 108) {
								entities[ghostId][6] = 104;
							} else if (entities[ghostId][6] == 106) {
								entities[ghostId][6] = 107;
							}
							if (entities[ghostId][6] == 110 || entities[ghostId][6] == 113) {
								entities[ghostId][6] = 109;
							} else if (entities[ghostId][6] == 111) {
								entities[ghostId][6] = 112;
							}
							if (entities[ghostId][6] == 115 || entities[ghostId][6] == 118) {
								entities[ghostId][6] = 114;
							} else if (entities[ghostId][6] == 116) {
								entities[ghostId][6] = 117;
							}
							if (entities[ghostId][5] % 3 == 0 && entities[ghostId][5] > 0) {
								entities[ghostId][4]++;
							}
							if (entities[ghostId][5] > 15) {
								entities[ghostId][5] = 0;
								entities[ghostId][4] = 0;
								launchProjectile(ghostId, entities[ghostId][8]);
								entities[ghostId][3] = 18;
							}
							break;
						case 18:
							entities[ghostId][6] = 103 + ((int) (launchFrames >> (entities[ghostId][8] << 3)) & 0xff);
							break;
						case 19:
							entities[ghostId][5]++;
							// From count 12 on, this write repeats every tick.
							if (entities[ghostId][5] >= 12) {
								objectTable[1][2] = -1;
							}
							break;
						default:
							break;
					}

					// States 14 and 15 record their own sprite, so they are not listed here.
					if (entities[ghostId][3] == 16 || entities[ghostId][3] == 18) {
						addRecord(entities[ghostId][2], entities[ghostId][1], entities[ghostId][2], entities[ghostId][6], 6, entities[ghostId][8] < 5 ? 0 : 4);
					}
					if ((entities[ghostId][3] == 0 || entities[ghostId][3] == 4 || entities[ghostId][3] == 19 || entities[ghostId][3] == 5)
							&& !finished) {
						addRecord(entities[ghostId][2], entities[ghostId][1], entities[ghostId][2], entities[ghostId][6], 5, entities[ghostId][8] < 5 ? 0 : 4);
					}
					break;
				}

				default:
					break;
			}

			// readPos is shared and can advance once per ghost in a tick, so the frame alternation
			// at 169 also depends on how many ghosts are listed.
			if (entities[ghostId][7] % 6 == 0) {
				readPos++;
			}

			// Wraps to 1 rather than 0, which shifts the modulo 6 timing by one step after each
			// wrap.
			if (entities[ghostId][7] < 9999) {
				entities[ghostId][7]++;
			} else {
				entities[ghostId][7] = 1;
			}

			// Check the ghost's hit box against the point (respawnBuffer, safeZoneTwin).
			if (entities[ghostId][3] < 10) {
				canSeePlayer = hasClearLine(playerX, playerY, entities[ghostId][1], entities[ghostId][2]);
				// A zone value of -1 in column 13 turns off the hit test for ghosts in that zone.
				hintCount = collisionMap[findZone(entities[ghostId][1], entities[ghostId][2])][13];
				if (hintCount != -1) {
					if (entities[ghostId][0] == 0) {
						phaseDuration = 32;
						hintToken = 8;
						healBlockSrc = 8;
						pwAOE = 0;
					} else if (entities[ghostId][0] == 2) {
						phaseDuration = 40;
						hintToken = 8;
						healBlockSrc = 8;
						pwAOE = entities[ghostId][3] == 16 ? 8 : 0;
					}
					if (entities[ghostId][0] == 0) {
						if (respawnBuffer - entities[ghostId][1] > hintToken / 2 || respawnBuffer - entities[ghostId][1] < -hintToken / 2
								|| safeZoneTwin - (entities[ghostId][2] - pwAOE - healBlockSrc - phaseDuration) < 0
								|| safeZoneTwin - (entities[ghostId][2] - pwAOE - phaseDuration) > 0) {
							continue;
						} else {
							if (canSeePlayer) {
								collisionType = 3;
								chosenGhost = (byte) ghostId;
								continue;
							} else {
								collisionType = 4;
							}
						}
					} else if (entities[ghostId][0] == 2) {
						if (respawnBuffer - entities[ghostId][1] > hintToken / 2 || respawnBuffer - entities[ghostId][1] < -hintToken / 2
								|| safeZoneTwin - (entities[ghostId][2] - healBlockSrc - phaseDuration) < -22
								|| safeZoneTwin - (entities[ghostId][2] - phaseDuration) > -22) {
							continue;
						} else {
							if (canSeePlayer) {
								collisionType = 3;
								chosenGhost = (byte) ghostId;
								continue;
							} else {
								collisionType = 4;
							}
						}
					}
				}
			}

		}

		// Update all projectiles.
		if (activeProjectiles > 0) {
			updateProjectiles();
		}
	}
}
