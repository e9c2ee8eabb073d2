/*
 * Exercises the options and the cheats on one emulated phone. The tests run in name order, and
 * each picks up the game where the previous one left it. The emulator's device is wrapped in a
 * proxy that records the first argument of every vibrate call and forwards all calls to the real
 * device. Sound is observed through the note count of the test synthesizer that Phone.start
 * installs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    static RaceCanvas game;
    static Vector vibrations = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        game = Phone.game;
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations.addElement(args[0]);
                        }
                        return method.invoke(device, args);
                    }
                }));
    }

    /**
     * Returns from the options to the paused canvas and resumes the race with FIRE.
     */
    static void resume() throws Exception {
        Phone.choose("Continue");
        Thread.sleep(200);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_noSaveOutsideARace() throws Exception {
        // Main menu in state 2, before the race runs, saves nothing, so the main menu starts with
        // New game rather than Continue.
        Phone.choose("New game");
        Phone.list("Choose your nation");
        Phone.choose("Japan");
        Phone.waitForState(2, 10);
        Phone.options("Main menu");
        assertEquals("New game", Phone.list("Range Rover G4 Challenge").getString(0));
    }

    @Test
    public void b_theOptionsKeyOpensTheOptionsAndFireResumes() throws Exception {
        // Nation 9 is checked again by test e after the saved race is continued.
        Phone.race(9);
        Phone.press(Phone.SOFT_LEFT);
        List options = Phone.list("Options");
        assertEquals("Continue", options.getString(0));
        assertEquals("Sound: on", options.getString(1));
        assertEquals("Vibration: on", options.getString(2));
        assertEquals("Main menu", options.getString(3));
        Phone.choose("Continue");
        Thread.sleep(300);
        assertSame(game, Phone.current());
        // Opponent 1's y coordinate stays put while the race is paused and changes once FIRE
        // resumes it.
        assertTrue(game.paused);
        int y = game.racers[1][1];
        Thread.sleep(300);
        assertEquals(y, game.racers[1][1]);
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertFalse(game.paused);
        assertTrue(y != game.racers[1][1]);
    }

    @Test
    public void c_vibrationFollowsItsSetting() throws Exception {
        vibrations.removeAllElements();
        // Placing the player on the first key position picks the key up, which must vibrate for
        // 400 ms.
        game.racers[0][0] = game.keyPositions[0];
        game.racers[0][1] = game.keyPositions[1];
        Thread.sleep(300);
        assertTrue(vibrations.contains(new Integer(400)));
        // Each entry shows the current setting, so choosing "Vibration: on" switches vibration
        // off.
        Phone.options("Vibration: on");
        resume();
        vibrations.removeAllElements();
        int keys = game.keyCount;
        game.racers[0][0] = game.keyPositions[0];
        game.racers[0][1] = game.keyPositions[1];
        Thread.sleep(300);
        assertEquals(keys - 1, game.keyCount);
        assertTrue(vibrations.isEmpty());
    }

    @Test
    public void d_theMusicFollowsTheSoundSetting() throws Exception {
        int notes = TestSynthesizer.notes;
        Thread.sleep(1000);
        assertTrue(TestSynthesizer.notes > notes);
        // Choosing "Sound: on" mutes the music and "Sound: off" brings it back, each measured over
        // one second.
        Phone.options("Sound: on");
        resume();
        notes = TestSynthesizer.notes;
        Thread.sleep(1000);
        assertEquals(notes, TestSynthesizer.notes);
        Phone.options("Sound: off");
        resume();
        Thread.sleep(1000);
        assertTrue(TestSynthesizer.notes > notes);
    }

    @Test
    public void e_aSavedRaceContinuesWithItsState() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.list("Options");
        // Snapshot taken while the options list pauses the race, before Main menu saves it.
        int x = game.racers[0][0];
        int keys = game.keyCount;
        int width = game.mapWidth;
        byte[] scores = (byte[]) game.scores.clone();
        byte[] group = (byte[]) game.groups[0].clone();
        Phone.choose("Main menu");
        Phone.list("Range Rover G4 Challenge");
        Phone.choose("Continue");
        // A continued race goes straight to state 1; the player's x may drift by less than one
        // 2048-unit map cell.
        Phone.waitForState(1, 10);
        assertTrue(Math.abs(x - game.racers[0][0]) < 2048);
        assertEquals(keys, game.keyCount);
        assertEquals(width, game.mapWidth);
        assertArrayEquals(scores, game.scores);
        assertArrayEquals(group, game.groups[0]);
        assertEquals(9, game.playerCharacter);
    }

    @Test
    public void f_aCheatWorksWhilePausedAndAWrongDigitDoesNothing() throws Exception {
        // Checkpoints hold four values each, so last is the index of the final checkpoint;
        // racers[0][12] is the player's checkpoint.
        int last = game.checkpoints.length / 4 - 1;
        int checkpoint = game.racers[0][12];
        // Digits typed while paused: a sequence that matches no cheat leaves the checkpoint alone,
        // and the other one moves the player to the last checkpoint.
        Phone.cheat("36353834");
        assertEquals(checkpoint, game.racers[0][12]);
        Phone.cheat("36353835");
        assertEquals(last, game.racers[0][12]);
    }

    @Test
    public void g_aFinishedRaceIsNotContinued() throws Exception {
        // A cheat that finishes the race reaches state 3, after which Main menu saves nothing.
        Phone.cheat("75478602");
        Phone.waitForState(3, 10);
        Phone.options("Main menu");
        assertEquals("New game", Phone.list("Range Rover G4 Challenge").getString(0));
    }
}
