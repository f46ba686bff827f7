import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.rms.RecordStore;

/**
 * Holds the game's shared state and loads each stage's sprites, tiles and level tables from
 * resources. Scores and settings are kept in the record stores "scores" and "S".
 */
public final class GameState implements Runnable {

public static boolean finished;
public static byte tick;
public static byte state = -1;
public static short score;
public static byte numCommands;
public static boolean dead;
public static byte bonusTokens;

public CycloidCanvas canvas;

public static short playerX;
public static short playerY;

public static short cursorX;
public static short cursorY2;

public static byte stage;
public static byte frameSkip;

public static Random random;

public static byte difficulty = 1;

public static byte[][] objectTable;
private int[][] entities;
public short[][] tileMap;

private int traps[][];

private byte opList[];

public short[][] mapLinks;
public short[] mapStates;

/**
 * Holds the x step for each direction code: code 2 steps -1 and code 6 steps +1, matching
 * directionOf.
 */
public byte[] dirDx = {
    0, -1, -1, -1, 0, 1, 1, 1
};

public static String lbl_[] = {
    "A", "B", "C", "D", "E"
};

public static short[] scores;
public static short[][] portalTiles;
public static short[][] tileMap2;
/**
 * Each trigger in each map is 9 shorts: slots 0 to 3 are the box x0, y0, x1, y1, and slots 4 to 7
 * hold -1 when unset.
 */
public static short[][][] triggers;
public static String[] levelStrings;

public static byte cursor = -1;
public static byte energy = 30;
public static byte aiMode = 2;

private byte mapCount;

private byte trapCount; // trap entry count of the map being read

private int activeCount= 0;
private int listSize = 0;
private short queuedCount;

public int playerZone;
public short anchorX;
public short anchorY;
public short anchorX2;
public short anchorY2;
public int progress;
public byte entityCount;

public int playerX2;
public int playerY2;

public static int entitiesDestroyed;

public DataInputStream input = null;

private int lastHit;

public byte aimTarget;



/**
 * Tests where point (direction, n) lies against the box of trigger i in map idx, whose bounds x0,
 * y0, x1, y1 sit in slots 0 to 3. Near the left or right edge it gives 4 or 0, near the top or
 * bottom edge 2 or 6. Each edge band is 4 units deep inside the box and reaches 3 units past the
 * edge's ends. The player must be strictly on the inner side of that edge. Only the first matching
 * band counts, and 0 is also the result when no band matches.
 */
private final byte getNearbyDirection(int idx, int i, int direction,int n){

    byte rd = 0;
    if( direction >= triggers[idx][i][0] && direction <=  triggers[idx][i][0]+3
            && n >= triggers[idx][i][1] - 3 && n <= triggers[idx][i][3] + 3
            && playerX2 > triggers[idx][i][0] ){

        // The shift binds tighter than <= but looser than -, so the player is tested against half
        // the box height. With y0 = 10 and y1 = 30, a playerY2 of 20 or less picks 4 and a larger
        // one picks 0. When exactly one of slots 4 and 7 is -1, the result is decided by those
        // slots alone.
        rd = (byte)((triggers[idx][i][4] != -1 && triggers[idx][i][7] == -1)?4:((triggers[idx][i][4] == -1 && triggers[idx][i][7] != -1)?0:(playerY2 - triggers[idx][i][1] < 0 ||  ( playerY2 - triggers[idx][i][1] <=  triggers[idx][i][3] - triggers[idx][i][1]>>1 )?4:0)));

    }else
    	if( direction >= triggers[idx][i][2] - 3 && direction <=  triggers[idx][i][2]
    	        && n >= triggers[idx][i][1] - 3 && n <= triggers[idx][i][3] + 3
    	        && playerX2 < triggers[idx][i][2] ){

    		rd = (byte)((triggers[idx][i][5] != -1 && triggers[idx][i][6] == -1)?4:((triggers[idx][i][5] == -1 && triggers[idx][i][6] != -1)?0:(playerY2 - triggers[idx][i][1] < 0 || ( playerY2 - triggers[idx][i][1] <=  triggers[idx][i][3] - triggers[idx][i][1]>>1 )) ?4:0));

    	}else
    		if( n >= triggers[idx][i][1] && n <=  triggers[idx][i][1]+3
    		        && direction >= triggers[idx][i][0] - 3 && direction <= triggers[idx][i][2] + 3
    		        && playerY2 > triggers[idx][i][1] ){

    			rd = (byte)((triggers[idx][i][4] != -1 && triggers[idx][i][5] == -1)?2:((triggers[idx][i][4] == -1 && triggers[idx][i][5] != -1)?6:(playerX2 - triggers[idx][i][0] < 0 ||  ( playerX2 - triggers[idx][i][0] <=  triggers[idx][i][2] - triggers[idx][i][0]>>1 )?2:6)));

    		}else
    			if( n >= triggers[idx][i][3] - 3 && n <=  triggers[idx][i][3]
    			        && direction >= triggers[idx][i][0] - 3 && direction <= triggers[idx][i][2] + 3
    			        && playerY2 < triggers[idx][i][3] ){

    				rd = (byte)((triggers[idx][i][6] != -1 && triggers[idx][i][7] == -1)?6:((triggers[idx][i][6] == -1 && triggers[idx][i][7] != -1)?2:(playerX2 - triggers[idx][i][0] < 0 ||  ( playerX2 - triggers[idx][i][0] <=  triggers[idx][i][2] - triggers[idx][i][0]>>1 ) )?2:6));

    			}

return rd;

}



/**
 * Finds where score ranks among the five scores, kept in descending order. Entries from that rank
 * down shift one place, the last one drops off, and the rank is stored in entitiesDestroyed.
 * Returns 1 in that case, and 0 for a zero score or one that beats none. A tie ranks below the
 * existing entry. With scores 50, 40, 30, 20, 10 and a score of 35, the rank is 2.
 */
private static byte insertScore(){

	if(score==0)return 0;
	
	for(byte i=0;i<5;i++ ){
	if(scores[i]<score && score!=0){
	
		 byte j = 4;
		 while(j>i){
		 		
				scores[j] = scores[(byte)(j-1)];
				lbl_[j] = lbl_[(byte)(j-1)];
				j--;
		}

						entitiesDestroyed = i;
				return 1;
		
		}
		
	}

	return 0;
}



/**
 * Record 1 of "scores" holds five pairs of UTF label and short score, in the order saveScores
 * writes them. Any error is ignored and leaves the current table, possibly partly overwritten.
 */
private final void loadScores(){
	
	ByteArrayInputStream bais = null;
	
	 try {
	                                      
	  RecordStore rs = RecordStore.openRecordStore("scores",true);
	    
	      if (rs.getNumRecords() > 0) {
	    	  
	    	  byte[] record = rs.getRecord(1);
	    	  if (record != null) {
	    	  
	                bais = new ByteArrayInputStream(record);
	                
	                     input = new DataInputStream(bais);
	                     
	                     byte i = 0; 
	                     do{
	                     	
	                     	 lbl_[i] = input.readUTF();
	                         scores[i] = input.readShort();
	                         
	                     }while(++i<5);

	    	  }
	                    
	       input.close();
	       bais.close();
	      }
	     
			rs.closeRecordStore();
			
	}catch(Exception e){
		
	}
	
}



public static void saveScores(){

			     ByteArrayOutputStream baos =null;
			      DataOutputStream dos=null;

			    try {
			
			      baos = new ByteArrayOutputStream();
			                            dos = new DataOutputStream(baos);
			                            
			                            byte i = 0;
                            do{
                            	
                            	dos.writeUTF(lbl_[i]);
                                dos.writeShort(scores[i]);
                                
                            }while(++i<5);
			                            
			  final byte[] buff =   baos.toByteArray();
			                                            
			                                    RecordStore rs = RecordStore.openRecordStore("scores",true);
			                                    
			       // A fresh store gives its first added record ID 1, which setRecord(1, ...) and
			       // loadScores rely on.
			       if(rs.getNumRecords()==0){
			    	   
			                   rs.addRecord(buff, 0, buff.length);
			      }
			       else{
			    	   
			                 rs.setRecord(1 ,buff, 0, buff.length);
			                  
			      }	                                         
			    
			  rs.closeRecordStore();
			  
			   dos.close();
			baos.close();                          

}catch(Exception e){}

}



/**
 * Settings need two records, difficulty in record 1 and bonusTokens in record 2. With fewer
 * records nothing is read.
 */
private static void loadSettings(){
    try {

RecordStore rs = RecordStore.openRecordStore("S",true);

    if(rs.getNumRecords() >= 2)
    {
        byte abyte0[] = rs.getRecord(1);
        byte abyte1[] = rs.getRecord(2);
        rs.closeRecordStore();
        difficulty = abyte0[0];
        bonusTokens = abyte1[0];
    }

}catch(Exception e) {}

}


public static void saveSettings(){
    try {

RecordStore rs   = RecordStore.openRecordStore("S",true);
    final byte abyte0[] = {
        difficulty
    };
    final byte abyte1[] = {
        bonusTokens
    };

    // Adding in this order makes difficulty record 1 and bonusTokens record 2, as loadSettings
    // expects.
    if(rs.getNumRecords() == 0)
    {
        rs.addRecord(abyte0, 0, abyte0.length);
        rs.addRecord(abyte1, 0, abyte1.length);
    } else
    {
        rs.setRecord(1, abyte0, 0, abyte0.length);
        rs.setRecord(2, abyte1, 0, abyte1.length);
    }

    rs.closeRecordStore();

}catch(Exception e)
{
}

}



// queue of 16 slots of 7 values each, addressed through opList
private final void initQueue(){

    traps = new int[16][7];
    opList = new byte[16];
    activeCount = 0;
    listSize = 0;
    for(int i = 0; i < 16; i++){
        opList[i] = (byte) i;
    }
}



/**
 * Adds an entry only while fewer than 16 are pending past listSize. When the queue is full the
 * entry is dropped silently and queuedCount is not bumped.
 */
private void enqueue(int kind, int direction, int x, int y, int dx, int dy, int value){

    if(activeCount < listSize + 16){

        // The & 0xf wraps the write count into the 16 slots, and opList maps that position to a
        // row of traps.
        int[] slot = traps[opList[activeCount++ & 0xf]];
        slot[0] = kind;
        slot[1] = direction;
        slot[2] = x;
        slot[3] = y;

        // odd directions advance y by 2*dy, the others x by 2*dx
        if(direction != 1 && direction != 3 && direction != 5 && direction != 7){
            slot[2] += 2 * dx;
        }else{
            slot[3] += 2 * dy;
        }

        slot[4] = dx;
        slot[5] = dy;
        slot[6] = value;

        queuedCount++;
    }
}



/**
 * Turns a vector into one of 8 direction codes: 0 is +y, 2 is -x, 4 is -y, 6 is +x, and the odd
 * codes are the diagonals between them. A diagonal is chosen only when neither component is at
 * least twice the other, so (2,-3) gives 5 and (3,-1) gives 6. A zero vector gives 4.
 */
private static int directionOf(int dx, int dy){

    int dir = 0;

    if(dx == 0){
        dir = dy > 0 ? 0 : 4;
    }else if(dy == 0){
        dir = dx > 0 ? 6 : 2;
    }else if(dx > 0 && dy < 0){
        dir = Math.abs(dy) >= 2 * dx ? 4 : dx >= 2 * Math.abs(dy) ? 6 : 5;
    }else if(dx > 0 && dy > 0){
        dir = dy >= 2 * dx ? 0 : dx >= 2 * dy ? 6 : 7;
    }else if(dx < 0 && dy > 0){
        dir = dy >= 2 * Math.abs(dx) ? 0 : Math.abs(dx) >= 2 * dy ? 2 : 1;
    }else if(dx < 0 && dy < 0){
        dir = Math.abs(dy) >= 2 * Math.abs(dx) ? 4 : Math.abs(dx) >= 2 * Math.abs(dy) ? 2 : 3;
    }

    return dir;
}



