/*
 * Runs a frame loop on its own thread and forwards paints, keys, pointer events and visibility
 * changes to the SpriteCanvas that setScreen last installed. Each frame feeds the held key to that
 * screen, steps the fade-in, repaints and then sleeps out the rest of frameMillis.
 */
package net.ixtalio.api;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas the MIDlet shows: it runs the frame loop and hands paints and input on to the current screen.
 */
public class AppCanvas extends Canvas implements Runnable {

	private SpriteCanvas screen=null;
	/**
	 * start sets it to the new thread and stop clears it; run ends once it no longer matches the
	 * current thread.
	 */
	private volatile Thread loop=null;
	/**
	 * Last key pressed, 0 after a release; run sends it to the screen on every frame while the key
	 * is held.
	 */
	private int keyDown=0;
	
	// covered while the next screen loads, then revealed over fadeInFrames frames
	private boolean fadeOut=false;
	private int fadeInFrames=0;
	private int fadeInLeft=0;
	
	private long frameMillis=50;

	public void initialise()
	{
		setFullScreenMode(true);
	}
	
	public void start()
	{
		loop=new Thread(this);
		loop.start();
	}
	
	public void stop()
	{
		loop=null;
	}
	
	public void run()
	{
		while(loop==Thread.currentThread())
		{
			long frameStart=System.currentTimeMillis();
			// Read once, so the null check and the call use the same screen even if setScreen runs
			// meanwhile.
			SpriteCanvas current=screen;
			if(current!=null)
			{
				current.onKeyDown(keyDown);
			}
			if(fadeInLeft>0) fadeInLeft--;
			repaint();
			serviceRepaints();
			// Sleeps only what is left of the frame, and at least 1 ms when the frame ran over.
			long wait=frameMillis-(System.currentTimeMillis()-frameStart);
			try
			{
				Thread.sleep(wait>0 ? wait : 1);
			} catch (InterruptedException e) {}
		}
	}
	
	public void setScreen(SpriteCanvas next,int fadeIn)
	{
		if(screen!=null) screen.hideNotify();
		next.showNotify();
		screen=next;
		fadeInFrames=fadeIn;
		fadeInLeft=fadeIn;
		fadeOut=false;
	}
	
	public void setFadeOut(boolean fadeOut)
	{
		this.fadeOut=fadeOut;
	}
	
	protected void paint(Graphics g)
	{
		SpriteCanvas current=screen;
		if(current!=null)
		{
			current.paint(g);
		}
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		// With fadeIn 4 on a 320-high screen, the loop's decrements give covers of 320*3/5=192,
		// then 128 and 64 rows from the top, then none.
		if(fadeOut||(current==null))
		{
			g.fillRect(0, 0, getWidth(), getHeight());
		} else if(fadeInLeft>0) {
			// uncover from the top, a step each frame
			g.fillRect(0, 0, getWidth(), getHeight()*fadeInLeft/(fadeInFrames+1));
		}
	}
	
	protected void showNotify()
	{
		if(screen!=null) screen.showNotify();
	}
	
	protected void hideNotify()
	{
		if(screen!=null) screen.hideNotify();
	}
	
	protected void keyPressed(int keyCode)
	{
		keyDown=keyCode;
		if(screen!=null) screen.keyPressed(keyCode);
	}
	
	protected void keyReleased(int keyCode)
	{
		keyDown=0;
		if(screen!=null) screen.keyReleased(keyCode);
	}
	
	protected void pointerPressed(int x,int y)
	{
		if(screen!=null) screen.pointerPressed(x, y);
	}
	
	protected void pointerReleased(int x,int y)
	{
		if(screen!=null) screen.pointerReleased(x, y);
	}
	
	protected void pointerDragged(int x,int y)
	{
		if(screen!=null) screen.pointerDragged(x, y);
	}
	
}
