/*
 * A full-screen splash canvas that registers itself with the FakeDisplay of the given midlet. Each
 * paint rebuilds an image from a bundled resource and draws it centred on a solid background with
 * a shadowed caption. The resource is read whole, passed through chainXor with its own length as
 * seed, then split into length-prefixed chunks, each adjusted by shiftBytes and concatenated into
 * data for Image.createImage. Key events are forwarded to CalraRel's global handlers.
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

public final class SplashCanvas3 extends Canvas implements PublicKeys
{
	private int screenWidth;
	private int screenHeight;

	public SplashCanvas3(FakeMIDlet midlet)
	{
		this.setFullScreenMode(true);
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();

		FakeDisplay.getDisplay(midlet).setCurrent(this);
	}
	
	// Undoes a chained XOR: each byte is XORed with its predecessor, the first with initVal
	private static void chainXor(byte [] data, byte initVal)
	{
		// Walks backward so each byte is XORed with its predecessor before that predecessor
		// changes; for example, bytes 5,6 with seed 3 become 6,3.
		for(int i = data.length - 1; i > 0; i--)
			data[i] = (byte) (data[i] ^ data[i - 1]);
		
		if(data.length > 0) 
			data[0] = (byte) (data[0] ^ initVal);
	}
	
	private byte[] loadResource()
	{
		InputStream in = CalraRel.getResourceAsStream(getClass(),"/wap_3xpp.com", "fl");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Copies in blocks of up to 6225 bytes; if reading fails partway, the bytes already read
		// are still processed.
		byte [] imgBuff = new byte[6225];
		try 
		{
		    
		    for(int count = 0; (count = in.read(imgBuff)) != -1;)
		    	bout.write(imgBuff, 0, count);
		    
		    in.close();
		} 
		catch(IOException e) 
		{
		    e.printStackTrace();	    
		}

		byte [] buff = bout.toByteArray();
		// The seed is the low byte of the total length, so the result depends on reading the whole
		// resource.
		chainXor(buff, (byte) buff.length);
		
		return buff;
	}
	
	/**
	 * Works in place on the first count bytes: mode 0 subtracts shiftValue and mode 1 adds it,
	 * wrapping modulo 256, while any other mode leaves the bytes unchanged.
	 */
	private static byte [] shiftBytes(byte [] buff, int count, byte mode, byte shiftValue)
	{
		for(int i = 0; i < count; i++)
	    {
	    	switch(mode)
	    	{
	    		case 0:
	    			buff[i] = (byte) (buff[i] - shiftValue);
	    			break;
	    		
	    		case 1:
	    			buff[i] = (byte) (buff[i] + shiftValue);
	    			break;
	    	}
	    }

		return buff;
	}
	
	// Resource layout: chunk count, shift mode, shift value, then length-prefixed chunks
	private Image buildImage()
	{
	
		ByteArrayOutputStream out = new ByteArrayOutputStream(6225);
	    	
		try
		{
		    ByteArrayInputStream bin = new ByteArrayInputStream(loadResource());
		    DataInputStream data = new DataInputStream(bin);
		    
		    // Header: a 4-byte big-endian chunk count, a mode byte and a shift byte, followed by
		    // chunks that each start with their own 4-byte length.
		    int count = data.readInt();
		    byte mode = data.readByte();
		    byte shiftValue = data.readByte();
		    
		    for(int i = 0; i < count; i++) {
		    	int len = data.readInt();
		    	byte [] buff = new byte[len];
		    	data.read(buff);
		    	out.write(shiftBytes(buff, len, mode, shiftValue));
		    }
		    
		} catch(IOException e) 
		{
			// After a read error, the chunks gathered so far are still handed to createImage.
			e.printStackTrace();
		}
		
		return Image.createImage(out.toByteArray(), 0, out.toByteArray().length);
	}
	
	protected final void paint(Graphics g)
	{
		// Draws on an off-screen image the size of the canvas and copies it to g in one step.
		// buildImage runs twice per paint, once for drawing and once for the height.
		Image imgBuffer = Image.createImage(this.screenWidth, this.screenHeight);
		Graphics gc = imgBuffer.getGraphics();

		gc.setColor(0xCC, 0x00, 0xFF);
		gc.fillRect(0, 0, this.screenWidth, this.screenHeight);

		gc.drawImage(buildImage(), this.screenWidth / 2, this.screenHeight / 2 - this.buildImage().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);

		gc.setColor(0x00, 0x00, 0x00);
		// The caption is drawn black, then white one pixel right and up, so the black copy shows
		// as a shadow.
		gc.drawString("http://portal.example", this.screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);

		gc.setColor(0xFF, 0xFF, 0xFF);
		gc.drawString("http://portal.example", this.screenWidth / 2 + 1, 19, Graphics.TOP | Graphics.HCENTER);

		g.drawImage(imgBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("fl");
	}
	
	public final void __keyPressed(int keyCode)
	{
		
	}

	public final void keyPressed(int keyCode){
		// Key input goes through CalraRel's global handler; the __ variants do nothing.
		CalraRel.globalKeyPressed(this, keyCode);
	}


	public final void __keyRepeated(int keyCode)
	{
		
	}

	public final void keyRepeated(int keyCode){
		CalraRel.globalKeyRepeated(this, keyCode);
	}


	public final void __keyReleased(int keyCode)
	{

	}

	public final void keyReleased(int keyCode){
		CalraRel.globalKeyReleased(this, keyCode);
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	static{
		CalraRel.classLoaded("fl");
	}
}
