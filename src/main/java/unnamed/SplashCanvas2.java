/*
 * Full-screen splash canvas that makes itself current on construction and paints a coloured
 * background, a centred image and a shadowed text line. loadImageData reads the image resource
 * whole and reverses the chained XOR with chainXor. loadImage then parses chunks from the result
 * and undoes a per-byte add or subtract before passing the bytes to Image.createImage.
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

public final class SplashCanvas2 extends Canvas implements PublicKeys {
    private int width;
    private int height;

    public SplashCanvas2(FakeMIDlet midlet) {
        SplashCanvas2 self = this;
        self.setFullScreenMode(true);

        self.width = self.getWidth();
        self.height = self.getHeight();

        FakeDisplay.getDisplay(midlet).setCurrent(self);
    }

    private Image loadImage() {
        byte[] stream = this.loadImageData();
        ByteArrayOutputStream plainStream = new ByteArrayOutputStream(6225);

        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(stream);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // Layout: an int chunk count, a byte choosing the operation, a byte operand, then for
            // each chunk an int length followed by that many bytes.
            int chunkCount = dataStream.readInt();
            byte opType = dataStream.readByte();
            byte opValue = dataStream.readByte();

            for (int i = 0; i < chunkCount; i++) {
                int chunkLen = dataStream.readInt();
                byte[] buffer = new byte[chunkLen];
                dataStream.read(buffer);

                // Each chunk is adjusted and appended in order, so the image bytes are all the
                // chunks joined.
                buffer = shiftBytes(buffer, buffer.length, opType, opValue);
                plainStream.write(buffer);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return Image.createImage(plainStream.toByteArray(), 0, plainStream.toByteArray().length);
    }

    private static byte[] shiftBytes(byte[] bytes, int length, byte opType, byte opValue) {
        int i = 0;
        while (i < length) {
            // Type 0 subtracts opValue and type 1 adds it, modulo 256; for example, type 0 with
            // value 2 turns 10 into 8. Any other type leaves the bytes unchanged.
            switch (opType) {
                case 0:
                    bytes[i] = (byte)(bytes[i] - opValue);
                    break;
                case 1:
                    bytes[i] = (byte)(bytes[i] + opValue);
                    break;
            }

            ++i;
        }

        return bytes;
    }

    private static void chainXor(byte[] data, byte initKey) {
        // Walking from the end means data[i-1] still holds its original value when it is used.
        // Example: [5,3,6] with key 3 becomes [6,6,5].
        for (int i = data.length - 1; i > 0; --i) {
            data[i] ^= data[i - 1];
        }

        if (data.length > 0)
            data[0] ^= initKey;
    }

    private byte[] loadImageData() {
        InputStream stream = CalraRel.getResourceAsStream(this.getClass(), "/wap_3xpp.com", "f");
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[6225];

        int readBytes;
        try {
            while ((readBytes = stream.read(buffer)) != -1)
                outStream.write(buffer, 0, readBytes);

            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        byte[] result = outStream.toByteArray();
        // The key is the low 8 bits of the total length, so a 300-byte resource uses 44.
        chainXor(result, (byte) result.length);
        return result;
    }

    protected final void paint(Graphics g) {
        SplashCanvas2 self = this;
        // The off-screen image is allocated on every repaint, and the resource is read and decoded
        // twice on every repaint.
        Image offScreen = Image.createImage(self.width, self.height);
        Graphics buffer = offScreen.getGraphics();

        // 背景
        buffer.setColor(204, 0, 255);
        buffer.fillRect(0, 0, self.width, self.height);

        // 图标
        buffer.drawImage(self.loadImage(), self.width / 2,
            self.height / 2 - self.loadImage().getHeight() / 2,
            Graphics.HCENTER | Graphics.TOP);

        // 文字
        buffer.setColor(0x000000);
        // Drawing the text in black, then in white one pixel right and one up, gives a shadow
        // effect.
        buffer.drawString("http://wap.portal.example", self.width / 2, 20, Graphics.HCENTER | Graphics.TOP);
        buffer.setColor(0xffffff);
        buffer.drawString("http://wap.portal.example", self.width / 2 + 1, 20 - 1, Graphics.HCENTER | Graphics.TOP);

        g.drawImage(offScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    static {
        CalraRel.classLoaded("f");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("f");
    }

    /**
     * Key events go to CalraRel; this canvas's own __key handlers are empty.
     */
    public void keyPressed(int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int keyCode) {
    }

    public void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int keyCode) {
    }

    public static void staticSuperCleaningRoutine() {
    }
}
