/*
 * Shows and edits a list of options, each stored as an index into its row of
 * UiLabels.settingValueNames. Keys or taps move the selected row and cycle its value. Leaving the
 * screen calls applySettings, which copies the first three values into GameApp flags. loadSettings
 * and saveSettings persist every index as a run of ints under one storage key. Quiz calls
 * loadSettings at start-up and saveSettings from destroyApp, so edits are written only on exit.
 */
package net.ixtalio.naturequiz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ixtalio.api.GmgSettings;
import net.ixtalio.api.SpriteCanvas;
import net.ixtalio.api.Storage;

public class SettingsScreen extends SpriteCanvas {

    /**
     * Row pitch in pixels, raised to 36 on screens taller than 320 px.
     */
    private int rowHeight = 28;

    private int margin = 10;

    private int padding = 4;

    private Quiz quiz;

    /**
     * Static, so all instances share one title image.
     */
    public static Image titleImage;

    public boolean loaded = false;

    /**
     * Current value index for each setting, in setting order; the same length as the defaults
     * table.
     */
    private int[] optionValues = new int[UiLabels.settingDefaults.length];

    /**
     * Index of the highlighted row, moved by up/down keys and by taps.
     */
    public int selectedRow = 0;

    public SettingsScreen(Quiz quiz) {

        super();

        this.quiz = quiz;

        if (SpriteCanvas.screenHeight > 320) {
            rowHeight = 36;
        }

        for (int i = 0; i < optionValues.length; i++) {
            optionValues[i] = UiLabels.settingDefaults[i];
        }

    }

    public void loadResources() {

        if (loaded) {
            return;
        }

        titleImage = loadImage("/settings_title.png");

        loaded = true;

    }

    public void releaseResources() {

        titleImage = null;

        loaded = false;

    }

    public void onKeyDown(int key) {

        GameApp.removeExpiredMessages();

    }

