/*
 * Holds a titled record with a level, a note and rows of three strings, converted to and from
 * zero-terminated UTF-8 fields. parse fills the fields and tracks the range of the rows' first
 * values in minTime and maxTime. toBytes writes the same layout back, keeping only the last 22
 * rows.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import calrarel.CalraRel;

public final class TextRecord {

	public int version, level;
	public String title, subtitle, note = "";
	public long minTime, maxTime;
	public Vector rows;
	public boolean loaded;

	static {
		CalraRel.classLoaded("dm");
	}
	
	// Zero-separated UTF-8 fields: four header fields, then rows of three values each
	public final boolean parse(byte[] record, int contentVersion) throws UnsupportedEncodingException {
		int start = 0, parts = 0;
		byte[] buffer;
		String value;
		String[] row = null;
		version = contentVersion;
		rows = new Vector();
		// Bytes after the last zero are never decoded, so every field, including the final one,
		// needs a terminator.
		for (int offset = 0; offset < record.length; offset++) {
			if (record[offset] != 0) {
				continue;
			}
			buffer = new byte[offset - start];
			System.arraycopy(record, start, buffer, 0, buffer.length);
			value = new String(buffer, "UTF-8");
			if (parts < 4) {
				if (parts == 0) {
					title = value;
				} else if (parts == 1) {
					subtitle = value;
				} else if (parts == 2) {
					level = Integer.parseInt(value);
				} else if (parts == 3) {
					note = value;
					// Jumping to 5 makes the next field parts 6, so row fields start at parts % 3
					// == 0: fields 6, 7 and 8 fill one row, and field 9 starts the next.
					parts = 5;
				}
			} else {
				if (parts % 3 == 0) {
					if (row != null) {
						rows.addElement(row);
					}
					row = new String[3];
				}
				row[parts % 3] = value;
				if (parts % 3 == 0) {
					long time;
					// minTime and maxTime are not reset, so on a fresh object both start at 0 and
					// minTime only moves for negative times.
					if ((time = Long.parseLong(row[0])) > maxTime) {
						maxTime = time;
					}
					if (time < minTime) {
						minTime = time;
					}
				}
			}
			start = offset + 1;
			parts++;
		}
		// The last row is stored even if the record ends mid-row, leaving null entries in it.
		if (row != null) {
			rows.addElement(row);
		}
		loaded = true;
		return true;
	}

	public final byte[] toBytes() {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			out.write(title.getBytes("UTF-8"));
			out.write(0);
			out.write(subtitle.getBytes("UTF-8"));
			out.write(0);
			out.write(String.valueOf(level).getBytes("UTF-8"));
			out.write(0);
			out.write((note).getBytes("UTF-8"));
			out.write(0);
			// keep only the newest 22 rows
			while (rows.size() > 22) {
				rows.removeElementAt(0);
			}
			for (int i = 0; i < rows.size(); i++) {
				String[] row = (String[]) rows.elementAt(i);
				for (int j = 0; j < row.length; j++) {
					out.write(row[j].getBytes("UTF-8"));
					out.write(0);
				}
			}
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
		}
		return null;
	}
	
	public static void staticClinitSuperClone() {
		calrarel.CalraRel.classLoaded("dm");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
