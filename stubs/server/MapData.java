package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * One map of the stand-in world and its file, in the layout GameMap2.loadMap reads. Offsets and
 * 16-bit values are little-endian.
 * Header (20 bytes): 2 tileset count, 4-5 tileset table; 6 tile image count, 8-9 frame table (one
 * byte a tile image, followed by the image table); 10 object count, 12-13 object table; 14 flag
 * count, 16-17 flag table; 18 columns, 19 rows.
 * Then 4 bytes a cell: low nibble the tileset (15: a plain tile image), high nibble the height;
 * the tile image (or, for a tileset, which neighbours are alike: 1 up, 2 left, 4 right, 8 down);
 * the top image (255: none); the pass bits (1 may be entered from above, 2 from the left, 4 from
 * the right, 8 from below). A flag is x, y and a 16-bit value: 5000-5999 fires on "up" on that
 * cell, 6000-7999 on "down" (GameMap2.findEventAt).
 * Tile images and the tileset are PNG made here: a tileset is [frames - 1, 0, 20 bytes a frame
 * naming the 8x8 piece of each corner case, PNG] (ImageStrip).
 */
final class MapData {
	static final char GRASS = '.';
	static final char WALL = '#';
	static final char DOOR = 'D';
	static final char WATER = '~';

	/** A door: on its cell, the given flag takes the role to another map. */
	static final class Trigger {
		final int x;
		final int y;
		final int flag;
		final String map;
		final int toX;
		final int toY;
		/** The way the role faces on arrival (the record's frame: 0 down, 2 up). */
		final int frame;

		Trigger(int x, int y, int flag, String map, int toX, int toY, int frame) {
			this.x = x;
			this.y = y;
			this.flag = flag;
			this.map = map;
			this.toX = toX;
			this.toY = toY;
			this.frame = frame;
		}
	}

	final String name;
	final String title;
	/** One string a row, one char a cell. */
	final String[] rows;
	final List<Trigger> triggers = new ArrayList<Trigger>();

	MapData(String name, String title, String... rows) {
		this.name = name;
		this.title = title;
		this.rows = rows;
	}

	int cols() {
		return rows[0].length();
	}

	char at(int x, int y) {
		if (y < 0 || y >= rows.length || x < 0 || x >= cols()) {
			return WALL;
		}
		return rows[y].charAt(x);
	}

	boolean walkable(int x, int y) {
		char c = at(x, y);
		return c == GRASS || c == DOOR;
	}

	Trigger trigger(int x, int y, int flag) {
		for (Trigger t : triggers) {
			if (t.x == x && t.y == y && t.flag == flag) {
				return t;
			}
		}
		return null;
	}

