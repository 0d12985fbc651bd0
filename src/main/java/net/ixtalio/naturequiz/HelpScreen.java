/*
 * Shows a scrollable help page. loadResources reads a text resource, wraps it to the screen width
 * and works out how far it can scroll. renderFrame draws the visible lines under a fixed title
 * image. Up/down keys and taps on the right-hand scrollbar set a scroll direction. Each onKeyDown
 * call turns that direction into an accelerating speed and moves the offset that renderFrame
 * reads. Quiz calls loadResources and resetScroll before showing the screen and releaseResources
 * when going elsewhere; renderFrame needs the resources loaded because it uses titleImage and
 * lines directly.
 */
package net.ixtalio.naturequiz;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ixtalio.api.SpriteCanvas;

public class HelpScreen extends SpriteCanvas {

    private Quiz quiz;

    private Image titleImage;

    private String[] lines;

    /**
     * Set once in the constructor; when true, the text is wrapped narrower and the scrollbar is
     * drawn and can be tapped.
     */
    private boolean pointerEnabled = false;

    /**
     * Which half of the scrollbar is pressed: 0 none, 1 upper (scroll up), 2 lower (scroll down);
     * renderFrame uses it only to choose which half to highlight.
     */
    private int scrollZone = 0;

    /**
     * Pixels the text has moved up; onKeyDown clamps it against 0 and maxScroll.
     */
    private int scrollOffset = 0;

    /**
     * Signed pixels moved per onKeyDown call, held within -12..12.
     */
    private int scrollSpeed = 0;

    /**
     * -1 up, 1 down, 0 idle; keys and the pointer set it, and releasing them clears it.
     */
    private int scrollDirection = 0;

    private int maxScroll = 0;

    private int scrollAreaHeight = 0;

    public boolean loaded = false;

    public HelpScreen(Quiz quiz) {

        this.quiz = quiz;

        // Vertical space the scrollbar is centred in: the screen height less 60 px at the top and
        // 25 px at the bottom.
        scrollAreaHeight = screenHeight - 60 - 25;

        if (hasPointerEvents()) {
            pointerEnabled = true;
        }

    }

    public void loadResources() {

        // Repeated calls keep the already wrapped text instead of reading the resource again.
        if (loaded) {
            return;
        }

        titleImage = loadImage("/help_title.png");

        String text = readText("/help/help.txt");

        // The extra 20 px keep text clear of the scrollbar column drawn at width - 20; the 24 px
        // covers the 12 px left inset used in renderFrame and a matching right margin.
        if (pointerEnabled) {
            lines = GameApp.bodyFont.wrapText(text, screenWidth - 
                    24 - 20);
        } else {
            lines = GameApp.bodyFont.wrapText(text, screenWidth - 24);
        }

        // The height of all lines at body-font height plus 2 px spacing, less the visible text
        // area. For example, 40 lines with a 14 px font (16 px each) on a 320 px screen give 640 -
        // 200 = 440. The result is negative for short text.
        maxScroll = (lines.length * (GameApp.bodyFont.getHeight() + 2))
                - (screenHeight - 120);

        loaded = true;

    }

    public void releaseResources() {

        loaded = false;

        titleImage = null;

        lines = null;

    }

    public void resetScroll() {

        scrollOffset = 0;
        scrollSpeed = 0;
        scrollDirection = 0;

    }

