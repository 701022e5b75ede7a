/*
 * Loads and runs the game's mini-game levels, and draws the splash, result and game-over screens
 * around them. A level loads one step per call to loadLevel: the header, sprites, maps, frame
 * offsets, actor data, HUD layout and camera setup, and then a step for its game type. Once
 * loaded, updateLevel calls the game type's update each frame, which moves the level's state
 * machine, actors and camera and then draws the map, actors and HUD. Every field is static, so the
 * actor pool, maps, camera, timers and level script are shared by all of these methods. Scores and
 * energy go into the canvas's bit store, and the level-select state uses a loaded level as its
 * backdrop and offers a text-message unlock.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Although its fields are static, the level entry points (loadLevel, updateLevel, unloadLevel,
 * initState, updateState, releaseState) are instance methods, so the canvas drives everything
 * through the single instance it builds.
 */
public final class GameEngine {
    /**
     * Points for the current level. loadLevel zeroes it, each game type adds to it, and drawResult
     * passes it to saveBest for the current level's slot.
     */
    public static int score;
    /**
     * Selected level, kept between 0 and 9 by the select screen. It picks the title texts[18 +
     * level] and the score slot. Levels 4, 10 and 11 also get special drawing or animation.
     */
    public static int level;
    /**
     * Bit cursor into bitData for readBits. Bit 0 is the most significant bit of byte 0.
     */
    public static int bitPos;
    public static byte[] bitData;
    /**
     * Shared string table, used by index. Entries 0 and 1 head the level-select screen, 2 to 17
     * are copied into the per-level HUD messages, 18 + level is a level title, and 31 is the pause
     * label.
     */
    public static String[] texts = {"\u9009\u62e9", "\u5267\u60c5", "\u7cdf\u7cd5\uff01", "\u7b28\u86cb\uff01",
            "\u50bb\u74dc\uff01", "\u5e9f\u7269\uff01", "\u9a97\u5b50\uff01", "\u6df7\u86cb\uff01",
            "\u8be5\u6b7b\uff01", "\u9177\uff01", "\u4e0d\u9519\uff01", "\u5f88\u597d\uff01",
            "\u505a\u7684\u597d\uff01", "\u6253\u4f60\uff01", "\u4e0d\u5bf9\uff01", "\u52a0\u6cb9\uff01",
            "\u4e0d\u9519\uff01", "\u5f88\u597d\uff01", "\u80af\u5c3c\u907f\u5f00\u725b", "\u81ed\u6c34\u5858",
            "\u4f8f\u5112", "\u543b\u5973\u5b69 ", "\u8df3\u821e", "\u4e0b\u96ea", "\u998b\u9b3c\u9a6c\u6587",
            "\u827e\u514b\u7684\u5c3f\u5e03", "\u7279\u91cc\u65af\u548c\u83f2\u5229\u666e", "\u9a6c\u5361\u62c9", "",
            "", "", "\u6682\u505c", "\u6210\u7ee9", "\u4e0d\u9519\uff01", "\u65f6\u95f4", "\u786e\u5b9a",
            "\u53d6\u6d88", "\u786e\u5b9a", "\u9000\u51fa", "\u9009\u62e9", "\u8fd4\u56de"};
    /**
     * Owning canvas, set by the constructor. This class reaches the canvas's input, save bits and
     * screen size through its static members.
     */
    public static SouthParkCanvas canvas;
    /**
     * Frame counter for the splash, result and game-over screens. drawLogo advances it itself.
     * drawResult and drawGameOver only compare it with 30 and 40, and key action 8 jumps it
     * straight to those values.
     */
    public static int splashTimer;
    /**
     * Image of whichever full-screen picture is showing. On level 4 the lane game also uses it as
     * a tiled background, so it belongs to whichever init or load step set it last.
     */
    public static Image splashImage;
    public static Image groundImage;
    /**
     * Remaining energy. A new game starts it at 15, it is saved on every loss, and reaching 0
     * fails the level through loseEnergy.
     */
    public static int energy;
    /**
     * Level countdown in frames. The HUD shows timeLeft >> 3 as seconds, so eight frames make one
     * displayed second. A negative value means the level has no clock, and the HUD then hides it.
     */
    public static int timeLeft;
    /**
     * Set once loadLevel has read a level header, and cleared by unloadLevel. It keeps later
     * loadLevel calls from reading the header again.
     */
    public static boolean levelLoaded = false;
    /**
     * 0 or 1. updatePause flips it with XOR, and updateLevel skips all game work while it is 1.
     */
    public static int paused = 0;
    /**
     * Cleared while the select screen runs its backdrop level, so the pause keys do nothing there.
     */
    public static boolean pauseAllowed = true;
    public static String[] menuTexts;
    /**
     * Picks the load, update and unload methods: 0 slots, 1 scrolling rows, 2 lanes, 3 tile grid,
     * 4 two-colour field, 6 map scene. Any other value finishes loading with nothing more and
     * updates nothing.
     */
    public static int gameType;
    /**
     * Per-level phase. 0 is play. 1 is an open answer window in the slot game. 2 is won and counts
     * down to result 11. 3 is failed and reports result 12. The level script can also set it
     * directly.
     */
    public static int state;
    /**
     * Open level resource. Every load step reads its fields in the exact stored order, so adding
     * or skipping a read shifts every later field. The final step of each game type sets it to
     * null.
     */
    public static PakReader reader;
    /**
     * Load phase: 0 sprites, 1 maps, 2 frame offsets, 3 actor data, 4 HUD, 5 camera, and 6 or more
     * for the game type's own data.
     */
    public static int loadStep;
    /**
     * Top-left of the view in map pixels. The draw calls subtract it from world positions.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Sprite sheets of the level, indexed by their order in the level header rather than by
     * resource id.
     */
    public static Image[] sprites;
    public static int spriteCount;
    public static TileMap[] maps;
    public static int mapCount;
    /**
     * Position within the sprite or map list during load steps 0 and 1. It is reset whenever a
     * step finishes.
     */
    public static int loadIndex;
    /**
     * Actor pool. actors[0 .. actorCount-1] are live, and the objects are reused, never
     * reallocated, until the level unloads.
     */
    public static Actor[] actors;
    public static int actorCount;
    public static int maxActors;
    /**
     * Event list used by the slot and lane games, with eventIndex as the next record to run. The
     * record layout differs per game type.
     */
    public static int eventCount;
    public static int eventIndex;
    public static byte[] events;
    /**
     * Signed byte table. For each sprite, the byte at frameOffsets[sprite] gives where that
     * sprite's (x, y) pairs start, one pair per frame.
     */
    public static byte[] frameOffsets;
    /**
     * Frame countdown reused by each state. It times the delays and windows of the slot game, the
     * gaps between lane events, and the pause before a win or loss is reported.
     */
    public static int timer;
    /**
     * In the slot game, the number of frames since the answer window opened. The field game keeps
     * its ground colour here instead, and script command 15 can overwrite it.
     */
    public static int counter;
    /**
     * 24-bit RGB sky colour of the field game. Script command 16 can replace it with a single
     * signed byte.
     */
    public static int skyColor;
    /**
     * True while the slot game waits for an answer. It is cleared after the first slot key so that
     * each window takes one answer.
     */
    public static boolean acceptInput;
    /**
     * When non-zero, getKey returns forcedKey instead of real input. Both are set by script
     * commands 5, 6 and 7.
     */
    public static int forcedKeyMode = 0;
    public static int forcedKey = -1;
    public static int lastTarget = -1;
    /**
     * Counts unpaused level frames. The lane game uses it for background scrolling and to flip a
     * note every other frame.
     */
    public static int frameCount = 0;
    /**
     * Slot-game pointer under slot 0. pointerOffset raises it 4 pixels per frame until it is 16
     * pixels up, and a hit hides it until the window ends.
     */
    public static boolean showPointer = true;
    public static int pointerOffset;
    /**
     * Anchors for the two HUD layouts, each a screen percentage plus a pixel adjustment. hudX and
     * hudY are the current position, which slides toward them.
     */
    public static int hudX0;
    public static int hudY0;
    public static int hudX1;
    public static int hudY1;
    public static int hudX;
    public static int hudY;
    /**
     * The face frames lie side by side in sprite faceSprite, starting at x = faceFrameX, each
     * faceWidth by faceHeight pixels.
     */
    public static int faceSprite;
    public static int faceFrameX;
    /**
     * 0 is the column layout and 1 the bar layout. Any value of 2 or more hides the whole HUD.
     */
    public static int hudLayout;
    public static int labelOffsetX;
    public static int labelOffsetY;
    public static int scoreOffsetX;
    public static int scoreOffsetY;
    /**
     * Vertical bounce of the heart and energy digits after damage. It starts at 4 and drawHud
     * damps it each frame.
     */
    public static int energyShake;
    public static int heartOffsetX;
    public static int heartOffsetY;
    public static int energyOffsetX;
    public static int energyOffsetY;
    public static int faceOffsetX;
    public static int faceOffsetY;
    public static int clockOffsetX;
    public static int clockOffsetY;
    public static int timeOffsetX;
    public static int timeOffsetY;
    /**
     * Face frame indexes played one per HUD frame. A negative entry is a backward jump, not a
     * frame.
     */
    public static byte[] faceAnim;
    /**
     * Current index into faceAnim, or -1 when no face is drawn.
     */
    public static int faceAnimPos;
    public static int faceWidth;
    public static int faceHeight;
    /**
     * Start positions in faceAnim after a good or a bad answer. Both are -1 when the level has no
     * face animation.
     */
    public static int faceAnimGood;
    public static int faceAnimBad;
    public static Image hudIcons;
    public static Image digitsImage;
    /**
     * Per-level copy of texts[2..17]. messageIndex picks the one drawn near (messageX, messageY),
     * or -1 for none.
     */
    public static String[] messages;
    public static int messageX;
    public static int messageY;
    public static int messageIndex;
    /**
     * Frames the current message stays up, set to 5 by showMessage.
     */
    public static int messageTimer;
    /**
     * 0 leaves the camera alone, 1 fixed point, 2 eased horizontal follow of an actor, 3 centre on
     * an actor, 4 follow the camera path.
     */
    public static int cameraMode;
    /**
     * Holds one mode only, so a second push loses the first saved mode.
     */
    public static int savedCameraMode;
    /**
     * Index into actors of the actor followed in modes 2 and 3.
     */
    public static int cameraTarget;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * Camera point for modes 1 and 4. Mode 4 keeps it in quarter pixels, so it shifts right by 2
     * before use.
     */
    public static int cameraPosX;
    public static int cameraPosY;
    public static int cameraStepX;
    public static int cameraStepY;
    /**
     * Path-mode movement: per-frame step in quarter pixels, speed, and distance covered in the
     * current segment.
     */
    public static int cameraSpeed;
    public static int cameraDistance;
    /**
     * Length in tiles of the current path segment.
     */
    public static int segmentLength;
    public static int pathIndex;
    /**
     * Last easing step of mode 2. The select screen ignores input while its size is 32 or more.
     */
    public static int scrollDelta;
    /**
     * Path steps, one short each: bits 0-4 speed, bits 5-6 direction, and the bits from 8 up the
     * segment length in tiles.
     */
    public static short[] cameraPath;
    /**
     * Scroll-game rows: rowBaseY is the y of row 0, each row is rowHeight pixels tall, and there
     * are rowCount rows.
     */
    public static int rowBaseY;
    /**
     * Scroll-game track length in pixels. The follow camera is clamped to it.
     */
    public static int trackLength;
    /**
     * Start and width in pixels of the map section that repeats while the camera is inside the
     * track.
     */
    public static int repeatStart;
    public static int repeatLength;
    public static int rowHeight;
    public static int rowCount;
    /**
     * Width in pixels of the map tail after the repeating section, derived from the map width.
     */
    public static int repeatEnd;
    /**
     * Number of slots in the slot game. Each slot takes 3 ints in slots and one type byte in each
     * event.
     */
    public static int slotCount;
    public static int slotWidth;
    public static int slotHeight;
    /**
     * Triples per slot: centre x, bottom y, and the key action that answers it.
     */
    public static int[] slots;
    /**
     * Answers given within bonusTime frames of the window opening earn bonusPoints extra.
     */
    public static int bonusTime;
    public static int bonusPoints;
    /**
     * Actor type spawned at a slot when it is answered. Its param is 1 for a scoring hit and 2 for
     * a miss.
     */
    public static int hitEffectType;
    public static int extraParam1;
    public static int extraParam2;
    /**
     * Extra y offset of that effect from the slot's bottom.
     */
    public static int hitEffectOffsetY;
    /**
     * Seven ints per lane, as read in loadLaneLevel. Entries 5 and 6 are the head and tail of the
     * lane's ring in notes.
     */
    public static int[] lanes;
    /**
     * Ring buffers of queueSize notes per lane, two ints each: the frame index (bit 0x100 hides
     * it) and the travelled distance in eighths of a pixel.
     */
    public static int[] notes;
    /**
     * Note frame records of noteFrameStride shorts each: index 1 sprite, 2 source x, 3 width, 4
     * height, 5 frame for frameOffsetX.
     */
    public static short[] noteFrames;
    public static int noteFrameCount;
    public static int noteFrameStride;
    public static int laneCount;
    /**
     * 0 draws notes along the lane from its y. Any other value scales the distance to the screen
     * height, taking 80 pixels as full height.
     */
    public static int laneMode;
    /**
     * Ring capacity of each lane. A slot only counts as empty when head equals tail.
     */
    public static int queueSize;
    public static int laneOriginX;
    public static int laneOriginY;
    /**
     * Attribute byte per tile id. Bit 0 marks a blocking tile, and tile ids at or above
     * tileAttributeCount have no attribute.
     */
    public static byte[] tileAttributes;
    public static int tileAttributeCount;
    /**
     * Points per eight frames of unused time when a tile level is won.
     */
    public static int timeBonus;
    /**
     * Script interpreter state: 0 waiting scriptWait frames, 1 running, 2 stopped, 3 waiting for
     * scriptLock to be 0, 4 select-screen preview.
     */
    public static int scriptState;
    /**
     * One-deep save for pushScriptState and popScriptState.
     */
    public static int savedScriptState;
    public static int scriptWait;
    /**
     * Byte index of the next command or argument in script.
     */
    public static int scriptPos;
    /**
     * Loaders set it to 0. While it is non-zero, script command 11 holds the script.
     */
    public static int scriptLock;
    /**
     * Single loop register: command 17 records the count and the position after it, and command 18
     * jumps back there.
     */
    public static int scriptLoopCount;
    public static int scriptLoopPos;
    /**
     * Level whose preview actor was last spawned by script state 4. It is -1 before the first one.
     */
    public static int previewLevel;
    public static byte[] script;
    private static Image softkeyImage;

