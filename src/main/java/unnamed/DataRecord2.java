/*
 * Decodes a record from a run of zero-terminated UTF-8 strings into four header fields plus
 * three-column rows, and encodes it back in the same layout. parse fills the fields and rows,
 * tracks the largest and smallest first-column number, and sets parsed. toBytes writes the four
 * header strings, then at most the last 22 rows.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import calrarel.CalraRel;

public final class DataRecord2 {
   /**
    * Stored straight from the index argument of parse; nothing else here reads it.
    */
   public int index;
   public String name;
   public String label;
   public String note = "";
   public int count;
   public Vector rows;
   /**
    * Updated by parse from each row's first cell. Both start at the field default of zero, and
    * parse does not reset them, so values from earlier calls carry over.
    */
   public long maxValue;
   public long minValue;
   public boolean parsed;
   static {
      CalraRel.classLoaded("w");
   }

   /**
    * Bytes after the last zero are ignored. count and each row's first cell must be numeric, or
    * parseInt/parseLong throws. The method returns true whenever it finishes.
    */
   public final boolean parse(byte[] data, int index) throws UnsupportedEncodingException {
      this.index = index;
      this.rows = new Vector();
      int start = 0;
      int fieldIndex = 0;
      String[] row = null;

      // fields are zero-terminated UTF-8 strings; after the header come rows of three
      for (int pos = 0; pos < data.length; ++pos) {
         if (data[pos] == 0) {
            byte[] bytes;
            System.arraycopy(data, start, bytes = new byte[pos - start], 0, bytes.length);
            String value = new String(bytes, "UTF-8");
            if (fieldIndex >= 4) {
               // Row cells arrive at field numbers 6, 7, 8, then 9, 10, 11, and so on. The number
               // modulo 3 picks the slot, and a multiple of 3 first flushes the previous row.
               if (fieldIndex % 3 == 0) {
                  if (row != null) {
                     this.rows.addElement(row);
                  }

                  row = new String[3];
               }

               row[fieldIndex % 3] = value;
               if (fieldIndex % 3 == 0) {
                  long number;
                  if ((number = Long.parseLong(row[0])) > this.maxValue) {
                     this.maxValue = number;
                  }

                  if (number < this.minValue) {
                     this.minValue = number;
                  }
               }
            } else if (fieldIndex == 0) {
               this.name = value;
            } else if (fieldIndex == 1) {
               this.label = value;
            } else if (fieldIndex == 2) {
               this.count = Integer.parseInt(value);
            } else if (fieldIndex == 3) {
               this.note = value;
               // Jumping to 5 and then taking the increment below makes the first row field number
               // 6, a multiple of 3, so rows line up with slot 0.
               fieldIndex = 5;
            }

            start = pos + 1;
            ++fieldIndex;
         }
      }

      // The last row is only added here, since a row is otherwise flushed only when the next one
      // starts.
      if (row != null) {
         this.rows.addElement(row);
      }

      this.parsed = true;
      return true;
   }

   public final byte[] toBytes() {
      ByteArrayOutputStream stream = null;

      byte[] result;
      try {
         stream = new ByteArrayOutputStream();
         stream.write(this.name.getBytes("UTF-8"));
         stream.write(0);
         stream.write(this.label.getBytes("UTF-8"));
         stream.write(0);
         stream.write(String.valueOf(this.count).getBytes("UTF-8"));
         stream.write(0);
         stream.write(this.note.getBytes("UTF-8"));
         stream.write(0);

         int i;
         // Keeps the newest 22 rows by dropping from the front, and this changes rows itself, not
         // just the output. With 25 rows, the first 3 are removed.
         while (this.rows.size() > 22) {
            this.rows.removeElementAt(0);
         }

         for (i = 0; i < this.rows.size(); ++i) {
            String[] row = (String[])this.rows.elementAt(i);

            for (int j = 0; j < row.length; ++j) {
               stream.write(row[j].getBytes("UTF-8"));
               stream.write(0);
            }
         }

         result = stream.toByteArray();
         return result;
      } catch (Exception e) {
         e.printStackTrace();
         result = null;
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException closeError) {
            }
         }

      }

      return result;
   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("w");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
