/*
 * Keeps every cell in a static list that is filled once from a single store record, decoding cells
 * one after another until the bytes run out, so a cell's id is its position in that record. get
 * loads the list when needed and lookup answers only from memory. saveAll re-encodes each cell
 * with toBytes in id order and overwrites the same record, so read and toBytes must keep the same
 * field order. clearCache drops the list, and the next get reloads it from the store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A thing or figure standing on a tile, with its action (menu entry 0 or 1) and the use of a unit
 * on it (menu entry 2). All cells are record 1 of store "d", one after the other. Negative ids
 * mark unused slots.
 */
public final class Cell {

    /**
     * Every cell by id, or null while none are loaded.
     */
    private static Vector cache;

    /**
     * locationId is the id of the Sector whose refresh places this cell, and col and row index
     * that sector's cells grid.
     */
    public int locationId, col, row;
    /**
     * Sector.refresh puts only visible cells into its grid, so an invisible cell neither shows
     * there nor blocks isWalkable.
     */
    public boolean visible;
    /**
     * Kind 0 is an object drawn from image 25 + sprite, others a figure from 63 + sprite.
     */
    public int kind, sprite;
    public boolean flipped;

    public boolean actionActive;
    public String actionText;
    public int[] actionHide;
    public int actionTakes;
    /**
     * Each id list round-trips only with at most 127 entries, because writeIds stores its length
     * in one signed byte.
     */
    public int[] actionGives, actionSwapFrom, actionSwapTo, actionReveal;
    /**
     * The upper and lower deltas are stored as single bytes, from -128 to 127, and the points
     * delta and uses as shorts.
     */
    public int actionUpperDelta, actionLowerDelta, actionPointsDelta, actionUses;
    public boolean actionEndsLevel;

    public int useUnit;
    public boolean useActive;
    public String useText;
    public int[] useHide;
    public int useTakes;
    public int[] useGives, useSwapFrom, useSwapTo, useReveal;
    public int useUpperDelta, useLowerDelta, usePointsDelta, useUses;
    public boolean useEndsLevel;

