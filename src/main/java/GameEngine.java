import java.util.Random;

public final class GameEngine implements Runnable{

    public static byte aimTarget;
    public static byte bonusTokens;
    public static byte bonusPellets;
    public static int startDelay = 11;
    public static int maxDelay = 11;
    public static byte stage;
    public static byte cursor = -1;
    public static short bonusScore;
    public static byte lastKeys;
    public static byte bossHp;
    private short mazeX;
    private short mazeY;
    public static short playerX;
    public static short playerY;
    public static byte areaTimerTick;
    public static byte bonusBombs;
    public static Random random;
    public static byte difficulty = 1;
    /**
     * Each row is one unit: [0] kind (0 and 2 are handled here, 1 and -1 are set by advancePhase),
     * [1]/[2] pixel position, [3] state, [8] direction 0..7, [9] countdown, [12] step per tick,
     * [14] steps left after an avoidance turn.
     */
    private int[][] entities;
    public short[][] tileMap;
    /**
     * Each row is one projectile: [0] kind (0 means the slot is free), [1] direction 0..7, [2]/[3]
     * position in 8.8 fixed point, [4]/[5] velocity in the same units, [6] set to 1 once it has
     * been inside the field.
     */
    private int[][] monsterTimers;
    /**
     * Ring of 16 freed projectile slots; the write index is freeSlotCount masked with 15.
     */
    private byte []freeSlots;

    /**
     * Direction 0 is +y, 2 is -x, 4 is -y and 6 is +x; odd indices are the diagonals between them.
     * Every direction value used to index these tables must be 0..7.
     */
    public byte[] dirDx = {0,-1, -1, -1, 0, 1,1,1};
    public byte[] dirDy =  {1,1,0,-1, -1,-1,0,1};

    public static String []gradeLetters = {"A","B","C","D","E"};
    /**
     * Zones of the maze; columns 4 to 11 hold the entrance coordinates.
     */
    public static short [][] collisionMap;
    public static byte blinkPhase = -1;
    public static byte energy = 30;
    private int freeSlotCount;
    private short activeProjectiles;
    public byte blinkBombTimer;
    private byte []activeIds;

    /**
     * Moves every live projectile one tick, and removes it when it hits the player, hits a wall,
     * or leaves the field after having been inside it.
     */
    private final void updateProjectiles()
    {
        byte b = 0;
    
        for(int i = 0; i < monsterTimers.length; i++)
        {
                b = 0;
                // The counter check skips all work once no projectile is live; a zero kind marks a
                // free slot.
                if(activeProjectiles > 0 && monsterTimers[i][0] != 0){
        
                    //Get direction of projectile
                    switch(monsterTimers[i][1])
                    {
                            // Folds the eight directions into four values, passed as the last
                            // argument of addRecord.
                            case 0:
                            case 7:
                            {
                                    b = 3;
                            }
                            break;
                            
                            case 1:
                            case 2:
                            {
                                    b = 0;
                            }
                            break;
                            
                            case 3:
                            case 4:
                            {
                                    b = 1;
                            }
                            break;
                            
                            case 5:
                            case 6:
                            {
                                    b = 2;
                            }
                            break;
                    }
                    
                    
                    int projX = monsterTimers[i][2];
                    int projY = monsterTimers[i][3];
    
                    // The field spans 1..mazeX*8 by 1..mazeY*8 pixels, 8 per tile; with mazeX =
                    // 20, x must lie in 1..160.
                    boolean projOutField = !(projX >> 8 > 0 
                                                    && projX >> 8 <= (mazeX << 3) 
                                                     && projY >> 8 > 0
                                                    && projY >> 8 <= (mazeY << 3));
                    
                                                    
                    // Probes 8 px ahead horizontally for directions with a sideways part, and 10
                    // px lower for directions 0, 1 and 7; directions 2..6 probe at the
                    // projectile's own row.
                    short tile = moveThroughWalls((monsterTimers[i][1] >= 1 && monsterTimers[i][1] <= 3) ? -8: ((monsterTimers[i][1] >= 5 && monsterTimers[i][1] <= 7) ? 8: 0),
                                                     ((monsterTimers[i][1] >= 2 && monsterTimers[i][1] <= 6) ? 0: 10),projX >> 8, projY >> 8);
                    // Tiles from 36 up stop projectiles unless isSpecialTile lets them through;
                    // checkCollision blocks units on the same threshold with no such exception.
                    boolean projHitWall = tile > 35 && !isSpecialTile(tile);
                
                    int hit = nearPlayer(projX >> 8, projY >> 8);
                            
                            
                    //If projectile left screen kill it
                    if((projOutField && monsterTimers[i][6] == 1) || hit > 0 || projHitWall)
                    {
                            // A player hit costs 3 energy and restarts the blink from phase 0.
                            if(hit > 0)
                                    energy -= 3;
                            if(hit > 0)
                                    blinkPhase = 0;
                            monsterTimers[i][0] = 0;
                            // The freed index wraps at 16, so more than 16 frees without reuse
                            // overwrite the oldest entries.
                            freeSlots[(freeSlotCount++) & 15] = (byte)i;
                            activeProjectiles--;				
                    }
                    else
                    {
                            // Sets the entered flag the first tick the projectile is inside the
                            // field.
                            if(!projOutField)
                             monsterTimers[i][6] = 1;
                                                                            
                            // Velocity is added in 8.8 units, so 900 per tick is about 3.5 px.
                            projX += monsterTimers[i][4];
                            projY += monsterTimers[i][5];	
                            
                            monsterTimers[i][2] = projX;
                            monsterTimers[i][3] = projY;	

                            // Shifted only after storing, so the stored position keeps its
                            // fractional bits.
                            projX >>= 8;
                            projY >>= 8;
                                switch(monsterTimers[i][0])
                                {
                                                    case 1:
                                                    {
                                                            // Sprite 77 for axis-aligned directions, 78 for
                                                            // diagonals.
                                                            addRecord(projY + 15, projX, projY, 
                                                                        monsterTimers[i][1] % 2== 0 ?77:78,
                                                                        4, b);
                                                    }
                                                    break;
                                                    }
                    }
                }
        }
    }

