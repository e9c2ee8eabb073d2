/*
 * Runs the game headless in MicroEmulator and drives it as a user would, through key events and
 * list selections. Waits poll because the game loads and races on its own threads. start must run
 * first: it sets the static midlet and game that every other method uses. Waits poll every 100 ms
 * up to a bound, then either return what is shown or throw an AssertionError.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// starts the game in MicroEmulator headless, as the phone does, and works its keys and lists
public class Phone {
    /**
     * Key codes sent to the display; SOFT_LEFT matches GameBase's default options key.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;
    public static RangeRoverG4Challenge midlet;
    public static RaceCanvas game;

    public static void start() throws Exception {
        // Set before the emulator starts, so the game's MIDI output goes to the test synthesizer.
        System.setProperty("javax.sound.midi.Synthesizer", "TestSynthesizer$Provider");
        Headless.main(new String[]{"--usesystemclassloader", "RangeRoverG4Challenge"});
        // Waits up to 10 seconds for the MIDlet to start.
        for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof RangeRoverG4Challenge); i++) {
            Thread.sleep(100);
        }
        midlet = (RangeRoverG4Challenge) MIDletBridge.getCurrentMIDlet();
        game = (RaceCanvas) midlet.game;
        // Returns once the first list is shown, which is the main menu after the start-up load.
        list();
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public static List list() throws Exception {
        return list(null);
    }

    public static List list(String title) throws Exception {
        for (int i = 0; i < 100 && !(current() instanceof List && (title == null || title.equals(current().getTitle()))); i++) {
            Thread.sleep(100);
        }
        return (List) current();
    }

    public static void choose(String entry) throws Exception {
        List list = list();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                // Calls commandAction the way an implicit List does when a row is selected.
                midlet.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError(entry + " is not in " + list.getTitle());
    }

    public static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // The key is held 120 ms so the game loop sees it, then 60 ms pass before the next key.
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(60);
    }

    public static void hold(int key, int ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    public static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // Each character is sent as its own key code, so '0' to '9' arrive as the codes
            // checkCheat accepts.
            press(digits.charAt(i));
        }
    }

    public static void waitForState(int gameState, int seconds) throws Exception {
        // Polls ten times a second; the state counts only while the canvas is in race mode 2.
        for (int i = 0; i < seconds * 10 && !(game.screenMode == 2 && game.gameState == gameState); i++) {
            Thread.sleep(100);
        }
        if (game.screenMode != 2 || game.gameState != gameState) {
            throw new AssertionError("no game state " + gameState + ": mode " + game.screenMode + " state " + game.gameState);
        }
    }

    // a new game for the nation, through the intro and the countdown into the race
    public static void race(int nation) throws Exception {
        choose("New game");
        // The nation is chosen by row index, not by name.
        list("Choose your nation").setSelectedIndex(nation, true);
        midlet.commandAction(List.SELECT_COMMAND, list());
        waitForState(2, 10);
        toRace();
    }

    public static void toRace() throws Exception {
        waitForState(2, 10);
        // FIRE steps through state 2 until it ends.
        while (game.gameState == 2) {
            press(FIRE);
        }
        waitForState(1, 10);
    }

    public static void options(String entry) throws Exception {
        press(SOFT_LEFT);
        list("Options");
        choose(entry);
    }

    // pauses the race through the options, types the digits and resumes it with FIRE
    public static void cheat(String digits) throws Exception {
        options("Continue");
        Thread.sleep(200);
        type(digits);
        press(FIRE);
    }
}
