/*
 * Runs the MIDlet as a small state machine. goToState stores a state number, optionally starts a
 * canvas fade, and hands the work to run() on a fresh thread. There, each state releases the
 * resources of screens it no longer needs, calls System.gc(), loads what the next screen needs and
 * installs that screen on the shared canvas. State 0 must run first, because it creates every
 * screen and restores saved data. The open* and menu methods map user choices to states, and
 * destroyApp writes all persistent data back.
 */
package net.ixtalio.naturequiz;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import net.ixtalio.api.AppCanvas;
import net.ixtalio.api.GmgSettings;
import net.ixtalio.api.SpriteCanvas;

public class Quiz extends MIDlet implements Runnable {

    /**
     * Read by run() on its worker thread: 0 start-up, 1 main menu, 2 practice, 3 new game, 4
     * continue, 5 next questions, 6 progress, 7 settings, 8 help.
     */
    public int state = 0;

    public Display display = Display.getDisplay(this);

    public AppCanvas canvas;

    public SplashScreen splashScreen;

    public MenuScreen mainMenu;

    public SettingsScreen settingsScreen;

    public HelpScreen helpScreen;

    public ProgressScreen progressScreen;

    public RoundScreen quizScreen;

    public Quiz() {

        super();

        GmgSettings.readAppProperties(this);
        SpriteCanvas.readAppProperties(this);

        canvas = new AppCanvas();
        canvas.initialise();
        canvas.start();
        display.setCurrent(canvas);
        // Start-up work runs off the constructor's thread, after the canvas is already showing.
        goToState(0, true);

    }

    public void goToState(int state, boolean fadeOut) {

        if (fadeOut) {
            canvas.setFadeOut(true);
        }

        this.state = state;

        // Hand the task over to the run() method on a new thread
        new Thread(this).start();

    }

    public void run() {

        if (state == 0) {

            // Initialise app data
            GameApp.readVersion(this);
            QuestionTracker.init();
            QuestionDatabase.restore();
            QuestionTracker.load();

            // Initialise views
            splashScreen = new SplashScreen(this);
            splashScreen.loadResources();
            mainMenu = new MenuScreen(this);
            progressScreen = new ProgressScreen(this);
            helpScreen = new HelpScreen(this);
            settingsScreen = new SettingsScreen(this);
            // loadSettings also applies the loaded values to GameApp.
            settingsScreen.loadSettings();
            quizScreen = new RoundScreen(this);
            quizScreen.loadState();

            canvas.setScreen(splashScreen, 1);

        } else if (state == 1) { // Go to main menu from splash screen

            // The splash screen is needed only once, so it is dropped for good rather than just
            // released.
            if (splashScreen != null) {
                splashScreen.releaseResources();
                splashScreen = null;
                System.gc();
            }

            quizScreen.releaseImages();
            settingsScreen.releaseResources();
            helpScreen.releaseResources();
            progressScreen.release();

            System.gc();

            // Shared images are loaded only after the other screens have freed theirs.
            GameApp.load();

            mainMenu.loadImages();

            canvas.setScreen(mainMenu, 3);

        } else if (state == 2 || state == 3) { // Practice or new game

            progressScreen.release();
            settingsScreen.releaseResources();
            helpScreen.releaseResources();
            System.gc();

            quizScreen.loadImages();

            if (state == 2) {

                // Practice picks 10 unanswered questions and a new game picks 50; load then reads
                // just those from the file.
                QuestionDatabase.setOrder(QuestionTracker
                        .pickUnanswered(10));

            } else {

                QuestionDatabase.setOrder(QuestionTracker
                        .pickUnanswered(50));

            }

            QuestionDatabase.load();

            if (state == 2) {
                quizScreen.startRound(0,
                        GameApp.countdownEnabled, GameApp.showAnswers);
            } else {
                quizScreen.startRound(1,
                        GameApp.countdownEnabled, GameApp.showAnswers);
            }

            canvas.setScreen(quizScreen, 3);

        } else if (state == 4) { // Continue current game

            progressScreen.release();
            settingsScreen.releaseResources();
            helpScreen.releaseResources();
            System.gc();

            quizScreen.loadImages();
            quizScreen.layoutScreen();

            // After a restart the ids come from restore, but the questions themselves still need
            // reading.
            if (!QuestionDatabase.isLoaded()) {
                QuestionDatabase.load();
            }

            canvas.setScreen(quizScreen, 3);

        } else if (state == 5) { // Next question in current game

            // Picks as many fresh questions as the current round's total, without changing
            // screens, and clears the fade that goToState started.
            QuestionDatabase.setOrder(QuestionTracker
                    .pickUnanswered(quizScreen.getQuestionTotal()));
            QuestionDatabase.load();

            quizScreen.nextQuestion();

            canvas.setFadeOut(false);

        } else if (state == 6) { // Quiz progress

            quizScreen.releaseImages();
            settingsScreen.releaseResources();
            helpScreen.releaseResources();
            System.gc();

            progressScreen.load();

            canvas.setScreen(progressScreen, 3);

        } else if (state == 8) { // Help

            quizScreen.releaseImages();
            progressScreen.release();
            settingsScreen.releaseResources();
            System.gc();

            helpScreen.loadResources();
            helpScreen.resetScroll();
            canvas.setScreen(helpScreen, 3);

        } else if (state == 7) { // Settings

            quizScreen.releaseImages();
            progressScreen.release();
            helpScreen.releaseResources();
            System.gc();

            settingsScreen.loadResources();

            canvas.setScreen(settingsScreen, 3);

        }

    }

    /**
     * Choice 0 is practice; any other value starts a new game.
     */
    public void onMenuChoice(int choice) {

        if (choice == 0) {
            goToState(2, true);
        } else { // new game
            goToState(3, true);
        }

    }

    public void openQuiz() {
        goToState(4, true);
    }

    /**
     * Returns to the menu directly, without the worker thread and without releasing the current
     * screen's resources.
     */
    public void showMainMenu() {
        canvas.setScreen(mainMenu, 2);
    }

    public void openProgress() {
        // Fades only when the screen's resources still have to be loaded; openHelp and
        // openSettings do the same.
        goToState(6, !progressScreen.loaded);
    }

    public void openHelp() {
        goToState(8, !helpScreen.loaded);
    }

    public void openSettings() {
        goToState(7, !settingsScreen.loaded);
    }

    public void loadNextQuestions() {
        goToState(5, true);
    }

    /**
     * Clears tracked answers and stops the round screen; no state change follows.
     */
    public void resetQuiz() {
        QuestionTracker.reset();
        quizScreen.stop();
    }

    public boolean hasPendingQuestion() {

        return quizScreen.isActive();

    }

    public void quit() {
        // destroyApp saves everything before the platform is told the MIDlet has ended.
        destroyApp(false);
        notifyDestroyed();
    }

    public void closeSplash() {
        goToState(1, true);
    }

    public void startApp() {
    }

    public void pauseApp() {

        GameApp.stopSound();

    }

    /**
     * Screens may still be null if start-up has not run. The canvas is stopped after saving, and
     * sound is stopped last.
     */
    public void destroyApp(boolean unconditional) {

        if (quizScreen != null) {
            quizScreen.saveState();
        }

        QuestionDatabase.save();
        QuestionTracker.save();
        if (settingsScreen != null) {
            settingsScreen.saveSettings();
        }

        if (canvas != null)
            canvas.stop();
        GameApp.stopSound();

    }

}