	/** The map file. */
	byte[] file() throws IOException {
		final int frames = 2;
		int cols = cols();
		int count = rows.length;
		byte[] tilePng = png(tiles());
		ByteArrayOutputStream strip = new ByteArrayOutputStream();
		strip.write(frames - 1);
		strip.write(0);
		for (int f = 0; f < frames; f++) {
			// corner cases 12-15 have both neighbours alike: the water piece; the others the shore
			for (int c = 0; c < 20; c++) {
				strip.write(f * 2 + (c >= 12 && c <= 15 ? 0 : 1));
			}
		}
		byte[] stripPng = png(waterPieces());
		strip.write(stripPng, 0, stripPng.length);
		byte[] tileset = strip.toByteArray();

		int cellsAt = 20;
		int flagsAt = cellsAt + cols * count * 4;
		int tilesetTable = flagsAt + triggers.size() * 4;
		int frameTable = tilesetTable + 4;
		int imageTable = frameTable + 4;
		int tilesetAt = imageTable + 4;
		int pngAt = tilesetAt + tileset.length;
		byte[] file = new byte[pngAt + tilePng.length];
		file[2] = 1;
		put16(file, 4, tilesetTable);
		file[6] = 4;
		put16(file, 8, frameTable);
		file[14] = (byte) triggers.size();
		put16(file, 16, flagsAt);
		file[18] = (byte) cols;
		file[19] = (byte) count;
		for (int y = 0; y < count; y++) {
			for (int x = 0; x < cols; x++) {
				int at = cellsAt + (y * cols + x) * 4;
				char c = at(x, y);
				if (c == WATER) {
					file[at] = 0;
					file[at + 1] = (byte) ((at(x, y - 1) == WATER ? 1 : 0) | (at(x - 1, y) == WATER ? 2 : 0)
							| (at(x + 1, y) == WATER ? 4 : 0) | (at(x, y + 1) == WATER ? 8 : 0));
				} else {
					file[at] = 15;
					file[at + 1] = (byte) (c == WALL ? 1 : c == DOOR ? 2 : 0);
				}
				file[at + 2] = (byte) 255;
				file[at + 3] = (byte) (walkable(x, y) ? 15 : 0);
			}
		}
		for (int i = 0; i < triggers.size(); i++) {
			Trigger t = triggers.get(i);
			file[flagsAt + i * 4] = (byte) t.x;
			file[flagsAt + i * 4 + 1] = (byte) t.y;
			put16(file, flagsAt + i * 4 + 2, t.flag);
		}
		put16(file, tilesetTable, tilesetAt);
		put16(file, tilesetTable + 2, tileset.length);
		// the frame table (4 still tile images) is left at 0
		put16(file, imageTable, pngAt);
		put16(file, imageTable + 2, tilePng.length);
		System.arraycopy(tileset, 0, file, tilesetAt, tileset.length);
		System.arraycopy(tilePng, 0, file, pngAt, tilePng.length);
		if (file.length > 0xFFFF) {
			throw new IOException("map file too long: " + file.length);
		}
		return file;
	}

	private static void put16(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
	}

	/** Four 16x16 tiles side by side: grass, wall, door, floor. */
	private static BufferedImage tiles() {
		BufferedImage img = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				img.setRGB(x, y, (x * 7 + y * 3) % 11 == 0 ? 0x2E8B2E : 0x3CA03C);
				boolean mortar = y % 4 == 3 || (x + (y / 4 % 2) * 4) % 8 == 7;
				img.setRGB(16 + x, y, mortar ? 0x505050 : 0x9A9A9A);
				boolean frame = x < 2 || x > 13 || y < 2;
				img.setRGB(32 + x, y, frame ? 0x5A3A1A : (x == 11 && y == 9 ? 0xE0C040 : 0x8B5A2B));
				img.setRGB(48 + x, y, (x + y) % 8 == 0 ? 0xB89868 : 0xD0B080);
			}
		}
		return img;
	}

	/** Water and shore pieces (8x8) for two frames. */
	private static BufferedImage waterPieces() {
		BufferedImage img = new BufferedImage(32, 8, BufferedImage.TYPE_INT_RGB);
		for (int f = 0; f < 2; f++) {
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {
					boolean wave = (x + y * 2 + f * 3) % 7 == 0;
					img.setRGB(f * 16 + x, y, wave ? 0x80B0F0 : 0x2060C0);
					img.setRGB(f * 16 + 8 + x, y, (x + y) % 3 == f ? 0xD8C890 : 0x3070C8);
				}
			}
		}
		return img;
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * A sprite resource (AnimatedSprite layout) made from one the client ships, with its colours
	 * turned (red and blue swapped), so the figure looks like another one.
	 */
	static byte[] recoloredSprite(String shipped) throws IOException {
		byte[] data = read("/c/" + shipped + ".chj");
		int frames = data[6];
		int pngAt = 8 + frames + data[7 + frames];
		BufferedImage src = ImageIO.read(new java.io.ByteArrayInputStream(data, pngAt, data.length - pngAt));
		BufferedImage img = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < src.getHeight(); y++) {
			for (int x = 0; x < src.getWidth(); x++) {
				int argb = src.getRGB(x, y);
				img.setRGB(x, y, (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16);
			}
		}
		byte[] png = png(img);
		byte[] out = new byte[pngAt + png.length];
		System.arraycopy(data, 0, out, 0, pngAt);
		System.arraycopy(png, 0, out, pngAt, png.length);
		return out;
	}

	private static byte[] read(String path) throws IOException {
		InputStream in = MapData.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("no resource " + path);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