    public void renderFrame(Graphics g, int width, int height) {

        // Nothing is drawn until loadResources has run, since the layout needs the title image.
        if (!loaded) {
            return;
        }

        g.setColor(0x6DAD9F);
        g.fillRect(0, 0, width, height);

        if (height < GameApp.background.getHeight()) {
            g.drawImage(GameApp.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(GameApp.background, 0, height - 
                    GameApp.background.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        int y = titleImage.getHeight() + padding;

        // Vertical offset that centres a menu-font line in a row; for example, rowHeight 28 and a
        // 16 px font give 6.
        int textPad = (rowHeight - GameApp.menuFont.getHeight()) >> 1;

        for (int i = 0; i < UiLabels.settingNames.length; i++) {

            if (selectedRow == i) {
                // The highlight bar is clipped to this row's height so it never spills into
                // neighbouring rows.
                g.setClip(0, y, width, rowHeight);
                g.drawImage(MenuScreen.selectedBar, 0, y, Graphics.TOP
                        | Graphics.LEFT);
                g.setClip(0, 0, width, height);
            }

            GameApp.menuFont.drawString(g, UiLabels.settingNames[i], margin, y + 
                    textPad);

            // The stored index chooses the label shown; it must be in range for that row's names.
            String valueName = UiLabels.settingValueNames[i][optionValues[i]];

            // Right-align the value against the margin.
            int valueX = width - margin - 
                    GameApp.menuFont.stringWidth(valueName);

            GameApp.menuFont.drawString(g, valueName, valueX, y + textPad);

            // Separators go at the top of rows from index 1 up to, but not including, the menu
            // item count.
            if ((i > 0) && (i < UiLabels.menuItems.length)) {

                g.drawImage(MenuScreen.separator, (width - 
                        MenuScreen.separator.getWidth()) >> 1, y,
                        Graphics.TOP | Graphics.LEFT);

            }

            y += rowHeight;

        }

        g.drawImage(GameApp.menuBar, 0, (height - 
                GameApp.menuBar.getHeight()), Graphics.TOP
                | Graphics.LEFT);
        drawLeftSoftkey(g, UiLabels.labelSelect, GameApp.menuFont);
        drawRightSoftkey(g, UiLabels.labelBack, GameApp.menuFont);

    }

    public void onKeyAction(int key, int gameAction, int softKey) {

        // Moving down wraps from the last row to the first.
        if (gameAction == Canvas.DOWN) {

            // Row 6 is skipped when GMG is disabled
            if (!GmgSettings.gmgEnabled && (selectedRow == 5)) {
                selectedRow += 2;
            } else if (selectedRow == (UiLabels.settingNames.length - 1)) {
                selectedRow = 0;
            } else {
                selectedRow++;
            }

        } else if (gameAction == Canvas.UP) {

            // Mirror of the skip above: moving up from row 7 lands on row 5.
            if (!GmgSettings.gmgEnabled && (selectedRow == 7)) {
                selectedRow -= 2;
            } else if (selectedRow == 0) {
                selectedRow = UiLabels.settingNames.length - 1;
            } else {
                selectedRow--;
            }

        } else if ((gameAction == Canvas.FIRE) || (softKey == 1)) {

            selectRow();

        } else if ((softKey == 3) || (softKey == 2)) {

            // Applies the edits to GameApp before returning; they are not saved here.
            applySettings();
            GameApp
                    .showMessage("Modified difficulty settings will take effect when a new game is started");
            quiz.showMainMenu();

        }

    }

    public void onKeyRelease(int key, int gameAction, int softKey) {
    }

    public void onPointerDown(int x, int y) {

        // Rows are hit-tested from the same top edge that renderFrame uses.
        int menuY = titleImage.getHeight() + padding;

        for (int i = 0; i < UiLabels.settingNames.length; i++) {

            // Both bounds are inclusive, so a tap on a shared edge goes to the upper row; for
            // example, a top of 44 with 28 px rows puts y = 72 in row 0.
            if ((y >= menuY) && (y <= (menuY + rowHeight))) {

                // A first tap selects a row; a second tap on the same row cycles its value.
                if (selectedRow == i) {
                    selectRow();
                } else {
                    selectedRow = i;
                }

                break;

            }

            menuY += rowHeight;

        }

    }

    public void selectRow() {

        cycleOption(selectedRow, true);

    }

    /**
     * Steps the value index with wrap-around: forward from the last value returns to 0, and
     * backward from 0 goes to the last value.
     */
    public void cycleOption(int row, boolean forward) {

        if (forward) {

            if (optionValues[row] == (UiLabels.settingValueNames[row].length - 
                    1)) {
                optionValues[row] = 0;
            } else {
                optionValues[row]++;
            }

        } else {

            if (optionValues[row] == 0) {
                optionValues[row] = UiLabels.settingValueNames[row].length - 
                        1;
            } else {
                optionValues[row]--;
            }

        }

    }

    public void loadSettings() {

        try {

            System.out.println("Loading settings");

            if (Storage.exists("quiz_settings")) {

                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(Storage
                                .read("quiz_settings")));

                // Reads one int per setting in index order. A short record leaves the rest at
                // their defaults or earlier values, because errors are swallowed; a missing record
                // skips reading entirely.
                for (int i = 0; i < optionValues.length; i++) {
                    optionValues[i] = in.readInt();
                }

            }

        } catch (Exception e) {

        }

        // Runs even when nothing was read, so GameApp always reflects the current values.
        applySettings();

    }

    public void saveSettings() {

        try {

            System.out.println("Saving settings");

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            // Same layout that loadSettings expects: one int per setting, in index order.
            for (int i = 0; i < optionValues.length; i++) {
                out.writeInt(optionValues[i]);
            }

            Storage.write(buffer.toByteArray(),
                    "quiz_settings");

        } catch (Exception e) {

        }

    }

    public void applySettings() {

        System.out.println("Applying settings");

        // Value 0 of the first setting means off; its code table gives the volume for each choice.
        GameApp.soundEnabled = (optionValues[0] != 0);
        GameApp.soundVolume = UiLabels.settingValueCodes[0][optionValues[0]];

        GameApp.countdownEnabled = (optionValues[1] != 0);
        GameApp.showAnswers = (optionValues[2] != 0);

        // Sound is marked available when enabled, then withdrawn if GameApp.isAvailable() reports
        // false; when sound is disabled, the previous availability is kept.
        if (GameApp.soundEnabled) {
            GameApp.soundAvailable = true;
        }

        if (!GameApp.isAvailable()) {
            GameApp.soundAvailable = false;
        }

        System.out.println("anwers=" + GameApp.showAnswers);

    }

}
