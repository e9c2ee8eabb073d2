import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

// writes the placeholder art and the game data into src/main/resources:
// java tools/MakeResources.java src/main/resources
public class MakeResources {
    static File dir;
    // ground tile ids: surfaces 1..5 of a level, then the wall tile; rock object; animated water
    static final int WALL = 13, ROCK = 62;
    static final int[] CAR_TILES = {0, 1, 4, 7, 10, 10};
    static final int[] WATER_TILES = {0, 34, 37, 37, 37, 37};

    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        new File(dir, "Climber").mkdirs();
        frame("loading.png", 120, 24, 0x404040, 3, 3, 114, 18);
        frame("status.png", 130, 22, 0x404040, 4, 9, 122, 11);
        disc("compass.png", 39, 0xE0E0E0);
        String[] places = {"1st", "2nd", "3rd", "4th"};
        for (int i = 0; i < 4; i++) {
            label(places[i] + ".png", 24, 16, 0xFFD700 - i * 0x202000, places[i]);
        }
        box("podium.png", 16, 16, 0xC08040);
        box("key.png", 12, 12, 0xFFE000);
        label("Options.png", 44, 14, 0xF1AA8F, "Options");
        box("flag.png", 12, 12, 0xE00000);
        box("buffalo-1.png", 24, 16, 0x5A3A1A);
        for (int i = 0; i < 6; i++) {
            box("e" + i + ".png", 120, 60, Color.HSBtoRGB(i / 6f, 0.4f, 0.9f));
        }
        for (int i = 0; i < 10; i++) {
            label("Climber/" + i + ".png", 18, 18, 0x80C0FF, "" + i);
            box("Climber/climber-" + i + ".png", 16, 24, 0x2040A0 + i * 0x0A0000);
        }
        for (int i = 0; i < 4; i++) {
            box("Climber/d" + i + ".png", 18, 18, 0xFFFFFF - i * 0x303030);
        }
        box("Climber/rope.png", 4, 16, 0xA07030);
        tile(1, 0x707070);
        tile(4, 0x3C9A3C);
        tile(7, 0x8B6B3D);
        tile(10, 0xC8B070);
        tile(WALL, 0x303030);
        tile(22, 0x8A8A80);
        for (int f = 0; f < 3; f++) {
            tile(34, f, 0x2050B0 + f * 0x0808);
            tile(37, f, 0x3070D0 + f * 0x0808);
        }
        BufferedImage rock = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = rock.createGraphics();
        g.setColor(new Color(0x606060));
        g.fillOval(0, 0, 32, 32);
        write(rock, name(ROCK) + ".png");
        sprite("car.bsi", 16, 28, 0xC02020);
        sprite("boat.bsi", 16, 30, 0xE0E0E0);
        sprite("raft.bsi", 40, 40, 0xE08020);
        sprite("bike.bsi", 8, 16, 0x2020C0);
        sprite("bike_c.bsi", 10, 16, 0x6060C0);
        lights();
        flags();
        music();
        datawad();
        levels();
    }

    static void write(BufferedImage image, String file) throws Exception {
        ImageIO.write(image, "png", new File(dir, file));
    }

    static void box(String file, int w, int h, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        write(image, file);
    }

    static void frame(String file, int w, int h, int rgb, int x, int y, int ww, int wh) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        for (int i = x; i < x + ww; i++) {
            for (int j = y; j < y + wh; j++) {
                image.setRGB(i, j, 0);
            }
        }
        write(image, file);
    }

    static void disc(String file, int size, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillOval(0, 0, size, size);
        write(image, file);
    }

    static void label(String file, int w, int h, int rgb, String text) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h - 4));
        g.drawString(text, (w - g.getFontMetrics().stringWidth(text)) / 2, h - 3);
        write(image, file);
    }

    static String name(int id) {
        return String.format("%03d_%02d_%d", id, (id - 1) / 3, (id - 1) % 3);
    }

    static void tile(int id, int rgb) throws Exception {
        box(name(id) + ".png", 80, 80, rgb);
    }

    static void tile(int id, int frame, int rgb) throws Exception {
        box(name(id) + "_" + frame + ".png", 80, 80, rgb);
    }

    // .bsi: char H, char w, char h, byte mode, byte n, n RGB, w*h indices; index 0 transparent
    static byte[] bsi(int w, int h, int[] palette, byte[] pixels) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeChar(6 + palette.length * 3);
        out.writeChar(w);
        out.writeChar(h);
        out.writeByte(0xC3);
        out.writeByte(palette.length);
        for (int i = 0; i < palette.length; i++) {
            out.writeByte(palette[i] >> 16);
            out.writeByte(palette[i] >> 8);
            out.writeByte(palette[i]);
        }
        out.write(pixels);
        return bytes.toByteArray();
    }

    static void save(String file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(dir, file));
        out.write(data);
        out.close();
    }

    // a body with a dark nose at the top, so that the heading shows
    static void sprite(String file, int w, int h, int rgb) throws Exception {
        byte[] pixels = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (byte) (i / w < h / 4 ? 2 : 1);
        }
        save(file, bsi(w, h, new int[]{0, rgb, 0x202020}, pixels));
    }

    // three lamps of 5x5, palette 1..3, in a dark housing
    static void lights() throws Exception {
        byte[] pixels = new byte[7 * 21];
        for (int y = 0; y < 21; y++) {
            for (int x = 0; x < 7; x++) {
                boolean lamp = x >= 1 && x <= 5 && y % 7 >= 1 && y % 7 <= 5;
                pixels[y * 7 + x] = (byte) (lamp ? 1 + y / 7 : 4);
            }
        }
        save("pci.bsi", bsi(7, 21, new int[]{0, 0xFF0000, 0xFFA000, 0x00FF00, 0x202020}, pixels));
    }

    // flags.bsw: char frames, boolean alpha, byte n, palette, per frame byte 0, char w, char h, indices, byte
    static void flags() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeChar(18);
        out.writeBoolean(false);
        out.writeByte(18);
        for (int i = 0; i < 18; i++) {
            int rgb = Color.HSBtoRGB(i / 18f, i % 2 == 0 ? 0.9f : 0.5f, i % 3 == 0 ? 0.6f : 0.95f);
            out.writeByte(rgb >> 16);
            out.writeByte(rgb >> 8);
            out.writeByte(rgb);
        }
        for (int i = 0; i < 18; i++) {
            out.writeByte(0);
            out.writeChar(16);
            out.writeChar(11);
            for (int p = 0; p < 16 * 11; p++) {
                out.writeByte(i);
            }
            out.writeByte(0);
        }
        save("flags.bsw", bytes.toByteArray());
    }

    static void music() throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        int[] notes = {60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65};
        // two minutes, a race's length: MicroEmulator closes a player at its end and can't restart it
        for (int i = 0; i < notes.length * 40; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i % notes.length], 90), i * 2));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i % notes.length], 0), i * 2 + 2));
        }
        MidiSystem.write(sequence, 0, new File(dir, "0.mid"));
    }

    // surface parameters: car and bike at 0, boat currents at 33, raft currents at 102
    static void datawad() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // reverse impulse, grip limit, quadratic drag, linear drag: none, track, grass, mud
        // the game squares the brake's impulse (times 32) with the speed (over 32) in an int: impulses stay small
        short[][] car = {{8, 32000, 0, 1750}, {8, 32000, 0, 1750}, {6, 12000, 0, 3000}, {4, 6000, 0, 4200}};
        out.writeByte(car.length);
        for (int i = 0; i < car.length; i++) {
            for (int j = 0; j < 4; j++) {
                out.writeShort(car[i][j]);
            }
        }
        pad(out, bytes, 33);
        // still water, then a current east, south, west, north
        short[][] currents = {{0, 0}, {0, 0}, {4000, 0}, {0, 4000}, {-4000, 0}, {0, -4000}};
        for (int pass = 0; pass < 2; pass++) {
            out.writeByte(currents.length);
            for (int i = 0; i < currents.length; i++) {
                out.writeShort(currents[i][0]);
                out.writeShort(currents[i][1]);
            }
            pad(out, bytes, 102);
        }
        save("datawad", bytes.toByteArray());
    }

    static void pad(DataOutputStream out, ByteArrayOutputStream bytes, int to) throws Exception {
        out.flush();
        while (bytes.size() < to) {
            out.writeByte(0);
            out.flush();
        }
    }

    static class Level {
        int type, w, h;
        byte[] cells;
        int[] ground;
        List<int[]> checkpoints = new ArrayList<>();
        List<Integer> gates = new ArrayList<>();
        List<int[]> obstacles = new ArrayList<>();
        List<int[]>[] objects;
        List<int[]> keys = new ArrayList<>();
        List<int[]> herd = new ArrayList<>();

        @SuppressWarnings("unchecked")
        Level(int type, int w, int h) {
            this.type = type;
            this.w = w;
            this.h = h;
            cells = new byte[4 * w * h];
            ground = new int[w * h];
            objects = new List[w * h];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = new ArrayList<>();
            }
        }

        byte[] bytes() throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(0);
            out.writeByte(type);
            out.writeByte(w);
            out.writeByte(h);
            out.write(cells);
            out.writeByte(checkpoints.size());
            for (int[] c : checkpoints) {
                for (int v : c) {
                    out.writeByte(v);
                }
            }
            out.writeByte(gates.size());
            for (int g : gates) {
                out.writeByte(g);
            }
            out.writeByte(obstacles.size());
            for (int[] o : obstacles) {
                out.writeShort(o[0]);
                out.writeShort(o[1]);
                out.writeByte(o[2]);
            }
            for (int g : ground) {
                out.writeByte(g);
            }
            for (List<int[]> o : objects) {
                out.writeByte(o.size() << 4);
                for (int[] t : o) {
                    out.writeByte(t[0]);
                    out.writeByte(t[1]);
                    out.writeByte(t[2]);
                }
            }
            out.writeByte(keys.size());
            for (int[] k : keys) {
                out.writeShort(k[0]);
                out.writeShort(k[1]);
            }
            out.writeByte(herd.size());
            for (int[] b : herd) {
                for (int v : b) {
                    out.writeShort(v);
                }
            }
            return bytes.toByteArray();
        }
    }

    static double[] nearest(int[][] path, double x, double y) {
        double best = 1e9;
        int segment = 0;
        for (int i = 0; i + 1 < path.length; i++) {
            double ax = path[i][0], ay = path[i][1], dx = path[i + 1][0] - ax, dy = path[i + 1][1] - ay;
            double t = Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / (dx * dx + dy * dy)));
            double d = Math.hypot(ax + t * dx - x, ay + t * dy - y);
            if (d < best) {
                best = d;
                segment = i;
            }
        }
        return new double[]{best, segment};
    }

    // a course along the path (cells) from its start to a finish away from it, road half-width r, one surface per leg;
    // the road ends in a wall behind the start, so the course can't be driven backwards, and its last leg runs on
    // past the finish
    // legs are kept under 16 cells: the game squares the distances between checkpoints in an int
    static Level race(int type, int w, int h, int[][] legs, double r, int[] legSurfaces, int[] tiles) {
        Level level = new Level(type, w, h);
        List<int[]> points = new ArrayList<>();
        List<Integer> kinds = new ArrayList<>();
        int finish = 0;
        for (int i = 0; i + 1 < legs.length; i++) {
            if (i + 2 == legs.length) {
                finish = points.size();
            }
            int parts = (int) Math.ceil(Math.hypot(legs[i + 1][0] - legs[i][0], legs[i + 1][1] - legs[i][1]) / 16);
            for (int j = 0; j < parts; j++) {
                points.add(new int[]{legs[i][0] + (legs[i + 1][0] - legs[i][0]) * j / parts,
                        legs[i][1] + (legs[i + 1][1] - legs[i][1]) * j / parts});
                kinds.add(legSurfaces[i]);
            }
        }
        points.add(legs[legs.length - 1]);
        int[][] path = points.toArray(new int[0][]);
        int[] surfaces = new int[kinds.size()];
        for (int i = 0; i < surfaces.length; i++) {
            surfaces[i] = kinds.get(i);
        }
        int cw = 2 * w, ch = 2 * h;
        boolean[] open = new boolean[cw * ch];
        int[] surface = new int[cw * ch];
        for (int y = 2; y < ch - 2; y++) {
            for (int x = 2; x < cw - 2; x++) {
                double[] n = nearest(path, x + 0.5, y + 0.5);
                if (n[0] <= r) {
                    open[y * cw + x] = true;
                    surface[y * cw + x] = surfaces[(int) n[1]];
                }
            }
        }
        int[][] normals = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                if (open[y * cw + x]) {
                    level.cells[y * cw + x] = (byte) (12 + surface[y * cw + x]);
                    continue;
                }
                // the wall faces the open cells around it; inside a wall, the nearest ones, so that a racer that got
                // into the wall is stopped from going deeper
                int ox = 0, oy = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx >= 0 && ny >= 0 && nx < cw && ny < ch && open[ny * cw + nx]) {
                            ox += dx;
                            oy += dy;
                        }
                    }
                }
                int nearest = 99;
                for (int dy = -4; dy <= 4 && ox == 0 && oy == 0; dy++) {
                    for (int dx = -4; dx <= 4; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx >= 0 && ny >= 0 && nx < cw && ny < ch && open[ny * cw + nx]) {
                            nearest = Math.min(nearest, dx * dx + dy * dy);
                        }
                    }
                }
                for (int dy = -4; dy <= 4 && nearest < 99; dy++) {
                    for (int dx = -4; dx <= 4; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx >= 0 && ny >= 0 && nx < cw && ny < ch && open[ny * cw + nx] && dx * dx + dy * dy == nearest) {
                            ox += dx;
                            oy += dy;
                        }
                    }
                }
                int best = 0;
                double bestDot = -9;
                for (int i = 0; i < 8; i++) {
                    double dot = -(ox * normals[i][0] + oy * normals[i][1]) / Math.hypot(normals[i][0], normals[i][1]);
                    if (dot > bestDot) {
                        bestDot = dot;
                        best = i;
                    }
                }
                level.cells[y * cw + x] = (byte) (best + 1);
            }
        }
        for (int ty = 0; ty < h; ty++) {
            for (int tx = 0; tx < w; tx++) {
                int walls = 0, s = 0;
                for (int i = 0; i < 4; i++) {
                    int c = (ty * 2 + i / 2) * cw + tx * 2 + i % 2;
                    if (open[c]) {
                        s = Math.max(s, surface[c]);
                    } else {
                        walls++;
                    }
                }
                level.ground[ty * w + tx] = walls >= 3 ? WALL : tiles[s];
            }
        }
        for (int i = 0; i <= finish; i++) {
            int[] p = path[i], prev = path[Math.max(i - 1, 0)], next = path[i + 1];
            double ix = p[0] - prev[0], iy = p[1] - prev[1], ox = next[0] - p[0], oy = next[1] - p[1];
            double il = Math.max(Math.hypot(ix, iy), 1e-9), ol = Math.hypot(ox, oy);
            double tx = ix / il + ox / ol, ty = iy / il + oy / ol, tl = Math.hypot(tx, ty);
            double nx = -ty / tl * (r + 1), ny = tx / tl * (r + 1);
            level.checkpoints.add(new int[]{p[0], p[1], (int) Math.round(p[0] - nx), (int) Math.round(p[1] - ny),
                    (int) Math.round(p[0] + nx), (int) Math.round(p[1] + ny)});
        }
        for (int i = 1; i < finish; i++) {
            if (gateIsSafe(level, open, cw, ch, path[0], i)) {
                level.gates.add(i);
            }
        }
        return level;
    }

    // the game credits gate c to a player within 10 cells of its middle and on the far side of its line, from
    // checkpoint c - 1: a gate is kept only where no cell reachable from the start before line c, nor the finish,
    // lies in that zone (a racer's middle keeps a quarter cell off the walls)
    static boolean gateIsSafe(Level level, boolean[] open, int cw, int ch, int[] start, int c) {
        double[] line = line(level, c), prev = line(level, c - 1), finish = line(level, level.checkpoints.size() - 1);
        double gx = (line[0] + line[2]) / 2, gy = (line[1] + line[3]) / 2;
        double near = side(line, (prev[0] + prev[2]) / 2, (prev[1] + prev[3]) / 2);
        if (Math.abs((finish[0] + finish[2]) / 2 - gx) < 11 && Math.abs((finish[1] + finish[3]) / 2 - gy) < 11) {
            return false;
        }
        boolean[] seen = new boolean[cw * ch];
        int[] queue = new int[cw * ch];
        int head = 0, tail = 0;
        queue[tail++] = start[1] * cw + start[0];
        seen[queue[0]] = true;
        while (head < tail) {
            int cell = queue[head++], x = cell % cw, y = cell / cw;
            if (x + 1 > gx - 10 && x < gx + 10 && y + 1 > gy - 10 && y < gy + 10) {
                for (int k = 0; k < 4; k++) {
                    if (side(line, x + 0.25 + k % 2 * 0.5, y + 0.25 + k / 2 * 0.5) * near <= 0) {
                        return false;
                    }
                }
            }
            int[] next = {cell - 1, cell + 1, cell - cw, cell + cw};
            for (int m : next) {
                if (m >= 0 && m < cw * ch && open[m] && !seen[m] && !crosses(line, m % cw, m / cw)) {
                    seen[m] = true;
                    queue[tail++] = m;
                }
            }
        }
        return true;
    }

    // a checkpoint's line in cell units, through the middles of its end cells
    static double[] line(Level level, int c) {
        int[] p = level.checkpoints.get(c);
        return new double[]{p[2] + 0.5, p[3] + 0.5, p[4] + 0.5, p[5] + 0.5};
    }

    static double side(double[] line, double x, double y) {
        return (line[2] - line[0]) * (y - line[1]) - (x - line[0]) * (line[3] - line[1]);
    }

    // whether the line's segment touches the cell's square
    static boolean crosses(double[] line, int x, int y) {
        for (int i = 0; i <= 400; i++) {
            double px = line[0] + (line[2] - line[0]) * i / 400, py = line[1] + (line[3] - line[1]) * i / 400;
            if (px >= x - 0.05 && px <= x + 1.05 && py >= y - 0.05 && py <= y + 1.05) {
                return true;
            }
        }
        return false;
    }

    // a rock that the racers bounce off, at a cell of the path, moved across the road by side cells
    static void rock(Level level, int cx, int cy) {
        int x = cx * 2 + 1, y = cy * 2 + 1;
        level.obstacles.add(new int[]{x, y, 3});
        level.objects[(y / 4) * level.w + x / 4].add(new int[]{ROCK, (x % 4) * 16 - 16 + 8, (y % 4) * 16 - 16 + 8});
    }

    static void key(Level level, int cx, int cy) {
        level.keys.add(new int[]{cx * 2, cy * 2});
    }

    static Level climb() {
        Level level = new Level(5, 3, 16);
        for (int i = 0; i < level.cells.length; i++) {
            level.cells[i] = 13;
        }
        for (int i = 0; i < level.ground.length; i++) {
            level.ground[i] = 22;
        }
        for (int rope = 0; rope < 4; rope++) {
            level.checkpoints.add(new int[]{3, 28, 0, 0, 0, 0});
            level.checkpoints.add(new int[]{3, 9, 0, 0, 0, 0});
        }
        return level;
    }

    static void levels() throws Exception {
        // level 0, car: a long course with grass stretches that ends below its start
        Level car = race(1, 24, 30, new int[][]{{8, 42}, {8, 34}, {8, 12}, {20, 7}, {40, 12}, {40, 26}, {22, 30},
                {22, 40}, {40, 44}, {40, 54}, {20, 55}, {14, 55}, {8, 55}}, 3.5, new int[]{1, 1, 1, 2, 1, 1, 2, 1, 1, 3, 1, 1},
                CAR_TILES);
        rock(car, 38, 19);
        rock(car, 10, 30);
        key(car, 9, 24);
        key(car, 30, 10);
        key(car, 24, 35);
        car.checkpoints.get(0)[1] = 40;
        save("level0.lev", car.bytes());
        // level 1, boat: a river from still water at the start, with currents along it, and a herd crossing it
        Level boat = race(2, 16, 24, new int[][]{{7, 40}, {7, 34}, {7, 24}, {7, 8}, {24, 8}, {24, 40}, {22, 40}, {19, 40}},
                3.5, new int[]{1, 5, 5, 2, 3, 4, 4}, WATER_TILES);
        key(boat, 8, 20);
        key(boat, 24, 30);
        boat.herd.add(new int[]{38, 40, 58, 40});
        boat.herd.add(new int[]{40, 44, 58, 44});
        boat.checkpoints.get(0)[1] = 38;
        save("level1.lev", boat.bytes());
        // level 2, bike: a winding course on dirt and track
        Level bike = race(4, 24, 24, new int[][]{{8, 31}, {8, 24}, {8, 8}, {24, 8}, {24, 24}, {40, 24}, {40, 43}, {20, 43},
                {14, 43}, {8, 43}}, 3.5, new int[]{1, 1, 2, 1, 3, 1, 1, 1, 1}, CAR_TILES);
        rock(bike, 24, 14);
        key(bike, 9, 20);
        key(bike, 32, 25);
        bike.checkpoints.get(0)[1] = 29;
        save("level2.lev", bike.bytes());
        // level 3, raft: down a river and back along another arm
        Level raft = race(3, 16, 24, new int[][]{{8, 8}, {14, 8}, {24, 8}, {24, 40}, {8, 40}, {8, 24}, {8, 21}}, 3.5,
                new int[]{1, 2, 3, 4, 5, 5}, WATER_TILES);
        rock(raft, 24, 24);
        key(raft, 16, 9);
        key(raft, 23, 30);
        raft.herd.add(new int[]{36, 48, 58, 48});
        raft.checkpoints.get(0)[0] = 10;
        save("level3.lev", raft.bytes());
        // level 4, the climb
        Level climb = climb();
        save("level4.lev", climb.bytes());
        // level 5, car: the final course
        Level circuit = race(1, 20, 24, new int[][]{{8, 30}, {8, 8}, {32, 8}, {32, 42}, {20, 42}, {14, 42}, {8, 42}},
                3.5, new int[]{1, 2, 1, 3, 1, 1}, CAR_TILES);
        rock(circuit, 27, 39);
        key(circuit, 9, 16);
        key(circuit, 31, 12);
        key(circuit, 25, 41);
        key(circuit, 20, 9);
        circuit.checkpoints.get(0)[1] = 28;
        save("level5.lev", circuit.bytes());
    }
}
