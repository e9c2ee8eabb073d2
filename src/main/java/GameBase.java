/*
 * Runs a MIDP canvas in two modes, loading and race, and supplies the text and image helpers that
 * subclasses draw with. A MIDlet listener sets loadAction and its arguments, shows the canvas and
 * starts a thread on run. run performs the load on that thread while the overridden gauge repaints
 * the progress, then either returns to the menu or switches screenMode to 2. In race mode,
 * keyPressed and hideNotify pause and resume play, and checkCheat matches typed digit keys against
 * the words registered with addCheat. The glyph text helpers share the static font, whose
 * lineBreak token splits lines: wrapText inserts it, and textWidth, textHeight and drawText
 * measure and draw by it.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the game's canvas: text, images, cheats and the loading screen under the race
public abstract class GameBase extends Canvas implements Runnable {
    /**
     * Keypad digit for each lowercase letter, indexed by the letter minus 'a': 'a' to 'c' give
     * '2', 's' gives '7' and 'z' gives '9'.
     */
    private static final String KEYPAD = "22233344455566677778889999";
    public static GameFont font;
    public String[] texts;
    public boolean paused;
    public boolean repaintPending;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    // 1 loading, 2 the race
    public int screenMode;
    /**
     * Key code that opens the options during a race; -6 is the code the tests send as the left
     * soft key.
     */
    public int optionsKey = -6;
    public int finalScore;
    public GameCanvasBase listener;
    public Command gameOverCommand;
    public Command continueCommand;
    public Command optionsCommand;
    // 0 start, 1 newGame, 2 startLevel, 3 loadGame
    public int loadAction;
    public int loadNation;
    public byte[] loadData;
    /**
     * Every setValue repaints and flushes the repaint at once, so the loading screen shows new
     * progress while run still occupies the worker thread.
     */
    public Gauge gauge = new Gauge(null, false, 100, 0) {
        public void setValue(int value) {
            super.setValue(value);
            GameBase.this.repaint();
            GameBase.this.serviceRepaints();
        }
    };
    private Random randomizer = new Random();
    /**
     * Digit strings of the registered cheats, in the order added; the position of each is the
     * number checkCheat returns for it.
     */
    private Vector cheats = new Vector();
    /**
     * Digits typed since the last non-digit key or the last matched cheat.
     */
    private String typedDigits = "";

    public abstract void initGame();

    public abstract void newGame(int nation, Gauge gauge);

    public abstract void startLevel(Gauge gauge);

    public abstract void loadGame(byte[] data, Gauge gauge);

    public abstract byte[] saveGame();

    public abstract boolean isRaceRunning();

    public abstract void shutdown();

    public static Image createImage(byte[] bs) {
        // Header layout, all big-endian: bytes 0 and 1 give the offset of the pixel bytes minus 2,
        // bytes 2 to 5 give the width and height, byte 6 is the alpha flag and byte 7 is the
        // palette size, followed by three bytes of red, green and blue per palette entry from byte
        // 8.
        int start = ((bs[0] & 0xff) << 8 | bs[1] & 0xff) + 2;
        int width = (bs[2] & 0xff) << 8 | bs[3] & 0xff;
        int height = (bs[4] & 0xff) << 8 | bs[5] & 0xff;
        boolean alpha = (bs[6] & 0xff) == 0xC3;
        int[] palette = new int[bs[7] & 0xff];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = 0xFF000000 | (bs[8 + i * 3] & 0xff) << 16 | (bs[9 + i * 3] & 0xff) << 8 | bs[10 + i * 3] & 0xff;
        }
        // One index byte per pixel, row after row; a 2 by 3 image reads 6 bytes from start.
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            int index = bs[start + i] & 0xff;
            // With alpha, index 0 leaves the pixel at 0, fully transparent; every other pixel gets
            // its opaque palette colour.
            if (!alpha || index != 0) {
                rgb[i] = palette[index];
            }
        }
        return Image.createRGBImage(rgb, width, height, alpha);
    }

    /**
     * Copies the text between matches plus the replacement for each match, resuming the search
     * after the match so inserted text is never searched again: replace("a-b-c", "-", "+") gives
     * "a+b+c".
     */
    public static String replace(String text, String token, String with) {
        StringBuffer buffer = new StringBuffer();
        int from = 0;
        for (int at = text.indexOf(token); at != -1; at = text.indexOf(token, from)) {
            buffer.append(text.substring(from, at)).append(with);
            from = at + token.length();
        }
        return buffer.append(text.substring(from)).toString();
    }

    public byte[] readResource(InputStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads in 1 KB chunks until read reports no more bytes, then closes the stream it was
        // given.
        for (int read = stream.read(buffer); read > 0; read = stream.read(buffer)) {
            out.write(buffer, 0, read);
        }
        stream.close();
        return out.toByteArray();
    }

    public int random(int n) {
        return randomizer.nextInt(n);
    }

    /**
     * Widest line in pixels: glyph widths add up per line and restart at each lineBreak, and
     * characters past the end of the glyph table add nothing.
     */
    public int textWidth(String s) {
        int width = 0;
        int line = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith(font.lineBreak, i)) {
                line = 0;
            } else if (s.charAt(i) < font.glyphImages.length) {
                line += font.glyphImages[s.charAt(i)].getWidth();
            }
            if (line > width) {
                width = line;
            }
        }
        return width;
    }

    /**
     * Counts the lines as lineBreak occurrences plus one; three lines with fontHeight 10 and
     * lineSpacing 2 give 3 * 10 + 2 * 2 = 34.
     */
    public int textHeight(String s) {
        int lines = 1;
        for (int at = s.indexOf(font.lineBreak); at != -1; at = s.indexOf(font.lineBreak, at + 1)) {
            lines++;
        }
        return lines * font.fontHeight + (lines - 1) * font.lineSpacing;
    }

    /**
     * Greedy word wrap: each word runs to the next space or lineBreak, whichever comes first. It
     * joins the current line while the joined line fits the width; otherwise the line is emitted
     * and the word starts the next one. A word alone on a line is never split, even if it is wider
     * than width.
     */
    public String wrapText(String s, int width) {
        StringBuffer text = new StringBuffer();
        String line = "";
        int from = 0;
        // Allowing from to equal the length lets the last word, which ends at s.length(), still be
        // processed; from then passes the length and the loop stops.
        while (from <= s.length()) {
            int space = s.indexOf(' ', from);
            int lineBreak = s.indexOf(font.lineBreak, from);
            int end = space;
            if (end == -1 || lineBreak != -1 && lineBreak < end) {
                end = lineBreak;
            }
            if (end == -1) {
                end = s.length();
            }
            String word = s.substring(from, end);
            if (line.length() > 0 && textWidth(line + " " + word) > width) {
                text.append(line).append(font.lineBreak);
                line = word;
            } else if (line.length() > 0) {
                line = line + " " + word;
            } else {
                line = word;
            }
            // An explicit break always flushes the line and skips the whole token, which may be
            // longer than one character; a space is skipped as one character.
            if (end == lineBreak) {
                text.append(line).append(font.lineBreak);
                line = "";
                from = end + font.lineBreak.length();
            } else {
                from = end + 1;
            }
        }
        return text.append(line).toString();
    }

    /**
     * Draws each lineBreak-separated line at y, advancing y by fontHeight plus lineSpacing. With
     * HCENTER, x is the centre of each line, measured with the font's glyph table rather than the
     * glyphs passed in.
     */
    public void drawText(Graphics graphics, String s, Image[] glyphs, int x, int y, int anchor) {
        int from = 0;
        while (from <= s.length()) {
            int end = s.indexOf(font.lineBreak, from);
            if (end == -1) {
                end = s.length();
            }
            String line = s.substring(from, end);
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX -= textWidth(line) / 2;
            }
            for (int i = 0; i < line.length(); i++) {
                // Character values are glyph indexes, as toGlyphText produces them; values outside
                // glyphs are skipped without advancing.
                if (line.charAt(i) < glyphs.length) {
                    graphics.drawImage(glyphs[line.charAt(i)], lineX, y, Graphics.TOP | Graphics.LEFT);
                    lineX += glyphs[line.charAt(i)].getWidth();
                }
            }
            y += font.fontHeight + font.lineSpacing;
            from = end + font.lineBreak.length();
        }
    }

    /**
     * Turns each character into the index of the equal one-character entry in glyphNames, so the
     * result can be drawn with drawText; characters that have no entry are dropped.
     */
    public String toGlyphText(String s, String[] glyphNames) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            for (int c = 0; c < glyphNames.length; c++) {
                if (glyphNames[c].equals(s.substring(i, i + 1))) {
                    text.append((char) c);
                    break;
                }
            }
        }
        return text.toString();
    }

    // a cheat is typed as the keypad digits of its letters
    public void addCheat(String word) {
        // Only lowercase letters are translated; digits and other characters stay as they are, so
        // "ab1" becomes "221".
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            digits.append(c >= 'a' && c <= 'z' ? KEYPAD.charAt(c - 'a') : c);
        }
        cheats.addElement(digits.toString());
    }

    /**
     * Any key outside '0' to '9' clears the typed digits and reports no cheat. Otherwise the digit
     * is appended and each cheat is tested as a suffix, in the order added, so a cheat matches
     * however many digits came before it. The first match clears the buffer and returns its index;
     * with no match the result is -1.
     */
    public int checkCheat(int keyCode) {
        if (keyCode < '0' || keyCode > '9') {
            typedDigits = "";
            return -1;
        }
        typedDigits += (char) keyCode;
        for (int i = 0; i < cheats.size(); i++) {
            if (typedDigits.endsWith((String) cheats.elementAt(i))) {
                typedDigits = "";
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the duration reaches the device, and only while vibration is switched on.
     */
    public void vibrate(int strength, int ms) {
        if (vibrationEnabled) {
            Display.getDisplay(listener).vibrate(ms);
        }
    }

    protected void keyPressed(int keyCode) {
        // Keys are ignored outside the race, including while loading.
        if (screenMode != 2) {
            return;
        }
        if (keyCode == optionsKey) {
            listener.commandAction(optionsCommand, this);
        } else if (paused && getGameAction(keyCode) == FIRE && (keyCode < '0' || keyCode > '9')) {
            paused = false;
            showNotify();
        }
    }

    /**
     * Leaving the race screen, for the options list or by the system, pauses the race; FIRE in
     * keyPressed resumes it.
     */
    protected void hideNotify() {
        if (screenMode == 2) {
            paused = true;
        }
    }

    protected void paint(Graphics graphics) {
        // Only the loading screen is painted here, through the listener with the gauge value from
        // 0 to 100.
        if (screenMode == 1) {
            listener.paintProgress(graphics, gauge.getValue());
        }
    }

    // the pending load, on the loading screen
    public void run() {
        try {
            // Start-up load: the font, the texts, the flags and the game data, followed by the
            // main menu instead of the race.
            if (loadAction == 0) {
                font = new GameFont();
                String all = new String(readResource(getClass().getResourceAsStream("/texts")), "UTF-8");
                Vector lines = new Vector();
                // Every line must end with '\n'. The texts are indexed by line number, and
                // GameCanvasBase's menu constants pick their strings by that number.
                for (int from = 0; from < all.length(); from = all.indexOf('\n', from) + 1) {
                    lines.addElement(all.substring(from, all.indexOf('\n', from)));
                }
                texts = new String[lines.size()];
                lines.copyInto(texts);
                listener.loadFlags(gauge);
                initGame();
                gauge.setValue(100);
                listener.showMenu();
                return;
            }
            if (loadAction == 1) {
                newGame(loadNation, gauge);
            } else if (loadAction == 2) {
                startLevel(gauge);
            } else {
                loadGame(loadData, gauge);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.showMenu();
            return;
        }
        // The race starts unpaused, and showNotify is called as it is when the canvas becomes
        // visible.
        screenMode = 2;
        paused = false;
        showNotify();
    }
}