    /**
     * Loads every cell from the store when none are loaded yet. Null for a negative or unknown id.
     */
    public static Cell get(int id) {
        // The id check keeps a negative id from starting a load. Once the list is loaded, later
        // calls go straight to lookup, even for an id past the end.
        if (id >= 0 && cache == null) {
            try {
                RecordStore store = RecordStore.openRecordStore("d", false);
                byte[] data;
                try {
                    // The record is copied into memory and the store closed before decoding, so a
                    // decoding error cannot leave the store open.
                    data = store.getRecord(1);
                } finally {
                    store.closeRecordStore();
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                Vector cells = new Vector();
                // available() on an in-memory stream counts the bytes left, so cells are read
                // until the record ends. Each cell gets cells.size() as its id, which is its index
                // in the list.
                while (in.available() > 0) {
                    cells.addElement(read(in, cells.size()));
                }
                // The list is kept only after the whole record decodes, so a truncated record
                // leaves nothing half loaded and the next get tries again.
                cache = cells;
            } catch (Exception ex) {
                // A missing store, a missing record or short data all give null, the same answer
                // as an unknown id.
                return null;
            }
        }
        return lookup(id);
    }

    /**
     * As get, from what is loaded only: paint calls it every frame.
     */
    public static Cell lookup(int id) {
        // lookup never reads storage, so it returns null for every id until get has loaded the
        // list.
        if (id < 0 || cache == null || id >= cache.size()) {
            return null;
        }
        return (Cell) cache.elementAt(id);
    }

    public static void saveAll() throws RecordStoreException, IOException {
        // Nothing loaded means nothing in memory has changed, so the stored record is left as it
        // is.
        if (cache == null) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < cache.size(); ++i) {
            bytes.write(((Cell) cache.elementAt(i)).toBytes());
        }
        byte[] data = bytes.toByteArray();
        // Opening with false requires the store to exist already; otherwise the
        // RecordStoreException reaches the caller.
        RecordStore store = RecordStore.openRecordStore("d", false);
        try {
            store.setRecord(1, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    public static void clearCache() {
        cache = null;
    }

    /**
     * The reading order here must match toBytes exactly, and each byte field comes back signed,
     * from -128 to 127.
     */
    public static Cell read(DataInputStream in, int id) throws IOException {
        Cell cell = new Cell();
        cell.locationId = in.readShort();
        cell.col = in.readByte();
        cell.row = in.readByte();
        cell.visible = in.readBoolean();
        cell.kind = in.readByte();
        cell.sprite = in.readByte();
        cell.flipped = in.readBoolean();

        cell.actionActive = in.readBoolean();
        cell.actionText = in.readUTF();
        cell.actionHide = readIds(in);
        cell.actionTakes = in.readShort();
        cell.actionGives = readIds(in);
        cell.actionSwapFrom = readIds(in);
        cell.actionSwapTo = readIds(in);
        cell.actionReveal = readIds(in);
        cell.actionUpperDelta = in.readByte();
        cell.actionLowerDelta = in.readByte();
        cell.actionPointsDelta = in.readShort();
        cell.actionUses = in.readShort();
        cell.actionEndsLevel = in.readBoolean();

        cell.useUnit = in.readShort();
        cell.useActive = in.readBoolean();
        cell.useText = in.readUTF();
        cell.useHide = readIds(in);
        cell.useTakes = in.readShort();
        cell.useGives = readIds(in);
        cell.useSwapFrom = readIds(in);
        cell.useSwapTo = readIds(in);
        cell.useReveal = readIds(in);
        cell.useUpperDelta = in.readByte();
        cell.useLowerDelta = in.readByte();
        cell.usePointsDelta = in.readShort();
        cell.useUses = in.readShort();
        cell.useEndsLevel = in.readBoolean();
        return cell;
    }

    /**
     * The writing order mirrors read field for field. writeByte keeps only the low 8 bits, so a
     * col of 200 reads back as -56.
     */
    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(locationId);
        out.writeByte(col);
        out.writeByte(row);
        out.writeBoolean(visible);
        out.writeByte(kind);
        out.writeByte(sprite);
        out.writeBoolean(flipped);

        out.writeBoolean(actionActive);
        // writeUTF cannot encode null, so both texts must be set before saving.
        out.writeUTF(actionText);
        writeIds(out, actionHide);
        out.writeShort(actionTakes);
        writeIds(out, actionGives);
        writeIds(out, actionSwapFrom);
        writeIds(out, actionSwapTo);
        writeIds(out, actionReveal);
        out.writeByte(actionUpperDelta);
        out.writeByte(actionLowerDelta);
        out.writeShort(actionPointsDelta);
        out.writeShort(actionUses);
        out.writeBoolean(actionEndsLevel);

        out.writeShort(useUnit);
        out.writeBoolean(useActive);
        out.writeUTF(useText);
        writeIds(out, useHide);
        out.writeShort(useTakes);
        writeIds(out, useGives);
        writeIds(out, useSwapFrom);
        writeIds(out, useSwapTo);
        writeIds(out, useReveal);
        out.writeByte(useUpperDelta);
        out.writeByte(useLowerDelta);
        out.writeShort(usePointsDelta);
        out.writeShort(useUses);
        out.writeBoolean(useEndsLevel);
        return bytes.toByteArray();
    }

    // A list of ids is a byte count, then a short for each
    private static int[] readIds(DataInputStream in) throws IOException {
        // The count is a signed byte, and a count of 0 gives an empty array, so after read an id
        // list is never null.
        int[] ids = new int[in.readByte()];
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = in.readShort();
        }
        return ids;
    }

    /**
     * For example, ids {3, 7} become the count byte 2 followed by the shorts 3 and 7, five bytes
     * in all.
     */
    private static void writeIds(DataOutputStream out, int[] ids) throws IOException {
        out.writeByte(ids.length);
        for (int i = 0; i < ids.length; ++i) {
            out.writeShort(ids[i]);
        }
    }
}
