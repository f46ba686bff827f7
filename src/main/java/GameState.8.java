public final class GameState implements Runnable {
  public GameCanvas canvas;
  private int[][] entities;
  public static short[][] collisionMap;
  public short anchorX;
  private int lastHit;
  public static short cursorX, cursorY2;
  public int chunkIndex;
  public static byte cursor = -1, bonusLevel;
  public static boolean finished;
  public static byte bombCount;

  // X coordinate next to whichever exit of cell i lies in zone dir, or -1 if none does.
  private final int findPosXTowards(int dir, int i) {
    // Exits are checked in the order 4, 6, 8, 10, and a later match overwrites an earlier one, so
    // the last matching exit wins.
    int ret = -1;
    if (collisionMap[i][4] != -1) {
      if (findZone(collisionMap[i][4] - 8, collisionMap[i][5]) == dir) {
        ret = collisionMap[i][4] - 16;
      }
    }
    if (collisionMap[i][6] != -1) {
      if (findZone(collisionMap[i][6], collisionMap[i][7] - 8) == dir) {
        ret = collisionMap[i][6];
      }
    }
    if (collisionMap[i][8] != -1) {
      if (findZone(collisionMap[i][8] + 8, collisionMap[i][9]) == dir) {
        ret = collisionMap[i][8] + 16;
      }
    }
    if (collisionMap[i][10] != -1) {
      if (findZone(collisionMap[i][10], collisionMap[i][11] + 8) == dir) {
        ret = collisionMap[i][10];
      }
    }
    return ret;
  }

  // Y coordinate next to whichever exit of cell i lies in zone dir, or -1 if none does.
  private final int findPosYTowards(int dir, int i) {
    // Same exit order and overwrite rule as findPosXTowards, so the X and Y results come from the
    // same exit.
    int ret = -1;
    if (collisionMap[i][4] != -1) {
      if (findZone(collisionMap[i][4] - 8, collisionMap[i][5]) == dir) {
        ret = collisionMap[i][5];
      }
    }
    if (collisionMap[i][6] != -1) {
      if (findZone(collisionMap[i][6], collisionMap[i][7] - 8) == dir) {
        ret = collisionMap[i][7] - 16;
      }
    }
    if (collisionMap[i][8] != -1) {
      if (findZone(collisionMap[i][8] + 8, collisionMap[i][9]) == dir) {
        ret = collisionMap[i][9];
      }
    }
    if (collisionMap[i][10] != -1) {
      if (findZone(collisionMap[i][10], collisionMap[i][11] + 8) == dir) {
        ret = collisionMap[i][11] + 16;
      }
    }
    return ret;
  }

  // Advances one frame of a scripted animation; when it ends, the cursor is restored to (x, y).
  private void stepAnimation(int i, short x, short y) {
    short oldX = x, oldY = y;
    int id;
    if (i < 2) {
      cursorX = oldX;
      cursorY2 = oldY;
    }
    switch (i) {
      case 0:
        lastHit++;
        canvas.moveCamera(cursorX, cursorY2);
        // Timeline by lastHit: 1–40 moves +4 per frame, 41–60 holds, 61–100 moves −4, and after
        // 100 the animation ends.
        if (lastHit > 40) {
          if (lastHit > 60) {
            if (lastHit > 100) {
              finished = false;
              // Set to -1 so the next increment starts the following run at 0.
              lastHit = -1;
              cursorX = oldX;
              cursorY2 = oldY;
            } else {
              cursorX -= 4;
            }
          }
        } else {
          cursorX += 4;
        }
        break;
      case 5:
        lastHit++;
        canvas.moveCamera(cursorX, cursorY2);
        // Frames 1–20 step chunkIndex; records are added only while it is 16 or less, with id 85
        // for 1–4, 86 for 5–10 and 87 for 11–16.
        if (lastHit > 20) {
          if (lastHit > 40) {
            if (lastHit <= 59) {
              // Capped at 17. With 19 frames from 41 to 59 it reaches 17 on frame 57, and from
              // then on id 82 is used.
              if (chunkIndex <= 16) {
                chunkIndex++;
              }
              if (chunkIndex <= 6) {
                id = 87;
              } else if (chunkIndex <= 12) {
                id = 86;
              } else if (chunkIndex <= 16) {
                id = 85;
              } else {
                id = 0;
              }
              if (chunkIndex != 17) {
              } else {
                id = 82;
              }
              addRecord(128, 144, 128, id, 5, 4);
            } else {
              addRecord(128, 144, 128, 82, 5, 4);
              finished = false;
              lastHit = -1;
              cursorX = oldX;
              cursorY2 = oldY;
              entities[0][1] = 144;
              entities[0][2] = 128;
            }
          } else {
            // Cleared on every frame from 21 to 40, so the closing phase counts again from 1. Over
            // these 20 frames cursorX drops by 60 and anchorX by 40.
            chunkIndex = 0;
            cursorX -= 3;
            anchorX -= 2;
          }
        } else {
          chunkIndex++;
          if (chunkIndex <= 4) {
            id = 85;
          } else if (chunkIndex <= 10) {
            id = 86;
          } else if (chunkIndex <= 16) {
            id = 87;
          } else {
            id = 0;
          }
          if (chunkIndex > 16) {

          } else {
            addRecord(128, 240, 128, id, 5, 0);
          }
        }
        break;
    }
  }
}
