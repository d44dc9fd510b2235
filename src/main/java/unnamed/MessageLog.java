/*
 * Holds one log made of a header (id, title, message count, note) and a Vector of three-string
 * records, and converts it to and from zero-terminated UTF-8 bytes. parse fills the fields from a
 * byte array and marks the log loaded; serialize writes the same layout back, so its output can be
 * parsed again, after trimming records in place to the last 22.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import calrarel.CalraRel;

public final class MessageLog{

    public int index;
    public String id;
    public long minTime;
    public String note = "";
    public boolean isLoaded;
    public Vector records;
    public String title;
    public long maxTime;
    public int messageCount;

    static {
        CalraRel.classLoaded("gc");
    }
    
    // Zero-terminated UTF-8 fields: four header fields, then records of three fields each.
    public boolean parse(byte[] data, int index) throws UnsupportedEncodingException {
        // maxTime and minTime are not reset here, so they are compared against whatever they held
        // before the call.
        this.index = index;
        records = new Vector();
        String[] array = null;
        byte[] bytes = null;
        int offset = 0;
        int num = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                bytes = new byte[i - offset];
                System.arraycopy(data, offset, bytes, 0, bytes.length);
                String text = new String(bytes, "UTF-8");
                // After the note, num jumps to 6, so record fields run num 6, 7, 8, then 9, 10,
                // 11, and num % 3 gives slots 0, 1, 2. For example "a\0t\03\0n\0100\0x\0y\0"
                // yields id a, title t, count 3, note n and one record {100, x, y}.
                if (num >= 4) {
                    if (num % 3 == 0) {
                        if (array != null) {
                            records.addElement(array);
                        }
                        array = new String[3];
                    }

                    array[num % 3] = text;

                    if (num % 3 == 0) {
                        // The first field of each record must be a decimal long; otherwise
                        // NumberFormatException escapes parse.
                        long timestamp = Long.parseLong(array[0]);
                        if (timestamp > maxTime) {
                            maxTime = timestamp;
                        }
                        if (timestamp < minTime) {
                            minTime = timestamp;
                        }
                    }
                } else if (num == 0)
                    this.id = text;
                else if (num == 1)
                    this.title = text;
                else if (num == 2)
                    this.messageCount = Integer.parseInt(text);
                else if (num == 3) {
                    this.note = text;
                    num = 5;
                }
                // Bytes after the last zero never form a field and are dropped.
                offset = i + 1;
                num++;
            }
        }
        // The final record is added only here, since no later first field pushes it.
        if (array != null) {
            records.addElement(array);
        }
        isLoaded = true;
        return true;
    }

    public byte[] serialize() {
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            stream.write(this.id.getBytes("UTF-8"));
            stream.write(0);
            stream.write(this.title.getBytes("UTF-8"));
            stream.write(0);
            stream.write(String.valueOf(this.messageCount).getBytes("UTF-8"));
            stream.write(0);
            stream.write(this.note.getBytes("UTF-8"));
            stream.write(0);
            // keep only the 22 newest records
            while (records.size() > 22)
                records.removeElementAt(0);
            // Trimming drops from the front, e.g. 30 records leave the last 22, and changes
            // records itself, not just the output; any exception is printed and null returned.
            for (int i = 0; i < records.size(); i++) {
                String[] array = (String[]) records.elementAt(i);
                for (int j = 0; j < array.length; j++) {
                    stream.write(array[j].getBytes("UTF-8"));
                    stream.write(0);
                }
            }
            byte[] result = stream.toByteArray();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("gc");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
