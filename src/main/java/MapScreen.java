/*
 * Runs the game's screens on one canvas. These are the splash, the main menu, a 6 by 4 isometric
 * sector grid, and the isometric sector map where the player walks an A* route to the cursor, with
 * popups, text boxes, a status panel, a key list and credits drawn over them. The constructor
 * links ScreenState objects through token transitions, and keyPressed and update drive that
 * StateMachine. onScreenEnter and onScreenLeave load images and texts or apply outcomes. Saving,
 * loading and sector switches wait in pendingAction until handleDeferredAction runs them and
 * resumes the machine. Progress lives in gameState and the Sector and Cell caches, persisted in
 * record stores a, l and d.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * images, loadImages, isLoaded, waitUntil and loadStrings are used here without being declared, so
 * GameCanvasBase supplies them. Every loader below reads a list of image indexes from /v.i and
 * then polls isLoaded.
 */
public final class MapScreen extends GameCanvasBase {

    /**
     * Corner offsets of one floor diamond, 32 pixels wide and 16 high, centred on the cell origin.
     * cellToScreen steps 16 pixels per column or row, so neighbouring diamonds share edges. The
     * arrays are public, static and mutable. drawGrid adds the current translation to them and
     * subtracts it again before it moves on, so they hold these values between draws.
     */
    public static final int[] POLY_X_OFFSETS = { -16, 0, 16, 0 };
    public static final int[] POLY_Y_OFFSETS = { 0, -8, 0, 8 };

    /**
     * String ids for the key-binding labels. They are in the same order as KEY_CODES, and
     * setKeyList reads KEY_CODES by the same index.
     */
    public static int[] KEY_LABEL_IDS = {
        25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35 };

    /**
     * Bound key codes by role, compared with the raw key code in keyPressed. On the grid and the
     * map, entries 0 to 7 move the cursor one cell; entry 1, for example, steps to col-1,row-1,
     * which is straight up on screen. Entry 8 confirms, and so does entry 9 outside the main menu.
     * Entry 10 backs out, or opens the in-game menu on the maps. The keys screen overwrites an
     * entry with whatever code is pressed next, and host.saveKeys stores the result.
     */
    public static int[] KEY_CODES = {
        Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
        Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM7,
        Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM5,
        Canvas.KEY_STAR, Canvas.KEY_POUND };

    private MainCanvas host;
    private StateMachine navigator;

    /**
     * World-pixel position of the screen's top-left corner. paint translates by its negation
     * before drawing the grid or a sector.
     */
    private int cameraX, cameraY;
    private int scrollDirX, scrollDirY;
    /**
     * Camera target. When it equals cameraX/cameraY, update lets held arrow keys pan the camera;
     * when it differs, update glides the camera 3 pixels per call towards it. centerCameraOn sets
     * both pairs, so the view jumps; followCursor sets only this pair, so the view glides.
     */
    private int lastCameraX, lastCameraY;

    /**
     * Null until a game is started or loaded. While it is null, openMainMenu disables menu slot 2
     * and update skips all camera work.
     */
    private GameState gameState;
    /**
     * -1 means unset. openLevelSelect then falls back to grid slot 3,2.
     */
    private int cursorCol = -1, cursorRow = -1;
    /**
     * Level-select grid indexed [column][row], 6 by 4. It is null until openLevelSelect builds it,
     * and handleDeferredAction case 0 sets it back to null.
     */
    private Sector[][] cells;

    private int menuIndex;
    /**
     * Main menu entries. Each value is both the index into strings for its label and the action
     * code switched on in keyPressed. Slot 3 holds 23 or 24 for the sound toggle and is rewritten
     * each time it is pressed.
     */
    private int[] menuActions = { 10, 11, 12, 23,
        13, 14, 15 };
    /**
     * Parallel to menuActions. A disabled entry is drawn in a second colour and ignores confirm.
     */
    private boolean[] menuEnabled;
    /**
     * statusText is the boxed note under the main menu entry. message is drawn at the screen
     * centre over any state and is cleared by every key press.
     */
    private String statusText = "", message = "";

    /**
     * State of the current popup list, either the cell menu or the in-game menu. menuIds holds
     * each row's action code, which keyPressed reads. menuSelected is -1 when
     * findFirstEnabledMenuItem finds no enabled row. showMenu computes menuWidth and menuHeight
     * for paintPopup.
     */
    private String[] menuOptions;
    private int[] menuIds;
    private boolean[] menuItemEnabled;
    private int menuSelected, menuWidth, menuHeight;

    /**
     * Wrapped text of the bottom text box. paintTextBox shows three lines starting at textScroll.
     * Several states close when a key arrives while the last three lines are already showing.
     */
    private String[] textLines;
    private int textW, textH, textScroll;

    /**
     * Unit browser. listLines is the wrapped description of gameState.units[selUnit]. selAllowed
     * adds the confirm icon and lets confirm use the unit.
     */
    private String[] listLines;
    private int listW, listH, listScroll, listRowH;
    private int selUnit;
    private boolean selAllowed;

    /**
     * Status panel text. statAtEnd is written by paintStatus, so whether a key scrolls further
     * depends on the most recent paint.
     */
    private String[] statLines;
    private int statW, statH, statScroll;
    private boolean statAtEnd;
    private int labelMaxW;

    /**
     * Key binding screen. keyNames mirrors KEY_CODES as display names, and keyEditing makes the
     * next key press the new binding for keySelected.
     */
    private String[] keyNames;
    private int keySelected, keyScroll;
    private boolean keyEditing;

    /**
     * Credits roll. creditPos is how many pixels the text has moved up, one per 50 ms of update
     * time.
     */
    private String[] creditLines;
    private long creditTimer;
    private int creditPos;

    /**
     * Confirmation banner drawn over the main menu, sized by setBanner.
     */
    private String[] bannerLines;
    private int bannerW, bannerH;

    /**
     * blinkPhase and wobble each flip between 0 and 1 every 500 ms and offset markers and arrows.
     * walkFrame alternates between 0 and 1 on each walk step. walkDir is 0 to 3 while walking and
     * -1 otherwise, and it picks image 17 + walkDir*2 + walkFrame.
     */
    private int blinkPhase, wobble, walkFrame, walkDir;
    private long blinkTimer, wobbleTimer, pathTimer;

    /**
     * A* work space for findPath: an open list and a closed list, each with width*height slots and
     * its own live count. Each node is 6 bytes. Both lists are released once the walk route has
     * been built.
     */
    private byte[][] pathNodes, pathClosed;
    private int pathOpenCount, pathClosedCount;
    private byte[] pathResult;
    /**
     * Route for the current walk, stored target first. update takes the last element on each step,
     * so the player first moves to the cell next to it.
     */
    private Vector pathQueue;

    // Transition tokens
    private Object menuBackToken = new Object();
    /**
     * Tokens are compared by identity only. The same token leads to different states depending on
     * which state registered it; nextToken, for example, leads from splash to main menu but from
     * title to next level.
     */
    private Object levelSelectToken = new Object();
    private Object locationToken = new Object();
    private Object inGameMenuToken = new Object();
    private Object cellMenuToken = new Object();
    private Object actionToken = new Object();
    private Object itemsToken = new Object();
    private Object useToken = new Object();
    private Object statusToken = new Object();

    private Object walkToken = new Object();
    private Object nextToken = new Object();
    private Object finalTextToken = new Object();
    private Object leaveToken = new Object();
    private Object keysToken = new Object();
    private Object creditsToken = new Object();
    private Object noUnitsToken = new Object();
    private Object confirmToken = new Object();
    private Object introToken = new Object();
    // Screen states
    private ScreenState stateSplash = new ScreenState();
    private ScreenState stateMain = new ScreenState();
    private ScreenState stateNewGame = new ScreenState();
    private ScreenState stateLevelSelect = new ScreenState();
    private ScreenState stateKeys = new ScreenState();
    private ScreenState stateLocation = new ScreenState();
    private ScreenState stateCellMenu = new ScreenState();
    private ScreenState stateInGameMenu = new ScreenState();
    private ScreenState stateMoveCursor = new ScreenState();
    private ScreenState stateActionText = new ScreenState();
    private ScreenState stateConfirmNewGame = new ScreenState();
    private ScreenState stateUseText = new ScreenState();
    private ScreenState stateItems = new ScreenState();
    private ScreenState stateUnitChoice = new ScreenState();
    private ScreenState stateStatus = new ScreenState();
    private ScreenState stateWalk = new ScreenState();
    private ScreenState stateLevelEnd = new ScreenState();
    private ScreenState stateTitle = new ScreenState();
    private ScreenState stateNextLevel = new ScreenState();
    private ScreenState stateFinalText = new ScreenState();
    private ScreenState stateLogo = new ScreenState();
    private ScreenState stateEnding = new ScreenState();
    private ScreenState stateCredits = new ScreenState();
    private ScreenState stateNoUnits = new ScreenState();
    private ScreenState stateIntro = new ScreenState();
    /**
     * String table 0 from loadStrings. It is indexed by menu action codes, key label ids and fixed
     * numbers throughout the class.
     */
    private String[] strings;
    /**
     * slideX is the curtain width on each side in pixels. slideDir is its motion: 1 closing, -1
     * opening, 0 still. keyPressed ignores keys while slideDir is not 0.
     */
    private int slideX, slideDir;
    /**
     * Set by pendingAction 3, so that entering stateLocation pushes the intro once. Cleared there
     * and in openMainMenu.
     */
    private boolean freshGame;
    /**
     * Deferred action code for handleDeferredAction, -1 when none. 0 opens the grid sector, 1
     * saves, 2 continues, 3 starts a new game, 5 saves after leaving a sector, 6 moves to the next
     * level and 7 handles the level end.
     */
    private int pendingAction = -1;

    public MapScreen(MainCanvas canvas) {
        try {
            // If loading throws IOException, strings stays null.
            strings = loadStrings(0);
        } catch (IOException ex) {
        }
        host = canvas;

        // Each addTransition below lets a state reach another state by token. States with no entry
        // here, such as keys, credits, items or status, are entered by push and left by pop.
        // stateEnding is left by restarting the machine at stateMain.
        stateSplash.addTransition(nextToken, stateMain);

        stateNewGame.addTransition(levelSelectToken, stateLevelSelect);
        stateNewGame.addTransition(locationToken, stateLocation);

        stateMain.addTransition(levelSelectToken, stateLevelSelect);
        stateMain.addTransition(locationToken, stateLocation);
        stateMain.addTransition(keysToken, stateKeys);
        stateMain.addTransition(creditsToken, stateCredits);
        stateMain.addTransition(confirmToken, stateConfirmNewGame);
        stateMain.addTransition(nextToken, stateNewGame);

        stateLevelSelect.addTransition(locationToken, stateLocation);
        stateLevelSelect.addTransition(inGameMenuToken, stateInGameMenu);

        // Entering stateLocation at once pushes nextToken or introToken, so stateLocation stays
        // underneath the map states. Returning to it and taking leaveToken goes back to level
        // select.
        stateLocation.addTransition(nextToken, stateMoveCursor);
        stateLocation.addTransition(introToken, stateIntro);
        stateLocation.addTransition(leaveToken, stateLevelSelect);

        stateMoveCursor.addTransition(cellMenuToken, stateCellMenu);
        stateMoveCursor.addTransition(inGameMenuToken, stateInGameMenu);
        stateMoveCursor.addTransition(walkToken, stateWalk);
        stateMoveCursor.addTransition(nextToken, stateLevelEnd);

        stateCellMenu.addTransition(actionToken, stateActionText);
        stateCellMenu.addTransition(useToken, stateUnitChoice);
        stateCellMenu.addTransition(noUnitsToken, stateNoUnits);

        stateUnitChoice.addTransition(useToken, stateUseText);

        stateInGameMenu.addTransition(itemsToken, stateItems);
        stateInGameMenu.addTransition(statusToken, stateStatus);
        stateInGameMenu.addTransition(menuBackToken, stateMain);

        stateLevelEnd.addTransition(nextToken, stateTitle);

        stateTitle.addTransition(nextToken, stateNextLevel);
        stateTitle.addTransition(finalTextToken, stateFinalText);

        stateNextLevel.addTransition(nextToken, stateMoveCursor);

        stateFinalText.addTransition(nextToken, stateLogo);

        stateLogo.addTransition(nextToken, stateEnding);

        navigator = new StateMachine(this);
        navigator.start(stateSplash);
    }

    /**
     * Applies a cell's action outcome in a fixed order: hide the listed cells, take one unit, give
     * units, swap cells, unlock sectors, add the meter and point deltas, refresh the sector, then
     * count down the uses. Negative array entries are empty slots and are skipped. A swap hides
     * actionSwapFrom[i] and moves actionSwapTo[i] onto the same sector and cell, so the two arrays
     * are read in step. A cell whose action is inactive changes nothing.
     */
    private final void applyActionEffects(Cell cell) {
        if (cell.actionActive) {
            for (int i = 0; i < cell.actionHide.length; ++i) {
                if (cell.actionHide[i] >= 0) {
                    Cell actor = Cell.get(cell.actionHide[i]);
                    actor.visible = false;
                }
            }
            if (cell.actionTakes >= 0) {
                gameState.removeUnit(cell.actionTakes);
            }
            for (int i = 0; i < cell.actionGives.length; ++i) {
                if (cell.actionGives[i] >= 0) {
                    gameState.addUnit(cell.actionGives[i]);
                }
            }
            for (int i = 0; i < cell.actionSwapFrom.length; ++i) {
                if (cell.actionSwapFrom[i] >= 0) {
                    Cell removed = Cell.get(cell.actionSwapFrom[i]);
                    removed.visible = false;
                    Cell added = Cell.get(cell.actionSwapTo[i]);
                    added.locationId = removed.locationId;
                    added.col = removed.col;
                    added.row = removed.row;
                    added.visible = true;
                }
            }
            for (int i = 0; i < cell.actionReveal.length; ++i) {
                if (cell.actionReveal[i] >= 0) {
                    Sector revealed = Sector.get(cell.actionReveal[i]);
                    revealed.unlocked = true;
                }
            }
            gameState.upperMeter += cell.actionUpperDelta;
            gameState.lowerMeter += cell.actionLowerDelta;
            gameState.points += cell.actionPointsDelta;
            gameState.location.refresh();
            // actionUses counts the remaining uses. A value of 2 becomes 1 and stays active; 1
            // becomes 0 and deactivates. A start value of 0 deactivates after one use. A negative
            // value is never decremented, so the action stays active.
            if (cell.actionUses > 0) {
                --cell.actionUses;
            }
            if (cell.actionUses == 0) {
                cell.actionActive = false;
            }
        }
    }

