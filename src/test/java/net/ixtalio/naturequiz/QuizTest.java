/*
 * Plays the quiz end to end in Phone's headless emulator and checks its rules through the static
 * game classes. The UI tests drive the MIDlet with key presses, taps and held keys, and they read
 * private fields by name to see what the screens did; for the quiz screen, state 0 is a question,
 * 1 a judged answer and 2 the end of a round. Some tests call QuestionTracker and QuestionDatabase
 * directly without a MIDlet and reset what they change. tearDown quits any MIDlet still running.
 */
package net.ixtalio.naturequiz;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import net.ixtalio.api.BasicSoundManager;
import net.ixtalio.api.ExpiringMessage;
import net.ixtalio.api.Region;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static net.ixtalio.naturequiz.Phone.*;
import static org.junit.Assert.*;

public class QuizTest {

    /**
     * RGB of the tick and cross marks drawn beside judged answers; pixels counts them in the
     * painted screen.
     */
    private static final int TICK = 0x3cc04c, CROSS = 0xd83c3c;

    @After
    public void tearDown() {
        stop();
    }

    /**
     * Messages the game posts are kept in GameApp.messages with the newest last.
     */
    private static String lastMessage() {
        Vector messages = GameApp.messages;
        return ((ExpiringMessage) messages.lastElement()).getMessage();
    }

    private static int state() throws Exception {
        return number(quiz.quizScreen, "state");
    }

    /**
     * Collects pickUnanswered's ids into a set, so any repeated id would make its size smaller.
     */
    private static Set<Integer> unanswered(int count) {
        Set<Integer> ids = new HashSet<Integer>();
        for (int id : QuestionTracker.pickUnanswered(count)) {
            ids.add(id);
        }
        return ids;
    }

    @Test
    public void splashShowsBackgroundThenLogoAndKeysOrTapsSkipIt() throws Exception {
        start(240, 320);
        assertEquals(0, number(quiz.splashScreen, "phase"));
        press(FIRE);
        // Phase 0 is the background; FIRE moves to the logo, and fadeFrames 0 means the logo has
        // fully appeared.
        waitFor("the logo", () -> number(quiz.splashScreen, "phase") == 1 && number(quiz.splashScreen, "fadeFrames") == 0);
        tap(120, 160);
        assertTrue("a tap skips it", number(quiz.splashScreen, "fadeFrames") > 0);
        waitFor("the main menu", () -> quiz.mainMenu.shown);
    }

    @Test
    public void mainMenuMovesWrapsSkipsHiddenItemsAndOpens() throws Exception {
        startToMenu();
        MenuScreen menu = quiz.mainMenu;
        // Items run from 0 to 7, so UP from the first wraps to Exit.
        press(UP);
        assertEquals("wraps to Exit", 7, menu.selected);
        press(DOWN);
        assertEquals(0, menu.selected);
        press(DOWN);
        // Item 1 is skipped because no game is pending yet.
        assertEquals("Resume Game is hidden", 2, menu.selected);
        press(DOWN, DOWN, DOWN, DOWN);
        // From 2, DOWN goes to 3, 4 and 5, and the fourth press skips 6 to reach 7.
        assertEquals("Play More Games is hidden", 7, menu.selected);
        // y 153 is (153-59)/28 = 3.35, the fourth visible row; with Resume Game hidden the rows
        // are items 0, 2, 3 and 4, so the tap lands on Help.
        tap(20, 59 + 28 * 3 + 10);
        assertEquals("a tap selects Help", 4, menu.selected);
        assertFalse(quiz.helpScreen.shown);
        // A second tap on the row that is already selected opens it.
        tap(20, 59 + 28 * 3 + 10);
        waitFor("help", () -> quiz.helpScreen.shown);
        press(SOFT_RIGHT);
        // The selection is still Help (4) after going back, so UP moves to Settings (3).
        press(UP, FIRE);
        waitFor("settings", () -> quiz.settingsScreen.shown);
    }

    @Test
    public void roundOfTenWithFiveRightQualifiesForTheNextRound() throws Exception {
        startToMenu();
        RoundScreen round = newGame(0);
        // The round game has 10 questions and 2 jokers, while the continuous game below has 50
        // questions.
        assertEquals(10, round.getQuestionTotal());
        assertEquals(2, number(round, "jokersLeft"));
        for (int i = 0; i < 10; i++) {
            // Alternating right and wrong gives 5 of 10, which is enough to qualify; FIRE moves on
            // from each judged answer.
            answer(i % 2 == 0);
            press(FIRE);
        }
        assertEquals("round clear", 2, state());
        press(FIRE);
        waitFor("round 2", () -> number(round, "roundNumber") == 1 && state() == 0);
        // Round 2 starts with one more joker.
        assertEquals(3, number(round, "jokersLeft"));
        assertEquals("highest round cleared", 1, QuestionTracker.getHighestRound());
        // Only the 5 right answers count as answered.
        assertEquals(5, QuestionTracker.getAnsweredCount());
    }

