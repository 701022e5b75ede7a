/*
 * Runs the game's screens on a shared set of static fields: the splash sequence, the level select
 * scene with its paid unlock dialog, the story image, the level end and game over screens, and six
 * kinds of level. A level is built by calling loadLevel once per frame. The first call reads the
 * header, and each later call does one step until the type-specific init returns true. After that,
 * paintLevel runs one frame, handles pause and dispatches on levelType; unloadLevel frees
 * everything. Paint methods return -1 to stay, or a state code such as 11 (won), 12 (failed) or 17
 * (level select). Lives, per-level scores and high scores persist through GameCanvas bit fields.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 游戏界面类：
 * 负责片头、关卡选择、各类小游戏逻辑以及游戏内界面的绘制。
 */
public final class GameScreen {

	/** 当前得分 */
	public static int score;
	/** 当前选中的关卡 */
	public static int levelIndex;
	/** 位流读取位置 */
	public static int bitPosition;
	/** 位流数据 */
	public static byte[] bitData;
	/** 界面文字 */
	public static String[] texts = { "\u9009\u62e9", "\u5267\u60c5", "\u7cdf\u7cd5\uff01", "\u7b28\u86cb\uff01",
			"\u50bb\u74dc\uff01", "\u5e9f\u7269\uff01", "\u9a97\u5b50\uff01", "\u6df7\u86cb\uff01",
			"\u8be5\u6b7b\uff01", "\u9177\uff01", "\u4e0d\u9519\uff01", "\u5f88\u597d\uff01",
			"\u505a\u7684\u597d\uff01", "\u6253\u4f60\uff01", "\u4e0d\u5bf9\uff01", "\u52a0\u6cb9\uff01",
			"\u4e0d\u9519\uff01", "\u5f88\u597d\uff01", "\u80af\u5c3c\u907f\u5f00\u725b", "\u81ed\u6c34\u5858",
			"\u4f8f\u5112", "\u543b\u5973\u5b69 ", "\u8df3\u821e", "\u4e0b\u96ea", "\u998b\u9b3c\u9a6c\u6587",
			"\u827e\u514b\u7684\u5c3f\u5e03", "\u7279\u91cc\u65af\u548c\u83f2\u5229\u666e", "\u9a6c\u5361\u62c9",
			"\u542c\u529b", "\u5f39\u5f13", "\u7ea2\u773c\u75c5", "\u6682\u505c", "\u6210\u7ee9", "\u4e0d\u9519\uff01",
			"\u65f6\u95f4", "\u786e\u5b9a", "\u53d6\u6d88", "\u786e\u5b9a", "\u9000\u51fa", "\u9009\u62e9",
			"\u8fd4\u56de" };
	/** 引用游戏画布 */
	public static GameCanvas canvas;
	/** 单例实例 */
	public static GameScreen instance;
	/** 界面计时器 */
	public static int stateTimer;
	/** 片头标志图的纵坐标 */
	public static int logoY;
	/** 界面图片 */
	public static Image banner;
	/**
	 * Second image for the screens that need two: the sliding logo of the splash and the lower
	 * picture of game over.
	 */
	public static Image subBanner;
	/** 生命值 */
	public static int lives;
	/** 倒计时（每秒 8 帧），-1 表示不显示 */
	public static int countdown;
	/** 关卡是否已加载完毕 */
	public static boolean loaded = false;
	/** 暂停标志 */
	public static int paused = 0;
	/** 是否允许暂停 */
	public static boolean pauseAllowed = true;
	/** 菜单文字 */
	public static String[] menuItems;
	/** 关卡类型 */
	public static int levelType;
	/** 关卡阶段: 0-进行中，2-胜利，3-失败 */
	public static int phase;
	/** 关卡资源读取器 */
	public static ResourceReader reader;
	/** 关卡加载步骤 */
	public static int stepIndex;
	/** 摄像机坐标 */
	public static int cameraX;
	/**
	 * With cameraX, the world position of the screen's top-left corner; every draw call subtracts
	 * it.
	 */
	public static int cameraY;
	/** 关卡图片 */
	public static Image[] images;
	/**
	 * Size of images; loadLevel fills one entry per call in step 0.
	 */
	public static int imageCount;
	/** 地图层 */
	public static TileMap[] layers;
	/**
	 * Size of layers; loadLevel builds one TileMap per call in step 1.
	 */
	public static int layerCount;
	/** 加载图片或地图层时的当前序号 */
	public static int layerIndex;
	/** 实体对象池 */
	public static Actor[] objects;
	/** 当前活动实体数量、池容量 */
	public static int objectCount;
	/**
	 * Pool size read from the level header. Entries from objectCount up to here are spare Actors
	 * kept allocated for reuse.
	 */
	public static int maxObjects;
	/** 总帧数、当前帧 */
	public static int frameCount;
	/**
	 * Position of the next event in frameData. Choose levels store 2 + columnCount bytes per
	 * event; falling levels store 2 bytes.
	 */
	public static int frameIndex;
	/** 帧数据 */
	public static byte[] frameData;
	/** 偏移表 */
	public static byte[] offsetTable;
	/** 等待计时器 */
	public static int waitTimer;
	/** 通用计数器，也用作下方背景色 */
	public static int counter;
	/** 上方背景色 */
	public static int backColor;
	/** 是否接受按键 */
	public static boolean acceptInput;
	/** 按键模式: 0 使用真实按键，否则使用脚本给定的按键 */
	public static int keyMode = 0;
	/** 脚本给定的按键 */
	public static int forcedKey = -1;
	/** 上一次按键 */
	public static int lastKey = -1;
	/** 帧计数 */
	public static int tick = 0;
	/** 覆盖层图片 */
	public static Image overlayImage;
	/** 覆盖层绘制Y坐标 */
	public static int overlayY;
	/** 是否显示提示图标 */
	public static boolean showPointer = true;
	/** 提示图标的滑入偏移量 */
	public static int slideOffset;
	/** 算分板位置参数 */
	public static int hudX0;
	public static int hudY0;
	public static int hudX1;
	public static int hudY1;
	/**
	 * hudX and hudY are where the board is drawn now. drawHud moves them each frame toward hudX0
	 * (layout 0) or hudY1 (layout 1) from the start set in setHudLayout.
	 */
	public static int hudX;
	public static int hudY;
	/** 算分板动画所用图片索引 */
	public static int faceSprite;
	/** 算分板动画在图片中的起始X */
	public static int faceFrameX;
	/** 算分板布局: 0 竖排，1 横排 */
	public static int hudLayout;
	/** 算分板各元素偏移量 */
	public static int labelOffsetX;
	public static int labelOffsetY;
	public static int scoreOffsetX;
	/**
	 * Like the label, lives and timer offsets, this is added to hudX or hudY. setHudLayout fills
	 * all of them.
	 */
	public static int scoreOffsetY;
	/** 抖动偏移量（生命减少时） */
	public static int shakeOffset;
	/**
	 * shakeOffset starts at 4 on a life loss, and drawHud replaces it with -(value >> 1) each
	 * frame, giving 4, -2, 1, 0: a short bounce of the lives icon and number.
	 */
	public static int iconDx;
	public static int iconDy;
	public static int livesOffsetX;
	public static int livesOffsetY;
	public static int faceOffsetX;
	public static int faceOffsetY;
	public static int timerDx;
	public static int timerDy;
	public static int timerDigitX;
	public static int timerDigitY;
	/** 算分板动画帧序列，负数表示回跳 */
	public static byte[] faceAnim;
	/** 当前动画帧序号 */
	public static int faceAnimPos;
	/** 动画帧宽高 */
	public static int faceWidth;
	/**
	 * Both face sizes pass through scaleByOneAndHalf after reading, like other sprite dimensions
	 * read from level data.
	 */
	public static int faceHeight;
	/** 答对、答错时使用的动画起始序号 */
	public static int faceAnimGood;
	/**
	 * Set to -1 when the level has no face animation. Copying a -1 start into faceAnimPos then
	 * hides the face instead of indexing faceAnim.
	 */
	public static int faceAnimBad;
	/** 图标资源，数字资源 */
	public static Image iconImage;
	/**
	 * The digit strip holds glyphs 6 px apart, each drawn 7 x 11. Glyph 10 is the timer's
	 * separator, and the area from x 67 to the right edge is the score label.
	 */
	public static Image digitImage;
	/** 文本标签数组 */
	public static String[] labelStrings;
	/** 文本标签位置 */
	public static int labelX;
	/**
	 * labelX is the centre of the label text and labelY its top, both read as percentages of the
	 * screen.
	 */
	public static int labelY;
	/** 当前文本标签索引 */
	public static int labelIndex;
	/** 文本标签显示计时器 */
	public static int labelTimer;
	/** 镜头模式 */
	public static int cameraMode;
	/** 上一个镜头模式 */
	public static int savedCameraMode;
	/** 镜头跟随的实体索引 */
	public static int targetObject;
	/** 镜头相对跟随实体的偏移量 */
	public static int targetDx;
	/**
	 * Subtracted from the followed object's x and from rowBaseY in camera mode 2; percentages of
	 * the screen at load time.
	 */
	public static int targetDy;
	/** 沿路径移动的镜头坐标（4倍精度）与速度 */
	public static int cameraPosX;
	/**
	 * Camera mode 1 stores plain pixel coordinates in cameraPosX/Y, and only mode 4 uses the
	 * quarter-pixel scale. cameraStepX/Y and cameraSpeed are quarter pixels per frame.
	 */
	public static int cameraPosY;
	public static int cameraStepX;
	public static int cameraStepY;
	public static int cameraSpeed;
	public static int cameraDistance;
	public static int segmentLength;
	/**
	 * Index of the next 16-bit segment in pathData; it advances by one whenever a segment
	 * finishes.
	 */
	public static int pathPointer;
	/** 镜头平滑移动量 */
	public static int cameraSlide;
	/** 路径数据 */
	public static short[] pathData;
	/** 横向卷动关卡参数 */
	public static int rowBaseY;
	/**
	 * Right edge of the scrolling level. It clamps the camera in mode 2 and decides when
	 * drawWrappedLayer stops repeating the strip.
	 */
	public static int mapWidth;
	public static int stripX;
	public static int stripWidth;
	public static int rowHeight;
	public static int rowCount;
	/**
	 * Width of the layer to the right of the repeating strip. It is shown during the final
	 * spaceWidth pixels before mapWidth.
	 */
	public static int spaceWidth;
	/** 选择关卡参数 */
	public static int columnCount;
	public static int slotWidth;
	/**
	 * slotWidth and slotHeight place each column's spawn point at the bottom centre of its slot.
	 */
	public static int slotHeight;
	/** 每列的 x、y 与对应按键 */
	public static int[] objectPositions;
	/**
	 * A choice made while counter, counting frames since the sprites spawned, is still below this
	 * earns the bonus.
	 */
	public static int scoreThreshold;
	public static int bonus;
	public static int spawnSprite;
	public static int spawnDx;
	public static int spawnDy;
	/**
	 * Vertical offset of the feedback sprite below its column position, multiplied by 1.5 at load.
	 */
	public static int spawnOffset;
	/** 下落关卡: 每行 7 个值 */
	public static int[] rowStates;
	/** 下落关卡: 每行的环形缓冲区 */
	public static int[] rowBuffers;
	/** 下落物体描述 */
	public static short[] noteFrames;
	public static int noteFrameCount;
	/**
	 * Shorts per item description. drawFallingItems reads entries 1 to 5 of each.
	 */
	public static int noteFrameStride;
	public static int rowsCount;
	public static int laneMode;
	/**
	 * Slots per row in rowBuffers, each two ints (item, position in eighths of a pixel). Start
	 * equal to end means empty, so a row holds at most ringSize - 1 items.
	 */
	public static int ringSize;
	public static int xBase;
	/**
	 * Added to each row's x and y before scaling. The level 10 box is drawn from these values
	 * unscaled.
	 */
	public static int yBase;
	/** 波表，控制背景上下摇摆 */
	public static final byte[] waveTable = { 31, 31, 30, 28, 26, 24, 21, 18, 15, 12, 9, 6, 4, 2, 1, 0, 0, 0, 1, 2, 4,
			6, 9, 12, 15, 18, 21, 24, 26, 28, 30, 31 };
	/** 迷宫关卡: 瓦片类型表 */
	public static byte[] tileLookup;
	/**
	 * Number of entries in tileLookup. Cell values at or above it have no type.
	 */
	public static int tileLookupCount;
	/**
	 * Points added per remaining second when a maze level is won.
	 */
	public static int timeBonus;
	/** 脚本状态 */
	public static int scriptState;
	/** 上一个脚本状态 */
	public static int prevScriptState;
	/** 等待计数器 */
	public static int waitCounter;
	/** 当前脚本位置 */
	public static int scriptPos;
	/** 待处理计数 */
	public static int pendingCount;
	/** 循环次数 */
	public static int loopCount;
	/** 循环起点 */
	public static int loopStart;
	/** 上一次生成标题实体时的关卡 */
	public static int previewLevel;
	/** 脚本数据 */
	public static byte[] scriptBytes;

