/*
 * builds, once at construction, a black-on-transparent image for each of the 256 char codes and
 * two 9x5 arrow triangles, all drawn with the small bold system font; clearWhite turns the white
 * background of each freshly drawn mutable image into transparency.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// one glyph image per char below 256, drawn once from the phone's own font; glyph text is plain text
public class GameFont {
    public byte lineSpacing = 2;
    public String lineBreak = "\n";
    public int cornerRadius = 8;
    public int margin = 4;
    public int fontHeight;
    public String[] glyphNames = new String[256];
    public Image[] glyphImages = new Image[256];
    public Image[] arrowImages = new Image[2];

    public GameFont() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        for (int c = 0; c < 256; c++) {
            glyphNames[c] = String.valueOf((char) c);
            int width = font.charWidth((char) c);
            // createImage needs a positive width, so codes below 32 and zero-width chars get a
            // 1-pixel image, left blank for codes below 32.
            if (c < 32 || width < 1) {
                width = 1;
            }
            Image image = Image.createImage(width, fontHeight);
            Graphics graphics = image.getGraphics();
            graphics.setColor(0);
            graphics.setFont(font);
            if (c >= 32) {
                graphics.drawChar((char) c, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            glyphImages[c] = clearWhite(image);
        }
        for (int i = 0; i < 2; i++) {
            Image image = Image.createImage(9, 5);
            Graphics graphics = image.getGraphics();
            graphics.setColor(0);
            // index 0 points up (apex at 4,0), index 1 points down.
            if (i == 0) {
                graphics.fillTriangle(4, 0, 0, 4, 8, 4);
            } else {
                graphics.fillTriangle(0, 0, 8, 0, 4, 4);
            }
            arrowImages[i] = clearWhite(image);
        }
    }

    private static Image clearWhite(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; i++) {
            // the mask ignores alpha, so e.g. 0xFFFFFFFF becomes 0, fully transparent.
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
                rgb[i] = 0;
            }
        }
        // true keeps the alpha channel, so zeroed pixels stay see-through.
        return Image.createRGBImage(rgb, width, height, true);
    }
}
