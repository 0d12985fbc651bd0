/*
 * Draws the main menu and its modal dialogs, and turns key and touch input into menu navigation or
 * calls on the Quiz. Row 1 appears only when the quiz has a pending question, and row 6 only when
 * GmgSettings.gmgEnabled is set; rendering, arrow navigation and pointer hit-testing all skip the
 * same hidden rows so their indices line up. activateSelected opens a dialog by setting
 * dialogState, dialogKind and the box size; while a dialog is open, onKeyAction and onPointerDown
 * act on it instead of the menu. drawDialog stores the button positions each frame, and
 * onPointerDown tests taps against those stored positions.
 */
package net.ixtalio.naturequiz;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ixtalio.api.DialogBox;
import net.ixtalio.api.GmgSettings;
import net.ixtalio.api.SpriteCanvas;

public class MenuScreen extends SpriteCanvas
{
	/**
	 * Row height in pixels; the constructor raises it to 36 on screens taller than 320.
	 */
	private int itemHeight = 28;
	private int margin = 10;
	private int gap = 4;

	private int smallBoxWidth = 200;
	private int smallBoxHeight = 150;
	private int boxWidth = 200;
	private int boxHeight = 170;

	private Quiz quiz;

	public static Image separator;
	public static Image selectedBar;
	public static Image yesButton;
	public static Image noButton;
	public static Image yesNoSelected;

	public static Image roundButton;
	public static Image continuousButton;
	public static Image gameTypeSelected;

	public int selected = 0;

	/**
	 * dialogState is 0 when no dialog is shown, otherwise dialogOpening or dialogClosing;
	 * dialogKind picks which of the four dialog contents is drawn.
	 */
	private int dialogOpening = 1;
	private int dialogClosing = 2;
	private int dialogState = 0;
	private int dialogInfo = 0;
	private int dialogConfirm = 1;
	private int dialogGameType = 2;
	private int dialogError = 3;
	private int dialogKind = dialogInfo;
	private int dialogWidth = 0;
	private int dialogHeight = 0;
	/**
	 * stepCount and stepProgress drive a grow or shrink animation in drawDialog; the full box is
	 * drawn once stepProgress reaches stepCount.
	 */
	private int stepCount = 0;
	private int stepProgress = 0;
	private int buttonIndex = 0;
	/**
	 * Top-left corners of the two dialog buttons, written by drawDialog and read by onPointerDown.
	 */
	private int button1X = 0;
	private int button1Y = 0;
	private int button2X = 0;
	private int button2Y = 0;

	public MenuScreen(Quiz quiz)
	{
		this.quiz = quiz;
		if (SpriteCanvas.screenHeight > 320) this.itemHeight = 36;
	}

	public void loadImages()
	{
		separator = SpriteCanvas.loadImage("/menu_separator.png");
		selectedBar = SpriteCanvas.loadImage("/menu_selected.png");
		yesButton = loadImage("/yes_button.png");
		noButton = loadImage("/no_button.png");
		yesNoSelected = loadImage("/yes_no_selected.png");

		gameTypeSelected = loadImage("/game_type_selected.png");
		roundButton = loadImage("/round_button.png");
		continuousButton = loadImage("/continuous_button.png");
	}

	/**
	 * Each key press advances the dialog animation by one step; when a closing animation finishes,
	 * the dialog is cleared.
	 */
	public void onKeyDown(int key)
	{
		GameApp.removeExpiredMessages();
		if (stepProgress < stepCount)
		{
			++stepProgress;
			if (stepProgress == stepCount)
			{
				if (dialogState == dialogClosing)
				{
					dialogState = 0;
				}
			}
		}
	}