    /**
     * Returns 1 when the unit's box overlaps the player's box. The player box is 19 by 41 px with
     * its corner at playerX-10, playerY-41; range widens the test horizontally and extra
     * vertically.
     */
    private static int overlapsPlayer(int x, int y, int direction, int range, int extra)
    {
            int sx = playerX;
            int sy = playerY;
            sx -= 10;
            sy -= 41;

            // For directions 0..3 the unit's box is placed 21 px further left.
            x = x - ((direction < 4) ? 21 : 0);
            y =  y - 41;

            return (sx + 19 > x - range
                    && x + 19 + range > sx
                    && sy + 41 > y - extra
                    && y + 41 + extra > sy) ? 1 : 0;			
    }


    /**
     * Returns 1 when a point falls in the player's hit box, under 12 px from playerX horizontally
     * and under 18 px from playerY-17 vertically.
     */
    private static int nearPlayer(int x1, int y1)
    {
            Math.abs(x1 - playerX);
            Math.abs(y1 - (playerY - 20));

            if(Math.abs(x1 - playerX) < 12
                    && Math.abs(y1 - (playerY - 17)) < 18)
                    return 1;
            return 0;
    }

    /**
     * Returns 1 if another listed unit in state 4, 5 or 10 lies within 24 px horizontally and 23
     * px vertically. activeIds must end with -1 or the scan runs past the array.
     */
    private final int hasNearbyEnemy(int state)
    {
            int ptr = 0;

            while(activeIds[ptr] != -1)
            {
            	final byte node = activeIds[ptr];
                                ptr++;				
                                if(node == state)
                                        continue;
                                
                                if(entities[node][3] == 6)
                                        continue;

                                if((entities[node][3] != 4) &&
                                                (entities[node][3] != 5) && (entities[node][3] != 10))
                                        continue;

                                final int deltaX = Math.abs(entities[state][1] - entities[node][1]);
                                final int deltaY = Math.abs(entities[state][2] - entities[node][2]);

                                if(deltaX < 25 && deltaY < 24)
                                        return 1;

            }
            return 0;
    }

