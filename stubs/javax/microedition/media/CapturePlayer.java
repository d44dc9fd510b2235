package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for a phone camera ("capture://video"), which MicroEmulator does not have. Its
 * VideoControl shows a drawn viewfinder as an ImageItem, and a snapshot is a picture it draws,
 * encoded as PNG at the size asked for.
 */
final class CapturePlayer implements Player {

	private int state = UNREALIZED;
	private int shots;
	private final Viewfinder viewfinder = new Viewfinder();

	public void realize() throws MediaException {
		check();
		if (state < REALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state < PREFETCHED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		state = STARTED;
	}

	public void stop() throws MediaException {
		check();
		if (state == STARTED) {
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		if (state == PREFETCHED || state == STARTED) {
			state = REALIZED;
		}
	}

	public void close() {
		state = CLOSED;
	}

	public long setMediaTime(long now) throws MediaException {
		throw new MediaException("not seekable");
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "video/raw";
	}

	/**
	 * Any count is ignored here, unlike JSR-135, which throws IllegalArgumentException for 0.
	 */
	public void setLoopCount(int count) {
	}

	/**
	 * Listeners are dropped here, so no player event is ever delivered, unlike JSR-135.
	 */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return state == UNREALIZED || state == CLOSED ? new Control[0] : new Control[] {viewfinder};
	}

	public Control getControl(String type) {
		if (state == UNREALIZED || state == CLOSED) {
			throw new IllegalStateException();
		}
		// A null type gives null here, unlike JSR-135, which throws IllegalArgumentException.
		if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)) {
			return viewfinder;
		}
		return null;
	}

	private void check() {
		if (state == CLOSED) {
			throw new IllegalStateException("closed");
		}
	}

	/** Draws the scene the camera "sees": sky, ground, a sun and the shot number. */
	Image picture(int width, int height) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(0x6699ff);
		g.fillRect(0, 0, width, height);
		g.setColor(0x339933);
		g.fillRect(0, height * 2 / 3, width, height - height * 2 / 3);
		g.setColor(0xffcc00);
		g.fillArc(width * 3 / 4 - height / 8, height / 8, height / 4, height / 4, 0, 360);
		g.setColor(0x000000);
		g.drawRect(0, 0, width - 1, height - 1);
		g.drawString("shot " + shots, 4, 4, Graphics.TOP | Graphics.LEFT);
		return image;
	}

	final class Viewfinder implements VideoControl {
		private ImageItem item;

		public Object initDisplayMode(int mode, Object arg) {
			if (mode != USE_GUI_PRIMITIVE) {
				throw new IllegalArgumentException("only USE_GUI_PRIMITIVE");
			}
			if (item == null) {
				// An immutable copy made from the pixels: MicroEmulator's headless host cannot paint
				// the copy that createImage(Image) makes.
				int[] rgb = new int[160 * 120];
				picture(160, 120).getRGB(rgb, 0, 160, 0, 0, 160, 120);
				item = new ImageItem(null, Image.createRGBImage(rgb, 160, 120, false), Item.LAYOUT_CENTER, "viewfinder");
			}
			return item;
		}

		public void setVisible(boolean visible) {
		}

		public byte[] getSnapshot(String imageType) throws MediaException {
			check();
			if (imageType != null && imageType.indexOf("encoding=png") < 0) {
				throw new MediaException("only encoding=png");
			}
			int width = param(imageType, "width", 160);
			int height = param(imageType, "height", 120);
			if (width <= 0 || height <= 0) {
				throw new MediaException("bad size " + imageType);
			}
			shots++;
			Image image = picture(width, height);
			int[] rgb = new int[width * height];
			image.getRGB(rgb, 0, width, 0, 0, width, height);
			try {
				return png(rgb, width, height);
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
		}
	}

	/** Reads "name=value" from an "a=b&c=d" string. */
	static int param(String s, String name, int otherwise) {
		if (s == null) {
			return otherwise;
		}
		String[] parts = s.split("&");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].startsWith(name + "=")) {
				try {
					return Integer.parseInt(parts[i].substring(name.length() + 1));
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return otherwise;
	}

	/** A minimal PNG: 8-bit RGB, one IHDR, one IDAT (filter 0 on each row), IEND. */
	static byte[] png(int[] rgb, int width, int height) throws IOException {
		byte[] raw = new byte[height * (1 + width * 3)];
		int at = 0;
		for (int y = 0; y < height; y++) {
			raw[at++] = 0;
			for (int x = 0; x < width; x++) {
				int p = rgb[y * width + x];
				raw[at++] = (byte) (p >> 16);
				raw[at++] = (byte) (p >> 8);
				raw[at++] = (byte) p;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			zipped.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] {8, 2, 0, 0, 0});
		chunk(data, "IHDR", header.toByteArray());
		chunk(data, "IDAT", zipped.toByteArray());
		chunk(data, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
		byte[] name = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(body);
		out.writeInt(body.length);
		out.write(name);
		out.write(body);
		out.writeInt((int) crc.getValue());
	}
}
