/*
 * Loads numbered resource files from resourceDir into memory and reads values from them through a
 * shared cursor. Each file starts with a 4-byte big-endian length; the whole file goes into data,
 * and open() then skips that length plus one byte, leaving size as the payload length. loadImage
 * decodes PNG payloads and caches them by id in imageCache, and splitImage cuts a loaded sheet
 * into fixed tiles.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceReader {
   public int size;
   public static String resourceDir;
   public byte[] data;
   public int position;
   public static Image[] imageCache;
   /**
    * Scratch slots for splitImage; each is cleared after its tile is handed out, so every call
    * creates fresh tile images.
    */
   private static Image[] tileImages = new Image[40];
   private static Graphics[] tileGraphics = new Graphics[40];

   /**
    * Leaves data null; callers must fill data before reading.
    */
   public ResourceReader() {
      this.reset();
   }

   private ResourceReader(int id) {
      this.loadResource(resourceName(id), this);
      this.reset();
      this.readHeader();
   }

   private void reset() {
      this.position = 0;
   }

   private void skip(int count) {
      this.position += count;
   }

   // big-endian 32-bit integer
   public final int readInt() {
      byte[] bytes = this.readBytes(4);
      return (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
   }

   public final byte readByte() {
      // Returns the signed byte and advances one position; reading past data throws
      // ArrayIndexOutOfBoundsException.
      return this.data[this.position++];
   }

   public final byte[] readBytes(int count) {
      byte[] bytes = new byte[count];

      for(int i = 0; i < count; ++i) {
         bytes[i] = this.data[this.position++];
      }

      return bytes;
   }

   // little-endian 16-bit values
   public final short[] readShorts(int count) {
      short[] values = new short[count];

      for(int i = 0; i < count; ++i) {
         values[i] = (short)(this.data[this.position++] & 255 | (this.data[this.position++] & 255) << 8);
      }

      return values;
   }

   private void readHeader() {
      // Afterwards the cursor sits at offset 5, the first payload byte.
      this.size = this.readInt() - 1;
      this.skip(1);
   }

   public static ResourceReader open(int id) {
      return new ResourceReader(id);
   }

   public static Image loadImage(int id) {
      if (imageCache == null) {
         // Holds ids 0 to 131.
         imageCache = new Image[132];
      }

      if (imageCache != null) {
         if (imageCache[id] == null) {
            try {
               ResourceReader reader = new ResourceReader(id);
               // the payload must carry a PNG signature
               if (reader.size > 0 && reader.data[6] == 80 && reader.data[7] == 78 && reader.data[8] == 71) {
                  System.gc();
                  // Image bytes start at offset 5, after the 4-byte length and the skipped byte.
                  imageCache[id] = Image.createImage(reader.data, 5, reader.size);
               }
            } catch (Exception e) {
            }
         }

         // On failure the slot stays null, so the load is tried again on the next call.
         return imageCache[id];
      } else {
         return null;
      }
   }

   // cuts a sheet into 24x24 tiles, at most 40
   public static Image[] splitImage(int id, int tileWidth, int tileHeight) {
      Image source = loadImage(id);
      // The sheet is dropped from the cache before cutting, so a later loadImage reads it again.
      imageCache[id] = null;
      System.gc();
      // Only whole tiles count: a 72x48 sheet gives 3*2=6 tiles.
      int tileCount = source.getWidth() / tileWidth * (source.getHeight() / tileHeight);
      if (tileWidth == 24 && tileHeight == 24 && tileCount <= 40) {
         Image[] tiles = new Image[tileCount];
         int srcX = 0;
         int srcY = 0;

         for(int i = 0; i < tileCount; ++i) {
            if (tileImages[i] == null) {
               tileImages[i] = Image.createImage(24, 24);
               tileGraphics[i] = tileImages[i].getGraphics();
            }

            GameScreen.drawImageClipped(tileGraphics[i], source, 0, 0, srcX, srcY, tileWidth, tileHeight, 0);
            // Tiles are taken left to right, then row by row.
            if (srcX + tileWidth < source.getWidth()) {
               srcX += tileWidth;
            } else {
               srcX = 0;
               srcY = srcY + tileHeight < source.getHeight() ? srcY + tileHeight : 0;
            }

            tiles[i] = tileImages[i];
            tileImages[i] = null;
            tileGraphics[i] = null;
         }

         return tiles;
      } else {
         return null;
      }
   }

   // resource files are named r000.mdp, r001.mdp, ...
   private static String resourceName(int id) {
      // Ids are zero-padded to three digits, so 7 gives r007.mdp and 42 gives r042.mdp.
      return (id < 10 ? new StringBuffer("r00") : (id < 100 ? new StringBuffer("r0") : new StringBuffer("r"))).append(id).append(".mdp").toString();
   }

   private void loadResource(String name, ResourceReader owner) {
      try {
         // The file is opened once just to read the length word, then again to read everything.
         DataInputStream sizeStream = new DataInputStream(owner.getClass().getResourceAsStream(resourceDir + "/" + name));
         // Four extra bytes make room for the length word itself, which readFully copies in too.
         this.data = new byte[sizeStream.readInt() + 4];
         sizeStream.close();
         DataInputStream dataStream = new DataInputStream(owner.getClass().getResourceAsStream(resourceDir + "/" + name));
         dataStream.readFully(this.data);
         dataStream.close();
         this.position = 0;
      } catch (IOException e) {
      }

   }
}