    /**
     * Walks a type-0 unit 2 px per tick along its direction. [10] tracks the distance and must
     * stay in 0..[4]. At either end the unit drops to state 0 with a fresh countdown.
     */
    private final void accelerate(int state){
        switch(entities[state][0]){
            case 0:{
                // && binds tighter than ||: this stops at the upper end when moving in direction 0
                // or 6, or at the lower end when moving in direction 2 or 4.
                if(entities[state][10] >= entities[state][4] &&
                    (entities[state][8] == 6 || entities[state][8] == 0)
                   || ((entities[state][10] <= 0) && (entities[state][8] == 2 || entities[state][8] == 4))){

                    entities[state][3] = 0;
                    // Masking with 12 yields 0, 4, 8 or 12, so the countdown is 10, 14, 18 or 22.
                    entities[state][9] = (short)((random.nextInt() & ((1 << 2) | (1 << 3))) + 10);
                    // Pulls [10] back inside 1..[4]-1 so the end test does not fire again on the
                    // next tick.
                    if(entities[state][10] >= entities[state][4])
                            entities[state][10] = (short)(entities[state][4] - 1);
                    else if(entities[state][10] <= 0)
                            entities[state][10] = 1;
                    return;
                }

                if(entities[state][8] == 0){
                    entities[state][10] += 2;
                    entities[state][2] += 2;
                }
                else if(entities[state][8] == 4)
                {
                    entities[state][10] -= 2;
                    entities[state][2] -= 2;
                }
                else if(entities[state][8] ==  2){
                    entities[state][10] -= 2;
                    entities[state][1] -= 2;
                }
                else if(entities[state][8] == 6){
                    entities[state][10] += 2;
                    entities[state][1] += 2;		
                }
                
            }
            break;
        }
    }

    /**
     * Aims and fires. Type 0 fires a spread of three only at phase 11 with the countdown at zero;
     * type 2 fires at phase 15 on its current direction, with no countdown check.
     */
    private final void shoot(int state)
    {
            switch(entities[state][0])
            {
                    case 0:
                    {
                            // Re-aims at the player every call, even while the countdown runs.
                            entities[state][8] = aimDirection(playerX - entities[state][1], playerY - entities[state][2]);
                            if(entities[state][9] == 0)
                            {
                                    int offsetX = 0;
                                    int offsetY = 0;
                                    // (d << 16) * 225 >> 14 equals d * 900, about 3.5 px per tick
                                    // per axis in 8.8 units; 65536 * 225 still fits in an int.
                                    int aimX = dirDx[entities[state][8]] << 16;
                                    int aimY = dirDy[entities[state][8]] << 16;

                                    // Muzzle position relative to the unit for each direction
                                    switch(entities[state][8])
                                    {
                                            case 0: offsetX = 24; offsetY = 2; break;
                                            case 1: offsetX = -3; offsetY = -3; break;
                                            case 2: offsetX = -10; offsetY = -2; break;
                                            case 3: offsetX = -25; offsetY = 2; break;
                                            case 4: offsetX = -22; offsetY = -7; break;
                                            case 5: offsetX = 4; offsetY = -10; break;
                                            case 6: offsetX = 9; offsetY = -18; break;
                                            case 7: offsetX = 24; offsetY = -5; break;
                                    }

                                    // Spawn position is converted to 8.8 fixed point to match the
                                    // projectile table.
                                    final int x = (entities[state][1] + offsetX) << 8;
                                    final int y = (entities[state][2] + offsetY) << 8;

                                    if(entities[state][5] == 11)
                                    {
                                            // Three shots spread sideways
                                            for(int spread = -220; spread <= 220; spread += 220)
                                            {
                                                    // spread times (dy, -dx) is perpendicular to the
                                                    // aim, so -220, 0 and 220 fan the three shots. The
                                                    // masked random term adds -64..63 of jitter per
                                                    // axis.
                                                    spawnProjectile(1, entities[state][8], x, y,
                                                                    (aimX * 225 >> 14) + dirDy[entities[state][8]] * spread + (random.nextInt() & 0x7f) - 64,
                                                                    (aimY * 225 >> 14) - dirDx[entities[state][8]] * spread + (random.nextInt() & 0x7f) - 64, 0);
                                            }
                                    }
                                    // Ends the burst: the phase resets and the unit rests in state
                                    // 5 for 25..37 ticks.
                                    if(entities[state][5] >= 12)
                                    {
                                            entities[state][5] = 0;
                                            entities[state][9] = (short)((random.nextInt() & ((1 << 2) | (1 << 3))) + 25);
                                            entities[state][3] = 5;
                                    }
                            }
                            return;
                    }
                    case 2:
                    {
                            int offsetX = 0;
                            int offsetY = 0;
                            int aimX = dirDx[entities[state][8]] << 16;
                            int aimY = dirDy[entities[state][8]] << 16;

                            switch(entities[state][8])
                            {
                                    case 0: offsetX = 18; offsetY = -10; break;
                                    case 1: offsetX = -10; offsetY = -12; break;
                                    case 2: offsetX = -15; offsetY = -25; break;
                                    case 3: offsetX = -20; offsetY = -8; break;
                                    case 4: offsetX = -18; offsetY = -18; break;
                                    case 5: offsetX = 10; offsetY = -28; break;
                                    case 6: offsetX = 12; offsetY = -40; break;
                                    case 7: offsetX = 32; offsetY = -8; break;
                            }

                            final int x = (entities[state][1] + offsetX) << 8;
                            final int y = (entities[state][2] + offsetY) << 8;

                            if(entities[state][5] == 15)
                            {
                                    // Bumped straight away so the same phase value cannot fire the
                                    // spread twice.
                                    entities[state][5]++;
                                    for(int spread = -220; spread <= 220; spread += 220)
                                    {
                                            spawnProjectile(1, entities[state][8], x, y,
                                                            (aimX * 225 >> 14) + dirDy[entities[state][8]] * spread + (random.nextInt() & 0x7f) - 64,
                                                            (aimY * 225 >> 14) - dirDx[entities[state][8]] * spread + (random.nextInt() & 0x7f) - 64, 0);
                                    }
                            }
                            // Past phase 25 the unit rests in state 5 for 12..24 ticks.
                            if(entities[state][5] > 25)
                            {
                                    entities[state][9] = (short)((random.nextInt() & ((1 << 2) | (1 << 3))) + 12);
                                    entities[state][3] = 5;
                            }
                            return;
                    }
                    default:
                            return;
            }
    }

