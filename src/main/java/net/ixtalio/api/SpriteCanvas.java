/*
 * Full-screen MIDP canvas that game screens extend: subclasses draw in renderFrame and receive
 * input through the onKey and onPointer hooks. Static settings, which readAppProperties can set
 * from the application descriptor, control double buffering, landscape handling and softkey
 * swapping. When landscape is not allowed and the screen is wider than tall, paint shows a
 * rotation warning instead of the frame. While it shows, key presses and releases and pointer
 * presses and releases are ignored. Keys and taps on the bottom strip are mapped to a softkey
 * number: 1 left, 2 right, 3 clear, 4 back, 0 none.
 */
package net.ixtalio.api;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class SpriteCanvas extends Canvas {
	
	public static boolean flipSoftkeys=false;

	public static boolean repeatActions=true;

	public static boolean allowPortrait=true;
	
	public static boolean allowLandscape=false;
	
	/**
	 * Read in the constructor, so it must be set before a canvas is created for the back buffer to
	 * exist.
	 */
	public static boolean doubleBuffered=false;

	// define standard keys
	public static final int leftSoftkeyCodes[]={-6,-21,-202,21};
	public static final int rightSoftkeyCodes[]={-7,-22,-203,22};
	public static final int clearKeyCodes[]={-11};
	public static final int backKeyCodes[]={-8,-204};

	// track lifecycle of the screen
	public boolean painted=false;
	public boolean shown=false;
	private boolean showingRotationWarning=false;
	
	public int pointerX;
	public int pointerY;
	
	public static int screenWidth=0;
	public static int screenHeight=0;
	
	/**
	 * Static, so every canvas shares one buffer sized to the stored screen size.
	 */
	private static Image backBuffer=null;

	/**
	 * Records the screen size here; paint updates it later if the canvas reports a greater height.
	 */
	public SpriteCanvas()
	{
		super();
		setFullScreenMode(true);
		SpriteCanvas.screenWidth=getWidth();
		SpriteCanvas.screenHeight=getHeight();
		if(doubleBuffered)
		{
			createBackBuffer();
		}
	}
	
	/**
	 * onShow fires only on the change from hidden to shown, not on repeated notifications.
	 */
	public final void showNotify()
	{
		if(!shown)
		{
			onShow();
		}
		shown=true;
	}
	
	public final void hideNotify()
	{
		shown=false;
		onHide();
	}
	
	/**
	 * A new image is created only when there is none or its size differs from the stored screen
	 * size.
	 */
	private final void createBackBuffer()
	{
		if(backBuffer==null)
		{
			backBuffer=Image.createImage(screenWidth,screenHeight);
		} else {
			if( (backBuffer.getWidth()!=screenWidth) || (backBuffer.getHeight()!=screenHeight) )
			{
				backBuffer=Image.createImage(screenWidth,screenHeight);
			}
		}
	}
	
	public final void paint(Graphics g)
	{
		// Only a growth in height triggers the update. For example, 240x300 becoming 240x320
		// updates the size, while a shrink or a change in width alone does not.
		if(getHeight()>screenHeight)
		{
			SpriteCanvas.screenWidth=getWidth();
			SpriteCanvas.screenHeight=getHeight();			
			if(doubleBuffered) createBackBuffer();
		}
		
		if((!allowLandscape)&&(getWidth()>getHeight()))
		{
			showingRotationWarning=true;
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			Font f=Font.getFont(0,0,Font.SIZE_SMALL);
			g.setFont(f);
			g.drawString("Return handset to portrait mode to continue.", (getWidth()-f.stringWidth("Return handset to portrait mode to continue."))/2, (getHeight()-f.getHeight())/2, Graphics.LEFT | Graphics.TOP);
		} else {
			if(doubleBuffered&&(backBuffer!=null))
			{
				showingRotationWarning=false;
				// The frame is drawn into the buffer first and then copied to the screen in one
				// draw.
				renderFrame(backBuffer.getGraphics(),screenWidth,screenHeight);
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				showingRotationWarning=false;
				renderFrame(g,screenWidth,screenHeight);
			}
		}
		painted=true;

	}

	public void onShow()
	{
		// override me
	}
	
	public void onHide()
	{
		// override me
	}

	public abstract void renderFrame(Graphics g,int screenWidth,int screenHeight);
	
	public void onKeyDown(int keyCode)
	{
		// override 
	}
	
	public void onKeyAction(int keyCode,int gameAction,int softkey)
	{
		// override 
	}

	public void onKeyRelease(int keyCode,int gameAction,int softkey)
	{
		// override 
	}

	public void onPointerDown(int x,int y)
	{
		// override 
	}

	public void onPointerUp(int x,int y)
	{
		// override 
	}

	public void onPointerDrag(int x,int y,int dx,int dy)
	{
		// override 
	}

	/**
	 * A tap in the bottom 20 pixels acts as a softkey. On a 240-wide screen, x=100 gives 1, while
	 * x=0 or x=120 gives 2. The press position is kept for drag deltas.
	 */
	public final void pointerPressed(int x,int y)
	{
		if(showingRotationWarning) return;
		
		pointerX=x;
		pointerY=y;

		if(y>screenHeight-20)
		{
			if((x>0)&&(x<screenWidth>>1))
			{
				onKeyAction(0,0,1);			
			} else {
				onKeyAction(0,0,2);
			}
		} else {
			onPointerDown(x, y);
		}
	}
	
	public final void pointerReleased(int x,int y)
	{
		if(showingRotationWarning) return;
		
		if(y>screenHeight-20)
		{
			if((x>0)&&(x<screenWidth>>1))
			{
				onKeyRelease(0,0,1);			
			} else {
				onKeyRelease(0,0,2);
			}
		} else {
			onPointerUp(x, y);
		}		
	}
	
	public final void pointerDragged(int x,int y)
	{
		// The deltas are measured from the press point, not from the last drag event, and this
		// call is not blocked by the rotation warning.
		onPointerDrag(x, y, (x-pointerX), (y-pointerY));
	}
	
	public final void keyPressed(int keyCode)
	{
		if(showingRotationWarning) return;
		
		dispatchKey(keyCode,true);
	}
	
	public final void keyReleased(int keyCode)
	{
		if(showingRotationWarning) return;
		
		dispatchKey(keyCode,false);
	}

	/**
	 * Takes the game action from the device (0 if that throws), then forces keys 2, 4, 6, 8 and 5
	 * to up, left, right, down and fire. The softkey is worked out only for non-directional
	 * actions, and later lists override earlier ones. Example: keyCode -6 gives softkey 1, or 2
	 * when flipSoftkeys is set.
	 */
	private final void dispatchKey(int keyCode,boolean press)
	{
		int gameAction=0;
		int softkey=0;

		try
		{
			gameAction=getGameAction(keyCode);
		} catch (Exception e) {};
				
		switch(keyCode)
		{
		case Canvas.KEY_NUM2:
			gameAction=Canvas.UP;
			break;
		case Canvas.KEY_NUM4:
			gameAction=Canvas.LEFT;
			break;
		case Canvas.KEY_NUM6:
			gameAction=Canvas.RIGHT;
			break;
		case Canvas.KEY_NUM8:
			gameAction=Canvas.DOWN;
			break;
		case Canvas.KEY_NUM5:
			gameAction=Canvas.FIRE;
			break;
		}
		
		if((gameAction!=Canvas.UP)&&(gameAction!=Canvas.DOWN)&&(gameAction!=Canvas.LEFT)&&(gameAction!=Canvas.RIGHT))
		{
			for(int i=0;i<clearKeyCodes.length;i++)
			{
				if(keyCode==clearKeyCodes[i])
				{
					softkey=3;
				}
			}

			for(int i=0;i<backKeyCodes.length;i++)
			{
				if(keyCode==backKeyCodes[i])
				{
					softkey=4;
				}
			}

			for(int i=0;i<leftSoftkeyCodes.length;i++)
			{
				if(keyCode==leftSoftkeyCodes[i])
				{
					softkey=(flipSoftkeys) ? 2 : 1;
				}
			}
			for(int i=0;i<rightSoftkeyCodes.length;i++)
			{
				if(keyCode==rightSoftkeyCodes[i])
				{
					softkey=(flipSoftkeys) ? 1 : 2;
				}
			}
		}
		
		
		if(press)
		{
			onKeyAction(keyCode,gameAction,softkey);
		} else {
			// With repeatActions off, releases always report softkey 0.
			if(!repeatActions) softkey=0;
			onKeyRelease(keyCode,gameAction,softkey);
		}
	}
	
	/**
	 * Prints a warning and returns null if the image cannot be loaded.
	 */
	public static final Image loadImage(String resourceName)
	{
		try
		{
			return Image.createImage(resourceName);
		} catch (Exception e) {
			System.out.println("WARNING: Unable to load image: "+resourceName);
		}
		return null;
	}
	
	/**
	 * Draws the label 5 px from the left edge, with its top 3 px plus the font height above the
	 * bottom of the stored screen height.
	 */
	public static final void drawLeftSoftkey(Graphics g,String label,net.ixtalio.api.TextFont font)
	{
		font.drawString(g, label, 5, screenHeight-font.getHeight()-3);	
	}

	public static final void drawRightSoftkey(Graphics g,String label,net.ixtalio.api.TextFont font)
	{
		// Right-aligns the label so it ends 5 px from the stored screen width.
		font.drawString(g, label, screenWidth-5-font.stringWidth(label), screenHeight-font.getHeight()-3);	
	}
	
	/**
	 * Reads available Sprite framework settings from application descriptor.
	 */
	public static void readAppProperties(MIDlet midlet)
	{
		// parse softkey settings
		try
		{			
			// A setting is switched on only by the value "true" (case and surrounding spaces
			// ignored); any other value leaves the setting as it was, so these properties never
			// turn a setting off.
			String val="";
			
			val=midlet.getAppProperty("Sprite-Flip-Softkeys");
			if(val!=null){
				if(val.toLowerCase().trim().equals("true"))
				{
					SpriteCanvas.flipSoftkeys=true;
				}
			}
			
			val=midlet.getAppProperty("Sprite-Allow-Landscape");
			if(val!=null){
				if(val.toLowerCase().trim().equals("true"))
				{
					SpriteCanvas.allowLandscape=true;
				}
			}

			val=midlet.getAppProperty("Sprite-Use-Double-Buffer");
			if(val!=null){
				if(val.toLowerCase().trim().equals("true"))
				{
					SpriteCanvas.doubleBuffered=true;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
}
