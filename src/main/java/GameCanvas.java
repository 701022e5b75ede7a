/*
 * Runs the game as a full-screen canvas driven by its own thread, which repaints about every
 * frameDelay milliseconds and does all game logic inside paint. Each frame first applies delayed
 * hint text and loads the resources of any requested state. It then dispatches on gameState to
 * draw and read keys, and requests the next state. At the end of the same frame it releases the
 * old state's resources and saves a 300-byte context record. Key events only store mapped action
 * codes in static fields that paint consumes, and static helpers pack big-endian bit fields into
 * saveData, wrap text for a message box and drive the score-upload SMS confirmation screens.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    public static MIDlet midlet = null;
    /**
     * Current state number used by paint's switch; numbers with no case of their own go to the
     * gameScreen init, paint and release calls.
     */
    private int gameState;
    /**
     * State asked for by requestState and loaded at the start of the next paint; -1 means no
     * change is pending.
     */
    private int pendingState;
    public static int frameDelay;
    private static int frameCounter;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Mapped action of the key held down, cleared on release; paint also clears a held 8 after one
     * frame.
     */
    public static int heldKey;
    /**
     * Mapped action of the latest press, kept after release; paint clears it at the end of any
     * frame in which it did not change, so each press is seen by one frame.
     */
    public static int pressedKey;
    /**
     * Set to 1 by hideNotify when the canvas is hidden during play with the menu closed; nothing
     * here resets it.
     */
    public static int hiddenInPlay = 0;
    /**
     * True once enterPendingState has loaded the current state; while false, paint skips drawing
     * and leaveState does nothing.
     */
    private boolean stateLoaded;
    public static GameScreen gameScreen;
    public static GameCanvas instance;
    private ScrollText textScreen;
    private ScrollText menuList;
    /**
     * In state 9, true while the pause menu list is shown instead of the level being played.
     */
    private static boolean menuActive;
    private MenuScreen menuScreen;
    /**
     * Persistent context, read and written through readBitField and writeBitField and stored in
     * record store "context" at each state change.
     */
    public static byte[] saveData;
    public static String hintLeft;
    public static String hintRight;
    /**
     * Frames left before the pending hint texts are shown; negative when idle.
     */
    public int hintTimer;
    public static Player musicPlayer;
    public Thread gameThread;
    /**
     * Soft key from the raw code: 7 after 21 or -21, 6 after 22 or -22, -1 after release or once
     * an SMS frame has used it.
     */
    public static int softKey;
    public String pendingHintLeft;
    public String pendingHintRight;
    public static boolean musicEnabled = true;
    public static final Font font;
    public static String[] wrappedLines;
    /**
     * Frames drawn since the last state request; 0 makes the SMS states wrap their message once on
     * entry.
     */
    public static int drawCount;
    /**
     * Next state picked on the level-end or game-over screen, held while the SMS confirmation
     * runs; -1 once used.
     */
    public static int choice;
    /**
     * Vector reused by every wrapText call.
     */
    public static Vector lineBuffer;
    public static final String[] messages;
    public static String[] statusMessages = new String[]{"等待玩家操作。", "等待玩家操作。", "信息发送中，请稍候。", "恭喜，信息成功发送。", "提醒，信息发送失败。"};
    public static byte[] levelData;
    public static String softLeftText;
    public static String softRightText;

    /**
     * The frame thread starts only after init has set the screen size, the key fields and the
     * first pending state, 100.
     */
    public GameCanvas(MIDlet owner) {
        gameState = 100;
        pendingHintLeft = "";
        pendingHintRight = "";
        instance = this;
        midlet = owner;
        setFullScreenMode(true);
        init();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Loops while the current thread is still gameThread, so assigning another thread or null to
     * gameThread ends the loop after the current frame. With frameDelay 100 and a 30 ms frame it
     * sleeps 70 ms; a frame slower than 100 ms gets no sleep. Any exception outside the sleep ends
     * the loop silently.
     */
    public final void run() {
        try {
            long frameStart = System.currentTimeMillis();
            for (Thread thread = Thread.currentThread(); thread == gameThread; frameStart = System.currentTimeMillis()) {
                tick();
                long elapsed = System.currentTimeMillis() - frameStart;
                if (elapsed < frameDelay)
                    try {
                        Thread.sleep(frameDelay - elapsed);
                    } catch (Exception exception) {
                    }
            }

        } catch (Exception exception1) {
        }
    }

    private void tick() {
        frameCounter++;
        // repaint followed by serviceRepaints waits for paint to finish, so the game logic runs
        // once per loop iteration at this thread's pace.
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        try {
            // Hints and state loading come before drawing, so a state requested in the previous
            // frame is loaded and drawn in this one.
            updateHintTimer();
            enterPendingState();
            // Captured so the end of the frame can tell whether a new press arrived while painting
            // or the state changed.
            int keyAtStart = pressedKey;
            int stateAtStart = gameState;
            // Resets the clip, since drawMessageBox and drawSoftKeys leave it narrowed to a box or
            // label.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (stateLoaded) {
                // -1 keeps the current state, because requestState(-1) changes nothing.
                int nextState = -1;
                System.out.println("gameState:" + gameState);
                states:
                switch (gameState) {
                    default:
                        // States without their own case are drawn by gameScreen.paintState, whose
                        // result is the next state.
                        nextState = gameScreen.paintState(graphics, gameState);
                        break;

                    case 0:
                        nextState = GameScreen.paintSplash(graphics);
                        break;

                    case 1:
                        nextState = menuScreen.paint(graphics);
                        break;

                    case 3:
                    case 7:
                    case 24:
                        // Text screens read the held key, so holding a key keeps acting on them;
                        // any result other than -1 from handleKey leads to state 1.
                        int key = getHeldKey();
                        textScreen.paint(graphics);
                        if (key != -1) {
                            int result = textScreen.handleKey(key);
                            if (result != -1)
                                nextState = 1;
                        } else {
                            textScreen.resetScroll();
                        }
                        break;

                    case 23:
                        // Same as the text screens above, but finishing leads to state 9; state 22
                        // leads here, so the order is 22, 23, 9.
                        key = getHeldKey();
                        textScreen.paint(graphics);
                        if (key != -1) {
                            int result = textScreen.handleKey(key);
                            if (result != -1)
                                nextState = 9;
                        } else {
                            textScreen.resetScroll();
                        }
                        break;

                    case 9:
                        if (menuActive) {
                            // The pause menu reads the one-shot pressedKey rather than the held
                            // key, so each press acts once.
                            int menuKey = getLastKey();
                            menuList.paint(graphics);
                            if (menuKey != -1) {
                                int result = menuList.handleKey(menuKey);
                                if (result != -1) {
                                    // With bit 0x200 of the list mode set the result leaves to
                                    // state 1; otherwise the menu closes and play resumes, and in
                                    // both cases the play hint returns.
                                    if ((menuList.mode & 0x200) == 0x200)
                                        nextState = 1;
                                    else
                                        menuActive = false;
                                    setHints("菜单", "", 1);
                                }
                            } else {
                                menuList.resetScroll();
                            }
                        } else if (!menuActive) {
                            nextState = gameScreen.paintLevel(graphics);
                            // Action 3 comes from raw key -21 in mapKey; the menu opens only while
                            // lives remain, after GameScreen.paused is set to 0.
                            if (pressedKey == 3 && GameScreen.lives > 0) {
                                GameScreen.paused = 0;
                                menuActive = true;
                                pressedKey = -1;
                                setHints(GameScreen.texts[36], GameScreen.texts[35], 1);
                            }
                        }
                        break;

                    case 100:
                        // Startup question box: soft key 6 turns music on, 7 turns it off, and
                        // both go to state 0; with no soft key the box stays.
                        drawMessageBox(graphics);
                        if (Math.abs(softKey) == 6) {
                            musicEnabled = true;
                            nextState = 0;
                        } else
                        if (Math.abs(softKey) == 7) {
                            musicEnabled = false;
                            nextState = 0;
                        }
                        break;

                    case 22:
                        int storyKey = getHeldKey();
                        textScreen.paint(graphics);
                        if (storyKey != -1) {
                            int result = textScreen.handleKey(storyKey);
                            if (result != -1)
                                nextState = 23;
                        } else {
                            textScreen.resetScroll();
                        }
                        break;

                    case 11:
                        // The SMS screens form a sub-machine on SmsSender's state: 0 shows the
                        // choice screen, 1 asks to confirm, 2 waits for the send, 3 and 4 wait for
                        // a soft key to leave.
                        switch (SmsSender.getState()) {
                        case 0:
                            // wrappedLines is built on the first frame after the state request,
                            // because requestState reset drawCount to 0; the message box in later
                            // substates draws these lines.
                            if (drawCount == 0)
                                wrappedLines = wrapText(messages[0], '|', 150);
                            drawCount++;
                            // Stays in substate 0 while the screen returns -1; any other result is
                            // kept in choice and entered only after the SMS step.
                            choice = GameScreen.paintLevelEnd(graphics);
                            if (choice != -1) {
                                setSoftKeys("确定", "返回");
                                SmsSender.setState(1);
                            }
                            break;

                        case 1:
                            // Soft key 6 sends a message whose body is a fixed prefix followed by
                            // SmsSender.smsCode and the score; soft key 7 skips sending and goes
                            // to the chosen state.
                            if (Math.abs(softKey) == 6) {
                                setSoftKeys("", "");
                                SmsSender.setState(2);
                                SmsSender.setMessage("12345678", new StringBuffer("YXSC15").append(SmsSender.smsCode).append(GameScreen.score).toString());
                                SmsSender.sendAsync();
                            } else
                            if (Math.abs(softKey) == 7) {
                                SmsSender.showStatus(0);
                                nextState = choice;
                                // -1 marks the choice as used. nextState carries it out.
                                choice = -1;
                            } else {
                                drawMessageBox(graphics);
                            }
                            break;

                        case 2:
                            // While sending, timeouts are polled each frame and soft keys are
                            // ignored.
                            SmsSender.checkTimeout();
                            drawMessageBox(graphics);
                            break;

                        case 3:
                        case 4:
                            // Either soft key leaves to the saved choice.
                            if (Math.abs(softKey) == 6 || Math.abs(softKey) == 7) {
                                SmsSender.showStatus(0);
                                nextState = choice;
                                choice = -1;
                            } else {
                                drawMessageBox(graphics);
                            }
                            break;

                        default:
                            // unknown send state: leave the soft key untouched
                            break states;
                        }
                        // Clearing softKey after each handled frame makes a held soft key act only
                        // once.
                        softKey = -1;
                        break;

                    case 12:
                        // Same flow as state 11 for the game-over screen, with messages[2], status
                        // 2 when leaving, and only the right label shown while sending.
                        switch (SmsSender.getState()) {
                        case 0:
                            if (drawCount == 0)
                                wrappedLines = wrapText(messages[2], '|', 150);
                            drawCount++;
                            choice = GameScreen.paintGameOver(graphics);
                            if (choice != -1) {
                                setSoftKeys("确定", "返回");
                                SmsSender.setState(1);
                            }
                            break;

                        case 1:
                            if (Math.abs(softKey) == 6) {
                                setSoftKeys("确定", "");
                                SmsSender.setState(2);
                                SmsSender.setMessage("12345678", new StringBuffer("YXSC15").append(SmsSender.smsCode).append(GameScreen.score).toString());
                                SmsSender.sendAsync();
                            } else
                            if (Math.abs(softKey) == 7) {
                                SmsSender.showStatus(2);
                                nextState = choice;
                                choice = -1;
                            } else {
                                drawMessageBox(graphics);
                            }
                            break;

                        case 2:
                            SmsSender.checkTimeout();
                            drawMessageBox(graphics);
                            break;

                        case 3:
                        case 4:
                            if (Math.abs(softKey) == 6 || Math.abs(softKey) == 7) {
                                SmsSender.showStatus(2);
                                nextState = choice;
                                choice = -1;
                            } else {
                                drawMessageBox(graphics);
                            }
                            break;

                        default:
                            // unknown send state: leave the soft key untouched
                            break states;
                        }
                        softKey = -1;
                        break;
                    }
                // Runs every frame; with nextState -1 nothing is requested.
                requestState(nextState);
            }
            // A press that arrived from the event thread while this frame was painting survives
            // into the next frame; otherwise pressedKey is used up here, and it is always cleared
            // when the state changed.
            if (pressedKey == keyAtStart || gameState != stateAtStart)
                pressedKey = -1;
            // A held action 8 (fire) acts for one frame only, so each press fires once.
            if (heldKey == 8)
                heldKey = -1;
            // Hints are drawn last so they sit over the state's drawing; leaveState then frees the
            // old state if a new one was requested this frame.
            drawHints(graphics);
            leaveState();
        } catch (Exception exception) {
            // An exception skips the rest of the frame, including leaveState; the next frame
            // starts again from enterPendingState.
            System.out.println("catch!");
        }
    }

    private static void drawHints(Graphics graphics) {
        // Hints are hidden whenever SmsSender's state is not 0, so they never cover the
        // confirmation screens.
        if (SmsSender.getState() != 0) return;
        Font currentFont = graphics.getFont();
        // Uses the graphics' current font, not the static font; the pills are 12 px taller than
        // this height, so their bottom corners fall below the screen.
        int height = currentFont.getHeight() - 1;
        if (hintLeft.length() > 0) {
            // Fill and outline colours are packed RGB ints; the text is black.
            graphics.setColor(6011647);
            int width = currentFont.stringWidth(hintLeft) + 2;
            // The pill starts at x -13 so its left rounded corners fall off screen.
            graphics.fillRoundRect(-13, screenHeight - height, width + 12 + 1, height + 12, 12, 12);
            graphics.setColor(3635883);
            graphics.drawRoundRect(-13, screenHeight - height, width + 12, height + 12, 12, 12);
            graphics.setColor(0);
            graphics.drawString(hintLeft, 1, (screenHeight - height) + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (hintRight.length() > 0) {
            graphics.setColor(6011647);
            int width = currentFont.stringWidth(hintRight) + 2;
            // Mirrors the left pill. Its right side extends past the screen edge.
            graphics.fillRoundRect(screenWidth - width, screenHeight - height, width + 12, height + 12, 12, 12);
            graphics.setColor(3635883);
            graphics.drawRoundRect(screenWidth - width, screenHeight - height, width + 12, height + 12, 12, 12);
            graphics.setColor(0);
            graphics.drawString(hintRight, screenWidth, (screenHeight - height) + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public final void keyPressed(int keyCode) {
        try {
            // The soft key is taken from the raw code before mapping, so it is set even when
            // mapKey returns -1.
            if (Math.abs(keyCode) == 21)
                softKey = 7;
            else
              if (Math.abs(keyCode) == 22)
                softKey = 6;
            // If mapKey throws, for example when getGameAction gets a code that is not a valid
            // key, keyCode keeps the raw value and that value is stored in both key fields.
            keyCode = mapKey(keyCode);
        } catch (Exception exception) {
            System.out.println("Catch key!");
            System.out.println(keyCode);
            exception.printStackTrace();
        }
        heldKey = keyCode;
        pressedKey = keyCode;
    }

    public final void keyReleased(int keyCode) {
        // pressedKey is kept, so a short tap is still seen by the next frame.
        heldKey = -1;
        softKey = -1;
    }

    public static int getLastKey() {
        return pressedKey;
    }

    private int mapKey(int keyCode) {
        // Results: 1 for UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 fire, 3 from -21, 11 star, 12 pound, -1
        // ignored. In state 9 with the menu closed, -22 and FIRE give -1 while key 5 gives 8;
        // outside that, key 5 gives -1. Keys 1 and 7 give 49 and 9 only in state 9 when
        // objects[0].type is 18.
        switch (keyCode) {
        case -22:
            if (gameState == 9 && !menuActive)
                return -1;
            else
                return 8;

        case -21:
            return 3;

        case KEY_POUND:
            return 12;

        case KEY_STAR:
            return 11;

        case KEY_NUM1:
            if (gameState == 9) {
                if (GameScreen.objects[0].type == 18) return 49;
                else return -1;
            } else return -1;

        case KEY_NUM2:
            return 1;

        case KEY_NUM4:
            return 2;

        case KEY_NUM5:
            if (gameState == 9 && !menuActive)
                return 8;
            else return -1;

        case KEY_NUM6:
            return 5;

        case KEY_NUM7:
            if (gameState == 9) {
                if (GameScreen.objects[0].type == 18) return 9;
                else return -1;
            } else return -1;

        case KEY_NUM8:
            return 6;

        default:
            // Other codes fall back to the platform game actions, so direction keys give the same
            // numbers as keys 2, 4, 6 and 8.
            switch (getGameAction(keyCode)) {
            case UP:
                return 1;

            case LEFT:
                return 2;

            case RIGHT:
                return 5;

            case DOWN:
                return 6;

            case FIRE:
                if (gameState == 9 && !menuActive)
                    return -1;
                else
                    return 8;

            default:
                return -1;
            }
        }
    }

    /**
     * Hint text changes are delayed by the given number of frames. With delay 1 the hint shows on
     * the next paint, and with delay 5 after five frames.
     */
    public final void setHints(String left, String right, int delay) {
        pendingHintLeft = left;
        pendingHintRight = right;
        hintTimer = delay;
    }

    private void updateHintTimer() {
        // Runs once per paint; after the timer reaches 0 it goes to -1 and stays idle. A delay of
        // 0 or less never applies the pending texts, since the first decrement already passes 0.
        if (hintTimer < 0)
            return;
        hintTimer--;
        if (hintTimer == 0) {
            hintLeft = pendingHintLeft;
            hintRight = pendingHintRight;
        }
    }

    private void init() {
        // saveData is allocated before loadContext, which may replace it, and wrappedLines is
        // filled from messages[3] before state 100 shows it in the music question box.
        ResourceReader.resourceDir = "";
        screenWidth = getWidth();
        screenHeight = getHeight();
        heldKey = -1;
        pressedKey = -1;
        stateLoaded = false;
        gameScreen = new GameScreen(this);
        saveData = new byte[300];
        loadContext();
        wrappedLines = wrapText(messages[3], '|', 150);
        setSoftKeys("开启", "关闭");
        requestState(100);
        frameCounter = 0;
        // 100 ms per frame gives about ten frames a second.
        frameDelay = 100;
        menuList = new ScrollText(528, null, 15);
        // The image is handed to ScrollText and its cache slot cleared before System.gc.
        ScrollText.image = ResourceReader.loadImage(105);
        ResourceReader.imageCache[105] = null;
        System.gc();
        MenuScreen.loadResources();
    }

    private void enterPendingState() {
        // When a loader returns false, gameState and pendingState stay as they were and
        // stateLoaded is false, so paint draws nothing, leaveState does nothing and the same
        // loader runs again next frame. Cases without a loader keep stateLoaded true and switch at
        // once.
        if (pendingState == -1)
            return;
        stateLoaded = true;
        System.gc();
        switch (pendingState) {
        default:
            stateLoaded = gameScreen.initState(pendingState);
            break;

        case 0:
            stateLoaded = GameScreen.initSplash();
            setHints("", "", 1);
            break;

        case 1:
            menuScreen = new MenuScreen();
            break;

        case 3:
            buildScoreText();
            setHints(GameScreen.texts[40], "", 1);
            break;

        case 7:
            textScreen = new ScrollText(4, null, 18);
            setHints(GameScreen.texts[40], "", 1);
            break;

        case 9:
            stateLoaded = gameScreen.loadLevel(GameScreen.levelIndex);
            menuActive = false;
            setHints("菜单", "", 5);
            break;

        case 11:
            stateLoaded = GameScreen.initLevelEnd();
            setHints("", GameScreen.texts[37], 1);
            break;

        case 12:
            stateLoaded = GameScreen.initGameOver();
            setHints("", GameScreen.texts[37], 1);
            break;

        case 16:
            // State 16 ends the MIDlet; stateLoaded false keeps the state from being entered or
            // drawn.
            stateLoaded = false;
            midlet.notifyDestroyed();
            break;

        case 22:
            // The text id is offset by the level index; for index 2 it is 122 here and 4 in state
            // 23.
            textScreen = new ScrollText(0, null, 120 + GameScreen.levelIndex);
            setHints("", GameScreen.texts[37], 1);
            break;

        case 23:
            textScreen = new ScrollText(1, null, 2 + GameScreen.levelIndex);
            setHints("", GameScreen.texts[37], 1);
            break;

        case 24:
            textScreen = new ScrollText(4, null, 12);
            setHints(GameScreen.texts[40], "", 1);
            break;
        }
        if (!stateLoaded)
            return;
        gameState = pendingState;
        pendingState = -1;
    }

    private void leaveState() {
        // Acts only when the current state is loaded and another was requested; saveData is then
        // written to the store, so context is saved on every state change.
        if (!stateLoaded) return;
        if (pendingState == -1) return;
        switch (gameState) {
        default:
            gameScreen.releaseState(gameState);
            break;

        case 0:
            GameScreen.releaseSplash();
            break;

        case 1:
            menuScreen = null;
            break;

        case 23:
        case 24:
        case 7:
        case 22:
            textScreen = null;
            break;

        case 9:
            gameScreen.unloadLevel();
            break;

        case 11:
            GameScreen.releaseLevelEnd();
            break;

        case 12:
            GameScreen.releaseGameOver();
            break;
        }
        setHints("", "", 1);
        stateLoaded = false;
        saveContext();
        System.gc();
    }

    private void requestState(int state) {
        // Any real request resets drawCount and sets the music: it plays only for state 1 and is
        // stopped for every other state.
        pendingState = state;
        if (pendingState != -1) {
            drawCount = 0;
            if (pendingState == 1)
                startMusic();
            else
                stopMusic();
        }
    }

    public static int getHeldKey() {
        return heldKey;
    }

    public static int textWidth(String text) {
        return Font.getDefaultFont().stringWidth(text);
    }

    public static short scaleByOneAndHalf(short value) {
        // Adds half of value rounded up: 5 gives 5 + 2 + 1 = 8, 4 gives 6, -5 gives -7. From 21845
        // up the result passes 32767 and wraps in the short cast.
        return (short)(value + (value >> 1) + (value & 1));
    }

    private void buildScoreText() {
        // Three 32-bit fields at byte offsets 0, 4 and 8 of saveData become the lines of the state
        // 3 screen, split by carriage returns.
        StringBuffer scores = new StringBuffer(128);
        scores.append(readBitField(0, 4)).append('\r');
        scores.append(readBitField(4, 4)).append('\r');
        scores.append(readBitField(8, 4)).append('\r');
        textScreen = new ScrollText(4, scores.toString(), 104);
    }

    private static void loadContext() {
        try {
            // On first run the store is empty, so the zeroed 300-byte buffer becomes record 1;
            // later runs replace saveData with record 1, whose length is whatever was last
            // written. Store errors are printed and leave saveData as it was.
            RecordStore store = RecordStore.openRecordStore("context", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(saveData, 0, saveData.length);
            } else {
                saveData = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    private static void saveContext() {
        try {
            // Writes record 1, adding it when the store is still empty; errors are printed and the
            // save is skipped.
            RecordStore store = RecordStore.openRecordStore("context", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(saveData, 0, saveData.length);
            } else {
                store.setRecord(1, saveData, 0, saveData.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public static int readBitField(int offset, int length) {
        // Offset and length are in bytes; readBitField(4, 4) reads bytes 4 to 7 as one big-endian
        // int.
        return readBits(offset << 3, length << 3);
    }

    public static void writeBitField(int offset, int length, int value) {
        writeBits(offset << 3, length << 3, value);
    }

    private static int readBits(int bit, int bitCount) {
        // Reads bits most significant first within each byte: bit 9 with 3 bits reads bits 6, 5
        // and 4 of saveData[1], counting 7 as the top. With 32 bits the first bit lands in the
        // sign bit, so a stored negative int reads back unchanged.
        int value = 0;
        for (int n = 1; n <= bitCount; n++) {
            int byteIndex = bit >> 3;
            value += (saveData[byteIndex] >> 7 - (bit - (byteIndex << 3)) & 1) << bitCount - n;
            bit++;
        }

        return value;
    }

    private static void writeBits(int bit, int bitCount, int value) {
        // Visits bits in the same order as readBits, so a write followed by a read of the same
        // range returns the low bitCount bits of value.
        for (int n = 1; n <= bitCount; n++) {
            int byteIndex = bit >> 3;
            int mask = 1 << 7 - (bit - (byteIndex << 3));
            // Only the low bitCount bits of value are stored. Higher bits are ignored.
            if ((value & 1 << bitCount - n) != 0)
                saveData[byteIndex] |= mask;
            else
                saveData[byteIndex] &= 255 ^ mask;
            bit++;
        }

    }

    private static void startMusic() {
        // Does nothing when music was turned off at the startup question.
        if (!musicEnabled) return;
        try {
            // Any existing player is closed first, so each call restarts the theme from the
            // beginning with a new player built from a MIDI classpath resource; errors are printed
            // and leave music off.
            if (musicPlayer != null)
                stopMusic();
            if (musicPlayer == null) {
                musicPlayer = Manager.createPlayer(SouthPark.instance.getClass().getResourceAsStream("/Sptheme.mid"), "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicPlayer.start();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void stopMusic() {
        try {
            if (musicPlayer != null) {
                // close() is always called, and any error is swallowed.
                if (musicPlayer.getState() == Player.STARTED)
                    musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception exception) {
        }
    }

    public final void hideNotify() {
        // Music stops whenever the canvas is hidden; hiddenInPlay records a hide during active
        // play.
        if (gameState == 9 && !menuActive)
            hiddenInPlay = 1;
        stopMusic();
    }

    public final void showNotify() {
        // Music resumes only in state 1, the one state in which requestState plays it.
        if (gameState == 1) startMusic();
    }

    public static void drawMessageBox(Graphics graphics) {
        // Blanks the whole screen to black first, so the box replaces whatever the state drew.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        // The box is 150 pixels wide, centred across the screen, with its top at a quarter of the
        // free height. For example, 4 lines at 16 px on a 320 px height give boxHeight 64 and boxY
        // 64.
        int boxX = (screenWidth - 150) / 2;
        int boxHeight = font.getHeight() * wrappedLines.length;
        int boxY = (screenHeight - boxHeight) / 4;
        // The clip is one pixel wider and taller than the box so drawRect's right and bottom edges
        // show; lines are drawn in red from the box's top-left corner.
        graphics.setClip(boxX, boxY, 151, boxHeight + 1);
        graphics.fillRect(boxX, boxY, 150, boxHeight);
        graphics.setColor(0x888888);
        graphics.drawRect(boxX, boxY, 150, boxHeight);
        graphics.setFont(font);
        graphics.setColor(0xff0000);
        for (int i = 0; i < wrappedLines.length; i++)
            graphics.drawString(wrappedLines[i], boxX, boxY + font.getHeight() * i, 0);

        drawSoftKeys(graphics);
    }

    /**
     * Breaks at the separator, which is dropped, or when line width would exceed maxWidth pixels.
     * The overflowing character starts the next line. The last segment is always added, so ""
     * gives one empty line.
     */
    public static String[] wrapText(String text, char separator, int maxWidth) {
        // With 10-pixel characters and maxWidth 150, the sixteenth character brings the width to
        // 160, so the first line keeps 15 characters and the next starts at width 10. A
        // separator's width is added but reset to 0, so it never forces a break by itself.
        int lineStart = 0;
        int pos = 0;
        int lineWidth = 0;
        char ch = '\0';
        int length = text.length();
        if (lineBuffer == null)
            lineBuffer = new Vector();
        lineBuffer.removeAllElements();
        while (pos < length) {
            ch = text.charAt(pos);
            lineWidth += font.charWidth(ch);
            if (ch == separator) {
                lineBuffer.addElement(text.substring(lineStart, pos));
                lineWidth = 0;
                lineStart = ++pos;
            } else
            if (lineWidth > maxWidth) {
                lineBuffer.addElement(text.substring(lineStart, pos));
                lineWidth = font.charWidth(ch);
                lineStart = pos++;
            } else {
                pos++;
            }
        }
        lineBuffer.addElement(text.substring(lineStart, pos));
        // The lines are copied out of the shared lineBuffer, so later calls leave this array
        // unchanged.
        String[] lines = new String[lineBuffer.size()];
        for (int i = 0; i < lines.length; i++)
            lines[i] = (String)lineBuffer.elementAt(i);

        System.gc();
        return lines;
    }

    private static byte[] readRecord(String name) {
        // Returns record 1 of the named store, or null when the store is missing or any step
        // fails.
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception exception) {
            return null;
        }
    }

    public static void writeRecord(String name, byte[] record) {
        try {
            // Existence is checked before opening with create set, because that open creates an
            // empty store; a store with no records gets addRecord, which makes record 1, otherwise
            // record 1 is replaced. Failures are ignored.
            boolean exists = recordExists(name);
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (!exists)
                store.addRecord(record, 0, record.length);
            else
                store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    private static boolean recordExists(String name) {
        RecordStore store;
        // False when the store cannot be opened, including when it does not exist, and when it has
        // no records.
        int count = 0;
        try {
            store = RecordStore.openRecordStore(name, false);
            count = store.getNumRecords();
            store.closeRecordStore();
        } catch (Exception exception) {
        }
        return count != 0;
    }

    private static void loadLevelData() {
        // First run stores the 10-byte defaults with bytes 0 and 1 set to 1; later runs replace
        // levelData with the stored record.
        if (!recordExists("sP_Levels")) {
            levelData[0] = 1;
            levelData[1] = 1;
            writeRecord("sP_Levels", levelData);
        } else {
            levelData = readRecord("sP_Levels");
        }
    }

    public static void setSoftKeys(String rightText, String leftText) {
        // The first argument is the right label and the second the left, so the constructor's
        // setup puts its first string on the right.
        softRightText = rightText;
        softLeftText = leftText;
    }

    private static void drawSoftKeys(Graphics graphics) {
        // Each non-empty label is drawn black on a white box that fits it, at the bottom-left or
        // bottom-right corner, and the clip is left narrowed to the last label drawn.
        if (softLeftText != null && softLeftText.length() != 0) {
            int width = font.stringWidth(softLeftText);
            int height = font.getHeight();
            int x = 0;
            int y = screenHeight - height;
            graphics.setClip(x, y, width + 1, height + 1);
            graphics.setColor(0xffffff);
            graphics.fillRect(x, y, width, height);
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.drawString(softLeftText, x, y, 0);
        }
        if (softRightText != null && softRightText.length() != 0) {
            int width = font.stringWidth(softRightText);
            int height = font.getHeight();
            int x = screenWidth - width;
            int y = screenHeight - height;
            graphics.setClip(x, y, width + 1, height + 1);
            graphics.setColor(0xffffff);
            graphics.fillRect(x, y, width, height);
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.drawString(softRightText, x, y, 0);
        }
    }

    static {
        hintLeft = "";
        hintRight = "";
        softKey = -1;
        // Runs once when the class loads; this large system font serves the message box, wrapText
        // and the soft key labels.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        wrappedLines = null;
        drawCount = 0;
        choice = 0;
        lineBuffer = null;
        messages = new String[] {
            "\u9009\u62E9\u201C\u4E0A\u4F20\u79EF\u5206\u201D\uFF0C\u60A8\u7684\u6210\u7EE9\u53EF\u4EE5\u53C2\u52A0\u6392\u540D\uFF0C\u53EF\u4EE5\u4E86\u89E3\u81EA\u5DF1\u7684\u5B9E\u529B\u6392\u884C\u3002\u4E0A\u4F20\u79EF\u52061.5\u5143\u3002", 
            "\u60F3\u73A9\u66F4\u591A\u7684\u6E38\u620F\u5417\uFF1F\u60A8\u5C06\u4F53\u9A8C\u5230\u6E38\u620F\u66F4\u591A\u7684\u9B45\u529B\uFF0C\u4F7F\u60A8\u5145\u5206\u4F53\u4F1A\u5230\u6E38\u620F\u7684\u4E50\u8DA3\u3002\u6BCF\u6B21\u5F00\u542F\u4E00\u4E2A\u6E38\u620F\u3002\u5F00\u542F\u5173\u53611.5\u5143\u3002", 
            "\u771F\u53EF\u60DC\uFF0C\u60A8\u5931\u8D25\u4E86\uFF0C\u4F46\u6CA1\u5173\u7CFB\uFF0C\u60A8\u53EF\u4EE5\u9009\u62E9\u53D1\u9001\u60A8\u7684\u6210\u7EE9\u53C2\u52A0\u6392\u540D\uFF0C\u4E86\u89E3\u81EA\u5DF1\u7684\u5B9E\u529B\u6392\u884C\u3002\u4E0A\u4F20\u79EF\u52061.5\u5143\u3002", 
            "\u662F\u5426\u9700\u8981\u5F00\u542F\u6E38\u620F\u97F3\u4E50\uFF1F"
        };
        // Allocated before loadLevelData, which writes its defaults into this array when no record
        // exists.
        levelData = new byte[10];
        loadLevelData();
        softLeftText = "";
        softRightText = "";
    }
}