    /**
     * Same as applyActionEffects, but for the outcome of using a unit on the cell.
     */
    private final void applyUseEffects(Cell cell) {
        if (cell.useActive) {
            for (int i = 0; i < cell.useHide.length; ++i) {
                if (cell.useHide[i] >= 0) {
                    Cell actor = Cell.get(cell.useHide[i]);
                    actor.visible = false;
                }
            }
            if (cell.useTakes >= 0) {
                gameState.removeUnit(cell.useTakes);
            }
            for (int i = 0; i < cell.useGives.length; ++i) {
                if (cell.useGives[i] >= 0) {
                    gameState.addUnit(cell.useGives[i]);
                }
            }
            // As in applyActionEffects, useSwapFrom and useSwapTo are read in step, and the
            // swapped-in cell takes the hidden cell's sector id and grid position.
            for (int i = 0; i < cell.useSwapFrom.length; ++i) {
                if (cell.useSwapFrom[i] >= 0) {
                    Cell removed = Cell.get(cell.useSwapFrom[i]);
                    removed.visible = false;
                    Cell added = Cell.get(cell.useSwapTo[i]);
                    added.locationId = removed.locationId;
                    added.col = removed.col;
                    added.row = removed.row;
                    added.visible = true;
                }
            }
            for (int i = 0; i < cell.useReveal.length; ++i) {
                if (cell.useReveal[i] >= 0) {
                    Sector revealed = Sector.get(cell.useReveal[i]);
                    revealed.unlocked = true;
                }
            }
            gameState.upperMeter += cell.useUpperDelta;
            gameState.lowerMeter += cell.useLowerDelta;
            gameState.points += cell.usePointsDelta;
            gameState.location.refresh();
            // Same count-down as actionUses: a negative count keeps the use active for good.
            if (cell.useUses > 0) {
                --cell.useUses;
            }
            if (cell.useUses == 0) {
                cell.useActive = false;
            }
        }
    }

