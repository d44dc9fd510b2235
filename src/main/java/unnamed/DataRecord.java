/*
 * Reads and writes a record stored as zero-terminated UTF-8 fields: name, category, a decimal
 * count and an extra string, followed by rows of three strings. parse fills the public fields and
 * rows from that layout, and serialize writes the same layout back, so its output can be parsed
 * again.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import calrarel.CalraRel;

public final class DataRecord {
	public String category;
	public String name;
	public int count;
	public int index;
	public String extra = "";
	public Vector rows;
	public boolean parsed;
	public long minTime;
	public long maxTime;

	static {
		CalraRel.classLoaded("ce");
	}

	/**
	 * Bytes after the last zero are ignored. Example: "Bob\0Cat\02\0x\0100\0a\0b\0" gives name
	 * Bob, category Cat, count 2, extra x and one row {"100","a","b"}. A non-numeric count or row
	 * time throws NumberFormatException.
	 */
	public final boolean parse(byte[] buffer, int ind) throws UnsupportedEncodingException {
		this.index = ind;
		this.rows = new Vector();
		int sectorIndex = 0;
		int sectorsLoaded = 0;
		String[] rowSlot = null;

		// Fields are separated by zero bytes: four header fields, then rows of three
		for (int pos = 0; pos < buffer.length; ++pos) {
			if (buffer[pos] == 0) {
				byte[] bytes = new byte[pos - sectorIndex];
				System.arraycopy(buffer, sectorIndex, bytes, 0, bytes.length);
				String text = new String(bytes, "UTF-8");
				if (sectorsLoaded >= 4) {
					if (sectorsLoaded % 3 == 0) {
						if (rowSlot != null) {
							this.rows.addElement(rowSlot);
						}

						rowSlot = new String[3];
					}

					rowSlot[sectorsLoaded % 3] = text;
					if (sectorsLoaded % 3 == 0) {
						// parse does not reset minTime and maxTime, so their bounds carry over
						// from earlier calls on the same object.
						long time = Long.parseLong(rowSlot[0]);
						if (time > this.maxTime) {
							this.maxTime = time;
						}

						if (time < this.minTime) {
							this.minTime = time;
						}
					}
				} else if (sectorsLoaded == 0) {
					this.name = text;
				} else if (sectorsLoaded == 1) {
					this.category = text;
				} else if (sectorsLoaded == 2) {
					this.count = Integer.parseInt(text);
				} else if (sectorsLoaded == 3) {
					this.extra = text;
					// Jumping to 5, plus the increment below, puts the first row field at index 6.
					// That index is divisible by 3, so every row begins a new array at slot 0.
					sectorsLoaded = 5;
				}

				sectorIndex = pos + 1;
				++sectorsLoaded;
			}
		}

		// No later row start flushes the last row, so it is added here.
		if (rowSlot != null) {
			this.rows.addElement(rowSlot);
		}

		this.parsed = true;
		return true;
	}

	public final byte[] serialize() {
		ByteArrayOutputStream stream = null;

		byte[] result;
		try {
			stream = new ByteArrayOutputStream();
			stream.write(this.name.getBytes("UTF-8"));
			stream.write(0);
			stream.write(this.category.getBytes("UTF-8"));
			stream.write(0);
			stream.write(String.valueOf(this.count).getBytes("UTF-8"));
			stream.write(0);
			stream.write(this.extra.getBytes("UTF-8"));
			stream.write(0);

			// Keep only the latest 22 rows
			while(this.rows.size() > 22) {
				// Removing index 0 drops the oldest rows from this.rows itself, not only from the
				// output.
				this.rows.removeElementAt(0);
			}

			for(int data = 0; data < this.rows.size(); ++data) {
				String[] row = (String[])this.rows.elementAt(data);

				for(int s = 0; s < row.length; ++s) {
					stream.write(row[s].getBytes("UTF-8"));
					stream.write(0);
				}
			}

			byte[] bytes = stream.toByteArray();
			return bytes;
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
			}

		}

		return result;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("ce");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
