/*
 * Parses an animation blob into named entries, chunk file names and per-entry byte slices, then
 * draws one step of an entry as parts cut from the atlas sprite. The constructor reads counts from
 * bytes 2 and 3, 4-character names, little-endian absolute offsets, padding and zero-terminated
 * chunk names, then slices data between consecutive offsets. drawFrame selects an entry by name
 * and picks the step for the elapsed ticks. It draws each part of that step by clipping to one
 * atlas cell.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class SpriteAnimation {

   private String[] names;
   private short[] offsets;
   private String[] chunkFiles;
   private byte[][] frameData;
   public Sprite atlas;

   static {
      CalraRel.classLoaded("s");
   }

   public SpriteAnimation(byte[] data) {
      byte frameCount = data[2];
      byte chunkCount = data[3];

      // Parse frame names (4 chars each)
      this.names = new String[frameCount];

      for(int i = 0; i < frameCount; ++i) {
         this.names[i] = (new String(data, 4 + i * 4, 4)).trim();
      }

      // Parse frame offsets
      this.offsets = new short[frameCount];
      int pos = 4 + (frameCount << 2);

      for(int i = 0; i < frameCount; ++i) {
         this.offsets[i] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
         pos += 2;
      }

      int nameStart = 4 + frameCount * 6;
      // Pads to a 4-byte boundary: three entries give 4+18=22, padded to 24.
      if(frameCount % 2 == 1) {
         nameStart += 2;
      }

      // Parse chunk file names (null-terminated strings)
      this.chunkFiles = new String[chunkCount];
      int nameEnd = nameStart;

      for(int i = 0; i < chunkCount; ++i) {
         while(data[nameEnd] != 0) {
            ++nameEnd;
         }

         byte[] tmpName = new byte[nameEnd - nameStart];
         System.arraycopy(data, nameStart, tmpName, 0, nameEnd - nameStart);
         this.chunkFiles[i] = (new StringBuffer()).append(new String(tmpName)).append(".ch").toString();
         // The next name starts past the terminator; each name must end in a zero byte.
         nameStart = nameEnd + 1;
         ++nameEnd;
      }

      // Extract frame data using offsets
      this.frameData = new byte[frameCount][];

      int length;
      for(int i = 0; i < frameCount - 1; ++i) {
         length = this.offsets[i + 1] - this.offsets[i];
         this.frameData[i] = new byte[length];
         System.arraycopy(data, this.offsets[i], this.frameData[i], 0, length);
      }

      // The last entry runs to the end of data; zero entries make this index negative and throw.
      length = data.length - this.offsets[frameCount - 1];
      this.frameData[frameCount - 1] = new byte[length];
      System.arraycopy(data, this.offsets[frameCount - 1], this.frameData[frameCount - 1], 0, length);
   }

   public final byte drawFrame(Graphics graphics, String name, byte mirror, int fromX, int fromY, int toX, int toY, int startTick, int currentTick) {
      int elapsed = currentTick - startTick;
      if(elapsed < 0) {
         return -1;
      } else {
         // An unknown name falls back to entry 5.
         int index = 5;

         for(int i = 0; i < this.names.length; ++i) {
            if(name.equals(this.names[i])) {
               index = i;
               break;
            }
         }

         byte[] frame = this.frameData[index];
         // Entry layout: byte 0 duration, byte 1 allows mirroring, then steps, each a list of
         // 4-byte part records closed by -1.
         byte duration = frame[0];
         // Returns -1 before the start, 1 once elapsed passes duration, otherwise 0 even if
         // nothing is drawn.
         if(elapsed > duration) {
            return 1;
         } else {
            int x = toX;
            int y = toY;
            if(elapsed != duration) {
               // With fromX 0, toX 12, duration 4 and elapsed 1, x is 12/3+0=4.
               x = (toX - fromX) / (duration - elapsed) + fromX;
               y = (toY - fromY) / (duration - elapsed) + fromY;
            }

            int pos = 2;

            // skip the parts of earlier steps, each list ends with -1
            while(elapsed > 0) {
               while(frame[pos] != -1) {
                  pos += 4;
               }

               ++pos;
               --elapsed;
            }

            if(pos >= frame.length) {
               return 0;
            } else {
               while(frame[pos] != -1) {
                  int partX;
                  int partIndex;
                  // Mirroring negates the x offset and uses the next part index.
                  if(mirror == 1 && frame[1] != 0) {
                     partX = x - frame[pos + 2];
                     partIndex = frame[pos + 1] + 1;
                  } else {
                     partX = x + frame[pos + 2];
                     partIndex = frame[pos + 1];
                  }

                  int partY = y + frame[pos + 3];
                  if(this.atlas != null) {
                     Sprite sprite = this.atlas;
                     // Clips to one cell centred on partX with its bottom at partY (anchor 36 is
                     // BOTTOM|LEFT), then shifts the atlas so cell alphaTable[partIndex] lands in
                     // the clip: width 16, cell 3, partX 50 gives left 42 and image x -6.
                     int left = partX - sprite.width / 2;
                     graphics.setClip(left, partY - sprite.height, sprite.width, sprite.height);
                     if(partIndex < sprite.alphaTable.length) {
                        graphics.drawImage(sprite.image, left - sprite.width * sprite.alphaTable[partIndex], partY, 36);
                     }
                  }

                  pos += 4;
               }

               return 0;
            }
         }
      }
   }

   /**
    * Repeats the static initializer's class-load notice.
    */
   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("s");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
