/*
 * A full-screen canvas that, once built, becomes the current screen of the given midlet and on
 * each paint draws an image decoded from a bundled resource, centred on a coloured background
 * under a shadowed line of text. The image bytes take three steps: loadData reads the whole
 * resource and undoes a chained XOR seeded by its length, buildImage parses a header and
 * length-prefixed blocks from that buffer, and applyOffset shifts each block before the blocks are
 * joined and passed to Image.createImage. Key events go to CalraRel.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class BannerCanvas2 extends Canvas implements PublicKeys {
    /**
     * Screen size, read once in the constructor; paint uses these stored values rather than asking
     * again.
     */
    private int width;
    private int height;

    static {
        CalraRel.classLoaded("ed");
    }

    public BannerCanvas2(FakeMIDlet midlet) {
        // Full-screen mode is set before reading the size so the stored width and height cover the
        // full-screen area.
        this.setFullScreenMode(true);
        this.width = this.getWidth();
        this.height = this.getHeight();
        FakeDisplay.getDisplay(midlet).setCurrent(this);
    }

    // Undoes the chained XOR: each byte was XORed with its predecessor, the first with the seed.
    private static void xorChain(byte[] buffer, byte seed) {
        // Walking downward keeps buffer[i - 1] still encoded when it is used; an empty buffer
        // skips both steps, and a one-byte buffer gets only the seed step.
        for(int i = buffer.length - 1; i > 0; --i) {
            buffer[i] = (byte)(buffer[i] ^ buffer[i - 1]);
        }

        if (buffer.length > 0) {
            buffer[0] = (byte)(buffer[0] ^ seed);
        }

    }

    private byte[] loadData() {
        InputStream inStream = CalraRel.getResourceAsStream(this.getClass(), "/wap_3xpp.com", "ed");
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Only a read chunk; the loop appends chunks until end of stream, so any resource length
        // is read whole.
        byte[] tmp = new byte[6225];

        try {
            int bytesRead;
            while((bytesRead = inStream.read(tmp)) != -1) {
                outStream.write(tmp, 0, bytesRead);
            }

            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] data = outStream.toByteArray();
        // The seed is the total length cut to a byte, so it can only be computed after every byte
        // is read; for example 6225 bytes gives seed 81 (6225 - 24 * 256).
        xorChain(data, (byte)data.length);
        return data;
    }

    // Mode 0 subtracts the offset from each byte, mode 1 adds it.
    private static byte[] applyOffset(byte[] imgData, int len, byte mode, byte offset) {
        for(int i = 0; i < len; ++i) {
            // Byte arithmetic wraps, e.g. mode 0 with offset 5 turns 3 into -2; any other mode
            // leaves the bytes as they are, and the array is changed in place and returned.
            switch(mode) {
                case 0:
                    imgData[i] = (byte)(imgData[i] - offset);
                    break;
                case 1:
                    imgData[i] = (byte)(imgData[i] + offset);
            }
        }

        return imgData;
    }

    private Image buildImage() {
        ByteArrayOutputStream imgBuilder = new ByteArrayOutputStream(6225);

        try {
            ByteArrayInputStream raw = new ByteArrayInputStream(this.loadData());
            DataInputStream dis = new DataInputStream(raw);
            // Layout is a big-endian int count, a mode byte and an offset byte, then per segment a
            // big-endian int length followed by that many bytes.
            int segments = dis.readInt();
            byte mode = dis.readByte();
            byte offset = dis.readByte();

            for(int s = 0; s < segments; ++s) {
                int blockLen = dis.readInt();
                byte[] block = new byte[blockLen];
                dis.read(block);
                byte[] decoded = applyOffset(block, blockLen, mode, offset);
                imgBuilder.write(decoded);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Image.createImage(imgBuilder.toByteArray(), 0, imgBuilder.toByteArray().length);
    }

    protected final void paint(Graphics g) {
        // Drawing into an offscreen image first lets the finished frame be copied to the screen
        // with a single drawImage.
        Image imgBuf = Image.createImage(this.width, this.height);
        Graphics bufGraphics = imgBuf.getGraphics();
        bufGraphics.setColor(204, 0, 255);
        bufGraphics.fillRect(0, 0, this.width, this.height);
        // Anchor 17 is HCENTER|TOP, and the top edge is height/2 minus half the image height; with
        // height 320 and a 100-pixel image the top is at 110, and each buildImage call rereads and
        // decodes the resource.
        bufGraphics.drawImage(this.buildImage(), this.width / 2, this.height / 2 - this.buildImage().getHeight() / 2, 17);
        // Black text at y 20 with white text drawn one pixel right and up on top gives a shadowed
        // caption.
        bufGraphics.setColor(0);
        bufGraphics.drawString("http://wap.example", this.width / 2, 20, 17);
        bufGraphics.setColor(16777215);
        bufGraphics.drawString("http://wap.example", this.width / 2 + 1, 19, 17);
        g.drawImage(imgBuf, 0, 0, 20);
    }

    /**
     * Repeats the static initializer's CalraRel.classLoaded call with the same tag.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ed");
    }

    /**
     * Keys go to CalraRel, and the __ methods below deliberately do nothing.
     */
    public void keyPressed(int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int k) {}

    public void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int k) {}

    public void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int k) {}

    public static void staticSuperCleaningRoutine() {}
}
