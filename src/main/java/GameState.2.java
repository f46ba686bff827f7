public final class GameState implements Runnable {

    public static byte bonusCount;
    public static byte cheatMode;
    public static int startDelay = 11;
    public static byte trackCount;
    public static short titleFlag;

    private short levelTimer;
    private short maxSpeedY;
    public static short playerX;
    public static short playerY;
    public static short cursorX;
    public static short cursorY2;

    private byte animFrame;
    public static int frameTicks;
    private byte direction = 4;
    private int[][] entities;
    public short bCount[][];
    public short pathNodes[];
    /**
     * Directions 0 to 7 as unit steps. Even indices are straight (0 is +y, 2 is -x, 4 is -y, 6 is
     * +x) and odd ones are diagonal.
     */
    public byte dirDx[] = {0, -1, -1, -1, 0, 1, 1, 1};
    public byte dirDy[] = {1, 1, 0, -1, -1, -1, 0, 1};
    public static short[][] collisionMap;
    public static short triggers[][][];

    public static byte aiMode = 2;
    public int goalNode;
    public int currentNode;
    public int cell2;
    public short anchorX;
    public short anchorY;
    public short anchorX2;
    public short anchorY2;
    public byte dest;
    public boolean hasTarget;
    public byte depth;
    public byte missCount;
    public int playerX2;
    public int playerY2;
    /**
     * -1 means no axis is latched for the close-range steering in planPath.
     */
    public int lastIndex2 = -1;

    /**
     * Steps the player one move along a zone path toward goalNode. In the goal zone it heads
     * straight for anchorX2/anchorY2. Otherwise it searches once for a path of zones, then walks
     * waypoints on the shared zone edges. It returns without moving when the player is in no zone,
     * already stands on the waypoint, or is blocked by an entity.
     */
    private final void planPath() {
        currentNode = findZone(playerX, playerY);
        if (currentNode == -1) {
            return;
        }
        if (goalNode == currentNode) {
            playerX2 = anchorX2;
            playerY2 = anchorY2;
        } else {
            boolean flag = false;
            // depth-first search over the zones until the goal zone is reached
            search:
            while (!hasTarget) {
                if (depth == 0) {
                    pathNodes[depth] = (short) currentNode;
                    for (int k = 0; k < 4; k++) {
                        if (collisionMap[currentNode][4 + k * 2] != -1) {
                            bCount[depth][k] = 1;
                        }
                    }
                    depth++;
                } else {
                    for (int i = 0; i < 4; i++) {
                        // Each exit at each depth has a counter. An exit is tried while its
                        // counter is non-negative, and every attempt decrements it, so a later
                        // pass over this depth moves on to the next exit.
                        if (bCount[depth - 1][i] >= 0) {
                            bCount[depth - 1][i]--;
                            // Probes a point 8 pixels outside exit i (x - 8 for i = 0, y - 8 for i
                            // = 1, x + 8 for i = 2, y + 8 for i = 3), so the zone found is the
                            // neighbour across that exit.
                            currentNode = findZone(collisionMap[pathNodes[depth - 1]][4 + i * 2] + (i % 2 != 0 ? 0 : i > 0 ? 8 : -8),
                                    collisionMap[pathNodes[depth - 1]][5 + i * 2] + (i % 2 == 0 ? 0 : i > 1 ? 8 : -8));
                            flag = false;
                            for (int j = 0; j < depth; j++) {
                                if (currentNode == pathNodes[j]) {
                                    flag = true;
                                    break;
                                }
                            }
                            if (flag) {
                                bCount[depth - 1][i]--;
                                continue;
                            }
                            pathNodes[depth] = (short) currentNode;
                            if (currentNode == goalNode) {
                                hasTarget = true;
                                missCount = 0;
                                // Setting the waypoint to the current position makes the
                                // within-3-pixel test below pass on this same call, so the first
                                // hop is chosen at once. depth is not advanced, so the path is
                                // pathNodes[0..depth] with the goal at pathNodes[depth].
                                playerX2 = playerX;
                                playerY2 = playerY;
                                continue search;
                            }
                            // A zone whose entry 12 is 1 is recorded but never expanded, so the
                            // search cannot pass through it.
                            if (collisionMap[currentNode][12] == 1) {
                                bCount[depth - 1][i]--;
                                continue search;
                            }
                            for (int l = 0; l < 4; l++) {
                                if (collisionMap[currentNode][4 + l * 2] != -1) {
                                    bCount[depth][l] = 1;
                                }
                            }

                            depth++;
                            continue search;
                        }
                        if (i == 3) {
                            // dead end: step back
                            pathNodes[depth] = -1;
                            depth--;
                        }
                    }

                }
            }
            // Moves to the next waypoint once within 3 pixels of the current one. missCount
            // indexes the hop being crossed, from pathNodes[missCount] into pathNodes[missCount +
            // 1].
            if (Math.abs(playerX2 - playerX) <= 3 && Math.abs(playerY2 - playerY) <= 3) {
                // Entry 0 of this zone equals entry 2 of the next, so the hop leaves through exit
                // 0 at (entry 4, entry 5). A spot 32 pixels above or below that exit counts as
                // open when tileAt is below 36 and no trigger sits there, either in the neighbour
                // zone or in zone 0.
                if (collisionMap[pathNodes[missCount]][0] == collisionMap[pathNodes[missCount + 1]][2]) {
                    int upFree = 0;
                    int downFree = 0;
                    int zone = findZone(collisionMap[pathNodes[missCount]][4] - 8, collisionMap[pathNodes[missCount]][5]);
                    if (tileAt(0, 0, collisionMap[pathNodes[missCount]][4], collisionMap[pathNodes[missCount]][5] - 32) < 36) {
                        if (findTrigger(collisionMap[pathNodes[missCount]][4], collisionMap[pathNodes[missCount]][5] - 32, zone) == -1) {
                            if (findTrigger(collisionMap[pathNodes[missCount]][4], collisionMap[pathNodes[missCount]][5] - 32, 0) == -1) {
                                upFree = 1;
                            }
                        }
                    }
                    if (tileAt(0, 0, collisionMap[pathNodes[missCount]][4], collisionMap[pathNodes[missCount]][5] + 32) < 36) {
                        if (findTrigger(collisionMap[pathNodes[missCount]][4], collisionMap[pathNodes[missCount]][5] + 32, zone) == -1) {
                            if (findTrigger(collisionMap[pathNodes[missCount]][4], collisionMap[pathNodes[missCount]][5] + 32, 0) == -1) {
                                downFree = 1;
                            }
                        }
                    }
                    // The exit row shifts by 32 only when that side is open and the player is more
                    // than 16 pixels past the exit on that side. Exit y 100, player y 80 and open
                    // above gives a waypoint at y 68.
                    if (upFree != 0 && playerY < collisionMap[pathNodes[missCount]][5] - 16) {
                        playerY2 = collisionMap[pathNodes[missCount]][5] - 32;
                    } else if (downFree != 0 && playerY > collisionMap[pathNodes[missCount]][5] + 16) {
                        playerY2 = collisionMap[pathNodes[missCount]][5] + 32;
                    } else {
                        playerY2 = collisionMap[pathNodes[missCount]][5];
                    }
                    // The x lands 8 pixels past the edge, inside the next zone.
                    playerX2 = collisionMap[pathNodes[missCount]][4] - 8;
                } else if (collisionMap[pathNodes[missCount]][2] == collisionMap[pathNodes[missCount + 1]][0]) {
                    int upFree = 0;
                    int downFree = 0;
                    int zone = findZone(collisionMap[pathNodes[missCount]][8] + 8, collisionMap[pathNodes[missCount]][9]);
                    if (tileAt(0, 0, collisionMap[pathNodes[missCount]][8], collisionMap[pathNodes[missCount]][9] - 32) < 36) {
                        if (findTrigger(collisionMap[pathNodes[missCount]][8], collisionMap[pathNodes[missCount]][9] - 32, zone) == -1) {
                            if (findTrigger(collisionMap[pathNodes[missCount]][8], collisionMap[pathNodes[missCount]][9] - 32, 0) == -1) {
                                upFree = 1;
                            }
                        }
                    }
                    if (tileAt(0, 0, collisionMap[pathNodes[missCount]][8], collisionMap[pathNodes[missCount]][9] + 32) < 36) {
                        if (findTrigger(collisionMap[pathNodes[missCount]][8], collisionMap[pathNodes[missCount]][9] + 32, zone) == -1) {
                            if (findTrigger(collisionMap[pathNodes[missCount]][8], collisionMap[pathNodes[missCount]][9] + 32, 0) == -1) {
                                downFree = 1;
                            }
                        }
                    }
                    if (upFree != 0 && playerY < collisionMap[pathNodes[missCount]][9] - 16) {
                        playerY2 = collisionMap[pathNodes[missCount]][9] - 32;
                    } else if (downFree != 0 && playerY > collisionMap[pathNodes[missCount]][9] + 16) {
                        playerY2 = collisionMap[pathNodes[missCount]][9] + 32;
                    } else {
                        playerY2 = collisionMap[pathNodes[missCount]][9];
                    }
                    playerX2 = collisionMap[pathNodes[missCount]][8] + 8;
                } else if (collisionMap[pathNodes[missCount]][1] == collisionMap[pathNodes[missCount + 1]][3]) {
                    int leftFree = 0;
                    int rightFree = 0;
                    int zone = findZone(collisionMap[pathNodes[missCount]][6], collisionMap[pathNodes[missCount]][7] - 8);
                    if (tileAt(0, 0, collisionMap[pathNodes[missCount]][6] - 32, collisionMap[pathNodes[missCount]][7]) < 36) {
                        if (findTrigger(collisionMap[pathNodes[missCount]][6] - 32, collisionMap[pathNodes[missCount]][7], zone) == -1) {
                            if (findTrigger(collisionMap[pathNodes[missCount]][6] - 32, collisionMap[pathNodes[missCount]][7], 0) == -1) {
                                leftFree = 1;
                            }
                        }
                    }
                    if (tileAt(0, 0, collisionMap[pathNodes[missCount]][6] + 32, collisionMap[pathNodes[missCount]][7]) < 36) {
                        if (findTrigger(collisionMap[pathNodes[missCount]][6] + 32, collisionMap[pathNodes[missCount]][7], zone) == -1) {
                            if (findTrigger(collisionMap[pathNodes[missCount]][6] + 32, collisionMap[pathNodes[missCount]][7], 0) == -1) {
                                rightFree = 1;
                            }
                        }
                    }
                    if (leftFree != 0 && playerX < collisionMap[pathNodes[missCount]][6] - 16) {
                        playerX2 = collisionMap[pathNodes[missCount]][6] - 32;
                    } else if (rightFree != 0 && playerX > collisionMap[pathNodes[missCount]][6] + 16) {
                        playerX2 = collisionMap[pathNodes[missCount]][6] + 32;
                    } else {
                        playerX2 = collisionMap[pathNodes[missCount]][6];
                    }
                    playerY2 = collisionMap[pathNodes[missCount]][7] - 8;
                } else if (collisionMap[pathNodes[missCount]][3] == collisionMap[pathNodes[missCount + 1]][1]) {
                    int leftFree = 0;
                    int rightFree = 0;
                    int zone = findZone(collisionMap[pathNodes[missCount]][10], collisionMap[pathNodes[missCount]][11] + 8);
                    if (tileAt(0, 0, collisionMap[pathNodes[missCount]][10] - 32, collisionMap[pathNodes[missCount]][11]) < 36) {
                        if (findTrigger(collisionMap[pathNodes[missCount]][10] - 32, collisionMap[pathNodes[missCount]][11], zone) == -1) {
                            if (findTrigger(collisionMap[pathNodes[missCount]][10] - 32, collisionMap[pathNodes[missCount]][11], 0) == -1) {
                                leftFree = 1;
                            }
                        }
                    }
                    if (tileAt(0, 0, collisionMap[pathNodes[missCount]][10] + 32, collisionMap[pathNodes[missCount]][11]) < 36) {
                        if (findTrigger(collisionMap[pathNodes[missCount]][10] + 32, collisionMap[pathNodes[missCount]][11], zone) == -1) {
                            if (findTrigger(collisionMap[pathNodes[missCount]][10] + 32, collisionMap[pathNodes[missCount]][11], 0) == -1) {
                                rightFree = 1;
                            }
                        }
                    }
                    if (leftFree != 0 && playerX < collisionMap[pathNodes[missCount]][10] - 16) {
                        playerX2 = collisionMap[pathNodes[missCount]][10] - 32;
                    } else if (rightFree != 0 && playerX > collisionMap[pathNodes[missCount]][10] + 16) {
                        playerX2 = collisionMap[pathNodes[missCount]][10] + 32;
                    } else {
                        playerX2 = collisionMap[pathNodes[missCount]][10];
                    }
                    playerY2 = collisionMap[pathNodes[missCount]][11] + 8;
                }
                if (missCount < depth) {
                    missCount++;
                }
            }
        }
        int dx = playerX2 - playerX;
        int dy = playerY2 - playerY;
        if (dx == 0 && dy == 0) {
            return;
        }
        // Within 16 pixels on both axes, the dominant axis is latched in lastIndex2 (1 for x, 0
        // for y). It is kept until the waypoint is farther than 16 again, which stops the heading
        // flipping between axes as the gap shrinks.
        if (Math.abs(dx) <= 16 && Math.abs(dy) <= 16) {
            if (lastIndex2 == -1) {
                lastIndex2 = Math.abs(dx) > Math.abs(dy) ? 1 : 0;
            }
            if (lastIndex2 == 1) {
                // A straight step needs the latched axis to lead by more than 2 and a component
                // beyond 4. For example, dx 10, dy 3 gives 6, while dx 5, dy 4 gives the diagonal
                // 7. When no case applies, the heading is left as it was.
                if (Math.abs(dx) - Math.abs(dy) > 2) {
                    if (dx > 4) {
                        direction = 6;
                    } else if (dx < -4) {
                        direction = 2;
                    } else if (dy > 4) {
                        direction = 0;
                    } else if (dy < -4) {
                        direction = 4;
                    }
                } else if (dx > 0 && dy < 0) {
                    direction = 5;
                } else if (dx > 0 && dy > 0) {
                    direction = 7;
                } else if (dx < 0 && dy > 0) {
                    direction = 1;
                } else if (dx < 0 && dy < 0) {
                    direction = 3;
                }
            } else if (lastIndex2 == 0) {
                if (Math.abs(dy) - Math.abs(dx) > 2) {
                    if (dy > 4) {
                        direction = 0;
                    } else if (dy < -4) {
                        direction = 4;
                    } else if (dx > 4) {
                        direction = 6;
                    } else if (dx < -4) {
                        direction = 2;
                    }
                } else if (dx > 0 && dy < 0) {
                    direction = 5;
                } else if (dx > 0 && dy > 0) {
                    direction = 7;
                } else if (dx < 0 && dy > 0) {
                    direction = 1;
                } else if (dx < 0 && dy < 0) {
                    direction = 3;
                }
            } else if (lastIndex2 == -1) {
                if (dx > 0 && dy < 0) {
                    direction = 5;
                } else if (dx > 0 && dy > 0) {
                    direction = 7;
                } else if (dx < 0 && dy > 0) {
                    direction = 1;
                } else if (dx < 0 && dy < 0) {
                    direction = 3;
                }
            }
        } else {
            lastIndex2 = -1;
            // If one axis is within 16 and the other beyond it, the heading is straight; otherwise
            // it is the diagonal of the quadrant. For example, dx 40, dy -10 gives 6, and dx 40,
            // dy -30 gives 5.
            if (dx >= 0 && dy <= 0) {
                if (Math.abs(dy) <= 16 && dx > 16) {
                    direction = 6;
                } else if (dx <= 16 && Math.abs(dy) > 16) {
                    direction = 4;
                } else {
                    direction = 5;
                }
            } else if (dx >= 0 && dy >= 0) {
                if (dy <= 16 && dx > 16) {
                    direction = 6;
                } else if (dx <= 16 && dy > 16) {
                    direction = 0;
                } else {
                    direction = 7;
                }
            } else if (dx <= 0 && dy >= 0) {
                if (dy <= 16 && Math.abs(dx) > 16) {
                    direction = 2;
                } else if (Math.abs(dx) <= 16 && dy > 16) {
                    direction = 0;
                } else {
                    direction = 1;
                }
            } else if (dx <= 0 && dy <= 0) {
                if (Math.abs(dy) <= 16 && Math.abs(dx) > 16) {
                    direction = 2;
                } else if (Math.abs(dx) <= 16 && Math.abs(dy) > 16) {
                    direction = 4;
                } else {
                    direction = 3;
                }
            }
        }

        int baseZone = 0;

        short nextX, nextY;
        int trigger;
        // Straight steps move 3 pixels. Diagonal steps move 2 on each axis, about 2.8 overall, so
        // speed stays roughly even.
        if (direction % 2 == 0) {
            nextX = (short) (playerX + dirDx[direction] * 3);
            nextY = (short) (playerY + dirDy[direction] * 3);
        } else {
            nextX = (short) (playerX + dirDx[direction] * 2);
            nextY = (short) (playerY + dirDy[direction] * 2);
        }
        // The probe point is checked against zone 0 and then against its own zone. A hit in either
        // lets getNearbyDirection replace the heading, with the later one winning. nextX and nextY
        // still hold the probe from the heading chosen before.
        if ((trigger = findTrigger(nextX, nextY, baseZone)) != -1) {
            direction = getNearbyDirection(baseZone, trigger, nextX, nextY);
        }
        int nextZone = findZone(nextX, nextY);
        cell2 = findTrigger(nextX, nextY, nextZone);
        if (cell2 != -1) {
            direction = getNearbyDirection(nextZone, cell2, nextX, nextY);
        }
        // stop when the next step would run into an entity
        for (int e = 0; e < entities.length; e++) {
            // Entities of type 12 or 19 never block. A hit inside the ±10 box sets aiMode to 2 and
            // stores the blocked probe point in anchorX2/anchorY2, then returns without moving.
            // hasTarget stays set.
            if (entities[e][3] != 12 && entities[e][3] != 19
                    && nextX > entities[e][1] - 10 && nextX < entities[e][1] + 10 && nextY > entities[e][2] - 10 && nextY < entities[e][2] + 10) {
                aiMode = 2;
                anchorX2 = nextX;
                anchorY2 = nextY;
                return;
            }
        }
        if (direction % 2 == 0) {
            // The player always moves. cursorY2 moves with it only once playerY - cursorY2 has
            // reached maxSpeedY << 2 in the direction of travel, e.g. 80 pixels when maxSpeedY is
            // 20.
            if (dirDy[direction] > 0 && playerY - cursorY2 < maxSpeedY << 2 || (dirDy[direction] < 0 && playerY - cursorY2 > maxSpeedY << 2)) {
                playerY += dirDy[direction] * 3;
            } else {
                playerY += dirDy[direction] * 3;
                cursorY2 += dirDy[direction] * 3;
            }
            // Same follow rule for cursorX, using levelTimer << 2.
            if (dirDx[direction] > 0 && playerX - cursorX < levelTimer << 2 || (dirDx[direction] < 0 && playerX - cursorX > levelTimer << 2)) {
                playerX += dirDx[direction] * 3;
            } else {
                playerX += dirDx[direction] * 3;
                cursorX += dirDx[direction] * 3;
            }
        } else if (direction % 2 == 1) {
            if (dirDy[direction] > 0 && playerY - cursorY2 < maxSpeedY << 2 || (dirDy[direction] < 0 && playerY - cursorY2 > maxSpeedY << 2)) {
                playerY += dirDy[direction] * 2;
            } else {
                playerY += dirDy[direction] * 2;
                cursorY2 += dirDy[direction] * 2;
            }
            if (dirDx[direction] > 0 && playerX - cursorX < levelTimer << 2 || (dirDx[direction] < 0 && playerX - cursorX > levelTimer << 2)) {
                playerX += dirDx[direction] * 2;
            } else {
                playerX += dirDx[direction] * 2;
                cursorX += dirDx[direction] * 2;
            }
        }
        // anchorX is kept between cursorX and cursorX + (levelTimer << 3), a 160-pixel span when
        // levelTimer is 20. anchorY is kept between cursorY2 and cursorY2 + ((maxSpeedY - 3) <<
        // 3).
        if (anchorX < cursorX) {
            anchorX = cursorX;
        } else if (anchorX - cursorX > levelTimer << 3) {
            anchorX = (short) (cursorX + (levelTimer << 3));
        }
        if (anchorY < cursorY2) {
            anchorY = cursorY2;
        } else if (anchorY - cursorY2 > (maxSpeedY - 3) << 3) {
            anchorY = (short) (cursorY2 + ((maxSpeedY - 3) << 3));
        }
        // Every second tick, animFrame cycles through 0 to 6, which is seven frames.
        if (frameTicks % 2 == 0) {
            animFrame = (byte) (animFrame >= 6 ? 0 : animFrame + 1);
        }
    }

    /**
     * Picks a heading along a trigger rectangle (x1, y1, x2, y2 in entries 0 to 3) when (x, y)
     * lies within 3 pixels of one of its edges and the target is on the far side of that edge.
     * Entries 4 to 7 equal to -1 rule out the matching turn.
     */
    private static byte edgeDirection(int zone, int index, int x, int y, int toX, int toY) {
        byte byte0 = 0;
        if (x >= triggers[zone][index][0] && x <= triggers[zone][index][0] + 3 && y >= triggers[zone][index][1] - 3 && y <= triggers[zone][index][3] + 3 && toX > triggers[zone][index][0]) {
            if (triggers[zone][index][4] != -1 && triggers[zone][index][7] == -1) {
                byte0 = 4;
            } else if (triggers[zone][index][4] == -1 && triggers[zone][index][7] != -1) {
                byte0 = 0;
            } else if (toY - triggers[zone][index][1] >= 0 && toY - triggers[zone][index][1] > triggers[zone][index][3] - triggers[zone][index][1] >> 1) {
                byte0 = 0;
            } else {
                byte0 = 4;
            }
        } else if (x >= triggers[zone][index][2] - 3 && x <= triggers[zone][index][2] && y >= triggers[zone][index][1] - 3 && y <= triggers[zone][index][3] + 3 && toX < triggers[zone][index][2]) {
            if (triggers[zone][index][5] != -1 && triggers[zone][index][6] == -1) {
                byte0 = 4;
            } else if (triggers[zone][index][5] == -1 && triggers[zone][index][6] != -1) {
                byte0 = 0;
            } else if (toY - triggers[zone][index][1] >= 0 && toY - triggers[zone][index][1] > triggers[zone][index][3] - triggers[zone][index][1] >> 1) {
                byte0 = 0;
            } else {
                byte0 = 4;
            }
        } else if (y >= triggers[zone][index][1] && y <= triggers[zone][index][1] + 3 && x >= triggers[zone][index][0] - 3 && x <= triggers[zone][index][2] + 3 && toY > triggers[zone][index][1]) {
            if (triggers[zone][index][4] != -1 && triggers[zone][index][5] == -1) {
                byte0 = 2;
            } else if (triggers[zone][index][4] != -1 || triggers[zone][index][5] == -1) {
                if (toX - triggers[zone][index][0] >= 0 && toX - triggers[zone][index][0] > triggers[zone][index][2] - triggers[zone][index][0] >> 1) {
                    byte0 = 6;
                } else {
                    byte0 = 2;
                }
            } else {
                byte0 = 6;
            }
        } else if (y >= triggers[zone][index][3] - 3 && y <= triggers[zone][index][3] && x >= triggers[zone][index][0] - 3 && x <= triggers[zone][index][2] + 3 && toY < triggers[zone][index][3]) {
            if (triggers[zone][index][6] != -1 && triggers[zone][index][7] == -1) {
                byte0 = 6;
            } else if (triggers[zone][index][6] == -1 && triggers[zone][index][7] != -1) {
                byte0 = 2;
            } else if (toX - triggers[zone][index][0] >= 0 && toX - triggers[zone][index][0] > triggers[zone][index][2] - triggers[zone][index][0] >> 1) {
                byte0 = 6;
            } else {
                byte0 = 2;
            }
        }
        // 0 is also returned when the point is near no edge, and callers cannot tell that apart
        // from a heading of 0.
        return byte0;
    }

    /**
     * Same quadrant rule as the far-range steering in planPath, but with an inclusive 8-pixel
     * threshold. dx 12, dy -3 gives 6, and dx 8, dy -8 also gives 6 because the straight test is
     * checked first.
     */
    private static byte deltaDirection(int dx, int dy) {
        if (dx >= 0 && dy <= 0) {
            if (Math.abs(dy) <= 8 && dx >= 8) {
                return 6;
            } else if (dx <= 8 && Math.abs(dy) >= 8) {
                return 4;
            } else {
                return 5;
            }
        } else if (dx >= 0 && dy >= 0) {
            if (dy <= 8 && dx >= 8) {
                return 6;
            } else if (dx <= 8 && dy >= 8) {
                return 0;
            } else {
                return 7;
            }
        } else if (dx <= 0 && dy >= 0) {
            if (dy <= 8 && Math.abs(dx) >= 8) {
                return 2;
            } else if (Math.abs(dx) <= 8 && dy >= 8) {
                return 0;
            } else {
                return 1;
            }
        } else if (dx <= 0 && dy <= 0) {
            if (Math.abs(dy) <= 8 && Math.abs(dx) >= 8) {
                return 2;
            } else if (Math.abs(dx) <= 8 && Math.abs(dy) >= 8) {
                return 4;
            } else {
                return 3;
            }
        } else {
            return 0;
        }
    }

}
