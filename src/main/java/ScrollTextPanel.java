/*
 * Shows a full-screen panel of centered text lines over a tiled background, with a double border
 * and an optional scrollbar. The constructor picks one of the built-in string arrays by id,
 * filling score slots for id 102. It also parses the resource section with the same id into
 * character, line-start and marker tables. handleKey sets a scroll direction or toggles bit 512 of
 * mode. Each paint then moves at most one line, updates the thumb and rotates the lines array so
 * the current top line is drawn first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollTextPanel {

  /**
   * Number of rotations last applied to lines; paint compares it with the line offset derived from
   * scrollPixels to decide whether to rotate once.
   */
  private int lastIndex;
  /**
   * The array actually drawn; it refers to one of the instance arrays below, and paint rotates its
   * elements in place.
   */
  private String[] lines;
  
  // Game intro text
  private String[] gameIntroText = new String[]{
    "游戏分为10个", "不同的场景,您", "可以任选其中",
    "一个进入,10个", "关卡分别代表", "了10种类型的",
    "小游戏,包括:", "避开牛和车.", "避开臭水塘.", "收集所有的内",
    "衣,清除侏儒找", "到出口.只可吻", "温迪或埃伦女", "士.抓住雪花等.",
    "玩所有的10个", "游戏提高您的", "成绩.一个游戏",
    "结束后,您可以", "重玩,只有最好", "的成绩会保存.",
    "当您的生命用", "完,游戏结束,", "以前的成绩将",
    "不被保存.", "按*或#暂停恢", "复游戏.", "详细控制说明",
    "请参照各关卡", "具体说明", " ", " ", " "
  };

  // About text
  private String[] aboutText = new String[]{
    "关于",
    "客服电话:",
    "010-00000000",
    "客服EMAIL:",
    "support@",
    "company.example",
    "开发商:示例公司"
  };

  // Credits text
  private String[] creditsText = new String[]{
    "制作人员", " ",
    "编码", "J. Dupont", " ",
    "美工", "M. Laurent", "R. Moreau", " ",
    "游戏设计", "T. Fontaine", " ",
    "音乐", "N. Girard", " ",
    "测试指导", "N. Girard", " ",
    "测试人员", "F. Lefevre", "D. Rousseau", " ",
    "制作人", "H. Mercier", " ",
    "经理", "G. Blanc", " ", " ", " "
  };

  // Scores/results text
  private String[] scoreText = new String[]{
    "我的成绩",           // 0
    " ",                  // 1
    "1",                  // 2
    "成绩1",             // 3
    " ", " ",             // 4-5
    "2",                  // 6
    "成绩2",             // 7
    " ", " ",             // 8-9
    "3",                  // 10
    "成绩3",             // 11
    " ", " ",             // 12-13
    " "                   // 14
  };

  // Exit confirmation text
  private String[] confirmText = new String[]{
    "返回菜单吗?"
  };

  // Story/episode descriptions
  private String[][] storyText = new String[][]{
    { "剧情 1", "避开牛和车." },
    { "剧情 2", "避开臭水塘." },
    { "剧情 3", "收集所有的内", "衣,清除侏儒找", "到出口." },
    { "剧情 4", "只可吻温迪或", "埃伦女士." },
    { "剧情 5", "当音符碰到红", "线就按键." },
    { "剧情 6", " ", "抓住雪花." },
    { "剧情 7", "吃东西和推", "马文." },
    { "剧情 8", "避开障碍." },
    { "剧情 9", "模仿菲利普." },
    { "剧情 10", "摧毁行星和", "CBC战船,", "避开黑洞." },
  };

  // Control descriptions
  private String[][] controlText = new String[][]{
    { "控制键", "方向键上或2: 上", "方向键下或8: 下" },
    { "控制键", "方向键上或2: 上", "方向键下或8: 下", "方向键左或4: 左", "方向键右或6: 右", "5: 停" },
    { "控制键", "方向键上或2: 上", "方向键下或8: 下", "方向键左或4: 左", "方向键右或6: 右", "5: 踢" },
    { "控制键", "方向键左或4: 左", "5: 中", "方向键右或6: 右" },
    { "控制键", "方向键左或4: 左", "5: 中", "方向键右或6: 右" },
    { "控制键", "方向键左或4: 左", "方向键右或6: 右" },
    { "控制键", "当容器满时,", "按方向键左或4", "和方向键右或6", "清空左右的容器.", "按5键推马文" },
    { "控制键", "方向键上或2: 上", "方向键下或8: 下" },
    { "控制键", "1: 上", "方向键左或4: 中", "7: 下" },
    { "控制键", "方向键上或2: 上", "方向键下或8: 下", "5: 开火" },
  };

  // Background tile drawn behind the panel
  public static Image tileImage;

  /**
   * Resource text bytes with carriage returns removed, plus two trailing newline bytes (10) added
   * at the end of construction.
   */
  private byte[] textChars;
  private int[] markers;
  /**
   * Offsets into textChars where each line begins: slot 0 is 0, each carriage return adds the
   * next, and two closing entries follow.
   */
  private int[] lineStarts;
  private int lineCount;
  /**
   * Changes only in steps of 16 and goes negative as direction -1 moves toward later lines.
   */
  private int scrollPixels;
  private int stepPixels;
  private int scrollStep;
  private int thumbOffset;
  private int thumbLength;
  private int thumbStep;
  private int topLine;
  private int visibleLines;
  
  private int originX;
  private int originY;
  private int panelWidth;
  private int panelHeight;
  /**
   * 1 moves toward earlier lines, -1 toward later ones, 0 stops; it persists across frames until
   * an end is reached or resetScroll runs.
   */
  private int scrollDirection;
  
  /**
   * Flag bits: 4 enables scrolling and the scrollbar, 0x10 reserves one line of height, and 512 is
   * set by key 8 and cleared by key 3.
   */
  public int mode;

  /**
   * Picks the text for stringId: 17, 13, 11 and 14 select fixed arrays, and 102 fills the score
   * slots from scores. The range checks after the switch replace the choice for 105–114 (story)
   * and 1–10 (controls).
   */
  public ScrollTextPanel(int mode, String scores, int stringId) {
    // Assign lines based on stringId
    switch (stringId) {
      case 17:
        this.lines = this.gameIntroText;
        break;
      case 13:
        this.lines = this.aboutText;
        break;
      case 11:
        this.lines = this.creditsText;
        break;
      case 14:
        this.lines = this.confirmText;
        break;
      case 102:
        // Each '\r'-terminated entry becomes "成绩" + padding + entry
        String padding;
        int start;
        int writePos;
        int pos;
        int charIdx;
        
        // Score entries overwrite slots 3, 7 and 11, four apart; a fourth entry would index past
        // the 15 elements. Text after the last carriage return is ignored.
        this.lines = this.scoreText;
        padding = " ";
        start = 0;
        writePos = 3;
        pos = 0;
        
        while (pos < scores.length()) {
          if (scores.charAt(pos) == '\r') {
            // Add padding spaces
            for (charIdx = 0; charIdx < 7 - pos + start; charIdx++) {
              padding = new StringBuffer(String.valueOf(padding))
                .append(" ").toString();
            }
            this.lines[writePos] = new StringBuffer("成绩")
              .append(padding)
              .append(scores.substring(start, pos)).toString();
            padding = " ";
            start = pos + 1;
            writePos += 4;
          }
          pos++;
        }
        break;
    }
    
    // Runs after the switch, so ids 105 to 114 select storyText rows and 1 to 10 select
    // controlText rows; any other id outside the switch leaves lines null.
    if (stringId >= 105 && stringId <= 114) {
      this.lines = this.storyText[stringId - 105];
    } else if (stringId >= 1 && stringId <= 10) {
      this.lines = this.controlText[stringId - 1];
    }

    byte[] readBuf = new byte[1];
    int totalBytes = 0;
    int markerIndex = 0;

    this.originX = 0;
    this.originY = 0;
    this.panelWidth = SouthParkCanvas.screenWidth;
    this.panelHeight = SouthParkCanvas.screenHeight;
    this.mode = mode;
    this.scrollDirection = 0;

    // Open text resource
    PakReader section = PakReader.open(stringId);
    int remain = section.readInt() - 4;

    // Header: line count in one byte, text size as a big-endian 16-bit value, then the marker
    // count.
    this.lineCount = section.readByte() & 255;
    int textSize = ((section.readByte() & 255) << 8)
        | (section.readByte() & 255);
    int numMarkers = section.readByte() & 255;

    this.textChars = new byte[textSize + 2];
    this.markers = new int[numMarkers];
    this.lineStarts = new int[this.lineCount + 3];
    this.lineStarts[0] = 0;

    int lineIdx = 1;

    int i = 0;
    while (i < remain) {
      readBuf[0] = (byte) (section.readByte() & 255);
      // Byte 0xFF starts an escape, byte 13 ends a line and records where the next begins, and
      // every other byte is kept as text.
      if (readBuf[0] != -1) {
        if (readBuf[0] == 13) {
          this.lineStarts[lineIdx] = totalBytes;
          lineIdx++;
        } else {
          this.textChars[totalBytes] = readBuf[0];
          totalBytes++;
        }
      } else {
        byte marker = (byte) (section.readByte() & 255);
        // Code 73 carries a four-byte big-endian int stored as the next marker; adding 5 plus the
        // loop's own increment accounts for all six bytes.
        if (marker == 73) {
          int markerVal = ((section.readByte() & 255) << 24)
              | ((section.readByte() & 255) << 16)
              | ((section.readByte() & 255) << 8)
              | (section.readByte() & 255);
          this.markers[markerIndex] = markerVal;
          i += 5;
          markerIndex++;
        } else {
          i += 3;
        }
      }
      i++;
    }

    this.scrollPixels = 0;
    this.stepPixels = 0;
    this.scrollStep = 0;
    this.thumbOffset = 0;
    this.topLine = 0;
    // Lines are 16 pixels high, so a 208-pixel panel shows 13 lines, or 12 when bit 0x10 is set.
    this.visibleLines = (this.panelHeight) / 16;

    if ((this.mode & 0x10) == 16) {
      this.visibleLines--;
    }

    int scrollableLines = this.lineCount - this.visibleLines;
    // Scrolling is turned off only when the text is shorter than the view; an exact fit keeps bit
    // 4.
    if (scrollableLines < 0) {
      this.mode &= ~4;
    }

    // With height 208, 30 lines and 12 visible, thumbStep is 206/30 = 6 and thumbLength is 6*12 +
    // 206%30 = 98. A section with zero lines makes this division throw ArithmeticException.
    this.thumbStep = ((this.panelHeight) - 2) / this.lineCount;
    this.thumbLength = this.thumbStep * this.visibleLines;
    this.thumbLength += ((this.panelHeight) - 2) % this.lineCount;

    // More lines than pixels gives a zero step, so the thumb falls back to one pixel.
    if (this.thumbStep <= 0) {
      this.thumbStep = 1;
      this.thumbLength = 1;
    }

    this.lastIndex = 0;
    // Incremented after the thumb math, so paint's end test sees one line more than the thumb
    // calculation used.
    this.lineCount++;

    // Two newline bytes close the text, each with its own line-start entry; both arrays were sized
    // with room for them.
    this.lineStarts[lineIdx++] = totalBytes;
    this.textChars[totalBytes++] = 10;

    this.lineStarts[lineIdx] = totalBytes;
    this.textChars[totalBytes] = 10;
  }

  /**
   * Keys 1 and 6 set direction 1 or -1 only while bit 4 is set and return -1. Key 3 clears bit 512
   * and returns 0, key 8 sets it and returns 1, and any other key returns -1.
   */
  public final int handleKey(int key) {
    int result = -1;

    switch (key) {
      case 1:
      case 6:
        if ((this.mode & 4) == 4) {
          this.scrollDirection = 1;
          if (key == 6) {
            this.scrollDirection = -1;
          }
        }
        break;
      case 3:
        this.mode &= ~512;
        result = 0;
        break;
      case 8:
        this.mode |= 512;
        result = 1;
        break;
    }

    return result;
  }

  public final void resetScroll() {
    this.scrollDirection = 0;
  }

  public final void paint(Graphics g) {
    // Direction is cleared at either end before stepping: -1 stops once the last line is in view,
    // and 1 stops at the top.
    if (this.scrollDirection == -1 && this.topLine + this.visibleLines >= this.lineCount) {
      this.scrollDirection = 0;
    }
    if (this.scrollDirection == 1 && this.topLine <= 0) {
      this.scrollDirection = 0;
    }

    // A step starts only when none is pending. Because 16 already reaches the threshold of 9,
    // scrollStep returns to 0 in the same call, so each frame moves exactly one line while a
    // direction is set.
    this.advanceScroll(this.scrollDirection);

    this.scrollPixels += this.scrollStep;
    this.stepPixels += GameEngine.absValue(this.scrollStep);

    if (this.stepPixels >= 9) {
      this.scrollStep = 0;
      this.stepPixels = 0;
    }

    int height = this.panelHeight;
    int right = this.originX + this.panelWidth;
    int bottom = this.panelHeight - 1;
    int w = this.panelWidth - 1;

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    g.setClip(this.originX, this.originY, right, this.panelHeight);

    // Fill with the tiled background image
    int y = 0;
    // Needs tileImage set before painting; the tiles cover the whole screen and are trimmed by the
    // clip.
    while (y < SouthParkCanvas.screenHeight) {
      int x = 0;
      while (x < SouthParkCanvas.screenWidth) {
        g.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
        x += tileImage.getWidth();
      }
      y += tileImage.getHeight();
    }

    // Draw double border
    g.setColor(0xffffff);
    // A black outer rectangle and a white one a pixel lower and two shorter form the border.
    g.setColor(0);
    g.drawRect(this.originX, this.originY, w, bottom);
    g.setColor(0xffffff);
    g.drawRect(this.originX, this.originY + 1, w, bottom - 2);

    // Draw scrollbar
    if ((this.mode & 4) == 4) {
      g.drawRect(right - 3, this.originY + 1, 2, bottom - 2);
      g.drawLine(right - 2, this.originY + this.thumbOffset + 1, right - 2,
          this.originY + this.thumbOffset + this.thumbLength);
    }

    // Clip text area
    g.setClip(this.originX + 1, this.originY + 2, right - 3, height - 4);

    int textY = this.originY + 2;
    // The offset cancels scrollPixels when drawing. With scrollPixels -32, scrollLines is 2 and
    // textY is 2+32 = 34, so lines are drawn from y 34-32 = 2. The first element of lines
    // therefore always sits at the top, and scrolling is shown by rotation.
    int scrollLines = -(this.scrollPixels / 16);
    textY += scrollLines * 16;

    // Rotate lines array on scroll change
    if (scrollLines > this.lastIndex) {
      this.lastIndex = scrollLines;
      String saved = this.lines[0];
      int i;
      i = 0;
      while (i < this.lines.length - 1) {
        this.lines[i] = this.lines[i + 1];
        i++;
      }
      this.lines[i] = saved;
    }
    if (scrollLines < this.lastIndex) {
      this.lastIndex = scrollLines;
      String saved = this.lines[this.lines.length - 1];
      int i = this.lines.length - 1;
      while (i > 0) {
        this.lines[i] = this.lines[i - 1];
        i--;
      }
      this.lines[0] = saved;
    }

    // Draw visible lines (centered)
    int i = 0;
    while (textY + this.scrollPixels < this.panelHeight
        && i < this.lines.length) {
      // The subtraction binds before the shift, so a 176-pixel panel and 60-pixel text give 58 + 1
      // = 59.
      int textX = this.originX
          + (this.panelWidth - SouthParkCanvas.textWidth(this.lines[i]) >> 1) + 1;
      // A black copy one pixel down and right gives the white text a shadow.
      g.setColor(0);
      g.drawString(this.lines[i], textX + 1, textY + this.scrollPixels + 1, 0);
      g.setColor(0xffffff);
      g.drawString(this.lines[i], textX, textY + this.scrollPixels, 0);
      textY += 16;
      i++;
    }

    // Restore clip
    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Direction 1 moves topLine back one and the thumb up by thumbStep, -1 does the reverse, and 0
   * changes nothing.
   */
  private void advanceScroll(int direction) {
    if (this.scrollStep == 0) {
      this.scrollStep = 16 * direction;
      this.thumbOffset -= this.thumbStep * direction;
      this.topLine -= direction;
    }
  }
}
