/*
 * Draws strings from a one-row glyph image and measures and wraps them by the same fixed cell
 * width, so drawString, drawCentered and wrapText agree on layout.
 */
package net.ixtalio.api;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Bitmap font: one image holding the glyphs of characters 32 to 126 side by side, in cells of one width.
 */
public class TextFont {

	private static final int firstChar=32;
	private static final int charCount=95;

	private Image glyphs;
	private int charWidth=0;
	private int charHeight=0;

	public TextFont(String name)
	{
		glyphs=SpriteCanvas.loadImage(name+".png");
		if(glyphs!=null)
		{
			// Every cell is equal width, so a 570-pixel image gives 6-pixel cells.
			charWidth=glyphs.getWidth()/charCount;
			charHeight=glyphs.getHeight();
		}
	}
	
	public int getHeight()
	{
		return charHeight;
	}
	
	public int stringWidth(String s)
	{
		return s.length()*charWidth;
	}
	
	public void drawString(Graphics g,String s,int x,int y)
	{
		if(glyphs==null) return;
		for(int i=0;i<s.length();i++)
		{
			int c=s.charAt(i)-firstChar;
			// Space and codes outside the range draw nothing but still advance one cell.
			if((c>0)&&(c<charCount))
			{
				g.drawRegion(glyphs, c*charWidth, 0, charWidth, charHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x+=charWidth;
		}
	}
	
	public void drawCentered(Graphics g,String s,int width,int y)
	{
		drawString(g, s, (width-stringWidth(s))/2, y);
	}
	
	/**
	 * Breaks the text at '\n' and wraps each line at spaces to fit the width.
	 */
	public String[] wrapText(String text,int width)
	{
		Vector lines=new Vector();
		int start=0;
		// Using <= makes empty text, or text ending in '\n', give a trailing empty line.
		while(start<=text.length())
		{
			int end=text.indexOf('\n', start);
			if(end<0) end=text.length();
			String line=text.substring(start, end);
			while(stringWidth(line)>width)
			{
				// With width 40 and 8-pixel cells, this finds the last space at index 5 or before.
				int cut=line.lastIndexOf(' ', width/charWidth);
				// Failing that, the first space is used; with none, the word stays unbroken.
				if(cut<=0) cut=line.indexOf(' ');
				if(cut<=0) break;
				lines.addElement(line.substring(0, cut));
				line=line.substring(cut+1);
			}
			lines.addElement(line);
			start=end+1;
		}
		String[] result=new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
	
}
