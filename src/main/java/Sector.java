/*
 * Loads each sector record on first request and keeps it in a static table keyed by id, so every
 * caller asking for the same id shares one object and its changes. saveAll writes every cached
 * sector back to its record, and clearCache discards them all. refresh lays the visible cells from
 * Cell over a grid the size of the tiles, and isWalkable checks both grids. read and toBytes keep
 * one field order, with the tiles last, stored column by column.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A location to walk, and its slot on the 6 x 4 level-select grid. Sector i is record i + 1 of
 * store "l".
 */
public final class Sector {

    /**
     * Keyed by Integer id. A failed load returns before it is put here, so the table never holds
     * null.
     */
    private static final Hashtable cache = new Hashtable();

    public int id;
    public String name;
    /**
     * The icon is image 82 + icon. The sector is offered from firstLevel to lastLevel.
     */
    public int icon, mapCol, mapRow, firstLevel, lastLevel;
    public boolean unlocked;
    public int background, fillColor, lineColor;
    /**
     * [col][row]: 0 nothing, 1 floor, 2 the start tile, where a location is entered and left.
     */
    public byte[][] tiles;
    /**
     * [col][row]: id of the visible cell standing on the tile, -1 for none.
     */
    public int[][] cells;

    /**
     * The width is the number of columns, the first index of tiles.
     */
    public final int width() {
        return tiles.length;
    }

    /**
     * The height comes from the first column, so there must be at least one column.
     */
    public final int height() {
        return tiles[0].length;
    }

    public final void refresh() {
        // A new grid is built on each call with every slot set to -1, so a cell hidden since the
        // last refresh no longer occupies its tile.
        cells = new int[width()][height()];
        for (int col = 0; col < cells.length; ++col) {
            for (int row = 0; row < cells[col].length; ++row) {
                cells[col][row] = -1;
            }
        }
        Cell cell;
        // Walks ids from 0 until Cell.get gives null. If two visible cells share a tile, the one
        // with the higher id is the one kept.
        for (int i = 0; (cell = Cell.get(i)) != null; ++i) {
            if (cell.locationId == id && cell.visible) {
                cells[cell.col][cell.row] = i;
            }
        }
    }

    public final boolean isWalkable(int col, int row) {
        // A tile is walkable when it is floor or the start tile and no visible cell stands on it.
        // For example, tile 2 with cells -1 is walkable.
        return tiles[col][row] != 0 && cells[col][row] < 0;
    }

    public final boolean isExit(int col, int row) {
        return tiles[col][row] == 2;
    }

    /**
     * Null when there is no such sector.
     */
    public static Sector get(int id) {
        Integer key = new Integer(id);
        Sector sector = (Sector) cache.get(key);
        if (sector == null) {
            try {
                RecordStore store = RecordStore.openRecordStore("l", false);
                try {
                    // Record ids start at 1, so sector 0 is record 1.
                    byte[] data = store.getRecord(id + 1);
                    sector = read(new DataInputStream(new ByteArrayInputStream(data)), id);
                } finally {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
                // A missing store, a missing record or bad data gives null, and nothing is cached,
                // so the next call tries again.
                return null;
            }
            cache.put(key, sector);
        }
        return sector;
    }

    public static void loadAll() {
        // Loads consecutive ids from 0 and stops at the first one missing, so sectors after a gap
        // stay unloaded.
        for (int i = 0; get(i) != null; ++i) {
        }
    }

    /**
     * Writes back only the cached sectors, and leaves the records of the others untouched. The
     * store must already exist.
     */
    public static void saveAll() throws RecordStoreException, IOException {
        RecordStore store = RecordStore.openRecordStore("l", false);
        try {
            for (Enumeration e = cache.elements(); e.hasMoreElements();) {
                Sector sector = (Sector) e.nextElement();
                byte[] data = sector.toBytes();
                store.setRecord(sector.id + 1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    public static void clearCache() {
        cache.clear();
    }

    public static Sector read(DataInputStream in, int id) throws IOException {
        Sector sector = new Sector();
        sector.id = id;
        sector.name = in.readUTF();
        sector.icon = in.readByte();
        sector.mapCol = in.readByte();
        sector.mapRow = in.readByte();
        sector.firstLevel = in.readByte();
        sector.lastLevel = in.readByte();
        sector.unlocked = in.readBoolean();
        sector.background = in.readInt();
        sector.fillColor = in.readInt();
        sector.lineColor = in.readInt();
        // The width is read before the height, the order toBytes writes them. Both are signed
        // bytes, so at most 127.
        sector.tiles = new byte[in.readByte()][in.readByte()];
        for (int col = 0; col < sector.tiles.length; ++col) {
            // readFully fills each column with exactly height bytes.
            in.readFully(sector.tiles[col]);
        }
        return sector;
    }

    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(name);
        out.writeByte(icon);
        out.writeByte(mapCol);
        out.writeByte(mapRow);
        out.writeByte(firstLevel);
        out.writeByte(lastLevel);
        out.writeBoolean(unlocked);
        out.writeInt(background);
        out.writeInt(fillColor);
        out.writeInt(lineColor);
        out.writeByte(width());
        out.writeByte(height());
        for (int col = 0; col < tiles.length; ++col) {
            // The height is written only once, from the first column, so every column must have
            // that same length to read back correctly.
            out.write(tiles[col]);
        }
        return bytes.toByteArray();
    }
}
