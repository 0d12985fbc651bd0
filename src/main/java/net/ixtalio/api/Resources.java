package net.ixtalio.api;

import javax.microedition.lcdui.Image;

/**
 * Shared images that load themselves.
 */
public class Resources {

	/** Half-transparent black tile laid over a screen behind a menu. */
	public static Image menuShadeTile=SpriteCanvas.loadImage("/menu_shade.png");
	
}
