import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What the host and the state machine call on a screen, and the resource loading every screen
 * shares. Resources have one layout: a short count, an int size for each entry, then the entries.
 */
public abstract class GameCanvasBase {

    /**
     * Indexed by image id. Null until the first load, so nothing is painted before it.
     */
    public Image[] images;

    private boolean loaded;

    public abstract void paint(Graphics g);

    public abstract void keyPressed(int direction, int action);

    public abstract void onKeyReleased(int direction, int action);

    public abstract void onKeyRepeated(int direction, int action);

    public abstract void update(long elapsed);

    public abstract void handleDeferredAction();

    public abstract void onScreenEnter(ScreenState state);

    public abstract void onScreenLeave(ScreenState state);

    /**
     * Leaves exactly the requested images loaded: a phone holds only what the current screen
     * needs, so every other image is dropped. Images already loaded are kept as they are.
     */
    public final void loadImages(DataInputStream pack, int[] ids) throws IOException {
        loaded = false;
        try {
            int[] sizes = readSizes(pack);
            if (images == null) {
                images = new Image[sizes.length];
            }
            for (int i = 0; i < sizes.length; ++i) {
                boolean wanted = false;
                for (int k = 0; k < ids.length && !wanted; ++k) {
                    wanted = ids[k] == i;
                }
                if (wanted && images[i] == null) {
                    byte[] png = new byte[sizes[i]];
                    pack.readFully(png);
                    images[i] = Image.createImage(png, 0, png.length);
                } else {
                    skipFully(pack, sizes[i]);
                    if (!wanted) {
                        images[i] = null;
                    }
                }
            }
            loaded = true;
        } finally {
            pack.close();
        }
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final void waitUntil(long time) {
        long rest = time - System.currentTimeMillis();
        if (rest > 0L) {
            try {
                Thread.sleep(rest);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Strings table N is the resource /sN.dat, each entry a UTF string.
     */
    public final String[] loadStrings(int table) throws IOException {
        InputStream stream = getClass().getResourceAsStream("/s" + table + ".dat");
        if (stream == null) {
            throw new IOException("no strings table " + table);
        }
        DataInputStream data = new DataInputStream(stream);
        try {
            String[] strings = new String[readSizes(data).length];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = data.readUTF();
            }
            return strings;
        } finally {
            data.close();
        }
    }

    private final int[] readSizes(DataInputStream data) throws IOException {
        int[] sizes = new int[data.readShort()];
        for (int i = 0; i < sizes.length; ++i) {
            sizes[i] = data.readInt();
        }
        return sizes;
    }

    private final void skipFully(DataInputStream data, int count) throws IOException {
        while (count > 0) {
            int skipped = data.skipBytes(count);
            if (skipped <= 0) {
                data.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
