/*
 * Reads and writes a record stored as UTF-8 fields, each ended by a 0 byte: name, description,
 * count and extra, then repeating triples kept as String[3] in entries. load splits the bytes on
 * every 0, fills the header fields, groups the rest into triples and tracks the first value of
 * each triple in minTime and maxTime. toBytes writes the same layout back and keeps at most the
 * newest 22 triples.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import calrarel.CalraRel;

public final class HistoryRecord {
	public String name;

	public String description;

	public String extra = "";

	public int count;

	public int version;

	public Vector entries;

	public boolean loaded;

	public long minTime;

	public long maxTime;

	static {
		CalraRel.classLoaded("eu");
	}

    /**
     * Only segments that end in a 0 byte are read, so bytes after the last 0 are ignored. Example:
     * "a\0b\0 3\0x\0 100\0u\0v\0" without spaces gives name a, description b, count 3, extra x and
     * one entry {"100","u","v"}.
     */
    public final boolean load(byte[] data, int version) throws UnsupportedEncodingException{
        this.version = version;
        entries = new Vector();
        int index = 0;
        int field = 0;
        long length;
        byte[] buffer;
        String text;
        String[] pendingEntry = null;

        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                buffer = new byte[i - index];
                System.arraycopy(data, index, buffer, 0, buffer.length);
                text = new String(buffer, "UTF-8");

                if (field >= 4) {
                    if (field % 3 == 0) {
                        if (pendingEntry != null)
                            entries.addElement(pendingEntry);
                        pendingEntry = new String[3];
                    }
                    pendingEntry[field % 3] = text;
                    if (field % 3 == 0) {
                        // Only slot 0 of a triple is parsed as a long, so a non-numeric value
                        // there throws NumberFormatException out of load.
                        length = Long.parseLong(pendingEntry[0]);
                        if (length > maxTime)
                            maxTime = length;
                        if (length < minTime)
                            minTime = length;
                    }
                } else if (field == 0) {
                    name = text;
                } else if (field == 1) {
                    description = text;
                } else if (field == 2) {
                    count = Integer.parseInt(text);
                } else if (field == 3) {
                    extra = text;
                    // Jumping to 5, plus the increment below, makes the first triple start at
                    // field 6, so field % 3 yields slots 0, 1 and 2 in order.
                    field = 5;
                }
                index = i + 1;
                field++;
            }
        }
        // No later slot 0 pushes the last triple, so it is added here, even if fewer than three of
        // its slots were filled.
        if (pendingEntry != null)
            entries.addElement(pendingEntry);

        loaded = true;
        return true;
    }


    public final byte[] toBytes() {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			out.write(name.getBytes("UTF-8"));
			out.write(0);
			out.write(description.getBytes("UTF-8"));
			out.write(0);
			out.write(String.valueOf(count).getBytes("UTF-8"));
			out.write(0);
			out.write(extra.getBytes("UTF-8"));
			out.write(0);
			// Removes the oldest entries in place, so the in-memory list is also cut to 22.
			while (entries.size() > 22) {
				entries.removeElementAt(0);
			}
			for (int i = 0; i < entries.size(); i++) {
				String[] strings = (String[]) entries.elementAt(i);
				for (int j = 0; j < strings.length; j++) {
					out.write(strings[j].getBytes("UTF-8"));
					out.write(0);
				}
			}
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("eu");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