	public void renderFrame(Graphics g, int width, int height)
	{
		if (! GameApp.loaded) return;
		g.setColor(0x6DAD9F);
		g.fillRect(0, 0, width, height);
		// On a screen shorter than the background, the image is drawn from the top; otherwise it
		// is anchored to the bottom edge and the teal fill shows above it.
		if (height < GameApp.background.getHeight())
			g.drawImage(GameApp.background, 0, 0, Graphics.TOP | Graphics.LEFT);
		else g.drawImage(GameApp.background, 0, height - GameApp.background.getHeight(),
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(GameApp.quizTitle, 0, 0, Graphics.TOP | Graphics.LEFT);
		int top = GameApp.quizTitle.getHeight() + this.gap;
		// Offset that centres the menu font vertically in a row; for example, a 36-pixel row and a
		// 16-pixel font give 10.
		int textOffset = (this.itemHeight - GameApp.menuFont.getHeight()) >> 1;
		for (int i = 0 ; i < UiLabels.menuItems.length ; i++)
		{
			if (selected == i)
			{
				// The selection bar image is clipped to one row height, then the clip is restored
				// to the full screen.
				g.setClip(0, top, width, this.itemHeight);
				g.drawImage(selectedBar, 0, top, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, width, height);
			}
			// Hidden rows reach continue before top is advanced, so they take no vertical space
			// and later rows move up.
			if (i == 6)
			{
				if (! GmgSettings.gmgEnabled) continue;
				// Row 6 takes its label from GmgSettings rather than UiLabels.
				GameApp.menuFont.drawString(g, GmgSettings.gmgLabel, this.margin, top + textOffset);
			}
			else if ((i == 1) && (! quiz.hasPendingQuestion()))
			{
				continue;
			}
			else
			{
				GameApp.menuFont.drawString(g, UiLabels.menuItems[i], this.margin, top + textOffset);
			}
			if ((i > 0) && (i < UiLabels.menuItems.length))
			{
				g.drawImage(separator, (width - separator.getWidth()) >> 1, top, Graphics.TOP | Graphics.LEFT);
			}
			top += this.itemHeight;
		}

		g.drawImage(GameApp.menuBar, 0, height - GameApp.menuBar.getHeight(), Graphics.TOP | Graphics.LEFT);
		if (dialogState == 0)
		{
			SpriteCanvas.drawLeftSoftkey(g, UiLabels.labelSelect, GameApp.menuFont);
		}
		drawDialog(g, width, height);
		GameApp.drawMessages(g);
	}

	public void drawDialog(Graphics g, int width, int height)
	{
		if (dialogState > 0)
		{
			if (stepProgress < stepCount)
			{
				if (dialogState == dialogOpening)
				{
					// The box grows linearly: with a 200-pixel width and 5 steps, step 2 draws it
					// 80 wide, centred on the screen.
					DialogBox.draw(g, (width >> 1), (height >> 1),
						(stepProgress * (dialogWidth / stepCount)),
						(stepProgress * (dialogHeight / stepCount)),
						(Graphics.VCENTER | Graphics.HCENTER), null);
				}
				else if (dialogState == dialogClosing)
				{
					// Closing mirrors opening, shrinking by one step of width and height per key
					// press.
					DialogBox.draw(g, (width >> 1), (height >> 1),
						((stepCount - stepProgress) * (dialogWidth / stepCount)),
						((stepCount - stepProgress) * (dialogHeight / stepCount)),
						(Graphics.VCENTER | Graphics.HCENTER), null);
				}
			}
			else
			{
				DialogBox.draw(g, (width-dialogWidth) >> 1, (height-dialogHeight) >> 1, dialogWidth, dialogHeight,
					(Graphics.TOP | Graphics.LEFT), null);
				String text;
				String[] lines = null;
				if (dialogKind == dialogInfo)
				{
					text = UiLabels.aboutText;
					// Text wraps 16 pixels inside the box width, leaving 8 on each side.
					lines = GameApp.bodyFont.wrapText(text, dialogWidth - 16);
					drawRightSoftkey(g, UiLabels.labelOk, GameApp.menuFont);
				}
				else if (dialogKind == dialogError)
				{
					text = GmgSettings.connectionErrorText;
					lines = GameApp.bodyFont.wrapText(text, dialogWidth - 16);
					drawRightSoftkey(g, UiLabels.labelOk, GameApp.menuFont);
				}
				else if (dialogKind == dialogConfirm)
				{
					text = "Are you sure you want to start a new game?\n\nYour current game progress will be lost.";
					lines = GameApp.bodyFont.wrapText(text, dialogWidth - 16);
					// The text block is centred vertically, then raised 20 pixels to leave room
					// for the buttons below it.
					int lineTop = (height - (lines.length * GameApp.bodyFont.getHeight())) >> 1;
					lineTop -= 20;
					for (int i = 0 ; i < lines.length ; i++)
					{
						int x = (width - GameApp.bodyFont.stringWidth(lines[i])) >> 1;
						GameApp.bodyFont.drawString(g, lines[i], x, lineTop);
						lineTop += GameApp.bodyFont.getHeight();
					}
					lineTop += 20;
					// The two buttons, each as wide as yesButton, sit side by side 10 pixels apart
					// and are centred on the screen.
					int x = ((SpriteCanvas.screenWidth - (yesButton.getWidth() * 2) - 10) / 2);
					button1X = x;
					button1Y = lineTop;
					button2X = (x + yesButton.getWidth() + 10);
					button2Y = lineTop;
					if (buttonIndex == 0)
					{
						g.drawImage(yesNoSelected, x-5, lineTop-5,
							(Graphics.TOP | Graphics.LEFT));
					}
					// Each button image holds two 30-pixel frames stacked vertically, and the clip
					// shows just one. The highlighted button shows its top frame at lineTop;
					// otherwise the image is shifted up 30 so the lower frame shows.
					g.setClip(x, lineTop,
						yesButton.getWidth(), 30);
					if (buttonIndex == 0)
					{
						g.drawImage(yesButton, x, lineTop, (Graphics.TOP | Graphics.LEFT));
					}
					else
					{
						g.drawImage(yesButton, x, lineTop-30, (Graphics.TOP | Graphics.LEFT));
					}
					g.setClip(0, 0, width, height);
					if (buttonIndex == 1)
					{
						g.drawImage(yesNoSelected, x + yesButton.getWidth() + 10 - 5, lineTop-5,
							(Graphics.TOP | Graphics.LEFT));
					}
					g.setClip(x + yesButton.getWidth() + 10, lineTop,
						noButton.getWidth(), 30);
					if (buttonIndex == 1)
					{
						g.drawImage(noButton, x + yesButton.getWidth() + 10,lineTop, (Graphics.TOP | Graphics.LEFT));
					}
					else
					{
						g.drawImage(noButton, x + yesButton.getWidth() + 10,lineTop-30, (Graphics.TOP | Graphics.LEFT));
					}
					g.setClip(0, 0, width, height);
					drawRightSoftkey(g, UiLabels.labelNo, GameApp.menuFont);
					drawLeftSoftkey(g, UiLabels.labelYes, GameApp.menuFont);
				}
				else if (dialogKind == dialogGameType)
				{
					text = "Please select the type of game you would like to play below:";
					lines = GameApp.bodyFont.wrapText(text, dialogWidth - 16);
					int lineTop = GameApp.menuFont.getHeight();
					lineTop += 10;
					lineTop += (lines.length * GameApp.bodyFont.getHeight());
					lineTop += 20;
					// lineTop only measures the height of the title, text and button area;
					// lineTop2 then starts drawing so that block is centred vertically.
					int lineTop2 = (height - (lineTop + (this.continuousButton.getHeight()/2))) >> 1;
					String title = "Select Game Type";
					int x = (width - GameApp.menuFont.stringWidth(title)) >> 1;
					GameApp.menuFont.drawString(g, title, x, lineTop2);
					lineTop2 += (GameApp.menuFont.getHeight() + 10);
					for (int i = 0 ; i < lines.length ; i++)
					{
						x = (width - GameApp.bodyFont.stringWidth(lines[i])) >> 1;
						GameApp.bodyFont.drawString(g, lines[i], x, lineTop2);
						lineTop2 += GameApp.bodyFont.getHeight();
					}
					lineTop2 += 20;
					x = ((SpriteCanvas.screenWidth - (this.roundButton.getWidth() * 2) - 10) / 2);

					button1X = x;
					button1Y = lineTop2;
					button2X = x + this.roundButton.getWidth() + 10;
					button2Y = lineTop2;

					if (buttonIndex == 0)
					{
						g.drawImage(gameTypeSelected, x - 5, lineTop2-5,
							Graphics.TOP | Graphics.LEFT);
					}

					g.setClip(x, lineTop2,
						this.roundButton.getWidth(), 30);
					if (buttonIndex == 0)
					{
						g.drawImage(this.roundButton, x, lineTop2,
							Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						g.drawImage(this.roundButton, x, lineTop2-30,
							Graphics.TOP | Graphics.LEFT);
					}
					g.setClip(0, 0, width, height);

					if (buttonIndex == 1)
					{
						g.drawImage(gameTypeSelected, x + this.continuousButton.getWidth() + 10 - 5, lineTop2-5,
							Graphics.TOP | Graphics.LEFT);
					}

					g.setClip(x + this.roundButton.getWidth() + 10, lineTop2,
						this.continuousButton.getWidth(), 30);
					if (buttonIndex == 1)
					{
						g.drawImage(this.continuousButton, x + this.roundButton.getWidth() + 10, lineTop2,
							Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						g.drawImage(this.continuousButton, x + this.roundButton.getWidth() + 10, lineTop2-30,
							Graphics.TOP | Graphics.LEFT);
					}
					g.setClip(0, 0, width, height);

					drawLeftSoftkey(g, UiLabels.labelSelect, GameApp.menuFont);
					drawRightSoftkey(g, UiLabels.labelCancel, GameApp.menuFont);
				}

				// Info and error dialogs share this block, which centres their wrapped text
				// vertically; the other two kinds draw their own text above.
				if ((dialogKind != dialogConfirm) && (dialogKind != dialogGameType))
				{
					int lineTop = (height - (lines.length * GameApp.bodyFont.getHeight())) >> 1;
					for (int i = 0 ; i < lines.length ; i++)
					{
						int x = (width - GameApp.bodyFont.stringWidth(lines[i])) >> 1;
						GameApp.bodyFont.drawString(g, lines[i], x, lineTop);
						lineTop += GameApp.bodyFont.getHeight();
					}
				}
			}
		}
	}

	public void onKeyAction(int key, int gameAction, int softKey)
	{
		if (dialogState == dialogOpening)
		{
			// Soft keys 2 and 3 close any dialog at once; left and right toggle the highlighted
			// button.
			if ((softKey == 3) || (softKey == 2))
			{
				dialogState = 0;
				return;
			}
			else if ((gameAction == Canvas.LEFT) || (gameAction == Canvas.RIGHT))
			{
				buttonIndex = (buttonIndex == 0 ? 1 : 0);
			}
			else if ((gameAction == Canvas.FIRE) || (softKey == 1))
			{
				if (dialogKind == dialogConfirm)
				{
					// Yes moves on to the game-type dialog with the first button highlighted; No
					// closes it without starting a game.
					if (buttonIndex == 0)
					{
						dialogKind = dialogGameType;
						buttonIndex = 0;
					}
					else
					{
						dialogState = 0;
					}
				}
				// select game type for Confirm New Game
				else if (dialogKind == dialogGameType)
				{
					dialogState = 0;
					// buttonIndex 0 is the round button and 1 the continuous button.
					quiz.onMenuChoice(buttonIndex);
				}
				// Fire or soft key 1 in an info or error dialog also ends here and leaves it open,
				// so only soft keys 2 and 3 close those.
				return;
			}
		}
		else if (gameAction == Canvas.DOWN)
		{
			// Skips hidden rows: from row 5 with row 6 hidden the selection jumps to 7, and from
			// row 0 with row 1 hidden it jumps to 2; otherwise it wraps from the last row to 0.
			if ((! GmgSettings.gmgEnabled) && (this.selected == 5))
			{
				this.selected += 2;
			}
			else if ((! quiz.hasPendingQuestion()) && (this.selected == 0))
			{
				this.selected += 2;
			}
			else
			{
				if (this.selected == (UiLabels.menuItems.length - 1)) this.selected = 0;
				else ++this.selected;
			}
		}
		else if (gameAction == Canvas.UP)
		{
			// Mirrors the down case, jumping back over hidden rows 6 and 1 and wrapping from 0 to
			// the last row.
			if ((! GmgSettings.gmgEnabled) && (this.selected == 7))
			{
				this.selected -= 2;
			}
			else if ((! quiz.hasPendingQuestion()) && (this.selected == 2))
			{
				this.selected -= 2;
			}
			else
			{
				if (this.selected == 0) this.selected = UiLabels.menuItems.length - 1;
				else --this.selected;
			}
		}
		else if ((gameAction == Canvas.FIRE) || (softKey == 1))
		{
			activateSelected();
		}
	}

	public void onKeyRelease(int key, int gameAction, int softKey)
	{
	}

	public void onPointerDown(int x, int y)
	{
		// Menu rows start just below the title image, as in renderFrame's layout.
		int top = GameApp.quizTitle.getHeight() + this.gap;
		if (dialogState == dialogOpening)
		{
			if (dialogKind == dialogConfirm)
			{
				// Only the top half of the image counts as the button, matching the single frame
				// drawn. A tap on an unhighlighted button highlights it, and a second tap
				// activates it through onKeyAction.
				if ((x >= button1X) && (x <= button1X + yesButton.getWidth()) &&
					(y >= button1Y) && (y <= (button1Y + (yesButton.getHeight() / 2))))
				{
					if (buttonIndex == 0)
					{
						onKeyAction(0, Canvas.FIRE, 0);
					}
					else
					{
						buttonIndex = 0;
					}
				}
				else if ((x >= button2X) && (x <= button2X + noButton.getWidth()) &&
					(y >= button2Y) && (y <= (button2Y + (noButton.getHeight() / 2))))
				{
					if (buttonIndex == 1)
					{
						onKeyAction(0, Canvas.FIRE, 0);
					}
					else
					{
						buttonIndex = 1;
					}
				}
			}
			else if (dialogKind == dialogGameType)
			{
				if ((x >= button1X) && (x <= button1X + roundButton.getWidth()) &&
					(y >= button1Y) && (y <= (button1Y + (roundButton.getHeight() / 2))))
				{
					if (buttonIndex == 0)
					{
						onKeyAction(0, Canvas.FIRE, 0);
					}
					else
					{
						buttonIndex = 0;
					}
				}
				else if ((x >= button2X) && (x <= button2X + continuousButton.getWidth()) &&
					(y >= button2Y) && (y <= (button2Y + (continuousButton.getHeight() / 2))))
				{
					if (buttonIndex == 1)
					{
						onKeyAction(0, Canvas.FIRE, 0);
					}
					else
					{
						buttonIndex = 1;
					}
				}
			}
		}
		else
		{
			for (int i = 0 ; i < UiLabels.menuItems.length ; i++)
			{
				// Skips the same hidden rows as renderFrame, so top follows the drawn row
				// positions.
				if ((i == 6) && (! GmgSettings.gmgEnabled)) continue;
				else if ((i == 1) && (! quiz.hasPendingQuestion())) continue;

				if ((y >= top) && (y <= top + this.itemHeight))
				{
					// Tapping the highlighted row activates it; tapping any other row only moves
					// the highlight.
					if (this.selected == i)
					{
						activateSelected();
						return;
					}
					else
					{
						this.selected = i;
						return;
					}
				}
				top += this.itemHeight;
			}
		}
	}

	public void activateSelected()
	{
		if (selected == 0)
		{
			dialogState = dialogOpening;
			stepProgress = 0;
			stepCount = 5;
			buttonIndex = 0;
			dialogWidth = boxWidth;
			dialogHeight = boxHeight;
			// stepProgress is set straight to stepCount, so drawDialog shows the full box on the
			// next frame without the grow steps.
			stepProgress = stepCount;
			// With a game already active on the quiz screen, the player must first confirm
			// discarding it; otherwise the game-type choice opens directly.
			if (quiz.quizScreen.isActive())
				dialogKind = dialogConfirm;
			else dialogKind = dialogGameType;
		}
		else if (selected == 1)
		{
			quiz.openQuiz();
		}
		else if (selected == 2)
		{
			quiz.openProgress();
		}
		else if (selected == 4)
		{
			quiz.openHelp();
		}
		else if (selected == 3)
		{
			quiz.openSettings();
		}
		else if (selected == 5)
		{
			dialogState = dialogOpening;
			dialogKind = dialogInfo;
			stepProgress = 0;
			stepCount = 5;
			dialogWidth = smallBoxWidth;
			dialogHeight = smallBoxHeight;
			stepProgress = stepCount;
		}
		else if (selected == 6)
		{
			try
			{
				// The app quits only when the platform request returns true and
				// GmgSettings.ignoreExitRequest is not set; any exception opens the error dialog
				// instead.
				if (quiz.platformRequest(GmgSettings.gmgUrl))
				{
					if (! GmgSettings.ignoreExitRequest)
					{
						quiz.quit();
					}
				}
			}
			catch (Exception ex)
			{
				dialogState = dialogOpening;
				dialogKind = dialogError;
				stepProgress = 0;
				stepCount = 5;
				dialogWidth = 200;
				dialogHeight = 140;
				stepProgress = stepCount;
			}
		}
		else if (selected == 7)
		{
			quiz.quit();
		}
	}
}
