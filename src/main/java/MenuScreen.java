/*
 * Shows a scrollable, nested text menu built from a table of 8-byte entry records, and hands the
 * chosen action back to its caller. loadResources must run first to fill menuData and menuState;
 * the constructor then applies saved flags and lists group 0. Each paint call applies the last key
 * first, then draws the header, the optional footer and the visible rows, and returns result,
 * which stays -1 until an action entry sets it. buildMenu rewrites the shared static menuState
 * list, and the key handlers move the selection or switch groups.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
   /**
    * Indexed by entry number, not by row, so entry i of menuData is labelled menuLabels[i].
    */
   public static String[] menuLabels = new String[]{"开始", "成绩", "帮助", "制作人员", "退出", "继续", "新游戏", "确定", "取消"};
   /**
    * Fields read here: 0 group, 1 entry to go back to, 3 action kind, 4 action value, 5 flag index
    * or -1, 6 flags where bit 2 hides the entry.
    */
   public static byte[] menuData;
   // [0] entry count, [1] visible item count, [2] selected item, [3..] entry indices of the shown items
   public static int[] menuState;
   public boolean finished = false;
   public int result = -1;
   public static Image headerImage;
   public static Image footerImage;

   public static void loadResources() {
      ResourceReader reader = ResourceReader.open(103);
      int length = reader.readInt();
      byte entryCount = reader.readByte();
      menuData = reader.readBytes(length - 1);
      // Three header slots plus one per entry, enough for a group that shows every entry.
      menuState = new int[entryCount + 3];
      menuState[0] = entryCount;
      headerImage = ResourceReader.loadImage(101);
      footerImage = ResourceReader.loadImage(102);
      // Clearing the cache slots means the cache no longer holds the two images; the static fields
      // keep them.
      ResourceReader.imageCache[101] = null;
      ResourceReader.imageCache[102] = null;
      System.gc();
   }

   public MenuScreen() {
      // Flags must be applied before the first list is built, since buildMenu skips entries marked
      // hidden.
      updateItemFlags();
      buildMenu(0, 0);
      this.result = -1;
   }

   public final int paint(Graphics g) {
      int width = GameCanvas.screenWidth;
      int height = GameCanvas.screenHeight;
      this.handleKey(GameCanvas.getLastKey());
      GameScreen.fillColorRect(g, 0, 0, width, height, -1);
      if (!this.finished) {
         // The top 66 pixels are kept for the header.
         int listHeight = height - 66;
         // Shift binds looser than minus, so this centres the 198-pixel-wide header.
         g.drawImage(headerImage, width - 198 >> 1, 0, Graphics.TOP | Graphics.LEFT);
         // The footer appears only on screens taller than 128 pixels and takes 53 pixels from the
         // list area.
         if (height > 128) {
            g.drawImage(footerImage, width - 149 >> 1, height - 53, Graphics.TOP | Graphics.LEFT);
            listHeight -= 53;
         }

         // Rows are 17 pixels high; height 208 leaves 208-66-53=89 pixels, so 5 rows fit.
         int visibleCount = listHeight / 17;
         int itemCount = menuState[1];
         if (itemCount < visibleCount) {
            visibleCount = itemCount;
         }

         // Centres the rows in the list area: 4 items in 89 pixels start at 66+((89-68)>>1)=76.
         int y = 66 + (listHeight - visibleCount * 17 >> 1);
         int selected = menuState[2];
         int first = 0;
         // scroll so that the selected item stays visible
         if (selected >= visibleCount - 1) {
            // With 5 rows and selection 6, first is 2, so the selection sits on the last row.
            first = selected - (visibleCount - 1);
         }

         int cursorY = y + (selected - first) * 17;
         g.setColor(0, 0, 0);
         char[] arrow = new char[]{'>'};
         g.drawChars(arrow, 0, arrow.length, 0, cursorY, Graphics.TOP | Graphics.LEFT);
         arrow[0] = '<';
         g.drawChars(arrow, 0, arrow.length, width - 6, cursorY, Graphics.TOP | Graphics.LEFT);
         g.setColor(148, 107, 82);
         int i = first;

         while(i < first + visibleCount) {
            int entry = menuState[3 + i];
            // The selected row is drawn black; the colour returns to brown after each row.
            if (i == selected) {
               g.setColor(0, 0, 0);
            }

            int x = width - GameCanvas.textWidth(menuLabels[entry]) >> 1;
            g.drawString(menuLabels[entry], x, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(148, 107, 82);
            y += 17;
            ++i;
         }
      }

      return this.result;
   }

   private void handleKey(int key) {
      int count = menuState[1];
      int selected = menuState[2];
      // Negative key values mean no key and are ignored.
      if (key >= 0) {
         switch (key) {
            // Moving up stops at the first item.
            case 1:
               if (selected > 0) {
                  --selected;
               }

               menuState[2] = selected;
               break;
            // Code 3 goes back to the current entry's return target instead of activating it.
            case 3:
               this.selectItem(selected);
               break;
            case 6:
               // Moving down stops at the last shown item.
               if (selected < count - 1) {
                  ++selected;
               }

               menuState[2] = selected;
               break;
            case 8:
               this.activateItem(selected);
               break;
            case 10:
               this.finished = true;
         }
      }

   }

   // each menu entry is an 8-byte record
   private static int getEntryValue(int entry, int field) {
      // Bytes are signed, so a stored 255 reads as -1.
      return menuData[entry * 8 + field];
   }

   private static void setEntryValue(int entry, int field, int value) {
      menuData[entry * 8 + field] = (byte)value;
   }

   private static void buildMenu(int parent, int selected) {
      menuState[2] = selected;
      int count = 0;
      int total = menuState[0];

      for(int i = 0; i < total; ++i) {
         // Entries are listed in table order; those with bit 2 set in field 6 are left out.
         if (getEntryValue(i, 0) == parent && (getEntryValue(i, 6) & 2) != 2) {
            menuState[3 + count++] = i;
         }
      }

      menuState[1] = count;
      // The soft-key hints differ between the top group 0 and any sub-group.
      String leftLabel = parent == 0 ? "退出" : GameScreen.texts[40];
      String rightLabel = GameScreen.texts[39];
      GameCanvas.instance.setHints(leftLabel, rightLabel, 1);
   }

   private void selectItem(int index) {
      int entry = menuState[3 + index];
      // Field 1 names the entry to return to; the new selection is its position among the shown
      // entries of its group, as buildMenu lists them.
      int parentEntry = getEntryValue(entry, 1);
      int parentGroup = getEntryValue(parentEntry, 0);
      int position = 0;
      int total = menuState[0];

      // If the return target is entry 5 and its group shows entries 2, 4 and 5, position ends at
      // 2.
      for(int i = 0; i < total; ++i) {
         if (getEntryValue(i, 0) == parentGroup && (getEntryValue(i, 6) & 2) != 2) {
            if (i == parentEntry) {
               break;
            }

            ++position;
         }
      }

      buildMenu(parentGroup, position);
   }

   private void activateItem(int index) {
      int entry = menuState[3 + index];
      int value = getEntryValue(entry, 4);
      // Kind 0 hands field 4 to the caller as result, kind 1 opens the group named in field 4,
      // kind 2 goes back like code 3.
      switch(getEntryValue(entry, 3)) {
         case 0:
            this.result = value;
            // Value 16 also stops the music.
            if (value == 16) {
               GameCanvas.stopMusic();
               return;
            }
            break;
         case 1:
            buildMenu(value, 0);
            return;
         case 2:
            this.selectItem(index);
      }

   }

   private static void updateItemFlags() {
      int total = menuState[0];

      for(int i = 0; i < total; ++i) {
         int flagIndex = getEntryValue(i, 5);
         // -1 means the entry does not depend on a flag and keeps its field 6.
         if (flagIndex != -1) {
            int flag = GameCanvas.readBitField(flagIndex & 255, 1);
            // A set bit shows the entry (0), a clear bit hides it (2); either way the other bits
            // of field 6 are replaced.
            setEntryValue(i, 6, flag == 1 ? 0 : 2);
         }
      }

   }
}