    /**
     * Steps a type-0 unit toward the player. Triggers near a point just ahead may override the
     * heading; another unit close by turns it aside instead.
     */
    private final void chasePlayer(int state)
    {
            switch(entities[state][0])
            {
                    case 0:
                    {
                            entities[state][8] = quadrantCode(playerX - entities[state][1], playerY - entities[state][2]);

                            int column;
                            int row;

                            // Axis-aligned headings probe 4 px ahead; diagonals probe 2 px on each
                            // axis.
                            if(entities[state][8] % 2 == 0)
                            {
                                    column = entities[state][1] + dirDx[entities[state][8]] * 4;
                                    row = entities[state][2] + dirDy[entities[state][8]] * 4;
                            }
                            else
                            {
                                    column = entities[state][1] + dirDx[entities[state][8]] * 2;
                                    row = entities[state][2] + dirDy[entities[state][8]] * 2;
                            }

                            // A trigger in the probe point's own zone is checked after zone 0, so
                            // it wins when both match.
                            final int pixelQuadrant1 = findTrigger(column, row, 0);
                            final int pixelQuadrant2 = findZone(column, row);
                            final int pixelQuadrant3 = findTrigger(column, row, pixelQuadrant2);

                            if(pixelQuadrant1 != -1){
                                    entities[state][8] = getNearbyDirection(0, pixelQuadrant1, column, row);
                            }
                            if(pixelQuadrant3 != -1){
                                    entities[state][8] = getNearbyDirection(pixelQuadrant2, pixelQuadrant3, column, row);
                            }

                            // Moving is skipped for this tick once an avoidance turn is chosen;
                            // state 6 is exempt, so an avoidance already under way is not
                            // restarted.
                            if(hasNearbyEnemy(state) > 0 && entities[state][3] != 6)
                            {
                                    pickBestDirection(state);
                                    return;
                            }

                            // Diagonals move the full step on both axes, so they cover more ground
                            // per tick.
                            entities[state][1] += dirDx[entities[state][8]] * entities[state][12];
                            entities[state][2] += dirDy[entities[state][8]] * entities[state][12];
                    }
                    break;
            }
    }