	/**
	 * Keeps the icon and digit images for the whole screen's life. Clearing their ResourceReader
	 * cache slots leaves these fields as the only holders, so the collector can take them once
	 * they are replaced.
	 */
	public GameScreen(GameCanvas canvas) {
		instance = this;
		GameScreen.canvas = canvas;
		iconImage = ResourceReader.loadImage(13);
		ResourceReader.imageCache[13] = null;
		System.gc();
		digitImage = ResourceReader.loadImage(106);
		ResourceReader.imageCache[106] = null;
		System.gc();
	}

	/**
	 * 保存生命值
	 */
	private static void saveLives(int value) {
		// Persistent layout used here: offset 160 holds lives, 161 a flag written 1 on a new game
		// and 0 when lives run out, and 162 + 4 * level each level's best score. Offsets 0, 4 and
		// 8 hold the top three totals and 12 the running total.
		GameCanvas.writeBitField(160, 1, value);
	}

	/**
	 * 保存某关的分数
	 */
	private static void saveLevelScore(int level, int value) {
		GameCanvas.writeBitField(162 + level * 4, 4, value);
	}

	/**
	 * 读取某关的分数
	 */
	public static int getLevelScore(int level) {
		// level << 2 equals the level * 4 used by saveLevelScore, so both address the same field.
		return GameCanvas.readBitField(162 + (level << 2), 4);
	}

	/**
	 * 只在新分数更高时保存
	 */
	private static void saveBestScore(int level, int value) {
		// Equal or lower scores leave the stored best untouched.
		if (getLevelScore(level) < value) {
			saveLevelScore(level, value);
		}
	}

	/**
	 * 把当前总分插入前三名排行并清零当前总分
	 */
	private static void updateHighScores() {
		// Carries the running total down the three slots. Whenever it is strictly greater than a
		// slot, they swap and the displaced value carries on. Example: best {50, 30, 10} with
		// total 40 becomes {50, 40, 30} and 10 drops out. A total equal to a slot does not
		// displace it.
		int total = GameCanvas.readBitField(12, 4);
		int[] best = new int[3];
		for (int i = 0; i < 3; i++) {
			best[i] = GameCanvas.readBitField(i << 2, 4);
		}
		for (int i = 0; i < 3; i++) {
			if (total >= best[i] && total != best[i]) {
				int tmp = total;
				total = best[i];
				best[i] = tmp;
			}
		}
		for (int i = 0; i < 3; i++) {
			GameCanvas.writeBitField(i << 2, 4, best[i]);
		}
		GameCanvas.writeBitField(12, 4, 0);
	}

	/**
	 * 所有关卡分数之和
	 */
	private static int totalScore() {
		// Sums the stored bests of levels 0 to 9. paintLevelEnd writes this sum as the running
		// total, so it never counts a replayed level twice.
		int total = 0;
		for (int i = 0; i < 10; i++) {
			total += getLevelScore(i);
		}
		return total;
	}

	/**
	 * Resets the timer that paintSplash uses to step through its stages.
	 */
	public static boolean initSplash() {
		stateTimer = 0;
		banner = ResourceReader.loadImage(65);
		return true;
	}

	/**
	 * Drops both splash images so the collector can take them.
	 */
	public static void releaseSplash() {
		banner = null;
		subBanner = null;
	}

