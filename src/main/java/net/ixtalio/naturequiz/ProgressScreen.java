/*
 * Shows the player's quiz progress over a background image and runs a yes/no dialog that confirms
 * a progress reset. load builds the wrapped summary text from QuestionTracker, and it does so only
 * once until release clears the loaded flag. renderFrame draws the background, text, menu bar and
 * softkeys, then hands off to drawDialog. The mode field links input to drawing: softkey 1 opens
 * the dialog, and onKeyAction and onPointerDown then drive its selection. drawDialog records the
 * button positions that onPointerDown hit-tests against, and onKeyDown advances the dialog's size
 * animation.
 */
package net.ixtalio.naturequiz;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import net.ixtalio.api.DialogBox;
import net.ixtalio.api.SpriteCanvas;

/**
 * Shows a summary of the player's quiz progress and provides an option to reset it.
 */
public class ProgressScreen extends SpriteCanvas {
    private Quiz quiz;
    public Image background;
    public boolean loaded = false;
    private String[] messageLines;
    private int dialogWidth = 200;
    private int dialogHeight = 190;
    /**
     * Mode values: 0 means no dialog, and only modeOpening makes key and pointer input go to the
     * dialog.
     */
    private int modeOpening = 1;
    private int modeClosing = 2;
    private int mode = 0;
    private int dialogKind = 1;
    private int kindReset = 1;
    private int curWidth = 0;
    private int curHeight = 0;
    private int totalSteps = 0;
    private int currentStep = 0;
    /**
     * 0 is the Yes button and 1 is the No button.
     */
    private int selectedButton = 0;
    /**
     * Written by drawDialog on each full-size dialog frame, so pointer hit tests are only accurate
     * after the dialog has been drawn at least once.
     */
    private int yesX = 0;
    private int yesY = 0;
    private int noX = 0;
    private int noY = 0;

    public ProgressScreen(Quiz quiz) {
        this.quiz = quiz;
    }

    public void load() {
        // The text is built once from the tracker counts, and a later call to release makes the
        // next load rebuild it with fresh counts.
        if(!loaded) {
            background = loadImage("/progress_bg.jpg");
            String summaryText = "You have answered\n" + QuestionTracker.getAnsweredCount()
                    + " out of " + QuestionTracker.getTotal() + "\nquestions correctly!";
            if(QuestionTracker.getHighestRound() > 0) {
                summaryText = summaryText + "\n\nHighest Round Cleared: " + QuestionTracker.getHighestRound();
            }
            // The round line is added only when a round has been cleared, so the summary can wrap
            // to a different number of lines.
            messageLines = GameApp.bodyFont.wrapText(summaryText, 140);
            loaded = true;
        }
    }

    public void release() {
        loaded = false;
        background = null;
    }

    public void renderFrame(Graphics graphics, int width, int height) {
        if(loaded) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, width, height);
            // Centres the background vertically in the space above the menu bar.
            int bgTopEdge = (height - GameApp.menuBar.getHeight() - background.getHeight()) >> 1;
            graphics.drawImage(background, 0, bgTopEdge, Graphics.TOP | Graphics.LEFT);
            // The shift applies to the whole product, so the text block is centred on y =
            // bgTopEdge + 198. For example, 4 lines of 16px start 32px above that point.
            int startY = bgTopEdge + 198 - (messageLines.length * GameApp.bodyFont.getHeight() >> 1);
            for(int i = 0; i < messageLines.length; i++) {
                GameApp.bodyFont.drawCentered(graphics, messageLines[i], width, startY);
                startY = startY + GameApp.bodyFont.getHeight();
            }
            if(GameApp.menuBar != null) {
                graphics.drawImage(GameApp.menuBar, 0, height - GameApp.menuBar.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            // While the dialog is open, drawDialog draws its own Yes/No softkeys instead.
            if(this.mode == 0) {
                drawLeftSoftkey(graphics, UiLabels.labelResetProgress, GameApp.menuFont);
                drawRightSoftkey(graphics, UiLabels.labelBack, GameApp.menuFont);
            }
            drawDialog(graphics, width, height);
            GameApp.drawMessages(graphics);
        }
    }