    /**
     * Reads /dat plus the stage number in a fixed order: level strings, mapCount maps of 15
     * shorts, each map's triggers, portal tiles, the object table, tile map rows of 6 shorts, then
     * entities of 15 shorts. Any exception is swallowed, so tables after the failure point are not
     * built.
     */
    private void loadLevelData(){

    	    try{
    	    	
    	          	input = new DataInputStream(getClass().getResourceAsStream("/dat"+stage));
    	        	
    	        	 int id;
    	        			
    	        			// The string count is the last offset listed for this stage in
    	        			// CycloidCanvas.levelOffsets.
    	        			levelStrings = new String[CycloidCanvas.levelOffsets[stage][CycloidCanvas.levelOffsets[stage].length-1]];

    		        		   for(int i = 0; i < levelStrings.length; i++){
    		        			   
    		        			    levelStrings[i] = input.readUTF();

    		        		   }

    				   mapCount = input.readByte();
    				   
    				   tileMap2 = new short[mapCount][];
    				   
    				   mapLinks = new short[mapCount][4];
    				   mapStates = new short[mapCount];
    				   for (int i = 0; i < tileMap2.length; i++) {
    		                tileMap2[i] = new short[15];
    		                
    		                for (int j = 0; j < 15; j++)
    		                	tileMap2[i][j] =  (short) input.readShort();
    		            }
    				   
	    				triggers = new short[mapCount][][];
	    				for (int i = 0; i < mapCount; i++) {
	    					
	    					 // Slot 14 of each map record holds its trigger count. The cast to
	    					 // byte turns counts above 127 negative, and the allocation then
	    					 // fails.
	    					 trapCount = (byte)tileMap2[i][14];

	    		                triggers[i] = new short[trapCount][9];
	    		                
	    		                for (int j = 0; j < triggers[i].length; j++){
	    		                	for (int k = 0; k < 9; k++)
	    		                	triggers[i][j][k] =  (short) input.readShort();
	    		                }

	    		            }
	    				
	    				  // -1 marks a link or state as unset, the same sentinel the trigger slots
	    				  // use.
	    				  for(int i = 0; i < mapCount; i++) {
	    		    				mapStates[i] = -1; 
	    		    				 for(int j = 0; j <4; j++) {
	    				mapLinks[i][j] = -1;
	    				 }
	    				  }

		                  portalTiles = new short[input.readUnsignedByte()][];
    	                for(int i = 0;i<portalTiles.length;i++ ){
    	                	
    	                	id = input.readUnsignedByte();
    	                	portalTiles[i] = new short[id];
    					 
    		                for(int j =0 ;j<id;j++){

    		                	portalTiles[i][j] =  (short) input.readShort();

    		                    }

    		               }

                                   objectTable = new byte[input.readUnsignedByte()][];
                                   for(int i = 0;i<objectTable.length;i++ ){
                                    	
                                    	// The entry length is read signed, so it must stay below
                                    	// 128. Each value is stored in the file as a short but
                                    	// only its low byte is kept.
                                    	id = input.readByte();
										                objectTable[i] = new byte  [id];

                                 for(int j =0 ;j<id;j++){

                                    	objectTable[i][j] =  (byte)input.readShort();

                                        }

                                    }

                                                                            tileMap = new short[ input.readUnsignedByte()][];
	                                       for(int i = 0;i<tileMap.length;i++ ){
	                                    	
	                                    	tileMap[i] = new short[6];

	                                 for(int j =0 ;j<tileMap[i].length;j++){

	                                    	tileMap[i][j] =  (short) input.readShort();
	                                        }
	                                    
	                                    }

	                                          entities = new int[input.readUnsignedByte()][];
	                                          for(int i = 0;i<entities.length;i++ ){
	                                           	
	                                           	entities[i]= new int[15];
	                                        				 for(int j = 0;j<entities[i].length;j++ ){
	                                            	
	                                            	entities[i][j] = (int) input.readShort();
	                                         } 
	                                          
	    		           	                // Fields 1 and 2 are scaled by 8 on load, so a stored
	    		           	                // 12 becomes 96.
	    		           	                entities[i][1] <<=3;
	    		           	                entities[i][2] <<=3;
	    		           	
	                                           }
	                                          
	    		           	         input= null;

           }catch(Exception e){}

    }



