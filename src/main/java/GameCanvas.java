import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Per-frame state machine driven from paint(). A requested state is loaded at the start of the
 * next paint, and the old state is torn down at the end of the frame that requested the change.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static MIDlet midlet = null;
    private int gameState;
    private int pendingState;
    public static int frameDelay;
    private static int frameCounter;
    public static int screenWidth;
    public static int screenHeight;
    public static int heldKey;
    public static int pressedKey;
    public static int hiddenInPlay = 0;
    private boolean stateLoaded;
    public static GameScreen gameScreen;
    public static GameCanvas instance;
    private ScrollText textScreen;
    private ScrollText menuList;
    private static boolean menuActive;
    private MenuScreen menuScreen;
    public static byte[] saveData;
    public static String hintLeft;
    public static String hintRight;
    public int hintTimer;
    public static Player musicPlayer;
    public Thread gameThread;
    public static int softKey;
    public String pendingHintLeft;
    public String pendingHintRight;
    public static boolean musicEnabled = true;
    public static final Font font;
    public static String[] wrappedLines;
    public static int drawCount;
    public static int choice;
    public static Vector lineBuffer;
    public static final String[] messages;
    public static String[] statusMessages = new String[]{"等待玩家操作。", "等待玩家操作。", "信息发送中，请稍候。", "恭喜，信息成功发送。", "提醒，信息发送失败。"};
    public static byte[] levelData;
    public static String softLeftText;
    public static String softRightText;

    public GameCanvas(MIDlet object) {
        gameState = 100;
        pendingHintLeft = "";
        pendingHintRight = "";
        instance = this;
        midlet = object;
        GameCanvas.instance.setFullScreenMode(true);
        init();
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void run() {
        try {
            long l = System.currentTimeMillis();
            // The loop runs only while this thread is still gameThread, so assigning gameThread
            // another value ends it after the current frame.
            for (Thread thread = Thread.currentThread(); thread == gameThread; l = System.currentTimeMillis()) {
                tick();
                long l1 = System.currentTimeMillis() - l;
                // Sleeps only for the part of frameDelay that tick() did not use. With frameDelay
                // 100 that caps the loop at about 10 frames a second, and a slow frame is not made
                // up.
                if (l1 < frameDelay)
                    try {
                        Thread.sleep(frameDelay - l1);
                    } catch (Exception exception) {
                    }
            }

        } catch (Exception exception1) {
        }
    }

    private void tick() {
        frameCounter++;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        try {
            // Order matters. Hint timers and pending state entry run before drawing, so a state
            // requested last frame is live for this one.
            updateHintTimer();
            enterPendingState();
            // The key and state are captured so that only a key already seen at frame start is
            // cleared below.
            int i = pressedKey;
            int j = gameState;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (stateLoaded) {
                int k = -1;
                System.out.println(new StringBuffer("gameState:").append(gameState).toString());
                // The labelled break lets the send-state switches exit without clearing softKey.
                states:
                switch (gameState) {
                    default:
                        k = gameScreen.paintState(graphics, gameState);
                        break;

                    case 0: // '\0'
                        k = GameScreen.paintSplash(graphics);
                        break;

                    case 1: // '\001'
                        k = menuScreen.paint(graphics);
                        break;

                    case 3: // '\003'
                    case 7: // '\007'
                    case 24: // '\030'
                        // Held key, not pressed key, so holding a key keeps the text scrolling
                        // every frame. A non -1 result from handleKey ends the screen and returns
                        // to state 1.
                        int i1 = getHeldKey();
                        textScreen.paint(graphics);
                        if (i1 != -1) {
                            int i2 = textScreen.handleKey(i1);
                            if (i2 != -1)
                                k = 1;
                        } else {
                            textScreen.resetScroll();
                        }
                        break;

                    case 23: // '\027'
                        // Same as the text screens above, but it continues to state 9.
                        i1 = getHeldKey();
                        textScreen.paint(graphics);
                        if (i1 != -1) {
                            int j2 = textScreen.handleKey(i1);
                            if (j2 != -1)
                                k = 9;
                        } else {
                            textScreen.resetScroll();
                        }
                        break;

                    case 9: // '\t'
                        // While the in-game menu is open the level is not drawn. pressedKey is
                        // used so each press moves the menu only once.
                        if (menuActive) {
                            int j1 = getLastKey();
                            menuList.paint(graphics);
                            if (j1 != -1) {
                                int k2 = menuList.handleKey(j1);
                                if (k2 != -1) {
                                    // Mode bit 0x200 makes the menu exit to state 1. Otherwise it
                                    // only closes and play resumes.
                                    if ((menuList.mode & 0x200) == 512)
                                        k = 1;
                                    else
                                        menuActive = false;
                                    setHints("菜单", "", 1);
                                }
                            } else {
                                menuList.resetScroll();
                            }
                        } else if (!menuActive) {
                            k = gameScreen.paintLevel(graphics);
                            // Code 3 comes from raw key -21 in mapKey. The menu cannot be opened
                            // once lives reach 0.
                            if (pressedKey == 3 && GameScreen.lives > 0) {
                                GameScreen.paused = 0;
                                menuActive = true;
                                // Consumed here so the same press is not handled again by the menu
                                // that opens on the next frame.
                                pressedKey = -1;
                                setHints(GameScreen.texts[36], GameScreen.texts[35], 1);
                            }
                        }
                        break;

                    case 100: // 'd'
                        drawMessageBox(graphics);
                        // softKey holds 6 or 7 from raw codes 22 and 21 of either sign, set in
                        // keyPressed. It is not reset in this state, so it stays set while the key
                        // is held.
                        if (Math.abs(softKey) == 6) {
                            musicEnabled = true;
                            k = 0;
                        } else
                        if (Math.abs(softKey) == 7) {
                            musicEnabled = false;
                            k = 0;
                        }
                        break;

                    case 22: // '\026'
                        int l1 = getHeldKey();
                        textScreen.paint(graphics);
                        if (l1 != -1) {
                            int k1 = textScreen.handleKey(l1);
                            if (k1 != -1)
                                k = 23;
                        } else {
                            textScreen.resetScroll();
                        }
                        break;

                    case 11: // '\013'
                        switch (SmsSender.getState()) {
                        case 0: // '\0'
                            // drawCount is reset to 0 by requestState, so the text is wrapped once
                            // on the first frame of the state.
                            if (drawCount == 0)
                                wrappedLines = wrapText(messages[0], '|', 150);
                            drawCount++;
                            choice = GameScreen.paintLevelEnd(graphics);
                            if (choice != -1) {
                                setSoftKeys("确定", "返回");
                                // Send flow: 0 pick, 1 confirm, 2 sending, 3 and 4 result. Any
                                // other value exits through the labelled break.
                                SmsSender.setState(1);
                            }
                            break;

                        case 1: // '\001'
                            if (Math.abs(softKey) == 6) {
                                setSoftKeys("", "");
                                SmsSender.setState(2);
                                SmsSender.setMessage("12345678", new StringBuffer("YXSC15").append(SmsSender.smsCode).append(GameScreen.score).toString());
                                SmsSender.sendAsync();
                            } else
                            if (Math.abs(softKey) == 7) {
                                SmsSender.showStatus(0);
                                k = choice;
                                // -1 marks the choice as used. k carries it out as the next state.
                                choice = -1;
                            } else {
                                drawMessageBox(graphics);
                            }
                            break;

                        case 2: // '\002'
                            // Polled each frame while sending, so a stalled send can leave state
                            // 2.
                            SmsSender.checkTimeout();
                            drawMessageBox(graphics);
                            break;

                        case 3: // '\003'
                        case 4: // '\004'
                            if (Math.abs(softKey) == 6 || Math.abs(softKey) == 7) {
                                SmsSender.showStatus(0);
                                k = choice;
                                choice = -1;
                            } else {
                                drawMessageBox(graphics);
                            }
                            break;

                        default:
                            // unknown send state: leave the soft key untouched
                            break states;
                        }
                        // Clears the soft key after each handled frame so one press acts on only
                        // one step.
                        softKey = -1;
                        break;

                    case 12: // '\f'
                        switch (SmsSender.getState()) {
                        case 0: // '\0'
                            if (drawCount == 0)
                                wrappedLines = wrapText(messages[2], '|', 150);
                            drawCount++;
                            choice = GameScreen.paintGameOver(graphics);
                            if (choice != -1) {
                                setSoftKeys("确定", "返回");
                                SmsSender.setState(1);
                            }
                            break;

                        case 1: // '\001'
                            if (Math.abs(softKey) == 6) {
                                setSoftKeys("确定", "");
                                SmsSender.setState(2);
                                SmsSender.setMessage("12345678", new StringBuffer("YXSC15").append(SmsSender.smsCode).append(GameScreen.score).toString());
                                SmsSender.sendAsync();
                            } else
                            if (Math.abs(softKey) == 7) {
                                SmsSender.showStatus(2);
                                k = choice;
                                choice = -1;
                            } else {
                                drawMessageBox(graphics);
                            }
                            break;

                        case 2: // '\002'
                            SmsSender.checkTimeout();
                            drawMessageBox(graphics);
                            break;

                        case 3: // '\003'
                        case 4: // '\004'
                            if (Math.abs(softKey) == 6 || Math.abs(softKey) == 7) {
                                SmsSender.showStatus(2);
                                k = choice;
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
                // Called every loaded frame, so k == -1 also clears pendingState. States that
                // failed to load keep their pending value because this line is skipped.
                requestState(k);
            }
            // A key pressed by the event thread during this frame survives to the next frame
            // unless the state changed.
            if (pressedKey == i || gameState != j)
                pressedKey = -1;
            // A held action 8 (fire) acts for one frame only, so each press fires once.
            if (heldKey == 8)
                heldKey = -1;
            drawHints(graphics);
            // Runs after requestState, so the old state's resources are freed in the same frame
            // the change was asked for.
            leaveState();
        } catch (Exception exception) {
            System.out.println("catch!");
        }
    }

    private static void drawHints(Graphics graphics) {
        // Hints are hidden for the whole send flow and are drawn only in send state 0.
        if (SmsSender.getState() != 0) return;
        Font font1;
        int i = (font1 = graphics.getFont()).getHeight() - 1;
        if (hintLeft.length() > 0) {
            graphics.setColor(6011647);
            int j = font1.stringWidth(hintLeft) + 2;
            // The pill starts at x -13 so its left rounded corners fall off screen. Anchor 20 is
            // TOP|LEFT.
            graphics.fillRoundRect(-13, screenHeight - i, j + 12 + 1, i + 12, 12, 12);
            graphics.setColor(3635883);
            graphics.drawRoundRect(-13, screenHeight - i, j + 12, i + 12, 12, 12);
            graphics.setColor(0);
            graphics.drawString(hintLeft, 1, (screenHeight - i) + 2, 20);
        }
        if (hintRight.length() > 0) {
            graphics.setColor(6011647);
            int k = font1.stringWidth(hintRight) + 2;
            // Mirrors the left pill. Its right side extends past the screen edge, and anchor 24 is
            // TOP|RIGHT.
            graphics.fillRoundRect(screenWidth - k, screenHeight - i, k + 12, i + 12, 12, 12);
            graphics.setColor(3635883);
            graphics.drawRoundRect(screenWidth - k, screenHeight - i, k + 12, i + 12, 12, 12);
            graphics.setColor(0);
            graphics.drawString(hintRight, screenWidth, (screenHeight - i) + 2, 24);
        }
    }

    public final void keyPressed(int i) {
        try {
            // softKey is taken from the raw code before mapping, so it is set even if mapKey
            // rejects the key.
            if (Math.abs(i) == 21)
                softKey = 7;
            else
              if (Math.abs(i) == 22)
                softKey = 6;
            // If mapKey throws, for example getGameAction on an invalid code, the raw code is
            // stored below unmapped.
            i = mapKey(i);
        } catch (Exception exception) {
            System.out.println("Catch key!");
            System.out.println(i);
            exception.printStackTrace();
        }
        heldKey = i;
        pressedKey = i;
    }

    public final void keyReleased(int i) {
        heldKey = -1;
        softKey = -1;
    }

    public static int getLastKey() {
        return pressedKey;
    }

    /**
     * Maps device codes to game codes, with -1 meaning ignore. Some keys are live only in state 9,
     * and only with the in-game menu closed.
     */
    private int mapKey(int i) {
        switch (i) {
        case -22:
            // During play with the menu closed this soft key is ignored. It opens the menu through
            // code 3 instead.
            if (gameState == 9 && !menuActive)
                return -1;
            else
                return 8;

        case -21:
            return 3;

        case 35: // '#'
            return 12;

        case 42: // '*'
            return 11;

        case 49: // '1'
            if (gameState == 9) {
                // Keys 1 and 7 act only in play and only while objects[0] has type 18.
                if (GameScreen.objects[0].type == 18) return 49;
                else return -1;
            } else return -1;

        case 50: // '2'
            return 1;

        case 52: // '4'
            return 2;

        case 53: // '5'
            if (gameState == 9 && !menuActive)
                return 8;
            else return -1;

        case 54: // '6'
            return 5;

        case 55: // '7'
            if (gameState == 9) {
                if (GameScreen.objects[0].type == 18) return 9;
                else return -1;
            } else return -1;

        case 56: // '8'
            return 6;

        default:
            switch (getGameAction(i)) {
            case 1: // '\001'
                return 1;

            case 2: // '\002'
                return 2;

            case 5: // '\005'
                return 5;

            case 6: // '\006'
                return 6;

            case 8: // '\b'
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
     * Hint text changes are delayed by i frames. With i 1 the hint shows on the next paint, and
     * with i 5 after five frames.
     */
    public final void setHints(String s, String s1, int i) {
        pendingHintLeft = s;
        pendingHintRight = s1;
        hintTimer = i;
    }

    private void updateHintTimer() {
        // Once the timer passes 0 it stays negative and stops. A timer already at 0 drops to -1
        // without applying the pending hint.
        if (hintTimer < 0)
            return;
        hintTimer--;
        if (hintTimer == 0) {
            hintLeft = pendingHintLeft;
            hintRight = pendingHintRight;
        }
    }

    private void init() {
        ResourceReader.resourceDir = "";
        screenWidth = getWidth();
        screenHeight = getHeight();
        heldKey = -1;
        pressedKey = -1;
        stateLoaded = false;
        gameScreen = new GameScreen(this);
        // 300 zero bytes are the default context. loadContext replaces them with the stored
        // record, whatever its length.
        saveData = new byte[300];
        loadContext();
        wrappedLines = wrapText(messages[3], '|', 150);
        setSoftKeys("开启", "关闭");
        requestState(100);
        frameCounter = 0;
        frameDelay = 100;
        menuList = new ScrollText(528, null, 15);
        ScrollText.image = ResourceReader.loadImage(105);
        // The cache slot is cleared so ScrollText.image holds the only reference, and the gc just
        // after can reclaim it otherwise.
        ResourceReader.imageCache[105] = null;
        System.gc();
        MenuScreen.loadResources();
    }

    private void enterPendingState() {
        if (pendingState == -1)
            return;
        // Set first so states without their own loader always count as loaded. A false result
        // keeps the state pending, and it is retried every frame.
        stateLoaded = true;
        System.gc();
        switch (pendingState) {
        default:
            stateLoaded = gameScreen.initState(pendingState);
            break;

        case 0: // '\0'
            stateLoaded = GameScreen.initSplash();
            setHints("", "", 1);
            break;

        case 1: // '\001'
            menuScreen = new MenuScreen();
            break;

        case 3: // '\003'
            buildCodeText();
            setHints(GameScreen.texts[40], "", 1);
            break;

        case 7: // '\007'
            textScreen = new ScrollText(4, null, 18);
            setHints(GameScreen.texts[40], "", 1);
            break;

        case 9: // '\t'
            stateLoaded = gameScreen.loadLevel(GameScreen.levelIndex);
            menuActive = false;
            setHints("菜单", "", 5);
            break;

        case 11: // '\013'
            stateLoaded = GameScreen.initLevelEnd();
            setHints("", GameScreen.texts[37], 1);
            break;

        case 12: // '\f'
            stateLoaded = GameScreen.initGameOver();
            setHints("", GameScreen.texts[37], 1);
            break;

        case 16: // '\020'
            // Stays unloaded, so gameState never becomes 16 and no leave step runs.
            stateLoaded = false;
            midlet.notifyDestroyed();
            break;

        case 22: // '\026'
            textScreen = new ScrollText(0, null, 120 + GameScreen.levelIndex);
            setHints("", GameScreen.texts[37], 1);
            break;

        case 23: // '\027'
            textScreen = new ScrollText(1, null, 2 + GameScreen.levelIndex);
            setHints("", GameScreen.texts[37], 1);
            break;

        case 24: // '\030'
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
        // Only a loaded state that has a successor is torn down. A failed load skips cleanup.
        if (!stateLoaded) return;
        if (pendingState == -1) return;
        switch (gameState) {
        default:
            gameScreen.releaseState(gameState);
            break;

        case 0: // '\0'
            GameScreen.releaseSplash();
            break;

        case 1: // '\001'
            menuScreen = null;
            break;

        case 23: // '\027'
        case 24: // '\030'
        case 7: // '\007'
        case 22: // '\026'
            textScreen = null;
            break;

        case 9: // '\t'
            gameScreen.unloadLevel();
            break;

        case 11: // '\013'
            GameScreen.releaseLevelEnd();
            break;

        case 12: // '\f'
            GameScreen.releaseGameOver();
            break;
        }
        setHints("", "", 1);
        stateLoaded = false;
        // The context is persisted on every state change.
        saveContext();
        System.gc();
    }

    private void requestState(int i) {
        pendingState = i;
        if (pendingState != -1) {
            drawCount = 0;
            // Music plays only in state 1. Any other requested state stops it.
            if (pendingState == 1)
                startMusic();
            else
                stopMusic();
        }
    }

    public static int getHeldKey() {
        return heldKey;
    }

    public static int textWidth(String s) {
        return Font.getDefaultFont().stringWidth(s);
    }

    /**
     * x + x/2, rounded up for odd values. 5 gives 8, 6 gives 9. The result is cut to short, so
     * inputs above 21845 wrap.
     */
    public static short scaleBy15(short word0) {
        return (short)(word0 + (word0 >> 1) + (word0 & 1));
    }

    private void buildCodeText() {
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer(128)).append(readBitField(0, 4)).append('\r');
        stringbuffer.append(readBitField(4, 4)).append('\r');
        stringbuffer.append(readBitField(8, 4)).append('\r');
        textScreen = new ScrollText(4, stringbuffer.toString(), 104);
    }

    private static void loadContext() {
        RecordStore recordstore;
        try {
            // Record id 1 is the first record added. An empty store gets the zeroed default
            // buffer.
            if ((recordstore = RecordStore.openRecordStore("context", true)).getNumRecords() == 0) {
                recordstore.addRecord(saveData, 0, saveData.length);
            } else {
                saveData = recordstore.getRecord(1);
            }
            recordstore.closeRecordStore();
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        }
    }

    private static void saveContext() {
        RecordStore recordstore;
        try {
            if ((recordstore = RecordStore.openRecordStore("context", true)).getNumRecords() == 0) {
                recordstore.addRecord(saveData, 0, saveData.length);
            } else {
                recordstore.setRecord(1, saveData, 0, saveData.length);
            }
            recordstore.closeRecordStore();
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        }
    }

    /**
     * Offset and length are given in bytes and converted to bits. A 4-byte field fills the whole
     * int, so it can be negative.
     */
    public static int readBitField(int i, int j) {
        return readBits(i << 3, j << 3);
    }

    public static void writeBitField(int i, int j, int k) {
        writeBits(i << 3, j << 3, k);
    }

    private static int readBits(int i, int j) {
        int k = 0;
        for (int i1 = 1; i1 <= j; i1++) {
            int l = i >> 3;
            // Bits are read most significant first within each byte and across the field. For
            // example, readBits(4, 4) is the low nibble of byte 0.
            k += (saveData[l] >> 7 - (i - (l << 3)) & 1) << j - i1;
            i++;
        }

        return k;
    }

    private static void writeBits(int i, int j, int k) {
        for (int i1 = 1; i1 <= j; i1++) {
            int j1 = i >> 3;
            // Bit position 0 is the top bit (0x80) of its byte, matching readBits.
            int k1 = 1 << 7 - (i - (j1 << 3));
            // Only the low j bits of k are stored. Higher bits are ignored.
            if ((k & 1 << j - i1) != 0)
                saveData[j1] |= k1;
            else
                saveData[j1] &= 255 ^ k1;
            i++;
        }

    }

    private static void startMusic() {
        if (!musicEnabled) return;
        try {
            // Only one player exists at a time. An old one is closed before a new one is made.
            if (musicPlayer != null)
                stopMusic();
            if (musicPlayer == null) {
                musicPlayer = Manager.createPlayer(((Object) SouthPark.instance).getClass().getResourceAsStream("/Sptheme.mid"), "audio/midi");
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
                // 400 is Player.STARTED. close() is always called, and any error is swallowed.
                if (musicPlayer.getState() == 400)
                    musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception exception) {
        }
    }

    public final void hideNotify() {
        // Leaving the screen during open play marks the game as paused.
        if (gameState == 9 && !menuActive)
            hiddenInPlay = 1;
        stopMusic();
    }

    public final void showNotify() {
        if (gameState == 1) startMusic();
    }

    public static void drawMessageBox(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        // The box is 150 pixels wide, centred across the screen, with its top at a quarter of the
        // free height. For example, 4 lines at 16 px on a 320 px height give j 64 and k 64.
        int i = (screenWidth - 150) / 2;
        int j = font.getHeight() * wrappedLines.length;
        int k = (screenHeight - j) / 4;
        // One extra pixel on each axis keeps the border's right and bottom edges inside the clip.
        graphics.setClip(i, k, 151, j + 1);
        graphics.fillRect(i, k, 150, j);
        graphics.setColor(0x888888);
        graphics.drawRect(i, k, 150, j);
        graphics.setFont(font);
        graphics.setColor(0xff0000);
        for (int l = 0; l < wrappedLines.length; l++)
            graphics.drawString(wrappedLines[l], i, k + font.getHeight() * l, 0);

        drawSoftKeys(graphics);
    }

    /**
     * Breaks at separator c, which is dropped, or when line width would exceed i pixels. The
     * overflowing character starts the next line. The last segment is always added, so "" gives
     * one empty line.
     */
    public static String[] wrapText(String s, char c, int i) {
        int j = 0;
        int k = 0;
        int l = 0;
        char c1 = '\0';
        int i1 = s.length();
        if (lineBuffer == null)
            lineBuffer = new Vector();
        // The buffer is a shared static, so calls must not overlap.
        lineBuffer.removeAllElements();
        do {
            if (k >= i1)
                break;
            c1 = s.charAt(k);
            l += font.charWidth(c1);
            if (c1 == c) {
                lineBuffer.addElement(s.substring(j, k));
                l = 0;
                j = ++k;
            } else
            if (l > i) {
                lineBuffer.addElement(s.substring(j, k));
                l = font.charWidth(c1);
                j = k++;
            } else {
                k++;
            }
        } while (true);
        lineBuffer.addElement(s.substring(j, k));
        String as[] = new String[i1 = lineBuffer.size()];
        for (int j1 = 0; j1 < i1; j1++)
            as[j1] = (String)lineBuffer.elementAt(j1);

        System.gc();
        return as;
    }

    private static byte[] readRecord(String s) {
        RecordStore recordstore;
        try {
            // Returns null on any failure, including a store that does not exist.
            recordstore = RecordStore.openRecordStore(s, false);
            byte abyte0[] = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            return abyte0;
        } catch (Exception exception) {
            return null;
        }
    }

    public static void writeRecord(String s, byte abyte0[]) {
        try {
            // Checked before opening with create, since that open would create an empty store and
            // hide the difference.
            boolean flag = recordExists(s);
            RecordStore recordstore = RecordStore.openRecordStore(s, true);
            if (!flag)
                recordstore.addRecord(abyte0, 0, abyte0.length);
            else
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    private static boolean recordExists(String s) {
        RecordStore recordstore;
        int i = 0;
        try {
            // Opening without create throws for a missing store, so both a missing store and an
            // empty one read as false.
            recordstore = RecordStore.openRecordStore(s, false);
            i = recordstore.getNumRecords();
            recordstore.closeRecordStore();
        } catch (Exception exception) {
        }
        return i != 0;
    }

    private static void loadLevelData() {
        if (!recordExists("sP_Levels")) {
            // First run stores a 10-byte record with bytes 0 and 1 set to 1. Later runs use the
            // stored bytes at whatever length they have.
            levelData[0] = 1;
            levelData[1] = 1;
            writeRecord("sP_Levels", levelData);
        } else {
            levelData = readRecord("sP_Levels");
        }
    }

    public static void setSoftKeys(String s, String s1) {
        // The first argument is drawn at the right edge and the second at the left.
        softRightText = s;
        softLeftText = s1;
    }

    private static void drawSoftKeys(Graphics graphics) {
        if (softLeftText != null && softLeftText.length() != 0) {
            int i = font.stringWidth(softLeftText);
            int k = font.getHeight();
            int j1 = 0;
            int k1 = screenHeight - k;
            // Labels sit on the bottom row, left one at x 0 and right one flush to the right edge,
            // on white.
            graphics.setClip(j1, k1, i + 1, k + 1);
            graphics.setColor(0xffffff);
            graphics.fillRect(j1, k1, i, k);
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.drawString(softLeftText, j1, k1, 0);
        }
        if (softRightText != null && softRightText.length() != 0) {
            int j = font.stringWidth(softRightText);
            int l = font.getHeight();
            int l1 = screenWidth - j;
            int i2 = screenHeight - l;
            graphics.setClip(l1, i2, j + 1, l + 1);
            graphics.setColor(0xffffff);
            graphics.fillRect(l1, i2, j, l);
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.drawString(softRightText, l1, i2, 0);
        }
    }

    static {
        hintLeft = "";
        hintRight = "";
        softKey = -1;
        // Face system, style plain, size large (16).
        font = Font.getFont(0, 0, 16);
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
        levelData = new byte[10];
        // Runs at class load, before any GameCanvas exists.
        loadLevelData();
        softLeftText = "";
        softRightText = "";
    }
}