    /**
     * Resets the main menu each time stateMain is entered. The sound slot shows the current
     * setting. Slot 2 (action 12, which saves) needs a game in memory. Slot 1 (action 11, which
     * continues) needs a save record and is preselected when one exists. The method then restarts
     * track 0 and blocks until the menu images are loaded.
     */
    private final void openMainMenu() {
        freshGame = false;
        statusText = "";
        if (host.soundOn) {
            menuActions[3] = 23;
        } else {
            menuActions[3] = 24;
        }
        menuEnabled = new boolean[menuActions.length];
        for (int i = 0; i < menuEnabled.length; ++i) {
            menuEnabled[i] = true;
        }
        if (gameState == null) {
            menuEnabled[2] = false;
        } else {
            menuEnabled[2] = true;
        }
        menuEnabled[1] = hasSaveRecord();
        if (menuEnabled[1]) {
            menuIndex = 1;
        } else {
            menuIndex = 0;
        }
        host.setTrack(0);
        host.play(false);

        try {
            int[] menuRefs = { 1, 13, 14 };
            InputStream imageStream = getClass().getResourceAsStream("/v.i");
            DataInputStream imageData = new DataInputStream(imageStream);

            loadImages(imageData, menuRefs);

            // The loop calls waitUntil with a time one second ahead until isLoaded reports true,
            // so the caller blocks until the images are ready. An IOException is dropped without a
            // retry.
            while (!isLoaded()) {
                waitUntil(System.currentTimeMillis() + 1000L);
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Builds the 6 by 4 grid of unlocked sectors and loads the images it needs. The camera is
     * centred on slot 3,2 wherever the cursor is. Sectors are read by id from 0 until Sector.get
     * returns null. An unlocked sector takes an empty slot. A later sector takes an occupied slot
     * only when its level range covers the current level.
     */
    private final void openLevelSelect() {
        centerCameraOn(3, 2);
        if (cursorCol < 0) {
            cursorCol = 3;
        }
        if (cursorRow < 0) {
            cursorRow = 2;
        }
        cells = new Sector[6][4];
        int count = 0;
        Sector.loadAll();
        for (int i = 0;; ++i) {
            Sector cell = Sector.get(i);
            if (cell != null) {
                if (cell.unlocked) {
                    if (cells[cell.mapCol][cell.mapRow] == null) {
                        cells[cell.mapCol][cell.mapRow] = cell;
                        ++count;
                    } else if (cells[cell.mapCol][cell.mapRow] != null) {
                        // Example: at level 2, a sector with levels 1 to 3 replaces whatever sat
                        // in its slot, while one with levels 3 to 4 leaves it alone. count grows
                        // on a replacement as well.
                        if (cell.firstLevel <= gameState.level.number && cell.lastLevel >= gameState.level.number) {
                            cells[cell.mapCol][cell.mapRow] = cell;
                            ++count;
                        }
                    }
                }
            } else {
                break;
            }
        }
        try {
            int[] cursorRefs = { 6, 5 };
            int[] uiRefs = { 2, 14, 13, 15, 16, 7, 8, 9, 10 };
            int[] iconRefs = new int[count];

            int j = 0;
            // y runs over the six columns and x over the four rows, matching cells[column][row].
            // Sector icon images sit at 82 plus the sector's icon number.
            for (int y = 0; y < 6; ++y) {
                for (int x = 0; x < 4; ++x) {
                    Sector cell = cells[y][x];
                    if (cell != null) {
                        iconRefs[j] = 82 + cell.icon;
                        ++j;
                    }
                }
            }
            // Unit portraits occupy 20 image slots starting at 99.
            int[] unitRefs = new int[20];
            for (int i = 0; i < unitRefs.length; ++i) {
                unitRefs[i] = 99 + i;
            }
            int totalSize = cursorRefs.length + uiRefs.length
                + iconRefs.length + unitRefs.length;
            int[] allRefs = new int[totalSize];

            for (int i = 0; i < cursorRefs.length; ++i) {
                allRefs[i] = cursorRefs[i];
            }
            int offset = cursorRefs.length;
            for (int i = 0; i < uiRefs.length; ++i) {
                allRefs[offset + i] = uiRefs[i];
            }
            offset += uiRefs.length;
            for (int i = 0; i < iconRefs.length; ++i) {
                allRefs[offset + i] = iconRefs[i];
            }
            offset += iconRefs.length;
            for (int i = 0; i < unitRefs.length; ++i) {
                allRefs[offset + i] = unitRefs[i];
            }

            InputStream resourceStream = getClass().getResourceAsStream("/v.i");
            DataInputStream resourceData = new DataInputStream(resourceStream);

            loadImages(resourceData, allRefs);

            while (!isLoaded()) {
                waitUntil(System.currentTimeMillis() + 1000L);
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Runs when level select is left. message is shown while pendingAction 0 makes the grid cell
     * under the cursor the current sector.
     */
    private final void leaveLevelSelect() {
        message = strings[17];
        pendingAction = 0;
    }

    /**
     * Locks the sector once the given level is beyond its last level. Example: lastLevel 2 and
     * level 3 lock it.
     */
    private final void lockSectorAfterLastLevel(Sector sector, int levelNumber) {
        if (sector.lastLevel < levelNumber) {
            sector.unlocked = false;
        }
    }

    /**
     * Switches the game to sector sectorId. It saves first; if that throws, it shows strings[20]
     * and carries on. It then refreshes the sector, places the player on its start tile and puts
     * the camera and cursor on the player. Saving also clears the caches, so the Sector.get that
     * follows works on a cleared cache. Used by handleDeferredAction cases 6 and 7.
     */
    private final void openLocation(byte sectorId) {
        try {
            saveGameRecord();
            message = "";
        } catch (Exception ex) {
            message = strings[20];
        }

        gameState.location = Sector.get(sectorId);
        gameState.location.refresh();
        findStartCell();
        centerCameraOn(gameState.playerCol, gameState.playerRow);
        cursorCol = gameState.playerCol;
        cursorRow = gameState.playerRow;
    }

    /**
     * Scans the sector's tiles column by column and places the player on the first tile with value
     * 2. If no such tile exists, the player position is left unchanged.
     */
    private final void findStartCell() {
        boolean found = false;
        for (int i = 0; i < gameState.location.tiles.length && !found; ++i) {
            for (int j = 0; j < gameState.location.tiles[i].length && !found; ++j) {
                if (gameState.location.tiles[i][j] == 2) {
                    gameState.playerCol = i;
                    gameState.playerRow = j;
                    found = true;
                }
            }
        }
    }

    /**
     * Prepares the map view when stateLocation is entered. It resets the blink and wobble timers,
     * and falls back to the start tile when the stored player position is negative, as
     * leaveLocation leaves it. It then puts the cursor and camera on the player and loads the map
     * images. centerCameraOn sets both camera pairs, so the last call decides the view.
     */
    private final void enterLocation(int savedCol, int savedRow) {
        centerCameraOn(gameState.location.width() / 2, gameState.location.height() / 2);
        blinkPhase = 0;
        blinkTimer = 0L;
        wobble = 0;
        wobbleTimer = 0L;
        if (savedCol < 0 || savedRow < 0) {
            findStartCell();
        }
        cursorCol = gameState.playerCol;
        cursorRow = gameState.playerRow;
        centerCameraOn(cursorCol, cursorRow);
        loadMapResources();
    }

    /**
     * Requests every image the sector map draws: cursors 5 and 6, figures 63 to 81 (63 is also the
     * idle player), interface images, and the sector's icon at 82 plus its icon number. It also
     * requests objects 25 to 62 for kind-0 cells, unit portraits 99 to 118, and walking frames 17
     * to 24, two per direction. It is public and is also called when the title screen is left.
     */
    public final void loadMapResources() {
        try {
            int[] cursorRefs = { 5, 6 };
            int[] uiRefs = { 2, 13, 14, 15, 16, 7, 8, 9, 10, 11, 12 };
            int[] iconRefs = new int[1];
            iconRefs[0] = 82 + gameState.location.icon;
            int[] figureRefs = new int[19];
            for (int i = 0; i < figureRefs.length; ++i) {
                figureRefs[i] = 63 + i;
            }
            int[] objectRefs = new int[38];
            for (int i = 0; i < objectRefs.length; ++i) {
                objectRefs[i] = 25 + i;
            }
            int[] unitRefs = new int[20];
            for (int i = 0; i < unitRefs.length; ++i) {
                unitRefs[i] = 99 + i;
            }
            int[] walkRefs = new int[8];
            for (int i = 0; i < walkRefs.length; ++i) {
                walkRefs[i] = 17 + i;
            }
            int totalSize = cursorRefs.length + figureRefs.length + uiRefs.length
                + iconRefs.length + objectRefs.length + unitRefs.length
                + walkRefs.length;
            int[] allRefs = new int[totalSize];

            int i = 0;
            for (int k = 0; k < cursorRefs.length; ++k) {
                allRefs[i + k] = cursorRefs[k];
            }
            i += cursorRefs.length;
            for (int k = 0; k < figureRefs.length; ++k) {
                allRefs[i + k] = figureRefs[k];
            }
            i += figureRefs.length;
            for (int k = 0; k < uiRefs.length; ++k) {
                allRefs[i + k] = uiRefs[k];
            }
            i += uiRefs.length;
            for (int k = 0; k < iconRefs.length; ++k) {
                allRefs[i + k] = iconRefs[k];
            }
            i += iconRefs.length;
            for (int k = 0; k < objectRefs.length; ++k) {
                allRefs[i + k] = objectRefs[k];
            }
            i += objectRefs.length;
            for (int k = 0; k < unitRefs.length; ++k) {
                allRefs[i + k] = unitRefs[k];
            }
            i += unitRefs.length;
            for (int k = 0; k < walkRefs.length; ++k) {
                allRefs[i + k] = walkRefs[k];
            }
            InputStream stream = getClass().getResourceAsStream("/v.i");
            DataInputStream ds = new DataInputStream(stream);

            loadImages(ds, allRefs);

            while (!isLoaded()) {
                waitUntil(System.currentTimeMillis() + 1000L);
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Leaves the map for level select. The grid cursor lands on the sector's own grid slot and
     * scrolling stops. The camera target is pinned to the current camera, so no glide starts. The
     * player position becomes -1, so the next entry searches for the start tile. pendingAction 5
     * then saves with no location, so continuing later reopens level select.
     */
    private final void leaveLocation() {
        cursorCol = gameState.location.mapCol;
        cursorRow = gameState.location.mapRow;
        scrollDirX = 0;
        scrollDirY = 0;
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        gameState.location = null;
        gameState.playerCol = -1;
        gameState.playerRow = -1;

        message = strings[39];
        pendingAction = 5;
    }

    /**
     * Loads the images that paintLogo, paintTextBox and paintStatus read on the closing screens.
     */
    private final void loadEndingImages() {
        try {
            int[] endingRefs = { 4, 16, 2, 13, 14, 7, 8, 9, 10 };

            InputStream resourceStream = getClass().getResourceAsStream("/v.i");
            DataInputStream resourceData = new DataInputStream(resourceStream);

            loadImages(resourceData, endingRefs);

            while (!isLoaded()) {
                waitUntil(System.currentTimeMillis() + 1000L);
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Draws the current state. Full-screen states draw on their own. Every other state draws the
     * sector map when a sector is open, or the level grid otherwise, and then its popup, text box,
     * unit list or status overlay. The map is drawn under a translation of minus the camera, and
     * that translation is undone before the bottom info line, which uses screen coordinates.
     * Nothing is drawn until images exists.
     */
    public final void paint(Graphics g) {
        try {
            if (images == null) {
                return;
            }
            ScreenState current = navigator.current();

            if (current == stateSplash) {
                g.setColor(-1);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                if (images[0] != null) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, host.getWidth(), host.getHeight());
                    g.drawImage(images[0], MainCanvas.screenWidth >> 1,
                        MainCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
            } else if (current == stateMain || current == stateConfirmNewGame
                || current == stateNewGame) {
                paintMainMenu(g);
                if (current == stateConfirmNewGame) {
                    paintBanner(g);
                }
            } else if (current == stateKeys) {
                paintKeyList(g);
            } else if (current == stateCredits) {
                paintCredits(g);
            } else if (current == stateTitle) {
                paintTitle(g);
            } else if (current == stateFinalText) {
                paintLogo(g);
                paintTextBox(g);
            } else if (current == stateLogo) {
                paintLogo(g);
                g.drawString(" ", 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (current == stateEnding) {
                g.setColor(-16777216);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                try {
                    // paintStatus translates many times. If it throws NullPointerException partway
                    // through, the translation is reset so that later drawing starts from the
                    // origin.
                    paintStatus(g);
                } catch (NullPointerException ex) {
                    g.translate(-g.getTranslateX(), -g.getTranslateY());
                }
            } else {
                if (gameState.location != null) {
                    g.setColor(gameState.location.background);
                    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

                    g.translate(-cameraX, -cameraY);
                    paintSector(g, gameState.location);

                    g.translate(cameraX, cameraY);
                    paintSectorInfo(g, gameState.location);
                } else {
                    g.setColor(-14391655);
                    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

                    g.translate(-cameraX, -cameraY);
                    drawGrid(g);

                    g.translate(cameraX, cameraY);

                    int lineHeight = host.lineHeight();
                    g.setColor(-1);
                    g.drawString(strings[4], MainCanvas.screenWidth / 2,
                        lineHeight * 2 / 3 + 5, Graphics.HCENTER | Graphics.BASELINE);

                    if (cells != null) {
                        // moveCursor keeps the grid cursor within 0..5 and 0..3, so this lookup
                        // stays in range. An empty slot yields null, and paintSectorInfo then
                        // draws only its corner icons.
                        paintSectorInfo(g, cells[cursorCol][cursorRow]);
                    }
                }

                if (current == stateCellMenu) {
                    paintPopup(g, 2, 2);
                } else if (current == stateInGameMenu) {
                    // The in-game menu sits in the bottom-right corner, lifted above image 15,
                    // which paintSectorInfo draws there.
                    Image img = images[15];
                    paintPopup(g, MainCanvas.screenWidth - menuWidth - 2,
                        MainCanvas.screenHeight - menuHeight - img.getHeight() - 2);
                } else if (current == stateActionText || current == stateUseText
                    || current == stateLevelEnd || current == stateNextLevel
                    || current == stateNoUnits || current == stateIntro) {
                    paintTextBox(g);
                } else if (current == stateItems) {
                    paintUnitList(g);
                } else if (current == stateUnitChoice) {
                    paintUnitList(g);
                } else if (current == stateStatus) {
                    paintStatus(g);
                }
            }

            // message is drawn last so it shows over every state, for example while a deferred
            // save or load is waiting.
            if (!message.equals("")) {
                g.setColor(-1);
                g.drawString(message, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2,
                    Graphics.HCENTER | Graphics.BASELINE);
            }
        } catch (Exception ex) {
            // Any exception while drawing resets the translation, so the curtains below are still
            // drawn in screen coordinates.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
        }
        if (slideX > 0) {
            drawCurtains(g);
        }
    }

    // Black curtains closing in from both sides during a transition
    private final void drawCurtains(Graphics g) {
        g.setColor(-16777216);
        g.fillRect(0, 0, slideX, MainCanvas.screenHeight);
        g.fillRect(MainCanvas.screenWidth - slideX, 0, slideX, MainCanvas.screenHeight);
    }

    /**
     * Shows a single menu entry right-aligned near the top, between two small triangles of three
     * lines each that step apart by one pixel when wobble is 1. The left triangle sits 5 pixels
     * beyond the label's measured width. A disabled entry is drawn in a second colour.
     */
    private final void paintMainMenu(Graphics g) {
        if (images[1] != null) {
            g.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        int iconX = MainCanvas.screenWidth - 5;
        int iconY = host.lineHeight() * 3 / 2;

        g.setColor(-9338463);
        for (int i = 0; i < 3; ++i) {
            g.drawLine(iconX + i + wobble, iconY - 2 + i,
                iconX + i + wobble, iconY + 2 - i);
        }
        int labelX = iconX - 8;
        if (menuEnabled[menuIndex]) {
            g.setColor(-10983547);
        } else {
            g.setColor(-7562311);
        }
        g.drawString(strings[menuActions[menuIndex]], labelX, host.lineHeight() * 5 / 3,
            Graphics.RIGHT | Graphics.BASELINE);

        int arrowX = labelX - (MainCanvas.font.stringWidth(strings[menuActions[menuIndex]]) + 5);
        g.setColor(-9338463);
        for (int i = 0; i < 3; ++i) {
            g.drawLine(arrowX - i - wobble, iconY - 2 + i, arrowX - i - wobble,
                iconY + 2 - i);
        }
        // The status note is boxed under its own translation, with its right edge 2 pixels inside
        // the screen. Example: on a 176 pixel screen, a 60 pixel note puts the box at x 104 to
        // 174. The method then translates back by the same amounts.
        if (!statusText.equals("")) {
            int textWidth = MainCanvas.font.stringWidth(statusText);
            int lineHeight = host.lineHeight();

            g.translate(MainCanvas.screenWidth - 10 - textWidth - 2, lineHeight * 3);
            g.setColor(-16746601);
            g.fillRect(0, 0, textWidth + 10, lineHeight);
            g.setColor(-1);
            g.drawString(statusText, 5, lineHeight * 2 / 3, Graphics.LEFT | Graphics.BASELINE);
            g.setColor(-16740684);
            g.drawRect(-2, -2, textWidth + 10 + 3, lineHeight + 3);
            g.setColor(-16728077);
            g.drawRect(-1, -1, textWidth + 10 + 1, lineHeight + 1);
            g.translate(-(MainCanvas.screenWidth - 10 - textWidth - 2), -(host.lineHeight() * 3));
        }
    }

    /**
     * Draws the 6 by 4 level-select grid in world coordinates, skipping off-screen slots. Each
     * slot gets a diamond and, at the cursor, a selection image: image 6 when the slot's sector is
     * playable at the current level, image 5 otherwise. Unlocked, playable sectors also get their
     * icon, bottom-anchored 4 pixels below the slot centre.
     */
    private final void drawGrid(Graphics g) {
        if (cells == null) {
            return;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int[] offset = { 0, 0 };

        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 4; ++j) {
                cellToScreen(i, j, offset);
                if (isOffScreen(offset[0], offset[1])) {
                    continue;
                }
                // Each slot is drawn around its own origin, and that translation is undone at the
                // end of the loop body.
                g.translate(offset[0], offset[1]);
                int translateX = g.getTranslateX();
                int translateY = g.getTranslateY();

                // DirectGraphics polygons ignore the translation, so shift the points instead
                g.translate(-translateX, -translateY);
                for (int k = 0; k < POLY_X_OFFSETS.length; ++k) {
                    // getTranslateX here includes the camera translation, so the points carry the
                    // full offset. They are taken back out after drawing because the arrays are
                    // shared.
                    POLY_X_OFFSETS[k] += translateX;
                }
                for (int k = 0; k < POLY_Y_OFFSETS.length; ++k) {
                    POLY_Y_OFFSETS[k] += translateY;
                }
                dg.fillPolygon(POLY_X_OFFSETS, 0, POLY_Y_OFFSETS, 0, 4, -8289919);
                dg.drawPolygon(POLY_X_OFFSETS, 0, POLY_Y_OFFSETS, 0, 4, -10921639);

                for (int k = 0; k < POLY_X_OFFSETS.length; ++k) {
                    POLY_X_OFFSETS[k] -= translateX;
                }
                for (int k = 0; k < POLY_Y_OFFSETS.length; ++k) {
                    POLY_Y_OFFSETS[k] -= translateY;
                }
                g.translate(translateX, translateY);

                Sector cell = cells[i][j];
                boolean isCursor = cursorCol == i && cursorRow == j;

                if (isCursor) {
                    Image selectImg;
                    if (cell != null && cell.firstLevel <= gameState.level.number
                        && cell.lastLevel >= gameState.level.number) {
                        selectImg = images[6];
                    } else {
                        selectImg = images[5];
                    }
                    if (selectImg != null) {
                        g.drawImage(selectImg, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                Image icon = null;
                if (cell != null && cell.unlocked && cell.firstLevel
                    <= gameState.level.number && cell.lastLevel >= gameState.level.number) {
                    icon = images[82 + cell.icon];

                    if (icon != null) {
                        g.drawImage(icon, 0, 4, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                g.translate(-offset[0], -offset[1]);
            }
        }
    }

    /**
     * Draws one sector in world coordinates, cell by cell in column-major order. Each cell gets
     * its floor diamond: tile 1 uses fillColor with a lineColor edge, tile 2 (the start tile)
     * swaps the two colours, and other tiles stay bare. Then come the cursor image, the cell's
     * sprite, a blinking marker over cells with an active action or use, and the player. Cells
     * later in the loop paint over earlier ones.
     */
    private final void paintSector(Graphics g, Sector map) {
        if (map == null) {
            return;
        }
        ScreenState current = navigator.current();

        g.setColor(map.background);
        g.fillRect(-g.getTranslateX(), -g.getTranslateY(), MainCanvas.screenWidth, MainCanvas.screenHeight);

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int[] offset = { 0, 0 };

        for (int x = 0; x < map.width(); ++x) {
            for (int y = 0; y < map.height(); ++y) {
                cellToScreen(x, y, offset);
                if (isOffScreen(offset[0], offset[1])) {
                    continue;
                }
                Cell cell = null;
                if (map.cells != null) {
                    cell = Cell.lookup(map.cells[x][y]);
                }
                g.translate(offset[0], offset[1]);

                switch (map.tiles[x][y]) {
                    case 1:
                        dg.fillPolygon(POLY_X_OFFSETS, 0, POLY_Y_OFFSETS, 0, 4, map.fillColor);
                        dg.drawPolygon(POLY_X_OFFSETS, 0, POLY_Y_OFFSETS, 0, 4, map.lineColor);
                        break;
                    case 2:
                        dg.fillPolygon(POLY_X_OFFSETS, 0, POLY_Y_OFFSETS, 0, 4, map.lineColor);
                        dg.drawPolygon(POLY_X_OFFSETS, 0, POLY_Y_OFFSETS, 0, 4, map.fillColor);
                        break;
                    default:
                        break;
                }
                boolean isCursor = cursorCol == x && cursorRow == y;
                // Image 6 marks a cursor over a cell that still has an active action or use; image
                // 5 marks any other cell.
                if (isCursor && images != null) {
                    Image cursorImage = images[5];
                    if (cell != null && (cell.actionActive || cell.useActive)) {
                        cursorImage = images[6];
                    }
                    if (cursorImage != null) {
                        g.drawImage(cursorImage, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                if (cell != null && cell.visible) {
                    Image icon;
                    // Kind 0 cells use object images from 25 and are anchored 4 pixels lower.
                    // Other kinds use figure images from 63. Flipped cells are mirrored through
                    // DirectGraphics.
                    if (cell.kind == 0) {
                        if (images != null && (icon = images[25 + cell.sprite]) != null) {
                            if (cell.flipped) {
                                dg.drawImage(icon, 0, 4,
                                    Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
                            } else {
                                g.drawImage(icon, 0, 4, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }
                    } else {
                        if (images != null && (icon = images[63 + cell.sprite]) != null) {
                            if (cell.flipped) {
                                dg.drawImage(icon, 0, 0,
                                    Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
                            } else {
                                g.drawImage(icon, 0, 0,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }
                    }
                    // The marker alternates between images 11 and 12 with blinkPhase and sits 4
                    // pixels above the cell centre.
                    if ((cell.actionActive || cell.useActive) && images != null
                        && (icon = images[11 + blinkPhase]) != null) {
                        g.drawImage(icon, 0, -4, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                if (gameState.playerCol == x && gameState.playerRow == y && images != null) {
                    Image icon;
                    // While walking, the frame is image 17 + walkDir*2 + walkFrame; walkDir 2 with
                    // frame 1, for example, gives image 22. At rest, the player is image 63.
                    if (current == stateWalk && walkDir >= 0) {
                        icon = images[17 + walkDir * 2 + walkFrame];
                        if (icon != null) {
                            g.drawImage(icon, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    } else {
                        icon = images[63];
                        if (icon != null) {
                            g.drawImage(icon, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                }
                g.translate(-offset[0], -offset[1]);
            }
        }
    }

    /**
     * Draws the bottom line. When the sector is playable at the current level, its icon and name
     * are centred together. Image 13 is then drawn bottom-left and image 15 bottom-right in every
     * case. Example with a 176 pixel screen, a 16 pixel icon and a 60 pixel name: the name is
     * centred at 96 and spans 66 to 126, and the icon starts at (176-60-16)/2-1 = 49, ending one
     * pixel before the name.
     */
    private final void paintSectorInfo(Graphics g, Sector map) {
        if (map != null && map.firstLevel <= gameState.level.number
            && map.lastLevel >= gameState.level.number) {
            g.setColor(-1);
            Font font = g.getFont();
            int labelWidth = font.stringWidth(map.name);

            int iconWidth = 0;
            Image img = images[82 + map.icon];
            if (img != null) {
                iconWidth = img.getWidth();
            }
            g.drawString(map.name, (MainCanvas.screenWidth + iconWidth) / 2,
                MainCanvas.screenHeight - font.getHeight() / 3, Graphics.HCENTER | Graphics.BASELINE);

            if (img != null) {
                g.drawImage(img, (MainCanvas.screenWidth - labelWidth - iconWidth) / 2 - 1,
                    MainCanvas.screenHeight - font.getHeight() / 3, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        Image helpIcon = images[13];
        if (helpIcon != null) {
            g.drawImage(helpIcon, 1, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        Image continueIcon = images[15];
        if (continueIcon != null) {
            g.drawImage(continueIcon, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - 1,
                Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Title and logo screens draw image 3 or image 4 on a full fill, left-aligned and vertically
     * centred.
     */
    private final void paintTitle(Graphics g) {
        g.setColor(-16777216);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (images != null && images[3] != null) {
            g.drawImage(images[3], 0, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    private final void paintLogo(Graphics g) {
        g.setColor(-16777216);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (images != null && images[4] != null) {
            g.drawImage(images[4], 0, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    // -6 and -7 are the left and right soft keys
    public final void keyPressed(int direction, int action) {
        if (slideDir != 0) {
            return;
        }
        ScreenState current = navigator.current();

        message = "";
        if (current != stateMoveCursor && current != stateLevelSelect) {
            if (current == stateMain) {
                statusText = "";
                // On the main menu, LEFT and RIGHT cycle the entries with wrap-around. Confirm
                // (FIRE, KEY_CODES[8] or the left soft key) runs the entry only when it is
                // enabled.
                switch (direction) {
                    case Canvas.LEFT:
                        selectPrevMenu();
                        return;
                    case Canvas.RIGHT:
                        selectNextMenu();
                        return;
                    default:
                        if ((direction == Canvas.FIRE
                            || action == KEY_CODES[8]
                            || action == -6) && menuEnabled[menuIndex]) {
                            switch (menuActions[menuIndex]) {
                                // With a save present, a confirmation banner is pushed first.
                                // Otherwise nextToken leads to stateNewGame, whose entry schedules
                                // pendingAction 3.
                                case 10:
                                    if (hasSaveRecord()) {
                                        setBanner(strings[38]);
                                        navigator.push(confirmToken);
                                        return;
                                    }
                                    navigator.change(nextToken);
                                    return;
                                // The note shows while pendingAction 2 loads the game and opens
                                // the saved place.
                                case 11:
                                    statusText = strings[17];
                                    pendingAction = 2;
                                    return;
                                // pendingAction 1 saves the game in memory and reports the result
                                // in statusText.
                                case 12:
                                    pendingAction = 1;
                                    return;
                                case 13:
                                    navigator.push(keysToken);
                                    return;
                                case 14:
                                    navigator.push(creditsToken);
                                    return;
                                case 15:
                                    host.exit();
                                    break;
                                // The sound entry flips its own code between 23 and 24, so its
                                // label follows, and the setting is stored at once.
                                case 23:
                                    menuActions[menuIndex] = 24;
                                    host.soundOn = false;
                                    host.stop();
                                    host.saveSettings();
                                    return;
                                case 24:
                                    menuActions[menuIndex] = 23;
                                    host.soundOn = true;
                                    host.play(false);
                                    host.saveSettings();
                                    return;
                                default:
                                    break;
                            }
                        }
                        return;
                }
            }
            // Cell menu: UP and DOWN skip disabled rows, the back key pops the menu, and confirm
            // runs the selected row's id when that row is enabled.
            if (current == stateCellMenu) {
                switch (direction) {
                    case Canvas.UP:
                        selectPrevMenuItem();
                        return;
                    case Canvas.DOWN:
                        selectNextMenuItem();
                        return;
                    default:
                        if (action == KEY_CODES[10] || action == -7) {
                            navigator.pop();
                            return;
                        }
                        if ((direction == Canvas.FIRE
                            || action == KEY_CODES[9]
                            || action == KEY_CODES[8]
                            || action == -6) && menuItemEnabled[menuSelected]) {
                            switch (menuIds[menuSelected]) {
                                // Ids 0 and 1 are the two labels of the same action row, chosen by
                                // cell kind in onScreenEnter, so both open the action text. Id 2
                                // uses a unit, or explains that there are none when units is null.
                                case 0:
                                case 1:
                                    host.setTrack(2);
                                    host.play(false);
                                    navigator.change(actionToken);
                                    return;
                                case 2:
                                    host.setTrack(2);
                                    host.play(false);
                                    if (gameState.units != null) {
                                        navigator.change(useToken);
                                        return;
                                    }
                                    navigator.change(noUnitsToken);
                                    return;
                                case 3:
                                    navigator.pop();
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                }
            }
            // In-game menu: id 5 browses the units, id 6 shows status, and id 7 pushes
            // menuBackToken, which leads to the main menu.
            if (current == stateInGameMenu) {
                switch (direction) {
                    case Canvas.UP:
                        selectPrevMenuItem();
                        return;
                    case Canvas.DOWN:
                        selectNextMenuItem();
                        return;
                    default:
                        if (action == KEY_CODES[10] || action == -7) {
                            navigator.pop();
                            return;
                        }
                        if ((direction == Canvas.FIRE
                            || action == KEY_CODES[9]
                            || action == KEY_CODES[8]
                            || action == -6) && menuItemEnabled[menuSelected]) {
                            switch (menuIds[menuSelected]) {
                                case 5:
                                    host.setTrack(2);
                                    host.play(false);
                                    navigator.push(itemsToken);
                                    return;
                                case 6:
                                    host.setTrack(2);
                                    host.play(false);
                                    navigator.push(statusToken);
                                    return;
                                case 7:
                                    navigator.push(menuBackToken);
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                }
            }
            if (current == stateActionText || current == stateUseText
                || current == stateNoUnits) {
                // Text boxes advance one line per key until the last three lines are showing, then
                // close. Example with 5 lines: the scroll goes 0, 1, 2, and the next key closes
                // the box because 2 + 3 is not below 5.
                if (textScroll + 3 < textLines.length) {
                    textScroll++;
                    return;
                }
                textLines = null;
                navigator.pop();
                return;
            }
            if (current == stateConfirmNewGame) {
                // Cancel only closes the banner. Confirm closes it and then takes nextToken from
                // the main menu, into stateNewGame.
                if (action == KEY_CODES[10] || action == -7) {
                    bannerLines = null;
                    navigator.pop();
                } else if (direction == Canvas.FIRE
                    || action == KEY_CODES[9]
                    || action == KEY_CODES[8]
                    || action == -6) {
                    bannerLines = null;
                    navigator.pop();
                    navigator.change(nextToken);
                }
                return;
            }
            if (current == stateIntro) {
                if (textScroll + 3 < textLines.length) {
                    textScroll++;
                    return;
                }
                // After the intro, popping returns to stateLocation, and nextToken from there
                // opens the cursor map, as a normal entry does.
                textLines = null;
                navigator.pop();
                navigator.push(nextToken);
                return;
            }
            if (current == stateFinalText) {
                if (textScroll + 3 < textLines.length) {
                    textScroll++;
                    return;
                }
                textLines = null;
                navigator.change(nextToken);
                return;
            }
            if (current == stateLogo) {
                navigator.change(nextToken);
                return;
            }
            // Unit browser: LEFT and RIGHT cycle the units and confirm closes. Any other key
            // scrolls the description one line while more than three lines remain.
            if (current == stateItems) {
                switch (direction) {
                    case Canvas.LEFT:
                        scrollUnitUp();
                        return;
                    case Canvas.RIGHT:
                        scrollUnitDown();
                        return;
                    default:
                        break;
                }
                if (direction == Canvas.FIRE || action == KEY_CODES[9]
                    || action == KEY_CODES[8] || action == -6) {
                    listLines = null;
                    navigator.pop();
                    return;
                }
                if (listScroll + 3 < listLines.length) {
                    ++listScroll;
                }
                return;
            }
            if (current == stateUnitChoice) {
                switch (direction) {
                    case Canvas.LEFT:
                        scrollUnitUp();
                        return;
                    case Canvas.RIGHT:
                        scrollUnitDown();
                        return;
                    default:
                        break;
                }
                if (direction == Canvas.FIRE || action == KEY_CODES[9]
                    || action == KEY_CODES[8] || action == -6) {
                    // Confirm replaces the chooser with the use text for selUnit. onScreenLeave
                    // for that text applies the effects only if the unit matches.
                    navigator.change(useToken);
                    return;
                }
                if (action == KEY_CODES[10] || action == -7) {
                    listLines = null;
                    navigator.pop();
                    return;
                }
                if (listScroll + 3 < listLines.length) {
                    ++listScroll;
                }
                return;
            }
            if (current == stateStatus) {
                if (direction == Canvas.FIRE || action == KEY_CODES[9]
                    || action == KEY_CODES[8] || action == -6) {
                    statLines = null;
                    navigator.pop();
                    return;
                }
                if (action == KEY_CODES[10] || action == -7) {
                    statLines = null;
                    navigator.pop();
                    return;
                }
                // Other keys scroll until paintStatus reports that the rest fits.
                if (!statAtEnd) {
                    ++statScroll;
                }
                return;
            }
            if (current == stateLevelEnd || current == stateNextLevel) {
                // textLines becomes null once the closing curtains finish, so keys do nothing
                // after that until the next text is set. On the last page, a key starts the
                // curtains instead of closing the box.
                if (textLines != null) {
                    if (textScroll + 3 < textLines.length) {
                        ++textScroll;
                        return;
                    }
                    closeCurtains();
                }
                return;
            }
            if (current == stateTitle) {
                closeCurtains();
                return;
            }
            if (current == stateEnding) {
                if (direction == Canvas.FIRE || action == KEY_CODES[9]
                    || action == KEY_CODES[8] || action == -6) {
                    statLines = null;
                    // Both keys return to the main menu by restarting the machine at stateMain.
                    navigator.start(stateMain);
                    return;
                }
                if (action == KEY_CODES[10] || action == -7) {
                    statLines = null;
                    navigator.start(stateMain);
                    return;
                }
                if (!statAtEnd) {
                    ++statScroll;
                }
                return;
            }
            if (current == stateKeys) {
                // While editing, the next key pressed becomes the binding
                if (keyEditing) {
                    // Any key, including arrows and soft keys, is stored as the raw code at
                    // keySelected, with no check against other entries. When two entries share a
                    // code, the first comparison in keyPressed that matches decides.
                    KEY_CODES[keySelected] = action;
                    keyNames[keySelected] = host.keyName(action);
                    keyEditing = false;
                    host.saveKeys();
                    return;
                }
                switch (direction) {
                    case Canvas.UP:
                        selectPrevKey();
                        return;
                    case Canvas.DOWN:
                        selectNextKey();
                        return;
                    default:
                        break;
                }
                if (direction == Canvas.FIRE || action == KEY_CODES[9]
                    || action == KEY_CODES[8] || action == -6) {
                    keyEditing = true;
                    return;
                }
                if (action == KEY_CODES[10] || action == -7) {
                    navigator.pop();
                }
                return;
            }
            if (current == stateCredits) {
                navigator.pop();
                return;
            }
        } else {
            // Movement keys step the cursor in grid terms. Entry 1 moves to col-1,row-1, which
            // cellToScreen puts 16 pixels straight up. Entry 2 moves to row-1, up-right on screen,
            // and entry 0 moves to col-1, up-left.
            if (action == KEY_CODES[1]) {
                moveCursor(cursorCol - 1, cursorRow - 1);
                return;
            } else if (action == KEY_CODES[2]) {
                moveCursor(cursorCol, cursorRow - 1);
                return;
            } else if (action == KEY_CODES[4]) {
                moveCursor(cursorCol + 1, cursorRow - 1);
                return;
            } else if (action == KEY_CODES[7]) {
                moveCursor(cursorCol + 1, cursorRow);
                return;
            } else if (action == KEY_CODES[6]) {
                moveCursor(cursorCol + 1, cursorRow + 1);
                return;
            } else if (action == KEY_CODES[5]) {
                moveCursor(cursorCol, cursorRow + 1);
                return;
            } else if (action == KEY_CODES[3]) {
                moveCursor(cursorCol - 1, cursorRow + 1);
                return;
            } else if (action == KEY_CODES[0]) {
                moveCursor(cursorCol - 1, cursorRow);
                return;
            } else if (action == KEY_CODES[10] || action == -7) {
                // The back key opens the in-game menu from both the grid and the map.
                navigator.push(inGameMenuToken);
            } else if (direction == Canvas.FIRE || action == KEY_CODES[8]
                || action == KEY_CODES[9] || action == -6) {
                // On the grid, confirm opens only a sector that is playable at the current level.
                // On the map, it snaps the camera to the player and starts a walk to the cursor.
                if (current == stateLevelSelect) {
                    Sector cell = cells[cursorCol][cursorRow];
                    if (cell != null && cell.firstLevel <= gameState.level.number
                        && cell.lastLevel >= gameState.level.number) {
                        navigator.changeWith(1, locationToken);
                    }
                } else if (current == stateMoveCursor) {
                    centerCameraOn(gameState.playerCol, gameState.playerRow);
                    navigator.push(walkToken);
                }
            }
        }
        // Reached by the map states and by any state whose branch does not return. A held arrow
        // here sets the pan direction, which update applies while the camera and its target agree;
        // onKeyReleased clears it.
        switch (direction) {
            case Canvas.DOWN:
                scrollDirX = 0;
                scrollDirY = 1;
                break;
            case Canvas.LEFT:
                scrollDirX = -1;
                scrollDirY = 0;
                break;
            case Canvas.UP:
                scrollDirX = 0;
                scrollDirY = -1;
                break;
            case Canvas.RIGHT:
                scrollDirX = 1;
                scrollDirY = 0;
                break;
            default:
                break;
        }
    }

    public final void onKeyReleased(int direction, int action) {
        scrollDirX = 0;
        scrollDirY = 0;
    }

    /**
     * Repeats are handled as presses, so a held key keeps moving the cursor or the menu selection.
     */
    public final void onKeyRepeated(int direction, int action) {
        keyPressed(direction, action);
    }

    /**
     * The curtains grow from the screen edges, and update advances the state once each one covers
     * half the width.
     */
    public final void closeCurtains() {
        slideX = 0;
        slideDir = 1;
    }

    /**
     * The curtains start closed, at half the width each, and shrink until slideX goes negative.
     */
    public final void openCurtains() {
        slideX = MainCanvas.screenWidth / 2;
        slideDir = -1;
    }

    /**
     * Advances the state machine, then on each call updates two 500 ms toggles and the credits
     * roll. It then runs either one walk step every 300 ms or the curtain motion, and finally the
     * camera. The timers subtract their period rather than resetting, so leftover time carries
     * over, and one long call still adds only one step.
     */
    public final void update(long elapsed) {
        navigator.update(elapsed);

        ScreenState current = navigator.current();

        blinkTimer += elapsed;
        if (blinkTimer > 500L) {
            blinkTimer -= 500L;

            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
        }
        wobbleTimer += elapsed;
        if (wobbleTimer > 500L) {
            wobbleTimer -= 500L;

            if (wobble == 0) {
                wobble = 1;
            } else {
                wobble = 0;
            }
        }
        if (current == stateCredits) {
            creditTimer += elapsed;
            if (creditTimer > 50L) {
                creditTimer -= 50L;
                ++creditPos;
            }
        }

        if (current == stateWalk) {
            pathTimer += elapsed;
            if (pathTimer > 300L) {
                pathTimer -= 300L;

                if (pathQueue.size() > 0) {
                    // The route was stored target first, so the last element is the next cell from
                    // the player. On a four-way route only one of the two differences is non-zero,
                    // and the vertical test runs last.
                    byte[] node = (byte[]) pathQueue.lastElement();
                    pathQueue.removeElement(node);
                    byte prevX = node[0];
                    byte prevY = node[1];
                    int diffX = prevX - gameState.playerCol;
                    int diffY = prevY - gameState.playerRow;

                    if (diffX < 0) {
                        walkDir = 3;
                    } else if (diffX > 0) {
                        walkDir = 1;
                    }
                    if (diffY < 0) {
                        walkDir = 0;
                    } else if (diffY > 0) {
                        walkDir = 2;
                    }
                    // findPath accepts an unwalkable target, so in that case the player stops on
                    // the cell next to it.
                    if (gameState.location.isWalkable(prevX, prevY)) {
                        gameState.playerCol = prevX;
                        gameState.playerRow = prevY;
                        followCursor(gameState.playerCol, gameState.playerRow);
                    }
                } else {
                    // The route is finished. If the player stands on the cursor and that cell is
                    // an exit, two pops leave the walk and the map, and leaveToken from
                    // stateLocation opens level select. Otherwise the walk ends. If the cursor
                    // cell lies within one cell, diagonals included, and still has an active
                    // action or use, its menu opens.
                    walkDir = -1;
                    if (cursorCol == gameState.playerCol && cursorRow == gameState.playerRow
                        && gameState.location.isExit(gameState.playerCol, gameState.playerRow)) {
                        navigator.pop();
                        navigator.pop();
                        navigator.change(leaveToken);
                    } else {
                        navigator.pop();
                        Cell cell = Cell.get(gameState.location.cells[cursorCol][cursorRow]);
                        if (cell != null && Math.abs(gameState.playerCol - cursorCol) <= 1
                            && Math.abs(gameState.playerRow - cursorRow) <= 1
                            && (cell.actionActive || cell.useActive)) {
                            navigator.push(cellMenuToken);
                        }
                    }
                }
                walkFrame = (walkFrame + 1) % 2;
            }
        } else if (slideDir != 0) {
            // The curtains move elapsed/10 pixels per call, that is 100 pixels per second; a 40 ms
            // call moves them 4 pixels. elapsed is a long, so the product is computed as a long
            // before the cast.
            slideX = (int) (slideX + slideDir * elapsed / 10L);
            // Once the curtains cover the screen, the state advances. When the current level has
            // no successor and the title screen is showing, finalTextToken leads on to
            // stateFinalText. Everything else takes nextToken.
            if (slideDir > 0 && slideX >= MainCanvas.screenWidth / 2) {
                textLines = null;
                slideDir = 0;
                if (LevelTable.get(gameState.level.number + 1) == null
                    && current == stateTitle) {
                    navigator.change(finalTextToken);
                } else {
                    navigator.change(nextToken);
                }
            } else if (slideDir < 0 && slideX < 0) {
                slideDir = 0;
            }
        }
        if (gameState == null) {
            return;
        }
        // While the camera and its target agree, held arrows pan 3 pixels per call (33/10 in
        // integer arithmetic). The camera is clamped between the left corner (0,height-1) and the
        // right corner (width-1,0) horizontally, and between (0,0) and (width-1,height-1)
        // vertically, with 8 and 4 pixel margins. The grid uses its 6 by 4 size. Both pairs are
        // then set equal, so no glide follows.
        if (lastCameraX == cameraX && lastCameraY == cameraY) {
            if (scrollDirX != 0 || scrollDirY != 0) {
                cameraX = (int) (cameraX + scrollDirX * 33L / 10L);
                cameraY = (int) (cameraY + scrollDirY * 33L / 10L);

                int[] upperLeft = { 0, 0 };
                int[] bottomRight = { 0, 0 };
                int[] bottomLeft = { 0, 0 };
                int[] upperRight = { 0, 0 };

                if (gameState.location != null) {
                    cellToScreen(0, 0, upperLeft);
                    cellToScreen(gameState.location.width() - 1,
                        gameState.location.height() - 1, bottomRight);
                    cellToScreen(0, gameState.location.height() - 1,
                        bottomLeft);
                    cellToScreen(gameState.location.width() - 1, 0,
                        upperRight);
                } else {
                    cellToScreen(0, 0, upperLeft);
                    cellToScreen(5, 3, bottomRight);
                    cellToScreen(0, 3, bottomLeft);
                    cellToScreen(5, 0, upperRight);
                }
                // Example on a 5 by 5 sector with a 176 pixel screen: the left corner is at x =
                // -64, so cameraX cannot go below -64-8-88 = -160. The screen centre therefore
                // never goes more than 8 pixels left of that corner.
                if (cameraX < bottomLeft[0] - 8 - MainCanvas.screenWidth / 2) {
                    cameraX = bottomLeft[0] - 8 - MainCanvas.screenWidth / 2;
                }
                if (cameraX > upperRight[0] + 8 - MainCanvas.screenWidth / 2) {
                    cameraX = upperRight[0] + 8 - MainCanvas.screenWidth / 2;
                }
                if (cameraY < upperLeft[1] - 4 - MainCanvas.screenHeight / 2) {
                    cameraY = upperLeft[1] - 4 - MainCanvas.screenHeight / 2;
                }
                if (cameraY > bottomRight[1] + 4 - MainCanvas.screenHeight / 2) {
                    cameraY = bottomRight[1] + 4 - MainCanvas.screenHeight / 2;
                }
                lastCameraX = cameraX;
                lastCameraY = cameraY;
            }
        } else {
            // Glide towards the target camera position
            if (cameraX > lastCameraX) {
                scrollDirX = -1;
            } else if (cameraX < lastCameraX) {
                scrollDirX = 1;
            } else {
                scrollDirX = 0;
            }
            if (cameraY > lastCameraY) {
                scrollDirY = -1;
            } else if (cameraY < lastCameraY) {
                scrollDirY = 1;
            } else {
                scrollDirY = 0;
            }
            // The glide reuses scrollDirX/Y and moves 3 pixels per call, snapping to the target
            // once it would pass it. A pan direction from a held key is overwritten here and left
            // at 0 when the target is reached.
            cameraX = (int) (cameraX + scrollDirX * 33L / 10L);
            cameraY = (int) (cameraY + scrollDirY * 33L / 10L);
            if (cameraX >= lastCameraX && scrollDirX > 0) {
                cameraX = lastCameraX;
                scrollDirX = 0;
            } else if (cameraX <= lastCameraX && scrollDirX < 0) {
                cameraX = lastCameraX;
                scrollDirX = 0;
            }
            if (cameraY >= lastCameraY && scrollDirY > 0) {
                cameraY = lastCameraY;
                scrollDirY = 0;
            } else if (cameraY <= lastCameraY && scrollDirY < 0) {
                cameraY = lastCameraY;
                scrollDirY = 0;
            }
        }
    }

    /**
     * Runs the action waiting in pendingAction, then clears it and resumes the navigator in every
     * case, -1 included. Cases 2 and 3 report failure by disabling the current menu entry and
     * showing strings[18]. Cases 1 and 5 report a failed save with strings[20].
     */
    public final void handleDeferredAction() {
        switch (pendingAction) {
            case 0:
                // Case 0 opens the sector under the grid cursor. From the grid, stateLocation is
                // only reached through confirm on a playable slot.
                gameState.location = cells[cursorCol][cursorRow];
                gameState.location.refresh();
                // The grid is dropped. openLevelSelect builds it again on the next level select.
                cells = null;
                message = "";
                break;
            case 1:
                try {
                    saveGameRecord();
                    statusText = strings[19];
                } catch (Exception ex) {
                    statusText = strings[20];
                }
                break;
            case 2:
                try {
                    // A game already in memory is reused; otherwise record 1 of store a is read. A
                    // saved sector reopens the map, and no saved sector opens level select.
                    if (gameState == null) {
                        loadGameRecord();
                    }
                    if (gameState.location == null) {
                        navigator.change(levelSelectToken);
                    } else {
                        gameState.location.refresh();
                        navigator.change(locationToken);
                    }
                } catch (Exception ex) {
                    menuEnabled[menuIndex] = false;
                    statusText = strings[18];
                }
                break;
            case 3:
                try {
                    // Marks a fresh game, so entering stateLocation shows the intro text once.
                    freshGame = true;
                    // Rebuilds all three stores from the resources, which also resets the cursor
                    // defaults, then reads the new game back.
                    initSaveData();
                    loadGameRecord();
                    if (gameState.location == null) {
                        navigator.change(levelSelectToken);
                    } else {
                        navigator.change(locationToken);
                    }
                } catch (Exception ex) {
                    menuEnabled[menuIndex] = false;
                    statusText = strings[18];
                }
                break;
            case 5:
                try {
                    saveGameRecord();
                    message = "";
                } catch (Exception exc) {
                    message = strings[20];
                }
                break;
            case 6:
                // locations[1] is read while the level is still the finished one, so the next
                // level starts in that sector. Only then does the level advance.
                openLocation(gameState.level.locations[1]);
                gameState.level = LevelTable.get(gameState.level.number + 1);
                openCurtains();
                break;
            case 7:
                // Case 7 reopens the level's first sector and shows its first text for
                // stateLevelEnd, behind opening curtains.
                openLocation(gameState.level.locations[0]);
                setTextBox(gameState.level.texts[0]);
                openCurtains();
                break;
            default:
                break;
        }
        pendingAction = -1;
        navigator.resume();
    }

    public final void onScreenEnter(ScreenState current) {
        // Loads the splash image and waits for it, then schedules the move to the main menu 2000
        // ms later.
        if (current == stateSplash) {
            try {
                int[] splashRefs = { 0 };
                InputStream imageStream = getClass().getResourceAsStream("/v.i");
                DataInputStream imageData = new DataInputStream(imageStream);
                loadImages(imageData, splashRefs);
                while (!isLoaded()) {
                    waitUntil(System.currentTimeMillis() + 1000L);
                }
            } catch (IOException ex) {
            }
            navigator.changeAfter(2000L, nextToken);
            return;
        }
        if (current == stateMain) {
            openMainMenu();
            return;
        }
        // The note shows while pendingAction 3 builds a new game.
        if (current == stateNewGame) {
            statusText = strings[16];
            pendingAction = 3;
            return;
        }
        if (current == stateLevelSelect) {
            openLevelSelect();
            return;
        }
        if (current == stateLocation) {
            enterLocation(gameState.playerCol, gameState.playerRow);
            if (freshGame) {
                freshGame = false;
                navigator.push(introToken);
            } else {
                navigator.push(nextToken);
            }
            return;
        }
        if (current == stateWalk) {
            pathTimer = 0L;
            pathQueue = new Vector();
            // Walk the parent links back from the target to build the route
            pathResult = findPath(gameState.playerCol, gameState.playerRow, cursorCol, cursorRow);
            // Each loop step queues the node and moves to its parent (bytes 4 and 5) in the closed
            // list. The loop stops before the node on the player's cell, so that cell is never
            // queued. If the target is the player's cell, findPath returns the start node, nothing
            // is queued, and the next update treats the walk as finished. A parent that is not in
            // the closed list empties the queue and cancels the walk.
            while (pathResult != null
                && (pathResult[0] != gameState.playerCol || pathResult[1] != gameState.playerRow)) {
                pathQueue.addElement(pathResult);
                byte nextX = pathResult[4];
                byte nextY = pathResult[5];
                pathResult = findPathNodeAt(pathClosed, pathClosedCount, nextX, nextY);

                if (pathResult == null) {
                    pathQueue.removeAllElements();
                    break;
                }
            }
            pathNodes = null;
            pathClosed = null;
            if (pathResult == null) {
                // When no route exists at all, the walk is popped at once.
                navigator.pop();
            }
            return;
        }
        if (current == stateCellMenu) {
            Cell cell = Cell.get(gameState.location.cells[cursorCol][cursorRow]);
            if (cell != null) {
                // Kind 0 cells and other kinds get different labels for the action row, strings[0]
                // or strings[1]. The use and back rows are always enabled.
                if (cell.kind == 0) {
                    showMenu(new String[] { strings[0], strings[2], strings[3] },
                        new int[] { 0, 2, 3 });
                } else {
                    showMenu(new String[] { strings[1], strings[2], strings[3] },
                        new int[] { 1, 2, 3 });
                }
                if (!cell.actionActive) {
                    setMenuItemEnabled(0, false);
                }
                findFirstEnabledMenuItem();
            }
            return;
        }
        if (current == stateInGameMenu) {
            showMenu(new String[] { strings[5], strings[6], strings[7] },
                new int[] { 5, 6, 7 });
            // Unit browsing is disabled while the player has no units.
            if (gameState.units == null) {
                setMenuItemEnabled(0, false);
            }
            findFirstEnabledMenuItem();
            return;
        }
        if (current == stateActionText) {
            Cell cell = Cell.get(gameState.location.cells[cursorCol][cursorRow]);
            if (cell != null) {
                setTextBox(cell.actionText);
            }
            return;
        }
        if (current == stateUseText) {
            Cell cell = Cell.get(gameState.location.cells[cursorCol][cursorRow]);
            if (cell != null) {
                // The use text appears only when the chosen unit is the one the cell expects and
                // the use is active. Any other unit gets strings[9].
                if (gameState.units[selUnit] == cell.useUnit && cell.useActive) {
                    setTextBox(cell.useText);
                } else {
                    setTextBox(strings[9]);
                }
            }
            return;
        }
        if (current == stateNoUnits) {
            setTextBox(strings[37]);
            return;
        }
        if (current == stateIntro) {
            setTextBox(strings[40]);
            return;
        }
        if (current == stateItems) {
            setUnitList(false, 0);
            return;
        }
        if (current == stateUnitChoice) {
            setUnitList(true, 0);
            return;
        }
        if (current == stateStatus) {
            setStatus(gameState.level.summary);
            return;
        }
        if (current == stateLevelEnd) {
            message = strings[39];
            pendingAction = 7;
            return;
        }
        if (current == stateTitle) {
            openCurtains();
            host.setTrack(0);
            host.play(false);

            try {
                InputStream resourceStream = getClass().getResourceAsStream("/v.i");
                DataInputStream resourceData = new DataInputStream(resourceStream);

                loadImages(resourceData, new int[] { 3 });
                while (!isLoaded()) {
                    waitUntil(System.currentTimeMillis() + 1000L);
                }
            } catch (IOException ex) {
            }
            return;
        }
        if (current == stateNextLevel) {
            openCurtains();
            setTextBox(gameState.level.texts[1]);
            return;
        }
        if (current == stateFinalText) {
            openCurtains();
            loadEndingImages();
            setTextBox(gameState.level.texts[1]);
            return;
        }
        if (current == stateEnding) {
            // The ending text depends on whether points reached pointsNeeded; an equal count
            // counts as reached.
            if (gameState.points >= gameState.pointsNeeded) {
                setStatus(strings[21]);
            } else {
                setStatus(strings[22]);
            }
            return;
        }
        if (current == stateKeys) {
            setKeyList();
            return;
        }
        if (current == stateCredits) {
            startCredits();
        }
    }

    public final void onScreenLeave(ScreenState current) {
        if (current == stateLevelSelect) {
            leaveLevelSelect();
            return;
        }
        if (current == stateLocation) {
            leaveLocation();
            return;
        }
        if (current == stateActionText) {
            Cell cell = Cell.get(gameState.location.cells[cursorCol][cursorRow]);
            // An action that ends the level switches to track 1 and closes the curtains. When they
            // meet, update sends nextToken from the state that is current then. The effects are
            // applied whether or not the level ends.
            if (cell != null && cell.actionEndsLevel) {
                host.setTrack(1);
                host.play(false);
                closeCurtains();
            }
            applyActionEffects(cell);
            return;
        }
        if (current == stateUseText) {
            Cell cell = Cell.get(gameState.location.cells[cursorCol][cursorRow]);
            // Effects apply only for the expected unit. applyUseEffects also checks that the use
            // is still active.
            if (cell != null && gameState.units[selUnit] == cell.useUnit) {
                if (cell.useEndsLevel) {
                    host.setTrack(1);
                    host.play(false);
                    closeCurtains();
                }
                applyUseEffects(cell);
            }
            return;
        }
        if (current == stateTitle) {
            // Leaving the title requests the map images again before the map states draw.
            loadMapResources();
            return;
        }
        if (current == stateNextLevel) {
            // Passing the next level's number locks the current sector once that level lies beyond
            // its range. pendingAction 6 then moves on to the next level.
            lockSectorAfterLastLevel(gameState.location, gameState.level.number + 1);
            message = strings[39];
            pendingAction = 6;
            return;
        }
        if (current == stateEnding) {
            // Leaving the ending discards the game in memory and deletes store a, so hasSaveRecord
            // then reports no save.
            gameState = null;
            deleteSaveRecord();
        }
    }

    /**
     * Jumps the camera so that cell col,row is at the screen centre. It sets both the camera and
     * its target, so no glide follows. Example: cell 3,2 maps to world 16,40, and on a 176 by 208
     * screen the camera becomes -72,-64.
     */
    private final void centerCameraOn(int col, int row) {
        int[] screenOffset = new int[2];

        cellToScreen(col, row, screenOffset);
        lastCameraX = screenOffset[0] - MainCanvas.screenWidth / 2;
        lastCameraY = screenOffset[1] - MainCanvas.screenHeight / 2;

        cameraX = lastCameraX;
        cameraY = lastCameraY;
    }

    /**
     * Moves only the camera target, so update glides there. This happens only when the cell is
     * within 16 pixels of a screen edge, measured from the current target. Example: on a 176 pixel
     * wide screen, a cell at screen x 165 triggers it and one at 100 does not.
     */
    private final void followCursor(int col, int row) {
        int[] screenOffset = new int[2];

        cellToScreen(col, row, screenOffset);
        int leftEdge = screenOffset[0] - lastCameraX;
        int topEdge = screenOffset[1] - lastCameraY;

        if (leftEdge < 16 || leftEdge > MainCanvas.screenWidth - 16
            || topEdge < 16 || topEdge > MainCanvas.screenHeight - 16) {
            lastCameraX = screenOffset[0] - MainCanvas.screenWidth / 2;
            lastCameraY = screenOffset[1] - MainCanvas.screenHeight / 2;
        }
    }

    // Isometric grid position to world pixel position
    private final void cellToScreen(int col, int row, int[] screenOffset) {
        // Example: cell 2,1 gives 16,24. Cell 0,0 is the world origin; columns run down-right and
        // rows run down-left.
        screenOffset[0] = (col - row) * 16;
        screenOffset[1] = (col + row) * 16 / 2;
    }

    /**
     * Converts a world position to screen space and allows a 16 pixel margin, half a diamond's
     * width, so partly visible cells are still drawn.
     */
    private final boolean isOffScreen(int offsetX, int offsetY) {
        int screenX = offsetX - cameraX;
        int screenY = offsetY - cameraY;

        if (screenX >= -16
            && screenX <= MainCanvas.screenWidth + 16
            && screenY >= -16
            && screenY <= MainCanvas.screenHeight + 16) {
            return false;
        }
        return true;
    }

    /**
     * Accepts a move only inside the current grid: 6 by 4 on level select, the sector's size on
     * the map. A move outside it returns without touching the camera. In any other state the
     * cursor stays unchanged, but the camera target is still checked against it.
     */
    private final void moveCursor(int col, int row) {
        ScreenState current = navigator.current();

        if (current == stateLevelSelect) {
            if (col < 0) {
                return;
            }
            if (row < 0) {
                return;
            }
            if (col >= 6) {
                return;
            }
            if (row >= 4) {
                return;
            }
            cursorCol = col;
            cursorRow = row;
        } else if (current == stateMoveCursor) {
            if (col < 0) {
                return;
            }
            if (row < 0) {
                return;
            }
            if (col >= gameState.location.width()) {
                return;
            }
            if (row >= gameState.location.height()) {
                return;
            }
            cursorCol = col;
            cursorRow = row;
        }
        followCursor(cursorCol, cursorRow);
    }

    /**
     * Cycles through all entries with wrap-around, disabled ones included; paintMainMenu shows
     * those in the second colour.
     */
    private final void selectPrevMenu() {
        --menuIndex;
        if (menuIndex < 0) {
            menuIndex = menuActions.length - 1;
        }
    }

    private final void selectNextMenu() {
        ++menuIndex;
        if (menuIndex >= menuActions.length) {
            menuIndex = 0;
        }
    }

    /**
     * Sets up a popup with every row enabled and sizes it. The width is the widest label plus
     * image 16's width plus 4 pixels of padding on each side. The height is one line plus 2 pixels
     * per row, plus image 16's height and 4 pixels. Callers disable rows afterwards with
     * setMenuItemEnabled.
     */
    private final void showMenu(String[] options, int[] ids) {
        menuOptions = options;
        menuIds = ids;
        menuItemEnabled = new boolean[menuOptions.length];
        Font font = MainCanvas.font;
        int maxWidth = 0;

        for (int i = 0; i < menuOptions.length; ++i) {
            int width = font.stringWidth(menuOptions[i]);
            if (maxWidth < width) {
                maxWidth = width;
            }
            menuItemEnabled[i] = true;
        }
        int lineHeight = host.lineHeight();
        Image icon = images[16];
        menuWidth = 4 + icon.getWidth() + maxWidth + 4;
        menuHeight = 4 + icon.getHeight() + (lineHeight + 2) * menuOptions.length;
    }

    private final void setMenuItemEnabled(int itemIndex, boolean enabled) {
        menuItemEnabled[itemIndex] = enabled;
    }

    /**
     * Steps backwards with wrap-around to the next enabled row. When no other row is enabled, it
     * comes back to the current row and keeps it.
     */
    private final void selectPrevMenuItem() {
        int prevIndex = menuSelected;
        while (true) {
            --prevIndex;
            if (prevIndex < 0) {
                prevIndex = menuOptions.length - 1;
            }
            if (menuItemEnabled[prevIndex] || prevIndex == menuSelected) {
                break;
            }
        }
        menuSelected = prevIndex;
    }

    private final void selectNextMenuItem() {
        int nextIndex = menuSelected;
        while (true) {
            ++nextIndex;
            if (nextIndex >= menuOptions.length) {
                nextIndex = 0;
            }
            if (menuItemEnabled[nextIndex] || nextIndex == menuSelected) {
                break;
            }
        }
        menuSelected = nextIndex;
    }

    /**
     * Selects the lowest enabled row, or sets -1 when none is enabled.
     */
    private final void findFirstEnabledMenuItem() {
        menuSelected = -1;

        for (int i = 0; i < menuItemEnabled.length; ++i) {
            if (menuItemEnabled[i]) {
                menuSelected = i;
                return;
            }
        }
    }

    /**
     * Draws the popup at left,top with a boxed row per option and a bottom row holding images 13
     * and 14. The selected row is marked by a mirrored image 16 that moves with wobble. Every
     * translate is reversed at the end in the opposite order, so the caller's translation is
     * unchanged.
     */
    private final void paintPopup(Graphics g, int left, int top) {
        int lineHeight = host.lineHeight();

        g.translate(left, top);
        g.setColor(-16746601);
        g.fillRect(0, 0, menuWidth, menuHeight);
        g.setColor(-16740684);
        g.drawRect(0, 0, menuWidth - 1, menuHeight - 1);
        g.setColor(-16728077);
        g.drawRect(1, 1, menuWidth - 3, menuHeight - 3);

        g.translate(2, 2);
        Image bullet = images[16];

        for (int i = 0; i < menuOptions.length; ++i) {
            g.setColor(-15449264);
            g.drawRect(0, 0, menuWidth - 5, lineHeight + 2);
            if (menuItemEnabled[i]) {
                g.setColor(-1);
            } else {
                g.setColor(-16740425);
            }
            g.drawString(menuOptions[i], bullet.getWidth() + 2, lineHeight * 2 / 3 + 2,
                Graphics.LEFT | Graphics.BASELINE);
            if (menuSelected == i) {
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);

                if (bullet != null) {
                    dg.drawImage(bullet, wobble, lineHeight / 2 + 2,
                        Graphics.LEFT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
            g.translate(0, lineHeight + 2);
        }
        g.setColor(-15449264);

        Image iconUp = images[13];
        if (iconUp != null) {
            g.drawRect(0, 0, iconUp.getWidth() - 1, iconUp.getHeight() - 1);
            g.drawImage(iconUp, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        Image iconDown = images[14];
        if (iconDown != null) {
            g.drawRect(menuWidth - 4 - iconDown.getWidth(), 0,
                iconDown.getWidth() - 1, iconDown.getHeight() - 1);
            g.drawImage(iconDown, menuWidth - 5, 0, Graphics.TOP | Graphics.RIGHT);
        }
        g.setColor(-15449264);
        g.drawRect(0, 0, menuWidth - 5, iconUp.getHeight() - 1);
        g.translate(0, -(lineHeight + 2) * menuOptions.length);
        g.translate(-2, -2);
        g.translate(-left, -top);
    }

    /**
     * Wraps text to the screen width less image 16's width and 4 pixels, and sizes the box for
     * three lines; with a 14 pixel line, textH is 16*3+3 = 51. The scroll restarts at the top.
     */
    private final void setTextBox(String text) {
        Image img = images[16];
        textLines = wrapText(MainCanvas.font, text, MainCanvas.screenWidth - img.getWidth() - 4);

        textW = MainCanvas.screenWidth;
        textH = (host.lineHeight() + 2) * 3 + 3;
        textScroll = 0;
    }

    /**
     * Anchors the box to the bottom edge, draws up to three lines from textScroll and undoes each
     * translation. The arrow appears only while more lines remain below.
     */
    private final void paintTextBox(Graphics g) {
        g.translate(0, MainCanvas.screenHeight - textH);

        g.setColor(-16746601);
        g.fillRect(0, 0, textW, textH);
        g.setColor(-15449264);
        g.drawLine(0, 0, textW, 0);
        g.setColor(-16728077);
        g.drawLine(0, 1, textW, 1);
        g.setColor(-16740684);
        g.drawLine(0, 2, textW, 2);

        int lineHeight = host.lineHeight();
        int lineCount = 0;

        g.translate(2, 5);
        g.setColor(-1);
        int line = textScroll;

        while (line < textScroll + 3 && line < textLines.length) {
            g.drawString(textLines[line], 0, lineHeight * 2 / 3, Graphics.LEFT | Graphics.BASELINE);
            g.translate(0, lineHeight + 2);
            ++line;
            ++lineCount;
        }
        g.translate(0, -(lineHeight + 2) * lineCount);
        g.translate(-2, -5);

        g.translate(0, -MainCanvas.screenHeight + textH);

        if (textScroll + 3 < textLines.length) {
            Image arrow = images[16];
            if (arrow != null) {
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);

                dg.drawImage(arrow, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - 2 + wobble,
                    Graphics.BOTTOM | Graphics.RIGHT, 90);
            }
        }
    }

    /**
     * Wraps to half the screen width less 10 pixels. The banner is sized for its lines plus a row
     * for images 13 and 14, whose height comes from image 14.
     */
    private final void setBanner(String text) {
        Image img = images[14];
        bannerLines = wrapText(MainCanvas.font, text, MainCanvas.screenWidth / 2 - 10);
        bannerW = MainCanvas.screenWidth / 2;
        bannerH = 2 + (host.lineHeight() + 2) * bannerLines.length + 6 + img.getHeight();
    }

    private final void paintBanner(Graphics g) {
        g.translate(MainCanvas.screenWidth - bannerW - 2, host.lineHeight() * 3);
        g.setColor(-16746601);
        g.fillRect(0, 0, bannerW, bannerH);
        g.setColor(-16740684);
        g.drawRect(0, 0, bannerW - 1, bannerH - 1);
        g.setColor(-16728077);
        g.drawRect(1, 1, bannerW - 3, bannerH - 3);
        g.setColor(-15449264);
        g.drawRect(2, 2, bannerW - 5, bannerH - 5);

        int lineHeight = host.lineHeight();
        g.translate(0, 5);
        g.setColor(-1);
        for (int i = 0; i < bannerLines.length; ++i) {
            g.drawString(bannerLines[i], bannerW / 2, lineHeight * 2 / 3,
                Graphics.HCENTER | Graphics.BASELINE);
            g.translate(0, lineHeight + 2);
        }

        g.translate(0, -(lineHeight + 2) * bannerLines.length);
        g.translate(0, -5);
        Image img = images[13];
        Image continueIcon = images[14];
        g.setColor(-15449264);
        g.drawRect(2, bannerH - 3 - img.getHeight(), img.getWidth(), img.getHeight());
        g.drawRect(bannerW - 3 - continueIcon.getWidth(), bannerH - 3 - continueIcon.getHeight(),
            continueIcon.getWidth(), continueIcon.getHeight());

        if (img != null) {
            g.drawImage(img, 2, bannerH - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (continueIcon != null) {
            g.drawImage(continueIcon, bannerW - 3 - 1, bannerH - 3,
                Graphics.BOTTOM | Graphics.RIGHT);
        }
        g.translate(-(MainCanvas.screenWidth - bannerW - 2), -host.lineHeight() * 3);
    }

    /**
     * Shows unit startIndex, so units must be non-null. The row height is the portrait's height
     * plus 4, or the line height plus 4 when the text is taller; a 12 pixel portrait and a 14
     * pixel line give 18. The description area holds three lines above a bottom icon row.
     */
    private final void setUnitList(boolean selectable, int startIndex) {
        selAllowed = selectable;
        selUnit = startIndex;
        UnitType type = UnitType.get(gameState.units[selUnit]);
        Image img = images[16];
        Image portrait = images[99 + type.icon];

        int lineHeight = host.lineHeight();

        listRowH = portrait.getHeight() + 4;
        if (lineHeight > portrait.getHeight()) {
            listRowH = lineHeight + 4;
        }
        listLines = wrapText(MainCanvas.font, type.description, MainCanvas.screenWidth - img.getWidth() - 4);
        listW = MainCanvas.screenWidth;
        listH = listRowH + (lineHeight + 2) * 3 + 6 + img.getHeight();
        listScroll = 0;
    }

    /**
     * Draws the unit list at the top-left. It shows the name, the portrait and, when there is more
     * than one unit, arrows on both sides that move with wobble. Below come up to three
     * description lines and the bottom icons; the confirm icon appears only when selAllowed is
     * set.
     */
    private final void paintUnitList(Graphics g) {
        g.setColor(-16746601);
        g.fillRect(0, 0, listW, listH);
        g.setColor(-16740684);
        g.drawRect(0, 0, listW - 1, listH - 1);
        g.setColor(-16728077);
        g.drawRect(1, 1, listW - 3, listH - 3);
        g.setColor(-15449264);
        g.drawRect(2, 2, listW - 5, listH - 5);

        int lineHeight = host.lineHeight();
        g.setColor(-15449264);
        g.drawRect(2, 2, listW - 5, listRowH);
        g.translate(3, 3);

        g.translate(2, 0);
        UnitType type = UnitType.get(gameState.units[selUnit]);
        g.setColor(-1);

        g.drawString(type.name, 0, listRowH * 2 / 3, Graphics.LEFT | Graphics.BASELINE);
        Image arrow = images[16];
        Image portrait = images[99 + type.icon];

        if (arrow != null) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);

            if (gameState.units.length > 1) {
                dg.drawImage(arrow, listW - 7 + wobble, listRowH / 2,
                    Graphics.VCENTER | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
            }
            if (portrait != null) {
                g.drawImage(portrait, listW - 7 - arrow.getWidth() - 2,
                    listRowH / 2, Graphics.VCENTER | Graphics.RIGHT);
            }
            if (gameState.units.length > 1) {
                g.drawImage(arrow, listW - 7 - arrow.getWidth() - 4
                    - portrait.getWidth() - wobble, listRowH / 2,
                    Graphics.VCENTER | Graphics.RIGHT);
            }
        }
        int lineCount = 0;
        g.translate(0, 2 + listRowH);

        g.setColor(-1);
        int line = listScroll;

        while (line < listScroll + 3 && line < listLines.length) {
            g.drawString(listLines[line], 0, lineHeight * 2 / 3, Graphics.LEFT | Graphics.BASELINE);
            g.translate(0, lineHeight + 2);
            ++line;
            ++lineCount;
        }
        Image cont;
        if (listScroll + 3 < listLines.length && (cont = images[16]) != null) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);

            dg.drawImage(cont, listW - 6, -2 + wobble,
                Graphics.BOTTOM | Graphics.RIGHT, 90);
        }
        g.translate(0, -(lineHeight + 2) * lineCount);
        g.translate(0, -2 - listRowH);
        g.translate(-2, 0);
        g.translate(-3, -3);
        Image helpIcon = images[13];
        if (helpIcon != null) {
            g.setColor(-15449264);
            g.drawRect(3, listH - 3 - helpIcon.getHeight(), helpIcon.getWidth(), helpIcon.getHeight());
            g.drawImage(helpIcon, 3, listH - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
        Image continueIcon = images[14];
        if (selAllowed && continueIcon != null) {
            g.setColor(-15449264);
            g.drawRect(MainCanvas.screenWidth - 3 - continueIcon.getWidth(), listH - 3
                - helpIcon.getHeight(), helpIcon.getWidth(), helpIcon.getHeight());
            g.drawImage(continueIcon, MainCanvas.screenWidth - 3 - continueIcon.getWidth(),
                listH - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Both directions wrap and rebuild the list, so the description scroll resets to its first
     * line.
     */
    private final void scrollUnitUp() {
        --selUnit;
        if (selUnit < 0) {
            selUnit = gameState.units.length - 1;
        }
        setUnitList(selAllowed, selUnit);
    }

    private final void scrollUnitDown() {
        ++selUnit;
        if (selUnit >= gameState.units.length) {
            selUnit = 0;
        }
        setUnitList(selAllowed, selUnit);
    }

    /**
     * Sizes the status panel from the wider of six pip steps plus 4 or the points label, then
     * wraps the text to that width less 4 and image 16's width. Example: a 10 pixel pip gives
     * 8*6+4 = 52; a 70 pixel label is wider, so statW is 80. The panel is full height and scrolled
     * to the top.
     */
    private final void setStatus(String text) {
        Image pip = images[9];
        int pipsW = (pip.getWidth() - 2) * 6 + 4;
        int labelW = MainCanvas.font.stringWidth(new StringBuffer().append(
            strings[8]).append(": ").append(gameState.points).append("/").append(
            gameState.pointsNeeded).toString());
        int width = pipsW;

        if (labelW > pipsW) {
            width = labelW;
        }
        Image img = images[16];
        statLines = wrapText(MainCanvas.font, text, width - 4 - img.getWidth());

        statW = width + 4 + 6;
        statH = MainCanvas.screenHeight;
        statScroll = 0;
        statAtEnd = false;
    }

    /**
     * Draws image 2 as the backdrop and the panel on the right. The panel holds a title, two
     * five-pip meters over images 7 and 8, the points line, and the wrapped text clipped to the
     * space above the bottom icons. The clip is saved before the text and restored after it.
     */
    private final void paintStatus(Graphics g) {
        if (images[2] != null) {
            g.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.translate(MainCanvas.screenWidth - statW, 0);

        g.setColor(-16746601);
        g.fillRect(0, 0, statW, statH);
        g.setColor(-16740684);
        g.drawRect(0, 0, statW - 1, statH - 1);
        g.setColor(-16728077);
        g.drawRect(1, 1, statW - 3, statH - 3);
        g.setColor(-15449264);
        g.drawRect(2, 2, statW - 5, statH - 5);

        g.translate(3, 3);
        int lineHeight = host.lineHeight();

        g.setColor(-1);
        g.drawString(strings[6], 2, lineHeight * 2 / 3, Graphics.LEFT | Graphics.BASELINE);
        g.setColor(-16740684);
        g.drawLine(0, 2 + lineHeight, statW - 6 - 1, lineHeight);
        g.translate(2, lineHeight + 2);
        Image pipSolid = images[9];
        Image pipEmpty = images[10];

        int pipsW = (pipSolid.getWidth() - 2) * 5;
        int contentW = statW - 10;
        Image bg = images[7];

        g.setColor(-16728077);
        g.fillRect(0, 0, contentW, bg.getHeight());
        g.setColor(-16740684);
        g.drawRect(0, 0, contentW - 1, bg.getHeight());
        g.drawRect(0, 0, bg.getWidth() - 1, bg.getHeight());
        g.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.translate((contentW - bg.getWidth() - pipsW) / 2, 0);

        // Pip i is solid while the meter exceeds i. A meter of 3 gives three solid and two empty
        // pips; 0 or less gives none, and 5 or more gives all five.
        for (int i = 0; i < 5; ++i) {
            if (gameState.upperMeter > i) {
                g.drawImage(pipSolid, (i + 1) * (pipSolid.getWidth() - 2), 0,
                    Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(pipEmpty, (i + 1) * (pipEmpty.getWidth() - 2), 0,
                    Graphics.TOP | Graphics.LEFT);
            }
        }
        g.translate(-(contentW - bg.getWidth() - pipsW) / 2, 0);

        g.translate(0, pipSolid.getHeight());

        Image fuelBg = images[8];
        g.setColor(-16728077);
        g.fillRect(0, 0, contentW, fuelBg.getHeight());
        g.setColor(-16740684);
        g.drawRect(0, 0, contentW - 1, fuelBg.getHeight());
        g.drawRect(0, 0, fuelBg.getWidth() - 1, fuelBg.getHeight());
        g.drawImage(fuelBg, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.translate((contentW - fuelBg.getWidth() - pipsW) / 2, 0);

        for (int i = 0; i < 5; ++i) {
            if (gameState.lowerMeter > i) {
                g.drawImage(pipSolid, (i + 1) * (pipSolid.getWidth() - 2), 0,
                    Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(pipEmpty, (i + 1) * (pipEmpty.getWidth() - 2), 0,
                    Graphics.TOP | Graphics.LEFT);
            }
        }
        g.translate(-(contentW - fuelBg.getWidth() - pipsW) / 2, 0);

        g.translate(0, pipSolid.getHeight() + 2);
        g.setColor(-1);
        g.drawString(new StringBuffer().append(strings[8]).append(": ")
            .append(gameState.points).append("/")
            .append(gameState.pointsNeeded).toString(), 0, lineHeight * 2 / 3, Graphics.LEFT | Graphics.BASELINE);
        g.translate(0, lineHeight + 2);

        g.setColor(-16740684);

        int top = g.getTranslateY();
        int boxH = MainCanvas.screenHeight - top - 2 - 6 - images[13].getHeight();

        g.drawRect(0, 0, contentW - 1, boxH - 1);

        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();

        g.setClip(0, 0, contentW - 1, boxH - 1);
        int lineCount = 0;

        g.setColor(-1);
        int line = statScroll;

        while (line < statLines.length) {
            g.drawString(statLines[line], 2, 2 + lineHeight * 2 / 3, Graphics.LEFT | Graphics.BASELINE);
            g.translate(0, lineHeight + 2);
            ++line;
            ++lineCount;
        }
        g.translate(0, -(lineHeight + 2) * lineCount);
        g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);

        // Decides statAtEnd for the next key: more lines remain when the undrawn height exceeds
        // the box. Example: 10 lines from scroll 4 at 16 pixels each need 96 pixels, so a 90 pixel
        // box sets statAtEnd to false and shows the arrow.
        if ((statLines.length - statScroll) * (lineHeight + 2) > boxH) {
            statAtEnd = false;
            Image moreIcon = images[16];
            if (moreIcon != null) {
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);

                dg.drawImage(moreIcon, contentW - 2, boxH - 2
                    + wobble, Graphics.BOTTOM | Graphics.RIGHT, 90);
            }
        } else {
            statAtEnd = true;
        }
        // The translations below step back through the ones made above, then move to the corners
        // for images 13 and 14.
        g.translate(0, -lineHeight - 2);
        g.translate(0, -pipSolid.getHeight() - 2);
        g.translate(0, -pipSolid.getHeight());
        g.translate(-2, -lineHeight - 2);

        g.translate(-3, -3);
        g.translate(2, statH - 3);
        Image helpIcon = images[13];
        g.drawImage(helpIcon, 0, 0, Graphics.BOTTOM | Graphics.LEFT);

        g.setColor(-15449264);
        g.drawRect(0, -helpIcon.getHeight() + 1, helpIcon.getWidth() - 1,
            helpIcon.getHeight() - 1);
        g.translate(-2, -statH + 3);
        g.translate(statW - 3, statH - 3);
        Image continueIcon = images[14];
        g.drawImage(continueIcon, 0, 0, Graphics.BOTTOM | Graphics.RIGHT);
        g.setColor(-15449264);
        g.drawRect(-continueIcon.getWidth() + 1, -continueIcon.getHeight() + 1,
            continueIcon.getWidth() - 1, continueIcon.getHeight() - 1);
        g.translate(-statW + 3, -statH + 3);
        g.translate(-MainCanvas.screenWidth + statW, 0);
    }

    /**
     * Resets the key screen and measures the widest label; that width places the divider and the
     * value column in paintKeyList. Names are looked up from the current KEY_CODES.
     */
    private final void setKeyList() {
        keySelected = 0;
        keyScroll = 0;
        keyEditing = false;
        labelMaxW = 0;

        for (int i = 0; i < KEY_LABEL_IDS.length; ++i) {
            int width = MainCanvas.font.stringWidth(strings[KEY_LABEL_IDS[i]]);
            if (width > labelMaxW) {
                labelMaxW = width;
            }
        }
        keyNames = new String[KEY_LABEL_IDS.length];

        for (int i = 0; i < keyNames.length; ++i) {
            keyNames[i] = host.keyName(KEY_CODES[i]);
        }
    }

    /**
     * Draws rows from keyScroll inside a clip above image 14. The selected row's value cell is
     * highlighted, and its value is hidden while editing.
     */
    private final void paintKeyList(Graphics g) {
        g.setColor(-16746601);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(-16740684);
        g.drawRect(0, 0, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
        g.setColor(-16728077);
        g.drawRect(1, 1, MainCanvas.screenWidth - 3, MainCanvas.screenHeight - 3);
        g.setColor(-15449264);
        g.drawRect(2, 2, MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 5);

        Image helpIcon = images[14];
        g.drawImage(helpIcon, MainCanvas.screenWidth - 3, MainCanvas.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);

        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();

        g.setClip(3, 3, MainCanvas.screenWidth - 6, MainCanvas.screenHeight - 6 - helpIcon.getHeight());
        g.translate(3, 3);
        int paintedLines = 0;
        int endLine = 0;
        int lineHeight = host.lineHeight();

        for (int i = keyScroll; i < KEY_LABEL_IDS.length; ++i) {
            if (i == keySelected) {
                g.setColor(-16740684);
                g.fillRect(4 + labelMaxW, 0, MainCanvas.screenWidth - 6 - 4
                    - labelMaxW, 2 + lineHeight);
            }
            g.setColor(-16740684);
            g.drawRect(0, 0, MainCanvas.screenWidth - 6 - 1, 2 + lineHeight);
            g.setColor(-1);
            g.drawString(strings[KEY_LABEL_IDS[i]], 2, 2 + lineHeight * 2 / 3,
                Graphics.LEFT | Graphics.BASELINE);
            if (keySelected != i || !keyEditing) {
                g.drawString(keyNames[i], MainCanvas.screenWidth - 6 - 2, 2 + lineHeight * 2 / 3,
                    Graphics.RIGHT | Graphics.BASELINE);
            }
            g.translate(0, 2 + lineHeight);
            // Remember how many rows fit, for scrolling
            if (g.getTranslateY() + 2 + lineHeight > MainCanvas.screenHeight - 3 - helpIcon.getHeight() && endLine == 0) {
                endLine = paintedLines;
            }
            ++paintedLines;
        }
        g.translate(0, -(2 + lineHeight) * paintedLines);
        // No row reached the bottom, so every row fits.
        if (endLine == 0) {
            endLine = paintedLines;
        }

        g.setColor(-16740684);
        g.drawLine(4 + labelMaxW, 0, 4 + labelMaxW, MainCanvas.screenHeight);
        g.translate(-3, -3);

        g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);

        // Scrolling is adjusted after drawing, so it takes effect on the next paint. Example: with
        // 6 rows fitting, scroll 0 and row 7 selected, 0 + 6 < 7 sets keyScroll to 1.
        if (keySelected < keyScroll) {
            keyScroll = keySelected;
        }
        if (keyScroll + endLine < keySelected) {
            keyScroll = keySelected - endLine;
        }
    }

    /**
     * The selection stops at the ends without wrapping.
     */
    private final void selectPrevKey() {
        if (keySelected > 0) {
            --keySelected;
        }
    }

    private final void selectNextKey() {
        if (keySelected < KEY_CODES.length - 1) {
            ++keySelected;
        }
    }

    /**
     * Wraps strings[36] to the screen width less 10 pixels and restarts the roll.
     */
    private final void startCredits() {
        creditTimer = 0L;
        creditPos = 0;
        creditLines = wrapText(MainCanvas.font, strings[36], MainCanvas.screenWidth - 10);
    }

    /**
     * Line i is drawn at half the screen height minus creditPos, plus its row offset. The first
     * line therefore starts at the middle and the text moves up one pixel per step. The roll has
     * no end; only a key press leaves it.
     */
    private final void paintCredits(Graphics g) {
        if (creditLines == null) {
            return;
        }

        g.setColor(-16746601);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(-16740684);
        g.drawRect(0, 0, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
        g.setColor(-16728077);
        g.drawRect(1, 1, MainCanvas.screenWidth - 3, MainCanvas.screenHeight - 3);
        g.setColor(-15449264);
        g.drawRect(2, 2, MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 5);

        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();

        g.setClip(3, 3, MainCanvas.screenWidth - 6, MainCanvas.screenHeight - 6);
        g.translate(3, 3);
        int paintedLines = 0;
        int lineHeight = host.lineHeight();

        for (int i = 0; i < creditLines.length; ++i) {
            g.setColor(-1);
            g.drawString(creditLines[i],
                MainCanvas.screenWidth / 2 - 2, MainCanvas.screenHeight / 2 - creditPos + 2 + lineHeight * 2 / 3,
                Graphics.HCENTER | Graphics.BASELINE);
            g.translate(0, 2 + lineHeight);
            ++paintedLines;
        }
        g.translate(0, -(2 + lineHeight) * paintedLines);
        g.translate(-3, -3);

        g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
    }

    /**
     * Cuts text into lines that fit maxWidth, asking findWrapIndex for each break. A break at a
     * space keeps that space at the end of the line, and a break at a newline drops the newline. A
     * result of -1 means no break point was found, and the whole rest becomes one line. Empty text
     * yields one empty line. Example: if "ab cd ef" is too wide but "ab cd" fits, the lines are
     * "ab cd " and "ef".
     */
    private final String[] wrapText(Font font, String text, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer remaining = new StringBuffer(text);

        while (remaining.length() > 0) {
            int wrapPoint = findWrapIndex(font, remaining.toString(), maxWidth);
            if (wrapPoint == -1) {
                lines.addElement(remaining.toString());
                break;
            }
            StringBuffer lineBuilder = new StringBuffer();

            if (remaining.charAt(wrapPoint) == '\n') {
                char[] buf = new char[wrapPoint];
                remaining.getChars(0, wrapPoint, buf, 0);
                lineBuilder.append(buf);
            } else {
                char[] buf = new char[wrapPoint + 1];
                remaining.getChars(0, wrapPoint + 1, buf, 0);
                lineBuilder.append(buf);
            }
            remaining = remaining.delete(0, wrapPoint + 1);

            lines.addElement(lineBuilder.toString());
        }
        String[] result;

        if (lines.size() == 0) {
            result = new String[1];
            result[0] = "";
        } else {
            result = new String[lines.size()];
            for (int i = 0; i < lines.size(); ++i) {
                result[i] = (String) lines.elementAt(i);
            }
        }
        return result;
    }

    // Returns the index of the last character that fits on the line, or -1 if the whole text fits
    private final int findWrapIndex(Font font, String text, int maxWidth) {
        int lastEnd = -1;
        int offset;

        for (; lastEnd != text.length() - 1; lastEnd = offset) {
            offset = text.indexOf(" ", lastEnd + 1);
            int brOff = text.indexOf("\n", lastEnd + 1);

            if ((brOff < offset && brOff >= 0 || brOff >= 0 && offset < 0)
                && font.substringWidth(text, 0, brOff) <= maxWidth) {
                lastEnd = brOff;
                break;
            }

            if (offset == -1) {
                int testIdx = 0;
                int width;
                do {
                    ++testIdx;
                    width = font.substringWidth(text, 0, testIdx);
                } while (width < maxWidth && testIdx < text.length());
                // Example: in "ab cd ef", the prefixes up to the spaces at 2 and 5 fit, so lastEnd
                // is 5. The measurement of "ab cd ef" overflows before its end, so 5 is returned.
                if (lastEnd != -1 && width > maxWidth || testIdx < text.length()) {
                    return lastEnd;
                }
                return testIdx - 1;
            }
            if (font.substringWidth(text, 0, offset) > maxWidth) {
                for (int offset2 = 0; lastEnd == -1 && offset2 < offset; ++offset2) {
                    if (font.substringWidth(text, 0, offset - offset2) < maxWidth) {
                        return offset - offset2 - 1;
                    }
                }
                return lastEnd;
            }
        }
        return lastEnd;
    }

    // A* search; a node is { col, row, cost, estimate, parentCol, parentRow }
    private final byte[] findPath(int startX, int startY, int endX, int endY) {
        int mapW = gameState.location.width();
        int mapH = gameState.location.height();

        pathNodes = new byte[mapW * mapH][6];
        pathClosed = new byte[mapW * mapH][6];

        pathOpenCount = 0;
        pathClosedCount = 0;

        byte[] startNode = newPathNode((byte) startX, (byte) startY,
            (byte) 0, (byte) (Math.abs(endX - startX) + Math.abs(endY - startY)));
        pathOpenCount = pushPathNode(pathNodes, pathOpenCount, startNode);

        while (true) {
            byte[] bestNode = bestPathNode(pathNodes, pathOpenCount);

            pathOpenCount = removePathNode(pathNodes, pathOpenCount, bestNode);

            if (bestNode == null) {
                return null;
            }
            if (bestNode[0] == endX && bestNode[1] == endY) {
                return bestNode;
            }
            for (int dx = -1; dx <= 1; ++dx) {
                for (int dy = -1; dy <= 1; ++dy) {
                    // Offsets with both dx and dy non-zero are skipped, leaving the four
                    // orthogonal neighbours.
                    if (dx != 0 && dy != 0) {
                        continue;
                    }
                    int nextX = bestNode[0] + dx;
                    int nextY = bestNode[1] + dy;
                    if (nextX < 0 || nextY < 0 || nextX >= mapW || nextY >= mapH) {
                        continue;
                    }
                    if (nextX == bestNode[0] && nextY == bestNode[1]) {
                        continue;
                    }
                    boolean walkable = gameState.location.isWalkable(nextX, nextY);
                    boolean atEnd = nextX == endX && nextY == endY;

                    if (!atEnd && !walkable) {
                        continue;
                    }
                    byte[] neighbor = newPathNode((byte) nextX, (byte) nextY,
                        (byte) (bestNode[2] + 1),
                        (byte) (Math.abs(endX - startX) + Math.abs(endY - startY)));
                    neighbor[4] = bestNode[0];
                    neighbor[5] = bestNode[1];

                    byte[] openMatch = findPathNodeAt(pathNodes, pathOpenCount,
                        neighbor[0], neighbor[1]);
                    byte[] closedMatch = findPathNodeAt(pathClosed, pathClosedCount,
                        neighbor[0], neighbor[1]);
                    // A neighbour already in the open list is replaced only by a cheaper one. One
                    // already closed is replaced in the closed list and is not reopened. Any other
                    // neighbour is added to the open list.
                    if (openMatch != null) {
                        if (openMatch[2] + openMatch[3] > neighbor[2] + neighbor[3]) {
                            pathOpenCount = removePathNode(pathNodes,
                                pathOpenCount, openMatch);
                            pathOpenCount = pushPathNode(pathNodes, pathOpenCount,
                                neighbor);
                        }
                    } else if (closedMatch != null) {
                        if (closedMatch[2] + closedMatch[3] > neighbor[2] + neighbor[3]) {
                            pathClosedCount = removePathNode(pathClosed,
                                pathClosedCount, closedMatch);
                            pathClosedCount = pushPathNode(pathClosed, pathClosedCount,
                                neighbor);
                        }
                    } else {
                        pathOpenCount = pushPathNode(pathNodes, pathOpenCount,
                            neighbor);
                    }
                }
            }
            // The expanded node joins the closed list after its neighbours, and that list is where
            // the route builder in onScreenEnter looks up parents.
            pathClosedCount = pushPathNode(pathClosed, pathClosedCount,
                bestNode);
        }
    }

    /**
     * The parent bytes start at -1,-1; findPath sets them for every node except the start.
     */
    private final byte[] newPathNode(byte col, byte row,
        byte age, byte estimate) {
        byte[] val = new byte[6];
        val[0] = col;
        val[1] = row;
        val[2] = age;
        val[3] = estimate;
        val[4] = -1;
        val[5] = -1;

        return val;
    }

    /**
     * Returns the node with the lowest cost plus estimate, the earliest one on ties, or null for
     * an empty list.
     */
    private final byte[] bestPathNode(byte[][] nodes, int count) {
        byte[] result = null;

        for (int i = 0; i < count; ++i) {
            if (i == 0 || nodes[i][2] + nodes[i][3] < result[2] + result[3]) {
                result = nodes[i];
            }
        }
        return result;
    }

    /**
     * Appends at count and returns the new count. The lists have one slot per map cell, and Java's
     * array check throws if count reaches the length.
     */
    private final int pushPathNode(byte[][] nodes, int count,
        byte[] data) {
        nodes[count] = data;
        return count + 1;
    }

    /**
     * Finds target by reference, shifts the later entries down by one and returns count - 1. The
     * caller stores the returned count.
     */
    private final int removePathNode(byte[][] nodes, int count,
        byte[] target) {
        for (int i = 0; i < count; ++i) {
            if (nodes[i] == target) {
                for (int j = i; j < count - 1; ++j) {
                    nodes[j] = nodes[j + 1];
                }
            }
        }
        return count - 1;
    }

    /**
     * Linear search that returns the first node at col,row, or null.
     */
    private final byte[] findPathNodeAt(byte[][] nodes, int count, int col, int row) {
        for (int i = 0; i < count; ++i) {
            if (nodes[i][0] == col && nodes[i][1] == row) {
                return nodes[i];
            }
        }
        return null;
    }

    /**
     * Rebuilds the save, location and cell stores from bundled resources. The cursor is reset so
     * openLevelSelect uses its default slot.
     */
    private final void initSaveData() throws RecordStoreException, IOException {
        // Store a receives the bundled save records unchanged; loadGameRecord later reads its
        // record 1.
        copyResourceToStore("/avatar.dat", "a");
        writeLocationStore();
        writeDecalStore();

        cursorCol = -1;
        cursorRow = -1;
    }

    /**
     * Reads a short count, then that many int sizes, then each sector's bytes in turn. Each sector
     * is parsed with its index and written back re-serialised, in order, into a freshly created
     * store l. The record ids therefore follow the sector order, starting at 1.
     */
    private final void writeLocationStore() throws RecordStoreException, IOException {
        InputStream resourceStream = getClass().getResourceAsStream("/location.dat");
        DataInputStream resourceData = new DataInputStream(resourceStream);
        int[] cellSizes = new int[resourceData.readShort()];

        for (int i = 0; i < cellSizes.length; ++i) {
            cellSizes[i] = resourceData.readInt();
        }
        try {
            RecordStore.deleteRecordStore("l");
        } catch (RecordStoreException ex) {
        }
        RecordStore locationStore = RecordStore.openRecordStore("l", true);

        for (int i = 0; i < cellSizes.length; ++i) {
            byte[] cellData = new byte[cellSizes[i]];
            resourceData.readFully(cellData);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(cellData);
            DataInputStream streamData = new DataInputStream(byteStream);

            Sector cell = Sector.read(streamData, i);
            streamData.close();
            byteStream.close();

            byte[] flatData = cell.toBytes();
            locationStore.addRecord(flatData, 0, flatData.length);
        }
        locationStore.closeRecordStore();
        resourceStream.close();
    }

    /**
     * Uses the same header as the location resource, but the sizes are read only to move past
     * them. Cell.read consumes each cell straight from the stream, and all cells are written
     * together as the single record of store d.
     */
    private final void writeDecalStore() throws RecordStoreException, IOException {
        try {
            RecordStore.deleteRecordStore("d");
        } catch (RecordStoreException ex) {
        }
        InputStream resourceStream = getClass().getResourceAsStream("/decal.dat");
        DataInputStream resourceData = new DataInputStream(resourceStream);
        int[] unitIds = new int[resourceData.readShort()];

        for (int i = 0; i < unitIds.length; ++i) {
            unitIds[i] = resourceData.readInt();
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream streamData = new DataOutputStream(byteStream);

        for (int i = 0; i < unitIds.length; ++i) {
            Cell unit = Cell.read(resourceData, i);
            streamData.write(unit.toBytes());
        }
        byte[] unitData = byteStream.toByteArray();
        RecordStore decalStore = RecordStore.openRecordStore("d", true);
        decalStore.addRecord(unitData, 0, unitData.length);
        decalStore.closeRecordStore();
        streamData.close();
        byteStream.close();
        resourceStream.close();
    }

    /**
     * Copies a resource with the same count-and-sizes layout into a freshly deleted store, one
     * record per entry, without parsing it.
     */
    private final void copyResourceToStore(String resourcePath, String storeName) throws RecordStoreException, IOException {
        InputStream resourceStream = getClass().getResourceAsStream(resourcePath);
        DataInputStream resourceData = new DataInputStream(resourceStream);

        int[] recordSizes = new int[resourceData.readShort()];
        for (int i = 0; i < recordSizes.length; ++i) {
            recordSizes[i] = resourceData.readInt();
        }
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException ex) {
        }
        RecordStore rs = RecordStore.openRecordStore(storeName, true);

        for (int i = 0; i < recordSizes.length; ++i) {
            byte[] record = new byte[recordSizes[i]];
            resourceData.readFully(record);
            rs.addRecord(record, 0, record.length);
        }
        rs.closeRecordStore();
        resourceStream.close();
    }

    /**
     * Clears the three caches first, so no cell, sector or unit data from an earlier game remains,
     * then builds gameState from record 1 of store a.
     */
    private final void loadGameRecord() throws RecordStoreException, IOException {
        Cell.clearCache();
        Sector.clearCache();
        UnitType.clearCache();

        RecordStore saveStore = RecordStore.openRecordStore("a", true);
        byte[] saveData = saveStore.getRecord(1);
        saveStore.closeRecordStore();
        gameState = new GameState(saveData);
    }

    /**
     * Does nothing when there is no game. Otherwise it writes sectors and cells back to their
     * stores, then writes the game into record 1 of store a. That record must already exist, as
     * initSaveData creates it; if it does not, setRecord throws and the caller shows an error. The
     * caches are cleared afterwards, so later reads come from the stores.
     */
    private final void saveGameRecord() throws RecordStoreException, IOException {
        if (gameState == null) {
            return;
        }
        Sector.saveAll();
        Cell.saveAll();
        RecordStore saveStore = RecordStore.openRecordStore("a", true);
        byte[] saveData = gameState.toBytes();
        saveStore.setRecord(1, saveData, 0, saveData.length);
        saveStore.closeRecordStore();
        Cell.clearCache();
        Sector.clearCache();
        UnitType.clearCache();
    }

    /**
     * Returns true only when store a exists and record 1 can be read. Closing the store is
     * attempted either way.
     */
    private final boolean hasSaveRecord() {
        try {
            RecordStore saveStore = RecordStore.openRecordStore("a", false);
            try {
                saveStore.getRecord(1);
            } finally {
                saveStore.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            return false;
        }
        return true;
    }

    /**
     * Deletes store a. A store that does not exist is ignored, and the main menu then disables
     * continuing.
     */
    private final void deleteSaveRecord() {
        try {
            RecordStore.deleteRecordStore("a");
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Sorts in place in ascending order. Each slot is compared with every later slot and swapped
     * with any smaller value, n(n-1)/2 comparisons in all. Empty or single-element arrays are left
     * as they are.
     */
    public static final void sortShorts(short[] args) {
        for (int i = 0; i < args.length - 1; ++i) {
            for (int j = i + 1; j < args.length; ++j) {
                if (args[j] < args[i]) {
                    short swap = args[i];
                    args[i] = args[j];
                    args[j] = swap;
                }
            }
        }
    }
}
