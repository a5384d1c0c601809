/*
 * Decodes and encodes one game's progress as a fixed sequence of fields, and the constructor reads
 * exactly what toBytes writes. Loading resolves the level through LevelTable and the location
 * through Sector, then rebuilds that sector's cell grid. addUnit and removeUnit keep the carried
 * units sorted and use null instead of an empty array, which toBytes writes as a count of 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The state of one game, as record 1 of store "a" holds it.
 */
public final class GameState {

    public LevelTable level;
    /**
     * The open location, or null on the level select.
     */
    public Sector location;
    /**
     * -1 when unset.
     */
    public int playerCol, playerRow;
    public int upperMeter, lowerMeter, points, pointsNeeded;
    /**
     * The unit ids carried, sorted; null when none.
     */
    public short[] units;

    /**
     * The open location's cells are rebuilt, so the map can be played at once.
     */
    public GameState(byte[] record) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // LevelTable.get gives null for a number it does not have.
        level = LevelTable.get(in.readByte());
        int locationId = in.readShort();
        // A negative id, which toBytes writes as -1 when there is no location, leaves location
        // null.
        if (locationId >= 0) {
            location = Sector.get(locationId);
            // refresh fills the grid from Cell data and loads all cells on its first use.
            location.refresh();
        }
        playerCol = in.readByte();
        playerRow = in.readByte();
        upperMeter = in.readByte();
        lowerMeter = in.readByte();
        points = in.readShort();
        pointsNeeded = in.readShort();
        // The count is a signed byte, and 0 leaves units null, matching what toBytes writes for
        // null.
        int count = in.readByte();
        if (count > 0) {
            units = new short[count];
            for (int i = 0; i < count; ++i) {
                units[i] = in.readShort();
            }
        }
    }

    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(level.number);
        out.writeShort(location == null ? -1 : location.id);
        out.writeByte(playerCol);
        out.writeByte(playerRow);
        out.writeByte(upperMeter);
        out.writeByte(lowerMeter);
        out.writeShort(points);
        out.writeShort(pointsNeeded);
        // Null is written as a count of 0, so a save and reload keeps units null.
        if (units == null) {
            out.writeByte(0);
        } else {
            out.writeByte(units.length);
            for (int i = 0; i < units.length; ++i) {
                out.writeShort(units[i]);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Copies the units into an array one longer, appends the id and sorts. For example, {2, 5}
     * plus 3 gives {2, 3, 5}. Duplicates are kept, and the cast keeps only the low 16 bits of the
     * id.
     */
    public final void addUnit(int id) {
        int count = units == null ? 0 : units.length;
        short[] grown = new short[count + 1];
        for (int i = 0; i < count; ++i) {
            grown[i] = units[i];
        }
        grown[count] = (short) id;
        MapScreen.sortShorts(grown);
        units = grown;
    }

    /**
     * Removes one unit of that id. The last one removed leaves null.
     */
    public final void removeUnit(int id) {
        if (units == null) {
            return;
        }
        // Only the first matching entry is removed, and the order of the rest is kept, so the list
        // stays sorted. An id that is not carried leaves units unchanged.
        for (int i = 0; i < units.length; ++i) {
            if (units[i] == id) {
                if (units.length == 1) {
                    units = null;
                    return;
                }
                short[] shrunk = new short[units.length - 1];
                for (int k = 0, j = 0; k < units.length; ++k) {
                    if (k != i) {
                        shrunk[j++] = units[k];
                    }
                }
                units = shrunk;
                return;
            }
        }
    }
}
