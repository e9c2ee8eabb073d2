/*
 * Plays one game from a new race through every level to the final score on one emulated phone,
 * with tests in name order that each start from the state the previous one left. The tests read
 * and write the canvas fields directly. racers[0] is the player, with x and y in elements 0 and 1
 * and the checkpoint in element 12. Positions use 2048 units per map cell, so a coordinate shifted
 * right by 11 is a cell, and tiles above 12 are drivable. Cheats typed through Phone.cheat finish
 * levels or jump checkpoints so that each level is reached quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    static RaceCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        game = Phone.game;
    }

    // FIRE until the result screen changes
    static void next() throws Exception {
        int state = game.gameState;
        // Stops after 20 presses or when race mode is left, so a screen that ignores FIRE cannot
        // hang the test.
        for (int i = 0; i < 20 && game.gameState == state && game.screenMode == 2; i++) {
            Phone.press(Phone.FIRE);
        }
    }

    static void finishWith(String cheat) throws Exception {
        Phone.cheat(cheat);
        Phone.waitForState(3, 10);
    }

    @Test
    public void a_newGameReachesLevel0RaceWithTheChosenNation() throws Exception {
        // Nation 5 becomes the player's character and the first entry of its group, and the
        // checkpoint count starts at 1.
        Phone.race(5);
        assertEquals(5, game.playerCharacter);
        assertEquals(5, game.groups[0][0]);
        assertEquals(1, game.racers[0][12]);
    }

    // UP, and LEFT or RIGHT toward the point, for the given time
    static void driveToward(int x, int y, int ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            int[] me = game.racers[0];
            // atan2(dx, me[1] - y) gives the bearing clockwise from up, since y grows downward;
            // the code treats me[2] >> 10 as the heading in the same degrees.
            double turn = Math.toDegrees(Math.atan2(x - me[0], me[1] - y)) - (me[2] >> 10);
            // Normalises the turn to the range -180 to 180: a difference of 350 gives (350 + 540)
            // % 360 - 180 = -10, a left turn.
            turn = ((turn % 360) + 540) % 360 - 180;
            // Within 8 degrees either way the car only accelerates.
            int key = turn > 8 ? Phone.RIGHT : turn < -8 ? Phone.LEFT : Phone.UP;
            // UP stays held together with the steering key for each 100 ms step.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.UP);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            Thread.sleep(100);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.UP);
        }
    }

    @Test
    public void ab_drivingTheCourseBackwardsFromTheStartCountsNoCheckpoint() throws Exception {
        // The checkpoint before the finish; driving to it backwards from the start must not count.
        int last = game.checkpoints.length / 4 - 2;
        driveToward((game.checkpoints[last * 4] + game.checkpoints[last * 4 + 2]) / 2,
                (game.checkpoints[last * 4 + 1] + game.checkpoints[last * 4 + 3]) / 2, 6000);
        assertEquals(1, game.gameState);
        assertEquals(1, game.racers[0][12]);
    }

    // on each surface of the level, whatever surface opponent 3 is on: DOWN after a short drive stops the car where it is
    @Test
    public void ac_brakingStopsTheCarOnEverySurface() throws Exception {
        for (int surface = 13; surface < 16; surface++) {
            int cell = 0;
            while (!uniform(cell, surface)) {
                cell++;
            }
            // Centre of the cell, at column or row times 2048 plus half a cell: with mapWidth 40,
            // cell 85 is column 5, row 2, giving x 11264 and y 5120.
            int x = (cell % game.mapWidth << 11) + 1024;
            int y = (cell / game.mapWidth << 11) + 1024;
            int[] me = game.racers[0];
            me[0] = x;
            me[1] = y;
            me[3] = 0;
            me[4] = 0;
            me[5] = 0;
            me[8] = 0;
            game.racers[3][0] = x;
            game.racers[3][1] = y;
            Phone.hold(Phone.UP, 400);
            // Element 6, read as the speed after 400 ms of UP, is the bound that braking must stay
            // under.
            int drove = me[6];
            int fastest = 0;
            boolean stopped = false;
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.DOWN);
            // 30 steps of 10 ms with DOWN held. The speed must reach 0 and never double what the
            // drive reached, and the car must end within one cell of its start.
            for (int i = 0; i < 30; i++) {
                game.racers[3][0] = x;
                game.racers[3][1] = y;
                fastest = Math.max(fastest, me[6]);
                stopped |= me[6] == 0;
                Thread.sleep(10);
            }
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.DOWN);
            assertTrue("surface " + surface + ": " + fastest + " after " + drove, drove > 0 && fastest < 2 * drove && stopped);
            assertTrue("surface " + surface, Math.abs(me[0] - x) < 2048 && Math.abs(me[1] - y) < 2048);
        }
        assertEquals(1, game.gameState);
    }

    // the cell and the cells up to two around it are of the surface
    static boolean uniform(int cell, int surface) {
        // A 5 by 5 block centred on the cell; indexes off either end of the map fail the check.
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                int at = cell + dy * game.mapWidth + dx;
                if (at < 0 || at >= game.tileMap.length || game.tileMap[at] != surface) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void b_eachEventTypeLoadsAndMovesThePlayerUnderItsKeys() throws Exception {
        // The key that moves the player in each level's event; 0 stands for typing all ten digits.
        int[] keys = {Phone.UP, Phone.UP, Phone.UP, Phone.RIGHT, 0};
        for (int level = 0; level < 5; level++) {
            int x = game.racers[0][0];
            int y = game.racers[0][1];
            for (int i = 0; i < 20 && x == game.racers[0][0] && y == game.racers[0][1]; i++) {
                if (keys[level] != 0) {
                    Phone.hold(keys[level], 300);
                } else {
                    Phone.type("0123456789");
                }
            }
            assertTrue("level " + level, x != game.racers[0][0] || y != game.racers[0][1]);
            if (level < 4) {
                // The cheat's last digit is level + 2, so level 0 uses 75478602. The result
                // screens are then stepped through to the next level's state 2 and its start.
                finishWith("7547860" + (level + 2));
                while (game.gameState != 2 || game.screenMode != 2) {
                    next();
                }
                Phone.toRace();
            }
        }
    }

    @Test
    public void c_aFinishedLevelLeadsThroughTheResultsToTheNextLevel() throws Exception {
        // results rows are read as character, place and points, with points equal to 5 minus the
        // place, and the player, character 5, places first.
        finishWith("75478602");
        int[] before = new int[18];
        for (int i = 0; i < 18; i++) {
            before[i] = game.scores[i];
        }
        for (int row = 0; row < 4; row++) {
            assertEquals(5 - game.results[row][1], game.results[row][2]);
            if (game.results[row][0] == 5) {
                assertEquals(1, game.results[row][1]);
            }
        }
        next();
        // States 4, 5 and 6 are successive result screens. State 5 orders the level's rows by
        // place with points not rising. State 6 lists all 18 characters by total score, none of
        // them lower than before the level.
        assertEquals(4, game.gameState);
        next();
        assertEquals(5, game.gameState);
        for (int row = 0; row < 4; row++) {
            assertEquals(row + 1, game.results[row][1]);
            assertTrue(row == 0 || game.results[row][2] <= game.results[row - 1][2]);
        }
        next();
        assertEquals(6, game.gameState);
        assertEquals(18, game.results.length);
        for (int row = 0; row < 18; row++) {
            assertEquals(game.scores[game.results[row][0]], game.results[row][2]);
            assertTrue(row == 0 || game.results[row][2] <= game.results[row - 1][2]);
            assertTrue(game.scores[row] >= before[row]);
        }
        next();
        Phone.waitForState(2, 10);
        // The integer quotient must be 1, so the tile map holds one mapWidth by mapHeight grid.
        assertEquals(2, game.tileMap.length / (game.mapWidth * game.mapHeight) + 1);
        Phone.toRace();
    }

    @Test
    public void d_theFinishCountsOnlyAsTheNextCheckpoint() throws Exception {
        // Dropping the player on the finish while checkpoints remain leaves the race running and
        // the checkpoint below last.
        int last = game.checkpoints.length / 4 - 1;
        int x = (game.checkpoints[last * 4] + game.checkpoints[last * 4 + 2]) / 2;
        int y = (game.checkpoints[last * 4 + 1] + game.checkpoints[last * 4 + 3]) / 2;
        game.racers[0][0] = x;
        game.racers[0][1] = y;
        Thread.sleep(500);
        assertEquals(1, game.gameState);
        assertTrue(game.racers[0][12] < last);
    }

    @Test
    public void e_wallsHoldThePlayer() throws Exception {
        int cell = game.racers[0][1] >> 11;
        int x = game.racers[0][0] >> 11;
        // Walks left along the player's row to the cell whose left neighbour is 12 or below. The
        // car is then placed there repeatedly with element 3 at -40000 and must still stand on a
        // tile above 12 afterwards.
        while (game.tileMap[cell * game.mapWidth + x - 1] > 12) {
            x--;
        }
        for (int i = 0; i < 20; i++) {
            game.racers[0][0] = (x << 11) + 1024;
            game.racers[0][1] = (cell << 11) + 1024;
            game.racers[0][3] = -40000;
            game.racers[0][4] = 0;
            Thread.sleep(50);
        }
        Thread.sleep(300);
        int at = game.tileMap[(game.racers[0][1] >> 11) * game.mapWidth + (game.racers[0][0] >> 11)];
        assertTrue("in wall " + at, at > 12);
    }

    @Test
    public void f_aKeyIsPickedUpWhereItLies() throws Exception {
        int keys = game.keyCount;
        // The player is put on the key's position and has half a second to pick it up.
        game.racers[0][0] = game.keyPositions[0];
        game.racers[0][1] = game.keyPositions[1];
        Thread.sleep(500);
        assertEquals(keys - 1, game.keyCount);
    }

    @Test
    public void g_theLastLevelEndsInTheFinalScoreAndTheMainMenu() throws Exception {
        // Finishes the level, reaches the last level's race, saves it and continues it, then jumps
        // to the last checkpoint and drives until the race ends.
        finishWith("75478606");
        while (game.gameState != 2 || game.screenMode != 2) {
            next();
        }
        Phone.toRace();
        Phone.options("Main menu");
        Phone.list("Range Rover G4 Challenge");
        Phone.choose("Continue");
        Phone.waitForState(1, 10);
        Phone.cheat("36353835");
        for (int i = 0; i < 30 && game.gameState == 1; i++) {
            Phone.hold(Phone.UP, 300);
        }
        while (game.gameState != 7) {
            next();
        }
        // The total of the player, character 5, is what the final score alert must show.
        int score = game.scores[5];
        for (int i = 0; i < 40; i++) {
            // FIRE stays pressed when the alert appears and is released after the check.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
            Thread.sleep(150);
            if (Phone.current() instanceof Alert) {
                break;
            }
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.FIRE);
            Thread.sleep(60);
        }
        assertEquals("Final score: " + score, ((Alert) Phone.current()).getString());
        assertEquals(score, game.finalScore);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.FIRE);
        // The alert times out after 3 seconds, and because the save was deleted the menu starts
        // with New game.
        Thread.sleep(3000);
        assertEquals("Range Rover G4 Challenge", Phone.list().getTitle());
        assertEquals("New game", Phone.list().getString(0));
    }
}
