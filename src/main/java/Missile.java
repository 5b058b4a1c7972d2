/*
 * Models one missile on a grid of 16-pixel cells, from launch through flight to a staged
 * explosion. configure turns a start cell, power and angle into a pixel target, a landing cell and
 * a per-missile copy of that type's splash grid. Each update call advances a state machine: 0 is
 * flight, 1 is exploding, 2 is ending and 3 is complete, with 5 for a landed scout. draw renders
 * the matching state. Static helpers give per-type names, costs, power, speed, splash grids and
 * damage tables, and drawIcon keeps one cached weapon icon that all missiles share.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Missile {

	/**
	 * Types 1 to 5 are named, and any other type gives an empty string.
	 */
	static final String getTypeName(int type) {
		switch(type) {
		case 1: return "ION CANNON";
        case 2: return "SCOUT";
		case 3: return "PLASMA BOMB";
		case 4: return "MASS DRIVER";
		case 5: return "LAMBDA DRIVER";
		}
		return "";
	}
	/**
	 * Type 2 has no case, so it costs 0, the same as an unknown type.
	 */
	static final int getCost(int type) {
		switch(type) {
		case 1: return 500;
		case 3: return 800;
		case 4: return 1400;
		case 5: return 1400;
		}
		return 0;
	}
    static final int getPower(int type) {
		switch(type) {
		case 1: return 100;
		case 3: return 220;
		case 4: return 60;
		case 5: return 140;
		}
		return 0;
	}

    /**
     * Together with lastIconType and lastIconLevel, this acts as a one-entry cache shared by every
     * caller.
     */
    static Image iconCache = null;
    static int lastIconType = 0;	
    static int lastIconLevel = 0;	
	
	/**
	 * Reads the selected weapon slot's type and count from Mech and BattleCanvas, and redraws the
	 * 16x16 icon only when either value differs from the cached one.
	 */
	static final void drawIcon(Graphics g, int x, int y) {
        final int type = Mech.slotTypes[BattleCanvas.instance.weaponIndex];
		final int level = Mech.slotCounts[BattleCanvas.instance.weaponIndex];
		if (iconCache == null ||
			(iconCache != null && (lastIconType!=type || level!=lastIconLevel))) {
        iconCache = Image.createImage(16,16);
        Graphics graphics1 = iconCache.getGraphics();
        graphics1.setColor(0x333333);
        graphics1.fillRect(0,0,16,16);
        graphics1.drawImage(GameCanvas.loadImage(""+type),0,0,Graphics.LEFT|Graphics.TOP);
		final Image numberImg = GameCanvas.loadImage("f_no");
		// A count from 1 to 5 shows one 5-pixel digit by sliding the f_no strip left under a fixed
		// clip. For example, level 3 draws the strip at x 1, so strip pixels 10 to 14 fall inside
		// the clip at 11 to 15. A count of 0, or from 6 to 1000, gets no number.
		if (level > 0 && level < 6) {
			graphics1.setClip(11, 9, 5, 7);
			graphics1.drawImage(numberImg, 11-(level-1)*5, 9, Graphics.LEFT|Graphics.TOP);
		} else if (level > 1000) {
			graphics1.setClip(7, 9, 9, 7);
			graphics1.drawImage(numberImg, -18, 9, Graphics.LEFT|Graphics.TOP);
		}
		}
		// Recorded on every call, so the next call rebuilds only when the slot changes.
		lastIconType = type;
		lastIconLevel = level;
        if (iconCache != null)		
		g.drawImage(iconCache,x,y,Graphics.LEFT|Graphics.TOP);
    }
	
			static Image shadowImage = GameCanvas.loadImage("s_h");
            static Image explodeShadowImage = GameCanvas.loadImage("s_e");	

	
	public Missile(final int missileType, final int startCellX, final int startCellY, final int power, final int angle, final boolean isPlayer) {
		configure(missileType,startCellX,startCellY,power,angle,isPlayer);
	}

	/**
	 * Launch point in pixels, which is the start cell times 16.
	 */
	int startX;
	int startY;
	/**
	 * Pixel length of the flight. travelled grows by frameStep each update until it reaches this
	 * value.
	 */
	int travelDistance;
	int frameStep = 24;
	int travelled;
	int speedFactor = 1;
	int type;
	boolean ownedByPlayer;
	private Image explodeImage;
	int loadedType;
	/**
	 * Sine and cosine as fixed-point values where 10000 means 1, as the divisions by 10000 below
	 * show.
	 */
	int offsetY;
	int offsetX;
	boolean effectStarted = false;	
    static Image missileAnimImage = GameCanvas.loadImage("m_anim");	
    boolean blinkPhase = true;	
	long stateTime;
	/**
	 * 0 flight, 1 exploding, 2 ending, 3 complete, 5 landed scout. update and draw have no branch
	 * for 3 or 5.
	 */
	int state;
	boolean soundPlayed;
	boolean impactRegistered;
	boolean delayStarted;
    int landingX;
	int landingY;
	int gridStartX;
	int gridStartY;
	int gridPixelX;
	int gridPixelY;
	/**
	 * gridStartX and gridStartY are the landing cell minus this radius, so the damage grid is
	 * centred on the landing cell.
	 */
	byte radius;
	boolean targetHit;
	boolean selfDamaged;
	boolean opponentSpotted;	
    int posX = 0;
    int posY = 0;
    /**
     * Per-cell animation counters that update raises once per tick. A value from 0 to 3 is the
     * explosion frame drawn, 4 or more means finished, and negative values delay that cell's
     * start.
     */
    byte[][] damageGrid;
    int shadowOffsetX;	
    int shadowOffsetY;
    int altShadowOffsetX;	
    int altShadowOffsetY;	
    int targetPixelX;
	int targetPixelY;	
	
	/**
	 * Types 1 to 4 use 256, and every other type, including 5, uses 176.
	 */
	static final int getSpeed(int type) {
		switch(type) {
		case 1:
		case 2:
		case 3:
		case 4:
			return 256;
		default:
			return 176;	
		}
	}

	static final String getDescription(int type) {
		switch(type) {
		case 1: return "Low damage. Small splash";
		case 2: return "Reveals unexplored terrain";
		case 3: return "Medium damage. Large splash";
		case 4: return "High damage. Small splash";
		case 5: return "High damage. Medium splash";
		}
		return "";
	}
	
	/**
	 * Needs landingX and landingY set first, which configure does. The copy is the array that
	 * update increments in place.
	 */
	private void initGrid(int missileType) {
        this.radius = getRadius(missileType);
        this.gridStartX = (this.landingX - this.radius);
        this.gridStartY = (this.landingY - this.radius);
        this.gridPixelX = (this.gridStartX * 16);
        this.gridPixelY = (this.gridStartY * 16);
        final byte[][] tmpDamageGrid = getDamageGrid(missileType);
        // Width comes from row 0, and every grid built by getDamageGrid has rows of equal length.
        this.damageGrid = new byte[tmpDamageGrid.length][tmpDamageGrid[0].length];
        copyGrid(tmpDamageGrid, this.damageGrid);
    }
	
    /**
     * Each radius is half the side of its grid minus one, so the grid centres on the landing cell.
     * For example, type 3 has an 11-wide grid and radius 5.
     */
    private byte getRadius(int missileType)
  {
  	byte radius1 = 0;
    switch (missileType)
    {
    case 1:
      radius1 = 2;
      break;
    case 2:
      radius1 = 0;
      break;
    case 3:
      radius1 = 5;
      break;
    case 4:
      radius1 = 1;
      break;
    case 5:
      radius1 = 3;
      break;
    }
    return radius1;
  }

    /**
     * A 4 never animates, 0 starts at once, and -k starts k ticks later. In type 1 only the centre
     * animates. Unknown types fall through to the single-cell grid.
     */
    static final byte[][] getDamageGrid(int missileType)
  {
  	byte[][] damageGrids = null;
    switch (missileType)
    {
    case 1:
    	 byte b11 = 4;
      byte b12 = 4;
      byte b13 = 4;
      byte b14 = 4;
      byte b15 = 4;
      
      damageGrids = new byte[5][];

      damageGrids[0] = new byte[] { b11, b15, b14, b13, b12 };
      damageGrids[1] = new byte[] { b12, b11, b15, b14, b13 };
      damageGrids[2] = new byte[] { b13, b12, 0, b15, b14 };
      damageGrids[3] = new byte[] { b14, b13, b12, b11, b15 };
      damageGrids[4] = new byte[] { b15, b14, b13, b12, b11 };
      break;
    default:
    case 2:
      damageGrids = new byte[1][];
      damageGrids[0] = new byte[] { 4 };
      break;
    case 5:
      byte b21 = 0;
      byte b22 = -2;
      byte b24 = -3;
      byte b25 = 4;
      
      damageGrids = new byte[7][];

      damageGrids[0] = new byte[] { b25, b25, b24, b24, b24, b25, b25 };
      damageGrids[1] = new byte[] { b25, b24, b22, b22, b22, b24, b25 };
      damageGrids[2] = new byte[] { b24, b22, b22, b21, b22, b22, b24 };
      damageGrids[3] = new byte[] { b24, b22, b21, b21, b21, b22, b24 };
      damageGrids[4] = new byte[] { b24, b22, b22, b21, b22, b22, b24 };
      damageGrids[5] = new byte[] { b25, b24, b22, b22, b22, b24, b25 };
      damageGrids[6] = new byte[] { b25, b25, b24, b24, b24, b25, b25 };
      break;
    case 4:
      byte b31 = 4;
      byte b32 = 0;
      byte b33 = -2;
      
      damageGrids = new byte[3][];

      damageGrids[0] = new byte[] { b31, b33, b31 };
      damageGrids[1] = new byte[] { b33, b32, b33 };
      damageGrids[2] = new byte[] {b31, b33, b31};
      break;
    case 3:
      byte b41 = 0;
      byte b42 = -1;
      byte b43 = -2;
      byte b44 = -3;
      byte b45 = 4;
      
      damageGrids = new byte[11][];

      damageGrids[0] = new byte[] { b45, b45, b45, b45, b45, b44, b45, b45, b45, b45, b45 };
      damageGrids[1] = new byte[] { b45, b41, b45, b44, b45, b45, b45, b43, b45, b44, b45 };
      damageGrids[2] = new byte[] { b45, b45, b43, b45, b42, b42, b42, b45, b45, b45, b45 };
      damageGrids[3] = new byte[] { b45, b45, b45, b41, b45, b43, b45, b45, b43, b45, b45 };
      damageGrids[4] = new byte[] { b43, b45, b42, b45, b44, b45, b42, b45, b45, b45, b45 };
      damageGrids[5] = new byte[] { b45, b44, b45, b43, b45, b41, b45, b42, b45, b43, b44 };
      damageGrids[6] = new byte[] { b42, b45, b41, b45, b42, b45, b45, b45, b44, b45, b45 };
      damageGrids[7] = new byte[] { b45, b43, b45, b41, b45, b42, b45, b43, b45, b45, b45 };
      damageGrids[8] = new byte[] { b45, b45, b42, b45, b43, b45, b43, b45, b45, b44, b45 };
      damageGrids[9] = new byte[] { b45, b44, b45, b42, b45, b45, b45, b45, b45, b45, b45 };
      damageGrids[10] = new byte[] { b45, b45, b45, b45, b45, b42, b45, b45, b45, b45, b45 };
    }
    return damageGrids;
  }

	
    /**
     * Every row is copied to the width of row 0, so dest must be at least as large as src.
     */
    static final void copyGrid(final byte[][] src, final byte[][] dest) {
    	for (int y = 0; y < src.length; y++) {
			for (int x = 0; x < src[0].length; x++) {
				dest[y][x] = src[y][x];
			}
        }
    }
	
	/**
	 * Shifting left by 4 multiplies a cell by 16. For example, start cell (2,3) gives pixel
	 * (32,48). With offsetX 10000, offsetY 0 and a travelDistance of 256, the target is (288,48)
	 * and the landing cell is (18,3).
	 */
	public final void configure(final int newType, final int startCellX, final int startCellY, final int power, final int angle, final boolean isPlayer) {
		type = newType;
		ownedByPlayer = isPlayer;
        startX = (startCellX << 4);
	    startY = (startCellY << 4);
		posX = startX;
		posY = startY;
		speedFactor = getSpeed(type);
		// power scaled by speed/100. For example, power 100 at speed 256 gives 256 pixels.
		travelDistance = (power*speedFactor/100);
        // Restarts flight from state 0 so an instance can be reconfigured.
        state = 0;
        travelled = 0;
		offsetY = GameCanvas.sinDeg(angle);
		offsetX = GameCanvas.cosDeg(angle);
		targetPixelX = (startX + (travelDistance*offsetX)/10000);
		targetPixelY = (startY + (travelDistance*offsetY)/10000);
		landingX = (targetPixelX >> 4);
	    landingY = (targetPixelY >> 4);		
		initGrid(type);
		effectStarted = false;
		// The sprite offset moves from 0 to 10 pixels along the direction. For example, offsetX
		// 10000 gives 10 and -10000 gives 0.
		shadowOffsetX = 5 + (5*offsetX)/10000; 
		shadowOffsetY = 5 + (5*offsetY)/10000;
		altShadowOffsetX = 4 + (4*offsetX)/10000; 
		altShadowOffsetY = 4 + (4*offsetY)/10000;
	}
	
	public final void update() {
		switch (state) {
        case 0:
		    if (!soundPlayed) {
				soundPlayed = true;
				if (type==2) { 
				    GameCanvas.playSound((byte)3);
				}
				else {
				    GameCanvas.playSound((byte)2);
                }				
			}
			// Moves 24 pixels per tick. A travelDistance of 256 lands on the 11th tick, when
			// travelled reaches 264, and the position snaps to the exact target.
			travelled += frameStep;
			blinkPhase = !blinkPhase;
			if (travelled >= travelDistance) {
                stateTime = System.currentTimeMillis();
                posX = targetPixelX;
                posY = targetPixelY;
				if (type==2) {
                    state = 5;						
					if (ownedByPlayer) {
						// Finds the first free slot, marked -1, and stores the landing x and y in
						// it and the next entry. If no slot is free, found stays 0 and the first
						// pair is overwritten.
						int found = 0;
						for(int i=0;i < BattleCanvas.scoutMarkers.length;i++) {
					       if(BattleCanvas.scoutMarkers[i]==-1) {
						    found = i;
					        break;
					       }
				        }	
				  	    BattleCanvas.scoutMarkers[found] = landingX;
						BattleCanvas.scoutMarkers[found+1] = landingY;
						// Visibility is recomputed after the new marker is stored.
						BattleCanvas.localUnit.visibleCells = BattleCanvas.instance.computeVisibleTiles();
						// cells holds x,y pairs. opponentSpotted becomes true when the remote unit stands
						// within range 5 of the landing cell.
						final int[] cells = GameCanvas.buildRangeTiles(landingX,landingY,5);
					    opponentSpotted = false;
						// The length-1 bound keeps i+1 inside the array.
						for (int i = 0; i < cells.length-1; i+=2) {
					       if (cells[i]==BattleCanvas.opponent.cellX && cells[i+1]==BattleCanvas.opponent.cellY) {
                            opponentSpotted = true;
							break;
				        }
				    }
					}
				}
				else {
                GameCanvas.playSound((byte)1);
                state = 1;	
                }					
			} else {
		        posX = (startX + (travelled*offsetX)/10000);
			    posY = (startY + (travelled*offsetY)/10000);
			}
            // Centres the camera on the missile by clamping its top-left to half a screen before
            // the missile.
            BattleCanvas.instance.clampCamera(posX - GameCanvas.screenWidth/2, posY - GameCanvas.screenHeight/2);			
			break;
        case 1:
            // Every 150 ms all counters rise by one. The phase ends when every cell has reached 4.
            // For example, a -2 cell in type 4 needs 6 ticks, which is about 900 ms.
            if (System.currentTimeMillis() - stateTime > 150) {
				stateTime = System.currentTimeMillis();
                boolean allDone = true;	
		        targetHit = false;
		        selfDamaged = false;				
				for (int i = 0; i < damageGrid.length; i++) {
			        for (int j = 0; j < damageGrid[0].length; j++) {
				        damageGrid[i][j]++;
				        if (allDone && damageGrid[i][j] < 4) {
					        allDone = false;
                        }		
                    }	
                }	
                if (allDone) { 
                    state = 2;						
					stateTime = System.currentTimeMillis();
				}
				// effectStarted makes the damage pass run only once, which matters because
				// checkHit calls unit.damage.
				if (allDone && !effectStarted) {
					effectStarted = true;	
			        // Only a missile owned by the player while BattleCanvas mode is 10 applies
			        // damage here.
			        if (ownedByPlayer && BattleCanvas.instance.mode == 10) { 
                        for (int i = 0; i < damageGrid.length; i++) {
                            for (int j = 0; j < damageGrid[0].length; j++) {
                                // i is the x offset and j the y offset from the grid corner,
                                // matching the way draw places cells.
                                final int cx = gridStartX + i;
								final int cy = gridStartY + j;
								// After the first hit, no more cells are checked against the
								// opponent. The hit is critical only on the landing cell itself.
								if (!targetHit) {
								    BattleCanvas.instance.damageDealt = checkHit(cx, cy, BattleCanvas.opponent);
								    if (BattleCanvas.instance.damageDealt > 0) {
									    targetHit = true;
										if ((cx - landingX) == 0 && (cy - landingY) == 0) {
											BattleCanvas.instance.criticalHit = true;											
										}
							        }									
								} 
								if (!selfDamaged) {
								    BattleCanvas.instance.selfDamage = checkHit(cx, cy, BattleCanvas.localUnit);
								    if (BattleCanvas.instance.selfDamage > 0) {
									    selfDamaged = true;
							        }	
								}
								if (ownedByPlayer) {
									BattleCanvas.instance.hit = targetHit;
									BattleCanvas.instance.selfHit = selfDamaged;									
								}
								
                            }	
                        }
					}
				}
			}
            BattleCanvas.instance.clampCamera(posX - GameCanvas.screenWidth/2, posY - GameCanvas.screenHeight/2);				
			break;
        case 2:
            // State 2 lasts about 1000 ms and then moves to state 3.
            if (System.currentTimeMillis() - stateTime > 1000) {			
                state = 3;					
			}
			if (!targetHit) {
			    if (!delayStarted) {
                    delayStarted = true;					
		        }
			}
			else { 
			    if (!impactRegistered) {
			        impactRegistered = true;													
				}
			}	
			break;

		}			
	}
	 
    /**
     * Damage applies only when the unit stands on the cell. The amount depends on its distance
     * from the landing cell. For example, type 5 at dx 1 and dy 1 deals 1118.
     */
    private int checkHit(int cx, int cy,final Mech unit)
  {
  	int damage = 0;
    if ((unit != null) && (unit.cellX == cx) && (unit.cellY == cy))
    {
    	int mx = landingX;
      int my = landingY;
      int dx = Math.abs(cx - mx);
      int dy = Math.abs(cy - my);
      damage = lookupDamage(type, dx, dy);
      unit.damage(damage);
    }
    return damage;
  }
	
	public final void draw(final Graphics g) {
		switch(state) {
        case 0:
            g.setColor(0xFF);
            if (missileAnimImage != null) {

		    // blinkPhase alternates between two sprite frames. Each type's frames sit 18 pixels
		    // apart in the strip, and the second frame is drawn 10 pixels further left under an
		    // 8x8 clip.
		    if (blinkPhase) { 
				g.setClip(posX - shadowOffsetX-BattleCanvas.cameraX, posY - shadowOffsetY-BattleCanvas.cameraY, 10, 10);    
                g.drawImage(missileAnimImage,posX - shadowOffsetX-BattleCanvas.cameraX - (type - 1)*18, posY - shadowOffsetY-BattleCanvas.cameraY, Graphics.LEFT|Graphics.TOP);						          }
			else {
                g.setClip(posX - altShadowOffsetX-BattleCanvas.cameraX, posY - altShadowOffsetY-BattleCanvas.cameraY, 8, 8);    
                g.drawImage(missileAnimImage,posX-10 - altShadowOffsetX-BattleCanvas.cameraX - (type - 1)*18, posY - altShadowOffsetY-BattleCanvas.cameraY, Graphics.LEFT|Graphics.TOP);			    
            }
            }			
            // Restores the full-screen clip for whatever is drawn next.
            g.setClip(0,0, GameCanvas.screenWidth, GameCanvas.screenHeight);			
			break;
		case 1:
            // Reloads only when the type changes, though every type loads the same "exp2" image.
            if (explodeImage == null || 
			   (explodeImage != null && loadedType!=type )) {
		         explodeImage = GameCanvas.loadImage("exp2");
		         loadedType = type;
	        }
            if (explodeImage != null) {
			 for (int i = 0; i < damageGrid.length; i++) {
			    for (int j = 0; j < damageGrid[0].length; j++) {
				   // The counter picks a 22-pixel frame. For example, value 2 shifts the strip
				   // left by 44. The -3 offsets centre the 22-pixel frame on a 16-pixel cell.
				   if (damageGrid[i][j] > -1 && damageGrid[i][j] < 4) {
					  g.setClip(gridPixelX + (i << 4)-BattleCanvas.cameraX - 3, gridPixelY + (j << 4)-BattleCanvas.cameraY - 3, 22, 22);
                      g.drawImage(explodeImage, gridPixelX + (i << 4)-(damageGrid[i][j]*22)-BattleCanvas.cameraX - 3, gridPixelY + (j << 4)-BattleCanvas.cameraY - 3, Graphics.LEFT|Graphics.TOP);                          				      				  				  
                   }				
			    }
		     }
		    }
            g.setClip(0,0, GameCanvas.screenWidth, GameCanvas.screenHeight);			
			break;
	    }		
	}
	
	/**
	 * Each missile type has a table indexed by the distances |dx| and |dy| from the landing cell;
	 * for example, type 1 at dx 1, dy 0 deals 325. Anything beyond the table deals 0.
	 */
	final static int lookupDamage(int type, int rangeX, int rangeY)
    {
        short table[][];
        switch(type)
        {
        case 1:
            table = (new short[][] {
                new short[] {
                    500, 325, 150
                }, new short[] {
                    325, 255, 110
                }, new short[] {
                    150, 110, 0
                }
            });
            break;

        default:
        case 2:
            return 0;

        case 3:
            table = (new short[][] {
                new short[] {
                    700, 600, 500, 400, 300, 200
                }, new short[] {
                    600, 659, 576, 384, 288, 0
                }, new short[] {
                    500, 576, 417, 339, 253, 0
                }, new short[] {
                    400, 384, 339, 276, 200, 0
                }, new short[] {
                    300, 288, 253, 200, 0, 0
                }, new short[] {
                    200, 0, 0, 0, 0, 0
                }
            });
            break;

        case 4:
            table = (new short[][] {
                new short[] {
                    1400, 1200
                }, new short[] {
                    1200, 0
                }
            });
            break;

        case 5:
            table = (new short[][] {
                new short[] {
                    1400, 1200, 1000, 600
                }, new short[] {
                    1200, 1118, 904, 0
                }, new short[] {
                    1000, 904, 668, 0
                }, new short[] {
                    600, 0, 0, 0
                }
            });
            break;
        }
        // Both distances come from Math.abs, so they are never negative, and every table is
        // square.
        if(rangeX < table.length && rangeY < table[0].length)
        {
            return table[rangeX][rangeY];
        } else
        {
            return 0;
        }
    }

	/**
	 * Builds a readable debug summary of type, owner, state and landing cell.
	 */
	public final String toString() {
		String str = "------------------\nMissile Type: "+type;
        if (type==1) {
			str += " (Cannon)\n";
		}
        else if (type==2) {
			str += " (Scout)\n";
		}		
		if (ownedByPlayer) {
			str += "Belongs to player\n";
		} 
		else {
			str += "Belongs to opponent\n";	
		}	
		if (state==0) {
			str += " State is: Fired ("+state+")\n";
		} 
		else if (state==1) {
			str += " State is: Exploding ("+state+")\n";
		} 
		else if (state==2) {
			str += " State is: Explode Ending ("+state+")\n";
		} 
		else if (state==3) {
			str += " State is: Explode Complete ("+state+")\n";
		} 	
        str += "Landed at:"+landingX+","+landingY;		
		str += "--------------------------\n";
		return str;
    }
	
}