   /**
    * readFully throws EOFException when the stream holds fewer than count bytes, so a short
    * resource ends the load.
    */
   private static byte[] readBytes(DataInputStream is, int count) throws IOException {
        final byte R[] = new byte[count];
        is.readFully(R);
        return R;
    }



    private final void startLevel(){
    	
    	try{
    	
    		 // Every level table is dropped and System.gc() is called before the next stage's data
    		 // is allocated, so the old and new tables are not held at once. 0xfa gives a 250 ms
    		 // pause after that.
    		 canvas.spriteFrames = null;

			canvas.tileData = null;

			canvas.tileMap = null;

			levelStrings = null;

			tileMap2 = null;

			mapLinks = null;

			mapStates = null;

			triggers= null;

			portalTiles = null;

			objectTable = null;

			this.tileMap = null ;

			this.entities = null;

		 System.gc();
			 
			 Thread.sleep(0xfa);
    	
    	// The stage to load comes from frameSkip. It is set before any read, so it stays changed
    	// even if the load below fails.
    	stage = frameSkip;
    	
                   input = new DataInputStream(getClass().getResourceAsStream("/spr"));

                	        // Entries in /spr are read in sequence, so this count must match the
                	        // file: 119 for stage 4 and 79 otherwise.
                	        final byte i = (byte)(stage==4 ?119:79 );

                	        canvas.spriteFrames = new  byte[i][];

                	        for( byte tile = 0;tile < i;++tile)
                	        {

                	        	final int frames = input.readUnsignedByte();
                	        	final int wi = input.readUnsignedByte();
                	        	final int hi = input.readUnsignedByte();

                	        	if( stage!=0 && ( tile==0x23 || tile==0x2a || tile==0x2b || tile==0x35) ){
             			       
                	        		// A sprite this stage does not use is skipped with the same
                	        		// size rule as the read below, which keeps the stream aligned.
                	        		// It keeps a one-byte array holding its frame count, so slot
                	        		// [0] stays readable.
                	        		input.skip( frames == 1 ? wi*hi+2: wi*hi+5>>1  );
                	        		
                	        		 canvas.spriteFrames[ tile ] = new byte[ 1  ];
                	        		 
                	        		 canvas.spriteFrames[tile][0] = (byte)frames  ;

                	        	}
                	        	else if( stage!=1 && ( tile==0x27 || tile==0x36 ) ){

                	        		 input.skip( frames == 1 ? wi*hi+2: wi*hi+5>>1  );
                	        		
                	        		 canvas.spriteFrames[ tile ] = new byte[ 1  ];
                	        		 
                	        		 canvas.spriteFrames[tile][0] = (byte)frames  ;

                	        	}
                	        	else if( stage!=2 && ( tile==0x24 || tile==0x25 || tile==0x38) ){

                	        		 input.skip( frames == 1 ? wi*hi+2: wi*hi+5>>1  );
                	        		
                	        		 canvas.spriteFrames[ tile ] = new byte[ 1  ];
                	        		 
                	        		 canvas.spriteFrames[tile][0] = (byte)frames  ;

                	        	}
                	        	else if( stage!=3 && ( tile==0x26 || tile==0x28|| tile==0x29 || tile==0x37 ) ){

                	        		 input.skip( frames == 1 ? wi*hi+2: wi*hi+5>>1  );
                	        		
                	        		 canvas.spriteFrames[ tile ] = new byte[ 1  ];
                	        		 
                	        		 canvas.spriteFrames[tile][0] = (byte)frames  ;

                	        	}
                	        	else{

                                    // Stored sprites have a 3-byte header of frames, width and
                                    // height before the data. A 4x3 sprite with one frame reads 14
                                    // bytes into a 17-byte array. With several frames it reads
                                    // (12+5)>>1 = 8 bytes into (12+11)>>1 = 11.
                                    if( frames == 1 ){

                                    	canvas.spriteFrames[ tile ] = new byte[  wi*hi +5 ];
                                    	
                                        input.readFully( canvas.spriteFrames[ tile],3,wi*hi+2);
                                    
                                    }
                                    else{

                                    	canvas.spriteFrames[ tile ] = new byte[  (wi*hi+11)>>1 ];

                                        input.readFully( canvas.spriteFrames[ tile ],3,wi*hi+5>>1 );

                                    }

                                    canvas.spriteFrames[tile][0] = (byte)frames;
                	        		 canvas.spriteFrames[tile][1] = (byte)wi;
                	        		 canvas.spriteFrames[tile][2] = (byte)hi;

                	        }

                    }
                	        
                	        input = null;
                	        System.gc();
                	        
                	        // Stages 0 and 1 share 8512 bytes of tile data from /til1, and later
                	        // stages use 4096 (64<<6) from /til2. Both read a 256-entry palette.
                	        if( stage<=1 ){

                                input = new DataInputStream(getClass().getResourceAsStream("/til1"));
                                
                                canvas.tileData = readBytes(input, 8512);

                                    input = new DataInputStream(getClass().getResourceAsStream("/til1_p"));
                                    canvas.palettes[0] = readShorts(input, 256);

                            } else

                            if( stage>1 ){

                                input = new DataInputStream(getClass().getResourceAsStream("/til2"));
                                
                                canvas.tileData = readBytes(input, 64<<6);
                                
                                    input = new DataInputStream(getClass().getResourceAsStream("/til2_p"));
                                    canvas.palettes[0] = readShorts(input, 256);

                            }

                            // The map stream is read before loadLevelData, which reopens input on
                            // its own resource.
                            input = new DataInputStream(getClass().getResourceAsStream( "/level"+stage));
                            loadMap(input);

                            input= null;
                    
                            System.gc();
                            
                            Thread.sleep(20);

                            loadLevelData();

                                if( stage == 0 )
                                {

                                    cursorX = 288;
                                    cursorY2 = 32;
                                  
                                        playerX = 336;
                                        playerY = 112;

                                                anchorX = (short) (playerX-1);
                                                anchorX2 = playerX;
                                                anchorY = playerY;
                                                anchorY2 = playerY;

                                                progress = 0;

                                }
                                else if( stage == 1 ){

                                	cursorX = 0;
                                	cursorY2 = 0;
                                	
                                  playerX = 16;
                                  playerY =  72;
                                  
                                 anchorX = playerX;
                                 anchorX2 = playerX;
                                 anchorY =  playerY;
                                 anchorY2 = playerY;

                                }
                                else if( stage == 2 )
                                {
                                    
                                	cursorX = 0;
                                	cursorY2 = 152;
                                	
                                  playerX = 48;
                                  playerY =  256;
                                  
                                 anchorX = playerX;
                                 anchorX2 = playerX;
                                 anchorY =  playerY;
                                 anchorY2 = playerY;

                                }
                                else if( stage == 3 )
                                {
                                    
                                	cursorX = 0;
                                	cursorY2 = 168;
                                	
                                  playerX = 16;
                                  playerY =  232;
                                  
                                 anchorX = (short) (playerX +2);
                                 anchorX2 = playerX;
                                 anchorY =  playerY;
                                 anchorY2 = playerY;

                                 aimTarget = 3;

                                 clearPendingFrom(0);
                                
                                }
                                else if( stage == 4 ){
                                    
                                	cursorX = 168;
                                	cursorY2 = 48;
                                	
                                  playerX = 184;
                                  playerY =  104;
                                  
                                 anchorX = playerX;
                                 anchorX2 = playerX;
                                 anchorY =  (short) (playerY + 2*8);
                                 anchorY2 = playerY;

                                }

                         // These resets run for every stage. findZone must come after the
                         // per-stage positions so it sees the new player coordinates.
                         lastHit = -1;
                                
                         energy = 30;
                        
                            playerZone = findZone( playerX, playerY);

                                canvas.setCamera( cursorX,  cursorY2 );

                                aiMode = 2;

                                cursor = -1;
                                finished = false;

                                entityCount = -1;

                                dead = false;

                        }catch(Exception e){
                        	
                   }

          }

}
