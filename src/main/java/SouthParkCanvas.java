/*
 * Runs a game's main screen loop on a fixed 128×128 full-screen canvas: a background thread
 * repaints about every frameDelay milliseconds, and each paint loads any pending screen, draws the
 * current screen, and records which screen comes next. A screen change happens in three steps over
 * two paints: a screen's paint code returns a number, setPendingScreen stores it, leaveScreen
 * unloads the old screen and writes the save data, and the next paint's applyPendingScreen loads
 * the new one. Key presses from the system thread reach the loop only through the static
 * keyAction, pendingKeyAction and lastKeyCode fields. The same class keeps a bit-addressed save
 * buffer and a level-unlock array in record stores, and draws a wrapped message box with soft-key
 * labels for the two screens that run SmsSender's send flow.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SouthParkCanvas
    extends Canvas
    implements Runnable
{
    /**
     * Set by the constructor; applyPendingScreen uses it to end the application when screen 16 is
     * requested.
     */
    public static MIDlet midlet = null;

    /**
     * Screen whose paint code runs each frame; it changes only after applyPendingScreen loads
     * pendingScreen.
     */
    private int screenState;
    /**
     * Screen to load on the next paint, or -1 when no change is pending.
     */
    private int pendingScreen;
    /**
     * Target frame length in milliseconds; initialize sets it to 100.
     */
    public static int frameDelay;
    private static int frameCount;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Action of the key currently held, or -1; keyReleased clears it.
     */
    public static int keyAction;
    /**
     * Action of the last press, kept until the end of the next paint even if the key was already
     * released, so a short tap still counts once.
     */
    public static int pendingKeyAction;
    /**
     * True once the current screen has loaded; paint skips all screen drawing while it is false.
     */
    private boolean screenLoaded;
    private GameEngine screenManager;
    private ScrollTextPanel textScreen;
    private ScrollTextPanel menuList;
    /**
     * True while the in-game menu list covers the level on screen 9.
     */
    private static boolean menuActive;
    private MenuScreen menuScreen;
    /**
     * Save buffer addressed bit by bit through readBits and writeBits, stored as record 1 of the
     * save store.
     */
    public static byte[] saveData;
    /**
     * Raw key code of the last press, or -1; the dialog screens clear it every frame so one press
     * acts only once.
     */
    public static int lastKeyCode = -1;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Wrapped lines drawn by drawMessageBox.
     */
    public static String[] textLines = null;
    /**
     * Counts paints of the current screen; setPendingScreen resets it, so screens 11 and 12 rewrap
     * their text on their first paint.
     */
    public static int drawCount = 0;
    /**
     * Screen returned by the intro or result step, held while the send dialog runs and then used
     * as the next screen.
     */
    public static int choice = 0;
    /**
     * Reused by every wrapText call; its contents are cleared at the start of each call.
     */
    public static Vector wrapBuffer = null;
    /**
     * Screen 11 wraps entry 0 and screen 12 wraps entry 2 into textLines.
     */
    public static final String dialogTexts[] =
    {
        "\u9009\u62e9\u201c\u4e0a\u4f20\u79ef\u5206\u201d\uff0c\u60a8\u7684\u6210\u7ee9\u53ef\u4ee5\u53c2\u52a0\u6392\u540d\uff0c\u53ef\u4ee5\u4e86\u89e3\u81ea\u5df1\u7684\u5b9e\u529b\u6392\u884c\u3002\u4e0a\u4f20\u79ef\u52061.5\u5143\u3002", 
        "\u60f3\u73a9\u66f4\u591a\u7684\u6e38\u620f\u5417\uff1f\u60a8\u5c06\u4f53\u9a8c\u5230\u6e38\u620f\u66f4\u591a\u7684\u9b45\u529b\u3002\u6bcf\u6b21\u5f00\u542f\u4e00\u4e2a\u6e38\u620f\u3002\u5f00\u542f\u5173\u53611.5\u5143\u3002", 
        "\u771f\u53ef\u60dc\uff0c\u60a8\u5931\u8d25\u4e86\uff0c\u4f46\u6ca1\u5173\u7cfb\uff0c\u60a8\u53ef\u4ee5\u9009\u62e9\u53d1\u9001\u60a8\u7684\u6210\u7ee9\u53c2\u52a0\u6392\u540d\uff0c\u4e86\u89e3\u81ea\u5df1\u7684\u5b9e\u529b\u6392\u884c\u3002\u4e0a\u4f20\u79ef\u52061.5\u5143\u3002"
    };
    public static String statusTexts[] = {
        "\u7b49\u5f85\u73a9\u5bb6\u64cd\u4f5c\u3002", "\u7b49\u5f85\u73a9\u5bb6\u64cd\u4f5c\u3002", "\u4fe1\u606f\u53d1\u9001\u4e2d\uff0c\u8bf7\u7a0d\u5019\u3002", "\u606d\u559c\uff0c\u4fe1\u606f\u6210\u529f\u53d1\u9001\u3002", "\u63d0\u9192\uff0c\u4fe1\u606f\u53d1\u9001\u5931\u8d25\u3002"
    };

    /**
     * One byte per level; loadLevels replaces the array with the stored record when one exists.
     */
    public static byte levelUnlocks[] = new byte[10];
    /**
     * Soft-key labels that drawLabels draws in the bottom corners; an empty or null label is not
     * drawn.
     */
    public static String leftLabel;
    public static String rightLabel;

    /**
     * Runs when the class loads, before any canvas is built, so the unlock array is ready before
     * the first screen.
     */
    static 
    {
        loadLevels();
        leftLabel = "";
        rightLabel = "";
    }

    /**
     * Runs initialize before starting the loop thread, so the first tick already sees screen 0
     * pending.
     */
    public SouthParkCanvas(MIDlet midletArg)
    {
        midlet = midletArg;
        initialize();
        (new Thread(this)).start();
    }

    /**
     * Only when a level is loaded and running on screen 9 does hiding the canvas call
     * GameEngine.showStartPrompt.
     */
    public final void hideNotify()
    {
        if (screenLoaded && screenState == 9)
            GameEngine.showStartPrompt();
    }

    /**
     * The loop never ends. With frameDelay 100, a tick that takes 30 ms is followed by a 70 ms
     * sleep; a tick of 100 ms or more gets no sleep at all.
     */
    public final void run()
    {
        do
        {
            long startTime = System.currentTimeMillis();
            tick();
            long elapsed;
            if ((elapsed = System.currentTimeMillis() - startTime) < frameDelay)
                try
                {
                    Thread.sleep(frameDelay - elapsed);
                }
                catch (Exception ignored)
                {
                }
        } while (true);
    }


    /**
     * serviceRepaints blocks until the requested paint has run, so each loop pass runs exactly one
     * paint on this thread.
     */
    private void tick()
    {
        frameCount++;
        repaint();
        serviceRepaints();
    }

    /**
     * Order matters here: load the pending screen, draw the current screen, choose the next one,
     * then unload the old screen only after its last frame has been drawn.
     */
    public final void paint(Graphics graphics)
    {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // If the pending screen fails to load, screenLoaded stays false and the same load is
        // retried on the next paint.
        applyPendingScreen();

        if (screenLoaded)
        {
            // Each branch below returns -1 to stay on its screen, or the number of the screen to
            // show next.
            int nextScreen = -1;

            switch (screenState)
            {
            case 0:
                nextScreen = GameEngine.drawLogo(graphics);
                break;

            default:
                nextScreen = screenManager.paintScreen(graphics, screenState);
                break;

            case 1:
                nextScreen = menuScreen.paint(graphics);
                break;

            // Text screens react to the held key action; a handleKey result of 0 returns to screen
            // 1.
            case 3:
            case 7:
            case 24:
            case 25:
                {
                    int action = getKeyAction();
                    textScreen.paint(graphics);
                    GameEngine.drawFooter(graphics, 1);
                    if (action != -1)
                    {
                        if (textScreen.handleKey(action) == 0)
                            nextScreen = 1;
                    }
                    else
                    {
                        // While no key is held, the panel's scroll state is reset each frame.
                        textScreen.resetScroll();
                    }
                }
                break;

            case 9:
                if (menuActive)
                {
                    // The menu reads the one-frame action, so holding a key moves the menu only
                    // once.
                    int key = getPendingKeyAction();
                    menuList.paint(graphics);
                    // Both strings sit 16 pixels above the bottom edge; the second is
                    // right-aligned 2 pixels from the right edge.
                    graphics.drawString(GameEngine.texts[35], 2, screenHeight - 15 - 1, 0);
                    graphics.drawString(GameEngine.texts[36], (screenWidth - 2) - textWidth(GameEngine.texts[36]), screenHeight - 15 - 1, 0);
                    if (key != -1)
                    {
                        // Bit 0x200 of the menu's mode decides whether leaving the menu goes to
                        // screen 1 or back to play.
                        if (menuList.handleKey(key) != -1)
                            if ((menuList.mode & 0x200) == 512)
                                nextScreen = 1;
                            else
                                menuActive = false;
                    }
                    else
                    {
                        menuList.resetScroll();
                    }
                }
                else
                if (!menuActive)
                {
                    // Action 0 comes from key -6 during play. It opens the menu only while energy
                    // is left.
                    if (pendingKeyAction == 0 && GameEngine.energy > 0)
                    {
                        // The menu opens with its state reset to 0; the level still runs and draws
                        // this frame underneath it.
                        GameEngine.menuState = 0;
                        menuActive = true;
                    }
                    nextScreen = screenManager.runLevel(graphics);
                    GameEngine.drawFooter(graphics, 0);
                }
                break;

            // Screen 11 runs a four-step dialog driven by SmsSender's state: 0 runs the intro
            // until it returns a screen, 1 waits for a soft key, 2 waits for the send, and 3 or 4
            // wait for either soft key before leaving.
            case 11:
                switch (SmsSender.getState())
                {
                case 0:
                    if (drawCount == 0)
                        textLines = wrapText(dialogTexts[0], '|', 128);
                    drawCount++;

                    // A result other than -1 is the screen to go to once the dialog closes.
                    choice = GameEngine.runIntro(graphics);
                    GameEngine.drawFooter(graphics, 0);

                    if (choice != -1)
                    {
                        setLabels("\u786e\u5b9a", "\u8fd4\u56de");
                        SmsSender.setState(1);
                    }

                    lastKeyCode = -1;
                    break;

                case 1:
                    // Math.abs treats codes 6 and -6 the same, and codes 7 and -7 the same.
                    if (Math.abs(lastKeyCode) == 6)
                    {
                        setLabels("", "");
                        SmsSender.setState(2);
                        // The message body joins a fixed prefix, SmsSender.smsCode and the current
                        // score.
                        SmsSender.prepare("33000015", (new StringBuffer()).append("YXSC15").append(SmsSender.smsCode).append(GameEngine.score).toString());
                        SmsSender.send();
                    }
                    else
                    if (Math.abs(lastKeyCode) == 7)
                    {
                        // Cancelling skips the send and goes straight to the stored screen; choice
                        // returns to -1.
                        SmsSender.setOption(0);
                        nextScreen = choice;
                        choice = -1;
                    }
                    else
                    {
                        drawMessageBox(graphics);
                    }
                    lastKeyCode = -1;
                    break;

                case 2:
                    // While the send is pending, the box is redrawn every frame and checkTimeout
                    // is called each time.
                    SmsSender.checkTimeout();
                    drawMessageBox(graphics);
                    lastKeyCode = -1;
                    break;

                // In states 3 and 4, either soft key leaves the dialog.
                case 3:
                case 4:
                    if (Math.abs(lastKeyCode) == 6 || Math.abs(lastKeyCode) == 7)
                    {
                        SmsSender.setOption(0);
                        nextScreen = choice;
                        choice = -1;
                    }
                    else
                    {
                        drawMessageBox(graphics);
                    }
                    lastKeyCode = -1;
                    break;
                }
                break;

            // Same flow as screen 11, but driven by the result step: the left label stays during
            // the send, and option 2 is set on leaving.
            case 12:
                switch (SmsSender.getState())
                {
                case 0:
                    if (drawCount == 0)
                        textLines = wrapText(dialogTexts[2], '|', 128);
                    drawCount++;
                    choice = GameEngine.runResult(graphics);
                    GameEngine.drawFooter(graphics, 0);

                    if (choice != -1)
                    {
                        setLabels("\u786e\u5b9a", "\u8fd4\u56de");
                        SmsSender.setState(1);
                    }
                    lastKeyCode = -1;
                    break;

                case 1:
                    if (Math.abs(lastKeyCode) == 6)
                    {
                        setLabels("\u786e\u5b9a", "");
                        SmsSender.setState(2);
                        SmsSender.prepare("33000015", (new StringBuffer()).append("YXSC15").append(SmsSender.smsCode).append(GameEngine.score).toString());
                        SmsSender.send();
                    }
                    else
                    if (Math.abs(lastKeyCode) == 7)
                    {
                        SmsSender.setOption(2);
                        nextScreen = choice;
                        choice = -1;
                    }
                    else
                    {
                        drawMessageBox(graphics);
                    }
                    lastKeyCode = -1;
                    break;

                case 2:
                    SmsSender.checkTimeout();
                    drawMessageBox(graphics);
                    lastKeyCode = -1;
                    break;

                case 3:
                case 4:
                    if (Math.abs(lastKeyCode) == 6 || Math.abs(lastKeyCode) == 7)
                    {
                        SmsSender.setOption(2);
                        nextScreen = choice;
                        choice = -1;
                    }
                    else
                    {
                        drawMessageBox(graphics);
                    }
                    lastKeyCode = -1;
                    break;
                }
                break;

            case 22:
                {
                    int action = getKeyAction();

                    textScreen.paint(graphics);
                    GameEngine.drawFooter(graphics, 0);
                    if (action != -1)
                    {
                        // Any result other than -1 or 0 moves on to screen 23.
                        if (textScreen.handleKey(action) != -1 && textScreen.handleKey(action) != 0)
                            nextScreen = 23;
                    }
                    else
                    {
                        textScreen.resetScroll();
                    }
                }
                break;

            case 23:
                {
                    int action = getKeyAction();

                    textScreen.paint(graphics);
                    GameEngine.drawFooter(graphics, 0);
                    if (action != -1)
                    {
                        if (textScreen.handleKey(action) != -1 && textScreen.handleKey(action) != 0)
                        {
                            menuActive = false;
                            // Returns to play with the menu closed; loading screen 9 closes it
                            // again anyway.
                            nextScreen = 9;
                        }
                    }
                    else
                    {
                        textScreen.resetScroll();
                    }
                }
                break;
            }
            // A value of -1 leaves pendingScreen at -1, and drawCount is not reset.
            setPendingScreen(nextScreen);
        }
        // When a move to screen 9 or 17 is pending, a centred message covers the frame, and that
        // message is what stays shown while the next paint loads the screen.
        switch (pendingScreen)
        {
        case 9:
        case 17:
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            String loadingText = "装载中...";
            // Centres the text: with a string 60 pixels wide on the 128-pixel screen, x is (128 −
            // 60) >> 1 = 34.
            graphics.drawString(loadingText, (screenWidth - graphics.getFont().stringWidth(loadingText)) >> 1, (screenHeight - graphics.getFont().getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            // fall through

        default:
            break;
        }

        // The one-frame action is used up here. Action 8 is also cleared from the held action, so
        // holding that key fires it only once.
        pendingKeyAction = -1;
        if(keyAction == 8)
        	keyAction = -1;
        // Runs only if a screen change was chosen this frame.
        leaveScreen();
    }

    /**
     * Runs on the system's event thread; paint reads these fields on the loop thread.
     */
    public final void keyPressed(int keyCode)
    {
        lastKeyCode = keyCode;
        keyAction = mapKey(keyCode);
        pendingKeyAction = keyAction;
    }

    /**
     * pendingKeyAction is kept, so a press released before the next paint is still seen once.
     */
    public final void keyReleased(int keyCode)
    {
        lastKeyCode = -1;
        keyAction = -1;
    }

    /**
     * Maps key codes to the game's action numbers. Some mappings depend on the current screen, on
     * menuActive or on the player actor, and unlisted codes give -1.
     */
    private int mapKey(int keyCode)
    {
        switch (keyCode)
        {
        // Keys 1 and 7 work only during play, and only while actor 0 has type 18.
        case Canvas.KEY_NUM1:
            if (screenState == 9)
            {
                if (GameEngine.actors[0].type == 18)
                    return 49;
                else
                    return -1;
            }
            else
            {
                return -1;
            }

        case Canvas.KEY_NUM7:
            if (screenState == 9)
            {
                if (GameEngine.actors[0].type == 18)
                    return 9;
                else
                    return -1;
            }
            else
            {
                return -1;
            }

        case Canvas.KEY_POUND:
            return 12;

        case -1:
        case Canvas.KEY_NUM2:
            return 1;

        case -3:
        case Canvas.KEY_NUM4:
            return 2;

        case -2:
        case Canvas.KEY_NUM8:
            return 6;

        case -4:
        case Canvas.KEY_NUM6:
            return 5;

        // During play outside the menu, key -7 is ignored and key -6 yields action 0 instead of 8.
        case -7:
            if (screenState == 9 && !menuActive)
            {
                return -1;
            }
            else
            {
                return 3;
            }

        // Key 5 gives action 8 only during play with the menu closed.
        case Canvas.KEY_NUM5:
            if (screenState == 9 && !menuActive)
            {
                return 8;
            }
            else
            {
                return -1;
            }

        case -6:
            if (screenState == 9 && !menuActive)
            {
                return 0;
            }
            else
            {
                return 8;
            }

        case Canvas.KEY_STAR:
            return 11;

        default:
            return -1;
        }
    }

    /**
     * Fixes the screen size at 128×128 whatever the device reports; every layout in this class
     * assumes those numbers.
     */
    private void initialize()
    {
        setFullScreenMode(true);
        screenWidth = 128;
        screenHeight = 128;
        keyAction = -1;
        pendingKeyAction = -1;
        screenLoaded = false;
        screenManager = new GameEngine(this);

        // A zeroed 300-byte buffer becomes the first record when the store is empty; otherwise
        // loadSave replaces it with the stored record.
        saveData = new byte[300];
        loadSave();

        // Clears byte 159 and sets byte 158 to 1 after loading, on every start.
        writeBits(0x9f, 1, 0);
        writeBits(0x9e, 1, 1);

        // The logo screen is loaded on the first paint.
        setPendingScreen(0);
        frameCount = 0;
        frameDelay = 100;

        // 528 is 0x210, so the 0x200 bit that paint checks on screen 9 is set in the mode passed
        // here.
        menuList = new ScrollTextPanel(528, null, 14);
        ScrollTextPanel.tileImage = PakReader.loadImage(103);
        System.gc();
        MenuScreen.loadMenuData();
    }

    /**
     * Does nothing when no change is pending. screenLoaded starts as true, so screens that only
     * build objects count as loaded at once, while the others depend on what their loader returns.
     */
    private void applyPendingScreen()
    {
        if (pendingScreen == -1)
            return;
        screenLoaded = true;
        switch (pendingScreen)
        {
        default:
            screenLoaded = screenManager.enterState(pendingScreen);
            break;

        case 0:
            screenLoaded = GameEngine.loadLogo();
            break;

        // A fresh MenuScreen is built on every entry; leaveScreen drops it again.
        case 1:
            menuScreen = new MenuScreen();
            break;

        case 3:
            buildMenuText();
            break;

        case 7:
            textScreen = new ScrollTextPanel(4, null, 17);
            break;

        case 9:
            // The unlock flag is reset on every level entry, so a level always starts with the
            // menu closed.
            screenLoaded = screenManager.initLevel(GameEngine.level);
            menuActive = false;
            break;

        case 11:
            screenLoaded = GameEngine.loadIntro();
            break;

        case 22:
            // The text panel id follows the level: level 2 gives 107 here and 3 for screen 23.
            textScreen = new ScrollTextPanel(0, null, 105 + GameEngine.level);
            break;

        case 23:
            textScreen = new ScrollTextPanel(1, null, 1 + GameEngine.level);
            break;

        case 24:
            textScreen = new ScrollTextPanel(4, null, 11);
            break;

        case 25:
            textScreen = new ScrollTextPanel(0, null, 13);
            break;

        case 12:
            screenLoaded = GameEngine.loadMenu();
            break;

        case 16:
            // screenLoaded is set to false, so screen 16 is never made current; the application is
            // asked to exit instead.
            screenLoaded = false;
            midlet.notifyDestroyed();
            break;
        }

        // Only a successful load makes the screen current and clears the request.
        if (screenLoaded)
        {
            screenState = pendingScreen;
            pendingScreen = -1;
        }
    }

    /**
     * Frees the outgoing screen's resources once a change is pending, then marks nothing loaded so
     * the next paint loads the new screen.
     */
    private void leaveScreen()
    {
        if (!screenLoaded)
            return;
        if (pendingScreen == -1)
            return;
        switch (screenState)
        {
        default:
            screenManager.exitState(screenState);
            break;

        case 0:
            GameEngine.unloadLogo();
            break;

        case 12:
            GameEngine.unloadMenu();
            break;

        case 1:
            menuScreen.releaseBackground();
            menuScreen = null;
            break;

        case 9:
            screenManager.unloadLevel();
            break;

        case 11:
            GameEngine.unloadIntro();
            break;

        case 7:
        case 22:
        case 23:
        case 24:
            textScreen = null;
            break;
        }

        screenLoaded = false;
        // The save buffer is written to storage on every screen change.
        saveSave();
    }

    /**
     * A new screen resets drawCount, so the dialog text is rewrapped the first time screen 11 or
     * 12 is drawn.
     */
    private void setPendingScreen(int nextScreen)
    {
        pendingScreen = nextScreen;
        if (nextScreen != -1)
        {
            drawCount = 0;
        }
    }

    public static int getPendingKeyAction()
    {
        return pendingKeyAction;
    }

    public static int getKeyAction()
    {
        return keyAction;
    }

    /**
     * Measures with the bold small font, used to centre the text panel's lines and to right-align
     * the text drawn on the in-game menu.
     */
    public static int textWidth(String text)
    {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth(text);
    }

    /**
     * Shows three 32-bit values read from save bytes 0–3, 4–7 and 8–11, each followed by a
     * carriage return.
     */
    private void buildMenuText()
    {
        StringBuffer buffer = new StringBuffer(128);
        buffer.append(readBits(0, 4)).append('\r');
        buffer.append(readBits(4, 4)).append('\r');
        buffer.append(readBits(8, 4)).append('\r');
        textScreen = new ScrollTextPanel(4, buffer.toString(), 102);
    }

    /**
     * Any record store error is ignored, and saveData then keeps its current contents.
     */
    private static void loadSave()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("SouthPark", true);
            if (store.getNumRecords() == 0)
            {
                store.addRecord(saveData, 0, saveData.length);
            }
            else
            {
                saveData = store.getRecord(1);
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException ignored)
        {
        }
    }

    /**
     * Creates record 1 if the store is empty; otherwise overwrites it with the whole buffer.
     */
    private static void saveSave()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("SouthPark", true);
            if (store.getNumRecords() == 0)
            {
                store.addRecord(saveData, 0, saveData.length);
            }
            else
            {
                store.setRecord(1, saveData, 0, saveData.length);
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException ignored)
        {
        }
    }

    /**
     * Converts bytes to bits; for example, readBits(0, 4) reads bytes 0–3 as one big-endian value,
     * so bytes 00 00 01 02 give 258.
     */
    public static int readBits(int startByte, int byteCount)
    {
        return readBitField(startByte << 3, byteCount << 3);
    }

    /**
     * For example, writeBits(0x9e, 1, 1) clears the top seven bits of byte 158 and sets its lowest
     * bit, so the byte becomes 1.
     */
    public static void writeBits(int startByte, int byteCount, int value)
    {
        writeBitField(startByte << 3, byteCount << 3, value);
    }

    /**
     * Reads bits most significant first, with bit 0 being the top bit of byte 0. For startBit 10,
     * the first bit read is bit 5 of byte 1 (7 − (10 − 8)). For a 32-bit read, the first bit lands
     * in the sign bit.
     */
    private static int readBitField(int startBit, int bitCount)
    {
        int value = 0;
        int pos = startBit;

        for (int bitIndex = 1; bitIndex <= bitCount; bitIndex++)
        {
            int byteIndex = pos >> 3;
            // The byte is sign-extended by the shift, but the & 0x01 keeps only the wanted bit.
            int bit = (saveData[byteIndex] >> 7 - (pos - (byteIndex << 3))) & 0x01;
            value += bit << (bitCount - bitIndex);
            pos++;
        }

        return value;
    }

    private static void writeBitField(int startBit, int bitCount, int value)
    {
        int mask = 0;
        int byteValue = 0;
        int pos = startBit;

        for (int bit = 1; bit <= bitCount; bit++)
        {
            int byteIndex = pos >> 3;
            // Single-bit mask for pos within its byte, counted from the top bit down.
            byteValue = 1 << 7 - (pos - (byteIndex << 3));
            if ((value & 1 << bitCount - bit) != 0)
            {
                saveData[byteIndex] = (byte)(saveData[byteIndex] | byteValue);
            }
            else
            {
                // 255 ^ byteValue clears only that bit; for byteValue 0x20 the mask is 0xDF.
                saveData[byteIndex] = (byte)(saveData[byteIndex] & (byte)(255 ^ byteValue));
            }
            pos++;
        }
    }

    /**
     * Blacks out the screen, then draws textLines in red on a white box 128 pixels wide, centred
     * vertically, with a grey outline and the soft-key labels on top.
     */
    public static void drawMessageBox(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        int x = (screenWidth - 128) / 2;
        // With 5 lines of height 20, the box is 100 pixels tall, and on the 128-pixel screen it
        // starts at y = 14.
        int totalHeight = font.getHeight() * textLines.length;
        int y = (screenHeight - totalHeight) / 2;
        // The clip is one pixel wider and taller than the box because drawRect covers width + 1 by
        // height + 1 pixels.
        graphics.setClip(x, y, 129, totalHeight + 1);
        graphics.fillRect(x, y, 128, totalHeight);
        graphics.setColor(8947848);
        graphics.drawRect(x, y, 128, totalHeight);
        graphics.setFont(font);
        graphics.setColor(0xff0000);
        for (int line = 0; line < textLines.length; line++)
        {
            graphics.drawString(textLines[line], x, y + font.getHeight() * line, 0);
        }

        drawLabels(graphics);
    }

    /**
     * Splits text at each separator and wherever the next character would push the line past
     * maxWidth pixels in the large font. The separator itself never appears in a line.
     */
    public static String[] wrapText(String text, char separator, int maxWidth)
    {
        int index = 0;
        int lineStart = 0;
        int lineWidth = 0;
        int length = text.length();
        if (wrapBuffer == null)
        {
            wrapBuffer = new Vector();
        }
        wrapBuffer.removeAllElements();

        do
        {
            // The text after the last break always becomes the final line, so text ending in a
            // separator gives an empty last line and empty text gives one empty line.
            if (index >= length)
            {
                wrapBuffer.addElement(text.substring(lineStart, index));
                int size;
                String[] lines = new String[size = wrapBuffer.size()];
                for (int k = 0; k < size; k++)
                    lines[k] = (String)wrapBuffer.elementAt(k);
                System.gc();
                return lines;
            }

            char c = text.charAt(index);
            lineWidth += font.charWidth(c);
            if (c == separator)
            {
                wrapBuffer.addElement(text.substring(lineStart, index));
                lineWidth = 0;
                index++;
                lineStart = index;
            }
            else
            if (lineWidth > maxWidth)
            {
                // The character that overflowed starts the next line, and its width seeds
                // lineWidth. With 10-pixel characters and maxWidth 25, "abcd" gives "ab" and "cd".
                wrapBuffer.addElement(text.substring(lineStart, index));
                lineWidth = font.charWidth(c);
                lineStart = index++;
            }
            else
            {
                index++;
            }
        } while (true);
    }

    /**
     * Returns null if the store is missing or record 1 cannot be read.
     */
    private static byte[] readRecord(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * The existence check runs before opening with create, so a new or empty store gets record 1
     * added while an existing one has record 1 overwritten; any error is ignored.
     */
    public static void writeRecord(String name, byte[] data)
    {
        try
        {
            boolean exists = recordExists(name);
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (!exists)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Opening without create fails for a missing store and leaves count at 0, so a missing store
     * and an empty store both give false.
     */
    private static boolean recordExists(String name)
    {
        int count = 0;
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            count = store.getNumRecords();
            store.closeRecordStore();
        }
        catch (Exception ignored)
        {
        }

        if (count == 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * On the first run, levels 0 and 1 are marked unlocked and stored; after that, the array is
     * whatever the stored record holds.
     */
    private static void loadLevels()
    {
        if (!recordExists("sP_Levels"))
        {
            levelUnlocks[0] = 1;
            levelUnlocks[1] = 1;
            writeRecord("sP_Levels", levelUnlocks);
            return;
        }
        else
        {
            levelUnlocks = readRecord("sP_Levels");
            return;
        }
    }

    public static void setLabels(String left, String right)
    {
        leftLabel = left;
        rightLabel = right;
    }

    /**
     * Each label is drawn in black on a white box fitted to its text, the left one at the
     * bottom-left corner and the right one right-aligned at the bottom-right.
     */
    private static void drawLabels(Graphics graphics)
    {
        if (leftLabel != null && leftLabel.length() != 0)
        {
            int textWidth = font.stringWidth(leftLabel);
            int textHeight = font.getHeight();
            int x = 0;
            int y = screenHeight - textHeight;
            graphics.setClip(x, y, textWidth + 1, textHeight + 1);
            graphics.setColor(0xffffff);
            graphics.fillRect(x, y, textWidth, textHeight);
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.drawString(leftLabel, x, y, 0);
        }

        if (rightLabel != null && rightLabel.length() != 0)
        {
            int textWidth = font.stringWidth(rightLabel);
            int textHeight = font.getHeight();
            int x = screenWidth - textWidth;
            int y = screenHeight - textHeight;
            graphics.setClip(x, y, textWidth + 1, textHeight + 1);
            graphics.setColor(0xffffff);
            graphics.fillRect(x, y, textWidth, textHeight);
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.drawString(rightLabel, x, y, 0);
        }
    }
}
