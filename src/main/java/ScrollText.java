/*
 * Shows a framed, vertically scrollable list of centred text lines over a tiled background image,
 * and the constructor's type code picks the built-in string table. The constructor also parses
 * that type's resource stream into a byte buffer, line offsets and markers. From the stream's line
 * count it derives the scroll bar geometry. handleKey sets a lasting scroll direction and reports
 * soft-key choices. Each paint call then advances one whole 17-pixel line, stopping at either end,
 * and redraws. The static image must be set before the first paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollText
{
	// Declare attributes
	private byte[] textBuffer;
	private int[] markers;
	private int[] lineOffsets;
	private int lineCount;
	/**
	 * Pixel offset added to every drawn line; once a step completes it equals -17 times topLine.
	 */
	private int scrollY;
	private int tick;
	private int scrollStep;
	/**
	 * Top of the scroll bar thumb below the frame; it moves by pageLines for each scrolled line.
	 */
	private int scrollPos;
	private int thumbLength;
	/**
	 * Scroll bar pixels per text line, from (height - 2) / lineCount, forced to at least 1.
	 */
	private int pageLines;
	private int topLine;
	private int visibleLines;
	private int left;
	private int top;
	private int width;
	private int height;
	/**
	 * 1 moves toward the first line, -1 toward the last and 0 stops; it stays set across frames
	 * until paint reaches an end or resetScroll clears it.
	 */
	private int scrollDir;
	public int mode;
	/**
	 * Copy of the constructor's mode that, unlike mode, never gains or loses bits; only the value
	 * 4 makes paint draw from window.
	 */
	private int style;
	/**
	 * First line shown at the previous paint, compared with the new one to decide which way window
	 * shifts.
	 */
	private int lastTop;
	private String[] lines;
	/**
	 * Twelve-row view drawn when style is 4, shifted by one row per scrolled line.
	 */
	private String window[] = new String[12];
	private String[] helpText =
	{
		"游戏分为10个不同","的场景,您可以任选",
		"其中一个进入,10个","关卡分别代表了10",
		"种类型的小游戏,包", "括:避开牛和车.避",
		"开臭水塘.收集所有","的内衣,清除侏儒,", "找到出口.只可吻温",
		"迪或埃伦女士.抓住","雪花等.", "玩所有的10个游戏", 
		"提高您的成绩.一个","游戏结束后,您可以",
		"重玩,只有最好的成","绩会保存.当您的生",
		"命用完,游戏结束,以","前的成绩将不被保存.",
		"按*或#暂停恢复游戏.",
		"详细控制说明请参","照各关卡具体说明","关于","客服电话:","012-34567890",
		"客服EMAIL:","service@publisher.example", "开发商:", "EXAMPLE公司", " "," "," "," "," " ," "
	};
	private String[] creditsText =
	{
		"制作人员"," ","编码","J. Dupont"," ","美工","M. Laurent","P. Moreau"," ","游戏设计","R. Lefevre"," ","音乐","S. Girard"," ","测试指导","S. Girard"," ","测试人员",
		"T. Roux","N. Faure"," ","制作人","D. Blanc"," ","经理","L. Mercier"," "," "
	};
	private String[] scoreText =
	{
		"我的成绩", " ","1","成绩1"," "," ","2","成绩2"," "," ","3","成绩3"," "," "," "
	};
	private String[] backText =
	{
		" ", " ","返回菜单吗?"," "
	};
	private String[][] storyText =
	{
		{" ","剧情 1"," ","避开牛和车."},
		{" ","剧情 2"," ","避开臭水塘."},
		{" ","剧情 3"," ","收集所有的内衣,","清除侏儒找到出口."},
		{" ","剧情 4"," ","只可吻温迪或","埃伦女士."},
		{" ","剧情 5"," ","当音符碰到红","线就按键."},
		{" ","剧情 6"," ","抓住雪花."},
		{" ","剧情 7"," ","吃东西和推","马文."},
		{" ","剧情 8"," ","避开障碍."},
		{" ","剧情 9"," ","模仿菲利普."},
		{" ","剧情 10"," ","摧毁行星和","CBC战船,","避开黑洞."}
	};
	private String[][] controlText =
	{
		{" ","控制键"," ","方向键上或2: 上","方向键下或8: 下"},
		{" ","控制键"," ","方向键上或2: 上","方向键下或8: 下","方向键左或4: 左","方向键右或6: 右","5: 停"},
		{" ","控制键"," ","方向键上或2: 上","方向键下或8: 下","方向键左或4: 左","方向键右或6: 右","5: 踢"},
		{" ","控制键"," ","方向键左或4: 左","5: 中","方向键右或6: 右"},
		{" ","控制键"," ","方向键左或4: 左","5: 中","方向键右或6: 右"},
		{" ","控制键"," ","方向键左或4: 左","方向键右或6: 右"},
		{" ","控制键"," ","当容器满时,","按方向键左或4","和方向键右或6","清空左右的容器.","按5键推马文"},
		{" ","控制键"," ","方向键上或2: 上","方向键下或8: 下"},
		{" ","控制键"," ","1: 上","方向键左或4: 中","7: 下"},
		{" ","控制键"," ","方向键上或2: 上","方向键下或8: 下","5: 开火"}
	};
	public static Image image;
	
	public ScrollText(int mode, String word, int type)
	{
		// Type codes: 104 scores, 18 help, 12 credits, 15 the back prompt, 120-129 a story page
		// and 2-11 a control page.
		switch(type)
		{
		case 104:
			this.lines = this.scoreText;
			String space = " ";
			int k = 0;
			
			// word holds scores each ended by '\r', written into rows 3, 7 and 11 of scoreText
			// itself and padded to line up. Example: for "120\r45\r" the pad loop runs 7-3+0=4
			// times at i=3, giving five spaces before "120", and 7-6+4=5 times at i=6, giving six
			// before "45".
			for (int begin = 3, i = 0; i < word.length(); i++)
			{
		        if (word.charAt(i) == '\r')
		        {
		        	//compute the number of space to add before the score
		        	for (int j = 0; j < (7 - i + k); j++)
		        	{
		        		space += " ";
		        	}
		        	
		            this.lines[begin] = "成绩" + space + word.substring(k, i);
		            space = " ";
		        	k = i + 1;
		            begin += 4;
		        }
			}
			       
			break;
		case 18:
			this.lines = this.helpText;
			break;
		case 12:
			this.lines = this.creditsText;
			break;
		case 15:
			this.lines = backText;
			break;
		}
		
		if ((type >= 120) && (type <= 129)) // for story text
		{
			this.lines = this.storyText[type - 120];
		}
		else if ((type >= 2) && (type <= 11)) // for control text
		{
			this.lines = this.controlText[type - 2];
		}
		
		byte[] indice = new byte[1];
		int k = 0;
		int i = 0;
		this.left = this.top = 0;
		this.width = GameCanvas.screenWidth;
		this.height = GameCanvas.screenHeight;
		this.mode = mode;
		this.style = mode;
		
		if (this.mode == 4)
		{
			// fill the text window
			for (int j = 0; j < this.window.length; j++)
			{
				this.window[j] = this.lines[j];
			}
		}
		
		// Open the requested data
		ResourceReader file = ResourceReader.open(type);
		int fileLength = file.readInt() - 4;
		this.scrollDir = 0;
		this.lineCount = (file.readByte()) & 255;
		// Header after the length: line count byte, a big-endian 16-bit text length, then the
		// marker count.
		int length = ((file.readByte()) & 255) << 8;
		length |= (file.readByte()) & 255;
		int markersNum = (file.readByte()) & 255;
		
		// Create the text buffer
		this.textBuffer = new byte[length + 1];
		// and create the associated markers
		this.markers = new int[markersNum];
		// Create the lineOffsets array
		this.lineOffsets = new int[this.lineCount + 2];
		// lineOffsets[n] is the textBuffer index where line n starts; the two extra slots leave
		// room for the end sentinel.
		this.lineOffsets[0] = 0;
		
		// Get the text
		int line = 1;
		int j = 0;
		
		for (i = 0; i < fileLength; i++)
		{
			// Lire un caractère
			indice[0] = file.readByte();
			
			if (indice[0] == -1)
			{
				// Repère (-1 n'est pas un caractère valide)
				indice[0] = file.readByte();
				
				// An 'I' escape carries a big-endian 32-bit value, stored in markers in file
				// order; with the escape byte and the 'I', i advances six bytes in all.
				if (indice[0] == 'I')  // Repère inline (tout simplement)
				{
					// On lit le prochain entier 32 bits
					int marker = (file.readByte()) & 255;
					
					marker <<= 8;
					marker |= (file.readByte()) & 255;
					marker <<= 8;
					marker |= (file.readByte()) & 255;
					marker <<= 8;
					marker |= (file.readByte()) & 255;
					// qu'on ajoute dans la table des repères
					this.markers[k] = marker;
					// et on incrémente les compteurs
					k++;
					i += 5;
				}
				else i += 3;
			}
			// Repère de fin de ligne
			else if (indice[0] == 13)
			{
				/* On passe à la ligne :
				 * on enregistre le caractère en cours comme
				 * 1er caractère de la prochaine ligne et
				 * on incrémente le compteur de lignes.
				 */
				this.lineOffsets[line] = j;
				line++;
			}
			else
			{
				// Only ordinary bytes reach the buffer; escapes and line breaks are consumed.
				this.textBuffer[j++] = indice[0];
			}
		}
		
		this.scrollY = 0;
		this.tick = 0;
		this.scrollStep = 0;
		this.scrollPos = 0;
		this.topLine = 0;
		// 17 pixels per row: a height of 208 gives 12 visible rows, or 11 when mode bit 16 is set.
		this.visibleLines = this.height / 17;
		
		if ((this.mode & 16) == 16)
		{
			--this.visibleLines;
		}
		
		i = this.lineCount - this.visibleLines;
		
		// All lines fit on screen, so mode bit 4 (scrolling) is cleared.
		if (i < 0)
		{
			this.mode &= ~4;
		}
		
		// Example: height 208 with 20 lines gives pageLines 206/20 = 10 and thumbLength 10*12 +
		// 206%20 = 126. With more than 206 lines pageLines would be 0, so both are forced to 1.
		this.pageLines = (this.height - 2) / this.lineCount;
		this.thumbLength = this.pageLines * this.visibleLines;
		this.thumbLength += (this.height - 2) % this.lineCount;
		
		if (this.pageLines <= 0)
		{
			this.pageLines = 1;
			this.thumbLength = 1;
		}
		
		this.lastTop = 0;
		// The extra row counted here is what paint's end test compares against; the last offset
		// and byte 10 close the buffer.
		this.lineCount++;
		this.lineOffsets[line] = j;
		this.textBuffer[j] = (byte) 10;
	}
	
	/**
	 * Key codes 1 and 6 only set scrollDir, and only while scrolling is enabled. The result is 0
	 * for soft key 3 or 1 for soft key 8, each only when that side's hint is non-empty, else -1.
	 */
	public final int handleKey(int keyState)
	{
		// scroll keys
		switch(keyState)
		{
			case 1:
			case 6:
		
				if ((this.mode & 4) == 4)
				{
					this.scrollDir = 1;
					
					if (keyState == 6)
					{
						this.scrollDir = -1;
					}
				}

				break;
		}
		
		// soft keys
		switch (GameCanvas.getLastKey())
		{
			case 3:
				// The left soft key clears bit 512 and the right one sets it.
				this.mode &= ~512;
				if (GameCanvas.hintLeft.length() > 0) return 0;
				break;
		
			case 8:
				this.mode |= 512;
				if (GameCanvas.hintRight.length() > 0) return 1;
				break;
		}
		
		return -1;
	}
	
	public final void resetScroll()
	{
		this.scrollDir = 0;
	}
	
	public final void paint(Graphics g)
	{
		// Stops before moving past either end: downward once the last line is visible, upward at
		// the first line.
		if ((this.scrollDir == -1) && (this.topLine + this.visibleLines >= this.lineCount))
		{
			this.scrollDir = 0;
		}
		
		if ((this.scrollDir == 1) && (this.topLine <= 0))
		{
			this.scrollDir = 0;
		}

		// A step of ±17 adds 17 to tick, which passes 9, so each step starts and finishes within
		// one call.
		this.scroll(this.scrollDir);
		this.scrollY += this.scrollStep;
		this.tick += GameScreen.abs(this.scrollStep);
		
		if (this.tick >= 9)
		{
			this.scrollStep = 0;
			this.tick = 0;
		}
		
		int right = this.left + this.width;
		
		int windowHeight = this.height - 1;
		int windowWidth = this.width - 1;
		// The caller's clip is saved here and restored after drawing.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		g.setClip(this.left, this.top, right, this.height);
		
		// Tiles the static image over the screen, so image must be set before paint.
		for (int i = 0; i < GameCanvas.screenHeight; i += image.getHeight())
		{
			for (int k = 0; k < GameCanvas.screenWidth; k += image.getWidth())
			{
				g.drawImage(image, k, i, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		g.setColor(0xffffff);
		// Black outer frame, then a white frame inset one pixel at top and bottom.
		g.setColor(0x000000);
		g.drawRect(this.left, this.top, windowWidth, windowHeight);
		g.setColor(0xffffff);
		g.drawRect(this.left, this.top + 1, windowWidth, windowHeight - 2);
		
		if ((this.mode & 4) == 4)
		{
			// A two-pixel-wide track at the right edge with the thumb line drawn at scrollPos.
			g.drawRect(right - 3, this.top + 1, 2, windowHeight - 2);
			g.drawLine(right - 2, this.top + this.scrollPos + 1, right - 2, this.top + this.scrollPos + this.thumbLength);
		}
		
		g.setClip(this.left + 1, this.top + 2, right - 3, this.height - 4);
		int lineY = this.top + 2;

		// firstLine equals topLine after a whole step; adding 17 * firstLine here and scrollY when
		// drawing cancel out, so the first drawn row sits at top + 2.
		int firstLine = -(this.scrollY / 17);
		lineY += (17 * firstLine);
		
		if (firstLine > this.lastTop)
		{
			// scroll down
			int lastLine = (firstLine + this.lines.length - 1);
			this.lastTop = firstLine;
			
			int idx;
			
			// Scrolling down shifts window up one row, dropping its first entry.
			for (idx = 0; idx < (this.window.length - 1); idx++)
			{
				this.window[idx] = this.window[idx + 1];
			}
			
			if (lastLine >= this.lineCount)
			{
				this.window[idx] = this.lines[firstLine + 11];
			}
		}
		
		if (firstLine < this.lastTop)
		{
			// scroll up
			this.lastTop = firstLine;
			
			// Scrolling up shifts window down one row and puts the new first line in slot 0.
			for (int idx = this.window.length - 1; idx > 0; idx--)
			{
				this.window[idx] = this.window[idx - 1];
			}
			
			this.window[0] = this.lines[firstLine];
		}
		
		// draw the lines
		for (int idx = 0; idx < (this.style == 4 ? 12 : this.lines.length); idx++)
		{
			// Centres each string horizontally within width, then one pixel to the right.
			int textX = (this.style == 4 ? (this.left + ((this.width - GameCanvas.textWidth(this.window[idx])) >> 1)) : (this.left + ((this.width - GameCanvas.textWidth(this.lines[idx])) >> 1)));
			textX += 1;
			g.setColor(0xffffff);
			g.drawString((this.style == 4 ? this.window[idx] : this.lines[idx]), textX, lineY + this.scrollY, Graphics.TOP | Graphics.LEFT);
			lineY += 17;
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	/**
	 * Moves topLine one line against direction and scrollPos by pageLines; it does nothing while a
	 * step is still pending.
	 */
	private void scroll(int direction)
	{
		if (this.scrollStep == 0)
		{
			// Compute step (17 pixels per line)
			this.scrollStep = 17 * direction;
			this.scrollPos -= this.pageLines * direction;
			this.topLine -= direction;
		}
	}
}
