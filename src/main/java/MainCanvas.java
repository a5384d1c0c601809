import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Hosts the one screen: runs its loop, hands it the keys and frames, and keeps the settings, the
 * key bindings and the music.
 */
public final class MainCanvas extends Canvas implements Runnable {

    private static final long FRAME_MS = 40L;

    public static int screenWidth, screenHeight;
    public static Font font;

    public boolean soundOn = true;

    private final GameMidlet midlet;
    private final MapScreen screen;
    /**
     * Keys and paints come on the event thread, the loop runs on its own: the screen is entered
     * by one at a time. The loop never holds it across serviceRepaints, which waits for the
     * event thread.
     */
    private final Object lock = new Object();
    private Thread loop;
    private Player player;
    private int track;

    /**
     * The size and font are set and the stored choices read before the screen is built, since
     * its constructor already lays out the splash.
     */
    public MainCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        try {
            DataInputStream settings = readRecord("o");
            if (settings != null) {
                soundOn = settings.readBoolean();
            }
            DataInputStream keys = readRecord("k");
            if (keys != null) {
                for (int i = 0; i < MapScreen.KEY_CODES.length; ++i) {
                    MapScreen.KEY_CODES[i] = keys.readInt();
                }
            }
        } catch (IOException ex) {
        }
        screen = new MapScreen(this);
    }

    public final void start() {
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            synchronized (lock) {
                screen.update(now - last);
            }
            last = now;
            repaint();
            serviceRepaints();
            synchronized (lock) {
                screen.handleDeferredAction();
            }
            long rest = now + FRAME_MS - System.currentTimeMillis();
            if (rest > 0L) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    protected final void paint(Graphics g) {
        g.setFont(font);
        synchronized (lock) {
            screen.paint(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        synchronized (lock) {
            screen.keyPressed(getGameAction(keyCode), keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        synchronized (lock) {
            screen.onKeyReleased(getGameAction(keyCode), keyCode);
        }
    }

    protected final void keyRepeated(int keyCode) {
        synchronized (lock) {
            screen.onKeyRepeated(getGameAction(keyCode), keyCode);
        }
    }

    public final int lineHeight() {
        return font.getHeight();
    }

    public final String keyName(int keyCode) {
        return getKeyName(keyCode);
    }

    public final void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeBoolean(soundOn);
        } catch (IOException ex) {
        }
        writeRecord("o", bytes.toByteArray());
    }

    public final void saveKeys() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < MapScreen.KEY_CODES.length; ++i) {
                out.writeInt(MapScreen.KEY_CODES[i]);
            }
        } catch (IOException ex) {
        }
        writeRecord("k", bytes.toByteArray());
    }

    public final void setTrack(int track) {
        this.track = track;
    }

    /**
     * Plays the chosen track from its start, only while sound is on. Without a sound device the
     * player fails and the game goes on silent.
     */
    public final void play(boolean loop) {
        stop();
        if (!soundOn) {
            return;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".wav"),
                "audio/x-wav");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception ex) {
            player = null;
        }
    }

    public final void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final void exit() {
        stop();
        loop = null;
        midlet.notifyDestroyed();
    }

    /**
     * Null when the store or its record is missing.
     */
    private final DataInputStream readRecord(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            try {
                return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            return null;
        }
    }

    // A failed write keeps the choice for this run only.
    private final void writeRecord(String storeName, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
        }
    }
}
