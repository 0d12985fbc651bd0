package net.ixtalio.naturequiz;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Test helper: runs the Quiz MIDlet in MicroEmulator's headless mode and plays it as the phone would. */
public class Phone {

    /**
     * MIDP gives the number keys the code of their digit's character: UP is the 2 key, DOWN 8,
     * LEFT 4, RIGHT 6 and FIRE 5.
     */
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static Quiz quiz;

    /** Starts the MIDlet on a new phone (empty record stores), descriptor lines given as "Name: value". */
    public static Quiz start(int width, int height, String... descriptor) throws Exception {
        // The statics are reset before the emulator starts, so the MIDlet reads them as on a fresh
        // start.
        newVirtualMachine();
        // On the first start no emulator exists yet, so the listing is skipped. Later starts
        // delete the stores the previous test left.
        String[] stores = MIDletBridge.getMicroEmulator() == null ? null : RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        File jad = File.createTempFile("naturequiz", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Version: 2.1.0\n");
        for (String line : descriptor) {
            out.write(line + "\n");
        }
        out.close();
        // The temporary JAD carries the descriptor, and the screen size is set through the
        // resizable device.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "" + width, "" + height,
                Quiz.class.getName(), "--propertiesjad", jad.getPath()});
        quiz = (Quiz) MIDletBridge.getCurrentMIDlet();
        waitFor("the splash", () -> quiz.splashScreen != null && quiz.splashScreen.shown);
        return quiz;
    }

    /** Starts the MIDlet and skips the splash to the main menu. */
    public static Quiz startToMenu(String... descriptor) throws Exception {
        start(240, 320, descriptor);
        skipSplash();
        return quiz;
    }

    /** The next start of the MIDlet on the same phone, after the last one was closed. */
    public static void restart() throws Exception {
        newVirtualMachine();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        quiz = (Quiz) MIDletBridge.getCurrentMIDlet();
        waitFor("the splash", () -> quiz.splashScreen != null && quiz.splashScreen.shown);
        skipSplash();
    }

    /** The game keeps its data in static fields: give them the values of a phone's new start. */
    private static void newVirtualMachine() throws Exception {
        QuestionTracker.reset();
        set(QuestionTracker.class, "answeredCount", -1);
        QuestionDatabase.setOrder(new int[0]);
    }

    public static void skipSplash() throws Exception {
        // FIRE is sent only while the splash shows, for up to 100 tries of 100 ms, about 10 s.
        for (int i = 0; i < 100 && !quiz.mainMenu.shown; i++) {
            if (quiz.splashScreen != null && quiz.splashScreen.shown) {
                press(FIRE);
            }
            Thread.sleep(100);
        }
        assertTrue("the main menu shows", quiz.mainMenu.shown);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(quiz).getDisplayAccess();
    }

    public static void press(int... keys) throws Exception {
        DisplayAccess display = display();
        for (int key : keys) {
            display.keyPressed(key);
            display.keyReleased(key);
        }
        // sync makes the handlers run before the caller checks the game's state.
        sync();
    }

    public static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        sync();
    }

    /** Waits until the phone has handed on the events sent so far. */
    public static void sync() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs on the event thread after the events sent before it, so the latch
        // drops once they are handled.
        quiz.display.callSerially(done::countDown);
        // The wait also ends if the MIDlet has quit, since the callback may then never run.
        waitFor("the phone", () -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != quiz);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Each wait has a 15 s deadline, and running past it fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Reads a field of the game that it keeps to itself. */
    public static Object get(Object owner, String name) throws Exception {
        // If owner is a Class, its static field is read.
        return field(owner instanceof Class ? (Class) owner : owner.getClass(), name).get(owner);
    }

    private static Field field(Class type, String name) throws Exception {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            // getDeclaredField sees only one class, so superclasses are tried in turn up to
            // Object, and then the exception is thrown.
            if (type.getSuperclass() == null) {
                throw e;
            }
            return field(type.getSuperclass(), name);
        }
    }

    public static int number(Object owner, String name) throws Exception {
        return ((Integer) get(owner, name)).intValue();
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        field(owner instanceof Class ? (Class) owner : owner.getClass(), name).set(owner, value);
    }

    /** Moves the main menu selection with DOWN to the item and opens it with FIRE. */
    public static void openMenuItem(int item) throws Exception {
        // There are at most 8 DOWN presses. A hidden item is never reached, and FIRE then opens
        // whatever is selected.
        for (int i = 0; i < 8 && quiz.mainMenu.selected != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** New Game from the main menu: 0 the round game, 1 the continuous game. */
    public static RoundScreen newGame(int type) throws Exception {
        openMenuItem(0);
        // Dialog 1 is the "Are you sure" question shown while a game is pending, and FIRE answers
        // yes.
        if (number(quiz.mainMenu, "dialogKind") == 1) {
            press(FIRE);
        }
        if (type == 1) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the question", () -> quiz.quizScreen.shown && number(quiz.quizScreen, "state") == 0);
        return quiz.quizScreen;
    }

    /** Selects the right or a wrong answer with the keys and presses the Answer button. */
    public static void answer(boolean right) throws Exception {
        // A wrong target is the next position mod 3: with the right answer at 2, position 0 is
        // picked.
        int target = number(quiz.quizScreen, "correctPosition");
        if (!right) {
            target = (target + 1) % 3;
        }
        for (int i = 0; i < target; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Focus starts on answer 0. The DOWN presses from target to 3 reach the Answer button, so
        // FIRE submits.
        for (int i = target; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Cycles a row of the Settings screen and goes back to the main menu. */
    public static void changeSetting(int row, int times) throws Exception {
        openMenuItem(3);
        waitFor("the settings", () -> quiz.settingsScreen.shown);
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        for (int i = 0; i < times; i++) {
            press(FIRE);
        }
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> quiz.mainMenu.shown);
    }

    /** Paints the phone's screen and counts the pixels of one colour. */
    public static int pixels(int rgb) {
        int[] data = screen();
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            // The mask drops the alpha byte so that only the colour is compared.
            if ((data[i] & 0xffffff) == rgb) {
                count++;
            }
        }
        return count;
    }

    /** The top screen row that shows a colour, or -1. */
    public static int firstRow(int rgb) {
        int[] data = screen();
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xffffff) == rgb) {
                return i / 240;
            }
        }
        return -1;
    }

    private static int[] screen() {
        // The screen is always grabbed at 240×320, whatever size the phone was started with.
        Image image = Image.createImage(240, 320);
        display().paint(image.getGraphics());
        int[] data = new int[240 * 320];
        image.getRGB(data, 0, 240, 0, 0, 240, 320);
        return data;
    }

    public static void stop() {
        // The quit is skipped if the MIDlet has already exited or another one runs.
        if (quiz != null && MIDletBridge.getCurrentMIDlet() == quiz) {
            quiz.quit();
        }
    }
}