    /**
     * Loads the HUD icon and digit sheets and the soft-key glyphs once, with a collection after
     * each load to keep peak heap low.
     */
    public GameEngine(SouthParkCanvas owner) {
        canvas = owner;
        hudIcons = PakReader.loadImage(12);
        System.gc();
        digitsImage = PakReader.loadImage(104);
        System.gc();
        loadSoftkeys();
    }

    private static void saveEnergy(int value) {
        // Energy lives at bit-store offset 160, next to the flag at 161 that new games, energy
        // loss and game over write.
        SouthParkCanvas.writeBits(160, 1, value);
    }

    private static void saveScore(int slot, int value) {
        // Score slot n starts at offset 162 + 4n, so the ten level slots run from 162 to 198.
        SouthParkCanvas.writeBits(162 + slot * 4, 4, value);
    }

    public static int loadScore(int slot) {
        return SouthParkCanvas.readBits(162 + (slot << 2), 4);
    }

    private static void saveBest(int slot, int value) {
        // Keeps only improvements. An equal or lower score leaves the stored value unchanged.
        if (loadScore(slot) < value) {
            saveScore(slot, value);
        }
    }

    // Moves the pending total into the top three list, then clears it
    private static void insertHighScore() {
        // The pending total sits at offset 12, after the three best scores at 0, 4 and 8.
        int pending = SouthParkCanvas.readBits(12, 4);
        int[] best = new int[3];
        for (int i = 0; i < 3; i++) {
            best[i] = SouthParkCanvas.readBits(i << 2, 4);
        }
        // An insertion pass: a larger pending value swaps into place and carries the old entry
        // down. For example, best {50, 30, 10} with pending 40 becomes {50, 40, 30}, and 10 drops
        // out. A tie does not swap, so an equal score never pushes an entry down.
        for (int i = 0; i < 3; i++) {
            if (pending >= best[i] && pending != best[i]) {
                int temp = pending;
                pending = best[i];
                best[i] = temp;
            }
        }
        for (int i = 0; i < 3; i++) {
            SouthParkCanvas.writeBits(i << 2, 4, best[i]);
        }
        SouthParkCanvas.writeBits(12, 4, 0);
    }

    private static int totalScore() {
        // Sum of all ten level slots, which drawResult stores as the pending total for the
        // best-score list.
        int sum = 0;
        for (int i = 0; i < 10; i++) {
            sum += loadScore(i);
        }
        return sum;
    }

    public static boolean initLogo() {
        // Resets the frame counter that drawLogo uses to step through its phases. An image load
        // failure leaves splashImage as it was.
        splashTimer = 0;
        try {
            splashImage = Image.createImage("/logo.png");
        } catch (Exception e) {
        }
        System.gc();
        return true;
    }

    public static void releaseLogo() {
        splashImage = null;
        groundImage = null;
    }

    public static int drawLogo(Graphics graphics) {
        // Shift binds looser than minus, so this is (screen - image) / 2, the centred position.
        int x = SouthParkCanvas.screenWidth - splashImage.getWidth() >> 1;
        int y = SouthParkCanvas.screenHeight - splashImage.getHeight() >> 1;
        int key = SouthParkCanvas.getPendingKeyAction();
        boolean skip = false;
        // Phases by the frame number before it is advanced: 0 to 39 clear to white, 40 to 59 fill
        // the bands above and below the image, and from 60 the image is drawn without a fill.
        switch (splashTimer / 20) {
            case 0:
            case 1:
                fillRect(graphics, 0, 0, SouthParkCanvas.screenWidth, SouthParkCanvas.screenHeight, -1);
                break;
            case 2:
                fillRect(graphics, 0, 0, SouthParkCanvas.screenWidth, y, -14557441);
                fillRect(graphics, 0, y + splashImage.getHeight(), SouthParkCanvas.screenWidth, y, -1);
                break;
            default:
                break;
        }
        graphics.drawImage(splashImage, x, y, 0);
        splashTimer++;
        // Key action 8 skips the current phase, not the whole splash.
        if (key == 8) {
            skip = true;
        }
        // After the increment, 20 and 40 end the first two phases. A skip clamps the counter to
        // the boundary, so the next frame starts the next phase. At 40 the picture changes to
        // resource 65.
        if (splashTimer < 21) {
            if (skip || splashTimer == 20) {
                try {
                    splashImage = Image.createImage("/logo.png");
                } catch (Exception e) {
                }
                System.gc();
                splashTimer = 20;
            }
        } else if (splashTimer < 41) {
            if (skip || splashTimer == 40) {
                splashImage = PakReader.loadImage(65);
                splashTimer = 40;
            }
        } else {
            if (splashTimer < 61) {
                graphics.drawString("\u00a9ACME GAMES 2003", (SouthParkCanvas.screenWidth - 76) / 2,
                        SouthParkCanvas.screenHeight - 16, 0);
            }
            if (skip || splashTimer == 61) {
                return 1;
            }
        }
        return -1;
    }

