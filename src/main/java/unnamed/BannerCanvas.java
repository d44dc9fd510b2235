/*
 * Shows a full-screen banner: a picture rebuilt from a bundled resource, centred on a solid
 * background with a caption drawn on top. readEncodedData loads the resource and undoes a chained
 * XOR, buildImage splits the result into blocks whose bytes are shifted back by a key, and paint
 * composes everything into a fresh offscreen image on each call. Key events are handed to
 * CalraRel, with empty __ hooks beside each handler.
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

public final class BannerCanvas extends Canvas
    implements PublicKeys
{
    
    //
    // Static initializer: registers the class with CalraRel
    //
    static
    {
        CalraRel.classLoaded("bn");
    }
    
    
    //
    // Fields declarations
    //
    private int width, height;
    
	public BannerCanvas(FakeMIDlet midlet) {
		// Full-screen mode is set before reading the size, so width and height cover the whole
		// screen; the canvas then makes itself the current displayable.
		setFullScreenMode(true);
		width  = getWidth();
        height = getHeight();
		
		FakeDisplay.getDisplay(midlet).setCurrent(this);
	 
	}
	
    /**
     * Walks backwards so each byte is XORed with its neighbour's still unchanged value, then XORs
     * the first byte with startMask; for {1,2,3} and mask 3 this gives {2,3,1}.
     */
    private static void xorChain(byte[] b, byte startMask) {
        for (int i = b.length - 1; i > 0; i--) {
            b[i] = (byte) (b[i] ^ b[i - 1]);
        }
        if (b.length > 0) {
            b[0] = (byte) (b[0] ^ startMask);
        }
    }
    
    private byte[] readEncodedData() {
		InputStream in = CalraRel.getResourceAsStream(getClass(), "/wap_3xpp.com", "bn");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[6225];
		try {
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        byte[] b = out.toByteArray();
        // The mask is the data length cut to its low 8 bits, so 300 bytes give 44.
        xorChain(b, (byte)b.length);
        return b;
	}

	private static byte[] shiftBytes(byte[] data, int index, byte mode, byte key) {
        for (int i = 0; i < index; i++) {
            switch (mode) {
                case 0:
                    data[i] -= key;
                    break;
                case 1:
                    data[i] += key;
                    break;
                default:
                    break;
            }
        }
        return data;
    }
    
	private Image buildImage() {
		ByteArrayOutputStream bin = new ByteArrayOutputStream(6225);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(readEncodedData());
			DataInputStream din = new DataInputStream(bais);
            
            //\u0412\u044b\u0447\u0438\u0442\u044b\u0432\u0430\u0435\u043c \u0438\u0437\u043c\u0435\u043d\u0451\u043d\u043d\u044b\u0435 \u043a\u043e\u0434\u044b
            int index = din.readInt();
            // After decoding, the stream holds an int block count, a mode byte and a key byte;
            // each block is then an int length followed by that many bytes.
            byte mode = din.readByte();
            byte key  = din.readByte();
            
            //\u041f\u043e\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u043d\u043e \u0434\u0435\u043a\u043e\u0434\u0438\u0440\u0443\u0435\u043c \u043a\u0430\u0436\u0434\u044b\u0439 \u0431\u043b\u043e\u043a
            for (int i = 0; i < index; i++) {
                int bSize = din.readInt();
				byte[] data = new byte[bSize];
                din.read(data);

                // Mode 0 subtracts the key from every byte and mode 1 adds it, while any other
                // mode leaves the bytes as they are; the array is changed in place and returned.
                byte[] temp = shiftBytes(data, bSize, mode, key);                
                bin.write(temp);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        // If reading fails partway, whatever blocks were already collected are still passed to
        // createImage.
        return Image.createImage(bin.toByteArray(), 0, bin.toByteArray().length);
	}
	
	protected final void paint(Graphics g) {
		
		Image buffer = Image.createImage(width, height);
		Graphics gr = buffer.getGraphics();
		
		gr.setColor(204, 0, 255);
		gr.fillRect(0, 0, width, height);
		// Drawing at half the height minus half the image height with a TOP anchor centres the
		// picture vertically, e.g. height 320 and image height 100 give y 110.
		gr.drawImage(buildImage(), width / 2, height / 2 - buildImage().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
		gr.setColor(0x000000);
		// The caption is drawn in black, then in white one pixel right and one up, giving a drop
		// shadow.
		gr.drawString("http://wap.banner.example", width / 2    , 20, Graphics.TOP | Graphics.HCENTER);
		gr.setColor(0xffffff);
		gr.drawString("http://wap.banner.example", width / 2 + 1, 19, Graphics.TOP | Graphics.HCENTER);
		
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("bn");
  }
    
  //\u041d\u0438\u0436\u0435 \u2014 \u043f\u043e\u043c\u0435\u043d\u044f\u0442\u044c \u0441\u043b\u0435\u0434\u0443\u0435\u0442 \u0415\u0421\u041b\u0418 \u0437\u043d\u0430\u0435\u0448\u044c \u0447\u0442\u043e \u0434\u0435\u043b\u0430\u0435\u0448\u044c
  public void keyPressed(int i)
  {
    // Keys go to CalraRel; the empty __ methods are the hooks it may call.
    CalraRel.globalKeyPressed(this, i);
  }

  public void __keyPressed(int j)
  {
  }

  public void keyRepeated(int i)
  {
    CalraRel.globalKeyRepeated(this, i);
  }

  public void __keyRepeated(int j)
  {
  }

  public void keyReleased(int i)
  {
    CalraRel.globalKeyReleased(this, i);
  }

  public void __keyReleased(int j)
  {
  }

  public static void staticSuperCleaningRoutine()
  {
  }
    
}