    @Test
    public void continuousGameMarksEachRightAnswer() throws Exception {
        startToMenu();
        RoundScreen game = newGame(1);
        assertEquals(50, game.getQuestionTotal());
        int id = number(game, "questionId");
        // A right answer marks its id as answered, so pickUnanswered no longer offers it, while
        // the wrong answer after it leaves the count at 1.
        answer(true);
        assertEquals(1, QuestionTracker.getAnsweredCount());
        assertFalse(unanswered(999).contains(id));
        press(FIRE);
        answer(false);
        assertEquals(1, QuestionTracker.getAnsweredCount());
    }

    @Test
    public void answerButtonWaitsForAnAnswerThenJudgesIt() throws Exception {
        startToMenu();
        RoundScreen round = newGame(0);
        // With no answer selected yet, DOWN stops at the last option, 2, and focus never reaches
        // the button.
        press(DOWN, DOWN, DOWN);
        assertEquals("the button takes no focus", 2, number(round, "focusIndex"));
        // Entry 3 of hitAreas is the Answer button, after the three options.
        Region button = ((Region[]) get(round, "hitAreas"))[3];
        // The tap lands inside the button, but with no answer selected nothing is judged.
        tap(button.left + 20, button.top + 61 + 15);
        assertEquals("a tap on the button does nothing", 0, state());
        // Focus goes back to option 0, where answer starts counting its DOWN presses.
        press(UP, UP);
        answer(true);
        assertEquals(1, state());
        assertTrue("Well Done!", ((Boolean) get(round, "answeredCorrectly")).booleanValue());
        press(FIRE);
        answer(false);
        assertFalse("Bad Luck!", ((Boolean) get(round, "answeredCorrectly")).booleanValue());
    }

    @Test
    public void jokersRemoveTheWrongAnswers() throws Exception {
        startToMenu();
        RoundScreen round = newGame(0);
        // SOFT_RIGHT opens the options menu, whose first item is Use Joker while jokers remain.
        press(SOFT_RIGHT);
        assertEquals("Use Joker", round.menuItems.elementAt(0));
        press(FIRE);
        assertEquals("You have 1 joker remaining.", lastMessage());
        press(SOFT_RIGHT, FIRE);
        assertEquals("You have 0 jokers remaining.", lastMessage());
        // The two removed positions must differ, and neither may be the right answer.
        Set<Integer> removed = new HashSet<Integer>(Arrays.asList((Integer) get(round, "jokerFirstIndex"),
                (Integer) get(round, "jokerSecondIndex")));
        assertEquals(2, removed.size());
        assertFalse(removed.contains(get(round, "correctPosition")));
        press(SOFT_RIGHT);
        // With no jokers left, only the return item remains.
        assertEquals(Arrays.asList("Return to Main Menu"), round.menuItems);
    }

    @Test
    public void countdownSubmitsTheQuestionAfterTenSeconds() throws Exception {
        startToMenu();
        // Settings row 1 is the countdown, and one FIRE turns it on.
        changeSetting(1, 1);
        RoundScreen round = newGame(0);
        assertTrue(((Boolean) get(round, "timed")).booleanValue());
        // timerPercent climbs from 0 to 100 over ten seconds, so 10 comes after about a second,
        // while the question is still open.
        waitFor("the countdown bar", () -> number(round, "timerPercent") >= 10);
        assertEquals(0, state());
        waitFor("the submitted question", () -> state() == 1);
        // When time runs out, the question is submitted unanswered and judged wrong.
        assertEquals(100, number(round, "timerPercent"));
        assertFalse(((Boolean) get(round, "answeredCorrectly")).booleanValue());
    }

    @Test
    public void returnToMainMenuAndResumeTheGame() throws Exception {
        startToMenu();
        RoundScreen round = newGame(0);
        int id = number(round, "questionId");
        // Opens the options menu, moves to Return to Main Menu below Use Joker, and picks it.
        press(SOFT_RIGHT, DOWN, FIRE);
        waitFor("the main menu", () -> quiz.mainMenu.shown);
        press(DOWN);
        // With a game pending, Resume Game (1) is no longer skipped.
        assertEquals("Resume Game", 1, quiz.mainMenu.selected);
        press(FIRE);
        waitFor("the game", () -> round.shown);
        assertEquals(id, number(round, "questionId"));
    }