    /**
     * Routes a type-0 unit toward the player's zone, and moves it, only when both are in known,
     * different zones. Otherwise nothing happens this tick.
     */
    private final void chooseDirection(int state)
    {
            int playerQuadrant = -1;
            int unitQuadrant = -1;
            int x2 = -1;
            int y2 = -1;

   
            switch(entities[state][0])
            {		
                    case 0:
                    {
                            playerQuadrant = findZone(playerX, playerY);
                            unitQuadrant = findZone(entities[state][1], entities[state][2]);

                            //Monster and player not same quadrant
                            //Worst case
                            if(playerQuadrant != unitQuadrant && playerQuadrant != -1 && unitQuadrant != -1)
                            {

                                int sharedQuadrant = -1;

                                int[] playerQuadrant2 = {-1,-1,-1,-1};
                                int[] unitQuadrant2 = {-1,-1,-1,-1};

                                
                                x2 = findPosXTowards(playerQuadrant, unitQuadrant);
                                y2 = findPosYTowards(playerQuadrant, unitQuadrant);

                                //No direct route found try it the hard way
                                if(x2 == -1 && y2 == -1)
                                {
                                            for(int i = 0; i < 4; i++){
                                                    
                                                    // Each pair is skipped only when both zones lack
                                                    // that entrance.
                                                    if(!(collisionMap[unitQuadrant][4] == -1
                                                                        && collisionMap[playerQuadrant][4] == -1)){
                                                            int iRightX = collisionMap[unitQuadrant][4] - 8;
                                                            short iRightY = collisionMap[unitQuadrant][5];

                                                            int iRightX2 = collisionMap[playerQuadrant][4] - 8;
                                                            short iRightY2 = collisionMap[playerQuadrant][5];

                                                            unitQuadrant2[0] = findZone(iRightX, iRightY);		
                                                            playerQuadrant2[0] = findZone(iRightX2,iRightY2);
                                                    }
                                                    
                                                    if(!(collisionMap[unitQuadrant][6] == -1
                                                                        && collisionMap[playerQuadrant][6] == -1)){
                                                            short iTopX = collisionMap[unitQuadrant][6];
                                                            int iTopY = collisionMap[unitQuadrant][7] - 8;

                                                            short iTopX2 = collisionMap[playerQuadrant][6];
                                                            int iTopY2 = collisionMap[playerQuadrant][7] - 8;

                                                            unitQuadrant2[1] = findZone(iTopX, iTopY);	
                                                            playerQuadrant2[1] = findZone(iTopX2,iTopY2);
                                                            
                                                    }
                                                    
                                                    if(!(collisionMap[unitQuadrant][8] == -1
                                                                    && collisionMap[playerQuadrant][8] == -1)){
                                                            int iLeftX = collisionMap[unitQuadrant][8] + 8;
                                                            short iLeftY = collisionMap[unitQuadrant][9];

                                                            int iLeftX2 = collisionMap[playerQuadrant][8] + 8;
                                                            short iLeftY2 = collisionMap[playerQuadrant][9];

                                                            unitQuadrant2[2] = findZone(iLeftX, iLeftY);
                                                            playerQuadrant2[2] = findZone(iLeftX2,iLeftY2);

                                                    }
                                                    
                                                    if(!(collisionMap[unitQuadrant][10] == -1
                                                                && collisionMap[playerQuadrant][10] == -1)){
                                                            final short iBottomX = collisionMap[unitQuadrant][10];
                                                            final int iBottomY = collisionMap[unitQuadrant][11] + 8;

                                                            final short iBottomX2 = collisionMap[playerQuadrant][10];
                                                            final int iBottomY2 = collisionMap[playerQuadrant][11] + 8;

                                                            unitQuadrant2[3] = findZone(iBottomX, iBottomY);	
                                                            playerQuadrant2[3] = findZone(iBottomX2,iBottomY2);
                                                    }

                                            }
                                            
                                            //See if there is a clear path
                                            for(int i = 0; i < 4; i++){
                                                    // break leaves only the inner loop, so a match at a
                                                    // later i replaces an earlier one.
                                                    for(int j = 0; j < 4; j++){
                                                            // Two missing entries are not counted as a shared
                                                            // zone.
                                                            if(playerQuadrant2[i] == -1 && unitQuadrant2[j] == -1)
                                                                    continue;
                                                            if(playerQuadrant2[i] == unitQuadrant2[j])
                                                            {
                                                                    sharedQuadrant = unitQuadrant2[j];
                                                                    break;
                                                            }
                                                    }
                                            }

                                        //No shared zone: wait before trying again
                                        if(sharedQuadrant == -1)
                                        {
                                                // With no common neighbour the unit waits in state 8
                                                // for 30..42 ticks.
                                                entities[state][9] = (short) ((random.nextInt() & ((1 << 2) | (1 << 3))) + 30);
                                                entities[state][3] = 8;
                                                return;
                                        }
                                        else
                                        {
                                                // Heads for the player zone's crossing into the
                                                // shared zone.
                                                x2 = findPosXTowards(playerQuadrant, sharedQuadrant);
                                                y2 = findPosYTowards(playerQuadrant, sharedQuadrant);

                                        }
                                }

                            final int deltaX = x2 - entities[state][1];
                            final int deltaY = y2 - entities[state][2];

                            entities[state][8] = quadrantCode(deltaX, deltaY);
        
                            int column = -1;
                            int row = -1;

                            if(entities[state][8] % 2 == 0)
                            {
                                    column = entities[state][1] + (dirDx[entities[state][8]]
                                                        *4);
                                    row = entities[state][2]
                                                            + dirDy[entities[state][8]]*4;
                            }	
                            else if(entities[state][8] % 2 == 1)
                            {
                                    column = entities[state][1] + (dirDx[entities[state][8]]*2);
                                    row = entities[state][2] + dirDy[entities[state][8]]*2;
                            }

                            final int pixelQuadrant1 = findTrigger(column, row, 0);
                            final int pixelQuadrant2 =  findZone(column, row);
                            final int pixelQuadrant3 = findTrigger(column, row, pixelQuadrant2);

                            if(pixelQuadrant1 != -1){
                                    entities[state][8] = getDirectionTowards(0, pixelQuadrant1, column, row, x2, y2);
                            }
                            if(pixelQuadrant3 != -1){
                                    entities[state][8] = getDirectionTowards(pixelQuadrant2, pixelQuadrant3, column, row, x2, y2);
                            }

                            // Avoidance takes precedence over the step toward the target unless
                            // the unit is already in state 6.
                            if(hasNearbyEnemy(state) > 0)
                            {
                                if(entities[state][3] != 6)
                                {
                                    pickBestDirection(state);
                                    return;
                                }
                            }


                            entities[state][1] += dirDx[entities[state][8]] * entities[state][12];	
                            entities[state][2] += dirDy[entities[state][8]] * entities[state][12];	
                            }

                    }
                    break;
            }
    }