    public void renderFrame(Graphics g, int width, int height) {

        g.setColor(0x6DAD9F);
        g.fillRect(0, 0, width, height);

        // Screens shorter than the background show its top; taller screens pin it to the bottom
        // edge.
        if (height < GameApp.background.getHeight()) {
            g.drawImage(GameApp.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(GameApp.background, 0, height - 
                    GameApp.background.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        // The first line starts just below the title, moved up by the scroll offset.
        int y = titleImage.getHeight() + 6 - scrollOffset;

        int x = 12;

        for (int i = 0; i < lines.length; i++) {

            // Lines starting with "+" are headings
            boolean heading = lines[i].startsWith("+");

            // Only lines whose top edge lies strictly inside the screen are drawn, but y still
            // advances for every line so the layout stays fixed.
            if ((y < height) && (y > 0)) {
                if (heading) {
                    GameApp.menuFont.drawString(g, lines[i].substring(1), x, y);
                } else {
                    GameApp.bodyFont.drawString(g, lines[i], x, y);
                }
            }

            // Headings advance by the menu-font height, so their spacing differs from the
            // body-font estimate used for maxScroll.
            if (heading) {
                y += (GameApp.menuFont.getHeight() + 2);
            } else {
                y += (GameApp.bodyFont.getHeight() + 2);
            }

        }

        if (pointerEnabled) {

            int barX = width - 20;
            // Centre the scrollbar image in scrollAreaHeight, then shift it below the 60 px top
            // band.
            int barY = (scrollAreaHeight - GameApp.scrollbarOff.getHeight()) 
                    >> 1;
            barY += 60;
            g.drawImage(GameApp.scrollbarOff, barX, barY, Graphics.TOP
                    | Graphics.LEFT);

            // The 'on' image is clipped to its upper 89 px for the up zone, or to everything below
            // that for the down zone, so only the pressed half is highlighted.
            if (scrollZone == 1) {
                g.setClip(barX, barY, 20, 89);
                g.drawImage(GameApp.scrollbarOn, barX, barY, Graphics.TOP
                        | Graphics.LEFT);
                g.setClip(0, 0, width, height);
            } else if (scrollZone == 2) {
                g.setClip(barX, barY + 89, 
                        20, height);
                g.drawImage(GameApp.scrollbarOn, barX, barY, Graphics.TOP
                        | Graphics.LEFT);
                g.setClip(0, 0, width, height);
            }

        }

        // Drawn after the text so that lines scrolled above the title are covered.
        g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (GameApp.menuBar != null) {
            g.drawImage(GameApp.menuBar, 0, height - 
                    GameApp.menuBar.getHeight(), Graphics.TOP
                    | Graphics.LEFT);
        }

        drawRightSoftkey(g, UiLabels.labelBack, GameApp.menuFont);

    }

    public void onKeyDown(int key) {

        GameApp.removeExpiredMessages();

        // Each call moves the speed one step toward ±12 in the held direction, or one step toward
        // 0 when nothing is held. For example, holding down for three calls gives speeds 1, 2, 3
        // and offsets 1, 3, 6. A reversal first slows down through 0.
        if ((scrollDirection > 0) && (scrollSpeed < 12)) {
            scrollSpeed++;
        } else if ((scrollDirection < 0) && (scrollSpeed > -12)) {
            scrollSpeed--;
        } else if (scrollDirection == 0) {

            if (scrollSpeed != 0) {

                if (scrollSpeed < 0) {
                    scrollSpeed++;
                } else {
                    scrollSpeed--;
                }

            }

        }

        scrollOffset += scrollSpeed;

        // The maxScroll check runs last, so when maxScroll is negative the offset ends at
        // maxScroll.
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }

        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }

    }

    public void onKeyAction(int key, int gameAction, int softKey) {

        if (gameAction == Canvas.UP) {
            scrollDirection = -1;
        } else if (gameAction == Canvas.DOWN) {
            scrollDirection = 1;
        } else if ((softKey == 3) || (softKey == 2)) {
            quiz.showMainMenu();
        }

    }

    public void onKeyRelease(int key, int gameAction, int softKey) {
        scrollDirection = 0;
    }

    public void onPointerDown(int x, int y) {

        if (!pointerEnabled) {
            return;
        }

        // Uses the same bar position as renderFrame, so the 89 px boundary here matches the
        // highlighted halves.
        int barY = 60 + (scrollAreaHeight
                - GameApp.scrollbarOff.getHeight() >> 1);

        // Only taps within the rightmost 50 px count: the 20 px bar plus 30 px of slack to its
        // left.
        if (x >= screenWidth - 20 - 30) {

            // Anything at or above the boundary, including above the bar, scrolls up; anything
            // below it scrolls down.
            if (y <= barY + 89) {
                scrollZone = 1;
                scrollDirection = -1;
            } else {
                scrollZone = 2;
                scrollDirection = 1;
            }

        }

    }

    public void onPointerUp(int x, int y) {
        scrollZone = 0;
        scrollDirection = 0;
    }

    private String readText(String resourcePath) {

        // A null path gives empty text, and so does a missing resource.
        if (resourcePath == null) {
            return "";
        }

        StringBuffer text = new StringBuffer();

        try {

            InputStream in = null;

            if ((in = this.getClass().getResourceAsStream(resourcePath)) != null) {

                int b;

                // Each byte becomes one char, so the resource is read as single-byte text.
                while ((b = in.read()) != -1) {
                    text.append((char) b);
                }

                in.close();

            }

        } catch (Exception e) {
            // On a read error, the text gathered so far is returned.
            System.out.println(e.toString());
        }

        return text.toString();

    }

}