    @Test
    public void newGameDuringAGameAsksFirst() throws Exception {
        startToMenu();
        newGame(1);
        press(SOFT_RIGHT, FIRE);
        waitFor("the main menu", () -> quiz.mainMenu.shown);
        openMenuItem(0);
        assertEquals("Are you sure...?", 1, number(quiz.mainMenu, "dialogKind"));
        // RIGHT moves from Yes to No in the confirmation dialog.
        press(RIGHT, FIRE);
        assertEquals("No closes it", 0, number(quiz.mainMenu, "dialogState"));
        assertTrue(quiz.hasPendingQuestion());
        openMenuItem(0);
        press(FIRE);
        // Kind 2 is the game type choice, where newGame presses RIGHT for the continuous game.
        assertEquals("Yes leads to the game type", 2, number(quiz.mainMenu, "dialogKind"));
    }

    @Test
    public void quizProgressShowsTheCountAndResetsIt() throws Exception {
        startToMenu();
        newGame(1);
        answer(true);
        press(SOFT_RIGHT, FIRE);
        waitFor("the main menu", () -> quiz.mainMenu.shown);
        openMenuItem(2);
        waitFor("quiz progress", () -> quiz.progressScreen.shown);
        String[] lines = (String[]) get(quiz.progressScreen, "messageLines");
        assertEquals("1 out of 1000", lines[1]);
        // SOFT_LEFT starts the reset, and LEFT then FIRE confirm it.
        press(SOFT_LEFT, LEFT, FIRE);
        assertEquals("Quiz progress has been reset", lastMessage());
        assertEquals(0, QuestionTracker.getAnsweredCount());
        assertEquals("0 out of 1000", ((String[]) get(quiz.progressScreen, "messageLines"))[1]);
        // Resetting the progress also drops the pending game.
        assertFalse("the game is ended", quiz.hasPendingQuestion());
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> quiz.mainMenu.shown);
    }

    @Test
    public void settingsCycleAndApplyOnBack() throws Exception {
        startToMenu();
        openMenuItem(3);
        waitFor("the settings", () -> quiz.settingsScreen.shown);
        // One FIRE on each of rows 0, 1 and 2 sets volume 70, countdown on and show answers off;
        // the last DOWN wraps from row 2 back to 0.
        press(FIRE, DOWN, FIRE, DOWN, FIRE, DOWN);
        assertEquals("wraps to the first row", 0, quiz.settingsScreen.selectedRow);
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> quiz.mainMenu.shown);
        assertEquals(70, GameApp.soundVolume);
        assertTrue("countdown on", GameApp.countdownEnabled);
        assertFalse("show answers off", GameApp.showAnswers);
        assertTrue(lastMessage().startsWith("Modified difficulty settings"));
        // Another FIRE on row 0 steps from volume 70 to sound off.
        changeSetting(0, 1);
        assertFalse("sound off", GameApp.soundEnabled);
    }

    @Test
    public void helpScrollsWhileKeysOrTheScrollBarAreHeld() throws Exception {
        startToMenu();
        openMenuItem(4);
        waitFor("help", () -> quiz.helpScreen.shown);
        assertTrue(((String[]) get(quiz.helpScreen, "lines"))[0].startsWith("+"));
        // Pressed without a release, so the key stays held and scrolling goes on.
        display().keyPressed(DOWN);
        waitFor("scrolling down", () -> number(quiz.helpScreen, "scrollOffset") > 60);
        display().keyReleased(DOWN);
        // Lets any movement after the release settle, then checks that the offset stays the same
        // over 300 ms.
        Thread.sleep(800);
        int offset = number(quiz.helpScreen, "scrollOffset");
        Thread.sleep(300);
        assertEquals("stops when released", offset, number(quiz.helpScreen, "scrollOffset"));
        // x 230 lies on the scroll bar: holding high on it scrolls up to the top, and holding low
        // scrolls down.
        display().pointerPressed(230, 100);
        waitFor("scrolling up", () -> number(quiz.helpScreen, "scrollOffset") == 0);
        display().pointerReleased(230, 100);
        display().pointerPressed(230, 250);
        waitFor("scrolling down", () -> number(quiz.helpScreen, "scrollOffset") > 0);
        display().pointerReleased(230, 250);
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> quiz.mainMenu.shown);
    }

    @Test
    public void exitSavesAndTheNextStartRestores() throws Exception {
        startToMenu();
        // Row 2 turns show answers off, which must survive the restart.
        changeSetting(2, 1);
        RoundScreen game = newGame(1);
        // Id of the question answered right; the id read after FIRE is the one that should still
        // be pending after the restart.
        int answered = number(game, "questionId");
        answer(true);
        press(FIRE);
        int id = number(game, "questionId");
        press(SOFT_RIGHT, FIRE);
        waitFor("the main menu", () -> quiz.mainMenu.shown);
        openMenuItem(7);
        waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != quiz);
        // restart resets the static game data and starts the MIDlet on the same record stores, so
        // everything asserted next must come from storage.
        restart();
        assertFalse("settings", GameApp.showAnswers);
        assertFalse("progress", unanswered(999).contains(answered));
        assertTrue(quiz.hasPendingQuestion());
        openMenuItem(1);
        waitFor("the game", () -> quiz.quizScreen.shown);
        assertEquals("the question order", id, number(quiz.quizScreen, "questionId"));
        // The pending question sits at position 1 of the saved order, and its right answer is
        // option1, found at correctPosition.
        assertEquals(QuestionDatabase.get(1).option1, ((String[]) get(quiz.quizScreen, "answers"))[number(quiz.quizScreen, "correctPosition")]);
    }

    @Test
    public void aSoundQueuedBeforeTheSoundManagerRunsStartsIt() {
        // Queues a sound before the manager's thread runs and then stops it; the test passes if
        // neither call throws.
        BasicSoundManager sounds = new BasicSoundManager();
        sounds.enqueue("applause");
        sounds.stopAll();
    }

    // rules

    @Test
    public void pickUnansweredTakesUnansweredIdsFirstAndNoIdTwice() {
        // Ids 0 to 989 are marked, which leaves 10 unanswered.
        QuestionTracker.reset();
        for (int i = 0; i < 990; i++) {
            QuestionTracker.markAnswered(i);
        }
        assertEquals(990, QuestionTracker.getAnsweredCount());
        Set<Integer> ten = unanswered(10);
        for (int i = 990; i < 1000; i++) {
            assertTrue(ten.contains(i));
        }
        // Asking for all 1000 gives the 10 unanswered ids plus the 990 answered ones, each once.
        assertEquals("answered ones once all are used, no id twice", 1000, unanswered(1000).size());
        QuestionTracker.reset();
    }

    @Test(timeout = 20000)
    public void questionDatabaseLoadsTheQuestionsOfTheOrderWithTheirOwnAnswers() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/qa.txt"), "US-ASCII"));
        Vector lines = new Vector();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            lines.addElement(line);
        }
        assertEquals("1000 questions", 4000, lines.size());
        int[] order = {999, 0, 500};
        // setOrder picks which ids load and in what order, and load reads only those, so the size
        // is 3.
        QuestionDatabase.setOrder(order);
        QuestionDatabase.load();
        assertEquals(3, QuestionDatabase.size());
        for (int i = 0; i < order.length; i++) {
            Question q = QuestionDatabase.get(i);
            assertEquals(order[i], QuestionDatabase.idAt(i));
            assertEquals(lines.elementAt(order[i] * 4), q.text);
            assertEquals(lines.elementAt(order[i] * 4 + 1), q.option1);
            assertEquals(lines.elementAt(order[i] * 4 + 3), q.option3);
        }
        // idAt reads the order back as given, repeated ids included, without a load.
        QuestionDatabase.setOrder(new int[] {7, 3, 7});
        assertEquals("an id twice", 3, QuestionDatabase.idAt(1));

        File dir = Files.createTempDirectory("qa").toFile();
        Writer out = new FileWriter(new File(dir, "qa.txt"));
        out.write("Q1\r\nA\r\nB\r\nC\r\nQ2\r\nD\r\nE\r\nF\r\n");
        out.close();
        URL classes = QuestionDatabase.class.getProtectionDomain().getCodeSource().getLocation();
        // A loader with no parent that looks in dir first loads a separate QuestionDatabase whose
        // /qa.txt is the CRLF file, so its statics are apart from the ones tested above.
        Class database = new URLClassLoader(new URL[] {dir.toURI().toURL(), classes}, null).loadClass(QuestionDatabase.class.getName());
        database.getMethod("setOrder", int[].class).invoke(null, new int[] {1});
        database.getMethod("load").invoke(null);
        Object second = database.getMethod("get", int.class).invoke(null, 0);
        // Order {1} loads the second question, and the CRLF endings must leave no carriage return
        // in its fields.
        assertEquals("Windows line endings", "Q2 D F", get(second, "text") + " " + get(second, "option1") + " " + get(second, "option3"));
    }

    @Test
    public void roundWithFourRightDoesNotQualifyAndJokersSpareTheRightAnswer() throws Exception {
        startToMenu();
        RoundScreen round = newGame(0);
        for (int i = 0; i < 10; i++) {
            int right = number(round, "correctPosition");
            // The joker positions are already chosen before each answer and never fall on the
            // right one.
            assertNotEquals(right, number(round, "jokerFirstIndex"));
            assertNotEquals(right, number(round, "jokerSecondIndex"));
            // 4 right of 10 is one short of the 5 needed to qualify.
            answer(i < 4);
            press(FIRE);
        }
        assertEquals(2, state());
        press(FIRE);
        // FIRE on the end screen of a failed round starts nothing.
        assertEquals("no next round", 2, state());
        assertEquals(0, number(round, "roundNumber"));
        assertEquals(0, QuestionTracker.getHighestRound());
        // The right answers of a failed round are not kept.
        assertEquals(0, QuestionTracker.getAnsweredCount());
    }

    @Test
    public void showAnswersOnShowsAllThreeOffOnlyTheChosenOne() throws Exception {
        startToMenu();
        newGame(0);
        answer(true);
        // Gives the judged answers time to be drawn.
        Thread.sleep(300);
        assertTrue(pixels(TICK) > 0);
        assertTrue("crosses on the wrong answers", pixels(CROSS) > 0);
        press(SOFT_RIGHT, DOWN, FIRE);
        waitFor("the main menu", () -> quiz.mainMenu.shown);
        // Row 2 turns show answers off.
        changeSetting(2, 1);
        newGame(0);
        answer(true);
        Thread.sleep(300);
        assertTrue(pixels(TICK) > 0);
        assertEquals("only the chosen answer", 0, pixels(CROSS));
        int[] next = new int[1];
        // Reads pixel (10,10) of the button image, and firstRow finds where that colour is drawn,
        // so the tap lands on the button.
        Image.createImage("/nextquestion_button.png").getRGB(next, 0, 1, 10, 10, 1, 1);
        tap(120, firstRow(next[0] & 0xffffff) + 10);
        // The tap moves on to the next question, state 0.
        assertEquals("a tap on the Next Question button", 0, state());
    }

    @Test
    public void focusMovedWithTheKeysScrollsToItAndStops() throws Exception {
        // A 176x220 screen is too short to show every option at once, so moving the focus has to
        // scroll.
        start(176, 220);
        skipSplash();
        RoundScreen round = newGame(0);
        press(DOWN);
        Thread.sleep(1000);
        // The view scrolled toward the focused option and stopped before the bottom.
        assertTrue(number(round, "scrollY") > 0);
        assertTrue("not on to the bottom", number(round, "scrollY") < number(round, "maxScrollY"));
    }

    @Test
    public void countdownDoesNotRunWhileTheOptionsMenuIsOpenOrTheGameIsHidden() throws Exception {
        startToMenu();
        changeSetting(1, 1);
        RoundScreen round = newGame(0);
        press(SOFT_RIGHT);
        set(round, "timerStart", System.currentTimeMillis() - 9800);
        Thread.sleep(300);
        assertEquals("paused under the menu", 0, state());
        press(SOFT_RIGHT);
        waitFor("the submit once resumed", () -> state() == 1);
        press(FIRE);
        // Showing another Displayable hides the game screen, much as an incoming call would.
        quiz.display.setCurrent(new Form("call"));
        waitFor("hidden", () -> !round.shown);
        set(round, "timerStart", System.currentTimeMillis() - 9800);
        Thread.sleep(300);
        assertEquals("paused while hidden", 0, state());
        // Showing the canvas again lets the countdown finish.
        quiz.display.setCurrent(quiz.canvas);
        waitFor("the submit once shown", () -> state() == 1);
    }

    @Test
    public void aResetGameDoesNotComeBackAfterTheMidletIsClosed() throws Exception {
        startToMenu();
        newGame(1);
        answer(true);
        // destroyApp alone, without the Exit item, must still save the game.
        MIDletBridge.getMIDletAccess(quiz).destroyApp(true);
        restart();
        assertTrue("the game is kept", quiz.hasPendingQuestion());
        openMenuItem(2);
        waitFor("quiz progress", () -> quiz.progressScreen.shown);
        // The reset is saved as well, so the next start has no game and no answered ids.
        press(SOFT_LEFT, LEFT, FIRE);
        MIDletBridge.getMIDletAccess(quiz).destroyApp(true);
        restart();
        assertFalse("no Resume Game", quiz.hasPendingQuestion());
        assertEquals(1000, unanswered(1000).size());
    }
}
