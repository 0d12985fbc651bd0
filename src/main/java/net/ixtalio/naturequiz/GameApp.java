/*
 * Holds the quiz's app-wide state as static fields: sound and display settings, the shared fonts
 * and images, the sound manager, and a queue of timed on-screen messages. load builds the fonts,
 * sound and images, and sets loaded only once every image has been read; renderFrame checks that
 * flag before drawing. Messages are added by showMessage, pruned by removeExpiredMessages and
 * painted by drawMessages, so pruning before painting keeps stale ones off screen.
 */
package net.ixtalio.naturequiz;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import net.ixtalio.api.BasicSoundManager;
import net.ixtalio.api.ExpiringMessage;
import net.ixtalio.api.SpriteCanvas;
import net.ixtalio.api.TextFont;

public class GameApp
{
	public static String version = "1.0.0";
	public static boolean soundEnabled = true;
	public static int soundVolume = 50;
	public static boolean countdownEnabled = false;
	public static boolean showAnswers = true;
	public static final String[] soundFiles = new String[] { "applause", "incorrect", "joker", "whistle_end_lose", "whistle_end_win", "whistle_start" };
	public static boolean soundAvailable = false;
	public static BasicSoundManager soundPlayer = null;
	public static boolean volumeEnabled = true;

	public static boolean ready = false;
	public static TextFont menuFont, highlightFont, bodyFont;
	public static Image background, menuBar, scrollbarOn, scrollbarOff, quizTitle;

	public static boolean loaded = false;

	private static Random random = new Random();

	public GameApp() {
	}

	public static void load() {
		// After a full load this returns at once. If an image failed earlier, loaded is still
		// false and the next call tries again, while the null check on soundPlayer keeps the sound
		// manager from being built twice.
		if (loaded) return;
		menuFont = new TextFont("/fonts/komik_thin_white_16pt");
		highlightFont = new TextFont("/fonts/komik_thin_black_16pt");
		bodyFont = new TextFont("/fonts/komik_thin_white");
		// A sound failure is only logged, so the game still runs without audio.
		try {
			if (soundPlayer == null) {
				soundPlayer = new BasicSoundManager();
				if (volumeEnabled)
					soundPlayer.enableVolume();
				soundPlayer.setSoundNames(soundFiles);
				soundPlayer.loadSounds();
				soundPlayer.start();
			}
		} catch (Exception e) {
			System.out.println("WARNING: Unable to load sounds: " + e.toString());
		}
		try {
			background = SpriteCanvas.loadImage("/bg.jpg");
			quizTitle = SpriteCanvas.loadImage("/quiz_title.png");
			menuBar = SpriteCanvas.loadImage("/menu_bar.png");
			scrollbarOn = SpriteCanvas.loadImage("/scrollbar_on.png");
			scrollbarOff = SpriteCanvas.loadImage("/scrollbar_off.png");
			// Set last, so it is true only if all five images loaded; any image exception leaves
			// it false and is swallowed.
			loaded = true;
		} catch (Exception e) {
		}
	}

	// messages
	public static Vector messages = null;
	public static void showMessage(String message) {
		if (messages == null) messages = new Vector();
		// Each message expires 3000 ms after it is created.
		messages.addElement(new ExpiringMessage(message, 3000L));
	}
	public static void removeExpiredMessages() {
		if (messages != null) {
			for (int i = 0 ; i < messages.size() ; i++) {
				if (((ExpiringMessage)messages.elementAt(i)).isExpired()) {
					messages.removeElementAt(i);
					// Steps back so the element shifted into slot i by the removal is also
					// checked.
					--i;
				}
			}
		}
	}
	public static void drawMessages(Graphics g) {
		if (messages != null) {
			for (int i = 0 ; i < messages.size() ; i++) {
				drawMessage(g, (ExpiringMessage)messages.elementAt(i));
			}
		}
	}
	public static void drawMessage(Graphics g, ExpiringMessage message) {
		if (menuFont == null) return;
		int width = SpriteCanvas.screenWidth - 50;
		int padding = 6;
		String[] lines = bodyFont.wrapText(message.getMessage(), width - (padding * 2));
		// Example: with screenWidth 240 the box is 190 wide and text wraps at 178; two lines of a
		// 14-pixel font give a height of 28+12+3 = 43, so the box sits 73 pixels above the bottom
		// edge.
		int height = bodyFont.getHeight() * lines.length + (padding * 2) + 3;
		int x = 25;
		int y = SpriteCanvas.screenHeight - height - 30;
		g.setColor(0x000000);
		g.fillRoundRect(x, y, width, height, 14, 14);
		for (int i = 0 ; i < lines.length ; i++) {
			// Each line is centred on the full screen width rather than the box, starting 7 pixels
			// below the box top.
			bodyFont.drawString(g, lines[i], ((SpriteCanvas.screenWidth-bodyFont.stringWidth(lines[i]))/2), y + 7 + (i * bodyFont.getHeight()));
		}
	}

	public static void readVersion(MIDlet midlet)
	{
		try
		{
			String ver = midlet.getAppProperty("MIDlet-Version");
			// The default version string stays when the property is absent or the lookup throws.
			if (ver != null)
			{
				version = ver.trim();
			}
		}
		catch (Exception error) { }
	}

	public static void playSound(String soundName)
	{
		if (GameApp.soundAvailable && GameApp.soundEnabled)
		{
			if (soundPlayer != null)
			{
				// The current volume setting is applied before every enqueue, so a volume change
				// takes effect on the next sound.
				soundPlayer.setVolume(GameApp.soundVolume);
				soundPlayer.enqueue(soundName);
			}
		}
	}

	public static void stopSound()
	{
		if (soundPlayer != null)
		{
			soundPlayer.stopAll();
		}
	}

	public static boolean isAvailable()
	{
		return true;
	}
}
