/*
 * Loads the flags resource into images, building each one from a shared palette plus per-image
 * pixel bytes, and moves a Gauge from 0 to 10 as entries are read. The first frame of each entry
 * goes into the RaceCanvas characterImages array, and flagImages refers to that same array.
 * paintProgress draws a loading image, centred, over a bar whose width follows a 0–100 percentage.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RangeRoverG4Challenge extends GameCanvasBase {
	public RangeRoverG4Challenge() {
		super(new RaceCanvas(),true,true,new int[]{0xFFFFFF,0xFFFFFF});
		startLevel = 1;
		playerCount = 2;
	}
	public final void loadFlags(Gauge g) {
		try {
			Object[] obj = readImageBundle(getClass().getResourceAsStream("/flags.bsw"), g, 0, 10);
			Image[][] frames = (Image[][])obj[0];
			((RaceCanvas)game).characterImages = new Image[frames.length];
			for (int i = 0; i < frames.length; i++) {
				((RaceCanvas)game).characterImages[i] = frames[i][0];
			}
			flagImages = ((RaceCanvas)game).characterImages;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	private Object[] readImageBundle(InputStream is, Gauge g, int initialValue, int finalValue) {
		Image[][] frames = null;
		int[][] frameTimes = null;
		try {
			DataInputStream dis = new DataInputStream(is);
			frames = new Image[dis.readChar()][];
			frameTimes = new int[frames.length][];
			boolean alphaSupport = dis.readBoolean();
			int mode = 0x43;
			if (alphaSupport) mode = 0xc3;
			int csize = dis.readByte();
			// readByte is signed, so this maps the count to 0..255; a byte of -1 gives 255 colours
			// and 765 palette bytes.
			if (csize<0) csize +=256;
			byte[] cdata = new byte[csize*3];
			for (int a=0;a<cdata.length;a++) {
				cdata[a] = dis.readByte();
			}
			for (int a=0;a<frames.length;a++) {
				if (frames[a] == null) {
					byte ckt = dis.readByte();
					if (ckt == 0) // image
					{
						int curW = dis.readChar();
						int curH = dis.readChar();
						byte[] data = new byte[6+cdata.length+curW*curH+2];
						// The header is big-endian: palette-end offset, then width, then height.
						// The pixel bytes follow the copied palette, and the last 2 bytes stay
						// zero.
						data[0] = (byte)((6+cdata.length)>>8);data[1] = (byte)(6+cdata.length);
						data[2] = (byte)(curW>>8);data[3] = (byte)curW;
						data[4] = (byte)(curH>>8);data[5] = (byte)curH;
						data[6] = (byte)mode;
						data[7] = (byte)(cdata.length/3);
						System.arraycopy(cdata, 0, data, 8, cdata.length);
						for (int b=0;b<curW*curH;b++) {
							data[8+cdata.length+b] = dis.readByte();
						}
						int totalImages = 1;
						frames[a] = new Image[totalImages];
						for (int i=0;i<totalImages;i++)
						frames[a][0] = GameBase.createImage(data);
						dis.readByte();
					}
				}
				// Fixed-point scaling by 256: with 4 entries, a=0 gives 64*10>>8 = 2, and a=3
				// gives 2560>>8 = 10.
				g.setValue(initialValue+((((a+1)<<8)/frames.length)*(finalValue-initialValue)>>8));
			}
			dis.close();
		} catch (Exception ex) {
			
		}
		return new Object[]{frames,frameTimes};
	}
	public final void paintProgress(Graphics g, int progress) {
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,176,220);
		g.setColor(0xF1AA8F);
		int lw = ((RaceCanvas)game).loadingImage.getWidth();
		int lh = ((RaceCanvas)game).loadingImage.getHeight();
		// The bar is filled before the image is drawn, so the image sits on top; for example,
		// lw=100 at 50 percent fills 50 pixels.
		g.fillRect((176-lw)/2,(220-lh)/2,(lw*progress)/100,lh);
		g.drawImage(((RaceCanvas)game).loadingImage,(176-lw)/2,(220-lh)/2,Graphics.TOP|Graphics.LEFT);
	}
}
