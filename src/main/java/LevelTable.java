import java.io.DataInputStream;
import java.io.IOException;

/**
 * The levels of the game, read from the jar's /level.dat: a short count, an int size for each
 * record, then the records.
 */
public final class LevelTable {

    private static LevelTable[] all;

    public int number;
    /**
     * Sector ids: [0] shown when the level ends, [1] where the next level starts.
     */
    public byte[] locations;
    /**
     * [0] shown at the level's end, [1] the next level's opening text, or after the last level
     * the final text.
     */
    public String[] texts;
    public String summary;

    /**
     * Null past the last level, which is how the game knows it ends.
     */
    public static LevelTable get(int number) {
        if (all == null) {
            try {
                DataInputStream in = new DataInputStream(LevelTable.class.getResourceAsStream("/level.dat"));
                LevelTable[] levels = new LevelTable[in.readShort()];
                for (int i = 0; i < levels.length; ++i) {
                    in.readInt();
                }
                for (int i = 0; i < levels.length; ++i) {
                    LevelTable level = new LevelTable();
                    level.number = in.readByte();
                    level.locations = new byte[] { in.readByte(), in.readByte() };
                    level.texts = new String[] { in.readUTF(), in.readUTF() };
                    level.summary = in.readUTF();
                    levels[i] = level;
                }
                in.close();
                all = levels;
            } catch (IOException ex) {
                return null;
            }
        }
        for (int i = 0; i < all.length; ++i) {
            if (all[i].number == number) {
                return all[i];
            }
        }
        return null;
    }
}
