package net.ixtalio.api;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the dark box that dialogs write their white text over.
 */
public class DialogBox {

	public static void draw(Graphics g,int x,int y,int width,int height,int anchor,Image last)
	{
		if((anchor&Graphics.HCENTER)!=0) x-=width>>1;
		if((anchor&Graphics.VCENTER)!=0) y-=height>>1;
		g.setColor(0x000000);
		g.fillRoundRect(x, y, width, height, 14, 14);
		g.setColor(0x666666);
		g.drawRoundRect(x, y, width-1, height-1, 14, 14);
	}
	
}
