/*
 * Drives one emulated phone session through the game's menu and checks menu labels, loaded images,
 * the two settings, text wrapping, token replacement, image decoding, cheat detection and exit.
 * Phone is started once and all tests share Phone.game and Phone.midlet, so earlier tests leave
 * state for later ones. The letter prefixes together with name ordering fix the run order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Name order puts z_exitEndsTheGame last, since it ends the MIDlet that every other test uses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the whole class, not before each test, so no test gets a fresh game.
        Phone.start();
    }

    @Test
    public void a_startReachesTheMainMenuWithTextsGlyphsAndFlags() throws Exception {
        List menu = Phone.list();
        assertEquals("Range Rover G4 Challenge", menu.getTitle());
        assertEquals("New game", menu.getString(0));
        assertEquals("Sound: on", menu.getString(1));
        assertEquals("Vibration: on", menu.getString(2));
        assertEquals("Exit", menu.getString(3));
        assertEquals("Stage 1 of 6", Phone.game.texts[13]);
        // One glyph per 8-bit character code; later tests index this array directly with chars
        // such as 'W' and ' '.
        assertEquals(256, GameBase.font.glyphImages.length);
        assertEquals(18, Phone.game.characterImages.length);
        assertEquals(18, Phone.midlet.flagImages.length);
        assertNotNull(Phone.game.loadingImage);
        assertEquals(10, Phone.game.digitImages.length);
    }

    @Test
    public void b_soundAndVibrationFlip() throws Exception {
        Phone.choose("Sound: on");
        assertFalse(Phone.game.soundEnabled);
        assertEquals("Sound: off", Phone.list().getString(1));
        Phone.choose("Vibration: on");
        assertFalse(Phone.game.vibrationEnabled);
        // Choosing each entry again flips it back, so both settings end on for the tests that
        // follow.
        Phone.choose("Sound: off");
        Phone.choose("Vibration: off");
        assertTrue(Phone.game.soundEnabled);
        assertTrue(Phone.game.vibrationEnabled);
        assertEquals("Vibration: on", Phone.list().getString(2));
    }

    @Test
    public void c_textIsWrappedAndMeasuredByGlyph() {
        GameBase game = Phone.game;
        int width = GameBase.font.glyphImages['W'].getWidth();
        // A limit of five W widths fits "WW WW" on one line, as asserted, and pushes WWW to a
        // second line; substring(6) skips "WW WW\n" so only that second line is measured.
        String wrapped = game.wrapText("WW WW WWW", width * 5);
        assertEquals("WW WW\nWWW", wrapped);
        assertEquals(width * 4 + GameBase.font.glyphImages[' '].getWidth(), game.textWidth("WW WW"));
        assertEquals(width * 3, game.textWidth(wrapped.substring(6)));
        // Two lines give two font heights plus one spacing between them.
        assertEquals(2 * GameBase.font.fontHeight + GameBase.font.lineSpacing, game.textHeight(wrapped));
        assertEquals("one\ntwo", game.wrapText("one\ntwo", 1000));
    }

    @Test
    public void d_placeTextIsPutIntoItsToken() {
        GameBase game = Phone.game;
        String place = game.toGlyphText("2", GameBase.font.glyphNames) + Phone.game.texts[20];
        // Both # tokens are replaced, not only the first.
        assertEquals("in 2nd place, 2nd", GameBase.replace("in # place, #", "#", place));
        assertEquals("no token", GameBase.replace("no token", "#", place));
    }

    @Test
    public void e_paletteIndexZeroIsTransparentOnlyInAlphaMode() {
        // With these bytes pixel 0 must come out fully transparent and pixel 1 opaque red; once
        // byte 6 changes, the same pixel 0 must be opaque black.
        byte[] bsi = {0, 12, 0, 2, 0, 1, (byte) 0xC3, 2, 0, 0, 0, (byte) 0xFF, 0, 0, 0, 1};
        int[] rgb = new int[2];
        GameBase.createImage(bsi).getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertEquals(0, rgb[0] >>> 24);
        assertEquals(0xFFFF0000, rgb[1]);
        bsi[6] = 0x43;
        Image opaque = GameBase.createImage(bsi);
        opaque.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertEquals(0xFF000000, rgb[0]);
    }

    @Test
    public void f_aCheatIsTheKeypadDigitsOfItsLetters() {
        GameBase game = Phone.game;
        // A lone key returns -1; only the last key of a full sequence returns the cheat's index,
        // so each loop keeps just the final result.
        assertEquals(-1, game.checkCheat('3'));
        int found = -1;
        for (int i = 0; i < 8; i++) {
            found = game.checkCheat("36353835".charAt(i));
        }
        assertEquals(0, found);
        for (int i = 0; i < 8; i++) {
            found = game.checkCheat("75478606".charAt(i));
        }
        assertEquals(8, found);
        for (int i = 0; i < 8; i++) {
            // A FIRE press at position 4 breaks the sequence, so no cheat completes.
            found = game.checkCheat(i == 4 ? Phone.FIRE : "36353835".charAt(i));
        }
        assertEquals(-1, found);
    }

    @Test
    public void z_exitEndsTheGame() throws Exception {
        Phone.choose("Exit");
        // Gives the exit time to finish before checking that the MIDlet's context is gone.
        Thread.sleep(500);
        assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
    }
}
