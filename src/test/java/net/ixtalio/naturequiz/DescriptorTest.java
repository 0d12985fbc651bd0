/*
 * Starts the quiz through Phone with extra application descriptor lines and checks what each line
 * changes: the About text, the more-games item and its platform request, the soft key order, the
 * landscape warning and back-buffered drawing. PlatformAnswer registers itself as MicroEmulator's
 * bridge object to script the answer to platformRequest and forwards every other call. tearDown
 * registers the saved object again and puts back the static switches, because those statics
 * outlive each MIDlet run in the same JVM.
 */
package net.ixtalio.naturequiz;

import java.io.InputStream;

import net.ixtalio.api.GmgSettings;
import net.ixtalio.api.SpriteCanvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

import static net.ixtalio.naturequiz.Phone.*;
import static org.junit.Assert.*;

/** What the application descriptor (a JAD) sets up. */
public class DescriptorTest {

    /** The phone's answer to platformRequest, the rest handed on to MicroEmulator. */
    static class PlatformAnswer implements MicroEmulator {
        /**
         * The emulator registered when this object was built, which may be an earlier
         * PlatformAnswer; the other calls go to it, and tearDown registers it again.
         */
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        /**
         * TRUE or FALSE is returned as the request's result; null makes the request throw
         * SecurityException, which the test expects to open the connection error dialog.
         */
        final Boolean answer;
        /**
         * Last URL asked for, read by the assertions.
         */
        String url;

        PlatformAnswer(Boolean answer) {
            this.answer = answer;
            MIDletBridge.setMicroEmulator(this);
        }

        public boolean platformRequest(String url) {
            this.url = url;
            if (answer == null) {
                throw new SecurityException("no network");
            }
            return answer.booleanValue();
        }

        public RecordStoreManager getRecordStoreManager() { return phone.getRecordStoreManager(); }
        public Launcher getLauncher() { return phone.getLauncher(); }
        public String getAppProperty(String key) { return phone.getAppProperty(key); }
        public InputStream getResourceAsStream(String name) { return phone.getResourceAsStream(name); }
        public void notifyDestroyed(MIDletContext context) { phone.notifyDestroyed(context); }
        public void destroyMIDletContext(MIDletContext context) { phone.destroyMIDletContext(context); }
        public int checkPermission(String permission) { return phone.checkPermission(permission); }
    }

    private PlatformAnswer platform;

    @After
    public void tearDown() {
        if (platform != null) {
            // Only needed when the test created a PlatformAnswer.
            MIDletBridge.setMicroEmulator(platform.phone);
        }
        stop();
        // These statics persist across MIDlet starts in one JVM, so each is set back to false for
        // the next test.
        SpriteCanvas.flipSoftkeys = false;
        SpriteCanvas.allowLandscape = false;
        SpriteCanvas.doubleBuffered = false;
        GmgSettings.ignoreExitRequest = false;
    }

    @Test
    public void aboutShowsTheVersionFromTheDescriptor() throws Exception {
        startToMenu();
        openMenuItem(5);
        assertEquals("the about dialog", 0, number(quiz.mainMenu, "dialogKind"));
        // Phone.start always writes MIDlet-Version 2.1.0 into the descriptor, and the About text
        // must show it.
        assertTrue(UiLabels.aboutText.contains("Version 2.1.0"));
        press(SOFT_RIGHT);
        assertEquals("OK closes it", 0, number(quiz.mainMenu, "dialogState"));
    }

    @Test
    public void playMoreGamesOpensTheUrlAndQuitsUnlessDeclined() throws Exception {
        String url = "http://localhost/games";
        startToMenu("Sprite-GMG-URL: " + url, "Sprite-GMG-Label: More Nature Games");
        assertEquals("More Nature Games", GmgSettings.gmgLabel);
        // FALSE tells the MIDlet that it need not exit for the request, so the game must stay
        // current.
        platform = new PlatformAnswer(Boolean.FALSE);
        openMenuItem(6);
        assertEquals(url, platform.url);
        assertSame("declined: the game goes on", quiz, MIDletBridge.getCurrentMIDlet());
        // The item stays selected, so the next FIRE repeats the request; this time it throws, and
        // dialog kind 3 appears.
        platform = new PlatformAnswer(null);
        press(FIRE);
        assertEquals("the connection error", 3, number(quiz.mainMenu, "dialogKind"));
        press(SOFT_RIGHT);
        // TRUE asks the MIDlet to exit for the request, which the game follows by quitting.
        platform = new PlatformAnswer(Boolean.TRUE);
        press(FIRE);
        waitFor("the game to quit", () -> MIDletBridge.getCurrentMIDlet() != quiz);
    }

    @Test
    public void playMoreGamesStaysWhenTheDescriptorIgnoresTheExitRequest() throws Exception {
        startToMenu("Sprite-GMG-URL: http://localhost/games", "Sprite-GMG-IgnoreExitRequest: true");
        // Even with TRUE, the ignore line keeps the MIDlet running after the request.
        platform = new PlatformAnswer(Boolean.TRUE);
        openMenuItem(6);
        assertEquals("http://localhost/games", platform.url);
        assertSame(quiz, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void flippedSoftkeysSwapLeftAndRight() throws Exception {
        startToMenu("Sprite-Flip-Softkeys: true");
        // With the keys flipped, left no longer opens a dialog, while right opens dialog kind 2 in
        // state 1.
        press(SOFT_LEFT);
        assertEquals(0, number(quiz.mainMenu, "dialogState"));
        press(SOFT_RIGHT);
        assertEquals("the right key selects", 2, number(quiz.mainMenu, "dialogKind"));
        assertEquals(1, number(quiz.mainMenu, "dialogState"));
    }

    @Test
    public void landscapeScreenAsksForPortraitUnlessAllowed() throws Exception {
        // A 320x240 screen is wider than it is tall, so the splash shows the rotation warning and
        // FIRE starts no fade.
        start(320, 240);
        waitFor("a paint", () -> quiz.splashScreen.painted);
        assertTrue(((Boolean) get(quiz.splashScreen, "showingRotationWarning")).booleanValue());
        press(FIRE);
        assertEquals("keys wait for portrait", 0, number(quiz.splashScreen, "fadeFrames"));
        stop();
        start(320, 240, "Sprite-Allow-Landscape: true");
        waitFor("a paint", () -> quiz.splashScreen.painted);
        assertFalse(((Boolean) get(quiz.splashScreen, "showingRotationWarning")).booleanValue());
        press(FIRE);
        assertTrue(number(quiz.splashScreen, "fadeFrames") > 0);
    }

    @Test
    public void doubleBufferDrawsThroughABackBuffer() throws Exception {
        startToMenu("Sprite-Use-Double-Buffer: true");
        assertNotNull(get(SpriteCanvas.class, "backBuffer"));
        // At least a 240 by 20 area in the menu bar colour must appear in the painted screen.
        assertTrue("the menu bar is drawn", pixels(0x1a1a1a) >= 240 * 20);
    }
}
