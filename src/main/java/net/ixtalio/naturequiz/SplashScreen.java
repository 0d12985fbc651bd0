/*
 * Plays the start-up sequence: a background image, then a logo, then a hand-off to the main menu
 * through quiz.closeSplash. Each onKeyDown call advances a 14-step strip fade and checks the
 * clock. The first fade starts after displayMillis and the second after twice that, and any key or
 * tap starts the next fade early. The phase switches halfway through each fade, so renderFrame
 * draws the new image for the second half.
 */
package net.ixtalio.naturequiz;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ixtalio.api.SpriteCanvas;

public class SplashScreen extends SpriteCanvas {

    private Quiz quiz;

    private Image backgroundImage;

    private Image logoImage;

    private Image fadeImage;

    /**
     * -1 until onShow or the first onKeyDown call sets it.
     */
    private long startTime = -1;

    private long displayMillis = 3000;

    private boolean finished = false;

    private int phase = 0;

    /**
     * Steps left in the current fade; 0 when no fade is running.
     */
    private int fadeFrames = 0;

    public SplashScreen(Quiz quiz) {
        this.quiz = quiz;
        phase = 0;
    }

    public void loadResources() {

        backgroundImage = loadImage("/splash.jpg");
        logoImage = loadImage("/ixtalio.png");
        fadeImage = loadImage("/fade.png");

    }

    public void releaseResources() {

        logoImage = null;
        fadeImage = null;
        backgroundImage = null;
        System.gc();

    }

    public void onKeyDown(int key) {

        if (fadeFrames > 0) {

            fadeFrames--;

            // Halfway through the 14 steps, the next phase begins.
            if (fadeFrames == 7) {
                advancePhase();
            } else if (fadeFrames == 0) {
                onFadeEnd();
            }

        }

        if (startTime < 0) {
            startTime = System.currentTimeMillis();
            finished = false;
        }

        // Auto-advance: the first fade starts after 3 s and the second after 6 s, unless the
        // sequence has already finished.
        if ((phase == 0)
                && (System.currentTimeMillis() - startTime > displayMillis)) {
            startFade();
        }

        if (!finished
                && (System.currentTimeMillis() - startTime > 2 * displayMillis)) {
            startFade();
        }

    }

    public void onShow() {
        startTime = System.currentTimeMillis();
        finished = false;
        phase = 0;
    }

    public void renderFrame(Graphics g, int width, int height) {

        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);

        if (phase == 0) {

            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 0, (height - 
                        backgroundImage.getHeight()) / 2, Graphics.TOP
                        | Graphics.LEFT);
            }

        } else if (phase == 1) {

            if (logoImage != null) {
                g.drawImage(logoImage, (width - logoImage.getWidth()) / 2,
                        (height - logoImage.getHeight()) / 2, Graphics.TOP
                                | Graphics.LEFT);
            }

        }

        drawFade(g);

    }

    private void startFade() {

        // Ignored while a fade is running, so repeated presses cannot restart it.
        if (fadeFrames == 0) {
            fadeFrames = 14;
        }

    }

    private void onFadeEnd() {

    }

    private void advancePhase() {

        if (phase == 0) {

            phase = 1;

        } else {

            finished = true;
            quiz.closeSplash();

        }

    }

    private void drawFade(Graphics g) {

        if (fadeFrames > 0) {

            int h = 4;
            int y = 0;

            while (y < screenHeight) {

                g.setClip(0, y, screenWidth, h);

                if (fadeImage != null) {

                    // Every 4 px strip shows the same band of fadeImage, starting at row
                    // (fadeFrames-1)*4; for example, 14 steps left uses rows 52 to 55, and the
                    // last step uses rows 0 to 3.
                    g.drawImage(fadeImage, 0, y - (fadeFrames - 1) * h, 
                            Graphics.TOP | Graphics.LEFT);

                }

                y += h;

            }

        }

    }

    public void onKeyAction(int key, int gameAction, int softKey) {

        startFade();

    }

    public void onPointerDown(int x, int y) {

        startFade();

    }

}
