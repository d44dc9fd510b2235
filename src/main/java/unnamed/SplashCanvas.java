/*
 * Full-screen splash canvas showing an image unpacked from a bundled resource over a solid
 * background, with one line of text near the top. loadResource reads the whole resource and
 * reverses a byte chain seeded by its length. loadImage then parses a header and length-prefixed
 * blocks, adjusts each block's bytes, and joins them into image data. paint composes everything in
 * an offscreen buffer before copying it to the screen. Key events are forwarded to CalraRel's
 * global handlers.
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

public final class SplashCanvas extends Canvas implements PublicKeys {
    private int width;
    private int height;

    /**
     * Screen size is read after switching to full-screen mode, so paint covers the whole display.
     */
    public SplashCanvas( FakeMIDlet midlet ) {
        this.setFullScreenMode( true );
        this.width = this.getWidth();
        this.height = this.getHeight();

        FakeDisplay.getDisplay(midlet).setCurrent( this );
    }

    // undoes the running XOR the resource was stored with
    private static void unscramble(byte[] data, byte offset) {
        // Runs backward so each byte is XORed with its predecessor's stored value: [0x03, 0x05,
        // 0x06] with offset 3 becomes [0x00, 0x06, 0x03].
        for(int i = data.length - 1; i > 0; i--) {
            data[i] = (byte) (data[i] ^ data[i - 1]);
        }
        if ( data.length > 0 )
            data[0] = (byte) (data[0] ^ offset);
    }

    private byte[] loadResource() {
        Class cls;
        InputStream is = CalraRel.getResourceAsStream(cls = this.getClass(), "/wap_3xpp.com", "cv");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[6225];
        int bytes;
        try {
            while ((bytes = is.read(buffer)) != -1) baos.write(buffer, 0, bytes);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = baos.toByteArray();
        // The seed is the length truncated to a byte; a 300-byte resource uses 300 & 0xff = 44.
        unscramble(data, (byte) data.length);
        return data;
    }

    /**
     * Mode 0 subtracts value from each byte, mode 1 adds it, and any other mode leaves bytes
     * unchanged; arithmetic wraps modulo 256.
     */
    private static byte[] applyOffset(byte[] data, int length,
            byte mode, byte value) {
        for (int i = 0; i < length; i++)
            switch (mode) {
            case 0:
                data[i] = (byte) (data[i] - value);
                break;
            case 1:
                data[i] = (byte) (data[i] + value);
                break;
                default:
            }
        return data;
    }
    
    private Image loadImage() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream( 6225 );
        try {
            ByteArrayInputStream bais =
                    new ByteArrayInputStream( this.loadResource() );
            DataInputStream dis = new DataInputStream( bais );
            // Header: a block count, then the mode and value bytes that apply to every block.
            int blocks = dis.readInt();
            byte mode = dis.readByte();
            byte value = dis.readByte();
            for ( int i = 0; i < blocks; i++ ) {
                // Each block is an int length followed by that many bytes, appended after
                // adjustment.
                int blocklen = dis.readInt();
                byte[] block = new byte[blocklen];
                dis.read( block );
                baos.write( applyOffset( block, blocklen, mode, value ) );
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If reading fails midway, the blocks decoded so far are still passed to createImage.
        return Image.createImage(baos.toByteArray(), 0, baos.toByteArray().length);
    }

    protected final void paint(Graphics g) {
        Graphics bg;
        // Drawing into a fresh screen-sized image first means the display receives the finished
        // frame in one drawImage call.
        Image buffer = Image.createImage(this.width, this.height);
        (bg = buffer.getGraphics()).setColor(0xcc, 0x00, 0xff);
        bg.fillRect(0, 0, this.width, this.height);
        bg.drawImage(this.loadImage(), this.width / 2, this.height / 2 - this.loadImage().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        bg.setColor(0x000000);
        // The same text is drawn black, then white one pixel right and up, for a shadowed look.
        bg.drawString("http://mobile.example", this.width / 2, 20, Graphics.TOP | Graphics.HCENTER);
        bg.setColor(0xffffff);
        bg.drawString("http://mobile.example", this.width / 2 + 1, 20 - 1, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    static {
      CalraRel.classLoaded("cv");
    }
    public static void staticClinitSuperClone() {
      CalraRel.classLoaded("cv");
    }
    /**
     * Key callbacks go through CalraRel's global handlers; the empty double-underscore variants
     * receive nothing here.
     */
    public void keyRepeated(int keyCode) {
      calrarel.CalraRel.globalKeyRepeated(this, keyCode);
    }
    public void __keyRepeated(int keyCode) {
    }
    public void keyReleased(int keyCode) {
      calrarel.CalraRel.globalKeyReleased(this, keyCode);
    }
    public void __keyReleased(int keyCode) {
    }
    public void keyPressed(int keyCode) {
      calrarel.CalraRel.globalKeyPressed(this, keyCode);
    }
    public void __keyPressed(int keyCode) {
    }
    public static void staticSuperCleaningRoutine() {
    }
}
