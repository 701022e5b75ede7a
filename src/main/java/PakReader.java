import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All readers share one static copy of r000.pak and one data cursor, so readers must be built one
 * at a time.
 */
public final class PakReader
{
    private static boolean initialized;
    private static byte[] pakData;
    private static int dataPos;
    private static int[] offsets;
    private static int currentIndex;
    private static int fileCount;
    public int pos;
    public byte[] data;
    public int length;
    
    static {
        PakReader.initialized = true;
    }
    
    /**
     * The first construction loads the file and reads fileCount 2-byte offsets from its start.
     */
    private PakReader(final int currentIndex) {
        PakReader.currentIndex = currentIndex;
        if (PakReader.initialized) {
            PakReader.initialized = false;
            loadIndex("r000.pak", this);
            PakReader.offsets = new int[PakReader.fileCount];
            for (int i = 0; i < PakReader.fileCount; ++i) {
                PakReader.offsets[i] = this.readDataShort();
            }
        }
        seekEntry(PakReader.currentIndex);
    }
    
    private void advancePos(final int n) {
        this.pos += n;
    }
    
    private static void advanceDataPos(final int n) {
        PakReader.dataPos += n;
    }
    
    public final int readPakInt() {
        final byte[] bytes;
        // Big-endian, read from this reader's private copy.
        return ((bytes = this.readBytes(4))[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }
    
    private int readOffset() {
        final byte[] dataBytes;
        return ((dataBytes = this.readDataBytes(4))[0] & 0xFF) << 24 | (dataBytes[1] & 0xFF) << 16 | (dataBytes[2] & 0xFF) << 8 | (dataBytes[3] & 0xFF);
    }
    
    public final byte readByte() {
        return this.data[this.pos++];
    }
    
    public final byte[] readBytes(final int n) {
        final byte[] array = new byte[n];
        System.arraycopy(this.data, this.pos, array, 0, n);
        this.advancePos(n);
        return array;
    }
    
    private byte[] readDataBytes(final int n) {
        final byte[] array = new byte[n];
        System.arraycopy(PakReader.pakData, PakReader.dataPos, array, 0, n);
        advanceDataPos(n);
        return array;
    }
    
    private int readDataShort() {
        final byte[] dataBytes;
        return ((dataBytes = this.readDataBytes(2))[0] & 0xFF) << 8 | (dataBytes[1] & 0xFF);
    }
    
    public static short[] readShorts(final int n) {
        final short[] array = new short[n];
        for (int i = 0; i < n; ++i) {
            // Values come from GameEngine.readShort, not from this reader.
            array[i] = GameEngine.readShort();
        }
        return array;
    }
    
    // Positions the shared data cursor at the start of entry n and reads its length.
    private void seekEntry(final int n) {
        // The data region begins right after the offset table of fileCount*2 bytes.
        PakReader.dataPos = PakReader.fileCount << 1;
        advanceDataPos(PakReader.offsets[n]);
        // The stored length counts one byte that precedes the payload. A stored 11 gives 10
        // payload bytes after the skipped byte.
        this.length = this.readOffset() - 1;
        advanceDataPos(1);
    }
    
    public static PakReader open(final int n) {
        final PakReader pakReader;
        (pakReader = new PakReader(n)).pos = 0;
        pakReader.data = new byte[pakReader.length];
        System.arraycopy(PakReader.pakData, PakReader.dataPos, pakReader.data, 0, pakReader.length);
        return pakReader;
    }
    
    public static Image loadImage(final int n) {
        final PakReader pakReader;
        final byte[] dataBytes = (pakReader = new PakReader(n)).readDataBytes(pakReader.length);
        final Image image = Image.createImage(dataBytes, 0, pakReader.length);
        return image;
    }
    
    public static Image[] loadTiles(final int n, final int n2, final int n3) {
        final Image icon = loadImage(n);
        System.gc();
        // Partial tiles are dropped. A 64x32 sheet with 16x16 tiles gives 4*2 = 8 tiles, left to
        // right, then top to bottom.
        final Image[] array = new Image[icon.getWidth() / n2 * (icon.getHeight() / n3)];
        int srcX = 0;
        int srcY = 0;
        for (int i = 0; i < array.length; ++i) {
            array[i] = Image.createImage(n2, n3);
            final Graphics graphics = array[i].getGraphics();
            GameEngine.drawSprite(graphics, icon, 0, 0, srcX, srcY, n2, n3, 0);
            if (srcX + n2 < icon.getWidth()) {
                srcX += n2;
            }
            else {
                srcX = 0;
                srcY = (srcY + n3 < icon.getHeight()) ? srcY + n3 : 0;
            }
        }
        return array;
    }
    
    private static int readUnsignedShort(final DataInputStream dataInputStream) throws IOException {
        return dataInputStream.readShort() & 0xFFFF;
    }
    
    private static void loadIndex(final String s, final PakReader pakReader) {
        try {
            DataInputStream inputStream = new DataInputStream(pakReader.getClass().getResourceAsStream(new StringBuffer().append("/").append(s).toString()));
            // The count is a signed byte, so more than 127 entries reads as negative.
            PakReader.fileCount = inputStream.readByte();
            int n3 = 0;
            for (int i = 0; i < PakReader.fileCount; ++i) {
                // Only the last offset is kept, and it locates the final entry.
                n3 = readUnsignedShort(inputStream);
            }
            inputStream.skipBytes(n3);
            final int n = n3 + inputStream.readInt();
            // The buffer holds the offset table, the data up to the last entry, that entry's
            // 4-byte length and its body. The count byte is skipped on the reread.
            PakReader.pakData = new byte[n + PakReader.fileCount * 2 + 4];
            inputStream.close();
            inputStream = new DataInputStream(pakReader.getClass().getResourceAsStream(new StringBuffer().append("/").append(s).toString()));
            inputStream.skipBytes(1);
            inputStream.readFully(PakReader.pakData);
            inputStream.close();
            PakReader.dataPos = 0;
        }
        catch (IOException ex) {}
    }
}
