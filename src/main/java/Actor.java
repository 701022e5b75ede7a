/*
 * Runs the game's objects: each Actor is one entry of GameScreen.objects whose setup, per-tick
 * behaviour and drawing all come from the static scriptData table. loadData fills that table, init
 * copies one record into the fields, update runs a state machine chosen by type once per tick, and
 * draw renders the actor according to type. Actors act on each other through overlapWith,
 * startHit, reactTo and takeDamage, and share state with GameScreen statics such as score, the
 * camera and the tile layers. update returns -1 when the actor has left the view, finished dying
 * or met a 127 frame value; otherwise it returns 0.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {

	public int type;
	public int index;
	public int slot;
	public int state;
	public int scriptPos;
	public int imageIndex;
	public int frame;
	public int posX;
	public int posY;
	public int velX;
	public int stepY;
	public int mode;
	public int speed;
	public int stepSize;
	public int width;
	public int height;
	public int hitWidth;
	public int frameRow;
	public int timer;
	public int duration;
	public int scriptOffset;
	public int facing;
	public int target;
	public int counter;
	public int limit;
	public int meterFill;
	public int delay;
	public int pendingDamage;
	public int hp;
	public int range;
	/**
	 * Bit 1 makes draw render the actor and is the bit the blink toggles; bit 2, merged in from
	 * some records, enables the key-8 action of types 1 and 6.
	 */
	public int flags = 0;
	/**
	 * Shared by all actors: the address table comes first, then the records it points at, each
	 * holding fields followed by its frame script.
	 */
	public static short[] scriptData;
	public static short tableLength;
	/**
	 * Slots filled and emptied by type-15 actors and indexed by their target, which cycle keeps in
	 * the range 0 to 3.
	 */
	public static javax.microedition.lcdui.Image[] frameImages;
	/**
	 * Next frameImages slot handed out by a type-15 init; the & 3 wraps it, so 3 goes back to 0.
	 */
	public static int cycle = 0;
	/**
	 * Value of noteFrames entry 6 for the last cell a type-11 actor marked; a positive value is
	 * added to the score and a negative one becomes the damage in state 5.
	 */
	public static int lastValue = 0;
	/**
	 * Read in (x, y) pairs by type-18 draw at index cell << 1, so cell 3 reads entries 6 and 7,
	 * which are -12 and -20.
	 */
	public static int[] drawOffsets = new int[] {-1000, -1000, -1000, -1000, -1000, -1000, -12, -20, -4, -30, -2, -34, -1000, -1000, -1000, -1000, -12, -20, -20, -30, -22, -34};

	/**
	 * The first tableLength shorts of scriptData form an address table whose entries give the start
	 * of an actor record. Returns -1 when no data is loaded or the index is past the table.
	 */
	private static int readData( int index ) {
		return (scriptData != null && index < tableLength ? scriptData[index] : -1);
	}

	/**
	 * Holds each frame for duration + 1 calls: timer counts down from duration, and only the call
	 * that sees 0 or less reads the next value into frameRow. A jump works like this: reading -3
	 * at offset 10 leaves scriptOffset at 11, adding -3 gives 8, and the frame is then read from
	 * offset 8.
	 */
	private void advanceScript() {
		if ( timer-- <= 0 ) {
			int address = readData( scriptPos );
			// negative entries jump backwards within the script
			while ( (frameRow = scriptData[address + scriptOffset++]) < 0 ) {
				scriptOffset += frameRow;
			}
			timer = duration;
		}
	}

	/**
	 * A timer of 0 makes the next advanceScript read from position at once, so a newly set script
	 * shows its first frame in the same tick.
	 */
	private void setScript( int position ) {
		timer = 0;
		scriptOffset = position;
	}

	/**
	 * Reads the record found through the address table at recordIndex and changes nothing if that
	 * lookup fails. Packed entries hold width (or speed) in the low byte and height (or stepSize)
	 * in the high byte. hitWidth is three quarters of width, so 24 gives 18.
	 */
	public final void init(int recordIndex, int startX, int startY, int facingDir, int initialState ) {
		int address = readData(recordIndex);
		if ( address >= 0 ) {
			// entry walks forward through the record; short 0 is the type, and each case below
			// reads its fields in a fixed order.
			int entry = 0;
			type = scriptData[address + entry++];
			scriptPos = recordIndex;
			posX = startX;
			posY = startY;
			facing = facingDir;
			state = initialState;
			timer = 0;
			scriptOffset = 0;
			stepSize = 0;
			speed = 0;
			stepY = 0;
			velX = 0;
			frameRow = 0;
			flags = 1;
			delay = 0;
			hp = 1;
			range = 0;

			// Each case ends with scriptOffset one past the short it read as duration, so the
			// frame script starts right after the fields; cases 0, 18 and 17 break to share the
			// tail below, where duration sits at entry 6 and the script at 7.
			switch ( type ) {
				case 0:
				case 18:
					imageIndex = scriptData[address + entry++];
					frame = scriptData[address + entry++];
					width = scriptData[address + entry] & 255;
					height = scriptData[address + entry++] >> 8;
					target = scriptData[address + entry++];
					// Entry 5 is skipped here and never read for these types.
					entry++;
					break;

				case 1:
					imageIndex = scriptData[address + entry++];
					frame = scriptData[address + entry++];
					width = scriptData[address + entry] & 255;
					height = scriptData[address + entry++] >> 8;
					hitWidth = width - ( width >> 2);
					speed = scriptData[address + entry] & 255;
					stepSize = scriptData[address + entry++] >> 8;
					// OR keeps bit 1 from flags = 1, so the actor stays visible while the record
					// can add bit 2.
					flags |= scriptData[address + entry++];
					limit = scriptData[address + entry++];
					entry += 2;
					duration = scriptData[address + entry];
					// Entries 7 and 8 were skipped; update reads entry 7 as the blink delay after
					// a hit.
					scriptOffset = 10;
					velX = speed;
					// update adds 1 to counter each tick, and the key-8 shot needs counter above
					// 0, so starting at 4 allows a shot on the first tick.
					counter = 4;
					return;

				case 2:
					imageIndex = scriptData[address + entry++];
					frame = scriptData[address + entry++];
					width = scriptData[address + entry] & 255;
					height = scriptData[address + entry++] >> 8;
					hitWidth = width - ( width >> 2);
					speed = scriptData[address + entry] & 255;
					stepSize = scriptData[address + entry++] >> 8;
					// Facing 0 moves right with a positive velX; any other facing moves left.
					velX = ( facing == 0 ? speed : -speed );
					target = scriptData[address + entry++];
					hp = scriptData[address + entry++];
					entry++;
					// range is vertical reach in pixels for overlapWith; a stored 2 with rowHeight
					// 16 gives 32.
					range = scriptData[address + entry++] * GameScreen.rowHeight;
					entry += 2;
					duration = scriptData[address + entry];
					scriptOffset = 12;
					// Spawns just past the right edge of the view: with cameraX 100, screenWidth
					// 176 and width 24, posX is 300.
					posX = GameScreen.cameraX + GameCanvas.screenWidth + width;
					return;

				case 3:
					imageIndex = scriptData[address + entry++];
					frame = scriptData[address + entry++];
					width = scriptData[address + entry] & 255;
					height = scriptData[address + entry++] >> 8;
					target = scriptData[address + entry++];
					entry++;
					duration = scriptData[address + entry];
					scriptOffset = 7;
					hitWidth = width - ( width >> 2);
					posX = GameScreen.cameraX + GameCanvas.screenWidth + width;
					return;

				case 4:
					imageIndex = scriptData[address + entry++];
					frame = scriptData[address + entry++];
					width = scriptData[address + entry] & 255;
					height = scriptData[address + entry++] >> 8;
					hitWidth = width - ( width >> 2);
					speed = scriptData[address + entry] & 255;
					stepSize = scriptData[address + entry++] >> 8;
					limit = scriptData[address + entry++];
					entry++;
					duration = scriptData[address + entry];
					velX = speed;
					// When randomInt returns a non-negative value this gives a chase delay from 6
					// to 20 ticks.
					counter = GameScreen.randomInt() % 15 + 6;
					// State 5 overrides initialState: the first update zeroes velX and waits limit
					// + 1 ticks before the actor starts moving.
					state = 5;
					return;

				case 5:
					// Entries 1 and 2 are read again directly by draw as line length and line
					// count; width and height are replaced further down by the packed frame size.
					width = scriptData[address + entry++];
					height = scriptData[address + entry++];
					posX = scriptData[address + entry++];
					posY = scriptData[address + entry++];
					counter = scriptData[address + entry++];
					// target joins two unsigned shorts, low half first, into an int that draw
					// passes to setColor; low 0x00FF with high 0xFF00 gives 0xFF0000FF.
					target = GameScreen.toUnsignedShort( scriptData[address + entry++] );
					target |= GameScreen.toUnsignedShort( scriptData[address + entry++] ) << 16;
					limit = 0;
					// Skips entries 8 to 12; draw reads entries 11 and 12 as the image position.
					entry += 5;
					imageIndex = scriptData[address + entry++];
					frame = 0;
					width = scriptData[address + entry] & 255;
					height = scriptData[address + entry++] >> 8;
					entry++;
					// Entries 15, 16 and 18 are not read here; update compares limit with entry 16
					// and moves the script to 19, 21 and 29.
					scriptOffset = 19;
					entry++;
					duration = scriptData[address + entry];
					return;

				case 6:
					imageIndex = scriptData[address + entry++];
					frame = scriptData[address + entry++];
					width = scriptData[address + entry] & 255;
					height = scriptData[address + entry++] >> 8;
					hitWidth = width - ( width >> 2);
					// One whole short sets both horizontal and vertical speed; type 6 uses it as
					// pixels per tick on both axes.
					speed = stepSize = scriptData[address + entry++];
					flags |= scriptData[address + entry++];
					entry += 4;
					duration = scriptData[address + entry];
					scriptOffset = 11;
					counter = 0;
					return;

				case 8:
					imageIndex = scriptData[address + entry++];
					frame = scriptData[address + entry++];
					width = scriptData[address + entry] & 255;
					height = scriptData[address + entry++] >> 8;
					hitWidth = width - ( width >> 2);
					entry++;
					hp = scriptData[address + entry++];
					// Writes the record value into the layer-0 tile under the actor's start
					// position.
					setCell( 0, scriptData[address + entry++] );
					entry++;
					duration = scriptData[address + entry];
					scriptOffset = 9;
					// takeDamage copies target into delay, so type 8 blinks for 8 ticks after each
					// hit.
					target = 8;
					return;

				case 10:
					// No frame fields: limit is the layer draw renders, and target and counter
					// keep the home position that posX and posY start from.
					limit = scriptData[address + entry++];
					target = scriptData[address + entry++];
					posX = target;
					counter = scriptData[address + entry++];
					posY = counter;
					stepY = scriptData[address + entry];
					return;

				case 11:
					imageIndex = scriptData[address + entry++];
					frame = scriptData[address + entry++];
					width = scriptData[address + entry] & 255;
					height = scriptData[address + entry++] >> 8;
					hitWidth = width - ( width >> 2);
					speed = scriptData[address + entry] & 255;
					stepSize = scriptData[address + entry++] >> 8;
					entry += 3;
					duration = scriptData[address + entry];
					scriptOffset = 8;
					posX = GameScreen.rowStates[0];
					// The tail adds 15 to the sum of rowStates[1] and rowStates[2].
					posY = GameScreen.rowStates[1] + GameScreen.rowStates[2] - 6 + 21;
					return;

				case 13:
					width = scriptData[address + entry++];
					height = scriptData[address + entry++];
					speed = scriptData[address + entry++];
					velX = ( facing == 0 ? speed : -speed );
					entry++;
					target = GameScreen.toUnsignedShort( scriptData[address + entry++] );
					target |= GameScreen.toUnsignedShort( scriptData[address + entry] ) << 16;
					return;

				case 14:
					imageIndex = scriptData[address + entry++];
					frame = scriptData[address + entry++];
					width = scriptData[address + entry] & 255;
					height = scriptData[address + entry++] >> 8;
					hitWidth = width - ( width >> 2);
					speed = scriptData[address + entry] & 255;
					stepSize = scriptData[address + entry++] >> 8;
					// Always moves left, whatever facing is.
					velX = -speed;
					target = scriptData[address + entry++];
					entry++;
					frameRow = scriptData[address + entry++];
					// frameRow acts as a flag here: 0 places the actor past the right edge and
					// spawns the next two records one row above and one row below it; otherwise
					// both entries are skipped. update never calls advanceScript for type 14, so
					// the flag survives for draw.
					if ( frameRow == 0 ) {
						posX = GameScreen.cameraX + GameCanvas.screenWidth + width;
						GameScreen.spawnObject( scriptData[address + entry++], posX, posY - GameScreen.rowHeight, facing, 0 );
						GameScreen.spawnObject( scriptData[address + entry++], posX, posY + GameScreen.rowHeight, facing, 0 );
					} else {
						entry += 2;
					}
					hp = scriptData[address + entry];
					return;

				case 15:
					// target takes the next image slot and counter the initialState, which then
					// lays the actor out along x.
					target = cycle;
					cycle = cycle + 1 & 3;
					counter = state;
					state = 0;
					// With screenWidth 176 and counter 2, posX is 209 * 2 + 88 = 506.
					posX = (GameCanvas.screenWidth + 33) * counter + (GameCanvas.screenWidth >> 1);
					GameScreen.targetObject = index;
					return;

				case 16:
					state = 0;
					width = scriptData[address + entry] & 255;
					// Reads one packed short without advancing entry; posY moves down by half of
					// height + 6, so a height of 40 adds 23.
					height = scriptData[address + entry] >> 8;
					posY += ((height + 6) >> 1);
					meterFill = 0;
					speed = 1;
					// limit records the side: 0 in the left half of the screen, 1 in the right;
					// update takes key 2 for side 0 and key 5 for side 1.
					limit = ( posX < GameCanvas.screenWidth >> 1 ? 0 : 1 );
					return;

				case 17:
					imageIndex = scriptData[address + entry++];
					frame = scriptData[address + entry++];
					width = scriptData[address + entry] & 255;
					height = scriptData[address + entry++] >> 8;
					entry++;
					break;

				default:
					// Types without a case keep only the common fields set above.
					return;
			}

			duration = scriptData[address + entry];
			scriptOffset = 7;
		}
	}

	/**
	 * Copies every field except index, which stays tied to the array position.
	 */
	public final void copyFrom( Actor src ) {
		type = src.type;
		slot = src.slot;
		state = src.state;
		flags = src.flags;
		scriptPos = src.scriptPos;
		imageIndex = src.imageIndex;
		frame = src.frame;
		posX = src.posX;
		posY = src.posY;
		velX = src.velX;
		stepY = src.stepY;
		mode = src.mode;
		speed = src.speed;
		stepSize = src.stepSize;
		width = src.width;
		height = src.height;
		hitWidth = src.hitWidth;
		frameRow = src.frameRow;
		timer = src.timer;
		duration = src.duration;
		scriptOffset = src.scriptOffset;
		facing = src.facing;
		target = src.target;
		counter = src.counter;
		limit = src.limit;
		meterFill = src.meterFill;
		delay = src.delay;
		pendingDamage = src.pendingDamage;
		hp = src.hp;
		range = src.range;
	}

	public static void loadData() {
		// The stream order matters: first the count of shorts to read, then the table length, then
		// the data itself.
		short dataLen = GameScreen.readShort();
		tableLength = GameScreen.readShort();
		scriptData = GameScreen.reader.readShorts( dataLen );
	}

	/**
	 * Returns 0 for no overlap, otherwise the signed x distance from the other actor, with 1 in
	 * place of 0 so that a hit at the same x still counts.
	 */
	private int overlapWith( int actorIndex) {
		Actor other = GameScreen.objects[actorIndex];
		int output = 0;
		// Vertical spans run from posY to posY + range; with both ranges 0 the two actors must
		// have exactly the same posY.
		if ( posY <= other.posY + other.range && posY + range >= other.posY ) {
			int dx = posX - other.posX;
			int distance = dx;
			if ( distance < 0 ) {
				distance = -distance;
			}
			// The shift applies to the sum, so the limit is the mean hitWidth: with 18 and 18, a
			// distance of 17 overlaps and 18 does not.
			if ( distance < hitWidth + other.hitWidth >> 1) {
				output = dx;
				if ( dx == 0 ) {
					output = 1;
				}
			}
		}
		return output;
	}

	/**
	 * Skips itself, the actor whose index is held in counter and every actor of aType. Returns the
	 * first remaining overlap, or -1.
	 */
	private int findOverlap( int aType) {
		for ( int i = 0; i < GameScreen.objectCount; i++ ) {
			if ( i != index && i != counter && aType != GameScreen.objects[i].type && overlapWith( i) != 0 ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only a type-4 contact has an effect: state 9 when loseLives(1) returns false, otherwise state
	 * 5.
	 */
	private void reactTo( Actor other ) {
		switch ( other.type ) {
			case 4:
				if ( !GameScreen.loseLives(1) ) {
					state = 9;
				} else {
					state = 5;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Dispatches on type; most branches call advanceScript after changing state, so a script set
	 * this tick shows at once. The blink step at the end runs for every type.
	 */
	public final int update() {
		int returnVal = 0;
		int address;
		int key;
		boolean again;
		switch ( type ) {
			case 0:
			case 18:
				switch ( state ) {
					case 1:
						// States 1 and 2 start scripts at offsets GameScreen supplies and wait in
						// state 3 until the frame value 127 appears.
						setScript( GameScreen.spawnDx );
						state = 3;
						break;

					case 2:
						setScript( GameScreen.spawnDy );
						state = 3;
						break;

					case 3:
						address = readData( scriptPos );
						if ( 127 == scriptData[address + scriptOffset] ) {
							returnVal = -1;
						}
						break;

					case 4:
						// limit is how many steps of the sequence are played; each later success
						// adds backColor to it.
						limit = GameScreen.backColor;
						state = 0;
						setScript( 13 );
						break;

					case 5:
						target = 0;
						counter = 0;
						state++;
						// falls through
					case 6:
						// State 6 plays the sequence: target counts down each step's length, and
						// the last 3 ticks switch to script 13.
						if ( target-- > 0 ) {
							if ( 3 >= target ) {
								setScript( 13 );
							}
						} else if ( counter < limit ) {
							// A step byte holds its length in the low 5 bits and its kind above
							// them; 0x45 gives target 5 + 3 = 8 and script 7 + 2 * 2 = 11.
							byte step = GameScreen.scriptBytes[GameScreen.counter + counter];
							target = (step & 31) + 3;
							setScript( 7 + (step >> 5) * 2 );
							counter++;
						} else {
							limit += GameScreen.backColor;
							GameScreen.pushScriptState( 1 );
							setScript( 13 );
							state = 0;
						}
						break;

					case 7:
						limit = GameScreen.backColor;
						setScript( 13 );
						state = 0;
						break;

					case 8:
						target = 0;
						counter = 0;
						state++;
						// falls through
					case 9:
						key = GameCanvas.getHeldKey();
						if ( -1 != key ) {
							// Keys 9, 2 and 49 give modes 0, 1 and 2 and scripts 7, 9 and 11, the
							// same scripts the playback picks for step kinds 0, 1 and 2.
							switch ( key ) {
								case 2:
									GameScreen.lastKey = key;
									target = 0;
									mode = 1;
									setScript( 9 );
									state = 10;
									break;

								case 9:
									GameScreen.lastKey = key;
									target = 0;
									mode = 0;
									setScript( 7 );
									state = 10;
									break;

								case 49:
									GameScreen.lastKey = key;
									target = 0;
									mode = 2;
									setScript( 11 );
									state = 10;
									break;

								default:
									break;
							}
						} else if ( 10 <= ++target ) {
							state = 11;
						}
						break;

					case 10: {
						byte step = GameScreen.scriptBytes[GameScreen.counter + counter];
						// target counts the ticks the key stays held and is judged when the held
						// key changes: for a step of length 6, a release after 3 to 9 ticks of
						// matching kind is accepted, and exactly 6 adds 7 more points.
						if ( GameScreen.lastKey != GameCanvas.getHeldKey() ) {
							int diff = (step & 31) - target;
							if ( diff < 0 ) {
								diff = -diff;
							}

							if ( step >> 5 == mode && diff <= 3 ) {
								counter++;
								// velX keeps the best count reached, so the record's entry 4
								// points are paid only for new progress.
								if ( counter > velX ) {
									GameScreen.score += scriptData[readData( scriptPos ) + 4];
									if ( diff == 0 ) {
										GameScreen.score += 7;
									}
									velX = counter;
								}

								if ( counter < limit ) {
									target = 0;
									state = 9;
									setScript( 13 );
								} else {
									// After the whole sequence, state 13 waits 10 ticks before
									// extending it; objects[1] gets script 20.
									setScript( 13 );
									target = 10;
									state = 13;
									velX = 0;
									GameScreen.objects[1].setScript( 20 );
								}
							} else {
								state = 11;
							}
						} else if ( ++target > (step & 31) + 3 ) {
							state = 11;
						}
						break;
					}

					case 11:
						setScript( 15 );
						// When loseLives returns false, pushScriptState(0) runs and the actor
						// idles; otherwise it waits 10 ticks, then objects[1].limit drops by
						// backColor and the sequence plays again.
						if ( !GameScreen.loseLives(1) ) {
							GameScreen.pushScriptState( 0 );
							state = 0;
							break;
						}
						target = 10;
						state++;
						// falls through
					case 12:
						if ( --target <= 0 ) {
							GameScreen.loopCount++;
							GameScreen.objects[1].limit -= GameScreen.backColor;
							GameScreen.pushScriptState( 1 );
							setScript( 13 );
							state = 0;
						}
						break;

					case 13:
						if ( --target <= 0 ) {
							limit += GameScreen.backColor;
							GameScreen.pushScriptState( 1 );
							setScript( 13 );
							state = 0;
						}
						break;

					case 14:
						// With speed 3, duration becomes 6, so each frame of script 9 lasts 7
						// calls.
						duration = speed << 1;
						setScript( 9 );
						state++;
						// falls through
					case 15:
						address = readData( scriptPos );
						// A 127 frame value means no key 8 came in time; otherwise the state waits
						// for key 8 and gives objects[0] script 15.
						if ( 127 == scriptData[address + scriptOffset] ) {
							GameScreen.loseLives(1);
							GameScreen.showLabel(0);
							GameScreen.objects[0].setScript( 18 );
						} else {
							if ( GameCanvas.getLastKey() != 8 ) {
								break;
							}
							GameScreen.objects[0].setScript( 15 );
						}
						setScript( 7 );
						state = 0;
						break;

					default:
						break;
				}
				
				advanceScript();
				break;

			case 1: 
				// address points at this actor's record; entry 7 is read as the blink delay after
				// a hit.
				address = readData( scriptPos );
				key = GameCanvas.getHeldKey();
				counter++;
				do {
					again = false;
					switch ( state ) {
						case 0:
							// Lanes run from rowBaseY to rowCount-1 tracks below it. Setting
							// again lets the first step happen this tick.
							if ( 1 == key && posY > GameScreen.rowBaseY ) {
								target = posY - GameScreen.rowHeight;
								stepY = -stepSize;
								state = 2;
								again = true;
							} else if ( 6 == key && posY < GameScreen.rowBaseY + GameScreen.rowHeight * (GameScreen.rowCount - 1) ) {
								target = posY + GameScreen.rowHeight;
								stepY = stepSize;
								state = 3;
								again = true;
							} else if ( 8 == key && 2 == (flags & 2) && counter > 0 ) {
								// The shot starts 7 pixels ahead at the same y; spawnObject
								// reports -1 when no actor was made.
								int actor = GameScreen.spawnObject( 1, posX + 7, posY, 0, 1 );
								if ( -1 != actor ) {
									// The shot keeps the shooter's index in counter, and
									// findOverlap skips that index.
									GameScreen.objects[actor].counter = index;
								}
								counter = 0;
								posX += velX;
							} else {
								posX += velX;
							}
	
							break;
	
						case 2:
							// Moves stepY per tick and snaps to target once past it, so with
							// rowHeight 16 and stepSize 5 the move ends after 4 ticks exactly on
							// the lane.
							posY += stepY;
							if ( posY <= target ) {
								posY = target;
								state = 0;
							}
	
							posX += velX;
							break;
	
						case 3:
							posY += stepY;
							if ( posY >= target ) {
								posY = target;
								state = 0;
							}
	
							posX += velX;
							break;
	
						case 5:
							// The first tick after startHit applies the last velX, stops, pushes
							// script state 2, and applies the stored damage; a false loseLives
							// leaves the actor in state 9, which has no case here.
							if ( velX != 0 ) {
								posX += velX;
								velX = 0;
								target = limit;
								GameScreen.pushScriptState( 2 );
								setScript( 15 );
								if ( !GameScreen.loseLives( pendingDamage) ) {
									state = 9;
								}
	
								// Cleared so the next startHit begins with only its own damage.
								pendingDamage = 0;
							} else if ( target-- <= 0 ) {
								velX = speed;
								state = 0;
								delay = scriptData[address + 7];
								GameScreen.popScriptState();
								setScript( 10 );
							}
	
							break;

						default:
							break;
					}
				} while ( again );
	
				advanceScript();
				break;

			case 2: {
				address = readData( scriptPos );
				boolean hit = false;
				boolean dying = false;

				switch ( state ) {
					case 0:
						// Contact only counts if objects[0] accepts startHit with record entry 7
						// as damage; in that case this actor takes 1 damage too and does not move
						// that tick.
						if ( overlapWith( 0 ) != 0 && GameScreen.objects[0].startHit( scriptData[address + 7] ) ) {
							hit = true;
						} else {
							posX += velX;
						}
						break;

					case 4:
						dying = true;
						break;

					// State 5 comes from startHit, as when a type-13 beam strikes.
					case 5:
						hit = true;
						break;

					default:
						break;
				}

				if ( hit ) {
					// takeDamage also sets the blink delay, and removal below waits until that
					// delay reaches 0, so a dying actor blinks first.
					if ( takeDamage(1) ) {
						state = 0;
					} else {
						dying = true;
					}
				}

				if ( dying && delay == 0 ) {
					// Record entry 9 is the score; on level 9 a record-8 object is spawned below
					// the actor.
					GameScreen.score += scriptData[address + 9];
					if ( 9 == GameScreen.levelIndex ) {
						GameScreen.spawnObject( 8, posX, posY + (8 + this.getOffsetY()), 0, 1 );
					}

					returnVal = -1;
				}

				// Removed once its right half has scrolled past the left edge of the view.
				if ( posX + (width >> 1) < GameScreen.cameraX ) {
					returnVal = -1;
				}
				
				advanceScript();
				break;
			}

			case 3:
				do {
					again = false;
					switch ( state ) {
						case 0:
							// On contact record entry 4 is added to the score, and again lets
							// state 1 move the actor 16 pixels right in the same tick; it is
							// removed once past the right edge.
							if ( overlapWith( 0 ) != 0 ) {
								GameScreen.score += target;
								state = 1;
								again = true;
							}
							if ( posX + (width >> 1) < GameScreen.cameraX ) {
								returnVal = -1;
							}
	
							break;

						case 1:
							posX += 16;
							if ( posX - (width >> 1) > GameScreen.cameraX + GameCanvas.screenWidth ) {
								returnVal = -1;
							}
	
							break;

						default:
							break;
					}
				} while ( again );
	
				advanceScript();
				break;
	
			case 4:
				do {
					again = false;
					switch ( state ) {
						case 0:
							// Contact hands itself to objects[0].reactTo and then pauses in state
							// 5 for limit + 1 ticks.
							if ( overlapWith( 0 ) != 0 ) {
								GameScreen.objects[0].reactTo( this );
								state = 5;
								again = true;
							} else {
								// Every counter ticks the actor steps one row toward objects[0]'s
								// y, then draws a new delay.
								if ( --counter <= 0 ) {
									if ( GameScreen.objects[0].posY < posY ) {
										target = posY - GameScreen.rowHeight;
										stepY = -stepSize;
										state = 2;
										again = true;
									} else if ( GameScreen.objects[0].posY > posY ) {
										target = posY + GameScreen.rowHeight;
										stepY = stepSize;
										state = 3;
										again = true;
									}
	
									counter = GameScreen.randomInt() % 15 + 6;
								}
							}
	
							break;
	
						case 2:
							posY += stepY;
							if ( posY <= target ) {
								posY = target;
								state = 0;
							}
	
							break;
	
						case 3:
							posY += stepY;
							if ( posY >= target ) {
								posY = target;
								state = 0;
							}
	
							break;
	
						case 5:
							if ( velX != 0 ) {
								velX = 0;
								target = limit;
								setScript( 13 );
							} else if ( target-- <= 0 ) {
								velX = speed;
								state = 0;
								setScript( 8 );
							}
							break;

						default:
							break;
					}
				} while ( again );
	
				// Applied after the state machine, so the zero velX of a pause also stops x
				// movement.
				posX += velX;
				advanceScript();
				break;
	
			case 5:
				switch ( state ) {
					case 0:
						key = GameCanvas.getLastKey();
						if ( -1 != key ) {
							// rowStates holds 7 ints per path: +1 is the origin y, +4 the key
							// for that path, and +5 and +6 the ring-buffer start and end of its
							// entries in rowBuffers. Each entry is two ints. Bit 256 of the first
							// marks the entry used, and the second shifted right by 3 is its y
							// offset.
							for ( int path = 0; path < GameScreen.rowsCount; path++ ) {
								int base = 7 * path;
								if ( key == GameScreen.rowStates[base + 4] ) {
									// The hit window spans hitRange + counter above posY and
									// counter below it, with hitRange from record entry 2 and
									// counter from record entry 5.
									short hitRange = scriptData[ readData( scriptPos ) + 2 ];
									int end = GameScreen.rowStates[base + 6];
									int index = GameScreen.rowStates[base + 5];
									int entry = path * 2 * GameScreen.ringSize + index * 2;
									int rowStart = path * 2 * GameScreen.ringSize;
									int hitEntry = 0;
									int originY = GameScreen.rowStates[base + 1];
									int minY = posY - hitRange - counter;
									int maxY = posY + counter;
									short hitSize = 0;
									int distance = 0;
									int hitAddress = -1;
									short points = -1;
									limit = 0;
	
									// The scan skips entries already marked with bit 256, stops at
									// the first unmarked one above minY, and takes the first whose
									// top, cellY - size, reaches maxY.
									while ( index != end ) {
										int cell;
										if ( ( (cell = GameScreen.rowBuffers[entry + 0] ) & 256 ) == 0 ) {
											int spriteBase = cell * GameScreen.noteFrameStride;
											short size = GameScreen.noteFrames[spriteBase + 4];
											int cellY = originY + (GameScreen.rowBuffers[entry + 1] >> 3);
											if ( cellY < minY ) {
												break;
											}
	
											if ( cellY - size <= maxY ) {
												hitSize = size;
												distance = posY - cellY;
												hitAddress = readData( scriptPos );
												hitEntry = entry;
												break;
											}
										}
	
										// Wraps the index to 0 at ringSize.
										index = index + 1 != GameScreen.ringSize ? index + 1 : 0;
										entry = rowStart + index * 2;
									}
	
									if ( -1 != hitAddress ) {
										GameScreen.rowBuffers[hitEntry + 0] |= 256;
										// With hitRange 4, a distance of 6 scores entry 8, exactly
										// 4 scores entry 10, 2 scores entry 9, -3 with size 5
										// scores entry 9, and -7 scores entry 8. Level 4 uses its
										// own set of labels.
										if ( distance >= 0 ) {
											if ( distance > hitRange ) {
												points = scriptData[ hitAddress + 8 ];
												GameScreen.showLabel( 4 == GameScreen.levelIndex ? 13 : 7);
											} else if (distance == hitRange) {
												points = scriptData[hitAddress + 10];
												GameScreen.showLabel( 4 == GameScreen.levelIndex ? 15 : 11);
											} else {
												points = scriptData[hitAddress + 9];
												GameScreen.showLabel( 4 == GameScreen.levelIndex ? 14 : 8);
											}
										} else if ( distance + hitSize >= 0 ) {
											points = scriptData[hitAddress + 9];
											GameScreen.showLabel( 4 == GameScreen.levelIndex ? 14 : 8);
										} else {
											points = scriptData[hitAddress + 8];
											GameScreen.showLabel( 4 == GameScreen.levelIndex ? 13 : 7);
										}
									}
	
									// points stays -1 when nothing was hit, and that costs a life
									// with script 29; each hit moves the script two shorts on from
									// the current offset, and past 27 it goes back to 21.
									if ( -1 < points ) {
										int next = scriptOffset + 2;
										GameScreen.score += points;
										if ( next > 27 ) {
											setScript( 21 );
										} else {
											setScript( next );
										}
									} else {
										setScript( 29 );
										GameScreen.loseLives(1);
										GameScreen.showLabel( 4 == GameScreen.levelIndex ? 12 : 6);
									}
	
									break;
								}
							}
						}
	
						// limit restarts at 0 only when a path key is pressed, so it counts ticks
						// since then; reaching record entry 16 switches to script 19.
						if ( ++limit == scriptData[ readData( scriptPos ) + 16] ) {
							setScript( 19 );
						}

						break;

					default:
						break;
				}

				advanceScript();
				break;

			case 6:
				// Outside the view getZone forces a key back toward it; with no key the last one
				// is reused, so a move keeps going until something clears lastKey.
				if ( -1 == (key = getZone() ) ) {
					key = GameScreen.lastKey;
				} else {
					GameScreen.lastKey = key;
				}
	
				do {
					again = false;
					switch ( state ) {
						case 0: {
							int step;
							if ( 1 == key ) {
								// canMove returns true when the tile is blocked or off the view,
								// so a move starts only when it returns false.
								if ( !canMove( 0, -1, 0 ) ) {
									// Speed doubles until tick passes counter, which tile 16
									// sets record entry 7 ticks ahead.
									step = counter < GameScreen.tick ? stepSize : stepSize << 1;
									stepY = -step;
									state = 1;
									// mode is the number of ticks needed to cross one tile:
									// tileHeight 16 at step 4 takes 4 ticks, and at the doubled
									// step 8 takes 2.
									mode = GameScreen.layers[0].tileHeight / step;
									setScript( 11 );
									again = true;
								}
							} else if ( 6 == key ) {
								if ( !canMove( 0, 1, 0 ) ) {
									step = counter < GameScreen.tick ? stepSize : stepSize << 1;
									stepY = step;
									state = 1;
									mode = GameScreen.layers[0].tileHeight / step;
									setScript( 11 );
									again = true;
								}
							} else if ( 5 == key ) {
								if ( !canMove( 1, 0, 0 ) ) {
									step = counter < GameScreen.tick ? speed : speed << 1;
									velX = step;
									state = 1;
									mode = GameScreen.layers[0].tileWidth / step;
									setScript( 14 );
									facing = 0;
									again = true;
								}
							} else if ( 2 == key ) {
								if ( !canMove( -1, 0, 0 ) ) {
									step = counter < GameScreen.tick ? speed : speed << 1;
									velX = -step;
									state = 1;
									mode = GameScreen.layers[0].tileWidth / step;
									setScript( 14 );
									// Left moves set facing to 8192 and right moves to 0; draw
									// passes this value on when drawing.
									facing = 8192;
									again = true;
								}
							} else if (8 == key && 2 == (flags & 2)) {
								state = 8;
								setScript( 17 );
								target = 2;
								again = true;
							}
	
							break;
						}
	
						case 1:
							posX += velX;
							posY += stepY;
							if ( --mode <= 0 ) {
								stepY = 0;
								velX = 0;
								// The tile reached decides what happens next; tile 4 keeps
								// lastKey, so the actor slides on in the same direction.
								switch ( getCellValue( 0 ) ) {
									case 0:
										GameScreen.lastKey = -1;
										setScript( 19 );
										state = 0;
										break;
	
									case 2:
										GameScreen.lastKey = -1;
										GameScreen.winLevel();
										state = 7;
										break;
	
									case 4:
										state = 0;
										break;
	
									case 8:
										GameScreen.lastKey = -1;
										// A running blink makes the actor ignore the tile;
										// otherwise the camera mode is pushed and a life is taken.
										if ( delay != 0 ) {
											state = 0;
											break;
										}
	
										GameScreen.pushCameraMode( 0 );
										if ( GameScreen.loseLives(1) ) {
											// Low byte of record entry 6 gives the pause; its high
											// byte gives the blink delay afterwards, so 0x1E05
											// means 6 ticks of pause and then 30 of blinking.
											target = scriptData[ readData( scriptPos ) + 6] & 255;
											state = 5;
											break;
										}
	
										state = 9;
										break;
	
									case 16:
										counter = GameScreen.tick + scriptData[ readData( scriptPos ) + 7];
										this.setCell( 0, 1 );
										GameScreen.lastKey = -1;
										setScript( 19 );
										state = 0;
										break;
	
									case 32:
										// Tiles 32 and 64 become 1 once collected, so each pays
										// its 20 or 50 points only once.
										this.setCell( 0, 1 );
										GameScreen.score += 20;
										GameScreen.lastKey = -1;
										setScript( 19 );
										state = 0;
										break;
	
									case 64:
										this.setCell( 0, 1 );
										GameScreen.score += 50;
										GameScreen.lastKey = -1;
										setScript( 19 );
										state = 0;
										break;

									default:
										break;
								}
							}
	
							break;
	
						case 5:
							setScript( 17 );
							if ( target-- <= 0 ) {
								// popCameraMode pairs with the pushCameraMode of the tile-8 case.
								GameScreen.popCameraMode();
								setScript( 11 );
								delay = scriptData[ readData( scriptPos ) + 6] >> 8;
								state = 0;
							}
	
							break;
	
						case 8:
							GameScreen.lastKey = -1;
							if ( target-- <= 0 ) {
								setScript( 19 );
								state = 0;
								again = true;
							}
							break;

						default:
							break;
					}
				} while ( again );
	
				advanceScript();
				break;

			case 8:
				switch ( state ) {
					case 0:
						if ( 8 == GameScreen.objects[0].state ) {
							// Only an actor 0 in state 8 exactly one cell of the map away
							// horizontally or vertically, not diagonally, does damage.
							int dx = (posX - GameScreen.objects[0].posX) / GameScreen.layers[0].tileWidth;
							if ( dx < 0 ) {
								dx = -dx;
							}
	
							int dy = (posY - GameScreen.objects[0].posY) / GameScreen.layers[0].tileHeight;
							if ( dy < 0 ) {
								dy = -dy;
							}
	
							if ( 1 == dx && dy == 0 || dx == 0 && 1 == dy ) {
								// Actor 0 deals 2 while its counter is ahead of tick.
								int amount = GameScreen.objects[0].counter > GameScreen.tick ? 2 : 1;
	
								// Script 14 is set on every tick the adjacency holds.
								setScript( 14 );
	
								// A hit that leaves hp above 0 plays 5 ticks of state 5 before
								// returning to state 0; a fatal one leaves takeDamage's state 4 in
								// place.
								if ( takeDamage( amount) ) {
									counter = 4;
									state = 5;
								}
							}
						}
	
						break;
	
					case 5:
						if ( counter-- <= 0 ) {
							setScript( 9 );
							state = 0;
							break;
						}
						// falls through
					case 4:
						// Removal waits for the blink to end, then pays record entry 4 and sets
						// the tile under the actor to 1.
						if ( delay == 0 ) {
							address = readData( scriptPos );
							GameScreen.score += scriptData[address + 4];
							this.setCell( 0, 1 );
							returnVal = -1;
						}
						break;

					default:
						break;
				}
	
				advanceScript();
				break;

			case 10:
				do {
					again = false;
					switch ( state ) {
						case 0:
							// waitTimer and phase decide the motion: phase 0 with a timer at or
							// below 0 raises the actor up to 40 pixels above its home y in
							// counter, and phase 1 with a timer at or below 3 lowers it back to
							// home.
							if ( GameScreen.waitTimer <= 0 && 0 == GameScreen.phase ) {
								state = 2;
								again = true;
							} else if ( GameScreen.waitTimer <= 3 && 1 == GameScreen.phase ) {
								state = 3;
								again = true;
							}
	
							break;
	
						case 2:
							posY -= stepY;
							if ( posY < counter - 40 ) {
								posY = counter - 40;
								state = 0;
							}
	
							break;
	
						case 3:
							posY += stepY;
							if ( posY >= counter ) {
								posY = counter;
								state = 0;
							}
	
							break;

						default:
							break;
					}
				} while ( again );
	
				break;

			case 11:
				address = readData( scriptPos );
				key = GameScreen.getKey();
	
				loop: do {
					again = false;
					switch ( state ) {
						case 0:
							if ( delay == 0 ) {
								int minY = posY - 17;
								lastValue = 0;
								// Path index from x spacing: with rowStates[0] at 20 and
								// rowStates[7] at 50, a posX of 80 is path 2.
								int path = (posX - GameScreen.rowStates[0]) / (GameScreen.rowStates[7] - GameScreen.rowStates[0]);
	
								// Scans the window from 17 pixels above posY down to posY, marking
								// each unmarked entry above posY; a negative value whose
								// noteFrames entry 0 is 1 or 2 moves to the next or previous path
								// and scans again.
								while ( true ) {
									int base = 7 * path;
									int end = GameScreen.rowStates[base + 6];
									int index = GameScreen.rowStates[base + 5];
									int entry = path * 2 * GameScreen.ringSize + index * 2;
									int rowStart = path * 2 * GameScreen.ringSize;
									int originY = GameScreen.rowStates[base + 1];
									boolean switched = false;
	
									while ( index != end ) {
										int cell;
										if ( ( (cell = GameScreen.rowBuffers[entry + 0] ) & 256 ) == 0 ) {
											int cellY = originY + (GameScreen.rowBuffers[entry + 1] >> 3);
											if ( cellY < minY ) {
												break;
											}
											if ( cellY < posY ) {
												GameScreen.rowBuffers[entry + 0] |= 256;
												int spriteBase = cell * GameScreen.noteFrameStride;
												lastValue = GameScreen.noteFrames[spriteBase + 6];
												if ( lastValue < 0 ) {
													if ( delay == 0 ) {
														// negative entries may move the actor to a neighbouring path
														if ( 1 == GameScreen.noteFrames[spriteBase + 0] ) {
															switched = true;
															path++;
															break;
														}
														if ( 2 == GameScreen.noteFrames[spriteBase + 0] ) {
															switched = true;
															path--;
														}
														break;
													}
													lastValue = 0;
												}
											}
										}
	
										index = index + 1 != GameScreen.ringSize ? index + 1 : 0;
										entry = rowStart + index * 2;
									}
	
									if ( !switched ) {
										// A positive value is added to the score; a negative one
										// that did not switch paths leads to state 5 in the same
										// tick.
										if ( lastValue > 0 ) {
											GameScreen.score += lastValue;
											break;
										}
										if ( lastValue < 0 ) {
											limit = 0;
											state = 5;
											again = true;
											continue loop;
										}
										break;
									}
								}
							}
							// Key 2 or 5 moves the actor to the neighbouring path's x, limited to
							// the first and last path.
							if ( 2 == key && posX > GameScreen.rowStates[0] ) {
								target = posX - (GameScreen.rowStates[7] - GameScreen.rowStates[0]);
								velX = -speed;
								state = 2;
								setScript( 9 );
								again = true;
							} else if ( 5 == key && posX < GameScreen.rowStates[(GameScreen.rowsCount - 1) * 7 + 0] ) {
								target = posX + (GameScreen.rowStates[7] - GameScreen.rowStates[0]);
								velX = speed;
								state = 3;
								setScript( 9 );
								again = true;
							} else {
								setScript( 14 );
							}
							break;
	
						case 2:
							posX += velX;
							if ( posX <= target ) {
								posX = target;
								state = 0;
							}
	
							break;
	
						case 3:
							posX += velX;
							if ( posX >= target ) {
								posX = target;
								state = 0;
							}
	
							break;
	
						case 5:
							// Holds script 17 for record entry 5 ticks, then passes the negated
							// value to loseLives, so -2 costs 2; when that returns true a blink of
							// record entry 6 ticks follows.
							if ( limit++ < scriptData[ address + 5] ) {
								setScript( 17 );
							} else if ( GameScreen.loseLives( -lastValue ) ) {
								limit = 0;
								delay = scriptData[ address + 6];
								state = 0;
								again = true;
							} else {
								state = 9;
							}
							break;

						default:
							break;
					}
				} while ( again );
	
				advanceScript();
				break;

			case 13:
				switch ( state ) {
					// Moves each tick and is removed once its trailing edge leaves the view on the
					// side it is heading to; state 9 is set by draw after a hit.
					case 1:
						posX += velX;
						if ( velX >= 0 ? posX - (width >> 1) > GameScreen.cameraX + GameCanvas.screenWidth : posX + (width >> 1) < GameScreen.cameraX ) {
							returnVal = -1;
						}
						break;
	
					case 9:
						returnVal = -1;
						break;

					default:
						break;
				}

				break;

			case 14: {
				boolean hit = false;
				boolean dying = false;

				switch ( state ) {
					case 0:
						address = readData( scriptPos );
						// Same as type 2 except the damage comes from record entry 11 and the
						// score from entry 6, and death spawns a record-8 object at the actor's
						// position.
						if ( overlapWith( 0 ) != 0 && GameScreen.objects[0].startHit( scriptData[address + 11] ) ) {
							hit = true;
						} else {
							posX += velX;
						}
						break;

					case 4:
						dying = true;
						break;

					case 5:
						hit = true;
						break;

					default:
						break;
				}

				if ( hit ) {
					if ( takeDamage(1) ) {
						state = 0;
					} else {
						dying = true;
					}
				}

				if ( dying && delay == 0 ) {
					GameScreen.spawnObject( 8, posX, posY, 0, 1 );
					address = readData( scriptPos );
					GameScreen.score += scriptData[address + 6];
					returnVal = -1;
				}

				if ( posX + (width >> 1) < GameScreen.cameraX ) {
					returnVal = -1;
				}

				break;
			}

			case 15:
				switch ( state ) {
					case 0: {
						// Waits until the 66-pixel-wide box centred on posX enters the view, then
						// loads image 78 + counter into its slot.
						int left = posX - 33;
						if ( left < GameScreen.cameraX + GameCanvas.screenWidth && left + 66 > GameScreen.cameraX ) {
							frameImages[target] = ResourceReader.loadImage( 78 + counter);
							System.gc();
							state = 1;
						}
						break;
					}

					case 1:
						// Once a quarter of the image width past either edge of the view, the slot
						// is emptied and the actor removed.
						if (posX + (frameImages[target].getWidth() >> 2) < GameScreen.cameraX || posX - (frameImages[target].getWidth() >> 2) > GameScreen.cameraX + GameCanvas.screenWidth) {
							frameImages[target] = null;
							returnVal = -1;
						}
						break;

					default:
						break;
				}

				break;

			case 16:
				address = readData( scriptPos );
				switch ( state ) {
					case 1:
						meterFill = 0;
						state = 2;
						// falls through
					case 2:
						short margin = scriptData[address + 2];
						// meterFill grows by twice speed each tick. The meter resolves when meterFill passes
						// height - margin or the key for this side is pressed. Below 48 or above
						// height + margin is a miss; below 54 scores entry 3, below height - margin
						// entry 4, and anything else entry 5.
						meterFill += speed << 1;
						
						// With height 60 and margin 4, no key means meterFill reaches 66 and
						// misses; key presses at 50, 56 and 58 pay entries 3, 4 and 5.
						if ( ( height < meterFill - margin ) || GameCanvas.getLastKey() == (limit == 0 ? 2 : 5) ) {
							// objects[0] gets script 12 for side 0, 9 for side 1, and 18 on a
							// miss.
							int anim = limit == 0 ? 12 : 9;
							int label;
							if ( meterFill < 48 || meterFill > height + margin ) {
								anim = 18;
								GameScreen.loseLives(1);
								label = 0;
							} else if ( meterFill < 54 ) {
								GameScreen.score += scriptData[address + 3];
								label = 7;
							} else if ( meterFill < height - margin ) {
								GameScreen.score += scriptData[address + 4];
								label = 9;
							} else {
								GameScreen.score += scriptData[address + 5];
								label = 11;
							}
	
							GameScreen.showLabel( label );
							GameScreen.objects[0].setScript( anim );
							state = 0;
						}
						break;

					default:
						break;
				}
	
				break;

			case 17:
				address = readData( scriptPos );
				// Removed when the frame value at the current offset is 127.
				if ( 127 == scriptData[ address + scriptOffset] ) {
					returnVal = -1;
				}
				
				advanceScript();
				break;

			default:
				break;
		}

		// blink while the delay runs out
		if ( delay > 0 ) {
			// Bit 1 follows the low bit of delay, so delay 3 gives shown, hidden, shown; the last
			// step uses delay 1, which leaves the actor visible.
			flags &= ~1;
			flags |= delay & 1;
			--delay;
		}

		return returnVal;
	}

	/**
	 * Returns the held key unless the actor is outside the view: left of it gives 5, right gives
	 * 2, above gives 6 and below gives 1. The vertical checks run last and win.
	 */
	private int getZone() {
		int key = GameCanvas.getHeldKey();
		if ( posX < GameScreen.cameraX ) {
			key = 5;
		} else if ( posX >= GameScreen.cameraX + GameCanvas.screenWidth ) {
			key = 2;
		}

		if ( posY < GameScreen.cameraY ) {
			key = 6;
		} else if ( posY >= GameScreen.cameraY + GameCanvas.screenHeight ) {
			key = 1;
		}

		return key;
	}

	/**
	 * Tile coordinates come from integer division, so posX 50 with tileWidth 16 is column 3.
	 */
	private int getCellValue( int layer) {
		return GameScreen.getTileType( posX / GameScreen.layers[layer].tileWidth, posY / GameScreen.layers[layer].tileHeight, layer);
	}
	private void setCell( int layer, int value ) {
		GameScreen.setTile( posX / GameScreen.layers[layer].tileWidth, posY / GameScreen.layers[layer].tileHeight, layer, value );
	}

	/**
	 * Accepted only when not blinking and not in state 4, 5 or 9. damage is what type 1
	 * applies in state 5.
	 */
	private boolean startHit( int damage ) {
		if ( delay == 0 && state != 9 && state != 5 && state != 4 ) {
			state = 5;
			pendingDamage = damage;
			return true;
		} 

		return false;
	}

	/**
	 * The range test uses the target's pixel position, but isBlocked gets the current tile plus dx
	 * and dy.
	 */
	private boolean canMove( int dx, int dy, int layer) {
		boolean blocked;
		int targetX = posX + dx * GameScreen.layers[layer].tileWidth;
		int targetY = posY + dy * GameScreen.layers[layer].tileHeight;
		if ( targetX >= GameScreen.cameraX && targetX < GameScreen.cameraX + GameCanvas.screenWidth && targetY >= GameScreen.cameraY && targetY < GameScreen.cameraY + GameCanvas.screenHeight ) {
			blocked = GameScreen.isBlocked( posX / GameScreen.layers[layer].tileWidth + dx, posY / GameScreen.layers[layer].tileHeight + dy, layer);
		} else {
			blocked = true;
		}

		return blocked;
	}

	/**
	 * Per-image, per-frameRow drawing offsets supplied by GameScreen.
	 */
	private int getOffsetX() {
		return GameScreen.getOffsetX( imageIndex, frameRow );
	}

	private int getOffsetY() {
		return GameScreen.getOffsetY( imageIndex, frameRow );
	}

	/**
	 * Returns false only on the hit that brings hp to 0 or below, which also clamps hp to 0 and
	 * sets state 4; hp 3 takes 2 and returns true, and the next 2 returns false. When hp is
	 * already 0 nothing changes and true is returned.
	 */
	private boolean takeDamage( int amount) {
		if ( hp > 0 ) {
			hp -= amount;
			// Every damaging hit starts a blink of target ticks.
			delay = target;
			if ( hp <= 0 ) {
				state = 4;
				hp = 0;
				return false;
			}
		}

		return true;
	}

	public final void draw( Graphics graphics, int scrollX, int scrollY ) {
		// Only drawn while flags bit 1 is set, so a blinking actor skips every other frame.
		if ( ( flags & 1 ) == 1 ) {
			int address = readData( scriptPos );

			switch ( type ) {
				case 5:
					// Draws record entry 2 lines upward in colour target, each as long as entry 1,
					// then the image at record entries 11 and 12.
					for ( int line = 0; line < scriptData[ address + 2]; line++ ) {
						graphics.setColor( target );
						graphics.drawLine( posX - scrollX, posY - scrollY - line, posX + scriptData[ address + 1] - scrollX, posY - scrollY - line );
					}
					
					GameScreen.drawImageClipped( graphics, GameScreen.images[imageIndex], scriptData[address + 11] - scrollX - 4, scriptData[address + 12] - scrollY, frame + frameRow * this.width, 0, this.width, height, facing );
					break;

				case 10:
					// Clips to a 101 x 112 box near the home position in target and counter, draws
					// layer limit shifted by the actor's offset, then restores the full-screen
					// clip.
					graphics.setClip( target - 8 - scrollX, counter - scrollY + 16, 101, 112 );
					GameScreen.layers[limit].draw( graphics, scrollX - posX, scrollY - posY );
					graphics.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
					break;

				case 11: {
					int drawY = posY - scrollY + this.getOffsetY();
					GameScreen.drawImageClipped( graphics, GameScreen.images[imageIndex], posX - scrollX + ( facing == 0 ? this.getOffsetX() : -(this.width + this.getOffsetX()) ), drawY, frame + frameRow * this.width, 0, this.width, height, facing );
					break;
				}

				case 13: {
					int length = this.width;
					// The beam's hit test runs here rather than in update, so it only hits while
					// drawn; a hit shortens the beam to the distance to the struck actor.
					int other = findOverlap( 13 );
					if ( -1 < other && GameScreen.objects[other].startHit(1) ) {
						state = 9;
						length = GameScreen.objects[other].posX - posX;
						if ( length < 0 ) {
							length = -length;
						}
					}

					for ( int line = 0; line < height; line++ ) {
						graphics.setColor( target );
						graphics.drawLine( posX - scrollX, posY - scrollY - line - 1, posX + length - scrollX, posY - scrollY - line - 1 );
					}

					break;
				}

				case 14:
					if ( frameRow == 0 ) {
						// The 6 x 6 extra frame, alternating with the tick, is drawn only for the
						// flagged variant set up in init.
						GameScreen.drawImageClipped( graphics, GameScreen.images[imageIndex], posX - scrollX + 20, posY - scrollY - 7, (GameScreen.tick & 1) * 6, 0, 6, 6, facing );
					}

					GameScreen.drawImageClipped( graphics, GameScreen.images[imageIndex], posX - scrollX + ( facing == 0 ? this.getOffsetX() : -(this.width + this.getOffsetX()) ), posY - scrollY + this.getOffsetY(), frame, 0, this.width, height, facing );
					break;

				case 15:
					if ( 1 == state ) {
						// The image is centred on posX and sits above posY, with a one-pixel black
						// frame; setColor ignores the top byte, so -16777216 is black.
						GameScreen.drawImageClipped( graphics, frameImages[target], posX - scrollX - (frameImages[target].getWidth() >> 1), posY - scrollY - frameImages[target].getHeight(), 0, 0, frameImages[target].getWidth(), frameImages[target].getHeight(), 0 );
						graphics.setColor( -16777216 );
						graphics.drawRect( posX - scrollX - (frameImages[target].getWidth() >> 1) - 1, posY - scrollY - frameImages[target].getHeight() - 1, frameImages[target].getWidth() + 1, frameImages[target].getHeight() + 1 );
						GameScreen.drawImageClipped( graphics, GameScreen.digitImage, posX - scrollX - 24 + 2, posY - scrollY - 7, 67, 0, GameScreen.digitImage.getWidth() - 67, 11, 0 );
						GameScreen.drawNumber( graphics, GameScreen.getLevelScore(counter), 5, posX - scrollX + 1, posY - scrollY - 7 );
					}

					break;

				case 16: {
					// The fill is capped at height + 6, the full box; the red line marks height,
					// the point meterFill is judged against.
					int fill = height + 6 >= meterFill ? meterFill : height + 6;

					graphics.setColor( -16777216 );
					graphics.clipRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
					graphics.fillRect( posX - 1, posY - height - 1 - 6, this.width + 2, height + 2 + 6 );
					graphics.setColor( -1 );
					graphics.drawRect( posX - 2, posY - height - 2 - 6, this.width + 3, height + 3 + 6 );
					graphics.fillRect( posX, posY - fill, this.width, fill );
					graphics.setColor( 255, 0, 0 );
					graphics.drawLine( posX - 2, posY - height - 1, posX + this.width + 1, posY - height - 1 );
					break;
				}

				case 18: {
					// cell picks the drawOffsets pair for the 24 x 24 image 2 drawn behind the
					// actor.
					int cell = frame / this.width + frameRow;
					int offsetX = drawOffsets[cell << 1];
					int offsetY = drawOffsets[(cell << 1) + 1];
					GameScreen.drawImageClipped( graphics, GameScreen.images[2], posX - scrollX + offsetX, posY - scrollY + offsetY, 0, 0, 24, 24, facing );
					GameScreen.drawImageClipped( graphics, GameScreen.images[imageIndex], posX - scrollX + ( facing == 0 ? this.getOffsetX() : -(this.width + this.getOffsetX()) ), posY - scrollY + this.getOffsetY(), frame + frameRow * this.width, 0, this.width, height, facing );
					break;
				}

				default:
					// Source x is frame + frameRow * width, so frame 0, width 24 and frameRow 2
					// read from x 48; for a non-zero facing the offset is mirrored to -(width +
					// offsetX).
					GameScreen.drawImageClipped( graphics, GameScreen.images[imageIndex], posX - scrollX + ( facing == 0 ? this.getOffsetX() : -(this.width + this.getOffsetX()) ), posY - scrollY + this.getOffsetY(), frame + frameRow * this.width, 0, this.width, height, facing );
					break;
			}

		}
	}
}