	/**
	 * 片头: 依次显示两张图，第二张上有滑入的标志
	 */
	public static int paintSplash(Graphics g) {
		// The shift binds after the subtraction, so this is (screen - image) / 2, which centres
		// the image. The same pattern recurs throughout.
		int x = GameCanvas.screenWidth - banner.getWidth() >> 1;
		int y = GameCanvas.screenHeight - banner.getHeight() >> 1;
		int key = GameCanvas.getLastKey();
		boolean skip = false;
		// Background by tenths of the timer: frames 0-29 fill the screen with colour -1. Frames
		// 30-49 fill the band above the image and one image-offset tall below it with two colours.
		// After that only the image is drawn.
		switch (stateTimer / 10) {
			case 0:
			case 1:
			case 2:
				fillColorRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -1);
				break;
			case 3:
			case 4:
				fillColorRect(g, 0, 0, GameCanvas.screenWidth, y, -14557441);
				fillColorRect(g, 0, y + banner.getHeight(), GameCanvas.screenWidth, y, -1);
				break;
			default:
				break;
		}
		g.drawImage(banner, x, y, Graphics.TOP | Graphics.LEFT);
		stateTimer++;
		// Key 8 is the select key. Pressing it skips the rest of the current stage.
		if (key == 8) {
			skip = true;
		}
		// Stages of ten frames each. Frames 1-10 show the first image, 11-20 reload image 65, and
		// 21-30 load the pair for the logo and place the logo far above the screen. 31-50 slide it
		// in, and the method returns 1 at frame 50 or on skip. A skip snaps the timer to the stage
		// end, so the next frame begins the next stage.
		if (stateTimer < 11) {
			if (skip || stateTimer == 10) {
				stateTimer = 10;
			}
		} else if (stateTimer < 21) {
			if (skip || stateTimer == 20) {
				banner = ResourceReader.loadImage(65);
				ResourceReader.imageCache[65] = null;
				System.gc();
				stateTimer = 20;
			}
		} else if (stateTimer < 31) {
			if (skip || stateTimer == 30) {
				banner = ResourceReader.loadImage(66);
				subBanner = ResourceReader.loadImage(109);
				ResourceReader.imageCache[66] = null;
				ResourceReader.imageCache[109] = null;
				System.gc();
				stateTimer = 30;
				logoY = -(GameCanvas.screenHeight << 2);
			}
		} else if (stateTimer < 51) {
			// step is one twentieth of the logo's travel from its start at -4 * screenHeight to
			// its rest position. Moving 2 * step per frame brings it to rest in about ten frames,
			// after which the clamp below holds it.
			int step = (y + banner.getHeight() - subBanner.getHeight() + (GameCanvas.screenHeight << 2)) / 20;
			logoY += 2 * step;
			if (logoY > y + banner.getHeight() - subBanner.getHeight() + 1) {
				logoY = y + banner.getHeight() - subBanner.getHeight() + 1;
			}
			g.drawImage(subBanner, GameCanvas.screenWidth - subBanner.getWidth() >> 1, logoY,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u00a9SAMPLE GAMES 2004", (GameCanvas.screenWidth - 90) / 2, GameCanvas.screenHeight - 32,
					Graphics.TOP | Graphics.LEFT);
			if (skip || stateTimer == 50) {
				return 1;
			}
		}
		return -1;
	}

	/**
	 * 分步加载关卡，全部完成时返回 true
	 */
	public final boolean loadLevel(int levelNumber) {
		// The first call, made while loaded is false, resets level state and reads the header: a
		// skipped int, levelType, a skipped byte, the pool size, an overlay flag and the image and
		// layer counts. Every call then does one step of the switch. Only a type-specific init
		// returning true ends loading, so the caller keeps calling until it does.
		boolean result = false;
		if (!loaded) {
			layerCount = 0;
			imageCount = 0;
			layerIndex = 0;
			stepIndex = 0;
			cameraY = 0;
			cameraX = 0;
			score = 0;
			countdown = -1;
			keyMode = 0;
			reader = ResourceReader.open(67 + levelNumber); // 根据关卡号加载对应的资源文件
			reader.readInt();
			levelType = reader.readByte();
			reader.readByte();
			objectCount = 0;
			// 初始化精灵池
			maxObjects = reader.readByte();
			objects = new Actor[maxObjects];
			for (int i = 0; i < maxObjects; i++) {
				objects[i] = new Actor();
				objects[i].index = i;
			}
			// The overlay is only used on screens at least 140 px tall. overlayY 0 marks no
			// overlay, and paintLevel then skips drawing it.
			if (toUnsignedByte(reader.readByte()) != 0 && GameCanvas.screenHeight >= 140) {
				overlayImage = ResourceReader.loadImage(107);
				ResourceReader.imageCache[107] = null;
				System.gc();
				overlayY = GameCanvas.screenHeight - overlayImage.getHeight();
			} else {
				overlayY = 0;
			}
			imageCount = reader.readByte();
			images = new Image[imageCount];
			layerCount = reader.readByte();
			layers = new TileMap[layerCount];
			loaded = true;
		}
		switch (stepIndex) {
			case 0: // 读取图片资源
				// One image per call spreads loading over frames. Clearing cache slot 19 + index
				// leaves the images array as the image's only holder.
				if (layerIndex < imageCount) {
					int imageIndex = toUnsignedByte(reader.readByte());
					images[layerIndex++] = loadSprite(imageIndex);
					ResourceReader.imageCache[19 + imageIndex] = null;
					System.gc();
					break;
				}
				// Resetting layerIndex lets step 1 reuse it as the layer counter.
				layerIndex = 0;
				stepIndex++;
				// 图片读完后在同一帧继续读取地图层
			case 1: // 读取地图层
				if (layerIndex < layerCount) {
					int mapIndex = toUnsignedByte(reader.readByte());
					int tileSet = toUnsignedByte(reader.readByte());
					layers[layerIndex++] = loadLayer(mapIndex, tileSet);
					System.gc();
					break;
				}
				layerIndex = 0;
				stepIndex++;
				// 地图层读完后在同一帧继续读取偏移表
			case 2:
				// A length byte, then the table. The first bytes of the table are per-row start
				// offsets into the same table, as getOffsetX reads them.
				offsetTable = reader.readBytes(toUnsignedByte(reader.readByte()));
				stepIndex++;
				break;
			case 3:
				Actor.loadData();
				stepIndex++;
				break;
			case 4: // 算分板参数
				{
					// Positions in the level data are percentages of the screen size. Example: 50
					// on a 176 px wide screen gives 88.
					hudX0 = reader.readByte() * GameCanvas.screenWidth / 100;
					hudY0 = reader.readByte() * GameCanvas.screenHeight / 100;
					hudY0 += reader.readByte();
					// Halves `hudY0`, rounding up. Example: 45 becomes 23.
					hudY0 -= hudY0 >> 1;
					hudX1 = reader.readByte() * GameCanvas.screenWidth / 100;
					hudY1 = reader.readByte() * GameCanvas.screenHeight / 100;
					hudX1 += reader.readByte();
					faceSprite = reader.readByte();
					faceFrameX = readShort();
					faceWidth = reader.readByte();
					faceHeight = reader.readByte();
					faceWidth = GameCanvas.scaleByOneAndHalf((short) faceWidth);
					faceHeight = GameCanvas.scaleByOneAndHalf((short) faceHeight);
					// Countdown in frames at 8 per second. -1 hides the timer, and a level with 0
					// has no time limit because the phases only count down while it is above 0.
					countdown = readShort();
					byte layout = reader.readByte();
					byte dataLength;
					// A zero or negative length means no face animation. All three indices become
					// -1 so drawHud skips it.
					if ((dataLength = reader.readByte()) > 0) {
						faceAnimGood = reader.readByte();
						faceAnimBad = reader.readByte();
						faceAnim = reader.readBytes(dataLength);
						faceAnimPos = 0;
					} else {
						faceAnimPos = -1;
						faceAnimBad = -1;
						faceAnimGood = -1;
					}
					setHudLayout(layout);
					shakeOffset = 0;
					// labelStrings gets texts 2 to 17, so showLabel(9) shows texts[11].
					labelStrings = new String[16];
					for (int i = 0; i < 16; i++) {
						labelStrings[i] = texts[2 + i];
					}
					labelIndex = -1;
					labelX = reader.readByte() * GameCanvas.screenWidth / 100;
					labelY = reader.readByte() * GameCanvas.screenHeight / 100;
					stepIndex++;
					break;
				}
			case 5: // 初始化镜头
				// Modes: 1 fixed view, 2 smooth horizontal follow, 3 centred follow, 4 scripted
				// path; any other mode leaves the camera alone.
				cameraMode = reader.readByte();
				switch (cameraMode) {
					case 1:
						{ // 固定区域
							cameraPosX = toUnsignedByte(reader.readByte());
							cameraPosY = toUnsignedByte(reader.readByte());
							byte dxByte = reader.readByte();
							byte dyByte = reader.readByte();
							// dx - (dx >> 1) is half of dx rounded up. The subtraction turns the
							// stored point into the view's top-left corner. Example: 100 subtracts
							// half a screen width.
							int halfDx = dxByte - (dxByte >> 1);
							int halfDy = dyByte - (dyByte >> 1);
							cameraPosX -= halfDx * GameCanvas.screenWidth / 100;
							cameraPosY -= halfDy * GameCanvas.screenHeight / 100;
							break;
						}
					case 2: // 跟随实体（平滑）
						cameraSlide = 0;
						targetObject = reader.readByte();
						targetDx = reader.readByte() * GameCanvas.screenWidth / 100;
						targetDy = reader.readByte() * GameCanvas.screenHeight / 100;
						break;
					case 3: // 跟随实体
						targetObject = reader.readByte();
						break;
					case 4:
						{ // 路径移动
							int tileW = layers[0].tileWidth;
							int tileH = layers[0].tileHeight;
							// Centre of tile column/row in quarter pixels, since the shift applies
							// to the whole sum. Example: column 3 with 24 px tiles gives (72 + 12)
							// * 4 = 336.
							cameraPosX = reader.readByte() * tileW + (tileW >> 1) << 2;
							cameraPosY = reader.readByte() * tileH + (tileH >> 1) << 2;
							byte pathLength = reader.readByte();
							pathData = reader.readShorts(pathLength);
							pathPointer = 0;
							segmentLength = 0;
							cameraDistance = 0;
							cameraSpeed = 0;
							cameraStepY = 0;
							cameraStepX = 0;
							// segmentLength is 0, so this call reads the first path segment
							// straight away and the camera is placed before the first frame.
							updateCamera();
							break;
						}
					default:
						break;
				}
				stepIndex++;
				break;
			default: // 按关卡类型初始化
				{
					// Steps 6 and up belong to the level type. Its init must return true at its
					// own step, and an unknown type counts as loaded at once.
					switch (levelType) {
						case 0:
							result = initChooseLevel();
							break;
						case 1:
							result = initWrapLevel();
							break;
						case 2:
							result = initFallingLevel();
							break;
						case 3:
							result = initMazeLevel();
							break;
						case 4:
							result = initSkyLevel();
							break;
						case 6:
							result = initGenericLevel();
							break;
						default:
							result = true;
							break;
					}
					break;
				}
		}
		// Level 10 is the scene behind level select, opened by initState(17), so only real levels
		// stop the music once loaded.
		if (levelNumber != 10 && result) {
			GameCanvas.stopMusic();
		}
		return result;
	}

	public final void unloadLevel() {
		switch (levelType) {
			case 0:
				releaseChooseLevel();
				break;
			case 1:
				releaseWrapLevel();
				break;
			case 2:
				releaseFallingLevel();
				break;
			case 3:
				releaseMazeLevel();
				break;
			case 4:
				releaseSkyLevel();
				break;
			case 6:
				releaseGenericLevel();
				break;
			default:
				break;
		}
		// Elements are nulled before the arrays are dropped. Resetting loaded makes the next
		// loadLevel read a fresh header.
		clearArray(labelStrings);
		clearArray(layers);
		clearArray(images);
		clearArray(objects);
		labelStrings = null;
		layers = null;
		images = null;
		objects = null;
		Actor.scriptData = null;
		faceAnim = null;
		pathData = null;
		offsetTable = null;
		overlayImage = null;
		loaded = false;
		System.gc();
	}

	public final int paintLevel(Graphics g) {
		int result = -1;
		// Coming back after being hidden during play unpauses on this frame. On the next frame it sets the pressed
		// key to 11, one of the two pause toggle keys.
		if (GameCanvas.hiddenInPlay == 1) {
			paused = 0;
			GameCanvas.hiddenInPlay++;
		} else if (GameCanvas.hiddenInPlay == 2) {
			GameCanvas.pressedKey = 11;
			GameCanvas.hiddenInPlay = 0;
		}
		// A nonzero result means paused: nothing updates and the method returns -1 for this frame.
		if (updatePauseMenu(g) == 0) {
			tick++;
			switch (levelType) {
				case 0:
					result = paintChooseLevel(g);
					break;
				case 1:
					result = paintWrapLevel(g);
					break;
				case 2:
					result = paintFallingLevel(g);
					break;
				case 3:
					result = paintMazeLevel(g);
					break;
				case 4:
					result = paintSkyLevel(g);
					break;
				case 6:
					result = paintGenericLevel(g);
					break;
				default:
					break;
			}
			// Drawn last, so the overlay covers the bottom of the level, the sprites and the HUD.
			if (overlayY > 0) {
				int width = overlayImage.getWidth();
				int height = overlayImage.getHeight();
				drawImageClipped(g, overlayImage, 0, overlayY, 0, 0, width, height, 0);
			}
		}
		return result;
	}

	/**
	 * 从对象池取一个空位，池满时返回 -1
	 */
	private static int allocObject() {
		// Live objects always occupy indices 0 to objectCount - 1. A full pool returns -1, and
		// callers skip the spawn.
		if (objectCount < maxObjects) {
			return objectCount++;
		}
		return -1;
	}

	/**
	 * 用最后一个活动实体覆盖被删除的实体
	 */
	private static void removeObject(int index) {
		if (index < objectCount) {
			// Swap-remove: the last live object is copied into the gap. Order is not kept, and an
			// index held elsewhere (targetObject, a column slot) then refers to the moved object.
			objects[index].copyFrom(objects[--objectCount]);
		}
	}

	private static void removeObjectsOfType(int type) {
		for (int i = 0; i < objectCount; i++) {
			if (type == objects[i].type) {
				// Stepping i back re-checks the object just copied into this index.
				removeObject(i--);
			}
		}
	}

	private static void removeDeadObjects() {
		for (int i = 0; i < objectCount; i++) {
			// Actor.update returning a negative value marks the object for removal. Calling this
			// is what advances every object each frame.
			if (objects[i].update() < 0) {
				removeObject(i--);
			}
		}
	}

	private static void drawObjects(Graphics g) {
		for (int i = 0; i < objectCount; i++) {
			objects[i].draw(g, cameraX, cameraY);
		}
	}

	private static void drawObjectsReverse(Graphics g) {
		// Iterating backwards paints object 0 last, so it ends up on top.
		int i = objectCount;
		while (i-- != 0) {
			objects[i].draw(g, cameraX, cameraY);
		}
	}

	public static int getOffsetX(int row, int column) {
		// Each column has two signed bytes (x, y) from the row's start offset. The result is value
		// * 1.5 rounded down: 5 gives 7, -5 gives -8.
		byte value = offsetTable[offsetTable[row] + (column << 1)];
		return value + (value >> 1);
	}

	public static int getOffsetY(int row, int column) {
		// Same lookup as getOffsetX, one byte further for the y value.
		byte value = offsetTable[offsetTable[row] + (column << 1) + 1];
		return value + (value >> 1);
	}

	private static Image loadSprite(int index) {
		return ResourceReader.loadImage(19 + index);
	}

	private static TileMap loadLayer(int mapIndex, int tileSet) {
		// Map file: an int byte count, width, height, bits per cell, then size - 3 bytes of packed
		// cell values in row-major order. Width and height are signed bytes, so each is at most
		// 127.
		ResourceReader layerReader = ResourceReader.open(88 + mapIndex);
		int size = layerReader.readInt();
		byte width = layerReader.readByte();
		byte height = layerReader.readByte();
		byte bitsPerCell = layerReader.readByte(); // 每格所占位数
		byte[] cells = layerReader.readBytes(size - 3);
		// Tile graphics come from image 53 + tileSet cut into 24 x 24 tiles, the same size given
		// to setTiles.
		Image[] tiles = ResourceReader.splitImage(53 + tileSet, 24, 24);
		System.gc();
		TileMap layer = new TileMap();
		layer.setTiles(tiles, 24, 24);
		layer.allocate(width, height);
		setBitStream(cells);
		// Cells are unpacked with readBits, so bitsPerCell bits each, most significant bit first,
		// with no padding between rows.
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				layer.setCell(col, row, readBits(bitsPerCell));
			}
		}
		return layer;
	}

	/**
	 * 扣除生命; 返回 false 表示已进入失败阶段
	 */
	public static boolean loseLives(int amount) {
		// Ignored once the level has failed or for amounts of 0 or less. Lives are saved after
		// every loss, so a restart keeps the reduced count.
		if (3 != phase && amount > 0) {
			shakeOffset = 4;
			lives -= amount;
			saveLives(lives);
			// Running out clears the continue flag at 161 and enters the fail phase with a
			// 20-frame wait.
			if (lives <= 0) {
				waitTimer = 20;
				lives = 0;
				GameCanvas.writeBitField(161, 1, 0);
				phase = 3;
				return false;
			}
		}
		return true;
	}

	public static void winLevel() {
		// Phase 2 with a 20-frame wait. Wrap and maze levels first convert the remaining countdown
		// into points, then wait.
		waitTimer = 20;
		phase = 2;
	}

	private static boolean initWrapLevel() {
		boolean result = false;
		switch (stepIndex) {
			case 6:
				{
					// Wrap data follows the shared header: rowBaseY, mapWidth, strip start and
					// width (16-bit, scaled), the layer index, rowHeight, rowCount, a skipped
					// byte, then a 16-bit script length and the script.
					rowBaseY = GameCanvas.scaleByOneAndHalf(readShort());
					mapWidth = GameCanvas.scaleByOneAndHalf(readShort());
					// Adds a quarter: 800 becomes 1000. Levels 7 and 9 then get fixed adjustments.
					mapWidth += mapWidth >> 2;
					switch (levelIndex) {
						case 7:
							mapWidth += 240;
							break;
						case 9:
							mapWidth -= 912;
							break;
						default:
							break;
					}
					stripX = GameCanvas.scaleByOneAndHalf(readShort());
					stripWidth = GameCanvas.scaleByOneAndHalf(readShort());
					byte layer = reader.readByte();
					rowHeight = GameCanvas.scaleByOneAndHalf(reader.readByte());
					rowCount = reader.readByte();
					reader.readByte();
					// The layer's pixel width minus everything up to the end of the strip.
					spaceWidth = layers[layer].cols * layers[layer].tileWidth - stripX - stripWidth;
					// 脚本数据
					short length = readShort();
					scriptBytes = reader.readBytes(length);
					scriptState = 1;
					waitCounter = 0;
					scriptPos = 0;
					pendingCount = 0;
					phase = 0;
					// Dropping the reader here marks the end of level data. Every type-specific
					// init does the same.
					reader = null;
					result = true;
					break;
				}
			default:
				break;
		}
		return result;
	}

	private static void releaseWrapLevel() {
		scriptBytes = null;
	}

	private int paintWrapLevel(Graphics g) {
		int result = -1;
		runScript();
		switch (phase) {
			case 0: // 倒计时
				// Only a positive countdown ticks, so -1 or 0 means no limit. Reaching 0 during
				// play fails the level.
				if (countdown > 0 && --countdown == 0) {
					waitTimer = 20;
					phase = 3;
				}
				break;
			case 2: // 胜利阶段: 剩余时间转为分数
				if (countdown > 0) {
					if (GameCanvas.getLastKey() == 8) { // 选中键: 立即转完
						// Each whole second left (8 frames) is worth 4 points. Example: countdown
						// 100 is 12 seconds, giving 48 points at once.
						score += (countdown >> 3) * 4;
						countdown = 0;
					} else {
						// Without the key, one second is converted per frame, so the tally visibly
						// counts up.
						score += 4;
						countdown -= 8;
						if (countdown < 0) {
							countdown = 0;
						}
					}
				} else if (waitTimer-- <= 0) {
					result = 11;
				}
				break;
			case 3: // 失败等待
				if (20 >= waitTimer--) {
					result = 12;
				}
				break;
			default:
				break;
		}
		removeDeadObjects();
		updateCamera();
		System.out.println("Wrap");
		drawWrappedLayer(g, 0);
		drawObjectsByRow(g);
		drawHud(g);
		return result;
	}

	/**
	 * 绘制循环卷动的地图层
	 */
	private static void drawWrappedLayer(Graphics g, int index) {
		int drawX;
		int delta;
		// Left of the strip, the layer is drawn where the camera is.
		if ((delta = cameraX - stripX) < 0) {
			drawX = cameraX;
		} else {
			int stripBase;
			int offset;
			// While more than spaceWidth remains before mapWidth, the view is folded into the
			// strip so it repeats. Example: stripX 100, stripWidth 200, cameraX 550 gives delta
			// 450, offset 50, drawn at 150.
			if (mapWidth - cameraX > spaceWidth) {
				stripBase = stripX;
				offset = delta % stripWidth;
			} else {
				// In the last spaceWidth pixels the view maps onto the part after the strip. At
				// cameraX = mapWidth it reaches stripX + stripWidth + spaceWidth, the right edge
				// of the layer.
				stripBase = stripX + stripWidth;
				offset = spaceWidth - (mapWidth - cameraX);
			}
			drawX = stripBase + offset;
		}
		layers[index].draw(g, drawX, cameraY);
	}

	/**
	 * 按行从上到下绘制实体
	 */
	private static void drawObjectsByRow(Graphics g) {
		for (int row = 0; row < rowCount; row++) {
			// Objects within one row are drawn last to first, so lower indices paint over higher
			// ones.
			int i = objectCount;
			while (i-- != 0) {
				// A sprite's row is (posY - rowBaseY) / rowHeight. Sprites outside rows 0 to
				// rowCount - 1 are never drawn, and higher rows paint over lower ones.
				if ((objects[i].posY - rowBaseY) / rowHeight == row) {
					objects[i].draw(g, cameraX, cameraY);
				}
			}
		}
	}

	private static boolean initChooseLevel() {
		boolean result = false;
		switch (stepIndex) {
			case 6:
				{
					// Choose data: column count, origin, slot size, then per column x, y and key.
					// After that come threshold, bonus, feedback sprite type, two skipped spawn
					// deltas, spawn offset, and the events.
					columnCount = reader.readByte();
					byte originX = reader.readByte();
					byte originY = reader.readByte();
					slotWidth = reader.readByte();
					slotHeight = reader.readByte();
					objectPositions = new int[columnCount * 3];
					for (int i = 0, j = 0; i < columnCount; i++, j += 3) {
						// Column point: bottom centre of its slot, before the 1.5 scaling below.
						objectPositions[j] = reader.readByte() + originX + (slotWidth >> 1);
						objectPositions[j + 1] = reader.readByte() + originY + slotHeight;
						objectPositions[j + 2] = reader.readByte();
						// Adds half, so the point is scaled by 1.5 rounded down. Example: 45
						// becomes 67.
						objectPositions[j] += objectPositions[j] >> 1;
						objectPositions[j + 1] += objectPositions[j + 1] >> 1;
					}
					scoreThreshold = reader.readByte();
					bonus = reader.readByte();
					spawnSprite = reader.readByte();
					spawnDx = reader.readByte();
					spawnDy = reader.readByte();
					spawnOffset = reader.readByte();
					spawnOffset += spawnOffset >> 1;
					frameCount = reader.readByte();
					// Each event: a wait before spawning, an answer window, then one sprite type
					// per column, where a negative type means no sprite.
					frameData = new byte[frameCount * (2 + columnCount)];
					int k = 0;
					for (int f = 0; f < frameCount; f++) {
						frameData[k++] = reader.readByte();
						// The answer window is scaled and given 2 extra frames. It goes back into
						// a byte, so it must stay at or below 127.
						frameData[k++] = (byte) (GameCanvas.scaleByOneAndHalf(reader.readByte()) + 2);
						for (int c = 0; c < columnCount; c++, k++) {
							frameData[k] = reader.readByte();
						}
					}
					phase = 0;
					acceptInput = true;
					frameIndex = 0;
					showPointer = true;
					slideOffset = 0;
					// The first event's wait runs before anything spawns.
					waitTimer = frameData[0];
					reader = null;
					result = true;
					break;
				}
			default:
				break;
		}
		return result;
	}

	private static void releaseChooseLevel() {
		objectPositions = null;
		frameData = null;
	}

	private int paintChooseLevel(Graphics g) {
		int result = -1;
		// Phases: 0 waits to spawn the next event, 1 is the answer window, 2 waits before
		// returning 11, 3 waits before returning 12.
		switch (phase) {
			case 0:
				if (waitTimer-- <= 0) {
					// 触发一组对象, 按列生成
					int idx = (2 + columnCount) * frameIndex + 1;
					// The answer window is loaded before the loop. idx is incremented before each
					// read, so columns come from bytes 2 onward. Example: 3 columns, event 1: the
					// event starts at 5, window at 6, columns at 7, 8 and 9.
					waitTimer = frameData[idx];
					int col = 0;
					while (true) {
						idx++;
						if (col >= columnCount) {
							frameIndex++;
							phase = 1;
							acceptInput = true;
							counter = 0;
							break;
						}
						byte cell;
						// A full pool drops the sprite silently. The column then has nothing to
						// answer, and choosing it costs a life.
						if ((cell = frameData[idx]) >= 0) {
							int slot = allocObject();
							if (-1 < slot) {
								int pos = col * 3;
								objects[slot].init(cell, objectPositions[pos], objectPositions[pos + 1], 0, 0);
								// Only type 0 sprites take part in answers. They remember their
								// column so handleChoice can match the key.
								if (objects[slot].type == 0) {
									objects[slot].slot = col;
								}
							}
						}
						col++;
					}
				}
				break;
			case 1:
				if (waitTimer-- <= 0) {
					acceptInput = false;
					// Ending the window removes unanswered type 0 sprites without costing a life.
					removeObjectsOfType(0);
					showPointer = true;
					// More events return to phase 0 with that event's spawn wait; after the last
					// one the level is won.
					if (frameIndex < frameCount) {
						int idx = (2 + columnCount) * frameIndex;
						waitTimer = frameData[idx];
						phase = 0;
					} else {
						phase = 2;
						waitTimer = 20;
					}
				}
				break;
			case 2:
				if (waitTimer-- <= 0) {
					result = 11;
				}
				break;
			case 3:
				if (20 >= waitTimer--) {
					result = 12;
				}
				break;
			default:
				break;
		}
		handleChoice();
		removeDeadObjects();
		updateCamera();
		System.out.println("Choose");
		layers[0].draw(g, cameraX, cameraY);
		// With a single layer, a pointer from images[0] (source x 144) rises from the bottom under
		// the first column, 4 px per frame up to 24.
		if (1 == layerCount) {
			drawObjects(g);
			if (showPointer) {
				drawImageClipped(g, images[0], objectPositions[0] - cameraX, GameCanvas.screenHeight - slideOffset, 144, 0,
						24, 24, 0);
				if (24 > slideOffset) {
					slideOffset += 4;
				}
			}
		} else {
			drawObjectsReverse(g);
		}
		drawHud(g);
		return result;
	}

	/**
	 * 处理按键选择: 按键对应某列，检查该列实体是否正确
	 */
	private static void handleChoice() {
		if (acceptInput) {
			int value = -1;
			// A key counts only if it matches a column key; the first matching column is used.
			int key = GameCanvas.getLastKey();
			if (-1 != key) {
				int match = -1;
				for (int col = 0; col < columnCount; col++) {
					if (key == objectPositions[col * 3 + 2]) {
						match = col;
						break;
					}
				}
				// One answer per window: input closes at once. slideOffset is reset only if a type
				// 0 sprite exists.
				if (-1 < match) {
					acceptInput = false;
					for (int i = 0; i < objectCount; i++) {
						// A type 0 sprite in the chosen column with a target of 0 or more scores
						// that target. Other sprites leave value at -1, which costs a life.
						if (objects[i].type == 0) {
							slideOffset = 0;
							if (match == objects[i].slot) {
								if (objects[i].target >= 0) {
									if (11 == levelIndex) {
										objects[i].timer = 127;
										objects[i].frameRow = 1;
									}
									value = objects[i].target;
									// counter is reset when the sprites spawn and grows each frame
									// while input is open, so this rewards fast answers.
									if (counter < scoreThreshold) {
										// 反应快时加分
										value += bonus;
										showLabel(9);
									}
								}
								break;
							}
						}
					}
					// The face animation jumps to its good or bad sequence.
					if (-1 < value) {
						faceAnimPos = faceAnimGood;
						score += value;
					} else {
						faceAnimPos = faceAnimBad;
						loseLives(1);
					}
					// Feedback sprite at the chosen column, with value 1 for right and 2 for
					// wrong. If it spawns, the pointer is hidden.
					int slot = allocObject();
					if (-1 < slot) {
						int pos = match * 3;
						objects[slot].init(spawnSprite, objectPositions[pos], objectPositions[pos + 1] + spawnOffset, 0,
								-1 < value ? 1 : 2);
						showPointer = false;
					}
				}
			}
			// Counts only while input is open, so it measures reaction time within the current
			// window.
			counter++;
		}
	}

	private static boolean initFallingLevel() {
		boolean result = false;
		switch (stepIndex) {
			case 6:
				{
					// Falling data: item descriptions, row count, lane mode, ring size, base x/y,
					// per-row values, then 16-bit event count and events.
					noteFrameCount = reader.readByte();
					noteFrameStride = reader.readByte();
					noteFrames = reader.readShorts(noteFrameCount * noteFrameStride);
					for (int i = 0; i < noteFrameCount; i++) {
						int idx = i * noteFrameStride;
						// Entries 2, 3 and 4 of each description are pixel sizes and are scaled;
						// the rest are indices.
						noteFrames[idx + 2] = GameCanvas.scaleByOneAndHalf(noteFrames[idx + 2]);
						noteFrames[idx + 3] = GameCanvas.scaleByOneAndHalf(noteFrames[idx + 3]);
						noteFrames[idx + 4] = GameCanvas.scaleByOneAndHalf(noteFrames[idx + 4]);
					}
					rowsCount = reader.readByte();
					laneMode = reader.readByte();
					ringSize = GameCanvas.scaleByOneAndHalf(reader.readByte());
					xBase = reader.readByte();
					yBase = reader.readByte();
					// Seven ints per row: [0] x, [1] y, [2] travel limit in pixels, [3] speed in
					// eighths of a pixel per frame, [4] a further value read from the file, [5]
					// ring start, [6] ring end.
					rowStates = new int[7 * rowsCount];
					for (int i = 0; i < rowsCount; i++) {
						int idx = i * 7;
						rowStates[idx + 0] = GameCanvas.scaleByOneAndHalf((short) (readShort() + xBase));
						rowStates[idx + 1] = GameCanvas.scaleByOneAndHalf((short) (readShort() + yBase));
						rowStates[idx + 2] = GameCanvas.scaleByOneAndHalf(readShort());
						rowStates[idx + 3] = GameCanvas.scaleByOneAndHalf(readShort());
						rowStates[idx + 4] = readShort();
						rowStates[idx + 6] = 0;
						rowStates[idx + 5] = 0;
					}
					// Every row gets ringSize slots of two ints after the previous row's.
					rowBuffers = new int[2 * ringSize * rowsCount];
					frameCount = readShort();
					frameIndex = 0;
					// Two bytes per event: a wait in frames, then a packed row and item.
					frameData = reader.readBytes(frameCount * 2);
					waitTimer = frameData[0];
					phase = 0;
					// Slot 0 is filled with a type 0 actor at the origin before the level starts.
					int slot = allocObject();
					if (-1 < slot) {
						objects[slot].init(0, 0, 0, 0, 0);
					}
					// Only level 4 uses the tiled swaying background, loaded into banner and freed
					// in releaseFallingLevel.
					if (4 == levelIndex) {
						banner = ResourceReader.loadImage(105);
						ResourceReader.imageCache[105] = null;
						System.gc();
					}
					reader = null;
					result = true;
					break;
				}
			default:
				break;
		}
		return result;
	}

	private static void releaseFallingLevel() {
		noteFrames = null;
		rowStates = null;
		rowBuffers = null;
		frameData = null;
		banner = null;
	}

	private int paintFallingLevel(Graphics g) {
		int result = -1;
		switch (phase) {
			case 0:
				// Events with a wait of 0 fire in the same frame, so several can start together.
				while (waitTimer <= 0) {
					int idx = frameIndex * 2 + 1;
					// Bits 0-2 pick the row and bits 3-6 the item. Example: 43 is row 3, item 5.
					int row = frameData[idx] & 7;
					int item = frameData[idx] >> 3 & 15;
					// A negative wait is not a spawn: its magnitude becomes the row's new speed.
					if (waitTimer < 0) {
						rowStates[7 * row + 3] = -waitTimer;
					} else {
						pushFallingItem(row, item);
					}
					if (++frameIndex < frameCount) {
						waitTimer = frameData[frameIndex * 2];
					} else {
						// After the last event, 120 frames pass before the level reports a win.
						waitTimer = 120;
						phase = 2;
					}
				}
				waitTimer--;
				break;
			case 2:
				if (waitTimer-- <= 0) {
					result = 11;
				}
				break;
			case 3:
				if (20 >= waitTimer--) {
					result = 12;
				}
				break;
			default:
				break;
		}
		updateFallingRows();
		removeDeadObjects();
		updateCamera();
		if (4 == levelIndex) {
			// 铺满屏幕并随波表摇摆的背景
			int endX = GameCanvas.screenWidth + banner.getWidth();
			int endY = GameCanvas.screenHeight + (banner.getHeight() << 1);
			// The background slides left 2 px per frame over a 32-frame cycle, then jumps back.
			// Vertically it follows waveTable, which goes from 31 down to 0 and back every 32
			// frames.
			int shiftX = (tick & 31) << 1;
			int shiftY = -32 + waveTable[tick & 31];
			for (int tileY = -banner.getHeight(); tileY < endY; tileY += banner.getHeight()) {
				for (int tileX = 0; tileX < endX; tileX += banner.getWidth()) {
					g.drawImage(banner, tileX - shiftX, tileY + shiftY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		System.out.println("Falling");
		layers[0].draw(g, cameraX, cameraY);
		// Level 10 draws a framed box at the base position behind the items.
		if (10 == levelIndex) {
			g.setColor(-1);
			g.drawRect(xBase - cameraX - 3, yBase - cameraY - 4, 27, 82);
			g.setColor(107, 107, 82);
			g.fillRect(xBase - cameraX - 2, yBase - cameraY - 3, 26, 81);
		}
		drawObjects(g);
		drawFallingItems(g);
		drawHud(g);
		return result;
	}

	/**
	 * 推进每行下落物体的位置，落到底的物体从环形缓冲区移出
	 */
	private static void updateFallingRows() {
		for (int row = 0, i = 0, buf = 0; row < rowsCount; row++, i += 7, buf += 2 * ringSize) {
			// Position values are eighths of a pixel; each frame adds the row speed.
			int end = rowStates[i + 6];
			int start = rowStates[i + 5];
			while (start != end) {
				int ptr = start * 2;
				int pos = rowBuffers[buf + ptr + 1] + rowStates[i + 3];
				start++;
				if (start == ringSize) {
					start = 0;
				}
				// An item retires once pos/8 reaches the row limit. Example: a limit of 100 retires
				// items at pos 800.
				if (pos >> 3 >= rowStates[i + 2]) {
					// All items in a row gain the same amount each frame, so the oldest reach the
					// limit first. Moving start past a retired item drops only items ahead of it.
					// A retired item's position is not written back.
					rowStates[i + 5] = start;
				} else {
					rowBuffers[buf + ptr + 1] = pos;
				}
			}
		}
	}

	/**
	 * 在某行的环形缓冲区尾部加入一个下落物体
	 */
	private static void pushFallingItem(int row, int value) {
		int i = row * 7;
		// Writes at the end index with position 0 and advances it, wrapping to 0 at ringSize.
		int head = rowStates[i + 6];
		int ptr = row * 2 * ringSize + head * 2;
		rowBuffers[ptr + 0] = value;
		rowBuffers[ptr + 1] = 0;
		head++;
		if (head == ringSize) {
			head = 0;
		}
		rowStates[i + 6] = head;
	}

	private static void drawFallingItems(Graphics g) {
		// Walks each row from start to end, using the same ring layout as updateFallingRows.
		for (int row = 0, i = 0, buf = 0; row < rowsCount; row++, i += 7, buf += 2 * ringSize) {
			int endIdx = rowStates[i + 6];
			for (int tile = rowStates[i + 5]; tile != endIdx;) {
				int ptr = tile * 2;
				int raw = rowBuffers[buf + ptr + 0];
				// 第 8 位置位的物体不绘制
				if (256 != (raw & 256)) {
					// Each item description is `noteFrameStride` shorts wide: [1] image, [2]
					// source x, [3] width, [4] height, [5] offset-table column. Entries 2-4
					// were scaled at load.
					int dataOff = (raw & ~256) * noteFrameStride;
					// In lane mode 0, items hang from the row's y: the bottom of the sprite is at
					// y plus the travelled distance.
					int flip = 0;
					int drawX = rowStates[i + 0];
					int drawY;
					if (laneMode == 0) {
						drawY = rowStates[i + 1] + (rowBuffers[buf + ptr + 1] >> 3) - cameraY
								- noteFrames[dataOff + 4] + 1;
					} else {
						// Other modes map distance onto the screen with 80 units per screen
						// height. Example: position 320 is 40 units, halfway down.
						drawY = (rowBuffers[buf + ptr + 1] >> 3) * GameCanvas.screenHeight / 80;
						// Item type 2 alternates between mirrored and normal each frame in this
						// mode.
						if (2 == (raw & ~256)) {
							flip = 1 == (tick & 1) ? 0 : 8192;
						}
					}
					drawImageClipped(g, images[noteFrames[dataOff + 1]],
							drawX - cameraX + getOffsetX(noteFrames[dataOff + 1], noteFrames[dataOff + 5]), drawY,
							noteFrames[dataOff + 2], 0, noteFrames[dataOff + 3], noteFrames[dataOff + 4], flip);
				}
				tile++;
				if (tile == ringSize) {
					tile = 0;
				}
			}
		}
	}

	private static boolean initMazeLevel() {
		boolean result = false;
		switch (stepIndex) {
			case 6:
				{
					// Maze data: cell-to-type lookup, the time bonus, then objects each given by
					// type, cell column, cell row and value, placed at cell centres.
					tileLookupCount = reader.readByte();
					tileLookup = reader.readBytes(tileLookupCount);
					timeBonus = reader.readByte();
					byte count = reader.readByte();
					int cellW = layers[0].tileWidth;
					int cellH = layers[0].tileHeight;
					for (int i = 0; i < count; i++) {
						byte type = reader.readByte();
						int x = reader.readByte() * cellW + (cellW >> 1);
						int y = reader.readByte() * cellH + (cellH >> 1);
						byte value = reader.readByte();
						int slot = allocObject();
						if (-1 < slot) {
							objects[slot].init(type, x, y, 0, value);
						}
					}
					phase = 0;
					lastKey = -1;
					reader = null;
					result = true;
					break;
				}
			default:
				break;
		}
		return result;
	}

	private static void releaseMazeLevel() {
		tileLookup = null;
	}

	private static int paintMazeLevel(Graphics g) {
		int result = -1;
		switch (phase) {
			case 0:
				// Objects update only in phase 0, so they freeze once the level is won or lost.
				removeDeadObjects();
				if (countdown > 0 && --countdown == 0) {
					waitTimer = 20;
					phase = 3;
				}
				break;
			case 2:
				if (countdown > 0) {
					if (GameCanvas.getLastKey() == 8) {
						// Same timing conversion as the wrap level, but each second is worth
						// timeBonus.
						score += (countdown >> 3) * timeBonus;
						countdown = 0;
					} else {
						score += timeBonus;
						countdown -= 8;
						if (countdown < 0) {
							countdown = 0;
						}
					}
				} else if (waitTimer-- <= 0) {
					result = 11;
				}
				break;
			case 3:
				if (20 >= waitTimer--) {
					result = 12;
				}
				break;
			default:
				break;
		}
		updateCamera();
		System.out.println("Maze");
		layers[0].draw(g, cameraX, cameraY);
		drawObjectsReverse(g);
		drawHud(g);
		return result;
	}

	/**
	 * 取地图格的类型，越界或无类型时返回 -1
	 */
	public static int getTileType(int x, int y, int layer) {
		short cell;
		// Cells outside the map, or with values past the lookup table, have no type.
		if (x >= 0 && x < layers[layer].cols && y >= 0 && y < layers[layer].rows
				&& tileLookupCount > (cell = layers[layer].getCell(x, y))) {
			return tileLookup[cell];
		}
		return -1;
	}

	public static void setTile(int x, int y, int layer, int value) {
		// Writes outside the map are ignored.
		if (x >= 0 && x < layers[layer].cols && y >= 0 && y < layers[layer].rows) {
			layers[layer].setCell(x, y, value);
		}
	}

	/**
	 * 类型最低位为 1 或无类型的格子不可通过
	 */
	public static boolean isBlocked(int x, int y, int layer) {
		int tile;
		// Even types are passable. Cells with no type, including everything off the map, block.
		if ((tile = getTileType(x, y, layer)) >= 0) {
			return 1 == (tile & 1);
		}
		return true;
	}

	private static boolean initSkyLevel() {
		boolean result = false;
		switch (stepIndex) {
			case 6:
				{
					// Three unsigned bytes form a 0xRRGGBB colour. Example: 0x10, 0x20, 0x30 gives
					// 0x102030. The second colour goes into counter.
					backColor = toUnsignedByte(reader.readByte()) << 16 | toUnsignedByte(reader.readByte()) << 8
							| toUnsignedByte(reader.readByte());
					counter = toUnsignedByte(reader.readByte()) << 16 | toUnsignedByte(reader.readByte()) << 8
							| toUnsignedByte(reader.readByte());
					short length = readShort();
					scriptBytes = reader.readBytes(length);
					scriptState = 1;
					waitCounter = 0;
					scriptPos = 0;
					pendingCount = 0;
					phase = 0;
					reader = null;
					result = true;
					break;
				}
			default:
				break;
		}
		return result;
	}

	private static void releaseSkyLevel() {
		scriptBytes = null;
	}

	private int paintSkyLevel(Graphics g) {
		int result = -1;
		runScript();
		switch (phase) {
			case 2:
				if (waitTimer-- <= 0) {
					result = 11;
				}
				break;
			case 3:
				if (20 >= waitTimer--) {
					result = 12;
				}
				break;
			default:
				break;
		}
		removeDeadObjects();
		updateCamera();
		g.setColor(backColor);
		// The top 60% of the screen uses backColor and the rest uses counter. Script ops 16 and 15
		// can change them.
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight * 60 / 100);
		g.setColor(counter);
		g.fillRect(0, GameCanvas.screenHeight * 60 / 100, GameCanvas.screenWidth, GameCanvas.screenHeight * 40 / 100);
		drawObjectsReverse(g);
		drawHud(g);
		return result;
	}

	private static boolean initGenericLevel() {
		boolean result = false;
		switch (stepIndex) {
			case 6:
				{
					// A generic level has only a script after the shared header.
					short length = readShort();
					scriptBytes = reader.readBytes(length);
					scriptState = 1;
					waitCounter = 0;
					scriptPos = 0;
					pendingCount = 0;
					phase = 0;
					reader = null;
					result = true;
					break;
				}
			default:
				break;
		}
		return result;
	}

	private static void releaseGenericLevel() {
		scriptBytes = null;
	}

	private int paintGenericLevel(Graphics g) {
		int result = -1;
		runScript();
		switch (phase) {
			case 2:
				if (waitTimer-- <= 0) {
					result = 11;
				}
				break;
			case 3:
				if (20 >= waitTimer--) {
					result = 12;
				}
				break;
			default:
				break;
		}
		removeDeadObjects();
		updateCamera();
		System.out.println("GenericEngine");
		layers[0].draw(g, cameraX, cameraY);
		drawObjects(g);
		drawHud(g);
		return result;
	}

	public static boolean initLevelEnd() {
		stateTimer = 0;
		// Cache slot cleared so banner alone holds the image.
		banner = ResourceReader.loadImage(130);
		ResourceReader.imageCache[130] = null;
		System.gc();
		return true;
	}

	public static void releaseLevelEnd() {
		banner = null;
	}

	/**
	 * 关卡结束画面，确认后保存分数
	 */
	public static int paintLevelEnd(Graphics g) {
		// Image centred; a colour band fills above it and another below.
		int x = GameCanvas.screenWidth - banner.getWidth() >> 1;
		int y = GameCanvas.screenHeight - banner.getHeight() >> 1;
		int key = GameCanvas.getLastKey();
		g.drawImage(banner, x, y, Graphics.TOP | Graphics.LEFT);
		fillColorRect(g, 0, 0, GameCanvas.screenWidth, y, -14557441);
		fillColorRect(g, 0, y + banner.getHeight(), GameCanvas.screenWidth, y + 1, -8704);
		if (key == 8) {
			stateTimer = 30;
		}
		// Leaving saves this level's best first, then rewrites the running total as the sum of all
		// bests, and returns to level select.
		if (stateTimer >= 30) {
			saveBestScore(levelIndex, score);
			GameCanvas.writeBitField(12, 4, totalScore());
			return 17;
		}
		return -1;
	}

	public static boolean initGameOver() {
		stateTimer = 0;
		banner = ResourceReader.loadImage(17);
		subBanner = ResourceReader.loadImage(53);
		ResourceReader.imageCache[17] = null;
		ResourceReader.imageCache[53] = null;
		System.gc();
		// Clears the continue flag, as loseLives does when lives reach zero.
		GameCanvas.writeBitField(161, 1, 0);
		return true;
	}

	public static void releaseGameOver() {
		banner = null;
		subBanner = null;
	}

	public static int paintGameOver(Graphics g) {
		int x = GameCanvas.screenWidth - banner.getWidth() >> 1;
		int y = GameCanvas.screenHeight - banner.getHeight() >> 1;
		int key = GameCanvas.getLastKey();
		// Layout: white screen, lower picture centred vertically at the left, light sky colour
		// above it, banner centred on top.
		fillColorRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -1);
		g.drawImage(subBanner, 0, GameCanvas.screenHeight - subBanner.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(181, 222, 255);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - subBanner.getHeight() >> 1);
		g.drawImage(banner, x, y, Graphics.TOP | Graphics.LEFT);
		if (key == 8) {
			stateTimer = 40;
		}
		// On exit the running total is ranked into the high scores and zeroed before returning 1.
		if (stateTimer >= 40) {
			updateHighScores();
			return 1;
		}
		return -1;
	}

	public final boolean initState(int state) {
		boolean result = true;
		switch (state) {
			case 17: // 关卡选择
				// First call only: set up frame images and menu text, and forbid pausing. Later
				// calls just continue loading the level 10 scene.
				if (!loaded) {
					Actor.frameImages = new Image[4];
					previewLevel = -1;
					Actor.cycle = 0;
					pauseAllowed = false;
					menuItems = new String[2];
					menuItems[0] = texts[0];
					menuItems[1] = texts[1];
				}
				// Returns false until the scene is loaded, so the caller repeats initState(17).
				result = loadLevel(10);
				canvas.setHints(texts[40], texts[39], 5);
				break;
			case 18: // 关卡剧情图
				stateTimer = 0;
				// Each level has its own story image at 78 + levelIndex.
				banner = ResourceReader.loadImage(78 + levelIndex);
				ResourceReader.imageCache[78 + levelIndex] = null;
				System.gc();
				canvas.setHints("", texts[37], 1);
				break;
			case 19: // 新游戏: 重置生命与分数
				levelIndex = 0;
				// A new game starts with 15 lives. The previous running total is ranked first,
				// then every level score is cleared.
				lives = 15;
				saveLives(lives);
				updateHighScores();
				for (int i = 0; i < 10; i++) {
					saveLevelScore(i, 0);
				}
				GameCanvas.writeBitField(161, 1, 1);
				break;
			case 20: // 继续游戏
				// Continue restores the saved lives.
				lives = GameCanvas.readBitField(160, 1);
				break;
			default:
				break;
		}
		return result;
	}

	public final void releaseState(int state) {
		switch (state) {
			// Frees the scene and menu, and allows pausing again, because real levels use the
			// pause menu.
			case 17:
				clearArray(Actor.frameImages);
				Actor.frameImages = null;
				unloadLevel();
				pauseAllowed = true;
				clearArray(menuItems);
				menuItems = null;
				return;
			case 18:
				banner = null;
				break;
			default:
				break;
		}
	}

	public final int paintState(Graphics g, int state) {
		int result = -1;
		switch (state) {
			case 17:
				{
					// Level changes and purchase input are accepted only when the camera is less
					// than 32 px from its target; level changes only while no dialog is open.
					if (32 > (cameraSlide < 0 ? -cameraSlide : cameraSlide)) {
						// Key 2 steps back and key 5 forward, clamped to levels 0-9. Held keys are
						// read, so holding a key keeps stepping once the camera settles.
						switch (SmsSender.getState() == 0 ? GameCanvas.getHeldKey() : -1) {
							case 2:
								if (--levelIndex < 0) {
									levelIndex = 0;
								}
								break;
							case 5:
								if (++levelIndex >= 10) {
									levelIndex = 9;
								}
								break;
							default:
								break;
						}
						// Purchase dialog states: 0 none, 1 confirm, 2 sending, 3 succeeded, 4
						// failed.
						switch (SmsSender.getState()) {
							case 0:
								// The dialog text is wrapped once, on the first frame this state
								// is shown.
								if (GameCanvas.drawCount == 0) {
									GameCanvas.wrappedLines = GameCanvas.wrapText(GameCanvas.messages[1], '|', 150);
								}
								GameCanvas.drawCount++;
								switch (GameCanvas.getLastKey()) {
									case 3:
										// Key 3 leaves level select with lives 0, returning 1.
										lives = 0;
										result = 1;
										break;
									case 8:
										// 已解锁的关卡直接进入，否则先询问购买
										if (GameCanvas.levelData[levelIndex] == 1) {
											result = 18;
											break;
										}
										// A locked level asks for confirmation before anything is
										// sent.
										GameCanvas.setSoftKeys("确定", "返回");
										SmsSender.setState(1);
										break;
									default:
										break;
								}
								GameCanvas.softKey = -1;
								break;
							case 1:
								// Soft key 6 (either sign) confirms and sends the message
								// asynchronously; 7 cancels and closes the dialog.
								if (Math.abs(GameCanvas.softKey) == 6) {
									GameCanvas.setSoftKeys("", "");
									SmsSender.setState(2);
									SmsSender.setMessage("00000000",
											"SERVICE_CODE_PREFIX" + SmsSender.smsCode + "SERVICE_CODE_SUFFIX");
									SmsSender.sendAsync();
								} else if (Math.abs(GameCanvas.softKey) == 7) {
									SmsSender.showStatus(1);
									GameCanvas.choice = -1;
								} else {
									GameCanvas.drawMessageBox(g);
								}
								GameCanvas.softKey = -1;
								break;
							case 2:
								// While sending, the dialog stays up until SmsSender reports a
								// result or times out.
								SmsSender.checkTimeout();
								GameCanvas.drawMessageBox(g);
								GameCanvas.softKey = -1;
								break;
							case 3:
							case 4:
								// Result screens wait for soft key 6 or 7. A success marks the
								// level unlocked and saves the unlock record before closing.
								if (Math.abs(GameCanvas.softKey) != 6 && Math.abs(GameCanvas.softKey) != 7) {
									GameCanvas.drawMessageBox(g);
									GameCanvas.softKey = -1;
									break;
								}
								if (SmsSender.getState() == 3) {
									GameCanvas.levelData[levelIndex] = 1;
									GameCanvas.writeRecord("sP_Levels", GameCanvas.levelData);
								}
								SmsSender.showStatus(1);
								GameCanvas.choice = -1;
								GameCanvas.softKey = -1;
								break;
							default:
								break;
						}
						if (SmsSender.getState() != 0) {
							return result;
						}
					}
					paintLevel(g);
					int line;
					for (line = 0; line < 2; line++) {
						drawOutlinedText(g, GameCanvas.screenWidth - GameCanvas.textWidth(menuItems[line]) >> 1,
								5 * GameCanvas.screenHeight / 100 + 17 * line, menuItems[line]);
					}
					// The level name is texts[18 + levelIndex]. Every carriage return is removed
					// one at a time before drawing.
					String text = texts[18 + levelIndex];
					// 去掉关卡名中的回车符
					while (true) {
						int newline;
						// Drawn below the two menu lines (line is 2 after the loop). The arrows
						// show only when an earlier or later level exists.
						if ((newline = text.indexOf('\r')) < 0) {
							int textX = GameCanvas.screenWidth - GameCanvas.textWidth(text) >> 1;
							if (SmsSender.getState() == 0) {
								drawOutlinedText(g, textX, 5 * GameCanvas.screenHeight / 100 + 17 * line + 8, text);
							}
							if (levelIndex > 0) {
								String arrow = "<";
								drawOutlinedText(g, (GameCanvas.screenWidth - GameCanvas.textWidth(menuItems[0])) / 2 - 8
										- GameCanvas.textWidth(arrow), 5 * GameCanvas.screenHeight / 100, arrow);
							}
							if (9 > levelIndex) {
								String arrow = ">";
								drawOutlinedText(g, (GameCanvas.screenWidth + GameCanvas.textWidth(menuItems[0])) / 2 + 8,
										5 * GameCanvas.screenHeight / 100, arrow);
							}
							return result;
						}
						text = new StringBuffer(text.substring(0, newline)).append(text.substring(newline + 1))
								.toString();
					}
				}
			case 18:
				{
					// Story image centred with colour bands above and below; select moves on with
					// state 22.
					int x = GameCanvas.screenWidth - banner.getWidth() >> 1;
					int y = GameCanvas.screenHeight - banner.getHeight() >> 1;
					int key = GameCanvas.getLastKey();
					g.drawImage(banner, x, y, Graphics.TOP | Graphics.LEFT);
					fillColorRect(g, 0, 0, GameCanvas.screenWidth, y, -16777216);
					fillColorRect(g, 0, y + banner.getHeight(), GameCanvas.screenWidth, y + 1, -16777216);
					if (key == 8) {
						result = 22;
					}
					return result;
				}
			case 19:
			case 20:
				// New game and continue both go straight to level select once their init has run.
				result = 17;
				break;
			default:
				break;
		}
		return result;
	}

	private static int toUnsignedByte(byte b) {
		// Example: byte -1 gives 255.
		return b & 0xFF;
	}

	public static int toUnsignedShort(short s) {
		// Example: -1 gives 65535.
		if (s < 0) {
			return 65536 + s;
		}
		return s;
	}

	/**
	 * 读取小端序的 16 位整数
	 */
	public static short readShort() {
		// Low byte first. The low byte is masked but the high byte keeps its sign, so 0xFF, 0xFF
		// gives -1.
		return (short) (reader.readByte() & 255 | reader.readByte() << 8);
	}

	private static void clearArray(Object[] array) {
		// Null-safe, so release code can call it on arrays that were never built.
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				array[i] = null;
			}
		}
	}

	/**
	 * 绘制带黑色描边的白色文字
	 */
	private static void drawOutlinedText(Graphics g, int x, int y, String text) {
		// Eight black copies offset by one pixel around the position form the outline; the white
		// copy on top is the text.
		g.setColor(-16777216);
		g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(-1);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 用数字图片绘制固定位数的数字
	 */
	public static void drawNumber(Graphics g, int value, int digits, int x, int y) {
		// Fixed width with leading zeros: digits 5 and value 1234 draws 01234. Digits step 7 px
		// here but 6 px in the timer.
		int divisor = 1;
		for (int i = 0; i < digits - 1; i++) {
			divisor *= 10;
		}
		while (divisor > 0) {
			int digit = value / divisor;
			value %= divisor;
			divisor /= 10;
			drawImageClipped(g, digitImage, x, y, digit * 6, 0, 7, 11, 0);
			x += 7;
		}
	}

	/**
	 * 显示一个文本标签 5 帧
	 */
	public static void showLabel(int index) {
		// drawHud counts labelTimer down once per drawn frame and hides the label when it reaches
		// 0.
		labelIndex = index;
		labelTimer = 5;
	}

	/**
	 * 绘制算分板: 分数、生命、动画、倒计时和文本标签
	 */
	private static void drawHud(Graphics g) {
		// Layouts 2 and up draw no HUD at all.
		if (2 > hudLayout) {
			byte[] timeDigits = new byte[4];
			if (hudLayout == 0) {
				// Layout 0 slides left 3 px per frame from hudX0 + 21, so it settles in 7
				// frames. Layout 1 slides down from hudY1 - 18 in 6 frames.
				if (hudX > hudX0) {
					hudX -= 3;
				}
			} else if (hudY < hudY1) {
				hudY += 3;
			}
			// The label strip is the part of the digit image from x 67 to the right edge.
			int width = digitImage.getWidth() - 67;
			drawImageClipped(g, digitImage, hudX + labelOffsetX, hudY + labelOffsetY, 67, 0, width, 11, 0);
			drawNumber(g, score, 5, hudX + scoreOffsetX, hudY + scoreOffsetY);
			drawImageClipped(g, iconImage, hudX + iconDx, hudY + iconDy + shakeOffset, 0, 0, 24, 24, 0);
			drawNumber(g, lives, 2, hudX + livesOffsetX, hudY + livesOffsetY + shakeOffset);
			// Computes the next shake value; see shakeOffset.
			if (shakeOffset != 0) {
				shakeOffset = -(shakeOffset >> 1);
			}
			// Draws the current frame from images[faceSprite], then advances.
			if (-1 < faceAnimPos) {
				drawImageClipped(g, images[faceSprite], hudX + faceOffsetX, hudY + faceOffsetY,
						faceFrameX + faceWidth * faceAnim[faceAnimPos], 0, faceWidth, faceHeight, 0);
				byte step;
				// `faceAnim` lists frame numbers. A negative entry after a frame jumps back by
				// that many entries, so {0, 1, 2, -3} loops 0, 1, 2. Every sequence must end in a
				// negative entry, or the index runs off the array.
				if ((step = faceAnim[++faceAnimPos]) < 0) {
					faceAnimPos += step;
				}
			}
			// Hidden when countdown is -1.
			if (countdown >= 0) {
				drawImageClipped(g, iconImage, hudX + timerDx, hudY + timerDy, 24, 0, 18, 18, 0);
				// 分:秒，10 号字符为冒号
				timeDigits[0] = (byte) ((countdown >> 3) / 60);
				timeDigits[1] = 10;
				// Example: countdown 600 is 75 seconds, shown as 1:15.
				int seconds = (countdown >> 3) % 60;
				timeDigits[2] = (byte) (seconds < 10 ? 0 : seconds / 10);
				timeDigits[3] = (byte) (seconds % 10);
				for (int d = 0, dx = hudX + timerDigitX; d < 4; d++, dx += 6) {
					drawImageClipped(g, digitImage, dx, hudY + timerDigitY, timeDigits[d] * 6, 0, 7, 11, 0);
				}
			}
			// The label is centred on labelX, with a one-pixel black shadow.
			if (-1 < labelIndex) {
				int offsetX = labelX - (GameCanvas.textWidth(labelStrings[labelIndex]) >> 1);
				g.setColor(-16777216);
				g.drawString(labelStrings[labelIndex], offsetX + 1, labelY + 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(-1);
				g.drawString(labelStrings[labelIndex], offsetX, labelY, Graphics.TOP | Graphics.LEFT);
				if (--labelTimer <= 0) {
					labelIndex = -1;
				}
			}
			g.setColor(255, 0, 0);
		}
	}

	/**
	 * 设置算分板布局
	 */
	private static void setHudLayout(int layout) {
		// Layout 0 is vertical and starts 21 px right of hudX0 to slide left. Layout 1 is
		// horizontal, starts 18 px above hudY1 and slides down. Calling this again restarts the
		// slide.
		hudLayout = layout;
		if (layout == 0) {
			hudX = hudX0 + 21;
			hudY = hudY0;
			labelOffsetX = 1;
			labelOffsetY = 1;
			scoreOffsetX = 1;
			scoreOffsetY = 14;
			iconDx = 7;
			iconDy = 25;
			livesOffsetX = 12;
			livesOffsetY = 49;
			faceOffsetX = 6;
			faceOffsetY = 72;
			timerDx = 5;
			timerDy = 40;
			timerDigitX = 3;
			timerDigitY = 53;
		} else {
			hudX = hudX1 - 26;
			hudY = hudY1 - 18;
			labelOffsetX = 1;
			labelOffsetY = 1;
			scoreOffsetX = 1;
			scoreOffsetY = 13;
			iconDx = 45;
			iconDy = 1;
			livesOffsetX = 74;
			livesOffsetY = 5;
			faceOffsetX = 99;
			faceOffsetY = 1;
			timerDx = 102;
			timerDy = 1;
			timerDigitX = 123;
			timerDigitY = 13;
		}
	}

	/**
	 * 取当前按键，脚本可强制指定按键
	 */
	public static int getKey() {
		// Scripts can take over input: op 5 sets keyMode, op 6 sets forcedKey and op 7 clears it
		// to -1.
		if (keyMode == 0) {
			return GameCanvas.getHeldKey();
		}
		return forcedKey;
	}

	/**
	 * 让镜头以给定点为中心，并限制在地图范围内
	 */
	private static void centerCamera(int x, int y) {
		// Clamps to the map size of layer 0; the left and top edges are checked first.
		int mapW = layers[0].cols * layers[0].tileWidth;
		int mapH = layers[0].rows * layers[0].tileHeight;
		int camX = x - (GameCanvas.screenWidth >> 1);
		int camY = y - (GameCanvas.screenHeight >> 1);
		if (camX < 0) {
			camX = 0;
		} else if (camX + GameCanvas.screenWidth > mapW) {
			camX = mapW - GameCanvas.screenWidth;
		}
		if (camY < 0) {
			camY = 0;
		} else if (camY + GameCanvas.screenHeight > mapH) {
			camY = mapH - GameCanvas.screenHeight;
		}
		cameraX = camX;
		cameraY = camY;
	}

	public static void pushCameraMode(int state) {
		// Only one level is saved: a second push overwrites the first saved mode.
		savedCameraMode = cameraMode;
		cameraMode = state;
	}

	public static void popCameraMode() {
		cameraMode = savedCameraMode;
	}

	/**
	 * 按镜头模式更新摄像机坐标
	 */
	private static void updateCamera() {
		int targetX;
		int targetY;
		// Modes 3 and 4 compute a point and centre on it at the end; the others set the camera
		// directly and return.
		switch (cameraMode) {
			case 0:
				return;
			case 1:
				cameraX = cameraPosX;
				cameraY = cameraPosY;
				if (cameraY < 0) {
					cameraY = 0;
				}
				return;
			case 2:
				{
					// Mode 2 follows only in x, clamped to mapWidth. y is fixed at rowBaseY -
					// targetDy, clamped to layer 0.
					int mapH = layers[0].rows * layers[0].tileHeight;
					int camX = objects[targetObject].posX - targetDx;
					int camY = rowBaseY - targetDy;
					if (camX < 0) {
						camX = 0;
					} else if (camX + GameCanvas.screenWidth > mapWidth) {
						camX = mapWidth - GameCanvas.screenWidth;
					}
					if (camY < 0) {
						camY = 0;
					} else if (camY + GameCanvas.screenHeight > mapH) {
						camY = mapH - GameCanvas.screenHeight;
					}
					if (camX != cameraX) {
						// Moves half the remaining distance each frame and snaps when the half is
						// 0. Example: 0 to 100 goes 50, 75, 87, 93, 96, 98, 99, 100.
						cameraSlide = camX - cameraX >> 1;
						cameraX = cameraSlide == 0 ? camX : cameraX + cameraSlide;
					}
					cameraY = camY;
					return;
				}
			case 3:
				targetX = objects[targetObject].posX;
				targetY = objects[targetObject].posY;
				break;
			case 4:
				{
					cameraPosX += cameraStepX;
					cameraPosY += cameraStepY;
					cameraDistance += cameraSpeed;
					// Positions are in quarter pixels. A segment ends once the distance travelled,
					// in whole cells of `tileWidth`, reaches `segmentLength`, which starts at 0, so
					// the first call after loading reads the first segment at once. Example:
					// speed 8 with 24-pixel tiles moves 2 px per frame, or 12 frames per cell.
					if ((cameraDistance >> 2) / layers[0].tileWidth >= segmentLength) {
						// 读取下一段路径: 低 5 位速度，5-6 位方向，高 8 位格数
						int cellW = layers[0].tileWidth;
						short segment = pathData[pathPointer++];
						cameraStepY = 0;
						cameraStepX = 0;
						cameraSpeed = segment & 31;
						cameraDistance = 0;
						segmentLength = segment >> 8;
						// Example with 24 px tiles: quarter-pixel x 300 is 75 px, cell 3, snapped
						// to (72 + 12) * 4 = 336.
						cameraPosX = (cameraPosX >> 2) / cellW * cellW + (cellW >> 1) << 2;
						cameraPosY = (cameraPosY >> 2) / cellW * cellW + (cellW >> 1) << 2;
						switch (segment >> 5 & 3) {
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
						// Up and down (directions 0 and 2) pick the vertical HUD; right and left
						// (1 and 3) pick the horizontal one.
						setHudLayout(segment >> 5 & 1);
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

	public static int spawnObject(int type, int x, int y, int flags, int value) {
		// Returns the new index, or -1 when the pool is full.
		int slot = allocObject();
		if (-1 < slot) {
			objects[slot].init(type, x, y, flags, value);
		}
		return slot;
	}

	public static void pushScriptState(int state) {
		// One level only, like pushCameraMode.
		prevScriptState = scriptState;
		scriptState = state;
	}

	public static void popScriptState() {
		scriptState = prevScriptState;
	}

	private static byte readScriptByte() {
		// Bytes are read in script order with no bounds test, so every script must end in a stop
		// or wait op.
		return scriptBytes[scriptPos++];
	}

	private static short readScriptShort() {
		// Low byte first, like readShort.
		return (short) (scriptBytes[scriptPos++] & 255 | scriptBytes[scriptPos++] << 8);
	}

	/**
	 * 执行关卡脚本，直到遇到等待类指令
	 */
	private static void runScript() {
		int again;
		// Repeats while an op sets again to 1, so several ops run in one frame. A continue lands
		// on the loop test with again still 0, which ends the frame: ops 0, 1, 11 and unknown ops
		// stop here.
		do {
			again = 0;
			switch (scriptState) {
				case 0: // 等待
					// A wait of N idles N frames and resumes on the next. Example: N = 3 counts 3,
					// 2, 1, then 0 falls through and runs the next op.
					if (waitCounter-- > 0) {
						break;
					}
					scriptState = 1;
				case 1: // 执行指令
					{
						int result;
						switch (readScriptByte()) {
							case 0:
								// Plain wait, with the frame count read as an unsigned byte.
								waitCounter = toUnsignedByte(readScriptByte());
								scriptState = 0;
								continue;
							case 1:
								// State 2 has no handler, so the script stops for good unless
								// something sets the state again.
								scriptState = 2;
								continue;
							case 2:
								{
									waitCounter = GameCanvas.scaleByOneAndHalf((short) toUnsignedByte(readScriptByte()));
									byte packed = readScriptByte();
									// Layout of `packed`: bits 0-2 pick the row, placed at y =
									// rowBaseY + rowHeight * row. Bits 3-5 give the sprite type and
									// bit 6 selects the 8192 flag. Example: packed = 0x4B gives row
									// 3, type 1, flag set.
									spawnObject(packed >> 3 & 7, 0, rowBaseY + rowHeight * (packed & 7),
											(packed & 64) == 0 ? 0 : 8192, 0);
									// Because result is 1 the loop runs again at once, and state 0
									// uses up the first tick of the wait in this same call.
									scriptState = 0;
									result = 1;
									break;
								}
							case 3:
								{
									// Low 4 bits pick the object and the high 4 bits the speed.
									// The shift keeps the sign, so a high nibble of 8 or more
									// gives a negative speed. Only an object already moving right
									// gets the new velocity.
									byte packed = readScriptByte();
									Actor sprite = objects[packed & 15];
									sprite.speed = packed >> 4;
									if (sprite.velX > 0) {
										sprite.velX = sprite.speed;
									}
									result = 1;
									break;
								}
							case 4:
								// The object index is evaluated before the right side, so the
								// first byte picks the object and the second is its state.
								objects[readScriptByte()].state = readScriptByte();
								result = 1;
								break;
							case 5:
								keyMode = readScriptByte();
								result = 1;
								break;
							case 6:
								forcedKey = readScriptByte();
								result = 1;
								break;
							case 7:
								forcedKey = -1;
								result = 1;
								break;
							case 8:
								phase = readScriptByte();
								result = 1;
								break;
							case 9:
								cameraMode = readScriptByte();
								result = 1;
								break;
							case 10:
								{
									waitCounter = toUnsignedByte(readScriptByte());
									// Like op 2, with an extra value byte passed to the new
									// object.
									byte packed = readScriptByte();
									byte value = readScriptByte();
									spawnObject(packed >> 3 & 7, 0, rowBaseY + rowHeight * (packed & 7),
											(packed & 64) == 0 ? 0 : 8192, value);
									scriptState = 0;
									result = 1;
									break;
								}
							case 11:
								// Waits until pendingCount returns to 0, then resumes in state 1.
								scriptState = 3;
								continue;
							case 12:
								// Immediate win: phase 2 with no wait.
								phase = 2;
								waitTimer = 0;
								result = 1;
								break;
							case 13:
								{
									// Java evaluates arguments left to right, so the bytes are
									// read as type, x, y, flip flag and value, with x and y as
									// unsigned pixels.
									spawnObject(readScriptByte(), toUnsignedByte(readScriptByte()),
											toUnsignedByte(readScriptByte()), readScriptByte() == 0 ? 0 : 8192,
											readScriptByte());
									result = 1;
									break;
								}
							case 15:
								counter = readScriptShort();
								result = 1;
								break;
							case 16:
								backColor = readScriptByte();
								result = 1;
								break;
							case 17:
								// loopStart is just after the count byte. Op 18 jumps back while
								// --loopCount stays above 0, so count 3 runs the body three times,
								// and 0 or 1 runs it once. Loops cannot nest.
								loopCount = readScriptByte();
								loopStart = scriptPos;
								result = 1;
								break;
							case 18:
								if (--loopCount > 0) {
									scriptPos = loopStart;
								}
								result = 1;
								break;
							case 19:
								objects[readScriptByte()].facing = readScriptByte();
								result = 1;
								break;
							case 20:
								// The state byte comes from the script. State 4 is the level
								// select behaviour below.
								pushScriptState(readScriptByte());
								result = 1;
								break;
							case 21:
								{
									// Like op 13, but x and y are percentages of the screen.
									spawnObject(readScriptByte(), readScriptByte() * GameCanvas.screenWidth / 100,
											readScriptByte() * GameCanvas.screenHeight / 100,
											readScriptByte() == 0 ? 0 : 8192, readScriptByte());
									result = 1;
									break;
								}
							default:
								continue;
						}
						again = result;
						break;
					}
				case 3: // 等待待处理计数归零
					// Without a zero count this state ends the frame and checks again next frame.
					if (pendingCount == 0) {
						scriptState = 1;
						again = 1;
					}
					break;
				case 4: // 关卡选择: 关卡变化时生成标题实体
					// A new title object is spawned on row 2 whenever the selected level changes.
					if (previewLevel != levelIndex) {
						spawnObject(0, 0, rowBaseY + rowHeight * 2, 8192, levelIndex);
						// On the first spawn the camera jumps to its follow position instead of
						// easing, so level select opens already settled.
						if (-1 == previewLevel) {
							cameraX = objects[targetObject].posX - targetDx;
							if (cameraX < 0) {
								cameraX = 0;
							}
						}
						previewLevel = levelIndex;
					}
					break;
				default:
					break;
			}
		} while (again != 0);
	}

	/**
	 * 处理暂停键并绘制暂停框，返回暂停标志
	 */
	private static int updatePauseMenu(Graphics g) {
		// Pausing is disabled on the level select scene; paused then keeps its last value.
		if (pauseAllowed) {
			int key;
			if ((key = GameCanvas.getLastKey()) == 11 || key == 12) {
				// The toggle key is consumed so the level does not also see it this frame.
				GameCanvas.pressedKey = -1;
				// The pause text exists only while paused; unpausing clears it.
				if ((paused ^= 1) != 0) {
					menuItems = new String[1];
					menuItems[0] = texts[31];
				} else {
					clearArray(menuItems);
					menuItems = null;
				}
			}
			// A black box with a white border, 8 px wider than the text and 24 px tall, centred on
			// screen.
			if (paused != 0) {
				int textW = GameCanvas.textWidth(menuItems[0]);
				int boxX = (GameCanvas.screenWidth - textW >> 1) - 4;
				int boxY = (GameCanvas.screenHeight - 16 >> 1) - 4;
				int boxW = textW + 8;
				g.setColor(0, 0, 0);
				g.fillRect(boxX, boxY, boxW, 24);
				g.setColor(-1);
				g.drawRect(boxX, boxY, boxW, 24);
				g.drawString(menuItems[0], boxX + 4 + 1, boxY + 4 + 3, Graphics.TOP | Graphics.LEFT);
			}
		}
		return paused;
	}

	/**
	 * 用指定颜色填充矩形，之后恢复黑色
	 */
	public static void fillColorRect(Graphics g, int x, int y, int w, int h, int color) {
		// Leaves the colour black, which later text and outline drawing rely on.
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(-16777216);
	}

	/**
	 * 绘制图片的一块区域，flip 非 0 时水平翻转
	 */
	public static void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h,
			int flip) {
		// The clip is set to the destination rectangle, trimmed at the bottom against the existing
		// clip, and restored afterwards.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if (y + h > clipY + clipHeight) {
			h = clipY + clipHeight - y;
		}
		if (flip == 0) {
			g.setClip(x, y, w, h);
			// Drawing the whole image shifted by the source offset lets the clip show only the
			// wanted region.
			g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setClip(x, y, w, h);
			// TRANS_MIRROR mirrors the whole image, so the source region starts width - (srcX + w)
			// from the left. Example: image width 100, srcX 10, w 20 gives 70.
			int offsetX = image.getWidth() - (srcX + w);
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x - offsetX, y - srcY,
					Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// Seeded from the clock once, so calls in the same millisecond still differ.
	private static Random random = new Random(System.currentTimeMillis());

	public static int randomInt() {
		// Any int, negative included; callers must reduce the range themselves.
		return random.nextInt();
	}

	public static int abs(int value) {
		return Math.abs(value);
	}

	private static void setBitStream(byte[] data) {
		// Reading restarts at the first bit of data.
		bitPosition = 0;
		bitData = data;
	}

	/**
	 * 从位流中按高位在前读取 count 位
	 */
	private static int readBits(int count) {
		// Bits are read most significant first. Example: byte 0xB0 (1011 0000), reading 3 bits
		// gives 101, which is 5.
		int result = 0;
		for (int i = 1; i <= count; i++) {
			int byteIdx = bitPosition >> 3;
			// bitPosition minus byteIdx * 8 is the bit's place within its byte, counted from the
			// top. It is shifted into place count - i from the right.
			result += (bitData[byteIdx] >> 7 - (bitPosition - (byteIdx << 3)) & 1) << count - i;
			bitPosition++;
		}
		return result;
	}
}
