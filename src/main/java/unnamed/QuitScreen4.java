/*
 * A closing screen that adds itself to the world's screen list when constructed and paints a
 * centred block of text lines over black. Soft key -6 makes a platform request and then destroys
 * the MIDlet; -7 destroys it directly. It consumes no queued messages.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class QuitScreen4 implements SymbolRenderer
{
	private String[] lines;

	public QuitScreen4()
	{
		String text;
		if((text = GameCanvas3.getSetting("quitNote")) != null)
		{
			// Splits the quitNote setting into 8-character lines; for example, 19 characters give
			// (19+7)/8 = 3 lines of 8, 8 and 3. An empty setting yields no lines.
			lines = new String[(text.length() + 7) / 8];

			for(int i = 0; i < lines.length; ++i)
			{
				if((i << 3) + 8 >= text.length())
				{
					lines[i] = text.substring(i << 3);
					break;
				}

				lines[i] = text.substring(i << 3, (i << 3) + 8);
			}
		}
		else
		{
			lines = new String[3];
			lines[0] = "访问手机游戏专业网站";
			lines[1] = "下载更多免费";
			lines[2] = "精彩游戏和实用程序";
		}

		GameCanvas3.world.screens.addElement(this);
	}

	public final int symbolAt(int symbol)
	{
		if(symbol == -6)
		{
			try
			{
				GameCanvas3.midlet.platformRequest("http://games.example/exit.jsp?ver=" + GameCanvas3.instance.getUserVersion(null));
				GameCanvas3.midlet.notifyDestroyed();
			}
			catch(Exception e)
			{
			}
		}
		else if(symbol == -7)
		{
			GameCanvas3.midlet.notifyDestroyed();
		}

		return -1000;
	}

	public final void paint(Graphics g)
	{
		g.setClip(0, 0, GameCanvas3.screenWidth, GameCanvas3.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas3.screenWidth, GameCanvas3.screenHeight);
		g.setColor(0xFFFFFF);
		// Starts half the block above centre; integer halving places a block with an odd number of
		// lines half a line low.
		int y = GameCanvas3.screenHeight / 2 - lines.length / 2 * GameCanvas3.fontHeight;

		for(int i = 0; i < lines.length; ++i)
		{
			g.drawString(lines[i], GameCanvas3.screenWidth / 2, y, 17);
			y += GameCanvas3.fontHeight;
		}

		GameCanvas3.drawCommandBar(g, "确定", "取消", false);
	}

	public final byte pickFrom(Vector msgQueue)
	{
		return 0;
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("fv");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
	
	static{
		CalraRel.classLoaded("fv");
	}
}