    /**
     * Draws a type-0 unit and advances its phase counter. From phase 11 the unit becomes type 1
     * when areaTimerTick is 4, otherwise type -1.
     */
    private void advancePhase(int state){
  
        if(entities[state][0] == 0){
            // The combined test holds for any phase up to 10.
            if(entities[state][5] <= 3 || entities[state][5] <= 10){
                entities[state][6] = 76;
            }
            
            // The last argument is 0 for directions 0..4 and 4 for 5..7.
            addRecord(entities[state][2], entities[state][1], entities[state][2], entities[state][6], 
                                        4, (entities[state][8] < 5) ? 0:4);
        }
        
        if(entities[state][5] >= 11){
            if(areaTimerTick == 4){
                entities[state][4] = 0;
                entities[state][5] = 2;
                entities[state][0] = 1;
                entities[state][11] = 4;
            }
            else{
                entities[state][0] = -1;
            }
            // Reset in both branches, then incremented below, so the next phase count starts at 1.
            entities[state][5] = 0;
        }
        entities[state][5]++;
    }

    /**
     * True when the tile one probe step from the point in the given direction is 36 or above.
     */
    private boolean checkCollision(int x, int y, int direction){
        short tile;
        if((tile = moveThroughWalls(dirColumnOffset(direction), dirRowOffset(direction), x, y)) >= 36)
            return true;
        return false;
    }

