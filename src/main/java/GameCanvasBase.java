/*
 * Shows the game canvas full screen and builds the menus around it, passing each choice to the
 * canvas as a load or a setting. Every load goes through load, which puts the canvas in loading
 * mode and starts GameBase.run on a new thread; run calls back loadFlags, paintProgress and
 * showMenu. Menu entries are indexes into game.texts, kept in items beside the List so that a
 * selected row maps back to its entry. A race left through Main menu is stored as record 1 of the
 * record store "race". Continue on the main menu loads that record, and game over or the next Main
 * menu deletes it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// the MIDlet: the game canvas full screen, the menus around it, and the saved race
public abstract class GameCanvasBase extends MIDlet implements CommandListener {
    /**
     * Indexes into game.texts. The off text of sound and of vibration directly follows its on
     * text, at 29 and 31, and the 18 nation names start at FIRST_NATION.
     */
    private static final int TITLE = 24;
    private static final int CONTINUE = 25;
    private static final int NEW_GAME = 26;
    private static final int OPTIONS = 27;
    private static final int SOUND_ON = 28;
    private static final int VIBRATION_ON = 30;
    private static final int EXIT = 32;
    private static final int MAIN_MENU = 33;
    private static final int NATIONS = 34;
    private static final int FINAL_SCORE = 35;
    private static final int FIRST_NATION = 36;
    public GameBase game;
    public int startLevel;
    public int playerCount;
    public Image[] flagImages;
    private Display display;
    private List list;
    private int listTitle;
    private int[] items;

    public GameCanvasBase(GameBase game, boolean sound, boolean vibration, int[] colors) {
        this.game = game;
        game.soundEnabled = sound;
        game.vibrationEnabled = vibration;
        game.listener = this;
        game.continueCommand = new Command("Continue", Command.SCREEN, 1);
        game.gameOverCommand = new Command("Game over", Command.SCREEN, 1);
        game.optionsCommand = new Command("Options", Command.SCREEN, 1);
        game.setFullScreenMode(true);
    }

    public abstract void loadFlags(Gauge g);

    public abstract void paintProgress(Graphics g, int progress);

    /**
     * Display stays null until the first start, so the start-up load runs once and a resume after
     * pauseApp does nothing.
     */
    protected void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
            load(0, 0, null);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        game.shutdown();
    }

    // the game canvas in its loading mode; GameBase.run does the load
    private void load(int action, int nation, byte[] data) {
        // hideNotify pauses a running race before the mode changes.
        game.hideNotify();
        game.loadAction = action;
        game.loadNation = nation;
        game.loadData = data;
        game.screenMode = 1;
        game.gauge.setValue(0);
        display.setCurrent(game);
        new Thread(game).start();
    }

    public void showMenu() {
        display.setCurrent(menu());
    }

    private List menu() {
        if (savedGame() != null) {
            return list(TITLE, new int[]{CONTINUE, NEW_GAME, SOUND_ON, VIBRATION_ON, EXIT});
        }
        return list(TITLE, new int[]{NEW_GAME, SOUND_ON, VIBRATION_ON, EXIT});
    }

    /**
     * Entries are adjusted in place: a disabled sound or vibration entry moves to its off text, so
     * SOUND_ON, 28, becomes 29.
     */
    private List list(int title, int[] entries) {
        listTitle = title;
        items = entries;
        list = new List(game.texts[title], List.IMPLICIT);
        for (int i = 0; i < items.length; i++) {
            if (items[i] == SOUND_ON && !game.soundEnabled || items[i] == VIBRATION_ON && !game.vibrationEnabled) {
                items[i]++;
            }
            list.append(game.texts[items[i]], null);
        }
        list.setCommandListener(this);
        return list;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == game.continueCommand) {
            // The game's own continue command starts the next level through startLevel.
            load(2, 0, null);
        } else if (c == game.gameOverCommand) {
            // Game over leaves race mode and deletes the saved race, so the menu shown after the 3
            // second alert has no Continue.
            game.screenMode = 0;
            try {
                RecordStore.deleteRecordStore("race");
            } catch (Exception e) {}
            Alert alert = new Alert(game.texts[TITLE], game.texts[FINAL_SCORE] + game.finalScore, null, null);
            alert.setTimeout(3000);
            display.setCurrent(alert, menu());
        } else if (c == game.optionsCommand) {
            display.setCurrent(list(OPTIONS, new int[]{CONTINUE, SOUND_ON, VIBRATION_ON, MAIN_MENU}));
        } else if (d == list && listTitle == NATIONS) {
            load(1, list.getSelectedIndex(), null);
        } else if (d == list) {
            select(items[list.getSelectedIndex()], list.getSelectedIndex());
        }
    }

    private void select(int item, int index) {
        // Continue in the options shows the paused canvas again, and the player resumes it with
        // FIRE.
        if (item == CONTINUE && listTitle == OPTIONS) {
            display.setCurrent(game);
        } else if (item == CONTINUE) {
            load(3, 0, savedGame());
        } else if (item == NEW_GAME) {
            listTitle = NATIONS;
            list = new List(game.texts[NATIONS], List.IMPLICIT);
            // Needs loadFlags to have filled flagImages with 18 images.
            for (int i = 0; i < 18; i++) {
                list.append(game.texts[FIRST_NATION + i], flagImages[i]);
            }
            list.setCommandListener(this);
            display.setCurrent(list);
        } else if (item >= SOUND_ON && item <= VIBRATION_ON + 1) {
            // Toggling flips between the on and off text, since 28 ^ 1 = 29 and 31 ^ 1 = 30, and
            // the row's text is replaced in place.
            if (item < VIBRATION_ON) {
                game.soundEnabled = !game.soundEnabled;
            } else {
                game.vibrationEnabled = !game.vibrationEnabled;
            }
            items[index] ^= 1;
            list.set(index, game.texts[items[index]], null);
        } else if (item == MAIN_MENU) {
            try {
                // The old save is deleted first, so a race that is not running leaves no save, and
                // a running one is added to a fresh store as its record 1.
                RecordStore.deleteRecordStore("race");
            } catch (Exception e) {}
            if (game.isRaceRunning()) {
                try {
                    byte[] data = game.saveGame();
                    RecordStore store = RecordStore.openRecordStore("race", true);
                    try {
                        store.addRecord(data, 0, data.length);
                    } finally {
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            showMenu();
        } else if (item == EXIT) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    private byte[] savedGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("race", false);
            try {
                // A missing store or record counts as no saved race.
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