    // Loads one step of a level per call; returns true once the level is ready
    public final boolean loadLevel(int index) {
        // Reset and header read happen only on the first call for a level. The header holds an
        // unused int, the game type, a skipped byte, the actor pool size, another skipped byte,
        // and the sprite and map counts. Each later call does one step, so the caller shows
        // progress between calls.
        boolean done = false;
        if (!levelLoaded) {
            mapCount = 0;
            spriteCount = 0;
            loadIndex = 0;
            loadStep = 0;
            cameraY = 0;
            cameraX = 0;
            score = 0;
            timeLeft = -1;
            forcedKeyMode = 0;
            reader = PakReader.open(66 + index);
            reader.readInt();
            gameType = reader.readByte();
            reader.readByte();
            actorCount = 0;
            maxActors = reader.readByte();
            // Pool actors are created up front and numbered by index, so spawning only
            // reinitialises them.
            actors = new Actor[maxActors];
            for (int i = 0; i < maxActors; i++) {
                actors[i] = new Actor();
                actors[i].id = i;
            }
            reader.readByte();
            spriteCount = reader.readByte();
            sprites = new Image[spriteCount];
            mapCount = reader.readByte();
            maps = new TileMap[mapCount];
            levelLoaded = true;
        }
        switch (loadStep) {
            case 0:
                // One sprite per call with a collection in between. Once the list is done, the
                // fall-through starts the map list in the same call.
                if (loadIndex < spriteCount) {
                    byte spriteId = reader.readByte();
                    sprites[loadIndex++] = loadSprite(spriteId);
                    System.gc();
                    break;
                }
                loadIndex = 0;
                loadStep++;
                // falls through
            case 1:
                if (loadIndex < mapCount) {
                    byte mapId = reader.readByte();
                    byte tileSetId = reader.readByte();
                    maps[loadIndex++] = loadMap(mapId, tileSetId);
                    break;
                }
                loadIndex = 0;
                loadStep++;
                // falls through
            case 2:
                // Table length is an unsigned byte, so up to 255 bytes rather than a negative
                // size.
                frameOffsets = reader.readBytes(unsignedByte(reader.readByte()));
                loadStep++;
                break;
            case 3:
                Actor.loadData();
                loadStep++;
                break;
            case 4: {
                // Positions are screen percentages. For example, 50 on a 128-pixel-wide screen
                // gives 64. The extra byte adjusts y for the first anchor and x for the second.
                hudX0 = reader.readByte() * SouthParkCanvas.screenWidth / 100;
                hudY0 = reader.readByte() * SouthParkCanvas.screenHeight / 100;
                hudY0 += reader.readByte();
                hudX1 = reader.readByte() * SouthParkCanvas.screenWidth / 100;
                hudY1 = reader.readByte() * SouthParkCanvas.screenHeight / 100;
                hudX1 += reader.readByte();
                faceSprite = reader.readByte();
                faceFrameX = readShort();
                faceWidth = reader.readByte();
                faceHeight = reader.readByte();
                timeLeft = readShort();
                byte layout = reader.readByte();
                byte animLength;
                // A zero length disables the face, marked by -1 in all three indexes, which
                // drawHud tests.
                if ((animLength = reader.readByte()) > 0) {
                    faceAnimGood = reader.readByte();
                    faceAnimBad = reader.readByte();
                    faceAnim = reader.readBytes(animLength);
                    faceAnimPos = 0;
                } else {
                    faceAnimPos = -1;
                    faceAnimBad = -1;
                    faceAnimGood = -1;
                }
                setHudLayout(layout);
                energyShake = 0;
                // Each level gets its own messages array, which unloadLevel clears.
                messages = new String[16];
                for (int i = 0; i < 16; i++) {
                    messages[i] = texts[2 + i];
                }
                messageIndex = -1;
                messageX = reader.readByte() * SouthParkCanvas.screenWidth / 100;
                messageY = reader.readByte() * SouthParkCanvas.screenHeight / 100;
                loadStep++;
                break;
            }
            case 5:
                // Reads only the fields of the chosen mode. Modes 0, 3 and unknown ones keep
                // leftover path and offset values.
                cameraMode = reader.readByte();
                switch (cameraMode) {
                    case 1:
                        // Mode 1: a map point read as unsigned bytes, moved back by a screen
                        // percentage so that point is not at the top-left.
                        cameraPosX = unsignedByte(reader.readByte());
                        cameraPosY = unsignedByte(reader.readByte());
                        cameraPosX -= reader.readByte() * SouthParkCanvas.screenWidth / 100;
                        cameraPosY -= reader.readByte() * SouthParkCanvas.screenHeight / 100;
                        break;
                    case 2:
                        scrollDelta = 0;
                        cameraTarget = reader.readByte();
                        cameraOffsetX = reader.readByte() * SouthParkCanvas.screenWidth / 100;
                        cameraOffsetY = reader.readByte() * SouthParkCanvas.screenHeight / 100;
                        break;
                    case 3:
                        cameraTarget = reader.readByte();
                        break;
                    case 4: {
                        int tileWidth = maps[0].tileWidth;
                        int tileHeight = maps[0].tileHeight;
                        // Mode 4 starts at the centre of a tile in quarter pixels. Tile 3 of
                        // 16-pixel tiles gives (48 + 8) << 2 = 224. With segmentLength and
                        // cameraDistance at 0, the immediate updateCamera call reads the first
                        // path step at once.
                        cameraPosX = reader.readByte() * tileWidth + (tileWidth >> 1) << 2;
                        cameraPosY = reader.readByte() * tileHeight + (tileHeight >> 1) << 2;
                        cameraPath = PakReader.readShorts(reader.readByte());
                        pathIndex = 0;
                        segmentLength = 0;
                        cameraDistance = 0;
                        cameraSpeed = 0;
                        cameraStepY = 0;
                        cameraStepX = 0;
                        updateCamera();
                        break;
                    }
                    default:
                        break;
                }
                loadStep++;
                break;
            default:
                // From step 6 on, the game type's loader runs. Each one returns true after its one
                // step, and type 5 or an unknown type finishes at once.
                switch (gameType) {
                    case 0:
                        done = loadWhackLevel();
                        break;
                    case 1:
                        done = loadScrollLevel();
                        break;
                    case 2:
                        done = loadLaneLevel();
                        break;
                    case 3:
                        done = loadTileLevel();
                        break;
                    case 4:
                        done = loadFieldLevel();
                        break;
                    case 6:
                        done = loadSceneLevel();
                        break;
                    default:
                        done = true;
                        break;
                }
                break;
        }
        return done;
    }

    public final void unloadLevel() {
        // Per-type data is dropped first, then the shared arrays are nulled element by element so
        // that any other reference to them no longer holds the images.
        switch (gameType) {
            case 0:
                unloadWhackLevel();
                break;
            case 1:
                unloadScrollLevel();
                break;
            case 2:
                unloadLaneLevel();
                break;
            case 3:
                unloadTileLevel();
                break;
            case 4:
                unloadFieldLevel();
                break;
            case 6:
                unloadSceneLevel();
                break;
            default:
                break;
        }
        clearArray(messages);
        clearArray(maps);
        clearArray(sprites);
        clearArray(actors);
        Actor.animData = null;
        faceAnim = null;
        cameraPath = null;
        frameOffsets = null;
        // Clearing this makes the next loadLevel read a fresh header.
        levelLoaded = false;
    }

    public final int updateLevel(Graphics graphics) {
        // Returns -1 while the level runs, 11 when it is won and 12 when it is lost. While paused,
        // updatePause draws its box over the previous frame and nothing else moves.
        int result = -1;
        if (updatePause(graphics) == 0) {
            frameCount++;
            switch (gameType) {
                case 0:
                    result = updateWhackLevel(graphics);
                    break;
                case 1:
                    result = updateScrollLevel(graphics);
                    break;
                case 2:
                    result = updateLaneLevel(graphics);
                    break;
                case 3:
                    result = updateTileLevel(graphics);
                    break;
                case 4:
                    result = updateFieldLevel(graphics);
                    break;
                case 6:
                    result = updateSceneLevel(graphics);
                    break;
                default:
                    return result;
            }
        }
        return result;
    }

    private static int allocActor() {
        // Returns -1 when the pool is full. Every caller checks this and drops the spawn.
        if (actorCount < maxActors) {
            return actorCount++;
        }
        return -1;
    }

    // Removes an actor by moving the last active one into its place
    private static void removeActor(int index) {
        // Order is not kept. Loops that remove while scanning step i back so the moved actor is
        // checked too. Removing the last actor copies it onto itself and just shrinks the count.
        if (index < actorCount) {
            actors[index].copyFrom(actors[--actorCount]);
        }
    }

    private static void removeActorsOfType(int type) {
        // Each match is removed in place, so consecutive matches are all caught by re-examining
        // index i.
        for (int i = 0; i < actorCount; i++) {
            if (type == actors[i].type) {
                removeActor(i--);
            }
        }
    }

    private static void updateActors() {
        for (int i = 0; i < actorCount; i++) {
            // A negative update result means the actor is finished.
            if (actors[i].update() < 0) {
                removeActor(i--);
            }
        }
    }

    private static void drawActors(Graphics graphics) {
        // Later actors draw over earlier ones. drawActorsReverse puts actor 0 on top instead.
        for (int i = 0; i < actorCount; i++) {
            actors[i].draw(graphics, cameraX, cameraY);
        }
    }

    private static void drawActorsReverse(Graphics graphics) {
        int i = actorCount;
        while (i-- != 0) {
            actors[i].draw(graphics, cameraX, cameraY);
        }
    }

    public static int frameOffsetX(int sprite, int frame) {
        // For example, frameOffsets[sprite] = 10 and frame 3 give index 16 for x and 17 for y. The
        // values are signed bytes.
        return frameOffsets[frameOffsets[sprite] + (frame << 1)];
    }

    public static int frameOffsetY(int sprite, int frame) {
        return frameOffsets[frameOffsets[sprite] + (frame << 1) + 1];
    }

    private static Image loadSprite(int index) {
        return PakReader.loadImage(18 + index);
    }