    /**
     * Turns a type-0 unit to whichever neighbouring heading has more open tiles. It enters state 6
     * for 3 ticks per open tile, at most 18.
     */
    private final void pickBestDirection(int state)
    {
            int direction = -1;
            int direction2 = -1;

            int direction1Intersections = 0;
            int direction2Intersections = 0;
            
            switch(entities[state][0])
            {		
                    
                    case 0:
                    {
                            // The two neighbours of the current direction, wrapping 0 and 7.
                            direction = entities[state][8] - 1 < 0 ? 7 : entities[state][8] - 1;
                            direction2 = entities[state][8] + 1 > 7 ? 0 : entities[state][8] + 1;

                            //Calculate the next 6 blocks in this direction
                            for(int i = 0; i < 8*6; i+=8)
                            {
                                    // Samples 6 points 0, 8, ... 40 px out along each candidate;
                                    // the first sample is the unit's own position.
                                    final int rightX = entities[state][1]
                                                                            + dirDx[direction] * i;
                                    final int rightY = entities[state][2] 
                                                                            + dirDy[direction] * i;

                                    final short tileLeft =moveThroughWalls(dirColumnOffset(direction), dirRowOffset(direction), rightX, rightY);
                                                            
                                    final int leftX = entities[state][1] + dirDx[direction2] * i;
                                    final int leftY = entities[state][2] + dirDy[direction2] * i;
                                    
                                    final short tileRight = moveThroughWalls(dirColumnOffset(direction2), dirRowOffset(direction2),
                                                                          leftX, leftY);
                                                            
                                        // Open means below 36 and not a special tile.
                                        if(tileLeft < 36 && !isSpecialTile(tileLeft))
                                    {
                                            direction1Intersections++;
                                    }
                                        if(tileRight < 36 && !isSpecialTile(tileRight))
                                    {
                                            direction2Intersections++;
                                    }	
                            
                            }		

                    }
                    break;
                    

            }
            
            final int area = Math.max(direction1Intersections, direction2Intersections);
            
            // Ties go to the direction one below the current one.
            entities[state][8] = (direction1Intersections >= direction2Intersections) 
                                                                                            ? direction: direction2;

            entities[state][3] = 6;

            entities[state][14] = (area * 3);
    }

    /**
     * Continues an avoidance run while steps remain and the path is clear. Otherwise the unit
     * attacks if the player is near, or pauses.
     */
    private final void moveOrPause(int state)
    {
            switch(entities[state][0])
            {		

                    case 0:
                    {
                             boolean blocked = checkCollision(entities[state][1] + dirDx[entities[state][8]]
                                                                       * entities[state][12],
                                                            entities[state][2] + dirDy[entities[state][8]]
                                                             * entities[state][12],
                                                            entities[state][8]);
                            
                            // The collision probe uses the position one full step ahead.
                            if(entities[state][14] > 0 && !blocked)
                            {
                            entities[state][1] += dirDx[entities[state][8]] * entities[state][12];
                            entities[state][2] += dirDy[entities[state][8]] * entities[state][12];
                            }
                            else
                            {
                                            int overlapsPlayer =overlapsPlayer(entities[state][1],
                                                                                                   entities[state][2], entities[state][8], 40, 40);
                                                                                                       
                                            // The player box is widened by 40 px on each axis;
                                            // units already in state 4 or 5 are not reset.
                                            if(overlapsPlayer > 0 
                                                    && entities[state][3] != 5
                                                     && (entities[state][3] != 4))
                            {

                                        // A zero countdown lets shoot fire on its next call.
                                        entities[state][9] = 0;	
                                        entities[state][3] = 4;
                            }
                                    else{
                            // Pause of 30..42 ticks in state 8.
                            entities[state][9] = (short) ((random.nextInt() & ((1 << 2) 
                                                    | (1 << 3))) + 30);
                            entities[state][3] = 8;
                                    }
                            }	
                            
                            // Decremented on every call, including pauses, so it can go negative.
                            entities[state][14]--;	
                    }
                    break;
            }
    }
}
