import java.io.DataInputStream;
import java.io.IOException;

/**
 * A kind of unit the player can carry, read from the jar's /unit.dat: a short count, an int size
 * for each record, then the records.
 */
public final class UnitType {

    private static UnitType[] all;

    public String name, description;
    /**
     * The portrait is image 99 + icon.
     */
    public int icon;

    /**
     * Null for an unknown id.
     */
    public static UnitType get(int id) {
        if (all == null) {
            try {
                DataInputStream in = new DataInputStream(UnitType.class.getResourceAsStream("/unit.dat"));
                UnitType[] types = new UnitType[in.readShort()];
                for (int i = 0; i < types.length; ++i) {
                    in.readInt();
                }
                for (int i = 0; i < types.length; ++i) {
                    types[i] = new UnitType();
                    types[i].name = in.readUTF();
                    types[i].description = in.readUTF();
                    types[i].icon = in.readByte();
                }
                in.close();
                all = types;
            } catch (IOException ex) {
                return null;
            }
        }
        if (id < 0 || id >= all.length) {
            return null;
        }
        return all[id];
    }

    public static void clearCache() {
        all = null;
    }
}