    private static TileMap loadMap(int mapId, int tileSetId) {
        // The map resource holds an int count, then width, height and bits per tile. The tile data
        // is the count minus those 3 header bytes.
        PakReader mapReader = PakReader.open(87 + mapId);
        int total = mapReader.readInt();
        byte width = mapReader.readByte();
        byte height = mapReader.readByte();
        byte bits = mapReader.readByte();
        byte[] tileData = mapReader.readBytes(total - 3);
        // Tiles are always 16 by 16 pixels, whatever tile set is used.
        Image[] tiles = PakReader.loadTiles(52 + tileSetId, 16, 16);
        System.gc();
        TileMap map = new TileMap();
        map.setTileImages(tiles, 16, 16);
        map.allocateTiles(width, height);
        // Tile ids are packed at `bits` bits each, row by row. With bits = 5, each cell holds 0 to
        // 31 and cells can span byte boundaries.
        setBitStream(tileData);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                map.setTile(col, row, readBits(bits));
            }
        }
        return map;
    }

    public static boolean loseEnergy(int damage) {
        // Damage is ignored once the level has failed or when it is 0 or less. Returns false only
        // when this hit empties the energy.
        if (3 != state && damage > 0) {
            // Starts the HUD bounce, which drawHud damps to 0.
            energyShake = 4;
            energy -= damage;
            saveEnergy(energy);
            if (energy <= 0) {
                // Failure: energy is clamped at 0 and state 3 will report result 12.
                timer = 20;
                energy = 0;
                SouthParkCanvas.writeBits(161, 1, 0);
                state = 3;
                return false;
            }
        }
        return true;
    }

    public static void finishLevel() {
        // Win: updates run the state-2 countdown of 20 frames (after any time tally) before
        // reporting 11.
        timer = 20;
        state = 2;
    }

    private static boolean loadScrollLevel() {
        boolean done = false;
        switch (loadStep) {
            // Scroll-level data: row geometry, track and repeat section sizes, and the level
            // script. The map index selects which map's width sets the repeat tail.
            case 6: {
                rowBaseY = readShort();
                trackLength = readShort();
                repeatStart = readShort();
                repeatLength = readShort();
                byte mapIndex = reader.readByte();
                rowHeight = reader.readByte();
                rowCount = reader.readByte();
                reader.readByte();
                repeatEnd = maps[mapIndex].columns * maps[mapIndex].tileWidth - repeatStart - repeatLength;
                short length = readShort();
                script = reader.readBytes(length);
                scriptState = 1;
                scriptWait = 0;
                scriptPos = 0;
                scriptLock = 0;
                state = 0;
                reader = null;
                done = true;
                break;
            }
            default:
                break;
        }
        return done;
    }

    private static void unloadScrollLevel() {
        script = null;
    }

    private int updateScrollLevel(Graphics graphics) {
        int result = -1;
        // The script runs first, so a state it sets this frame is handled below in the same frame.
        runScript();
        switch (state) {
            case 0:
                // A running clock that reaches 0 fails the level. A clock of -1 never runs out.
                if (timeLeft > 0 && --timeLeft == 0) {
                    timer = 20;
                    state = 3;
                }
                break;
            case 2:
                if (timeLeft > 0) {
                    if (SouthParkCanvas.getPendingKeyAction() == 8) {
                        // Key action 8 cashes the rest of the clock at once: 100 frames give (100
                        // >> 3) << 2 = 48 points. Otherwise each frame moves 8 frames of time into
                        // 4 points.
                        score += timeLeft >> 3 << 2;
                        timeLeft = 0;
                        break;
                    }
                    score += 4;
                    timeLeft -= 8;
                    if (timeLeft < 0) {
                        timeLeft = 0;
                    }
                    break;
                }
                // The win countdown starts only after the time tally has emptied the clock.
                if (timer-- <= 0) {
                    result = 11;
                }
                break;
            case 3:
                // The code entering state 3 sets timer to 20, so this reports 12 on the first
                // failed frame.
                if (20 >= timer--) {
                    result = 12;
                }
                break;
            default:
                break;
        }
        updateActors();
        updateCamera();
        drawRepeatingMap(graphics, 0);
        drawActorsByRow(graphics);
        drawHud(graphics);
        return result;
    }

    // Draws a map whose middle part repeats along the track
    private static void drawRepeatingMap(Graphics graphics, int layer) {
        // For example, with repeatStart 100, repeatLength 64 and repeatEnd 50 on a 1000-pixel
        // track: cameraX 60 draws from 60, cameraX 300 from 100 + 200 % 64 = 108, and cameraX 970
        // (30 from the end) from 100 + 64 + 20 = 184. So the track's end lines up with the map's
        // tail.
        int offset;
        int x;
        if ((offset = cameraX - repeatStart) < 0) {
            x = cameraX;
        } else if (trackLength - cameraX > repeatEnd) {
            x = repeatStart + offset % repeatLength;
        } else {
            x = repeatStart + repeatLength + (repeatEnd - (trackLength - cameraX));
        }
        maps[layer].drawTiles(graphics, x, cameraY);
    }

    private static void drawActorsByRow(Graphics graphics) {
        // Rows go top to bottom, so nearer rows cover farther ones. With rowBaseY 40 and rowHeight
        // 16, an actor at y 75 is in row 2. Actors outside rows 0 to rowCount-1 are not drawn.
        for (int row = 0; row < rowCount; row++) {
            int i = actorCount;
            while (i-- != 0) {
                if ((actors[i].posY - rowBaseY) / rowHeight == row) {
                    actors[i].draw(graphics, cameraX, cameraY);
                }
            }
        }
    }

    private static boolean loadWhackLevel() {
        boolean done = false;
        switch (loadStep) {
            case 6: {
                // Slot offsets are relative to the origin. The stored x is the slot centre (+ half
                // width) and y its bottom (+ height).
                slotCount = reader.readByte();
                byte originX = reader.readByte();
                byte originY = reader.readByte();
                slotWidth = reader.readByte();
                slotHeight = reader.readByte();
                slots = new int[slotCount * 3];
                for (int i = 0, pos = 0; i < slotCount; i++, pos += 3) {
                    slots[pos] = reader.readByte() + originX + (slotWidth >> 1);
                    slots[pos + 1] = reader.readByte() + originY + slotHeight;
                    slots[pos + 2] = reader.readByte();
                }
                bonusTime = reader.readByte();
                bonusPoints = reader.readByte();
                hitEffectType = reader.readByte();
                extraParam1 = reader.readByte();
                extraParam2 = reader.readByte();
                hitEffectOffsetY = reader.readByte();
                eventCount = reader.readByte();
                // Records of 2 + slotCount bytes: delay before the window, window length, and one
                // actor type per slot (negative for none). With 3 slots, event 2 starts at byte
                // 10.
                events = new byte[eventCount * (2 + slotCount)];
                int pos = 0;
                for (int i = 0; i < eventCount; i++) {
                    events[pos++] = reader.readByte();
                    events[pos++] = reader.readByte();
                    for (int slot = 0; slot < slotCount; slot++) {
                        events[pos++] = reader.readByte();
                    }
                }
                state = 0;
                acceptInput = true;
                eventIndex = 0;
                showPointer = true;
                pointerOffset = 0;
                // The first event's delay starts the first countdown.
                timer = events[0];
                reader = null;
                done = true;
                break;
            }
            default:
                break;
        }
        return done;
    }

    private static void unloadWhackLevel() {
        slots = null;
        events = null;
    }

    private int updateWhackLevel(Graphics graphics) {
        int result = -1;
        switch (state) {
            case 0:
                // When the delay runs out, this event's actors spawn in their slots and the answer
                // window opens for the duration stored after the delay byte.
                if (timer-- <= 0) {
                    int pos = (2 + slotCount) * eventIndex + 1;
                    timer = events[pos];
                    for (int slot = 0; slot < slotCount; slot++) {
                        pos++;
                        byte type;
                        if ((type = events[pos]) >= 0) {
                            int index = allocActor();
                            if (-1 < index) {
                                int base = slot * 3;
                                actors[index].init(type, slots[base], slots[base + 1], 0, 0);
                                // Only type-0 actors are targets that remember their slot for
                                // handleWhackInput and are removed when the window ends.
                                if (actors[index].type == 0) {
                                    actors[index].slot = slot;
                                }
                            }
                        }
                    }
                    eventIndex++;
                    state = 1;
                    acceptInput = true;
                    counter = 0;
                }
                break;
            case 1:
                // Closing a window removes unanswered targets. Then either the next event's delay
                // starts, or after the last event the level is won.
                if (timer-- <= 0) {
                    acceptInput = false;
                    removeActorsOfType(0);
                    showPointer = true;
                    if (eventIndex < eventCount) {
                        timer = events[(2 + slotCount) * eventIndex];
                        state = 0;
                    } else {
                        state = 2;
                        timer = 20;
                    }
                }
                break;
            case 2:
                if (timer-- <= 0) {
                    result = 11;
                }
                break;
            case 3:
                if (20 >= timer--) {
                    result = 12;
                }
                break;
            default:
                break;
        }
        handleWhackInput();
        updateActors();
        updateCamera();
        maps[0].drawTiles(graphics, cameraX, cameraY);
        // With one map, the pointer is drawn under slot 0 from a 16-by-16 cell at x 96 of sprite
        // 0, rising 4 pixels a frame.
        if (1 == mapCount) {
            drawActors(graphics);
            if (showPointer) {
                drawRegion(graphics, sprites[0], slots[0] - cameraX, SouthParkCanvas.screenHeight - pointerOffset,
                        96, 0, 16, 16, 0);
                if (16 > pointerOffset) {
                    pointerOffset += 4;
                }
            }
        } else {
            drawActorsReverse(graphics);
        }
        drawHud(graphics);
        return result;
    }

    private static void handleWhackInput() {
        if (acceptInput) {
            int points = -1;
            int key;
            // Only the first slot whose key matches counts. Other keys leave the window open.
            if (-1 != (key = SouthParkCanvas.getPendingKeyAction())) {
                int hitSlot = -1;
                for (int i = 0; i < slotCount; i++) {
                    if (key == slots[i * 3 + 2]) {
                        hitSlot = i;
                        break;
                    }
                }
                if (-1 < hitSlot) {
                    acceptInput = false;
                    // The first target in the chosen slot decides the result. An empty slot or a
                    // target with negative points counts as a miss.
                    for (int i = 0; i < actorCount; i++) {
                        if (actors[i].type == 0) {
                            pointerOffset = 0;
                            if (hitSlot == actors[i].slot) {
                                if (actors[i].points >= 0) {
                                    if (11 == level) {
                                        actors[i].animTimer = 127;
                                        actors[i].animState = 1;
                                    }
                                    points = actors[i].points;
                                    // counter counts frames since the window opened, so an answer
                                    // in fewer than bonusTime frames adds the bonus and shows
                                    // message 9.
                                    if (counter < bonusTime) {
                                        points += bonusPoints;
                                        showMessage(9);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // A hit sets the good face and adds points. A miss sets the bad face and costs
                    // 1 energy.
                    if (-1 < points) {
                        faceAnimPos = faceAnimGood;
                        score += points;
                    } else {
                        faceAnimPos = faceAnimBad;
                        loseEnergy(1);
                    }
                    // The effect actor gets param 1 on a hit and 2 on a miss.
                    int index = allocActor();
                    if (-1 < index) {
                        int base = hitSlot * 3;
                        actors[index].init(hitEffectType, slots[base], slots[base + 1] + hitEffectOffsetY, 0,
                                -1 < points ? 1 : 2);
                        showPointer = false;
                    }
                }
            }
            // Counts every frame of an open window, with or without a key.
            counter++;
        }
    }

    private static boolean loadLaneLevel() {
        boolean done = false;
        switch (loadStep) {
            case 6: {
                noteFrameCount = reader.readByte();
                noteFrameStride = reader.readByte();
                // Note frames come from the level resource as noteFrameCount records of
                // noteFrameStride shorts.
                noteFrames = PakReader.readShorts(noteFrameCount * noteFrameStride);
                laneCount = reader.readByte();
                laneMode = reader.readByte();
                queueSize = reader.readByte();
                laneOriginX = reader.readByte();
                laneOriginY = reader.readByte();
                // per lane: x, y, length, speed, extra, queue head, queue tail
                lanes = new int[7 * laneCount];
                for (int i = 0; i < laneCount; i++) {
                    int base = i * 7;
                    lanes[base + 0] = readShort() + laneOriginX;
                    lanes[base + 1] = readShort() + laneOriginY;
                    lanes[base + 2] = readShort();
                    lanes[base + 3] = readShort();
                    lanes[base + 4] = readShort();
                    lanes[base + 6] = 0;
                    lanes[base + 5] = 0;
                }
                // Two ints per note, queueSize per lane.
                notes = new int[2 * queueSize * laneCount];
                eventCount = readShort();
                eventIndex = 0;
                // Event records are two bytes: a signed delay, then the lane in bits 0-2 and the
                // frame in bits 3-6.
                events = reader.readBytes(eventCount * 2);
                timer = events[0];
                state = 0;
                // Actor 0 is created with type 0 at the origin before any other lane actor.
                int index = allocActor();
                if (-1 < index) {
                    actors[index].init(0, 0, 0, 0, 0);
                }
                // Level 4 loads a tile image for its scrolling background into splashImage, which
                // unloadLaneLevel releases.
                if (4 == level) {
                    splashImage = PakReader.loadImage(103);
                    System.gc();
                }
                reader = null;
                done = true;
                break;
            }
            default:
                break;
        }
        return done;
    }

    private static void unloadLaneLevel() {
        noteFrames = null;
        lanes = null;
        notes = null;
        events = null;
        splashImage = null;
    }

    private int updateLaneLevel(Graphics graphics) {
        int result = -1;
        switch (state) {
            case 0:
                // Runs every event that is due in the same frame. A byte of 0x1A, for example,
                // adds frame 3 to lane 2.
                while (timer <= 0) {
                    int pos = eventIndex * 2 + 1;
                    int lane = events[pos] & 7;
                    int frame = events[pos] >> 3 & 0xf;
                    // A negative delay sets that lane's speed to the delay's size instead of
                    // adding a note.
                    if (timer < 0) {
                        lanes[7 * lane + 3] = -timer;
                    } else {
                        addNote(lane, frame);
                    }
                    if (++eventIndex < eventCount) {
                        timer = events[eventIndex * 2];
                        continue;
                    }
                    // After the last event, 80 frames pass before the win is reported.
                    timer = 80;
                    state = 2;
                }
                timer--;
                break;
            case 2:
                if (timer-- <= 0) {
                    result = 11;
                }
                break;
            case 3:
                if (20 >= timer--) {
                    result = 12;
                }
                break;
            default:
                break;
        }
        moveNotes();
        updateActors();
        updateCamera();
        if (4 == level) {
            // scrolling tiled background
            int width = SouthParkCanvas.screenWidth + splashImage.getWidth();
            int height = SouthParkCanvas.screenHeight + (splashImage.getHeight() << 1);
            // Horizontal scroll cycles through 0 to 62 pixels every 32 frames. The grid covers one
            // extra tile in each direction, so the shifted tiles leave no gap.
            int offsetX = (frameCount & 0x1f) << 1;
            int offsetY = -32 + ((frameCount & 0x3f) << 5 & 0x3f);
            for (int y = -splashImage.getHeight(); y < height; y += splashImage.getHeight()) {
                for (int x = 0; x < width; x += splashImage.getWidth()) {
                    graphics.drawImage(splashImage, x - offsetX, y + offsetY, 0);
                }
            }
        }
        maps[0].drawTiles(graphics, cameraX, cameraY);
        // Level 10 frames the lane area with a white border and a filled box before notes are
        // drawn.
        if (10 == level) {
            graphics.setColor(-1);
            graphics.drawRect(laneOriginX - cameraX - 3, laneOriginY - cameraY - 4, 27, 82);
            graphics.setColor(107, 107, 82);
            graphics.fillRect(laneOriginX - cameraX - 2, laneOriginY - cameraY - 3, 26, 81);
        }
        drawActors(graphics);
        drawNotes(graphics);
        drawHud(graphics);
        return result;
    }

    // Advances the notes of every lane and drops those past the lane's end
    private static void moveNotes() {
        // Distances are eighths of a pixel. A lane speed of 12 moves a note 1.5 pixels a frame,
        // and on an 80-pixel lane it is dropped once its distance reaches 640, on the 54th move.
        for (int lane = 0, base = 0, noteBase = 0; lane < laneCount; lane++, base += 7, noteBase += 2 * queueSize) {
            int tail = lanes[base + 6];
            int head = lanes[base + 5];
            while (head != tail) {
                int offset = head * 2;
                int position = notes[noteBase + offset + 1] + lanes[base + 3];
                head++;
                if (head == queueSize) {
                    head = 0;
                }
                // A dropped note sets the head just past it, so it is removed from the ring
                // without being stored.
                if (position >> 3 >= lanes[base + 2]) {
                    lanes[base + 5] = head;
                } else {
                    notes[noteBase + offset + 1] = position;
                }
            }
        }
    }

    private static void addNote(int lane, int frame) {
        int base = lane * 7;
        int tail = lanes[base + 6];
        // Writes at the tail with distance 0. The ring's head and tail wrap at queueSize.
        int pos = lane * 2 * queueSize + tail * 2;
        notes[pos + 0] = frame;
        notes[pos + 1] = 0;
        tail++;
        if (tail == queueSize) {
            tail = 0;
        }
        lanes[base + 6] = tail;
    }

    private static void drawNotes(Graphics graphics) {
        for (int lane = 0, base = 0, noteBase = 0; lane < laneCount; lane++, base += 7, noteBase += 2 * queueSize) {
            int tail = lanes[base + 6];
            int index = lanes[base + 5];
            while (index != tail) {
                int offset = index * 2;
                int frame = notes[noteBase + offset + 0];
                // Notes with bit 0x100 set stay in the ring and keep moving, but are not drawn.
                if (256 != (frame & 0x100)) {
                    int frameBase = (frame & ~0x100) * noteFrameStride;
                    int flip = 0;
                    int x = lanes[base + 0];
                    int y;
                    if (laneMode == 0) {
                        // Mode 0: the note's bottom edge sits at the lane's y plus its distance in
                        // pixels.
                        y = lanes[base + 1] + (notes[noteBase + offset + 1] >> 3) - cameraY - noteFrames[frameBase + 4] + 1;
                    } else {
                        // Other modes scale the distance to the screen, taking 80 pixels as full
                        // height: 40 pixels on a 128-pixel screen gives y 64.
                        y = (notes[noteBase + offset + 1] >> 3) * SouthParkCanvas.screenHeight / 80;
                        // Frame 2 is mirrored on even frames, so it flips every frame.
                        if (2 == (frame & ~0x100)) {
                            flip = 1 == (frameCount & 1) ? 0 : 8192;
                        }
                    }
                    drawRegion(graphics, sprites[noteFrames[frameBase + 1]],
                            x - cameraX + frameOffsetX(noteFrames[frameBase + 1], noteFrames[frameBase + 5]), y,
                            noteFrames[frameBase + 2], 0, noteFrames[frameBase + 3], noteFrames[frameBase + 4], flip);
                }
                index++;
                if (index == queueSize) {
                    index = 0;
                }
            }
        }
    }

    private static boolean loadTileLevel() {
        boolean done = false;
        switch (loadStep) {
            case 6: {
                tileAttributeCount = reader.readByte();
                // One attribute byte per tile id.
                tileAttributes = reader.readBytes(tileAttributeCount);
                timeBonus = reader.readByte();
                byte count = reader.readByte();
                int tileWidth = maps[0].tileWidth;
                int tileHeight = maps[0].tileHeight;
                // Each placed actor reads type, tile column, tile row and param, and starts at the
                // tile's centre.
                for (int i = 0; i < count; i++) {
                    byte type = reader.readByte();
                    int x = reader.readByte() * tileWidth + (tileWidth >> 1);
                    int y = reader.readByte() * tileHeight + (tileHeight >> 1);
                    byte param = reader.readByte();
                    int index = allocActor();
                    if (-1 < index) {
                        actors[index].init(type, x, y, 0, param);
                    }
                }
                state = 0;
                lastTarget = -1;
                reader = null;
                done = true;
                break;
            }
            default:
                break;
        }
        return done;
    }

    private static void unloadTileLevel() {
        tileAttributes = null;
    }

    private static int updateTileLevel(Graphics graphics) {
        int result = -1;
        switch (state) {
            case 0:
                // In this game type, actors only move during play. After a win or loss they stay
                // frozen while still being drawn.
                updateActors();
                if (timeLeft > 0 && --timeLeft == 0) {
                    timer = 20;
                    state = 3;
                }
                break;
            case 2:
                if (timeLeft > 0) {
                    if (SouthParkCanvas.getPendingKeyAction() == 8) {
                        // The tally works like the scroll level's but pays timeBonus per 8 frames:
                        // 100 frames with timeBonus 5 give 12 × 5 = 60 points.
                        score += (timeLeft >> 3) * timeBonus;
                        timeLeft = 0;
                        break;
                    }
                    score += timeBonus;
                    timeLeft -= 8;
                    if (timeLeft < 0) {
                        timeLeft = 0;
                    }
                    break;
                }
                if (timer-- <= 0) {
                    result = 11;
                }
                break;
            case 3:
                if (20 >= timer--) {
                    result = 12;
                }
                break;
            default:
                break;
        }
        updateCamera();
        maps[0].drawTiles(graphics, cameraX, cameraY);
        drawActorsReverse(graphics);
        drawHud(graphics);
        return result;
    }

    public static int getTileAttribute(int x, int y, int layer) {
        short tile;
        // Returns -1 outside the map or for tile ids without an attribute.
        if (x >= 0 && x < maps[layer].columns && y >= 0 && y < maps[layer].rows
                && tileAttributeCount > (tile = maps[layer].getTile(x, y))) {
            return tileAttributes[tile];
        }
        return -1;
    }

    public static void setTile(int x, int y, int layer, int tile) {
        // Writes outside the map are ignored.
        if (x >= 0 && x < maps[layer].columns && y >= 0 && y < maps[layer].rows) {
            maps[layer].setTile(x, y, tile);
        }
    }

    public static boolean isBlocked(int x, int y, int layer) {
        int attribute;
        // Cells outside the map or without an attribute count as blocked. Otherwise bit 0 decides.
        if ((attribute = getTileAttribute(x, y, layer)) >= 0) {
            if (1 == (attribute & 1)) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static boolean loadFieldLevel() {
        boolean done = false;
        switch (loadStep) {
            case 6: {
                // Colours are 24-bit RGB from three unsigned bytes. The second colour is the
                // ground and is kept in counter.
                skyColor = unsignedByte(reader.readByte()) << 16 | unsignedByte(reader.readByte()) << 8
                        | unsignedByte(reader.readByte());
                counter = unsignedByte(reader.readByte()) << 16 | unsignedByte(reader.readByte()) << 8
                        | unsignedByte(reader.readByte());
                short length = readShort();
                script = reader.readBytes(length);
                scriptState = 1;
                scriptWait = 0;
                scriptPos = 0;
                scriptLock = 0;
                state = 0;
                reader = null;
                done = true;
                break;
            }
            default:
                break;
        }
        return done;
    }

    private static void unloadFieldLevel() {
        script = null;
    }

    private int updateFieldLevel(Graphics graphics) {
        int result = -1;
        runScript();
        switch (state) {
            case 2:
                if (timer-- <= 0) {
                    result = 11;
                }
                break;
            case 3:
                if (20 >= timer--) {
                    result = 12;
                }
                break;
            default:
                break;
        }
        updateActors();
        updateCamera();
        // The sky fills the top 60% and the ground the remaining 40%, then actors are drawn over
        // them.
        graphics.setColor(skyColor);
        graphics.fillRect(0, 0, SouthParkCanvas.screenWidth, SouthParkCanvas.screenHeight * 60 / 100);
        graphics.setColor(counter);
        graphics.fillRect(0, SouthParkCanvas.screenHeight * 60 / 100, SouthParkCanvas.screenWidth,
                SouthParkCanvas.screenHeight * 40 / 100);
        drawActorsReverse(graphics);
        drawHud(graphics);
        return result;
    }

    private static boolean loadSceneLevel() {
        boolean done = false;
        switch (loadStep) {
            case 6: {
                // A scene level has only its script after the common steps.
                short length = readShort();
                script = reader.readBytes(length);
                scriptState = 1;
                scriptWait = 0;
                scriptPos = 0;
                scriptLock = 0;
                state = 0;
                reader = null;
                done = true;
                break;
            }
            default:
                break;
        }
        return done;
    }

    private static void unloadSceneLevel() {
        script = null;
    }

    private int updateSceneLevel(Graphics graphics) {
        int result = -1;
        runScript();
        switch (state) {
            case 2:
                if (timer-- <= 0) {
                    result = 11;
                }
                break;
            case 3:
                if (20 >= timer--) {
                    result = 12;
                }
                break;
            default:
                break;
        }
        updateActors();
        updateCamera();
        maps[0].drawTiles(graphics, cameraX, cameraY);
        drawActors(graphics);
        drawHud(graphics);
        return result;
    }

    public static boolean initResult() {
        splashTimer = 0;
        // Loads the result picture. Its bands are filled in drawResult around wherever the picture
        // lands.
        splashImage = PakReader.loadImage(115);
        System.gc();
        return true;
    }

    public static void releaseResult() {
        splashImage = null;
    }

    public static int drawResult(Graphics graphics) {
        int x = SouthParkCanvas.screenWidth - splashImage.getWidth() >> 1;
        int y = SouthParkCanvas.screenHeight - splashImage.getHeight() >> 1;
        int key = SouthParkCanvas.getPendingKeyAction();
        graphics.drawImage(splashImage, x, y, 0);
        fillRect(graphics, 0, 0, SouthParkCanvas.screenWidth, y, -14557441);
        fillRect(graphics, 0, y + splashImage.getHeight(), SouthParkCanvas.screenWidth, y + 1, -8704);
        // Key action 8 ends the screen. The best score for this level is kept, the ten-slot total
        // becomes the pending score, and 17 moves to the select state.
        if (key == 8) {
            splashTimer = 30;
        }
        if (splashTimer >= 30) {
            saveBest(level, score);
            SouthParkCanvas.writeBits(12, 4, totalScore());
            return 17;
        }
        return -1;
    }

    public static boolean initGameOver() {
        splashTimer = 0;
        // Loads the game-over picture and the ground strip, and clears the save flag at 161, as
        // running out of energy also does.
        splashImage = PakReader.loadImage(16);
        groundImage = PakReader.loadImage(52);
        System.gc();
        SouthParkCanvas.writeBits(161, 1, 0);
        return true;
    }

    public static void releaseGameOver() {
        splashImage = null;
        groundImage = null;
    }

    public static int drawGameOver(Graphics graphics) {
        int x = SouthParkCanvas.screenWidth - splashImage.getWidth() >> 1;
        int y = SouthParkCanvas.screenHeight - splashImage.getHeight() >> 1;
        int key = SouthParkCanvas.getPendingKeyAction();
        fillRect(graphics, 0, 0, SouthParkCanvas.screenWidth, SouthParkCanvas.screenHeight, -1);
        // y is (screen height - image height) / 2 by precedence. The sky fill below covers the band
        // above it.
        graphics.drawImage(groundImage, 0, SouthParkCanvas.screenHeight - groundImage.getHeight() >> 1,
                Graphics.TOP | Graphics.LEFT);
        graphics.setColor(181, 222, 255);
        graphics.fillRect(0, 0, SouthParkCanvas.screenWidth, SouthParkCanvas.screenHeight - groundImage.getHeight() >> 1);
        graphics.drawImage(splashImage, x, y, 0);
        if (key == 8) {
            splashTimer = 40;
        }
        // Leaving merges the pending total into the best three and returns 1.
        if (splashTimer >= 40) {
            insertHighScore();
            return 1;
        }
        return -1;
    }

    public final boolean initState(int stateId) {
        boolean done = true;
        switch (stateId) {
            case 17:
                // State 17 is the level-select screen. Its setup runs only before its backdrop,
                // level resource 10, starts loading. Each later call advances that load until it
                // is ready.
                if (!levelLoaded) {
                    Actor.previewImages = new Image[4];
                    previewLevel = -1;
                    Actor.previewImageCount = 0;
                    pauseAllowed = false;
                    menuTexts = new String[2];
                    menuTexts[0] = texts[0];
                    menuTexts[1] = texts[1];
                }
                done = loadLevel(10);
                break;
            case 19:
                // A new game starts at level 0 with 15 energy. The previous pending total is
                // merged into the best list before the ten level slots are zeroed.
                level = 0;
                energy = 15;
                saveEnergy(energy);
                insertHighScore();
                for (int i = 0; i < 10; i++) {
                    saveScore(i, 0);
                }
                SouthParkCanvas.writeBits(161, 1, 1);
                break;
            case 20:
                // Continuing restores energy from the bit store.
                energy = SouthParkCanvas.readBits(160, 1);
                break;
            default:
                break;
        }
        return done;
    }

    public final void releaseState(int stateId) {
        switch (stateId) {
            case 17:
                // Drops the preview images, the backdrop level and the heading texts, and lets the
                // pause keys work again.
                clearArray(Actor.previewImages);
                unloadLevel();
                pauseAllowed = true;
                clearArray(menuTexts);
                menuTexts = null;
                break;
            default:
                break;
        }
    }

    public final int updateState(Graphics graphics, int stateId) {
        int result = -1;
        switch (stateId) {
            case 17: {
                // Menu input is only read while the backdrop camera moves by less than 32 pixels a
                // frame. During a larger jump only the level is drawn.
                if (32 > (scrollDelta < 0 ? -scrollDelta : scrollDelta)) {
                    switch (SmsSender.getState()) {
                        case 0:
                            // The dialog text is wrapped into lines at most 128 pixels wide, once
                            // per dialog.
                            if (SouthParkCanvas.drawCount == 0) {
                                SouthParkCanvas.textLines = SouthParkCanvas.wrapText(SouthParkCanvas.dialogTexts[1], '|', 128);
                            }
                            SouthParkCanvas.drawCount++;
                            // Action 2 selects the previous level and 5 the next, clamped to 0 to
                            // 9. Action 3 leaves with result 1 and energy 0. Action 8 returns 22
                            // for an unlocked level, or opens the unlock dialog for a locked one.
                            switch (SouthParkCanvas.getKeyAction()) {
                                case 2:
                                    if (--level < 0) {
                                        level = 0;
                                    }
                                    break;
                                case 3:
                                    energy = 0;
                                    result = 1;
                                    break;
                                case 5:
                                    if (++level >= 10) {
                                        level = 9;
                                    }
                                    break;
                                case 8:
                                    if (SouthParkCanvas.unlockedLevels[level] == 1) {
                                        result = 22;
                                        break;
                                    }
                                    SouthParkCanvas.setSoftKeyLabels("\u786e\u5b9a", "\u8fd4\u56de");
                                    SmsSender.setState(1);
                                    break;
                                default:
                                    break;
                            }
                            SouthParkCanvas.softKey = -1;
                            break;
                        case 1:
                            // Soft key 6 confirms and sends the unlock message, which joins a
                            // fixed prefix, the device code and a fixed suffix. Soft key 7 cancels
                            // and resets the sender. Any other key keeps showing the dialog.
                            if (Math.abs(SouthParkCanvas.softKey) == 6) {
                                SouthParkCanvas.setSoftKeyLabels("", "");
                                SmsSender.setState(2);
                                SmsSender.send("00000000", new StringBuffer("YOUR_SERVICE_CODE")
                                        .append(SmsSender.deviceCode).append("YOUR_APP_ID").toString());
                                SmsSender.startSending();
                            } else if (Math.abs(SouthParkCanvas.softKey) == 7) {
                                SmsSender.reset(1);
                                SouthParkCanvas.nextState = -1;
                            } else {
                                SouthParkCanvas.drawDialog(graphics);
                            }
                            SouthParkCanvas.softKey = -1;
                            break;
                        case 2:
                            SmsSender.update();
                            SouthParkCanvas.drawDialog(graphics);
                            SouthParkCanvas.softKey = -1;
                            break;
                        case 3:
                        case 4:
                            if (Math.abs(SouthParkCanvas.softKey) != 6 && Math.abs(SouthParkCanvas.softKey) != 7) {
                                SouthParkCanvas.drawDialog(graphics);
                                SouthParkCanvas.softKey = -1;
                                break;
                            }
                            // Once a send ends in state 3 or 4, pressing 6 or 7 closes the dialog.
                            // Only state 3 marks the level unlocked and saves the record.
                            if (SmsSender.getState() == 3) {
                                SouthParkCanvas.unlockedLevels[level] = 1;
                                SouthParkCanvas.saveRecord("sP_Levels", SouthParkCanvas.unlockedLevels);
                            }
                            SmsSender.reset(1);
                            SouthParkCanvas.nextState = -1;
                            SouthParkCanvas.softKey = -1;
                            break;
                        default:
                            break;
                    }
                    // While the unlock dialog is active, the level is not redrawn over it.
                    if (SmsSender.getState() != 0) {
                        return result;
                    }
                }
                updateLevel(graphics);
                // minX finds the left edge of the narrower centred heading, so the arrows line up
                // with the first heading. 128 is the starting bound.
                int minX = 128;
                int line;
                for (line = 0; line < 2; line++) {
                    int x = SouthParkCanvas.screenWidth - SouthParkCanvas.stringWidth(menuTexts[line]) >> 1;
                    drawOutlinedString(graphics, x, 5 * SouthParkCanvas.screenHeight / 100 + 16 * line, menuTexts[line]);
                    if (x < minX) {
                        minX = x;
                    }
                }
                String title = texts[18 + level];
                drawOutlinedString(graphics, SouthParkCanvas.screenWidth - SouthParkCanvas.stringWidth(title) >> 1,
                        5 * SouthParkCanvas.screenHeight / 100 + 16 * line + 4, title);
                // The arrows appear only when a level exists on that side.
                if (level > 0) {
                    String arrow = new String(new char[] {'<'});
                    drawOutlinedString(graphics, minX - 6 - 4, 5 * SouthParkCanvas.screenHeight / 100, arrow);
                }
                if (9 > level) {
                    String arrow = new String(new char[] {'>'});
                    drawOutlinedString(graphics, minX + SouthParkCanvas.stringWidth(menuTexts[0]) + 3,
                            5 * SouthParkCanvas.screenHeight / 100, arrow);
                }
                drawSoftkey(graphics, 1);
                drawSoftkey(graphics, 0);
                break;
            }
            case 19:
            // New game and continue both go straight to the select screen.
            case 20:
                result = 17;
                break;
            default:
                break;
        }
        return result;
    }

    private static int unsignedByte(byte value) {
        // For example, byte -1 gives 255.
        if (value < 0) {
            return 256 + value;
        }
        return value;
    }

    public static int unsignedShort(short value) {
        if (value < 0) {
            return 65536 + value;
        }
        return value;
    }

    // Little-endian 16-bit value from the level reader
    public static short readShort() {
        // Java evaluates the left operand first, so the first byte read is the low byte: 0x34 then
        // 0x12 give 0x1234.
        return (short) (reader.readByte() & 0xff | reader.readByte() << 8);
    }

    private static void clearArray(Object[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] = null;
            }
            return;
        }
    }

    private static void drawOutlinedString(Graphics graphics, int x, int y, String text) {
        // Eight black copies one pixel around the text form the outline, then white is drawn on
        // top.
        graphics.setColor(-16777216);
        graphics.drawString(text, x - 1, y - 1, 0);
        graphics.drawString(text, x, y - 1, 0);
        graphics.drawString(text, x + 1, y - 1, 0);
        graphics.drawString(text, x - 1, y, 0);
        graphics.drawString(text, x + 1, y, 0);
        graphics.drawString(text, x - 1, y + 1, 0);
        graphics.drawString(text, x, y + 1, 0);
        graphics.drawString(text, x + 1, y + 1, 0);
        graphics.setColor(-1);
        graphics.drawString(text, x, y, 0);
    }

    public static void drawNumber(Graphics graphics, int value, int digits, int x, int y) {
        // Always draws exactly `digits` glyphs with leading zeros: 1234 with 5 digits draws 0, 1,
        // 2, 3, 4. Each digit is cell digit × 4 of the digit sheet. The value must stay below
        // 10^digits for every cell to be a single digit.
        int divisor = 1;
        for (int i = 0; i < digits - 1; i++) {
            divisor *= 10;
        }
        while (divisor > 0) {
            int digit = value / divisor;
            value %= divisor;
            divisor /= 10;
            drawRegion(graphics, digitsImage, x, y, digit * 4, 0, 5, 7, 0);
            x += 4;
        }
    }

    public static void showMessage(int index) {
        messageIndex = index;
        messageTimer = 5;
    }

    private static void drawHud(Graphics graphics) {
        // Layouts of 2 or more draw no HUD at all.
        if (2 > hudLayout) {
            byte[] digits = new byte[4];
            if (hudLayout == 0) {
                // The HUD slides 3 pixels a frame into place: leftward to hudX0 in layout 0,
                // downward to hudY1 in layout 1.
                if (hudX > hudX0) {
                    hudX -= 3;
                }
            } else if (hudY < hudY1) {
                hudY += 3;
            }
            drawRegion(graphics, digitsImage, hudX + labelOffsetX, hudY + labelOffsetY, 44, 0, 21, 7, 0);
            drawNumber(graphics, score, 5, hudX + scoreOffsetX, hudY + scoreOffsetY + 1);
            drawRegion(graphics, hudIcons, hudX + heartOffsetX, hudY + heartOffsetY + energyShake, 0, 0, 16, 16, 0);
            drawNumber(graphics, energy, 2, hudX + energyOffsetX, hudY + energyOffsetY + energyShake);
            if (energyShake != 0) {
                // Damped bounce: 4, -2, 1, 0.
                energyShake = -(energyShake >> 1);
            }
            if (-1 < faceAnimPos) {
                drawRegion(graphics, sprites[faceSprite], hudX + faceOffsetX, hudY + faceOffsetY,
                        faceFrameX + faceWidth * faceAnim[faceAnimPos], 0, faceWidth, faceHeight, 0);
                byte step;
                // After drawing a frame, a negative next entry jumps back by its size. For [0, 1,
                // 2, -3], frames 0, 1 and 2 repeat forever.
                if ((step = faceAnim[++faceAnimPos]) < 0) {
                    faceAnimPos += step;
                }
            }
            if (timeLeft >= 0) {
                drawRegion(graphics, hudIcons, hudX + clockOffsetX, hudY + clockOffsetY, 16, 0, 12, 12, 0);
                // Minutes, colon (glyph 10), tens and units of seconds: 1000 frames is 125
                // seconds, drawn as 2:05.
                digits[0] = (byte) ((timeLeft >> 3) / 60);
                digits[1] = 10;
                int seconds = (timeLeft >> 3) % 60;
                digits[2] = (byte) (seconds < 10 ? 0 : seconds / 10);
                digits[3] = (byte) (seconds % 10);
                for (int i = 0, x = hudX + timeOffsetX; i < 4; i++, x += 4) {
                    drawRegion(graphics, digitsImage, x, hudY + timeOffsetY, digits[i] * 4, 0, 5, 7, 0);
                }
            }
            if (-1 < messageIndex) {
                // A black copy one pixel to the right gives the message a shadow. It stays up for
                // messageTimer frames.
                graphics.setColor(-16777216);
                graphics.drawString(messages[messageIndex],
                        messageX - (SouthParkCanvas.stringWidth(messages[messageIndex]) >> 1) + 1 + 4, messageY + 8, 0);
                graphics.setColor(-1);
                graphics.drawString(messages[messageIndex],
                        messageX - (SouthParkCanvas.stringWidth(messages[messageIndex]) >> 1) + 4, messageY + 8, 0);
                if (--messageTimer <= 0) {
                    messageIndex = -1;
                }
            }
            graphics.setColor(255, 0, 0);
        }
    }

    private static void setHudLayout(int layout) {
        hudLayout = layout;
        if (layout == 0) {
            // Layout 0 is a column that starts 21 pixels right of its anchor and slides in. Layout
            // 1 is a bar that starts 18 pixels above its anchor and slides down.
            hudX = hudX0 + 21;
            hudY = hudY0;
            labelOffsetX = 1;
            labelOffsetY = 1;
            scoreOffsetX = 1;
            scoreOffsetY = 7;
            heartOffsetX = 3;
            heartOffsetY = 15;
            energyOffsetX = 8;
            energyOffsetY = 32;
            faceOffsetX = 2;
            faceOffsetY = 55;
            clockOffsetX = 5;
            clockOffsetY = 40;
            timeOffsetX = 3;
            timeOffsetY = 53;
        } else {
            hudX = hudX1;
            hudY = hudY1 - 18;
            labelOffsetX = 1;
            labelOffsetY = 1;
            scoreOffsetX = 1;
            scoreOffsetY = 7;
            heartOffsetX = 30;
            heartOffsetY = 1;
            energyOffsetX = 49;
            energyOffsetY = 5;
            faceOffsetX = 64;
            faceOffsetY = 1;
            clockOffsetX = 67;
            clockOffsetY = 1;
            timeOffsetX = 80;
            timeOffsetY = 7;
        }
    }

    public static int getKey() {
        // The script can replace input with forcedKey while forcedKeyMode is non-zero.
        if (forcedKeyMode == 0) {
            return SouthParkCanvas.getKeyAction();
        }
        return forcedKey;
    }

    // Centers the camera on a point, kept inside the first map
    private static void centerCamera(int centerX, int centerY) {
        // Clamps against the size of map 0 so the view stays inside it when that map is at least
        // as large as the screen.
        int mapWidth = maps[0].columns * maps[0].tileWidth;
        int mapHeight = maps[0].rows * maps[0].tileHeight;
        int x = centerX - (SouthParkCanvas.screenWidth >> 1);
        int y = centerY - (SouthParkCanvas.screenHeight >> 1);
        if (x < 0) {
            x = 0;
        } else if (x + SouthParkCanvas.screenWidth > mapWidth) {
            x = mapWidth - SouthParkCanvas.screenWidth;
        }
        if (y < 0) {
            y = 0;
        } else if (y + SouthParkCanvas.screenHeight > mapHeight) {
            y = mapHeight - SouthParkCanvas.screenHeight;
        }
        cameraX = x;
        cameraY = y;
    }

    public static void pushCameraMode(int mode) {
        // Saves only one level deep.
        savedCameraMode = cameraMode;
        cameraMode = mode;
    }

    public static void popCameraMode() {
        cameraMode = savedCameraMode;
    }

    private static void updateCamera() {
        int targetX;
        int targetY;
        switch (cameraMode) {
            case 0:
                return;
            case 1:
                cameraX = cameraPosX;
                cameraY = cameraPosY;
                // Mode 1 only clamps at 0, so a fixed point may still show past the right or
                // bottom edge.
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                    return;
                }
                return;
            case 2: {
                int mapHeight = maps[0].rows * maps[0].tileHeight;
                // Mode 2 follows the target's x, clamped to the track, while y stays fixed from
                // rowBaseY.
                int x = actors[cameraTarget].posX - cameraOffsetX;
                int y = rowBaseY - cameraOffsetY;
                if (x < 0) {
                    x = 0;
                } else if (x + SouthParkCanvas.screenWidth > trackLength) {
                    x = trackLength - SouthParkCanvas.screenWidth;
                }
                if (y < 0) {
                    y = 0;
                } else if (y + SouthParkCanvas.screenHeight > mapHeight) {
                    y = mapHeight - SouthParkCanvas.screenHeight;
                }
                // Eases halfway to the target each frame: from 0 to 100 it moves 50, 75, 87 and so
                // on. When the half-step rounds to 0 it snaps to the target. The step is kept in
                // scrollDelta for the select screen.
                if (x != cameraX) {
                    scrollDelta = x - cameraX >> 1;
                    cameraX = scrollDelta == 0 ? x : cameraX + scrollDelta;
                }
                cameraY = y;
                return;
            }
            case 3:
                targetX = actors[cameraTarget].posX;
                targetY = actors[cameraTarget].posY;
                break;
            case 4: {
                // follows a path of segments, positions in quarter pixels
                cameraPosX += cameraStepX;
                cameraPosY += cameraStepY;
                cameraDistance += cameraSpeed;
                // For example, step 0x0324 is a 3-tile segment going right at speed 4 quarter
                // pixels, one pixel a frame. On 16-pixel tiles it ends after 48 frames, when the
                // distance reaches 192.
                if ((cameraDistance >> 2) / maps[0].tileWidth >= segmentLength) {
                    int tileWidth = maps[0].tileWidth;
                    short step = cameraPath[pathIndex++];
                    cameraStepY = 0;
                    cameraStepX = 0;
                    cameraSpeed = step & 0x1f;
                    cameraDistance = 0;
                    segmentLength = step >> 8;
                    // At every turn the position snaps to the centre of its tile, so rounding does
                    // not build up along the path.
                    cameraPosX = (cameraPosX >> 2) / tileWidth * tileWidth + (tileWidth >> 1) << 2;
                    cameraPosY = (cameraPosY >> 2) / tileWidth * tileWidth + (tileWidth >> 1) << 2;
                    switch (step >> 5 & 3) {
                        case 0:
                            cameraStepY = -cameraSpeed;
                            break;
                        case 1:
                            cameraStepX = cameraSpeed;
                            break;
                        case 2:
                            cameraStepY = cameraSpeed;
                            break;
                        case 3:
                            cameraStepX = -cameraSpeed;
                            break;
                        default:
                            break;
                    }
                    // Vertical moves use the column HUD and horizontal moves the bar HUD.
                    setHudLayout(step >> 5 & 1);
                }
                targetX = cameraPosX >> 2;
                targetY = cameraPosY >> 2;
                break;
            }
            default:
                return;
        }
        centerCamera(targetX, targetY);
    }

    public static int spawnActor(int type, int x, int y, int flags, int param) {
        // Returns the pool index of the new actor, or -1 with nothing spawned when the pool is
        // full.
        int index = allocActor();
        if (-1 < index) {
            actors[index].init(type, x, y, flags, param);
        }
        return index;
    }

    public static void pushScriptState(int newState) {
        savedScriptState = scriptState;
        scriptState = newState;
    }

    public static void popScriptState() {
        scriptState = savedScriptState;
    }

    private static byte nextScriptByte() {
        return script[scriptPos++];
    }

    private static short nextScriptShort() {
        // Little-endian, like readShort. Java's left-to-right evaluation reads the low byte first.
        return (short) (script[scriptPos++] & 0xff | script[scriptPos++] << 8);
    }

    // Runs level script commands until one of them waits or stops
    private static void runScript() {
        // Commands that end with continue stop this frame's run, because the loop test sees again
        // = 0. Commands that set next to 1 go straight on to the next command in the same frame.
        int again;
        do {
            again = 0;
            switch (scriptState) {
                case 0:
                    // A wait of n leaves n frames idle. On the frame where the wait reaches 0, it
                    // falls through and runs the next command at once.
                    if (scriptWait-- > 0) {
                        break;
                    }
                    scriptState = 1;
                    // falls through
                case 1: {
                    int next;
                    switch (nextScriptByte()) {
                        case 0:
                            scriptWait = unsignedByte(nextScriptByte());
                            scriptState = 0;
                            continue;
                        case 1:
                            scriptState = 2;
                            continue;
                        case 2: {
                            scriptWait = unsignedByte(nextScriptByte());
                            byte spawn;
                            // The spawn byte packs the row in bits 0-2, the type in bits 3-5 and
                            // mirroring in bit 6: 0x4B spawns type 1 in row 3, mirrored. Since the
                            // loop runs again, its wait starts counting in the same frame.
                            spawnActor((spawn = nextScriptByte()) >> 3 & 7, 0, rowBaseY + rowHeight * (spawn & 7),
                                    (spawn & 0x40) == 0 ? 0 : 8192, 0);
                            scriptState = 0;
                            next = 1;
                            break;
                        }
                        case 3: {
                            byte value = nextScriptByte();
                            Actor actor;
                            (actor = actors[value & 0xf]).speed = value >> 4;
                            if (actor.speedCounter > 0) {
                                actor.speedCounter = actor.speed;
                            }
                            next = 1;
                            break;
                        }
                        case 4:
                            actors[nextScriptByte()].action = nextScriptByte();
                            next = 1;
                            break;
                        case 5:
                            forcedKeyMode = nextScriptByte();
                            next = 1;
                            break;
                        case 6:
                            forcedKey = nextScriptByte();
                            next = 1;
                            break;
                        case 7:
                            forcedKey = -1;
                            next = 1;
                            break;
                        case 8:
                            state = nextScriptByte();
                            next = 1;
                            break;
                        case 9:
                            cameraMode = nextScriptByte();
                            next = 1;
                            break;
                        case 10: {
                            scriptWait = unsignedByte(nextScriptByte());
                            byte spawn = nextScriptByte();
                            byte param = nextScriptByte();
                            spawnActor(spawn >> 3 & 7, 0, rowBaseY + rowHeight * (spawn & 7),
                                    (spawn & 0x40) == 0 ? 0 : 8192, param);
                            scriptState = 0;
                            next = 1;
                            break;
                        }
                        case 11:
                            scriptState = 3;
                            continue;
                        case 12:
                            state = 2;
                            timer = 0;
                            next = 1;
                            break;
                        case 13:
                            // Java evaluates arguments left to right, so the bytes are read in
                            // order: type, unsigned x, unsigned y, mirror flag, param.
                            spawnActor(nextScriptByte(), unsignedByte(nextScriptByte()), unsignedByte(nextScriptByte()),
                                    nextScriptByte() == 0 ? 0 : 8192, nextScriptByte());
                            next = 1;
                            break;
                        case 15:
                            counter = nextScriptShort();
                            next = 1;
                            break;
                        case 16:
                            skyColor = nextScriptByte();
                            next = 1;
                            break;
                        case 17:
                            // A count of n runs the body n times: command 18 jumps back to just
                            // after this command while the decremented count stays above 0. There
                            // is one loop register, so loops cannot nest.
                            scriptLoopCount = nextScriptByte();
                            scriptLoopPos = scriptPos;
                            next = 1;
                            break;
                        case 18:
                            if (--scriptLoopCount > 0) {
                                scriptPos = scriptLoopPos;
                            }
                            next = 1;
                            break;
                        case 19:
                            actors[nextScriptByte()].direction = nextScriptByte();
                            next = 1;
                            break;
                        case 20:
                            pushScriptState(nextScriptByte());
                            next = 1;
                            break;
                        case 21:
                            // Like command 13, but x and y are screen percentages.
                            spawnActor(nextScriptByte(), nextScriptByte() * SouthParkCanvas.screenWidth / 100,
                                    nextScriptByte() * SouthParkCanvas.screenHeight / 100,
                                    nextScriptByte() == 0 ? 0 : 8192, nextScriptByte());
                            next = 1;
                            break;
                        default:
                            // An unknown opcode is skipped and ends this frame's run. The next
                            // frame continues after it.
                            continue;
                    }
                    again = next;
                    break;
                }
                case 3:
                    // State 3 resumes the script as soon as scriptLock is 0.
                    if (scriptLock == 0) {
                        scriptState = 1;
                        again = 1;
                    }
                    break;
                case 4:
                    // On the select screen, a preview actor for the selected level is added each
                    // time the level changes. The first one snaps the camera to its target instead
                    // of easing there.
                    if (previewLevel != level) {
                        spawnActor(0, 0, rowBaseY + rowHeight * 2, 8192, level);
                        if (-1 == previewLevel) {
                            cameraX = actors[cameraTarget].posX - cameraOffsetX;
                            if (cameraX < 0) {
                                cameraX = 0;
                            }
                        }
                        previewLevel = level;
                    }
                    break;
                default:
                    break;
            }
        } while (again != 0);
    }

    public static void pause() {
        // Opens the pause box directly, for example when the canvas loses focus.
        paused = 1;
        menuTexts = new String[1];
        menuTexts[0] = texts[31];
    }

    private static int updatePause(Graphics graphics) {
        if (pauseAllowed) {
            int key;
            // Key actions 11 and 12 both toggle pause. The box text is rebuilt each time pause
            // opens.
            if ((key = SouthParkCanvas.getPendingKeyAction()) == 11 || key == 12) {
                if ((paused ^= 1) != 0) {
                    menuTexts = new String[1];
                    menuTexts[0] = texts[31];
                } else {
                    clearArray(menuTexts);
                    menuTexts = null;
                }
            }
            if (paused != 0) {
                int textWidth = SouthParkCanvas.stringWidth(menuTexts[0]);
                int x = (SouthParkCanvas.screenWidth - textWidth >> 1) - 4;
                // The box is centred for text about 15 pixels tall, with 4 pixels of padding.
                int y = (SouthParkCanvas.screenHeight - 15 >> 1) - 4;
                int boxWidth = textWidth + 8;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(x, y, boxWidth, 23);
                graphics.setColor(-1);
                graphics.drawRect(x, y, boxWidth, 23);
                graphics.drawString(menuTexts[0], x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
            }
        }
        return paused;
    }

    public static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        // Leaves black as the current colour for later drawing.
        graphics.setColor(-16777216);
    }

    // Draws part of an image, mirrored horizontally when flip is not 0
    public static void drawRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int flip) {
        // Clips to the destination rectangle, also bounded by a 128-by-128 area, and then draws
        // the whole image shifted so the source region lands at (x, y). The old clip is restored
        // afterward.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Setting the clip replaces the old one, so the height is trimmed here to keep the bottom
        // inside it.
        if (y + height > clipY + clipHeight) {
            height = clipY + clipHeight - y;
        }
        if (flip == 0) {
            graphics.setClip(x, y, width, height);
            graphics.clipRect(0, 0, 128, 128);
            graphics.drawImage(image, x - srcX, y - srcY, 0);
        } else {
            graphics.setClip(x, y, width, height);
            graphics.clipRect(0, 0, 128, 128);
            // 8192 is the horizontal-flip setting of DirectGraphics. In the mirrored image the
            // region starts at width - (srcX + w): for a 64-wide image with srcX 16 and w 16, the
            // image is drawn 32 pixels left of x.
            DirectUtils.getDirectGraphics(graphics)
                    .drawImage(image, x - (image.getWidth() - (srcX + width)), y - srcY, 0, 8192);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Seeded from the clock, so sequences differ from run to run.
     */
    private static Random random = new Random(System.currentTimeMillis());

    public static int randomInt() {
        return random.nextInt();
    }

    public static int abs(int value) {
        return Math.abs(value);
    }

    private static void setBitStream(byte[] data) {
        bitPos = 0;
        bitData = data;
    }

    // Reads a value of the given bit width, most significant bit first
    private static int readBits(int count) {
        // Bits are read most significant first and may cross byte boundaries: reading 3 bits from
        // 0b10110000 at bit 0 gives 0b101 = 5, leaving the cursor at bit 3.
        int value = 0;
        for (int i = 1; i <= count; i++) {
            int byteIndex = bitPos >> 3;
            value += (bitData[byteIndex] >> 7 - (bitPos - (byteIndex << 3)) & 1) << count - i;
            bitPos++;
        }
        return value;
    }

    private static void loadSoftkeys() {
        softkeyImage = PakReader.loadImage(116);
        System.gc();
    }

    public static void drawSoftkey(Graphics graphics, int side) {
        // Side 0 puts the left glyph at x 1 and side 1 the right glyph 8 pixels from the right
        // edge. Each is a 7-by-4 cell, taken from row 0 or row 4 of the soft-key image.
        int x = side == 0 ? 1 : SouthParkCanvas.screenWidth - 8;
        int y = SouthParkCanvas.screenHeight - 5;
        int srcY = side == 1 ? 4 : 0;
        drawRegion(graphics, softkeyImage, x, y, 0, srcY, 7, 4, 0);
    }
}
