/*
 * Reads entries from the single archive r000.pak, which is loaded whole into a static byte array
 * on the first construction and shared by every reader after that. The archive starts with a table
 * of two-byte entry offsets. seekEntry turns an index into the entry's length and leaves the
 * shared cursor dataPos on the entry's first content byte. open copies that content into a
 * per-reader buffer that is read through pos, while loadImage and loadTiles decode it as an image
 * straight from the shared array. Because dataPos is static, each caller relies on nothing moving
 * it between seekEntry and the copy or decode that follows.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PakReader
{
    private static boolean needsLoad;
    private static byte[] pakData;
    private static int dataPos;
    private static int[] offsets;
    private static int currentIndex;
    private static int fileCount;
    public int pos;
    public byte[] data;
    public int length;
    
    static {
        // Makes the first constructor call load the archive and its offset table.
        PakReader.needsLoad = true;
    }
    
    private PakReader(final int currentIndex) {
        PakReader.currentIndex = currentIndex;
        if (PakReader.needsLoad) {
            PakReader.needsLoad = false;
            // loadFile leaves dataPos at 0, so the loop below reads the offset table from the very
            // start of pakData.
            loadFile("r000.pak", this);
            PakReader.offsets = new int[PakReader.fileCount];
            for (int i = 0; i < PakReader.fileCount; ++i) {
                PakReader.offsets[i] = this.readDataShort();
            }
        }
        seekEntry(PakReader.currentIndex);
    }
    
    private void advancePos(final int count) {
        this.pos += count;
    }
    
    private static void advanceDataPos(final int count) {
        PakReader.dataPos += count;
    }
    
    public final int readInt() {
        final byte[] bytes;
        // Big-endian: bytes 00 00 01 02 give 258.
        return ((bytes = this.readBytes(4))[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }
    
    private int readDataInt() {
        final byte[] dataBytes;
        return ((dataBytes = this.readDataBytes(4))[0] & 0xFF) << 24 | (dataBytes[1] & 0xFF) << 16 | (dataBytes[2] & 0xFF) << 8 | (dataBytes[3] & 0xFF);
    }
    
    public final byte readByte() {
        return this.data[this.pos++];
    }
    
    public final byte[] readBytes(final int count) {
        final byte[] bytes = new byte[count];
        System.arraycopy(this.data, this.pos, bytes, 0, count);
        this.advancePos(count);
        return bytes;
    }
    
    private byte[] readDataBytes(final int count) {
        final byte[] bytes = new byte[count];
        System.arraycopy(PakReader.pakData, PakReader.dataPos, bytes, 0, count);
        advanceDataPos(count);
        return bytes;
    }
    
    private int readDataShort() {
        final byte[] dataBytes;
        return ((dataBytes = this.readDataBytes(2))[0] & 0xFF) << 8 | (dataBytes[1] & 0xFF);
    }
    
    public static short[] readShorts(final int count) {
        final short[] values = new short[count];
        for (int i = 0; i < count; ++i) {
            values[i] = GameEngine.readShort();
        }
        return values;
    }
    
    // Positions the shared data cursor at the start of entry index and reads its length.
    private void seekEntry(final int index) {
        // Entry offsets are relative to the end of the table: with fileCount 3 and offset 10, the
        // header starts at 6 + 10 = 16.
        PakReader.dataPos = PakReader.fileCount << 1;
        advanceDataPos(PakReader.offsets[index]);
        // The stored int counts one extra header byte plus the content, so a stored 101 gives 100
        // content bytes after the byte skipped next.
        this.length = this.readDataInt() - 1;
        advanceDataPos(1);
    }
    
    public static PakReader open(final int index) {
        final PakReader pakReader;
        (pakReader = new PakReader(index)).pos = 0;
        pakReader.data = new byte[pakReader.length];
        // dataPos was left on the first content byte by seekEntry in the constructor.
        System.arraycopy(PakReader.pakData, PakReader.dataPos, pakReader.data, 0, pakReader.length);
        return pakReader;
    }
    
    public static Image loadImage(final int index) {
        final PakReader pakReader;
        // Advances the shared dataPos past the entry.
        final byte[] dataBytes = (pakReader = new PakReader(index)).readDataBytes(pakReader.length);
        return Image.createImage(dataBytes, 0, pakReader.length);
    }
    
    public static Image[] loadTiles(final int index, final int tileWidth, final int tileHeight) {
        final Image sheet = loadImage(index);
        System.gc();
        // Tiles are cut in row-major order: a 32x16 sheet with 16x16 tiles gives 2 * 1 = 2 tiles.
        final Image[] tiles = new Image[sheet.getWidth() / tileWidth * (sheet.getHeight() / tileHeight)];
        int srcX = 0;
        int srcY = 0;
        for (int i = 0; i < tiles.length; ++i) {
            tiles[i] = Image.createImage(tileWidth, tileHeight);
            final Graphics graphics = tiles[i].getGraphics();
            // Passes the current srcX and srcY to GameEngine.drawSprite to fill the new tile
            // image.
            GameEngine.drawSprite(graphics, sheet, 0, 0, srcX, srcY, tileWidth, tileHeight, 0);
            if (srcX + tileWidth < sheet.getWidth()) {
                srcX += tileWidth;
            }
            else {
                srcX = 0;
                // After the last row srcY wraps back to 0. With exact tile counts, this wrap only
                // happens after the final tile.
                srcY = (srcY + tileHeight < sheet.getHeight()) ? srcY + tileHeight : 0;
            }
        }
        return tiles;
    }
    
    private static int readUnsignedShort(final DataInputStream dataInputStream) throws IOException {
        // The mask turns a signed short of -1 into 65535.
        return dataInputStream.readShort() & 0xFFFF;
    }
    
    private static void loadFile(final String fileName, final PakReader pakReader) {
        try {
            DataInputStream inputStream = new DataInputStream(pakReader.getClass().getResourceAsStream("/" + fileName));
            PakReader.fileCount = inputStream.readByte();
            int lastOffset = 0;
            for (int i = 0; i < PakReader.fileCount; ++i) {
                // Only the last offset is kept, and it is used to size the buffer.
                lastOffset = readUnsignedShort(inputStream);
            }
            inputStream.skipBytes(lastOffset);
            // dataLength reaches the end of the last entry's content, measured from the end of the
            // table.
            final int dataLength = lastOffset + inputStream.readInt();
            // The extra fileCount * 2 bytes hold the offset table, and the extra 4 hold the last
            // entry's length int.
            PakReader.pakData = new byte[dataLength + PakReader.fileCount * 2 + 4];
            inputStream.close();
            inputStream = new DataInputStream(pakReader.getClass().getResourceAsStream("/" + fileName));
            // Skips the count byte so that pakData index 0 is the first offset.
            inputStream.skipBytes(1);
            inputStream.readFully(PakReader.pakData);
            inputStream.close();
            PakReader.dataPos = 0;
        }
        catch (IOException ex) {}
    }
}