    public void drawDialog(Graphics graphics, int width, int height) {
        int lineX = 0;
        if(this.mode > 0) {
            // The box size scales linearly with the step. With curWidth 200, curHeight 190 and 5
            // steps, step 2 opening gives 2*40 = 80 by 2*38 = 76. Closing uses totalSteps -
            // currentStep, so it shrinks.
            if(this.currentStep < this.totalSteps) {
                // dialog box grows or shrinks around the screen centre
                if(this.mode == this.modeOpening) {
                    DialogBox.draw(graphics, width >> 1, height >> 1, this.currentStep * (this.curWidth / this.totalSteps), this.currentStep * (this.curHeight / this.totalSteps), Graphics.HCENTER | Graphics.VCENTER, null);
                } else if(this.mode == this.modeClosing) {
                    DialogBox.draw(graphics, width >> 1, height >> 1, (this.totalSteps - this.currentStep) * (this.curWidth / this.totalSteps), (this.totalSteps - this.currentStep) * (this.curHeight / this.totalSteps), Graphics.HCENTER | Graphics.VCENTER, null);
                }
            } else {
                // Because shift binds looser than minus, this is (width - curWidth) >> 1, which
                // centres the full-size box.
                DialogBox.draw(graphics, width - this.curWidth >> 1, height - this.curHeight >> 1, this.curWidth, this.curHeight, Graphics.TOP | Graphics.LEFT, null);
                if(this.dialogKind == this.kindReset) {
                    String confirmText = "Reset Quiz Progress\n\nAre you sure you want to reset your quiz progress?\n\nNote. This will also end your current game.";
                    String[] wrappedLines = GameApp.bodyFont.wrapText(confirmText, this.curWidth - 16);
                    // Centres the text block vertically, then lifts it 20px to leave room for the
                    // buttons below.
                    int startY = height - wrappedLines.length * GameApp.bodyFont.getHeight() >> 1;
                    startY = startY - 20;
                    for(int i = 0; i < wrappedLines.length; i++) {
                        lineX = width - GameApp.bodyFont.stringWidth(wrappedLines[i]) >> 1;
                        GameApp.bodyFont.drawString(graphics, wrappedLines[i], lineX, startY);
                        startY = startY + GameApp.bodyFont.getHeight();
                    }
                    startY = startY + 20;
                    // Centres both buttons plus a 10px gap on the screen. With a 240px screen and
                    // 60px buttons, Yes is at (240-120-10)/2 = 55 and No is at 55+60+10 = 125.
                    int buttonX = (SpriteCanvas.screenWidth - 2 * MenuScreen.yesButton.getWidth() - 10) / 2;
                    this.yesX = buttonX;
                    this.yesY = startY;
                    this.noX = buttonX + MenuScreen.yesButton.getWidth() + 10;
                    this.noY = startY;
                    if(this.selectedButton == 0) {
                        // The highlight image is drawn 5px up and left of the button it surrounds.
                        graphics.drawImage(MenuScreen.yesNoSelected, buttonX - 5, startY - 5, Graphics.TOP | Graphics.LEFT);
                    }
                    // button images hold two 30px frames: selected on top, unselected below
                    graphics.setClip(buttonX, startY, MenuScreen.yesButton.getWidth(), 30);
                    if(this.selectedButton == 0) {
                        graphics.drawImage(MenuScreen.yesButton, buttonX, startY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(MenuScreen.yesButton, buttonX, startY - 30, Graphics.TOP | Graphics.LEFT);
                    }
                    // Restores the full clip so the highlight and the No button are not cut off by
                    // the Yes clip.
                    graphics.setClip(0, 0, width, height);
                    if(this.selectedButton == 1) {
                        graphics.drawImage(MenuScreen.yesNoSelected, buttonX + MenuScreen.yesButton.getWidth() + 10 - 5, startY - 5, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setClip(buttonX + MenuScreen.yesButton.getWidth() + 10, startY, MenuScreen.noButton.getWidth(), 30);
                    if(this.selectedButton == 1) {
                        graphics.drawImage(MenuScreen.noButton, buttonX + MenuScreen.yesButton.getWidth() + 10, startY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(MenuScreen.noButton, buttonX + MenuScreen.yesButton.getWidth() + 10, startY - 30, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setClip(0, 0, width, height);
                    drawRightSoftkey(graphics, UiLabels.labelNo, GameApp.menuFont);
                    drawLeftSoftkey(graphics, UiLabels.labelYes, GameApp.menuFont);
                }
            }
        }
    }

    public void onKeyAction(int key, int gameAction, int softKey) {
        if(this.mode == this.modeOpening) {
            // Softkeys 2 and 3 dismiss the dialog at once by returning mode to 0.
            if(softKey == 3 || softKey == 2) {
                this.mode = 0;
            } else if(gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
                // Either direction toggles between the two buttons, wrapping 1 back to 0.
                this.selectedButton = this.selectedButton + 1;
                if(this.selectedButton > 1) {
                    this.selectedButton = 0;
                }
            } else if(gameAction == Canvas.FIRE || softKey == 1) {
                if(this.dialogKind == this.kindReset) {
                    if(this.selectedButton == 0) {
                        GameApp.showMessage("Quiz progress has been reset");
                        quiz.resetQuiz();
                        // After a reset the count is written as 0 and the highest-round line is
                        // left out.
                        String summaryText = "You have answered\n0 out of " + QuestionTracker.getTotal() + "\nquestions correctly!";
                        messageLines = GameApp.bodyFont.wrapText(summaryText, 140);
                        this.mode = 0;
                    } else {
                        this.mode = 0;
                    }
                }
            }
        } else if(softKey == 3 || softKey == 2) {
            quiz.showMainMenu();
        } else if(softKey == 1) {
            this.mode = this.modeOpening;
            this.totalSteps = 5;
            this.currentStep = 0;
            // The dialog opens with No selected.
            this.selectedButton = 1;
            this.curWidth = dialogWidth;
            this.curHeight = dialogHeight;
            // Setting the step straight to totalSteps makes drawDialog draw the full-size dialog
            // at once rather than growing it.
            this.currentStep = this.totalSteps;
            this.dialogKind = this.kindReset;
        }
    }

    public void onPointerDown(int x, int y) {
        if(this.mode == this.modeOpening) {
            if(this.dialogKind == this.kindReset) {
                // Only the top half of each button image counts as a hit, matching the single 30px
                // frame shown. The first tap selects a button and a second tap on it confirms
                // through the FIRE path.
                if(x >= this.yesX && x <= this.yesX + MenuScreen.yesButton.getWidth() && y >= this.yesY && y <= this.yesY + MenuScreen.yesButton.getHeight() / 2) {
                    if(this.selectedButton == 0) {
                        onKeyAction(0, Canvas.FIRE, 0);
                    } else {
                        this.selectedButton = 0;
                    }
                } else if(x >= this.noX && x <= this.noX + MenuScreen.noButton.getWidth() && y >= this.noY && y <= this.noY + MenuScreen.noButton.getHeight() / 2) {
                    if(this.selectedButton == 1) {
                        onKeyAction(0, Canvas.FIRE, 0);
                    } else {
                        this.selectedButton = 1;
                    }
                }
            }
        }
    }

    public void onKeyDown(int key) {
        GameApp.removeExpiredMessages();
        // Each key press advances the animation by one step. When a closing animation reaches its
        // last step, the dialog mode is cleared.
        if(this.currentStep < this.totalSteps) {
            this.currentStep = this.currentStep + 1;
            if(this.currentStep == this.totalSteps && this.mode == this.modeClosing) {
                this.mode = 0;
            }
        }
    }
}
