/*
 * Draws a grid of image tiles, stored as cells[col][row], so that the given map position appears
 * at the screen's top-left. Only tiles overlapping the clip area are painted. allocate and
 * setTiles each set one flag bit, and draw returns at once until both have been called. Cell
 * values are one-based tile numbers where zero is empty, and a negative value is first looked up
 * in tileIndex.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	private int flags;
	public Image[] tiles;
	public short[] tileIndex;
	public int tileWidth;
	public int tileHeight;
	
	private short[][] cells;
	public int cols;
	public int rows;
	
	/**
	 * Draws the map with (x, y) as the map position shown at the screen's top-left.
	 */
	public final void draw(Graphics g, int x, int y)
	{
		// The drawn area is bounded by the clip's right and bottom edges
		int clipW = g.getClipX() + g.getClipWidth();
		int clipH = g.getClipY() + g.getClipHeight();
		
		int startCol;
		int startRow;
		
		x = -x;
		y = -y;
		
		if (x < 0)
		{
			// Example: x = 40 with tileWidth 16 gives startCol 2 and x = -8, so that column starts
			// 8 pixels left of the edge; a negative map position keeps startCol 0 and shifts the
			// map right.
			startCol = -x / this.tileWidth;
			x %= this.tileWidth;
		}
		else
		{
			startCol = 0;
		}
		
		if(y < 0)
		{
			startRow = -y / this.tileHeight;
			y %= this.tileHeight;
		}
		else
		{
			startRow = 0;
		}
		
		int drawX;
		int drawY;
		int row;
		
		if ((this.flags & 6) != 6)
		{
			return;
		}
		else
		{
			if ((startCol >= this.cols) || (startRow >= this.rows) || (x >= clipW) || (y >= clipH))
			{
				return;
			}
		
			drawY = y;
			row = startRow;
			
			// The early return above guarantees at least one visible row, so the do-while is safe
			// to run once.
			do
			{
				drawX = x;
				
				for (int col = startCol; (drawX < clipW) && (col < this.cols); col++)
				{
					int tile = this.cells[col][row];
		
					// negative cells refer to the tile index table
					if (tile < 0) tile = this.tileIndex[(-tile - 1)];
		
					if (--tile >= 0 && tile < this.tiles.length)
					{
						g.drawImage(this.tiles[tile], drawX, drawY, Graphics.TOP | Graphics.LEFT);
					}
		
					drawX += this.tileWidth;
				}
		
				drawY += this.tileHeight;
				row++;
			}
			while(drawY < clipH && row < this.rows);
		}
	}
	
	public final short getCell(int col, int row)
	{
		// Coordinates outside the map read as an empty cell.
		return (col < 0 || row < 0 || col >= this.cols || row >= this.rows) ? 0 : this.cells[col][row];
	}
	
	public final void allocate(int cols, int rows)
	{
		this.cells = new short[cols][rows];
		this.cols = cols;
		this.rows = rows;
		this.flags |= 2;
	}
	
	public final void setCell(int col, int row, int value)
	{
		this.cells[col][row] = (short) value;
	}
	
	public final void setTiles(Image[] images, int w, int h)
	{
		this.tiles = images;
		this.tileWidth = w;
		this.tileHeight = h;
		this.flags |= 4;
	}
}
