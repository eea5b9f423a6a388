/*
 * Runs a turn-based squad tactics game on a full-screen canvas. It loads level data from packed
 * resources into terrain, object and overlay grids and a units[field][unit] table, takes keys,
 * moves and fires units, and draws through a queue of drawing commands. Keys reach handleKey
 * through processKey, either from keyPressed or from the repeat loop in run; handleKey moves the
 * cursor, runs the pause menu or info panel, gives orders through moveAlongPath and attack, or
 * ends the turn. The logic helpers share current-unit fields that selectUnit loads from the table
 * and storeCurrent or storeUnit write back, so each must be called on the unit it means.
 * redrawArea paints tiles into backImage, flushArea and the queue methods add clips and blits, and
 * paint replays the queue and then empties it; images and helper objects are made on first use and
 * released by ensureMemory when memory runs low.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Serves as both the game canvas and the key-repeat thread. The Thread built in the constructor is
 * started by startGame after the level is loaded, and a Thread can be started only once.
 */
public class SquadronGame extends FullCn implements Runnable {
    boolean idleFlag;
    int screenHeight;
    int screenWidth = getWidth();
    int gapX;
    int gapY;
    int gapTilesX;
    int gapTilesY;
    /**
     * Target as a plain unit index, with a +96 reference reduced by 96. canAttack, canAttackTarget
     * and attack set it before measureTarget and lineOfSight read it.
     */
    int targetIdx;
    int shooterCol;
    int shooterRow;
    int shooterOffX;
    int targetOffX;
    int shooterOffY;
    int targetOffY;
    int shooterPixX;
    int targetPixX;
    int shooterPixY;
    int targetPixY;
    int targetCol;
    int targetRow;
    /**
     * 0 free cursor, 1 cursor over a unit, 2 giving an order, 3 giving an order with the cursor
     * over a unit. handleKey recomputes it after every key, and drawCursor uses it to pick a
     * 16-pixel cell of the cursor image.
     */
    int cursorMode;
    boolean alerted;
    boolean hasArmor;
    boolean suspended;
    int lineX;
    int lineY;
    int lineError;
    byte defaultMode;
    boolean running;
    int menuIndex;
    boolean menuOpen;
    boolean finished;
    Image iconImage;
    int enemyPercent;
    boolean needsUnitRedraw;
    long memoryReserve;
    boolean showHealthBar;
    boolean initialized;
    int lineDeltaX;
    int lineDeltaY;
    boolean enabledFlag;
    boolean animationRunning;
    boolean readyFlag;
    boolean gameOver;
    int reserveCount;
    int baseTile;
    Image fontImage;
    int spareValue;
    int markX;
    int markY;
    int cmdX;
    int cmdY;
    int cmdW;
    int cmdH;
    int cmdOp;
    int imgX;
    int imgY;
    int imgAnchor;
    int textPosX;
    int textPosY;
    int textAlign;
    boolean loading;
    String textString;
    /**
     * While set, the next MapRenderer built by drawOverview, findPath or updatePathMap reserves
     * pathMemoryFirst bytes instead of pathMemory. The flag is static, so only the first creation
     * after the class loads asks for the larger amount.
     */
    static boolean firstPathLoad;
    int pathMemoryFirst;
    int pathMemory;
    /**
     * Same first-use rule for the UnitMover built in planEnemies: aiMemoryFirst on first use,
     * aiMemory afterwards.
     */
    static boolean firstAiLoad;
    int aiMemoryFirst;
    int aiMemory;
    static boolean firstLoad = true;
    int mapMemoryFirst;
    int mapMemory;
    MapRenderer mapLogic;
    UnitMover enemyAi;
    AnimationThread animation;
    boolean showBusy;
    byte[] header;
    int turnNumber;
    boolean inputBlocked;
    boolean paintDisabled;
    int stepIndex;
    int stepX;
    int stepY;
    boolean keyIdle;
    int keyCode;
    /**
     * Tallies of destroyed units indexed [side - 1][type / 32]. setHealth fills it, and saveGame
     * and loadSavedGame store and restore it.
     */
    int[][] killCounts;
    String levelFile;
    int levelNumber;
    int maxLevel;
    int finalLevel;
    boolean lightEnabled;
    int bufferSize;
    int menuRow;
    int menuRowMax;
    boolean infoOpen;
    int menuPage;
    Image tileImage;
    Graphics backGraphics;
    Graphics statusGraphics;
    Graphics unitCardGraphics;
    Graphics infoGraphics;
    Image statusImage;
    Image infoImage;
    Image unitCardImage;
    int viewCols;
    int viewRows;
    Graphics sidePanelGraphics;
    Image sidePanelImage;
    byte[] soundData;
    int lineStep;
    int pathLength;
    int pathIndex;
    Graphics bannerGraphics;
    Image bannerImage;
    int scrollOffsetX;
    int pathGoalX;
    int scrollOffsetY;
    int pathGoalY;
    boolean needsInit;
    boolean forceMove;
    /**
     * Indexed [col][row]. The grids are two cells wider and taller than mapMaxX and mapMaxY, so
     * one cell past the last column and row can still be addressed. Values are tile ids for
     * redrawArea; terrain 111 and 113 also keeps explode from clearing objects and makes
     * moveAlongPath redraw the cell a unit walks onto.
     */
    byte[][] terrainGrid;
    // Queued drawing commands: an operation followed by up to four arguments
    short[][] drawCommands;
    /**
     * Number of queued commands. paint replays entries 0 to commandCount - 1 and then sets it back
     * to 0, so each queued command is drawn once.
     */
    int commandCount;
    int commandIndex;
    /**
     * Usable columns per row of drawCommands, not counting the two spare ones. growCommands adds
     * 16 as soon as a queue call reaches it.
     */
    int commandCapacity;
    byte[] loadBuffer;
    int maxPathLength;
    /**
     * Path columns written either by the straight-line walk in moveAlongPath or by
     * MapRenderer.findPath; findPath reads the path length from index maxPathLength.
     */
    byte[] pathCols;
    byte[] pathRows;
    /**
     * [field][squad unit]: field 0 armour percent, 1-4 stored item ids (item + 1, with 0 meaning
     * empty), 5 the active slot, 6-9 the rounds held in slots 1-4.
     */
    int[][] equipment;
    /**
     * [field][unit] table shared with the helper classes. Field 0 type (0 means gone), 1-2
     * position, 3-4 goal, 5 moves left, 6-7 size in tiles, 8 side, 9 facing, 10 target, 11 max
     * moves, 12 health, 13-16 shot cost, range, damage and accuracy, 18 seen, 19 blocked, 21
     * nearest opponent.
     */
    int[][] units;
    /**
     * [field][type row]: field 0 is the type id matched against units[0]; 3-8 are base moves,
     * health, shot cost, range, damage and accuracy; 10 is the load base used by
     * applyEquipmentLoad. loadTypeStats reads it.
     */
    byte[][] unitTypes;
    /**
     * Save block: byte 8 marks a stored game and byte 9 holds its level. From offset 16 come the
     * unit, equipment, kill and turn data, followed by the RLE-packed map differences; saveGame
     * writes this layout and loadSavedGame reads it.
     */
    byte[] saveBuffer;
    /**
     * 1-63 holds a unit index + 1, 64 and above map objects, -10 and -11 path preview dots, and
     * other negative values wreck marks. isFree treats every value below 1 as free.
     */
    byte[][] objectGrid;
    /**
     * Drawn over the objects: 32-63 are effects and 64 and above tile frames. Negative values are
     * wreck marks; redrawArea shows -18 as effect 46 and -19 as frame 75.
     */
    byte[][] overlayGrid;
    /**
     * [field][weapon id]: 1 shot cost, 2 range, 3 damage, 4 accuracy percent, 6 weight, 7 magazine
     * capacity.
     */
    int[][] weapons;
    int maxCommands;
    byte infoMoves;
    byte infoMaxMoves;
    byte infoArmor;
    boolean armorTab;
    byte infoHealth;
    byte infoMaxHealth;
    boolean statsTab;
    byte infoAmmo;
    boolean weaponsTab;
    Image effectImage;
    /**
     * Six bytes per frame: source x, source y, width, height, then the x and y offset inside the
     * 16-pixel cell. tileFrames uses the same layout for drawTileFrame.
     */
    byte[][] effectFrames;
    byte effectFrameCount;
    long lastKeyTime;
    boolean mapToggle;
    byte[] levelImageData;
    Image frameImage;
    MainMenuCanvas mainMenu;
    boolean showUnitCard;
    boolean animating;
    int auxCounter;
    int goalOccupant;
    Image backImage;
    byte[][] tileFrames;
    byte tileFrameCount;
    int originX;
    int originY;
    boolean drawFrame;
    boolean debugFlag;
    private Random rng;
    String unitName;
    byte[] slotIcons;
    int savedUnitCount;
    int armorBase;
    int squadSize;
    int enemiesAtGoal;
    int enemiesAtGoalPercent;
    int turnPhase;
    int unitCapacity;
    int damage;
    int health;
    int blocked;
    int maxMoves;
    int unitIndex;
    int accuracy;
    int side;
    int range;
    int shotCost;
    int movesLeft;
    int unitType;
    /**
     * -1 no target, 0 to unitCapacity - 1 a committed target, 96 and above a nearest-enemy
     * reference stored as index + 96, and below -1 a flee countdown that moveSide counts up.
     */
    int targetRef;
    int facing;
    int posCol;
    int goalCol;
    int posRow;
    int goalRow;
    int unitTypeCount;
    byte[][] slotStats;
    int fleeChance;
    /**
     * Countdown in 10 ms ticks used by run before the next repeat. keyDelayIdle (50) gives 500 ms
     * before the first repeat, and keyDelayRepeat (20) gives 200 ms between repeats.
     */
    byte keyDelay;
    byte keyDelayIdle;
    byte keyDelayRepeat;
    byte[] spriteData;
    static Player musicPlayer;
    int shakeX;
    int shakeY;
    boolean missed;
    int panX;
    int panY;
    int driftX;
    int driftY;
    boolean exitRequested;
    int alertRadius;
    boolean firstFrame;
    byte moving;
    boolean redrawAll;
    int clipX;
    int clipY;
    int clipW;
    int clipH;
    int clipRight;
    int clipBottom;
    int drawUnit;
    int drawSide;
    int drawType;
    int drawFacing;
    int drawCol;
    int drawRow;
    boolean saveSettings;
    int visibleWidth;
    int visibleHeight;
    int panelShift;
    Image iconSheet;
    byte unitIcon;
    boolean soundEnabled;
    int spriteW;
    int spriteH;
    int spriteType;
    int spriteExtra;
    int spriteX;
    int spriteY;
    int frameCount;
    static boolean keyPressedOnce;
    byte inputStage;
    byte startStage;
    Image busyImage;
    Thread gameThread;
    int frameOffset;
    int frameIndex;
    boolean pathMarked;
    boolean previewPath;
    int timerValue;
    int timerLimit;
    int timerStep;
    int pulseX;
    int pulseY;
    Image unitImage;
    SaveData storage;
    int pageCols;
    int pageRows;
    Runtime runtime;
    boolean vibroEnabled;
    boolean overviewMode;
    boolean clipVisible;
    boolean compactCard;
    int weaponCapacity;
    byte weaponIcon;
    int playerSide;
    int enemySide;
    int cursorCol;
    int prevCursorCol;
    int lockCount;
    int viewWidth;
    int fullCols;
    int linePosX;
    int mapMaxX;
    int sidePanelX;
    int bannerX;
    int iterCol;
    int viewCol;
    int lastViewCol;
    int cursorRow;
    int prevCursorRow;
    int waitCount;
    int viewHeight;
    int fullRows;
    int linePosY;
    int mapMaxY;
    int statusY;
    int infoY;
    int iterRow;
    int viewRow;
    int lastViewRow;
    int offsetX;
    int offsetY;

    static {
        // Each first-use flag starts true, so the first helper object created after the class
        // loads gets the larger memory reserve.
        firstAiLoad = true;
        firstPathLoad = true;
        keyPressedOnce = false;
    }

    public SquadronGame() {
        // Values set here are the state before any level; loadLevel later resizes the grids for
        // the level and recomputes the view size.
        screenHeight = getHeight();
        finished = false;
        suspended = false;
        inputBlocked = true;
        paintDisabled = true;
        debugFlag = false;
        showUnitCard = false;
        compactCard = false;
        levelFile = "lv0.png";
        panelShift = 0;
        sidePanelX = screenWidth + 2;
        bannerX = -101;
        infoY = 16;
        statusY = -128;
        statsTab = false;
        armorTab = false;
        weaponsTab = false;
        unitIcon = 3;
        weaponIcon = 3;
        hasArmor = true;
        defaultMode = 2;
        slotIcons = new byte[4];
        slotStats = new byte[3][4];
        menuPage = 0;
        menuRow = 0;
        menuRowMax = 2;
        enemyPercent = 100;
        armorBase = 100;
        alertRadius = 5;
        fleeChance = 50;
        alerted = false;
        infoOpen = false;
        saveBuffer = new byte[611];
        memoryReserve = 0L;
        loading = true;
        mapMemoryFirst = 40000;
        mapMemory = 20000;
        aiMemoryFirst = 100000;
        aiMemory = 20000;
        pathMemoryFirst = 40000;
        pathMemory = 20000;
        needsUnitRedraw = false;
        redrawAll = false;
        pathMarked = false;
        gameOver = false;
        menuOpen = false;
        menuIndex = 0;
        playerSide = 1;
        enemySide = 2;
        killCounts = new int[3][3];
        initialized = true;
        needsInit = true;
        levelNumber = 1;
        soundEnabled = true;
        vibroEnabled = true;
        lightEnabled = true;
        maxLevel = 3;
        finalLevel = 3;
        showBusy = false;
        idleFlag = false;
        visibleWidth = screenWidth;
        visibleHeight = screenHeight;
        clipVisible = true;
        mapMaxX = 31;
        mapMaxY = 31;
        unitCapacity = 18;
        savedUnitCount = 16;
        unitTypeCount = 7;
        maxPathLength = 120;
        commandCapacity = 16;
        commandCount = 0;
        commandIndex = 0;
        maxCommands = 1;
        originX = 0;
        originY = 0;
        bufferSize = SaveData.RECORD_SIZE;
        loadBuffer = new byte[bufferSize + 2];
        // Tile counts that cover the screen, plus one for a partial tile. initGame replaces them
        // with viewWidth and viewHeight.
        viewCols = 1 + screenWidth / 16;
        viewRows = 1 + screenHeight / 16;
        objectGrid = new byte[mapMaxX + 2][mapMaxY + 2];
        overlayGrid = new byte[mapMaxX + 2][mapMaxY + 2];
        baseTile = 0;
        terrainGrid = new byte[mapMaxX + 2][mapMaxY + 2];
        // Five rows, holding the op code and four arguments, with two spare columns past the
        // capacity.
        drawCommands = new short[5][commandCapacity + 2];
        tileFrameCount = 52;
        tileFrames = new byte[6][tileFrameCount + 2];
        effectFrameCount = 52;
        effectFrames = new byte[6][tileFrameCount + 2];
        weaponCapacity = 10;
        weapons = new int[10][weaponCapacity + 2];
        pathCols = new byte[maxPathLength + 2];
        pathRows = new byte[maxPathLength + 2];
        units = new int[27][unitCapacity + 2];
        squadSize = 4;
        equipment = new int[10][squadSize + 2];
        unitTypes = new byte[11][unitTypeCount + 2];
        overviewMode = false;
        previewPath = false;
        forceMove = false;
        drawFrame = true;
        showHealthBar = false;
        animationRunning = true;
        readyFlag = true;
        enabledFlag = true;
        missed = true;
        mapToggle = true;
        animating = true;
        inputStage = 0;
        startStage = 0;
        stepX = 0;
        stepY = 0;
        stepIndex = 0;
        turnPhase = 1;
        enemiesAtGoal = 0;
        enemiesAtGoalPercent = 0;
        spriteX = 0;
        spriteY = 0;
        spriteW = -1;
        spriteH = -1;
        spriteExtra = 0;
        spriteType = 0;
        turnNumber = 0;
        unitIndex = 0;
        unitType = 0;
        posCol = 1;
        posRow = 0;
        goalCol = 14;
        goalRow = 15;
        movesLeft = 5;
        side = 1;
        facing = 0;
        targetRef = -1;
        maxMoves = 0;
        health = 0;
        shotCost = 0;
        range = 0;
        damage = 0;
        accuracy = 0;
        blocked = 0;
        targetIdx = 0;
        drawUnit = 0;
        drawType = 0;
        drawCol = 0;
        drawRow = 0;
        drawSide = 1;
        drawFacing = 0;
        pulseX = 0;
        pulseY = 0;
        timerValue = 0;
        timerLimit = 0;
        timerStep = 0;
        frameOffset = 0;
        frameIndex = 0;
        driftX = 0;
        driftY = 0;
        panX = 0;
        panY = 0;
        shooterCol = 0;
        shooterRow = 0;
        targetCol = 0;
        targetRow = 0;
        shooterOffX = 0;
        shooterOffY = 0;
        targetOffX = 0;
        targetOffY = 0;
        gapX = 0;
        gapY = 0;
        gapTilesX = 0;
        gapTilesY = 0;
        reserveCount = 0;
        spareValue = 0;
        moving = 0;
        markX = 0;
        markY = 0;
        viewCol = 1;
        viewRow = 1;
        lastViewCol = -10;
        lastViewRow = -10;
        // Provisional page size. loadLevel recomputes fullCols and fullRows from the screen width
        // and height before play starts.
        fullCols = screenWidth / 16;
        fullRows = screenWidth / 16;
        viewWidth = fullCols;
        viewHeight = fullRows;
        cursorCol = 3;
        cursorRow = 3;
        prevCursorCol = cursorCol;
        prevCursorRow = cursorRow;
        cursorMode = 0;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        pathGoalX = 0;
        pathGoalY = 0;
        goalOccupant = 0;
        linePosX = 1;
        linePosY = 1;
        lineError = 0;
        lineStep = 0;
        pathLength = 0;
        pathIndex = 0;
        lineX = 0;
        lineY = 0;
        lineDeltaX = 0;
        lineDeltaY = 0;
        offsetX = 0;
        offsetY = 0;
        shakeX = 0;
        shakeY = 0;
        auxCounter = 0;
        iterCol = viewCol;
        iterRow = viewRow;
        lockCount = 0;
        waitCount = 0;
        keyCode = 0;
        cmdX = 0;
        cmdY = 0;
        cmdW = 128;
        cmdH = 128;
        clipX = cmdX;
        clipY = cmdY;
        clipW = cmdW;
        clipH = cmdH;
        cmdOp = 0;
        imgX = 0;
        imgY = 0;
        imgAnchor = 20;
        textString = "";
        textPosX = 0;
        textPosY = 0;
        textAlign = 0;
        pageCols = fullCols;
        pageRows = fullRows;
        rng = new Random();
        iconImage = null;
        busyImage = null;
        fontImage = null;
        unitImage = null;
        tileImage = null;
        effectImage = null;
        runtime = Runtime.getRuntime();
        backImage = Image.createImage(16, 16);
        backGraphics = backImage.getGraphics();
        running = false;
        firstFrame = true;
        keyDelayIdle = 50;
        keyDelayRepeat = 20;
        keyDelay = keyDelayIdle;
        keyIdle = true;
        saveSettings = true;
        exitRequested = false;
        lastKeyTime = 0L;
        loading = true;
        System.gc();
        needsInit = true;
        inputStage = 0;
        startStage = 0;
        // Created here but started only in startGame, once the level data and the first view are
        // ready.
        gameThread = new Thread(this);
    }

    // Keeps the active weapon supplied from matching ammunition slots
    private final void refillAmmo(int unit) {
        // Works only for squad units on side 1, and only when the active slot holds a weapon (an
        // even id after the decrement).
        if (unit >= 0 && unit < squadSize) {
            if (units[8][unit] != 1) {
                return;
            }
            int slot = equipment[5][unit];
            if (slot >= 1 && slot <= 4) {
                int item = equipment[slot][unit];
                if (item <= 0) {
                    return;
                }
                item--;
                if (item / 2 * 2 == item) {
                    // More than 7 rounds loaded counts as enough. Otherwise, ammunition whose
                    // stored id is item + 2, the id paired with this weapon, is poured in first.
                    if (equipment[slot + 5][unit] > 7) {
                        return;
                    }
                    for (int other = 1; other <= 4; other++) {
                        if (equipment[other][unit] == item + 2) {
                            equipSlot(unit, other);
                        }
                    }
                    // Still empty: any other weapon slot that has rounds is made active. equipSlot
                    // activates each one it is given, so the last such slot stays active.
                    if (equipment[slot + 5][unit] < 1) {
                        for (int other = 1; other <= 4; other++) {
                            int otherItem = equipment[other][unit];
                            otherItem--;
                            if (otherItem / 2 * 2 == otherItem && equipment[other + 5][unit] > 0) {
                                equipSlot(unit, other);
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Activates one slot. Ammunition is poured into the slot holding its weapon; a weapon becomes
     * the unit's active weapon, taking its stats from the weapons table.
     */
    private final void equipSlot(int unit, int slot) {
        if (unit >= 0 && unit < squadSize && slot >= 1 && slot <= 4) {
            int item = equipment[slot][unit];
            if (item <= 0) {
                return;
            }
            item--;
            if (item / 2 * 2 != item) {
                // Ammunition: pour it into the slot holding the matching weapon
                int amount = equipment[slot + 5][unit];
                int weaponSlot;
                for (weaponSlot = 1; weaponSlot <= 4 && equipment[weaponSlot][unit] != item; weaponSlot++) {}
                if (weaponSlot <= 4 && equipment[weaponSlot][unit] == item) {
                    int loaded = equipment[weaponSlot + 5][unit];
                    int capacity = weapons[7][item - 1];
                    int total = loaded + amount;
                    int rest = 0;
                    // Example: capacity 10, 6 loaded and 7 in the ammunition slot give a total of
                    // 13. Ten stay loaded and 3 remain in the ammunition slot, which is kept; when
                    // everything fits, the ammunition slot is emptied.
                    if (total > capacity) {
                        rest = total - capacity;
                        total = capacity;
                    } else {
                        equipment[slot][unit] = 0;
                    }
                    equipment[weaponSlot + 5][unit] = total;
                    equipment[slot + 5][unit] = rest;
                }
                // Carried weight may have changed, so maxMoves is worked out again.
                applyEquipmentLoad(unit);
                return;
            }
            // Weapon branch: the unit is made current so its stat fields can be rewritten and then
            // stored back.
            this.unitIndex = unit;
            selectUnit(this.unitIndex);
            // Accuracy starts from the type's base value and is scaled by the weapon's percentage,
            // so 80 with 75 percent gives 60.
            accuracy = unitTypes[8][unitType - 1];
            shotCost = weapons[1][item];
            // A shot cost of 0 or less is raised to 1, so every shot in attack's loop uses up
            // moves.
            if (shotCost <= 0) {
                shotCost = 1;
            }
            range = weapons[2][item];
            damage = weapons[3][item];
            accuracy = accuracy * weapons[4][item] / 100;
            equipment[5][unit] = slot;
            storeUnit(this.unitIndex);
            return;
        }
    }

    /**
     * Copies the queue aside, reallocates it with 16 more columns and copies it back. Only the
     * first oldCapacity entries are carried over, and those are all that exist, because every
     * queue call grows the queue as soon as commandCount reaches the capacity.
     */
    final void growCommands() {
        int oldCapacity = this.commandCapacity;
        short[][] copy = new short[5][this.commandCapacity + 2];
        for (int i = 0; i < oldCapacity; i++) {
            for (int j = 0; j < 5; j++) {
                copy[j][i] = drawCommands[j][i];
            }
        }
        this.commandCapacity += 16;
        drawCommands = new short[5][this.commandCapacity + 2];
        for (int i = 0; i < oldCapacity; i++) {
            for (int j = 0; j < 5; j++) {
                drawCommands[j][i] = copy[j][i];
            }
        }
    }

    /**
     * Draws a red frame straight into the back buffer and also through the queue, then paints at
     * once. The frame shows immediately and stays in the buffer until that area is redrawn.
     */
    private final void flashScreen() {
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        backGraphics.setColor(255, 0, 0);
        backGraphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        queueClip(0, 0, screenWidth, screenHeight);
        queueColor(255, 0, 0);
        queueRect(0, 0, screenWidth - 1, screenHeight - 1);
        repaint();
        serviceRepaints();
    }

    /**
     * Maps a signed byte to 0..255, so -1 becomes 255. readShort uses it for header offsets and
     * lengths.
     */
    final int toUnsigned(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }
        return result;
    }

    /**
     * Called from scanForEnemies after selectUnit(unit). canAttack measures from the current
     * unit's unitIndex, posCol and posRow, not from the unit argument.
     */
    private void checkSpotted(int unit, int col, int row) {
        boolean canSee = false;
        int other = -1;
        if ((unit >= 0 & unit < unitCapacity) && units[0][unit] > 0
                && (objectGrid[col][row] > 0 & objectGrid[col][row] - 1 < unitCapacity)) {
            other = objectGrid[col][row] - 1;
            canSee = canAttack(other);
        }
        if (canSee) {
            alerted = true;
            flashScreen();
            // An enemy with no committed target that spots something locks onto the spotted unit
            // directly, without the +96 marker.
            if (units[8][unit] == 2) {
                int target = units[10][unit];
                if (target == -1 || target >= 96) {
                    units[10][unit] = other;
                }
            }
            // Both units are marked as seen, and reveal also brings up the compact unit card.
            reveal(other);
            reveal(unit);
        }
    }

    // Walks the line between shooter and target; more than two obstacles block the shot
    private boolean lineOfSight() {
        // Works on tile-centre pixel positions that measureTarget set, and shares the stepLine
        // state.
        boolean clear = true;
        if (targetIdx >= 96) {
            targetIdx -= 96;
        }
        if (targetIdx >= 0 && targetIdx < unitCapacity && unitIndex >= 0 && unitIndex < unitCapacity) {
            if (units[0][unitIndex] > 0 & units[0][targetIdx] > 0) {
                int fromX = this.shooterPixX;
                int fromY = shooterPixY;
                int toX = this.targetPixX;
                int toY = targetPixY;
                lineStep = 0;
                this.linePosX = fromX;
                linePosY = fromY;
                // The count drops once per pixel step over an occupied cell, not once per tile. A
                // single occupied tile crossed over three steps is therefore enough to end the
                // loop with clear false. The shooter's cell, the target's cell and the target's
                // stored position are not counted.
                byte allowed = 3;
                do {
                    if (this.linePosX == toX && linePosY == toY) {
                        return clear;
                    }
                    stepLine(fromX, fromY, toX, toY);
                    int col = this.linePosX / 16;
                    int row = linePosY / 16;
                    // A line that leaves the map blocks the shot.
                    if (!(col >= 0 & col <= mapMaxX & row >= 0 & row <= mapMaxY)) {
                        return false;
                    }
                    byte cell = objectGrid[col][row];
                    if (cell > 0 && (cell - 1 != unitIndex & cell - 1 != targetIdx
                            & !(col == units[1][targetIdx] && row == units[2][targetIdx]))) {
                        allowed--;
                    }
                } while (allowed > 0);
                clear = false;
            }
            return clear;
        }
        return false;
    }

    /**
     * Turns targetRef into an index, with a +96 reference reduced by 96. Both units need non-zero
     * and different sides, the measured tile gap must be within range, and the line of sight must
     * be clear. targetIdx is left set as a side effect.
     */
    private boolean canAttackTarget() {
        boolean possible = false;
        if ((targetRef >= 0 & targetRef < unitCapacity) || (targetRef >= 96 & targetRef - 96 < unitCapacity)) {
            targetIdx = targetRef;
            if (targetRef >= 96) {
                targetIdx = targetRef - 96;
            }
            if ((units[8][unitIndex] != 0 & units[8][targetIdx] != 0) && units[8][unitIndex] != units[8][targetIdx]) {
                measureTarget();
                if (range >= gapTilesX & range >= gapTilesY) {
                    possible = true;
                }
                if (possible) {
                    possible &= lineOfSight();
                }
            }
        }
        return possible;
    }

    /**
     * Runs canAttackTarget as if the current unit stood at col,row, then restores posCol and
     * posRow. moveAlongPath uses it to stop at the first cell from which the target can be hit.
     */
    final boolean canAttackFrom(int col, int row) {
        int savedCol = this.posCol;
        int savedRow = this.posRow;
        this.posCol = col;
        this.posRow = row;
        boolean possible = canAttackTarget();
        this.posCol = savedCol;
        this.posRow = savedRow;
        return possible;
    }

    /**
     * Same test as canAttackTarget, but for an explicit target index; checkSpotted uses it while
     * scanning.
     */
    private boolean canAttack(int target) {
        boolean possible = false;
        if (target >= 0 & target < unitCapacity) {
            this.targetIdx = target;
            if ((units[8][unitIndex] != 0 & units[8][this.targetIdx] != 0) && units[8][unitIndex] != units[8][this.targetIdx]) {
                measureTarget();
                if (range >= gapTilesX & range >= gapTilesY) {
                    possible = true;
                }
                if (possible) {
                    possible &= lineOfSight();
                }
            }
        }
        return possible;
    }

    /**
     * Fires at the decoded target over and over while moves and rounds last, then stores moves and
     * health and may send a weaker enemy fleeing. The shooter must already be the current unit,
     * loaded by selectUnit.
     */
    final void attack() {
        if ((targetRef >= 0 & targetRef < unitCapacity) || (targetRef >= 96 & targetRef - 96 < unitCapacity)) {
            targetIdx = targetRef;
            if (targetRef >= 96) {
                targetIdx = targetRef - 96;
            }
            if ((units[8][unitIndex] != 0 & units[8][targetIdx] != 0) && units[8][unitIndex] != units[8][targetIdx]) {
                measureTarget();
                if ((range >= gapTilesX & range >= gapTilesY) && lineOfSight() && shotCost <= movesLeft) {
                    // The shooter turns to face the target and is redrawn before the shots.
                    facing = directionTo(posCol, posRow, units[1][targetIdx], units[2][targetIdx]);
                    units[9][unitIndex] = facing;
                    redrawArea(posCol, posRow, 1, 1);
                    int targetHealth = units[12][targetIdx];
                    int hit = this.damage;
                    // Only squad units use rounds from their active slot. Every other unit gets
                    // 100 shots, which in practice are limited by its moves.
                    int shots = 100;
                    int slot = 0;
                    if (unitIndex < squadSize & side == 1) {
                        shots = 0;
                        slot = equipment[5][unitIndex];
                        if (slot >= 1 & slot <= 4) {
                            shots = equipment[slot + 5][unitIndex];
                        }
                    }
                    // A squad target on side 1 takes less damage by its armour percent, so damage
                    // 40 against armour 25 hits for 30.
                    if (targetIdx < squadSize & units[8][targetIdx] == 1) {
                        int armor = equipment[0][targetIdx];
                        hit = this.damage * (100 - armor) / 100;
                    }
                    while (shotCost <= movesLeft & shots > 0) {
                        movesLeft -= shotCost;
                        shots--;
                        if (slot > 0) {
                            equipment[slot + 5][unitIndex] = shots;
                        }
                        missed = true;
                        // A draw of 0..99 that does not exceed accuracy is a hit, so accuracy 50
                        // hits on 51 of every 100 draws.
                        if (Math.abs(rng.nextInt() % 100) <= accuracy) {
                            missed = false;
                            targetHealth -= hit;
                        }
                        playSound(3);
                        // The shot is animated only when the shooter or the target is inside the
                        // view.
                        if ((posCol >= viewCol & posCol < viewCol + viewWidth & posRow >= viewRow & posRow < viewRow + viewHeight)
                                || (units[1][targetIdx] >= viewCol & units[1][targetIdx] < viewCol + viewWidth & units[2][targetIdx] >= viewRow
                                & units[2][targetIdx] < viewRow + viewHeight)) {
                            animateShot();
                        }
                        alerted = true;
                        alertEnemies(unitIndex, alertRadius);
                        // Firing stops once the target is down, so no further moves are spent.
                        if (targetHealth <= 0) {
                            break;
                        }
                    }
                    if (movesLeft < 0) {
                        movesLeft = 0;
                    }
                    units[5][unitIndex] = movesLeft;
                    units[12][targetIdx] = targetHealth;
                    setHealth(targetIdx, targetHealth);
                    // A weaker enemy may run off to a random spot
                    if (units[0][targetIdx] > 0 && (units[8][unitIndex] == 1 & units[8][targetIdx] == 2)
                            && strength(unitIndex) > strength(targetIdx) && fleeChance > Math.abs(rng.nextInt() % 100)) {
                        // -5 starts a flee countdown. moveSide adds one per turn and gives triple
                        // moves while the value is below -1, so the unit runs toward the random
                        // spot for four turns.
                        units[10][targetIdx] = -5;
                        units[3][targetIdx] = Math.abs(rng.nextInt() % mapMaxX);
                        units[4][targetIdx] = Math.abs(rng.nextInt() % mapMaxY);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Hides the unit card first so it does not cover the bolt. The positions below are the tile
     * corners in view-relative pixels.
     */
    private final void animateShot() {
        if (showUnitCard) {
            showUnitCard = false;
            compactCard = false;
            unitCardImage = null;
            refreshView();
        }
        int fromX = Math.abs(shooterPixX - 8) - viewCol * 16;
        int fromY = Math.abs(shooterPixY - 8) - viewRow * 16;
        int toX = Math.abs(targetPixX - 8) - viewCol * 16;
        int toY = Math.abs(targetPixY - 8) - viewRow * 16;
        // A miss lands one tile off on each axis: 8 * 3 - 8 = +16 or 8 * -1 - 8 = -16 pixels,
        // picked by two coin flips.
        if (missed) {
            int signX = 3;
            int signY = 3;
            if (50 > Math.abs(rng.nextInt() % 100)) {
                signX = -1;
            }
            if (50 > Math.abs(rng.nextInt() % 100)) {
                signY = -1;
            }
            toX = Math.abs(targetCol * 16 + targetOffX * signX - 8) - viewCol * 16;
            toY = Math.abs(targetRow * 16 + targetOffY * signY - 8) - viewRow * 16;
        }
        int boltW = 7;
        int boltH = 5;
        int frameX = 75;
        int frameY = 22;
        // Unit types 32 and above use a larger bolt clip and a different source row.
        if (unitType >= 32) {
            boltW = 9;
            boltH = 7;
            frameY = 15;
        }
        int padX = (16 - boltW) / 2;
        int padY = (16 - boltH) / 2;
        linePosX = fromX;
        linePosY = fromY;
        animating = true;
        lineStep = 0;
        // Each step first restores the 2x2 tiles under the bolt from the back buffer; the bolt is
        // then drawn on every second step that is on screen.
        while (linePosX != toX || linePosY != toY) {
            stepLine(fromX, fromY, toX, toY);
            flushArea(linePosX / 16 + viewCol, linePosY / 16 + viewRow, 2, 2);
            if (this.drawFrame & linePosX > -16 & linePosX < viewWidth * 16 & linePosY > -16 & linePosY < viewHeight * 16) {
                queueClip(linePosX + padX, linePosY + padY, boltW, boltH);
                queueImage(1, linePosX + padX - frameX, linePosY + padY - frameY, 20);
                repaint();
                serviceRepaints();
                this.drawFrame = false;
                continue;
            }
            this.drawFrame = true;
        }
        flushArea(linePosX / 16 + viewCol, linePosY / 16 + viewRow, 2, 2);
        repaint();
        serviceRepaints();
    }

    /**
     * For every live unit that has a side, stores in units[21] the nearest live unit of another
     * non-zero side. Distances of 127 or more are ignored, and on a tie the first unit found is
     * kept.
     */
    private final void findNearestEnemies() {
        for (int unit = 0; unit < unitCapacity; unit++) {
            if (units[0][unit] > 0 & units[8][unit] != 0) {
                int nearest = -1;
                int best = 127;
                for (int other = 0; other < unitCapacity; other++) {
                    if (units[0][other] > 0 & units[8][other] != 0 & units[8][other] != units[8][unit]) {
                        int dist = distance(Math.abs(units[1][unit] - units[1][other]), Math.abs(units[2][unit] - units[2][other]));
                        if (dist < best) {
                            best = dist;
                            nearest = other;
                        }
                    }
                }
                if (nearest >= 0) {
                    units[21][unit] = nearest;
                }
            }
        }
    }

    /**
     * Enemies on side 2 with no committed target take their nearest opponent as a +96 reference.
     * attack and canAttackTarget accept this reference, but moveEnemy does not steer toward it.
     */
    private final void assignEnemyTargets() {
        findNearestEnemies();
        for (int unit = 0; unit < unitCapacity; unit++) {
            if ((units[0][unit] > 0 & units[8][unit] == 2) && (units[10][unit] == -1 || units[10][unit] >= 96)
                    && (units[21][unit] >= 0 & units[21][unit] < unitCapacity)) {
                units[10][unit] = units[21][unit] + 96;
            }
        }
    }

    /**
     * Same choice as assignEnemyTargets, for one unit of any side, measured directly.
     */
    private final void pickNearestTarget(int unit) {
        if ((units[0][unit] > 0 & units[8][unit] != 0) && (units[10][unit] == -1 || units[10][unit] >= 96)) {
            int nearest = -1;
            int best = 127;
            for (int other = 0; other < unitCapacity; other++) {
                if (units[0][other] > 0 & units[8][other] != 0 & units[8][other] != units[8][unit]) {
                    int dist = distance(Math.abs(units[1][unit] - units[1][other]), Math.abs(units[2][unit] - units[2][other]));
                    if (dist < best) {
                        best = dist;
                        nearest = other;
                    }
                }
            }
            if (nearest >= 0) {
                units[10][unit] = nearest + 96;
            }
            return;
        }
    }

    /**
     * Wakes enemies within 10 tiles of the current unit, then hits the 3x3 block around col,row.
     * Map objects of 32 and above are removed and replaced by the -19 rubble overlay unless the
     * terrain is 111 or 113. Units lose 30 health through setHealth, which can destroy them and
     * lead to further wrecks.
     */
    final void explode(int col, int row) {
        alertEnemies(unitIndex, 10);
        for (int y = row - 1; y <= row + 1; y++) {
            for (int x = col - 1; x <= col + 1; x++) {
                byte object = objectGrid[x][y];
                byte terrain = terrainGrid[x][y];
                if (object >= 32) {
                    if (terrain != 111 & terrain != 113) {
                        overlayGrid[x][y] = -19;
                        objectGrid[x][y] = 0;
                    }
                } else if (object > 0) {
                    int hitUnit = object - 1;
                    int left = units[12][hitUnit] - 30;
                    units[12][hitUnit] = left;
                    setHealth(hitUnit, left);
                }
            }
        }
    }

    /**
     * After the game ends, every cached image is released. During play it only frees enough images
     * to leave 97000 bytes.
     */
    private final void freeImages() {
        if (gameOver) {
            unitImage = null;
            tileImage = null;
            effectImage = null;
            iconSheet = null;
            frameImage = null;
            bannerImage = null;
            bannerGraphics = null;
            infoImage = null;
            infoGraphics = null;
            sidePanelImage = null;
            sidePanelGraphics = null;
            statusImage = null;
            statusGraphics = null;
            unitCardImage = null;
            unitCardGraphics = null;
            System.gc();
        } else {
            ensureMemory(97000L);
        }
    }

    // Drops cached images one group at a time until enough memory is free
    private void ensureMemory(long needed, boolean keepPanels) {
        int stage = 0;
        System.gc();
        // Each pass frees one more group and collects garbage, stopping when free memory exceeds
        // needed plus memoryReserve or after the eight groups. Freed images are loaded again when
        // next needed, by drawResource, loadFrameImage and loadIconSheet, and panels are rebuilt
        // by createPanel.
        while (runtime.freeMemory() <= needed + memoryReserve & stage < 9) {
            switch (++stage) {
                case 1:
                    tileImage = null;
                    break;
                case 2:
                    // keepPanels spares the panel images and their Graphics while a panel is being
                    // drawn, since those drawing methods call back in here while loading frame or
                    // icon sheets.
                    if (keepPanels) {
                        break;
                    }
                    bannerImage = null;
                    bannerGraphics = null;
                    infoImage = null;
                    infoGraphics = null;
                    sidePanelImage = null;
                    sidePanelGraphics = null;
                    statusImage = null;
                    statusGraphics = null;
                    unitCardImage = null;
                    unitCardGraphics = null;
                    break;
                case 3:
                    // The icon image is dropped at this early stage only while the info panel is
                    // open.
                    if (infoOpen) {
                        iconImage = null;
                    }
                    break;
                case 4:
                    unitImage = null;
                    break;
                case 5:
                    effectImage = null;
                    break;
                case 6:
                    iconSheet = null;
                    frameImage = null;
                    break;
                case 7:
                    fontImage = null;
                    iconImage = null;
                    break;
                default:
                    break;
            }
            System.gc();
        }
    }

    private void ensureMemory(long needed) {
        ensureMemory(needed, false);
    }

    /**
     * Draws the four pause-menu labels 12 pixels apart, with the second reading Sound Off while
     * sound is disabled. Shadow passes draw every label in the given colour; the final pass draws
     * the selected label in white.
     */
    public final void drawMenuItems(Graphics graphics, int x, int y, boolean soundOn, int selected, short red, short green, short blue, int shiftX,
            int shiftY, boolean shadow) {
        String[] labels = {"Resume", "Sound On", "Menu", "Exit", "Sound Off"};
        for (int item = 0; item < 4; item++) {
            if (!shadow && selected == item) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(red, green, blue);
            }
            String label = labels[item];
            if (!soundOn && item == 1) {
                label = labels[4];
            }
            graphics.drawString(label, x + shiftX, y + shiftY, 20);
            y += 12;
        }
    }

    /**
     * Queues, in order, the health bar of a selected squad unit, the unit card and the cursor.
     * Inside a 16x16 clip the cursor image is shifted left by cursorMode tiles, so each mode shows
     * a different 16-pixel cell of image 1.
     */
    final void drawCursor(boolean withHealth) {
        if (infoOpen) {
            return;
        }
        if (withHealth & side == 1 & showHealthBar) {
            drawHealthBar(unitIndex);
        }
        if (showUnitCard) {
            queueClip(0, 0, screenWidth, screenHeight);
            // paint handles op 7 itself and places the card on the side away from the cursor; the
            // arguments are not used there.
            queueImage(7, 1, unitIndex, unitType);
        }
        queueClip((cursorCol - viewCol) * 16, (cursorRow - viewRow) * 16, 16, 16);
        queueImage(1, (cursorCol - viewCol - cursorMode) * 16, (cursorRow - viewRow) * 16, 20);
    }

    final void redrawCursor() {
        flushArea(cursorCol, cursorRow, 1, 1);
    }

    /**
     * Gap is the distance between tile centres minus one tile on each axis, combined with
     * distance. A target 3 columns and 1 row away gives 32 and 0 pixels, so distance 32 and a gap
     * of 2 tiles, which a range of 2 covers; adjacent tiles give 0.
     */
    private final void measureTarget() {
        shooterCol = posCol;
        shooterRow = posRow;
        targetCol = units[1][targetIdx];
        targetRow = units[2][targetIdx];
        shooterOffX = 8;
        shooterOffY = 8;
        targetOffX = 8;
        targetOffY = 8;
        shooterPixX = shooterCol * 16 + shooterOffX;
        shooterPixY = shooterRow * 16 + shooterOffY;
        targetPixX = targetCol * 16 + targetOffX;
        targetPixY = targetRow * 16 + targetOffY;
        gapX = Math.abs(targetPixX - shooterPixX) - (shooterOffX + targetOffX);
        gapY = Math.abs(targetPixY - shooterPixY) - (shooterOffY + targetOffY);
        gapX = distance(gapX, gapY);
        gapY = gapX;
        gapTilesX = gapX / 16;
        gapTilesY = gapY / 16;
    }

    /**
     * Sound and mark depend on the side. Side 1 leaves -18, side 7 leaves -19 and wakes enemies
     * within 8 tiles, side 8 explodes, and any other side leaves -17. For the exploding case, the
     * object cell gets -19 and the overlay -20.
     */
    private final void leaveWreck(int unit) {
        int sound = 1;
        int mark = -17;
        switch (units[8][unit]) {
            case 1:
                sound = 0;
                mark = -18;
                break;
            case 7:
                sound = 4;
                mark = -19;
                alertEnemies(unitIndex, 8);
                break;
            case 8:
                sound = 2;
                explode(units[1][unit], units[2][unit]);
                mark = 44;
                break;
            default:
                break;
        }
        int col = units[1][unit];
        int row = units[2][unit];
        objectGrid[col][row] = (byte) mark;
        if (mark == 44) {
            objectGrid[col][row] = -19;
            mark = -20;
        }
        overlayGrid[col][row] = (byte) mark;
        playSound(sound);
    }

    private final void redrawUnit(int unit) {
        redrawArea(units[1][unit], units[2][unit], 1, 1);
    }

    private final void redrawCurrent() {
        redrawArea(posCol, posRow, 1, 1);
    }

    /**
     * Row 4 is not written for image commands. paint reads it, but no image op uses it.
     */
    final void queueImage(int id, int x, int y, int anchor) {
        drawCommands[0][commandCount] = (short) id;
        drawCommands[1][commandCount] = (short) x;
        drawCommands[2][commandCount] = (short) y;
        drawCommands[3][commandCount] = (short) anchor;
        commandCount++;
        if (commandCount >= commandCapacity) {
            growCommands();
        }
    }

    public final void drawImageNow(int id, int x, int y, int anchor) {
        drawResource(backGraphics, id, x, y, anchor);
    }

    /**
     * Ids 1, 3, 11, 18 and 33 are cached images, loaded on first use after freeing the memory
     * listed; 96 to 98 are panels built by createPanel, and the info panel is redrawn on every
     * draw. An exception, such as a failed load, just skips the draw, and nothing is drawn after
     * game over.
     */
    public final void drawResource(Graphics graphics, int id, int x, int y, int anchor) {
        if (gameOver) {
            return;
        }
        try {
            switch (id) {
                case 1:
                    if (iconImage == null) {
                        ensureMemory(8000L);
                        iconImage = loadImage(1);
                    }
                    graphics.drawImage(iconImage, x, y, anchor);
                    break;
                case 3:
                    if (fontImage == null) {
                        ensureMemory(7000L);
                        fontImage = loadImage(7);
                    }
                    graphics.drawImage(fontImage, x, y, anchor);
                    break;
                case 11:
                    if (tileImage == null) {
                        ensureMemory(34000L);
                        tileImage = loadImage(0);
                    }
                    graphics.drawImage(tileImage, x, y, anchor);
                    break;
                case 18:
                    if (effectImage == null) {
                        ensureMemory(8000L);
                        effectImage = loadImage(2);
                    }
                    graphics.drawImage(effectImage, x, y, anchor);
                    break;
                case 33:
                    if (unitImage == null) {
                        ensureMemory(34000L);
                        unitImage = loadImage(6);
                    }
                    graphics.drawImage(unitImage, x, y, anchor);
                    break;
                case 96:
                    if (sidePanelImage == null) {
                        createPanel(0);
                    }
                    graphics.drawImage(sidePanelImage, x, y, anchor);
                    break;
                case 97:
                    if (bannerImage == null) {
                        createPanel(1);
                    }
                    graphics.drawImage(bannerImage, x, y, anchor);
                    break;
                case 98:
                    if (infoImage == null) {
                        createPanel(2);
                    }
                    drawInfoPanel();
                    graphics.drawImage(infoImage, x, y, anchor);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
    }

    /**
     * left and top move the bar outward for units larger than one tile. Width 16 at 50 percent
     * gives a fill of 15 * 50 / 100 = 7 pixels. The bar is queued only when its top-left corner or
     * its right edge lies inside a 128-pixel square.
     */
    private final void queueHealthBar(int percent, int x, int y, int w, int h) {
        int width = Math.abs(w);
        int height = Math.abs(h);
        int left = x - (width - 16);
        int top = y - (height - 16);
        int fill = (width - 1) * percent / 100;
        if ((left >= 0 & left <= 128 & top >= 0 & top <= 128) || (left + width >= 0
                & left + width <= 128 & top + 3 >= 0 & top + 3 <= 128)) {
            queueClip(left, top, width + 1, 3);
            queueColor(0, 0, 0);
            queueRect(left, top, width, 2);
            queueColor(255, 0, 0);
            queueLine(left + 1, top + 1, left + fill, top + 1);
        }
    }

    private final void queueLine(int x1, int y1, int x2, int y2) {
        drawCommands[0][commandCount] = -6;
        drawCommands[1][commandCount] = (short) x1;
        drawCommands[2][commandCount] = (short) y1;
        drawCommands[3][commandCount] = (short) x2;
        drawCommands[4][commandCount] = (short) y2;
        commandCount++;
        if (commandCount >= commandCapacity) {
            growCommands();
        }
    }

    final void queueRect(int x, int y, int w, int h) {
        drawCommands[0][commandCount] = -4;
        drawCommands[1][commandCount] = (short) x;
        drawCommands[2][commandCount] = (short) y;
        drawCommands[3][commandCount] = (short) w;
        drawCommands[4][commandCount] = (short) h;
        commandCount++;
        if (commandCount >= commandCapacity) {
            growCommands();
        }
    }

    /**
     * Width is value scaled to 29 pixels, so 10 of 20 gives 14; max must not be 0.
     */
    final void drawBar(Graphics graphics, int value, int max, int x, int y) {
        int height = 5;
        int width = 29 * value / max;
        graphics.setClip(x, y, width, height);
        graphics.setColor(255, 255, 0);
        graphics.fillRect(x, y, width, height);
    }

    private final void beforeQuit() {}

    /**
     * Shows the back buffer once more, releases images and buffers, and slides the status panel
     * in: 32 steps of 4 pixels take it from -128 to 0. gameOver is set last because createPanel
     * refuses to build the status panel once it is true; after that, handleKey accepts only the
     * quit keys.
     */
    private final void endLevel() {
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        queueImage(10, 0, 0, 20);
        repaint();
        serviceRepaints();
        resetPanels();
        freeImages();
        backImage = null;
        backGraphics = null;
        levelImageData = null;
        pathCols = null;
        pathRows = null;
        System.gc();
        slidePanel(32, 4, 4, 3);
        gameOver = true;
    }

    /**
     * Stops input and music and writes settings unless saveGame has just cleared saveSettings. It
     * then drops every large reference, collects garbage, and opens the main menu unless an exit
     * was requested.
     */
    private final void quitGame() {
        running = false;
        keyDelay = 0;
        gameOver = true;
        stopMusic();
        beforeQuit();
        if (saveSettings) {
            storeSettings();
        }
        loading = true;
        paintDisabled = true;
        fontImage = null;
        resetPanels();
        freeImages();
        backImage = null;
        backGraphics = null;
        iconSheet = null;
        frameImage = null;
        loadBuffer = null;
        objectGrid = null;
        overlayGrid = null;
        terrainGrid = null;
        drawCommands = null;
        pathCols = null;
        pathRows = null;
        units = null;
        drawCommands = null;
        slotIcons = null;
        slotStats = null;
        unitName = null;
        runtime = null;
        soundData = null;
        spriteData = null;
        header = null;
        levelImageData = null;
        mapLogic = null;
        enemyAi = null;
        animation = null;
        storage = null;
        gameThread = null;
        System.gc();
        if (exitRequested) {
            return;
        }
        mainMenu = new MainMenuCanvas();
        mainMenu.showCanvas();
        mainMenu = null;
    }

    final void queueFillRect(int x, int y, int w, int h) {
        drawCommands[0][commandCount] = -8;
        drawCommands[1][commandCount] = (short) x;
        drawCommands[2][commandCount] = (short) y;
        drawCommands[3][commandCount] = (short) w;
        drawCommands[4][commandCount] = (short) h;
        commandCount++;
        if (commandCount >= commandCapacity) {
            growCommands();
        }
    }

    /**
     * Empties the object cell and any positive overlay; negative wreck overlays stay. The catch
     * makes cells outside the grid a no-op.
     */
    public final void clearCell(int col, int row) {
        try {
            objectGrid[col][row] = 0;
            if (overlayGrid[col][row] > 0) {
                overlayGrid[col][row] = 0;
            }
        } catch (Exception e) {}
    }

    /**
     * Writes the current unit, as unitIndex + 1, into the cell.
     */
    private final void placeCurrent(int col, int row) {
        try {
            objectGrid[col][row] = (byte) (unitIndex + 1);
        } catch (Exception e) {}
    }

    final boolean isGoal(int col, int row) {
        boolean result = false;
        try {
            result = col == goalCol & row == goalRow;
        } catch (Exception e) {}
        return result;
    }

    /**
     * Negative marks such as wrecks and path dots count as free; cells outside the grid count as
     * blocked.
     */
    final boolean isFree(int col, int row) {
        boolean result = false;
        try {
            result = objectGrid[col][row] < 1;
        } catch (Exception e) {}
        return result;
    }

    /**
     * One MapRenderer is kept for as long as overview mode lasts; handleKey releases it when
     * leaving the mode.
     */
    private final void drawOverview() {
        if (mapLogic == null) {
            int memory = this.pathMemory;
            if (firstPathLoad) {
                memory = pathMemoryFirst;
                firstPathLoad = false;
            }
            ensureMemory(memory);
            mapLogic = new MapRenderer(this);
        }
        try {
            mapLogic.drawMap(viewCol, viewRow);
        } catch (Exception e) {}
    }

    /**
     * Order matters. The level must be loaded before the synthetic key 127, which matches no
     * binding, lets handleKey place the units and draw the first view, and before the repeat
     * thread starts.
     */
    final void startGame() {
        loading = true;
        needsInit = true;
        inputStage = 0;
        startStage = 0;
        turnNumber = 0;
        levelNumber = 1;
        maxLevel = 1;
        idleFlag = false;
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        if (needsInit) {
            ensureLoaded();
        }
        if (startStage == 0) {
            startStage = 1;
            keyCode = 127;
            processKey();
        }
        inputBlocked = false;
        paintDisabled = false;
        afterKey();
        running = true;
        gameThread.start();
        animation = new AnimationThread(this);
    }

    /**
     * scanForEnemies may give the enemy a committed target, and unitAt then makes the unit current
     * again. Only a committed target, below 64, moves the goal to the target's position.
     */
    final void moveEnemy(int unit) {
        scanForEnemies(unit);
        unitAt(units[1][unit], units[2][unit]);
        if ((unitIndex >= 0 & unitIndex < unitCapacity) && units[8][unitIndex] == 2) {
            if (targetRef >= 0 & targetRef < 64 & targetRef < unitCapacity) {
                goalCol = units[1][targetRef];
                goalRow = units[2][targetRef];
            }
            if (movesLeft <= 0) {
                return;
            }
            // A unit standing on its goal with no target has nothing to do.
            if (posCol == goalCol & posRow == goalRow & targetRef < 0) {
                return;
            }
            forceMove = false;
            previewPath = false;
            storeCurrent();
            if (posCol != goalCol || posRow != goalRow) {
                moveAlongPath(posCol, posRow, goalCol, goalRow);
            }
            forceMove = false;
            previewPath = false;
            storeUnit(unitIndex);
            cursorMode = 0;
            placeCurrent(posCol, posRow);
            refreshPathMap();
            scanForEnemies(unitIndex);
            pickNearestTarget(unitIndex);
            refillAmmo(unitIndex);
            attack();
            redrawCurrent();
        }
    }

    /**
     * Builds a short-lived MapRenderer to replace the path in pathCols and pathRows, and reads its
     * length from the slot at index maxPathLength.
     */
    private final void findPath() {
        int memory = this.pathMemory;
        if (firstPathLoad) {
            memory = pathMemoryFirst;
            firstPathLoad = false;
        }
        ensureMemory(memory);
        mapLogic = new MapRenderer(this);
        mapLogic.findPath();
        pathLength = pathCols[maxPathLength];
        mapLogic = null;
        System.gc();
    }

    /**
     * UnitMover updates the unit table first. Then each live enemy whose field 26 is non-zero
     * moves and attacks.
     */
    private final void runEnemyAi() {
        planEnemies();
        for (int unit = 0; unit < unitCapacity; unit++) {
            if (units[0][unit] > 0 && units[8][unit] == 2 && units[26][unit] != 0) {
                moveEnemy(unit);
            }
        }
    }

    private final void planEnemies() {
        int memory = this.aiMemory;
        if (firstAiLoad) {
            memory = aiMemoryFirst;
            firstAiLoad = false;
        }
        ensureMemory(memory);
        enemyAi = new UnitMover(this);
        enemyAi.updateUnits();
        enemyAi = null;
        System.gc();
    }

    /**
     * Gives every live unit of the team its full moves, moves it toward its goal (the target's
     * position when the target is committed), and lets it fire. A unit already on its goal with no
     * target stays where it is.
     */
    private final void moveSide(int team) {
        for (int unit = 0; unit < unitCapacity; unit++) {
            if (units[0][unit] > 0 & units[8][unit] == team) {
                scanForEnemies(unit);
                selectUnit(unit);
                movesLeft = maxMoves;
                if (targetRef >= 0 & targetRef < unitCapacity) {
                    goalCol = units[1][targetRef];
                    goalRow = units[2][targetRef];
                }
                // A flee countdown gives triple moves and counts up toward -1, one step per turn.
                if (targetRef < -1) {
                    targetRef++;
                    movesLeft = 3 * maxMoves;
                }
                storeUnit(unit);
                if (!(posCol == goalCol & posRow == goalRow & targetRef < 0)) {
                    previewPath = false;
                    if (posCol != goalCol || posRow != goalRow) {
                        moveAlongPath(posCol, posRow, goalCol, goalRow);
                    }
                    storeUnit(unit);
                    placeCurrent(posCol, posRow);
                    refreshPathMap();
                    scanForEnemies(unitIndex);
                    // Enemies pick the nearest target only once turnNumber is past 1.
                    if (side == 2 & turnNumber > 1) {
                        pickNearestTarget(unitIndex);
                    }
                    refillAmmo(unitIndex);
                    attack();
                    redrawCurrent();
                }
            }
        }
    }

    protected final void keyPressed(int code) {
        if (inputBlocked) {
            return;
        }
        // A press within 17 ms of the last accepted one is dropped. While processKey is running,
        // keyIdle is false, so the new code is only stored for the repeat loop.
        if (new Date().getTime() - lastKeyTime < 17L) {
            return;
        }
        this.keyCode = code;
        if (keyIdle) {
            processKey();
        }
        keyDelay = keyDelayIdle;
        lastKeyTime = new Date().getTime();
    }

    protected final void keyReleased(int code) {
        // 126 is the idle value: run repeats only codes below 126.
        keyCode = 126;
    }

    protected final void handleRepeat(int code) {
        // Keys 0 and # and the right soft key toggle modes, so they are never auto-repeated.
        if (keyIdle & code != KEY_NUM0 & code != SaveData.keyRightSoft & code != KEY_POUND) {
            processKey();
        }
    }

    final void processKey() {
        // keyIdle blocks re-entry from keyPressed and from the repeat thread during long handling,
        // such as a whole enemy turn.
        keyIdle = false;
        keyPressedOnce = true;
        handleKey();
        repaint();
        serviceRepaints();
        afterKey();
        keyIdle = true;
    }

    public final void handleKey() {
        // Maps the direction, fire and soft keys onto number-pad codes, so the rest of the method
        // tests only KEY_NUM codes, KEY_POUND, KEY_STAR and the right soft key.
        if (keyCode == SaveData.keyUp) {
            keyCode = KEY_NUM2;
        }
        if (keyCode == SaveData.keyDown) {
            keyCode = KEY_NUM8;
        }
        if (keyCode == SaveData.keyLeft) {
            keyCode = KEY_NUM4;
        }
        if (keyCode == SaveData.keyRight) {
            keyCode = KEY_NUM6;
        }
        if (keyCode == SaveData.keyFire || keyCode == SaveData.keyLeftSoft) {
            keyCode = KEY_NUM5;
        }
        // # becomes the right soft key here. Below, the right soft key turns back into # (the back
        // action) while overview, the info panel or order mode is active; otherwise it toggles the
        // pause menu.
        if (keyCode == KEY_POUND) {
            keyCode = SaveData.keyRightSoft;
        }
        // After the game ends, only 5 or the right soft key do anything, and both quit.
        if (gameOver) {
            if (keyCode != KEY_NUM5 && keyCode != SaveData.keyRightSoft) {
                return;
            }
            quitGame();
            return;
        }
        if (keyCode == SaveData.keyRightSoft && (overviewMode || infoOpen || cursorMode > 1)) {
            keyCode = KEY_POUND;
        }
        // Pressing 5 on the unit being ordered cancels the order and is then handled as a back
        // key.
        if ((keyCode == KEY_NUM5 & cursorMode > 1 & !overviewMode)
                && (cursorCol == posCol & cursorRow == posRow)) {
            cursorMode -= 2;
            forceMove = false;
            showHealthBar = false;
            showUnitCard = false;
            unitCardImage = null;
            refreshView();
            keyCode = KEY_POUND;
        }
        if (keyCode == SaveData.keyRightSoft) {
            if (infoOpen) {
                infoOpen = false;
                resetPanels();
                refreshView();
            }
            menuOpen = !menuOpen;
            if (!menuOpen) {
                redrawView();
                return;
            }
        }
        // Pause menu: 2 and 8 move the selection, wrapping over four items, and 5 resumes, toggles
        // sound, saves and leaves to the menu, or saves and exits. Each path that stays in the
        // menu queues op 9 so paint draws the menu again.
        if (menuOpen) {
            switch (keyCode) {
                case KEY_NUM2:
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 3;
                    }
                    break;
                case KEY_NUM5:
                    switch (menuIndex) {
                        case 0:
                            menuOpen = false;
                            redrawView();
                            return;
                        case 1:
                            soundEnabled = !soundEnabled;
                            if (!soundEnabled) {
                                stopMusic();
                            }
                            queueClip(0, 0, screenWidth, screenHeight);
                            queueImage(9, 0, 0, 20);
                            return;
                        case 2:
                            saveGame();
                            MainMenuCanvas.showHint = false;
                            endLevel();
                            return;
                        case 3:
                            saveGame();
                            exitRequested = true;
                            quitGame();
                            MainMidlet.quit();
                            return;
                        default:
                            queueClip(0, 0, screenWidth, screenHeight);
                            queueImage(9, 0, 0, 20);
                            return;
                    }
                case KEY_NUM8:
                    menuIndex++;
                    if (menuIndex > 3) {
                        menuIndex = 0;
                    }
                    break;
                default:
                    break;
            }
            queueClip(0, 0, screenWidth, screenHeight);
            queueImage(9, 0, 0, 20);
            return;
        }
        // # over a squad unit in free-cursor mode opens or closes the info panel, gathering its
        // values first.
        if (keyCode == KEY_POUND & cursorMode == 1 & !overviewMode) {
            if (!infoOpen) {
                int unit = objectGrid[cursorCol][cursorRow] - 1;
                if (unit < 0 || unit >= squadSize) {
                    return;
                }
                if (units[0][unit] <= 0 || units[8][unit] != 1) {
                    return;
                }
                unitIndex = unit;
                selectUnit(unitIndex);
                // loadTypeStats overwrites the current fields with the type's base values, which
                // serve as the maxima; selectUnit is called again to restore the unit's own
                // values.
                loadTypeStats();
                infoMaxMoves = (byte) maxMoves;
                infoMaxHealth = (byte) health;
                selectUnit(unitIndex);
                int slot = equipment[5][unitIndex];
                int item = 0;
                if (slot >= 1 & slot <= 4) {
                    item = equipment[slot][unitIndex];
                }
                infoAmmo = 0;
                if (slot > 0) {
                    infoAmmo = (byte) equipment[slot + 5][unitIndex];
                }
                unitIcon = (byte) (unitType - 1);
                weaponIcon = (byte) itemIcon(item);
                infoHealth = (byte) health;
                infoMoves = (byte) movesLeft;
                infoArmor = (byte) equipment[0][unitIndex];
                hasArmor = false;
                if (infoArmor > 0) {
                    hasArmor = true;
                }
                // For each slot: icon, rounds, weight and power. Power is set to -1 for ammunition
                // items, which formatNumber shows as a blank.
                for (int s = 0; s < 4; s++) {
                    slotIcons[s] = (byte) itemIcon(equipment[s + 1][unitIndex]);
                    int itemId = equipment[s + 1][unitIndex] - 1;
                    int ammo = -1;
                    int weight = -1;
                    int power = -1;
                    if (itemId >= 0) {
                        weight = weapons[6][itemId];
                        power = weapons[3][itemId];
                        ammo = equipment[s + 6][unitIndex];
                        if (itemId / 2 * 2 != itemId) {
                            power = -1;
                        }
                    }
                    slotStats[0][s] = (byte) ammo;
                    slotStats[1][s] = (byte) weight;
                    slotStats[2][s] = (byte) power;
                }
                unitName = lookupName("nms.png", unitIndex);
                playSound(7);
            }
            infoOpen = !infoOpen;
            if (!infoOpen) {
                resetPanels();
                redrawView();
            } else {
                menuPage = 0;
                menuRow = 0;
                statsTab = true;
                weaponsTab = false;
                armorTab = false;
                // Slides in the banner, the side panel and the info panel. The last call moves the
                // side panel by 0 in one step, which draws it once more.
                slidePanel(10, 10, 15, 1);
                slidePanel(7, 4, 5, 0);
                slidePanel(1, 0, 1, 2);
                slidePanel(1, 0, 1, 0);
            }
            return;
        }
        infoPanel: {
            if (infoOpen) {
                // Info panel: 2 and 8 move menuRow with wrap-around over 0..menuRowMax (3 on the
                // slot page, 2 otherwise). 5 on row 1 of the first page opens the slot page; 5 on
                // the slot page activates slot menuRow + 1 and closes the panel.
                menuRowMax = 2;
                if (menuPage == 1) {
                    menuRowMax = 3;
                }
                switch (keyCode) {
                    case KEY_NUM2:
                        menuRow--;
                        if (menuRow < 0) {
                            menuRow = menuRowMax;
                        }
                        break;
                    case KEY_NUM5:
                        switch (menuPage) {
                            case 0:
                                switch (menuRow) {
                                    case 1:
                                        menuPage = 1;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                equipSlot(unitIndex, menuRow + 1);
                                resetPanels();
                                infoOpen = false;
                                redrawView();
                                break infoPanel;
                            default:
                                break;
                        }
                        break;
                    case KEY_NUM8:
                        menuRow++;
                        if (menuRow > menuRowMax) {
                            menuRow = 0;
                        }
                        break;
                    default:
                        break;
                }
                // All tabs are cleared, and one is chosen again from the page and row before the
                // panel slides in again.
                statsTab = false;
                weaponsTab = false;
                armorTab = false;
                refreshView();
                switch (menuPage) {
                    case 0:
                        switch (menuRow) {
                            case 0:
                                statsTab = true;
                                slidePanel(1, 0, 1, 2);
                                return;
                            case 1:
                                weaponsTab = true;
                                slidePanel(1, 0, 1, 2);
                                return;
                            case 2:
                                armorTab = true;
                                slidePanel(1, 0, 1, 2);
                                return;
                            default:
                                slidePanel(1, 0, 1, 2);
                                return;
                        }
                    case 1:
                        weaponsTab = true;
                        break;
                    default:
                        break;
                }
                slidePanel(1, 0, 1, 2);
                return;
            }
        }
        if (showUnitCard) {
            showUnitCard = false;
            compactCard = false;
            unitCardImage = null;
            refreshView();
        }
        // Normal moves step one tile. In overview mode each step is a whole page, and the cursor
        // is first centred on the view so the view follows it a page at a time.
        pageCols = fullCols;
        pageRows = fullRows;
        stepX = 1;
        stepY = 1;
        if (overviewMode) {
            stepX = pageCols;
            stepY = pageRows;
            cursorCol = viewCol + fullCols / 2;
            cursorRow = viewRow + fullRows / 2;
        }
        byte cell = objectGrid[cursorCol][cursorRow];
        switch (keyCode) {
            case KEY_POUND:
                if (overviewMode) {
                    overviewMode = false;
                    mapLogic = null;
                    redrawView();
                }
                if (cursorMode >= 2 & !overviewMode) {
                    cursorMode -= 2;
                    forceMove = false;
                    showHealthBar = false;
                    redrawView();
                }
                break;
            // * enters overview mode. Inside overview, * and 0 flip mapToggle, and * leaves
            // overview when the flip makes it true.
            case KEY_STAR:
                if (!overviewMode) {
                    overviewMode = true;
                    break;
                }
                mapToggle = !mapToggle;
                if (mapToggle) {
                    overviewMode = false;
                    mapLogic = null;
                    redrawView();
                }
                break;
            case KEY_NUM0:
                if (overviewMode) {
                    mapToggle = !mapToggle;
                }
                // End of turn: enemies move first, then the squad's remaining orders
                if (cursorMode < 2 && !overviewMode) {
                    showBusy = true;
                    repaint();
                    serviceRepaints();
                    forceMove = false;
                    previewPath = false;
                    clearPathMarks();
                    placeAllUnits();
                    assignEnemyTargets();
                    moveSide(2);
                    placeAllUnits();
                    runEnemyAi();
                    placeAllUnits();
                    moveSide(1);
                    placeAllUnits();
                    clearPathMarks();
                    showBusy = false;
                    // -10 makes the view-change check below redraw the whole view.
                    lastViewCol = -10;
                }
                break;
            case KEY_NUM1:
                // Key 1 moves up and left. Keys 3 and 9 move right, and keys 7 and 9 move down.
                // Every move stops at the map edge and scrolls the view as soon as the cursor
                // would leave it.
                stepIndex = 0;
                while (stepIndex < stepX) {
                    if (cursorCol > 0) {
                        cursorCol--;
                        if (cursorCol < viewCol) {
                            viewCol = cursorCol;
                        }
                    }
                    stepIndex++;
                }
                stepIndex = 0;
                while (stepIndex < stepY) {
                    if (cursorRow > 0) {
                        cursorRow--;
                        if (cursorRow < viewRow) {
                            viewRow = cursorRow;
                        }
                    }
                    stepIndex++;
                }
                break;
            case KEY_NUM2:
                stepIndex = 0;
                while (stepIndex < stepY) {
                    if (cursorRow > 0) {
                        cursorRow--;
                        if (cursorRow < viewRow) {
                            viewRow = cursorRow;
                        }
                    }
                    stepIndex++;
                }
                break;
            case KEY_NUM3:
                stepIndex = 0;
                while (stepIndex < stepX) {
                    if (cursorCol < mapMaxX) {
                        cursorCol++;
                        if (cursorCol >= viewCol + fullCols) {
                            viewCol = cursorCol - fullCols + 1;
                        }
                    }
                    stepIndex++;
                }
                stepIndex = 0;
                while (stepIndex < stepY) {
                    if (cursorRow > 0) {
                        cursorRow--;
                        if (cursorRow < viewRow) {
                            viewRow = cursorRow;
                        }
                    }
                    stepIndex++;
                }
                break;
            case KEY_NUM4:
                stepIndex = 0;
                while (stepIndex < stepX) {
                    if (cursorCol > 0) {
                        cursorCol--;
                        if (cursorCol < viewCol) {
                            viewCol = cursorCol;
                        }
                    }
                    stepIndex++;
                }
                break;
            case KEY_NUM5:
                // Selecting a live squad unit enters order mode and shows its full card. Its
                // current order is previewed: with previewPath set, moveAlongPath marks cells with
                // -10 instead of moving the unit.
                if (cursorMode < 2 & !overviewMode) {
                    if (cell > 0 & cell < 64) {
                        unitIndex = unitAt(cursorCol, cursorRow);
                        if ((unitIndex >= 0 & unitIndex < unitCapacity) && units[8][unitIndex] == 1) {
                            int slot = equipment[5][unitIndex];
                            int item = 0;
                            if (slot >= 1 & slot <= 4) {
                                item = equipment[slot][unitIndex];
                            }
                            unitIcon = (byte) (unitType - 1);
                            weaponIcon = (byte) itemIcon(item);
                            infoAmmo = 0;
                            if (slot > 0) {
                                infoAmmo = (byte) equipment[slot + 5][unitIndex];
                            }
                            selectUnit(unitIndex);
                            loadTypeStats();
                            infoMaxMoves = (byte) maxMoves;
                            infoMaxHealth = (byte) health;
                            selectUnit(unitIndex);
                            infoMoves = (byte) movesLeft;
                            infoHealth = (byte) health;
                            cursorMode = 2;
                            compactCard = false;
                            showUnitCard = true;
                            boolean wasMarked = this.pathMarked;
                            clearPathMarks();
                            previewPath = true;
                            if ((targetRef >= 0 & targetRef < unitCapacity) && units[0][targetRef] > 0) {
                                goalCol = units[1][targetRef];
                                goalRow = units[2][targetRef];
                            }
                            storeCurrent();
                            if (posCol != goalCol || posRow != goalRow) {
                                moveAlongPath(posCol, posRow, goalCol, goalRow);
                                // moveAlongPath empties the start cell, so placeCurrent puts the
                                // unit back.
                                placeCurrent(posCol, posRow);
                                redrawCurrent();
                            }
                            // When marks were added or removed, the whole view is redrawn.
                            if (this.pathMarked || wasMarked) {
                                lastViewCol = -10;
                            }
                            previewPath = false;
                            forceMove = false;
                            showHealthBar = true;
                        }
                    }
                    break;
                }
                // Order mode: the cursor cell becomes the goal. A unit there becomes the target,
                // unless it is the ordered unit itself. A map object other than 112 or 114 is
                // turned into a temporary target unit by spawnObject.
                if (cursorMode >= 2 & !overviewMode) {
                    previewPath = false;
                    clearPathMarks();
                    showHealthBar = false;
                    goalCol = cursorCol;
                    goalRow = cursorRow;
                    targetRef = -1;
                    if (cell > 0) {
                        if (cell - 1 < unitCapacity) {
                            targetRef = cell - 1;
                            goalCol = units[1][cell - 1];
                            goalRow = units[2][cell - 1];
                        }
                        if (cell - 1 == unitIndex) {
                            targetRef = -1;
                        }
                        if (cell >= 64) {
                            targetRef = -1;
                            if (cell != 112 & cell != 114) {
                                int spawned = spawnObject(cursorCol, cursorRow);
                                if (spawned >= 0) {
                                    targetRef = spawned;
                                }
                            }
                        }
                    }
                    // forceMove lets a squad unit keep marking its path as a preview after its
                    // moves run out.
                    forceMove = true;
                    previewPath = false;
                    storeCurrent();
                    moveAlongPath(posCol, posRow, goalCol, goalRow);
                    forceMove = false;
                    previewPath = false;
                    storeUnit(unitIndex);
                    cursorMode = 0;
                    placeCurrent(posCol, posRow);
                    refreshPathMap();
                    scanForEnemies(unitIndex);
                    refillAmmo(unitIndex);
                    attack();
                    redrawCurrent();
                    lastViewCol = -10;
                    break;
                }
                if (overviewMode) {
                    overviewMode = false;
                    mapLogic = null;
                    redrawView();
                }
                break;
            case KEY_NUM6:
                stepIndex = 0;
                while (stepIndex < stepX) {
                    if (cursorCol < mapMaxX) {
                        cursorCol++;
                        if (cursorCol >= viewCol + fullCols) {
                            viewCol = cursorCol - fullCols + 1;
                        }
                    }
                    stepIndex++;
                }
                break;
            case KEY_NUM7:
                stepIndex = 0;
                while (stepIndex < stepX) {
                    if (cursorCol > 0) {
                        cursorCol--;
                        if (cursorCol < viewCol) {
                            viewCol = cursorCol;
                        }
                    }
                    stepIndex++;
                }
                stepIndex = 0;
                while (stepIndex < stepY) {
                    if (cursorRow < mapMaxY) {
                        cursorRow++;
                        if (cursorRow >= viewRow + fullRows) {
                            viewRow = cursorRow - fullRows + 1;
                        }
                    }
                    stepIndex++;
                }
                break;
            case KEY_NUM8:
                stepIndex = 0;
                while (stepIndex < stepY) {
                    if (cursorRow < mapMaxY) {
                        cursorRow++;
                        if (cursorRow >= viewRow + fullRows) {
                            viewRow = cursorRow - fullRows + 1;
                        }
                    }
                    stepIndex++;
                }
                break;
            case KEY_NUM9:
                stepIndex = 0;
                while (stepIndex < stepX) {
                    if (cursorCol < mapMaxX) {
                        cursorCol++;
                        if (cursorCol >= viewCol + fullCols) {
                            viewCol = cursorCol - fullCols + 1;
                        }
                    }
                    stepIndex++;
                }
                stepIndex = 0;
                while (stepIndex < stepY) {
                    if (cursorRow < mapMaxY) {
                        cursorRow++;
                        if (cursorRow >= viewRow + fullRows) {
                            viewRow = cursorRow - fullRows + 1;
                        }
                    }
                    stepIndex++;
                }
                break;
            default:
                break;
        }
        // A scrolled view is redrawn in full, except in overview mode, which draws its own map.
        if (viewCol != lastViewCol || viewRow != lastViewRow) {
            lastViewCol = viewCol;
            lastViewRow = viewRow;
            prevCursorCol = cursorCol;
            prevCursorRow = cursorRow;
            if (!overviewMode) {
                redrawView();
            }
        }
        byte under = objectGrid[cursorCol][cursorRow];
        // Modes 0 and 1, and modes 2 and 3, differ only in whether a unit (1..63) is under the
        // cursor.
        if ((cursorMode == 0 || cursorMode == 1) && !overviewMode) {
            cursorMode = 0;
            if (under > 0 & under < 64) {
                cursorMode = 1;
            }
        }
        if (!overviewMode && (cursorMode == 2 || cursorMode == 3)) {
            cursorMode = 2;
            if (under > 0 & under < 64) {
                cursorMode = 3;
            }
        }
        if (cursorCol != prevCursorCol || cursorRow != prevCursorRow) {
            if (!overviewMode) {
                // When the cursor crosses the middle column of the view, the unit card changes
                // sides, so the whole view is refreshed instead of just the old cursor cell.
                if ((cursorCol >= viewCol + viewWidth / 2) != (prevCursorCol >= viewCol + viewWidth / 2)) {
                    refreshView();
                } else {
                    flushArea(prevCursorCol, prevCursorRow, 1, 1);
                }
            }
            prevCursorCol = cursorCol;
            prevCursorRow = cursorRow;
            redrawCursor();
        }
        // The first key handled, the synthetic one from startGame, places all units and draws the
        // full view.
        if (inputStage == 0) {
            placeAllUnits();
            redrawView();
            inputStage = 1;
        }
        if (!overviewMode) {
            redrawCursor();
        }
        if (overviewMode) {
            drawOverview();
        }
        // Victory is checked only once turnNumber is above 0.
        if (turnNumber > 0) {
            checkVictory();
        }
        if (redrawAll) {
            refreshView();
        }
    }

    /**
     * Reads one name record, by index, from the given resource through a short-lived SaveData.
     */
    private final String lookupName(String file, int index) {
        ensureMemory(27000L);
        storage = new SaveData();
        String name = storage.readField(file, index);
        storage = null;
        return name;
    }

    final void idle() {
        // Keeps the backlight on for one second. run calls it on every pass of its loop.
        if (lightEnabled) {
            Display.getDisplay(MainMidlet.instance).flashBacklight(1000);
        }
    }

    /**
     * Copies the first bufferSize bytes of a resource into loadBuffer, recreating the buffer if
     * quitGame released it.
     */
    private final void loadResource(String file) {
        ensureMemory(20000L);
        if (loadBuffer == null) {
            loadBuffer = new byte[bufferSize + 2];
        }
        storage = new SaveData();
        storage.readResourceBytes(file);
        for (int i = 0; i < bufferSize; i++) {
            loadBuffer[i] = storage.resourceBuffer[i];
        }
        storage = null;
        System.gc();
    }

    // Copies one section of the packed level file into the load buffer
    private final void loadLevelPart(int part) {
        ensureMemory(20000L);
        storage = new SaveData();
        byte[] pack = storage.readResource("mpk.png", 10014);
        storage = null;
        loadHeader();
        // Header entry at 64 + 24 bytes per level + 4 per part, holding a big-endian start and
        // length; level 2, part 3 is at 64 + 24 + 12 = 100. loadLevel uses part 0 for terrain, 1
        // tile frames, 2 objects, 3 overlays, 4 units and 5 equipment.
        int pos = 64 + (levelNumber - 1) * 4 * 6 + part * 4;
        byte startHigh = header[pos];
        pos++;
        byte startLow = header[pos];
        pos++;
        int start = readShort(startHigh, startLow);
        byte lengthHigh = header[pos];
        pos++;
        int length = readShort(lengthHigh, header[pos]);
        byte[] section = slice(pack, start, length);
        // Bytes past the section length are set to 0, so data from an earlier load does not leak
        // into the grids.
        for (int i = 0; i < SaveData.RECORD_SIZE; i++) {
            byte value = 0;
            if (i < length) {
                value = section[i];
            }
            loadBuffer[i] = value;
        }
    }

    /**
     * Loads the 170-byte table once. Image entries start at 0, level parts at 64 and sounds at
     * 136, each 4 bytes long.
     */
    final void loadHeader() {
        if (header == null) {
            int size = 170;
            header = new byte[size];
            loadResource("hd.png");
            for (int i = 0; i < size; i++) {
                header[i] = loadBuffer[i];
            }
            return;
        }
    }

    /**
     * Index 0 is the level's tile sheet, read whole from the level file with a size that depends
     * on the level. Every other index is a slice of the shared sprite pack, found through the
     * header entry at index * 4.
     */
    final Image loadImage(int index) {
        if (spriteData == null) {
            ensureMemory(20000L);
            storage = new SaveData();
            spriteData = storage.readPack();
            storage = null;
        }
        loadHeader();
        switch (index) {
            case 0:
                {
                    int size = 3038;
                    switch (levelNumber) {
                        case 2:
                            size = 2026;
                            break;
                        case 3:
                            size = 3416;
                            break;
                        default:
                            break;
                    }
                    if (levelImageData == null) {
                        ensureMemory(20000L);
                        storage = new SaveData();
                        levelImageData = storage.readResource(levelFile, size);
                        storage = null;
                    }
                    return Image.createImage(levelImageData, 0, size);
                }
            default:
                {
                    int pos = index * 4;
                    byte startHigh = header[pos];
                    pos++;
                    byte startLow = header[pos];
                    pos++;
                    int start = readShort(startHigh, startLow);
                    byte lengthHigh = header[pos];
                    pos++;
                    int length = readShort(lengthHigh, header[pos]);
                    return Image.createImage(spriteData, start, length);
                }
        }
    }

    void loadFrameImage() {
        if (frameImage == null) {
            // Loaded with keepPanels set, because the callers are drawing into panel images at the
            // time.
            ensureMemory(25000L, true);
            frameImage = loadImage(3);
        }
    }

    void loadIconSheet() {
        if (iconSheet == null) {
            ensureMemory(25000L, true);
            iconSheet = loadImage(4);
        }
    }

    /**
     * Restores the unlocked level, the sound, vibration and light switches, and levelNumber from
     * stored settings.
     */
    private final void loadSettings() {
        ensureMemory(20000L);
        storage = new SaveData();
        storage.load();
        maxLevel = storage.maxLevel;
        soundEnabled = storage.soundEnabled;
        vibroEnabled = storage.vibroEnabled;
        lightEnabled = storage.lightEnabled;
        levelNumber = storage.levelNumber;
        storage = null;
        System.gc();
    }

    final void loadSavedGame() {
        freeImages();
        storage = new SaveData(this);
        storage.copyToState();
        // A stored game is used only when it belongs to this level and its marker byte is set.
        // Otherwise only the survivor types from the previous level are applied to the squad, so
        // fallen members stay at type 0.
        if (saveBuffer[9] == levelNumber && saveBuffer[8] != 0) {
            // Offsets mirror saveGame: 16 units of 19 bytes from offset 16, then 4 x 10 equipment
            // bytes, 9 kill counts and the turn number, so the packed map starts at 370.
            int pos = 16;
            for (int unit = 0; unit < savedUnitCount; unit++) {
                for (int field = 0; field < 19; field++) {
                    units[field][unit] = saveBuffer[pos];
                    pos++;
                }
            }
            for (int unit = 0; unit < squadSize; unit++) {
                for (int field = 0; field < 10; field++) {
                    equipment[field][unit] = saveBuffer[pos];
                    pos++;
                }
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    killCounts[j][i] = saveBuffer[pos];
                    pos++;
                }
            }
            turnNumber = saveBuffer[pos];
            pos++;
            int remaining = saveBuffer.length - pos;
            byte[] packed = new byte[remaining + 2];
            for (int i = 0; i < remaining; i++) {
                packed[i] = saveBuffer[pos];
                pos++;
            }
            byte[] cells = storage.decompressRle(packed);
            int index = 0;
            for (int row = 0; row <= mapMaxY; row++) {
                int col = 0;
                // Each cell byte is object + 25, with 0 meaning unchanged. A negative restored
                // value is copied to the overlay as well, so 7 restores object -18 with overlay
                // -18.
                for (; col <= mapMaxX && index < cells.length; index++, col++) {
                    byte value = cells[index];
                    if (value > 0) {
                        objectGrid[col][row] = (byte) (value - 25);
                        int overlay = 0;
                        if (value - 25 < 0) {
                            overlay = value - 25;
                        }
                        overlayGrid[col][row] = (byte) overlay;
                    }
                }
            }
            storage = null;
            return;
        }
        for (int i = 0; i < squadSize; i++) {
            units[0][i] = SaveData.survivors[i];
        }
        storage = null;
    }

    /**
     * Builds the status panel: a title, then one row per squad member 23 pixels apart with a
     * portrait and health percent, or a red cross and a fixed glyph string for a fallen member.
     * Each member is made current in turn, so the current unit changes.
     */
    void drawStatus() {
        int width = statusImage.getWidth();
        int height = statusImage.getHeight();
        loadIconSheet();
        statusGraphics.setColor(0, 0, 0);
        statusGraphics.fillRect(0, 0, width, height);
        statusGraphics.setColor(255, 255, 0);
        statusGraphics.drawString("LASER SQUADRON", 27, height - 17, 20);
        statusGraphics.drawLine(0, 2, width, 2);
        statusGraphics.drawLine(0, 10, width, 10);
        statusGraphics.drawLine(0, height - 18, width, height - 18);
        statusGraphics.drawLine(0, height - 3, width, height - 3);
        statusGraphics.setClip(57, 1, 11, 11);
        statusGraphics.drawImage(iconSheet, 4, -54, 20);
        int gap = 0;
        for (int i = 0; i < squadSize; i++) {
            statusGraphics.setClip(6, 17 + i * 18 + gap, 20, 20);
            statusGraphics.drawImage(iconSheet, 7 - i * 18, -18 + i * 18 + gap, 20);
            statusGraphics.setColor(255, 255, 255);
            statusGraphics.drawRect(6, 17 + i * 18 + gap, 19, 19);
            gap += 5;
            String text;
            if (units[0][i] <= 0) {
                drawCross(14, 35 + i * 23);
                text = "[\\][";
            } else {
                unitIndex = i;
                selectUnit(unitIndex);
                infoHealth = (byte) health;
                loadTypeStats();
                infoMaxHealth = (byte) health;
                // Health 15 of 20 gives 75%; the text is centred on x 65 at 6 pixels per glyph.
                text = new StringBuffer().append(formatNumber(infoHealth * 100 / infoMaxHealth)).append("%").toString();
            }
            drawText(statusGraphics, text, 65 - 6 * text.length() / 2, 24 + i * 23);
        }
    }

    /**
     * Red diagonal strip with black edges, rising to the right from x,y.
     */
    void drawCross(int x, int y) {
        statusGraphics.setColor(255, 0, 0);
        statusGraphics.drawLine(x + 1, y, x + 10, y - 9);
        statusGraphics.drawLine(x + 2, y, x + 10, y - 8);
        statusGraphics.drawLine(x + 3, y, x + 10, y - 7);
        statusGraphics.drawLine(x + 4, y, x + 10, y - 6);
        statusGraphics.setColor(0, 0, 0);
        statusGraphics.drawLine(x + 0, y, x + 10, y - 10);
        statusGraphics.drawLine(x + 5, y, x + 10, y - 5);
    }

    // First pass draws the frame, second pass the icons and values
    void drawInfoPanel() {
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) {
                loadFrameImage();
            }
            if (pass == 1) {
                loadIconSheet();
            }
            infoGraphics.setColor(1, 187, 221);
            infoGraphics.setClip(0, 0, 75, 20);
            if (pass == 0) {
                infoGraphics.drawImage(frameImage, -26, 0, 20);
            }
            if (statsTab) {
                infoGraphics.setClip(0, 20, 75, 20);
                if (pass == 0) {
                    infoGraphics.drawImage(frameImage, -26, 20, 0);
                }
                infoGraphics.setClip(5, 4, 13, 13);
                if (pass == 1) {
                    infoGraphics.drawImage(iconSheet, -47, -50, 20);
                    drawText(infoGraphics, formatNumber(infoHealth * 100 / infoMaxHealth), 23, 8);
                    drawBar(infoGraphics, infoHealth, infoMaxHealth, 40, 8);
                }
                infoGraphics.setClip(5, 24, 13, 13);
                if (pass == 1) {
                    infoGraphics.drawImage(iconSheet, -60, -30, 20);
                    drawText(infoGraphics, formatNumber(infoMoves * 100 / infoMaxMoves), 23, 28);
                    drawBar(infoGraphics, infoMoves, infoMaxMoves, 40, 28);
                }
            }
            if (armorTab & pass == 1) {
                infoGraphics.setClip(5, 4, 13, 13);
                infoGraphics.fillRect(5, 4, 13, 13);
                if (hasArmor) {
                    drawText(infoGraphics, formatNumber(infoArmor), 23, 8);
                    drawBar(infoGraphics, infoArmor, 100, 40, 8);
                }
            }
            if (weaponsTab) {
                infoGraphics.setClip(18, 4, 53, 13);
                infoGraphics.fillRect(17, 4, 67, 15);
                if (pass == 1) {
                    for (int i = 0; i < 3; i++) {
                        infoGraphics.setClip(25 + i * 17, 4, 13, 13);
                        infoGraphics.drawImage(iconSheet, 25 + i * 4, -50, 20);
                    }
                }
                int rows = 2;
                for (int row = 0; row < rows; row++) {
                    infoGraphics.setClip(0, 20 + row * 26, 75, 27);
                    if (pass == 0) {
                        infoGraphics.drawImage(frameImage, -26, 0 + row * 26, 20);
                    }
                    infoGraphics.setClip(5, 25 + row * 26, 18, 18);
                    int slot;
                    // Wraps row + menuRow into 0..3, so the two visible rows scroll through the
                    // four slots.
                    for (slot = row + menuRow; slot > 3; slot -= 4) {}
                    int shiftY = 0;
                    int shiftIcon = 0;
                    // Icon numbers above 4 come from the second row of the icon sheet, shifted
                    // back by four cells.
                    if (slotIcons[slot] > 4) {
                        shiftY = 18;
                        shiftIcon = 4;
                    }
                    if (pass == 1) {
                        infoGraphics.drawImage(iconSheet, 23 - (slotIcons[slot] - shiftIcon) * 18, 25 - shiftY + row * 26, 20);
                        for (int stat = 0; stat < 3; stat++) {
                            drawText(infoGraphics, formatNumber(slotStats[stat][slot]), 26 + 17 * stat, 31 + row * 26);
                        }
                    }
                }
                if (menuPage == 1) {
                    infoGraphics.setColor(255, 0, 0);
                    infoGraphics.setClip(5, 25, 18, 18);
                    infoGraphics.drawRect(5, 25, 17, 17);
                    infoGraphics.setClip(1, 30, 4, 7);
                    infoGraphics.fillRect(0, 0, 128, 128);
                }
            }
        }
    }

    /**
     * Frees memory first, then creates the requested panel image and draws into it; nothing is
     * built after game over.
     */
    final void createPanel(int panel) {
        if (gameOver) {
            return;
        }
        freeImages();
        switch (panel) {
            case 0:
                sidePanelImage = Image.createImage(26, 71);
                sidePanelGraphics = sidePanelImage.getGraphics();
                drawSidePanel();
                break;
            case 1:
                bannerImage = Image.createImage(103, 17);
                bannerGraphics = bannerImage.getGraphics();
                drawBanner();
                break;
            case 2:
                {
                    int height = 73;
                    // The info panel shrinks to its first 47 rows on short screens or when less
                    // than 25000 bytes are free.
                    if (screenHeight < 126 || runtime.freeMemory() < 25000L) {
                        height = 47;
                    }
                    infoImage = Image.createImage(75, height);
                    infoGraphics = infoImage.getGraphics();
                    drawInfoPanel();
                    break;
                }
            case 3:
                {
                    int width = 128;
                    if (screenWidth < width) {
                        width = screenWidth;
                    }
                    statusImage = Image.createImage(width, 128);
                    statusGraphics = statusImage.getGraphics();
                    drawStatus();
                    break;
                }
            case 4:
                {
                    int height = 49;
                    if (compactCard) {
                        height = 22;
                    }
                    unitCardImage = Image.createImage(22, height);
                    unitCardGraphics = unitCardImage.getGraphics();
                    drawUnitCard();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * The compact card, set by reveal, shows icon 4 instead of the unit's portrait; the weapon
     * icon and rounds follow below.
     */
    void drawUnitCard() {
        byte icon = unitIcon;
        if (compactCard) {
            icon = 4;
        }
        unitCardGraphics.fillRect(0, 0, 22, 49);
        unitCardGraphics.setColor(1, 205, 205);
        unitCardGraphics.drawRect(1, 1, 19, 19);
        unitCardGraphics.drawRect(1, 28, 19, 19);
        unitCardGraphics.drawRect(1, 20, 19, 8);
        loadIconSheet();
        unitCardGraphics.setClip(2, 2, 18, 18);
        unitCardGraphics.drawImage(iconSheet, 2 - icon * 18, -34, 20);
        unitCardGraphics.setClip(2, 29, 18, 18);
        unitCardGraphics.drawImage(iconSheet, 20 - weaponIcon * 18, 29, 20);
        drawText(unitCardGraphics, new StringBuffer().append("&").append(formatNumber(infoAmmo)).toString(), 2, 22);
    }

    /**
     * loadSettings runs before loadLevel because it restores levelNumber, which selects the level
     * data.
     */
    private final void initGame() {
        viewCols = viewWidth;
        viewRows = viewHeight;
        loadSettings();
        idle();
        loadLevel();
        try {
            backImage = Image.createImage(screenWidth, screenHeight);
            backGraphics = backImage.getGraphics();
            busyImage = loadImage(5);
            loading = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewCols = viewWidth;
        viewRows = viewHeight;
    }

    /**
     * Moves a panel by delta pixels per step, waiting delay ms between steps: 0 moves the side
     * panel left, 1 the banner right, and 2 the info panel and 3 the status panel down. On the
     * last step, panels 0 and 1 are also drawn into the back buffer so later flushes keep them. A
     * single step only queues, and the caller's repaint shows it.
     */
    void slidePanel(int steps, int delta, int delay, int panel) {
        for (byte step = 0; step < steps; step++) {
            try {
                Thread.sleep(delay);
                queueClip(0, 0, screenWidth, screenHeight);
                backGraphics.setClip(0, 0, screenWidth, screenHeight);
            } catch (Exception e) {}
            switch (panel) {
                case 0:
                    sidePanelX -= delta;
                    queueImage(96, sidePanelX, 0, 20);
                    if (step == steps - 1) {
                        drawImageNow(96, sidePanelX, 0, 20);
                    }
                    break;
                case 1:
                    bannerX += delta;
                    queueImage(97, bannerX, 0, 20);
                    if (step == steps - 1) {
                        drawImageNow(97, bannerX, 0, 20);
                    }
                    break;
                case 2:
                    infoY += delta;
                    if (statsTab) {
                        queueClip(13 - panelShift, infoY, 75, 40);
                    }
                    if (armorTab) {
                        queueClip(13 - panelShift, infoY, 75, 20);
                    }
                    queueImage(98, 13 - panelShift, infoY, 20);
                    break;
                case 3:
                    statusY += delta;
                    queueImage(99, 0, statusY, 20);
                    break;
                default:
                    break;
            }
            if (steps > 1) {
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * Portrait, weapon, a red empty box with 0 when out of rounds, and an armour icon when armour
     * is worn.
     */
    void drawSidePanel() {
        loadFrameImage();
        sidePanelGraphics.drawImage(frameImage, 0, 0, 20);
        loadIconSheet();
        sidePanelGraphics.setClip(5, 5, 18, 18);
        sidePanelGraphics.drawImage(iconSheet, 5 - unitIcon * 18, -31, 20);
        sidePanelGraphics.setClip(5, 27, 18, 18);
        sidePanelGraphics.drawImage(iconSheet, 23 - weaponIcon * 18, 27, 20);
        if (infoAmmo <= 0) {
            sidePanelGraphics.setColor(255, 0, 0);
            sidePanelGraphics.drawRect(5, 27, 17, 17);
            drawText(sidePanelGraphics, "0", 12, 34);
        }
        if (hasArmor) {
            sidePanelGraphics.setClip(5, 49, 18, 18);
            sidePanelGraphics.drawImage(iconSheet, -67, 31, 20);
        }
    }

    /**
     * Border pieces every 8 pixels, end caps, then unitName centred in 93 pixels at 6 pixels per
     * glyph. unitName has to be set first, as handleKey does when opening the info panel.
     */
    void drawBanner() {
        loadFrameImage();
        bannerGraphics.fillRect(14, 5, 74, 7);
        int x = 0;
        for (int i = 0; i < 10; i++) {
            bannerGraphics.setClip(14 + x, 0, 9, 6);
            bannerGraphics.drawImage(frameImage, -31 + x, -47, 20);
            bannerGraphics.setClip(14 + x, 11, 9, 6);
            bannerGraphics.drawImage(frameImage, -31 + x, -36, 20);
            x += 8;
        }
        bannerGraphics.setClip(1, 0, 15, 17);
        bannerGraphics.drawImage(frameImage, -25, -47, 20);
        bannerGraphics.setClip(88, 0, 15, 17);
        bannerGraphics.drawImage(frameImage, 45, -47, 20);
        int margin = (93 - 6 * unitName.length()) / 2;
        drawText(bannerGraphics, unitName, 6 + margin, 6);
    }

    /**
     * Reads everything for levelNumber: view size, map size, frame tables, grids, units, type and
     * weapon tables and equipment. It then applies a save and centres the view on the first live
     * squad member.
     */
    private final void loadLevel() {
        if (screenWidth < 128) {
            panelShift = 14;
        }
        if (screenWidth < 99) {
            panelShift = 16;
        }
        bannerX = -101 - panelShift;
        fullCols = screenWidth / 16;
        fullRows = screenHeight / 16;
        viewWidth = fullCols;
        viewHeight = fullRows;
        // viewWidth rounds up to cover a partial column, and fullCols counts that column too when
        // at most 2 pixels are cut off. Width 143 gives 8 full columns, and 9 * 16 - 2 = 142 <=
        // 143, so fullCols becomes 9.
        if (viewWidth * 16 < screenWidth) {
            viewWidth++;
        }
        if (viewHeight * 16 < screenHeight) {
            viewHeight++;
        }
        if (viewWidth > fullCols && viewWidth * 16 - 2 <= screenWidth) {
            fullCols = viewWidth;
        }
        if (viewHeight > fullRows && viewHeight * 16 - 2 <= screenHeight) {
            fullRows = viewHeight;
        }
        levelFile = new StringBuffer().append("lv").append(levelNumber).append(".png").toString();
        switch (levelNumber) {
            case 1:
                mapMaxX = 31;
                mapMaxY = 27;
                break;
            case 2:
                mapMaxX = 31;
                mapMaxY = 29;
                break;
            case 3:
                mapMaxX = 33;
                mapMaxY = 29;
                break;
            default:
                break;
        }
        objectGrid = new byte[mapMaxX + 2][mapMaxY + 2];
        overlayGrid = new byte[mapMaxX + 2][mapMaxY + 2];
        terrainGrid = new byte[mapMaxX + 2][mapMaxY + 2];
        loadResource("mgc.png");
        int effectPos = 0;
        for (int frame = 0; frame < effectFrameCount; frame++) {
            for (int field = 0; field < 6; field++) {
                effectFrames[field][frame] = loadBuffer[effectPos];
                effectPos++;
            }
        }
        loadLevelPart(1);
        int tilePos = 0;
        for (int frame = 0; frame < tileFrameCount; frame++) {
            for (int field = 0; field < 6; field++) {
                tileFrames[field][frame] = loadBuffer[tilePos];
                tilePos++;
            }
        }
        baseTile = 0;
        loadLevelPart(0);
        int terrainPos = 0;
        for (int row = 0; row <= mapMaxY; row++) {
            for (int col = 0; col <= mapMaxX; col++) {
                terrainGrid[col][row] = loadBuffer[terrainPos];
                terrainPos++;
            }
        }
        loadLevelPart(2);
        int objectPos = 0;
        for (int row = 0; row <= mapMaxY; row++) {
            for (int col = 0; col <= mapMaxX; col++) {
                objectGrid[col][row] = loadBuffer[objectPos];
                objectPos++;
            }
        }
        loadLevelPart(3);
        int overlayPos = 0;
        for (int row = 0; row <= mapMaxY; row++) {
            for (int col = 0; col <= mapMaxX; col++) {
                overlayGrid[col][row] = loadBuffer[overlayPos];
                overlayPos++;
            }
        }
        units = new int[27][unitCapacity + 2];
        loadLevelPart(4);
        int unitPos = 0;
        // Units take 18 fields each until the buffer ends; fields from 18 on start at 0.
        for (int unit = 0; unit < unitCapacity; unit++) {
            for (int field = 0; field < 18; field++) {
                units[field][unit] = loadBuffer[unitPos];
                unitPos++;
                if (unitPos >= bufferSize) {
                    break;
                }
            }
            if (unitPos >= bufferSize) {
                break;
            }
        }
        loadResource("tp.png");
        int typePos = 0;
        for (int type = 0; type < unitTypeCount; type++) {
            for (int field = 0; field < 11; field++) {
                unitTypes[field][type] = loadBuffer[typePos];
                typePos++;
                if (typePos >= bufferSize) {
                    break;
                }
            }
            if (typePos >= bufferSize) {
                break;
            }
        }
        loadResource("wt.png");
        int weaponPos = 0;
        for (int weapon = 0; weapon < 8; weapon++) {
            for (int field = 0; field < 8; field++) {
                weapons[field][weapon] = loadBuffer[weaponPos];
                weaponPos++;
            }
        }
        loadLevelPart(5);
        int equipPos = 0;
        for (int unit = 0; unit < squadSize; unit++) {
            for (int field = 0; field < 10; field++) {
                equipment[field][unit] = loadBuffer[equipPos];
                equipPos++;
            }
        }
        // A squad unit without a valid active slot has each weapon slot equipped in turn, and the
        // last one stays active. Then its moves are reduced by carried weight and filled up.
        for (int unit = 0; unit < squadSize; unit++) {
            if (units[0][unit] > 0 & units[8][unit] == 1) {
                unitIndex = unit;
                selectUnit(unitIndex);
                if (equipment[5][unitIndex] < 1 || equipment[5][unitIndex] > 4) {
                    for (int slot = 1; slot <= 4; slot++) {
                        int item = equipment[slot][unitIndex] - 1;
                        if (item >= 0 & item / 2 * 2 == item) {
                            equipSlot(unitIndex, slot);
                        }
                    }
                }
                applyEquipmentLoad(unitIndex);
                selectUnit(unitIndex);
                movesLeft = maxMoves;
                storeUnit(unitIndex);
            }
        }
        loadSavedGame();
        int first;
        for (first = 0; first < squadSize && units[0][first] <= 0; first++) {}
        cursorCol = units[1][first];
        cursorRow = units[2][first];
        viewCol = cursorCol - fullCols / 2;
        viewRow = cursorRow - fullRows / 2;
        if (viewCol < 0) {
            viewCol = 0;
        }
        if (viewRow < 0) {
            viewRow = 0;
        }
        // Clamps to the map edge: with mapMaxX 31 and viewWidth 8, viewCol is at most 23.
        if (viewCol + viewWidth >= mapMaxX) {
            viewCol = mapMaxX - viewWidth;
        }
        if (viewRow + viewHeight >= mapMaxY) {
            viewRow = mapMaxY - viewHeight;
        }
    }

    /**
     * Loads the per-unit fields the logic works on into the current-unit fields. storeCurrent
     * writes back the same set, leaving size, field 17 and the seen flag alone.
     */
    final void selectUnit(int unit) {
        this.unitIndex = unit;
        unitType = units[0][unit];
        posCol = units[1][unit];
        posRow = units[2][unit];
        goalCol = units[3][unit];
        goalRow = units[4][unit];
        movesLeft = units[5][unit];
        side = units[8][unit];
        facing = units[9][unit];
        targetRef = units[10][unit];
        maxMoves = units[11][unit];
        health = units[12][unit];
        shotCost = units[13][unit];
        range = units[14][unit];
        damage = units[15][unit];
        accuracy = units[16][unit];
        blocked = units[19][unit];
    }

    /**
     * True for a live enemy with no committed target that stands on its goal.
     */
    final boolean isIdle(int unit) {
        boolean result = false;
        if ((unit >= 0 & unit < unitCapacity) && (units[0][unit] > 0 & units[8][unit] == 2)
                && (units[10][unit] == -1 || units[10][unit] >= 96) && units[1][unit] == units[3][unit] && units[2][unit] == units[4][unit]) {
            result = true;
        }
        return result;
    }

    /**
     * Drops the panel images and puts the panels back at their hidden starting positions, so the
     * next slidePanel brings them in from the edge again.
     */
    final void resetPanels() {
        sidePanelImage = null;
        sidePanelGraphics = null;
        bannerImage = null;
        bannerGraphics = null;
        infoImage = null;
        infoGraphics = null;
        statusImage = null;
        statusGraphics = null;
        unitCardImage = null;
        unitCardGraphics = null;
        iconSheet = null;
        frameImage = null;
        sidePanelX = screenWidth + 2;
        bannerX = -101 - panelShift;
        infoY = 16;
        statusY = -128;
        statsTab = false;
        weaponsTab = false;
        armorTab = false;
    }

    // One step of an integer line walk; lineStep == 0 starts a new line
    final void stepLine(int fromX, int fromY, int toX, int toY) {
        if (lineStep == 0) {
            lineDeltaX = Math.abs(toX - fromX);
            lineDeltaY = Math.abs(toY - fromY);
            this.lineX = fromX;
            this.lineY = fromY;
        }
        int dirX = 0;
        int dirY = 0;
        if (toX == this.lineX) {
            dirX = 0;
        }
        if (toX > this.lineX) {
            dirX = 1;
        }
        if (toX < this.lineX) {
            dirX = -1;
        }
        if (toY == this.lineY) {
            dirY = 0;
        }
        if (toY > this.lineY) {
            dirY = 1;
        }
        if (toY < this.lineY) {
            dirY = -1;
        }
        // The first call only sets up and returns the start point, so callers see the origin
        // before any movement.
        if (lineStep == 0) {
            if (lineDeltaX >= lineDeltaY) {
                lineError = lineDeltaX;
            } else {
                lineError = lineDeltaY;
            }
        }
        if (lineStep != 0) {
            // On lines where x changes at least as much as y, x advances on each step and y
            // advances when the running error falls below the smaller delta; the other branch
            // mirrors this with the axes swapped.
            if (lineDeltaX >= lineDeltaY) {
                int balance = lineError - lineDeltaY;
                if (balance == 0) {
                    this.lineX += dirX;
                    this.lineY += dirY;
                    lineError = lineDeltaX;
                }
                if (balance > 0) {
                    this.lineX += dirX;
                    lineError -= lineDeltaY;
                    if (lineError < lineDeltaY & this.lineY != toY) {
                        this.lineY += dirY;
                        lineError += lineDeltaX;
                    }
                }
                if (balance < 0) {
                    this.lineY += dirY;
                    lineError += lineDeltaX;
                    if (lineError > lineDeltaY & this.lineX != toX) {
                        this.lineX += dirX;
                        lineError -= lineDeltaY;
                    }
                }
            } else {
                int balance = lineError - lineDeltaX;
                if (balance == 0) {
                    this.lineY += dirY;
                    this.lineX += dirX;
                    lineError = lineDeltaY;
                }
                if (balance > 0) {
                    this.lineY += dirY;
                    lineError -= lineDeltaX;
                    if (lineError < lineDeltaX & this.lineX != toX) {
                        this.lineX += dirX;
                        lineError += lineDeltaY;
                    }
                }
                if (balance < 0) {
                    this.lineX += dirX;
                    lineError += lineDeltaY;
                    if (lineError > lineDeltaX & this.lineY != toY) {
                        this.lineY += dirY;
                        lineError -= lineDeltaX;
                    }
                }
            }
        }
        // The new point is published in linePosX and linePosY, and callers compare it with the end
        // point to know when to stop.
        linePosX = this.lineX;
        linePosY = this.lineY;
        lineStep++;
    }

    /**
     * 0 left, 1 right, 2 up, 3 down, 4 up-left, 5 up-right, 6 down-left, 7 down-right, with rows
     * growing downward; equal points give 0.
     */
    private final byte directionTo(int fromCol, int fromRow, int toCol, int toRow) {
        int direction = 0;
        if (fromRow == toRow && fromCol < toCol) {
            direction = 1;
        }
        if (fromRow == toRow && fromCol > toCol) {
            direction = 0;
        }
        if (fromCol == toCol && fromRow < toRow) {
            direction = 3;
        }
        if (fromCol == toCol && fromRow > toRow) {
            direction = 2;
        }
        if (fromCol > toCol && fromRow > toRow) {
            direction = 4;
        }
        if (fromCol < toCol && fromRow > toRow) {
            direction = 5;
        }
        if (fromCol > toCol && fromRow < toRow) {
            direction = 6;
        }
        if (fromCol < toCol && fromRow < toRow) {
            direction = 7;
        }
        return (byte) direction;
    }

    /**
     * Slides the current unit one tile over 16 one-pixel steps in view-relative coordinates. Only
     * every second step is painted, refreshing the view before drawing the sprite. Returns the
     * direction, which the caller uses as the unit's facing.
     */
    private final int animateMove(int fromCol, int fromRow, int toCol, int toRow) {
        if (showUnitCard) {
            showUnitCard = false;
            compactCard = false;
            unitCardImage = null;
            refreshView();
        }
        if (needsUnitRedraw) {
            redrawUnit(unitIndex);
            needsUnitRedraw = false;
        }
        moving = 1;
        int cols = 1;
        int rows = 1;
        int colOffset = cols - 1;
        int rowOffset = rows - 1;
        int width = cols * 16;
        int height = rows * 16;
        int leftPad = colOffset * 16;
        int topPad = rowOffset * 16;
        byte direction = directionTo(fromCol, fromRow, toCol, toRow);
        int x = fromCol * 16;
        int y = fromRow * 16;
        animating = true;
        for (int frame = 0; frame < 16; frame++) {
            if (this.drawFrame) {
                refreshView();
            }
            switch (direction) {
                case 0:
                    x--;
                    drawMovingUnit(x - leftPad, y - topPad, width, height, direction);
                    break;
                case 1:
                    x++;
                    drawMovingUnit(x - leftPad, y - topPad, width, height, direction);
                    break;
                case 2:
                    y--;
                    drawMovingUnit(x - leftPad, y - topPad, width, height, direction);
                    break;
                case 3:
                    y++;
                    drawMovingUnit(x - leftPad, y - topPad, width, height, direction);
                    break;
                case 4:
                    x--;
                    y--;
                    drawMovingUnit(x - leftPad, y - topPad, width, height, direction);
                    break;
                case 5:
                    x++;
                    y--;
                    drawMovingUnit(x - leftPad, y - topPad, width, height, direction);
                    break;
                case 6:
                    x--;
                    y++;
                    drawMovingUnit(x - leftPad, y - topPad, width, height, direction);
                    break;
                case 7:
                    x++;
                    y++;
                    drawMovingUnit(x - leftPad, y - topPad, width, height, direction);
                    break;
                default:
                    break;
            }
            if (this.drawFrame) {
                drawCursor(false);
                repaint();
                serviceRepaints();
                this.drawFrame = false;
            } else {
                this.drawFrame = true;
            }
        }
        this.drawFrame = true;
        refreshView();
        drawMovingUnit(x - leftPad, y - topPad, width, height, direction);
        moving = 0;
        return direction;
    }

    // Carried weight reduces the unit's moves
    private final void applyEquipmentLoad(int unit) {
        this.unitIndex = unit;
        selectUnit(this.unitIndex);
        loadTypeStats();
        int baseMoves = this.maxMoves;
        int load = equipmentWeight(unit);
        selectUnit(this.unitIndex);
        // Example: 20 base moves, a load base of 100 and a weight of 25 give 20 * 75 / 100 = 15.
        this.maxMoves = baseMoves * (armorBase - load) / armorBase;
        storeUnit(this.unitIndex);
    }

    /**
     * Moves the current unit toward toCol,toRow, spending 5 moves per path entry and 2 more for a
     * diagonal step. It stops before an occupied cell, when moves run out, or at the first cell
     * from which the target can be hit. With previewPath set, it only marks cells.
     */
    private final void moveAlongPath(int fromCol, int fromRow, int toCol, int toRow) {
        // Tile flags are updated with mark set, except for enemy moves on level 1.
        if (side == 1 || levelNumber > 1) {
            updatePathMap(true);
        }
        this.pathGoalX = toCol;
        this.pathGoalY = toRow;
        pathLength = 0;
        pathIndex = 0;
        this.linePosX = -1;
        this.linePosY = -1;
        lineStep = 0;
        if (fromCol == this.pathGoalX & fromRow == this.pathGoalY) {
            this.linePosX = this.pathGoalX;
            this.linePosY = this.pathGoalY;
            blocked = 0;
            return;
        }
        // Already able to hit the target: the unit stays where it is.
        if (canAttackTarget()) {
            this.linePosX = fromCol;
            this.linePosY = fromRow;
            blocked = 0;
            return;
        }
        // The start cell is emptied so the unit is not counted as its own obstacle; callers put it
        // back with placeCurrent.
        clearCell(fromCol, fromRow);
        goalOccupant = objectGrid[this.pathGoalX][this.pathGoalY];
        this.linePosX = fromCol;
        this.linePosY = fromRow;
        lineStep = 0;
        // The first candidate is a straight line, capped at maxPathLength entries.
        while (this.linePosX != this.pathGoalX || this.linePosY != this.pathGoalY) {
            stepLine(fromCol, fromRow, this.pathGoalX, this.pathGoalY);
            pathCols[pathLength] = (byte) this.linePosX;
            pathRows[pathLength] = (byte) this.linePosY;
            pathLength++;
            if (pathLength >= maxPathLength) {
                break;
            }
        }
        // Keep the straight line only if it is clear up to the goal or a firing position
        int straight = 1;
        int step = 0;
        while (step < pathLength) {
            byte col = pathCols[step];
            byte row = pathRows[step];
            if (col < 0 || col > mapMaxX || row < 0 || row > mapMaxY) {
                straight = 0;
                break;
            }
            if (isFree(col, row)) {
                step++;
                continue;
            }
            byte object = objectGrid[col][row];
            if (canAttackFrom(col, row)) {
                straight = 1;
            } else {
                // An enemy that was blocked last time, or any enemy with a 7 in 100 chance, makes
                // the object in its way its target through spawnObject.
                if (object >= 64 & object != 112 & object != 114 & side == 2
                        & !(randomPercent() >= 7 && blocked <= 0)) {
                    targetRef = spawnObject(col, row);
                    units[10][unitIndex] = targetRef;
                }
                // step goes back one entry, so the goal test below looks at the blocking cell;
                // running into the goal still keeps the straight line.
                step--;
                straight = 0;
            }
            break;
        }
        if (isGoal(pathCols[step + 1], pathRows[step + 1])) {
            straight = 1;
        }
        if (pathLength + 3 >= maxPathLength) {
            straight = 0;
        }
        if (straight == 0) {
            findPath();
        }
        // Checks the chosen path. It is reachable when a firing position or the goal comes before
        // the first occupied cell; otherwise the unit is marked blocked and only the first entry
        // is walked.
        int reachable = 1;
        int index;
        for (index = 0; index < pathLength; index++) {
            if (pathCols[index] < 0 || pathCols[index] > mapMaxX || pathRows[index] < 0 || pathRows[index] > mapMaxY) {
                reachable = 0;
                break;
            }
            if (!isFree(pathCols[index], pathRows[index])) {
                index--;
                reachable = 0;
                break;
            }
            if (canAttackFrom(pathCols[index], pathRows[index])) {
                reachable = 1;
                break;
            }
        }
        if (isGoal(pathCols[index + 1], pathRows[index + 1])) {
            reachable = 1;
        }
        if (pathLength + 3 >= maxPathLength) {
            reachable = 0;
        }
        blocked = 0;
        if (reachable == 0) {
            blocked = 1;
            pathLength = 1;
        }
        // blocked is stored so the obstacle rule above and selectUnit see it on the next move.
        units[19][unitIndex] = blocked;
        this.needsUnitRedraw = true;
        int s = 0;
        while (s < pathLength) {
            // An occupied cell ends the walk on the previous entry. If the occupied cell is the
            // goal, the goal becomes the unit's position.
            if (!isFree(pathCols[s], pathRows[s])) {
                if (isGoal(pathCols[s], pathRows[s]) & !previewPath) {
                    goalCol = posCol;
                    goalRow = posRow;
                }
                if (!previewPath && s > 0) {
                    posCol = pathCols[s - 1];
                    posRow = pathRows[s - 1];
                }
                break;
            }
            if (!previewPath) {
                posCol = pathCols[s];
                posRow = pathRows[s];
            }
            if (previewPath) {
                objectGrid[pathCols[s]][pathRows[s]] = -10;
                pathMarked = true;
            }
            if (s > 0) {
                // View-relative ends of this step. The move is animated when either end is inside
                // the view; otherwise only the facing changes.
                int prevX = pathCols[s - 1] - viewCol;
                int prevY = pathRows[s - 1] - viewRow;
                int nextX = pathCols[s] - viewCol;
                int nextY = pathRows[s] - viewRow;
                if (!previewPath) {
                    byte col = pathCols[s];
                    byte row = pathRows[s];
                    byte terrain = terrainGrid[col][row];
                    if (terrain == 111 || terrain == 113) {
                        redrawArea(col, row, 1, 1);
                    }
                    if (!(prevX >= 0 & prevX < viewWidth & prevY >= 0 & prevY < viewHeight)
                            && !(nextX >= 0 & nextX < viewWidth & nextY >= 0 & nextY < viewHeight)) {
                        facing = directionTo(prevX, prevY, nextX, nextY);
                    } else {
                        facing = animateMove(prevX, prevY, nextX, nextY);
                    }
                }
            }
            if (!previewPath) {
                // Each entry costs 5 moves, and an entry diagonal to the previous one costs 2
                // more, so four entries with one diagonal cost 22.
                movesLeft -= 5;
                if (s > 0 && (pathCols[s - 1] != pathCols[s] & pathRows[s - 1] != pathRows[s])) {
                    movesLeft -= 2;
                }
            }
            // Running out of moves ends the walk, except for a squad unit under forceMove, whose
            // remaining path is only marked as a preview.
            if (!canAttackFrom(pathCols[s], pathRows[s])) {
                if (!previewPath && movesLeft <= 0) {
                    if (!(side == 1 & forceMove)) {
                        break;
                    }
                    previewPath = true;
                }
                s++;
                continue;
            }
            // At a firing position the unit holds there by making its cell the goal, unless the
            // target is a +96 reference, which keeps the old goal.
            if (targetRef < 96 & !previewPath) {
                goalCol = posCol;
                goalRow = posRow;
            }
            break;
        }
        // Tile flags are updated again, this time with mark false, once the walk is over.
        updatePathMap(false);
    }

    /**
     * Replays the queue. Op 0 sets the clip for the commands after it, negative ops are drawing
     * primitives, and positive ids are images, some handled here and the rest by drawResource. The
     * busy icon, game-over icon and info pointer are drawn afterwards, outside the queue.
     */
    public final void paint(Graphics graphics) {
        if (paintDisabled) {
            return;
        }
        if (loading) {
            return;
        }
        if (commandCount > maxCommands) {
            maxCommands = commandCount;
        }
        commandIndex = 0;
        while (commandCount > commandIndex) {
            cmdOp = drawCommands[0][commandIndex];
            imgX = drawCommands[1][commandIndex];
            imgY = drawCommands[2][commandIndex];
            imgAnchor = drawCommands[3][commandIndex];
            cmdX = imgX;
            cmdY = imgY;
            cmdW = imgAnchor;
            cmdH = drawCommands[4][commandIndex];
            if (cmdOp == 0) {
                // A clip whose origin lies past visibleWidth or visibleHeight turns off drawing
                // until the next clip.
                clipVisible = !(clipRight < 0 || cmdX > visibleWidth || clipBottom < 0 || cmdY > visibleHeight);
                clipX = cmdX;
                clipY = cmdY;
                clipW = cmdW;
                clipH = cmdH;
            }
            graphics.setClip(clipX, clipY, clipW, clipH);
            if (clipVisible) {
                try {
                    switch (cmdOp) {
                        case -12:
                            graphics.setFont(Font.getFont(cmdX, cmdY, cmdW));
                            break;
                        case -10:
                            // The string op draws textString at textPosX and textPosY, not the
                            // queued arguments.
                            graphics.drawString(textString, textPosX, textPosY, textAlign);
                            break;
                        case -8:
                            graphics.fillRect(cmdX, cmdY, cmdW, cmdH);
                            break;
                        case -6:
                            graphics.drawLine(cmdX, cmdY, cmdW, cmdH);
                            break;
                        case -4:
                            graphics.drawRect(cmdX, cmdY, cmdW, cmdH);
                            break;
                        case -2:
                            graphics.setColor(cmdX, cmdY, cmdW);
                            break;
                        case 7:
                            {
                                if (!showUnitCard) {
                                    break;
                                }
                                if (unitCardImage == null) {
                                    createPanel(4);
                                }
                                // The card sits 2 pixels past the right edge, or at x -2 when the
                                // cursor is in the right half of the view, so it stays away from
                                // the cursor.
                                int x = screenWidth - unitCardImage.getWidth() + 2;
                                if (cursorCol >= viewCol + viewWidth / 2) {
                                    x = -2;
                                }
                                graphics.drawImage(unitCardImage, x, 0, 20);
                                break;
                            }
                        case 9:
                            drawPauseMenu(graphics, menuIndex);
                            break;
                        case 10:
                            graphics.drawImage(backImage, imgX, imgY, imgAnchor);
                            break;
                        case 99:
                            if (statusImage == null) {
                                createPanel(3);
                            }
                            graphics.drawImage(statusImage, imgX, imgY, imgAnchor);
                            break;
                        default:
                            break;
                    }
                    // Ops 7, 9, 10 and 99 also reach drawResource, which has no case for them and
                    // draws nothing.
                    if (cmdOp > 0) {
                        drawResource(graphics, cmdOp, imgX, imgY, imgAnchor);
                    }
                } catch (Exception e) {}
            }
            commandIndex++;
        }
        commandCount = 0;
        try {
            if (showBusy) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(busyImage, screenWidth - 18, 0, 20);
            }
            if (gameOver) {
                if (iconImage == null) {
                    ensureMemory(8000L);
                    iconImage = loadImage(1);
                }
                graphics.setClip(0, screenHeight - 7, 11, 7);
                graphics.drawImage(iconImage, -50, screenHeight - 7 - 18, 20);
            }
            if (infoOpen) {
                switch (menuPage) {
                    case 0:
                        loadIconSheet();
                        graphics.setClip(screenWidth - 5, 10 + menuRow * 22, 4, 7);
                        graphics.drawImage(iconSheet, screenWidth - 83, menuRow * 22 - 44, 20);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {}
    }

    // Draws text with the bitmap font, eight glyphs per row starting at ' '
    final void drawText(Graphics graphics, String text, int x, int y) {
        int advance = 6;
        int glyphW = 5;
        int glyphH = 5;
        int startY = y;
        int count = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            // Example: 'A' is glyph 33, in row 4 and column 1, so the font sheet is offset 5
            // pixels left and 20 up.
            int glyph = text.substring(i, i + 1).charAt(0) - 32;
            int left = x + i * advance;
            graphics.setClip(left, startY, glyphW, glyphH);
            int glyphRow = glyph / 8;
            drawResource(graphics, 3, left - (glyph - 8 * glyphRow) * glyphW, startY - glyphRow * glyphH, 20);
        }
    }

    // Approximate distance: diagonal steps count 7/5 of a straight step
    final int distance(int dx, int dy) {
        int longer = dx;
        int shorter = dy;
        if (dy > dx) {
            longer = dy;
            shorter = dx;
        }
        // Example: (3, 4) gives (21 + 5) / 5 = 5.
        return (shorter * 7 + (longer - shorter) * 5) / 5;
    }

    /**
     * Repaints the given tiles into the back buffer in layers: base and terrain tiles with object
     * and overlay frames, then effects, then wreck marks and path dots, then unit sprites, and
     * finally queues the area. Pending commands are painted first. redrawAll makes the closing
     * flushArea cover the whole view, and it stays set for the next flush when no tile is visible.
     */
    final void redrawArea(int startCol, int startRow, int cols, int rows) {
        redrawAll = true;
        repaint();
        serviceRepaints();
        int offscreen = 1;
        this.iterRow = startRow;
        while (this.iterRow < startRow + rows) {
            this.iterCol = startCol;
            while (this.iterCol < startCol + cols) {
                if (this.iterCol >= viewCol & this.iterCol < viewCol + viewWidth & this.iterRow >= viewRow
                        & this.iterRow < viewRow + viewHeight) {
                    offscreen = 0;
                }
                this.iterCol++;
            }
            this.iterRow++;
        }
        if (offscreen != 0) {
            return;
        }
        this.iterRow = startRow;
        while (this.iterRow < startRow + rows) {
            this.iterCol = startCol;
            while (this.iterCol < startCol + cols) {
                if (this.iterCol >= viewCol && this.iterCol < viewCol + viewWidth && this.iterRow >= viewRow && this.iterRow < viewRow + viewHeight) {
                    if (baseTile >= 0) {
                        drawTile(baseTile, this.iterCol - viewCol, this.iterRow - viewRow);
                    }
                    byte terrain = terrainGrid[this.iterCol][this.iterRow];
                    // Terrain 111 is drawn over tile 82.
                    if (terrain == 111) {
                        drawTile(82, this.iterCol - viewCol, this.iterRow - viewRow);
                    }
                    if (terrain > 0 & terrain != baseTile) {
                        drawTile(terrain, this.iterCol - viewCol, this.iterRow - viewRow);
                    }
                    byte object = objectGrid[this.iterCol][this.iterRow];
                    byte overlay = overlayGrid[this.iterCol][this.iterRow];
                    // -19 rubble is shown as tile frame 75.
                    if (overlay == -19) {
                        overlay = 75;
                    }
                    if (object >= 64 & object < 120) {
                        drawTileFrame(object, this.iterCol - viewCol, this.iterRow - viewRow);
                    }
                    if (overlay >= 64 & object < 120) {
                        drawTileFrame(overlay, this.iterCol - viewCol, this.iterRow - viewRow);
                    }
                }
                this.iterCol++;
            }
            this.iterRow++;
        }
        this.iterRow = startRow;
        while (this.iterRow < startRow + rows) {
            this.iterCol = startCol;
            while (this.iterCol < startCol + cols) {
                if (this.iterCol >= viewCol && this.iterCol < viewCol + viewWidth && this.iterRow >= viewRow && this.iterRow < viewRow + viewHeight) {
                    byte overlay = overlayGrid[this.iterCol][this.iterRow];
                    if (overlay == -18) {
                        overlay = 46;
                    }
                    if (overlay >= 32 & overlay < 64) {
                        drawEffect(overlay, this.iterCol - viewCol, this.iterRow - viewRow, false);
                    }
                }
                this.iterCol++;
            }
            this.iterRow++;
        }
        this.iterRow = startRow;
        while (this.iterRow < startRow + rows) {
            this.iterCol = startCol;
            while (this.iterCol < startCol + cols) {
                if (this.iterCol >= viewCol && this.iterCol < viewCol + viewWidth && this.iterRow >= viewRow && this.iterRow < viewRow + viewHeight) {
                    backGraphics.setClip((this.iterCol - viewCol) * 16, (this.iterRow - viewRow) * 16, 16, 16);
                    byte object = objectGrid[this.iterCol][this.iterRow];
                    byte overlay = overlayGrid[this.iterCol][this.iterRow];
                    // For the mark pass, overlay marks below -12 take the place of the object
                    // value.
                    if (overlay < -12) {
                        object = overlay;
                    }
                    // -17 is a 16x16 mark, -16 a 5x5 mark and -15 a 3x3 mark, each centred in the
                    // cell.
                    if (object >= -17 & object <= -15) {
                        int cellX = (this.iterCol - viewCol) * 16;
                        int cellY = (this.iterRow - viewRow) * 16;
                        int markW = 3;
                        int markH = 3;
                        int sourceX = 80;
                        int sourceY = 5;
                        switch (object) {
                            case -17:
                                markW = 16;
                                markH = 16;
                                sourceX = 64;
                                sourceY = 0;
                                break;
                            case -16:
                                markW = 5;
                                markH = 5;
                                sourceX = 80;
                                sourceY = 0;
                                break;
                            default:
                                break;
                        }
                        int left = cellX + (16 - markW) / 2;
                        int top = cellY + (16 - markH) / 2;
                        backGraphics.setClip(left, top, markW, markH);
                        drawImageNow(1, left - sourceX, top - sourceY, 20);
                    }
                    // Path dots are 3x3, centred 6 pixels into the cell.
                    if (object == -10 || object == -11) {
                        int dotX = (this.iterCol - viewCol) * 16 + 6;
                        int dotY = (this.iterRow - viewRow) * 16 + 6;
                        backGraphics.setClip(dotX, dotY, 3, 3);
                        drawImageNow(1, dotX - 72, dotY - 16, 20);
                    }
                }
                this.iterCol++;
            }
            this.iterRow++;
        }
        this.iterRow = startRow;
        while (this.iterRow < startRow + rows) {
            this.iterCol = startCol;
            while (this.iterCol < startCol + cols) {
                if (this.iterCol >= viewCol && this.iterCol < viewCol + viewWidth && this.iterRow >= viewRow && this.iterRow < viewRow + viewHeight) {
                    byte object = objectGrid[this.iterCol][this.iterRow];
                    // Units are drawn last, straight into the back buffer, so they sit above every
                    // other layer.
                    if (object > 0 & object < 64) {
                        drawUnit = object - 1;
                        if (drawUnit >= 0 & drawUnit < unitCapacity) {
                            prepareUnitSprite(drawUnit, true, false);
                        }
                    }
                }
                this.iterCol++;
            }
            this.iterRow++;
        }
        flushArea(startCol, startRow, cols, rows);
    }

    final void redrawView() {
        redrawArea(viewCol, viewRow, viewWidth, viewHeight);
    }

    final void refreshView() {
        flushArea(viewCol, viewRow, viewWidth, viewHeight);
    }

    final void flushArea(int col, int row, int cols, int rows) {
        // redrawAll or the busy icon widens the area to the whole view. The back buffer is queued
        // under a clip of the area, followed by the cursor.
        if (redrawAll || showBusy) {
            col = viewCol;
            row = viewRow;
            cols = viewWidth;
            rows = viewHeight;
        }
        redrawAll = false;
        queueClip((col - viewCol) * 16, (row - viewRow) * 16, cols * 16, rows * 16);
        queueImage(10, 0, 0, 20);
        drawCursor(true);
    }

    /**
     * Counts live units of sides 1 and 2 only, so spawned objects do not hold up victory. With no
     * squad left the level ends as lost. With no enemies left, levelNumber advances and maxLevel
     * rises with it; going past finalLevel marks the game won and clears the saved-game flag.
     */
    private final void checkVictory() {
        byte players = 0;
        byte enemies = 0;
        for (int unit = 0; unit < unitCapacity; unit++) {
            if (units[0][unit] > 0) {
                if (units[8][unit] == 1) {
                    players++;
                }
                if (units[8][unit] == 2) {
                    enemies++;
                }
            }
        }
        if (players == 0) {
            MainMenuCanvas.showHint = false;
            MainMenuCanvas.gameWon = false;
            playSound(6);
            endLevel();
        }
        if (enemies == 0) {
            storeSurvivors();
            MainMenuCanvas.showHint = true;
            MainMenuCanvas.gameWon = false;
            playSound(5);
            levelNumber++;
            if (levelNumber > maxLevel) {
                maxLevel = levelNumber;
            }
            if (maxLevel > finalLevel) {
                MainMenuCanvas.showHint = false;
                MainMenuCanvas.gameWon = true;
                maxLevel = finalLevel;
                levelNumber = maxLevel;
                SaveData.savedGame = 0;
                endLevel();
            } else {
                endLevel();
            }
        }
    }

    /**
     * Percent of the type's base health, capped at 100, so 12 of 16 gives 75. The bar is drawn 2
     * pixels above the unit's cell.
     */
    private final void drawHealthBar(int unit) {
        if (units[0][unit] > 0 & units[8][unit] == 1) {
            int type;
            for (type = 0; type < unitTypeCount && units[0][unit] != unitTypes[0][type]; type++) {}
            if (units[0][unit] == unitTypes[0][type]) {
                int percent = units[12][unit] * 100 / unitTypes[4][type];
                if (percent > 100) {
                    percent = 100;
                }
                queueHealthBar(percent, (units[1][unit] - viewCol) * 16, (units[2][unit] - viewRow) * 16 - 2, units[6][unit] * 16, units[7][unit] * 16);
            }
            return;
        }
    }

    final void drawEffect(int id, int col, int row, boolean queued) {
        // frame is id - 32 for ids from 32 and id - 1 below that; the catch swallows ids outside
        // the table.
        int frame = id - 1;
        if (id >= 32) {
            frame = id - 32;
        }
        try {
            byte sourceX = effectFrames[0][frame];
            byte sourceY = effectFrames[1][frame];
            byte width = effectFrames[2][frame];
            byte height = effectFrames[3][frame];
            int x = col * 16 + effectFrames[4][frame];
            int y = row * 16 + effectFrames[5][frame];
            if (queued) {
                queueClip(x, y, width, height);
                queueImage(18, x - sourceX, y - sourceY, 20);
            } else {
                backGraphics.setClip(x, y, width, height);
                drawImageNow(18, x - sourceX, y - sourceY, 20);
            }
        } catch (Exception e) {}
    }

    public final void drawPauseMenu(Graphics graphics, int selected) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backImage, 0, 0, 20);
        int red = 0;
        int green = 0;
        int blue = 0;
        int left = screenWidth / 2 - 35;
        int top = screenHeight / 2 - 37 + 3;
        int baseX = 12;
        int x = baseX;
        int baseY = 12;
        int y = baseY;
        boolean shadow = true;
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Dark outline drawn at nine offsets, then the coloured text on top
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                drawMenuItems(graphics, x, y, soundEnabled, selected, (short) red, (short) green, (short) blue, left, top, shadow);
                x++;
                y = baseY;
            }
            x = baseX;
            baseY++;
            y = baseY;
        }
        // After the loops, x is 12 and y is 15, so the text is drawn at 13,13, the middle of the
        // nine outline offsets 12..14.
        drawMenuItems(graphics, x + 1, y - 2, soundEnabled, selected, (short) 20, (short) 30, (short) 255, left, top, false);
    }

    final void drawTile(int id, int col, int row) {
        // Tile id 0 draws the same frame as id 1.
        if (id == 0) {
            id = 1;
        }
        drawTileFrame(id, col, row);
    }

    final void drawTileFrame(int id, int col, int row) {
        // Ids from 64 map to frames from 0 (id - 64), and lower ids to id - 1; the layout matches
        // effectFrames.
        int frame = id - 1;
        if (id >= 64) {
            frame = id - 64;
        }
        try {
            byte sourceX = tileFrames[0][frame];
            byte sourceY = tileFrames[1][frame];
            byte width = tileFrames[2][frame];
            byte height = tileFrames[3][frame];
            int x = col * 16 + tileFrames[4][frame];
            int y = row * 16 + tileFrames[5][frame];
            backGraphics.setClip(x, y, width, height);
            drawImageNow(11, x - sourceX, y - sourceY, 20);
        } catch (Exception e) {}
    }

    private final void drawSprite(boolean queued) {
        // Enemies are drawn only once seen (field 18). The sheet column is the facing and the row
        // is the type minus 1.
        if (drawSide == 1 || units[18][drawUnit] > 0) {
            if (queued) {
                queueClip(spriteX, spriteY, spriteW, spriteH);
            } else {
                backGraphics.setClip(spriteX, spriteY, spriteW, spriteH);
            }
            frameIndex = spriteType - 1;
            frameOffset = frameIndex * 32;
            if (queued) {
                queueImage(33, spriteX - drawFacing * spriteW, spriteY - (drawType - 1) * spriteH, 20);
            } else {
                drawImageNow(33, spriteX - drawFacing * spriteW, spriteY - (drawType - 1) * spriteH, 20);
            }
        }
    }

    final int randomPercent() {
        // 0..99, uniform enough for the percentage checks.
        return Math.abs(rng.nextInt() % 100);
    }

    /**
     * Queues the current unit's sprite at pixel x,y, but only on frames that will be painted.
     */
    private final void drawMovingUnit(int x, int y, int width, int height, int direction) {
        if (drawFrame) {
            this.spriteX = x;
            this.spriteY = y;
            this.spriteW = width;
            this.spriteH = height;
            spriteType = unitType;
            drawType = unitType;
            this.drawFacing = direction;
            drawUnit = unitIndex;
            drawSide = side;
            drawSprite(true);
        }
    }

    /**
     * Big-endian unsigned pair: (1, -12) gives 256 + 244 = 500.
     */
    final int readShort(byte high, byte low) {
        return 256 * toUnsigned(high) + toUnsigned(low);
    }

    /**
     * Places the sprite from the unit's tile relative to the view. direct draws it into the back
     * buffer, and queued adds it to the paint queue.
     */
    private final void prepareUnitSprite(int unit, boolean direct, boolean queued) {
        this.drawUnit = unit;
        drawType = units[0][this.drawUnit];
        drawCol = units[1][this.drawUnit];
        drawRow = units[2][this.drawUnit];
        drawSide = units[8][this.drawUnit];
        drawFacing = units[9][this.drawUnit];
        spriteX = (drawCol - viewCol) * 16;
        spriteY = (drawRow - viewRow) * 16;
        spriteW = 16;
        spriteH = 16;
        spriteType = drawType;
        if (direct) {
            drawSprite(false);
        }
        if (queued) {
            drawSprite(true);
        }
    }

    /**
     * Repeat loop: waits keyDelay ticks of 10 ms, then repeats a held key (code below 126) after
     * the shorter delay, or goes back to the idle delay. keyPressed resets keyDelay, which
     * restarts the wait.
     */
    public final void run() {
        while (running) {
            while (keyDelay > 0) {
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {}
                keyDelay--;
            }
            if (keyCode < 126) {
                keyDelay = keyDelayRepeat;
                handleRepeat(keyCode);
            } else {
                keyDelay = keyDelayIdle;
            }
            idle();
        }
    }

    // Stores unit tables and the cells that differ from the level map
    final void saveGame() {
        // Clearing saveSettings keeps quitGame from writing settings after a save.
        saveSettings = false;
        freeImages();
        for (int i = 0; i < saveBuffer.length; i++) {
            saveBuffer[i] = 0;
        }
        saveBuffer[8] = 1;
        saveBuffer[9] = (byte) levelNumber;
        int pos = 16;
        for (int unit = 0; unit < savedUnitCount; unit++) {
            for (int field = 0; field < 19; field++) {
                saveBuffer[pos] = (byte) units[field][unit];
                pos++;
            }
        }
        for (int unit = 0; unit < squadSize; unit++) {
            for (int field = 0; field < 10; field++) {
                saveBuffer[pos] = (byte) equipment[field][unit];
                pos++;
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                saveBuffer[pos] = (byte) killCounts[j][i];
                pos++;
            }
        }
        saveBuffer[pos] = (byte) turnNumber;
        pos++;
        // A cell that differs from the level's object layer is stored as value + 25, so 0 can mean
        // unchanged. A negative overlay takes the place of the object value, so a -18 wreck mark
        // is stored as 7.
        byte[] changes = new byte[(mapMaxX + 1) * (mapMaxY + 1) + 2];
        loadLevelPart(2);
        int index = 0;
        for (int row = 0; row <= mapMaxY; row++) {
            for (int col = 0; col <= mapMaxX; col++) {
                byte object = objectGrid[col][row];
                byte overlay = overlayGrid[col][row];
                if (object != loadBuffer[index]) {
                    if (overlay < 0) {
                        object = overlay;
                    }
                    changes[index] = (byte) (object + 25);
                }
                index++;
            }
        }
        SaveData.savedLevel = levelNumber;
        SaveData.savedGame = 1;
        storage = new SaveData(this);
        byte[] packed = storage.compressRle(changes);
        int i = 0;
        // Copying stops at whichever ends first, the packed data or the buffer.
        for (; i < packed.length & pos < saveBuffer.length; pos++, i++) {
            saveBuffer[pos] = packed[i];
        }
        storage.copyFromState();
        storage = null;
    }

    private final void storeSettings() {
        ensureMemory(20000L);
        storage = new SaveData();
        storage.maxLevel = maxLevel;
        storage.soundEnabled = soundEnabled;
        storage.vibroEnabled = vibroEnabled;
        storage.lightEnabled = lightEnabled;
        storage.levelNumber = levelNumber;
        storage.save();
        storage = null;
        System.gc();
    }

    /**
     * Makes the unit current, then checks every occupied cell within distance 10 of it; the catch
     * skips cells past the grid edges.
     */
    void scanForEnemies(int unit) {
        if (units[0][unit] > 0) {
            selectUnit(unit);
            int radius = 10;
            int col = this.posCol;
            int row = this.posRow;
            int left = col - radius;
            int top = row - radius;
            int right = col + radius;
            int bottom = row + radius;
            for (int y = top; y <= bottom; y++) {
                for (int x = left; x <= right; x++) {
                    try {
                        if (objectGrid[x][y] > 0 && distance(Math.abs(x - col), Math.abs(y - row)) < radius) {
                            checkSpotted(unit, x, y);
                        }
                    } catch (Exception e) {}
                }
            }
            return;
        }
    }

    final void queueClip(int x, int y, int w, int h) {
        // In paint, op 0 sets the clip for every following command until the next op 0.
        drawCommands[0][commandCount] = 0;
        drawCommands[1][commandCount] = (short) x;
        drawCommands[2][commandCount] = (short) y;
        drawCommands[3][commandCount] = (short) w;
        drawCommands[4][commandCount] = (short) h;
        commandCount++;
        if (commandCount >= commandCapacity) {
            growCommands();
        }
    }

    final void queueColor(int red, int green, int blue) {
        drawCommands[0][commandCount] = -2;
        drawCommands[1][commandCount] = (short) red;
        drawCommands[2][commandCount] = (short) green;
        drawCommands[3][commandCount] = (short) blue;
        commandCount++;
        if (commandCount >= commandCapacity) {
            growCommands();
        }
    }

    /**
     * hp gets a bonus of 2 * hp / (100 - armour), and with armour 100 the catch leaves it
     * unchanged. Example: hp 50, armour 50, 40 moves, shot cost 10, damage 20, accuracy 50 and
     * size 1x1 give 52 hp and 4 shots of 10, so 40 / 1 / 8 + (52 + 40) / 5 = 5 + 18 = 23. Field 13
     * must not be 0 here.
     */
    final int strength(int unit) {
        int result = 0;
        if ((unit >= 0 & unit < unitCapacity) && units[0][unit] > 0) {
            int hp = units[12][unit];
            try {
                if (unit < squadSize) {
                    hp += 2 * hp / (100 - equipment[0][unit]);
                }
            } catch (Exception e) {}
            int shots = units[11][unit] / units[13][unit];
            int hit = units[15][unit] * units[16][unit] / 100;
            result = units[11][unit] / (Math.abs(units[6][unit]) * Math.abs(units[7][unit])) / 8 + (hp + shots * hit) / 5;
        }
        return result;
    }

    /**
     * Writes health, and at 0 or below removes the unit. The cell, wreck and kill tally read the
     * position, side and type before field 0 is cleared; a side-2 unit of type 40 counts in
     * killCounts[1][1]. Units aiming directly at it stop where they stand, and every reference to
     * it, direct or +96, is cleared.
     */
    private final void setHealth(int unit, int value) {
        units[12][unit] = value;
        if (value <= 0) {
            if (units[8][unit] == 1) {
                pauseOnLoss();
            }
            clearCell(units[1][unit], units[2][unit]);
            leaveWreck(unit);
            redrawUnit(unit);
            try {
                killCounts[units[8][unit] - 1][units[0][unit] / 32]++;
            } catch (Exception e) {}
            units[0][unit] = 0;
            repaint();
            serviceRepaints();
            for (int other = 0; other < unitCapacity; other++) {
                if (units[10][other] == unit) {
                    units[3][other] = units[1][other];
                    units[4][other] = units[2][other];
                }
                if (units[10][other] == unit || units[10][other] - 96 == unit) {
                    units[10][other] = -1;
                }
            }
            return;
        }
    }

    /**
     * One static player is shared, so any tune still playing is stopped first; failures are
     * silent.
     */
    public static final void playMidi(byte[] data) {
        try {
            stopMusic();
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.start();
        } catch (Exception e) {}
    }

    /**
     * Sound entries start at header offset 136, 4 bytes each, so index 3 is read from offset 148.
     */
    private final void playSound(int index) {
        if (!soundEnabled) {
            return;
        }
        if (soundData == null) {
            ensureMemory(20000L);
            storage = new SaveData();
            soundData = storage.readResource("snd.png", 4888);
            storage = null;
        }
        loadHeader();
        int pos = 136 + index * 4;
        byte startHigh = header[pos];
        pos++;
        byte startLow = header[pos];
        pos++;
        int start = readShort(startHigh, startLow);
        byte lengthHigh = header[pos];
        pos++;
        int length = readShort(lengthHigh, header[pos]);
        playMidi(slice(soundData, start, length));
    }

    public static final void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Always at least two characters for 0..99: 7 becomes " 7", and 150 is shown as 99. Negative
     * values give a single blank.
     */
    public String formatNumber(int value) {
        if (value < 0) {
            return " ";
        }
        if (value > 99) {
            value = 99;
        }
        String text = String.valueOf(value);
        if (value < 10) {
            text = new StringBuffer().append(" ").append(String.valueOf(value)).toString();
        }
        return text;
    }

    private final void afterKey() {}

    private final void ensureLoaded() {
        if (needsInit) {
            needsInit = false;
            initGame();
        }
    }

    /**
     * Records each squad member's type, 0 for a fallen one, for loadSavedGame on the next level.
     */
    final void storeSurvivors() {
        for (int i = 0; i < squadSize; i++) {
            SaveData.survivors[i] = (byte) units[0][i];
        }
    }

    /**
     * Removes the -10 and -11 preview dots left by moveAlongPath.
     */
    private final void clearPathMarks() {
        pathMarked = false;
        for (int row = 0; row <= mapMaxY; row++) {
            for (int col = 0; col <= mapMaxX; col++) {
                if (objectGrid[col][row] == -10 || objectGrid[col][row] == -11) {
                    objectGrid[col][row] = 0;
                }
            }
        }
    }

    /**
     * Returns the unit index in the cell and makes that unit current, or returns -1 without
     * changing the current unit.
     */
    private final int unitAt(int col, int row) {
        int found = -1;
        int index = objectGrid[col][row] - 1;
        if (index >= 0 & index < unitCapacity) {
            found = index;
            selectUnit(index);
        }
        return found;
    }

    /**
     * Writes every live unit with a type below 96 back into objectGrid; spawned targets (type 99)
     * leave their map object in the cell.
     */
    private final void placeAllUnits() {
        for (int unit = 0; unit < unitCapacity; unit++) {
            if (units[0][unit] > 0 & units[0][unit] < 96) {
                selectUnit(unit);
                placeCurrent(posCol, posRow);
            }
        }
    }

    /**
     * Overwrites the current unit's stat fields with the base values of the type matching
     * unitType; maxMoves stays -1 when no type matches. Callers that need the unit's own values
     * call selectUnit again.
     */
    private final void loadTypeStats() {
        maxMoves = -1;
        int type = 0;
        while (type < unitTypeCount) {
            if (unitType != unitTypes[0][type]) {
                type++;
                continue;
            }
            maxMoves = unitTypes[3][type];
            health = unitTypes[4][type];
            shotCost = unitTypes[5][type];
            range = unitTypes[6][type];
            damage = unitTypes[7][type];
            accuracy = unitTypes[8][type];
            armorBase = unitTypes[10][type];
            if (armorBase <= 0) {
                armorBase = 100;
            }
            break;
        }
    }

    final void storeUnit(int unit) {
        this.unitIndex = unit;
        storeCurrent();
    }

    /**
     * Example: two items weighing 8 and 6 plus worn armour give 19.
     */
    private final int equipmentWeight(int unit) {
        if (unit >= 0 && unit < squadSize) {
            int weight = 0;
            for (int slot = 1; slot <= 4; slot++) {
                int item = equipment[slot][unit] - 1;
                if (item >= 0) {
                    weight += weapons[6][item];
                }
            }
            if (equipment[0][unit] > 0) {
                weight += 5;
            }
            return weight;
        }
        return 0;
    }

    /**
     * Pauses for 100 ms when vibration is enabled; setHealth calls it when a squad unit falls.
     */
    final void pauseOnLoss() {
        if (vibroEnabled) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {}
        }
    }

    /**
     * Returns a new array of length bytes starting at offset. If the source is too short, the
     * remaining bytes stay 0.
     */
    final byte[] slice(byte[] source, int offset, int length) {
        byte[] result = new byte[length];
        try {
            for (int i = 0; i < length; i++) {
                result[i] = source[i + offset];
            }
            return result;
        } catch (Exception e) {}
        return result;
    }

    // Turns a map object into a temporary target unit in a free slot from index 7 on
    final int spawnObject(int col, int row) {
        int result = -1;
        int found = 0;
        int size = -1;
        byte object = objectGrid[col][row];
        int kind = 7;
        int hp = 30;
        // Object 79 becomes a side-8 unit with 1 health, which leaveWreck makes explode; any other
        // object becomes a side-7 unit with 30 health.
        if (object == 79) {
            kind = 8;
            hp = 1;
        }
        int slot;
        for (slot = 7; slot < unitCapacity; slot++) {
            if (units[0][slot] <= 0) {
                found = 1;
                break;
            }
        }
        if (found != 0) {
            result = slot;
            // Type 99 keeps it out of placeAllUnits. Size is -1 by -1, the target is -1, and goal
            // equals position. The method returns -1 when no slot from 7 up is free.
            int[] values = {99, col, row, col, row, 0, size, size, kind, 0, -1, 0, hp, 50, 1, 1, 1, 100};
            for (int field = 0; field < values.length; field++) {
                units[field][slot] = values[field];
            }
            return result;
        }
        return result;
    }

    /**
     * Only a live squad unit raises the alarm. The loop body runs once, with reach = radius + 1,
     * so radius 5 checks a 13 by 13 block clamped to the map and turns every enemy there with no
     * committed target directly toward the unit.
     */
    private void alertEnemies(int unit, int radius) {
        int col = units[1][unit];
        int row = units[2][unit];
        int centerCol = col;
        int centerRow = row;
        int reach = radius;
        if (units[0][unit] > 0 & units[8][unit] == 1) {
            while (reach <= radius) {
                reach++;
                int fromCol = centerCol - reach;
                if (fromCol < 0) {
                    fromCol = 0;
                }
                int fromRow = centerRow - reach;
                if (fromRow < 0) {
                    fromRow = 0;
                }
                int toCol = centerCol + reach;
                if (toCol > mapMaxX) {
                    toCol = mapMaxX;
                }
                int toRow = centerRow + reach;
                if (toRow > mapMaxY) {
                    toRow = mapMaxY;
                }
                for (int y = fromRow; y <= toRow; y++) {
                    for (int x = fromCol; x <= toCol; x++) {
                        if ((objectGrid[x][y] > 0 & objectGrid[x][y] - 1 < unitCapacity)
                                && (Math.abs(x - centerCol) <= reach & Math.abs(y - centerRow) <= reach)) {
                            int other = objectGrid[x][y] - 1;
                            int target = units[10][other];
                            if ((units[0][other] > 0 & units[8][other] == 2) && (target == -1 || target >= 96)) {
                                units[10][other] = unit;
                                flashScreen();
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    // Even item ids are weapons, odd ones their ammunition
    final int itemIcon(int item) {
        // Stored 3 (weapon 2) gives icon 2, stored 4 (its ammunition) gives icon 6, and an empty
        // slot gives 0.
        int icon = 0;
        if (item > 0) {
            item--;
            int base;
            if (item / 2 * 2 == item) {
                base = 1;
            } else {
                base = 5;
            }
            icon = item / 2 + base;
        }
        return icon;
    }

    /**
     * Builds a short-lived MapRenderer to update the tile flags, with the larger reserve on first
     * use.
     */
    private final void updatePathMap(boolean mark) {
        int memory = this.pathMemory;
        if (firstPathLoad) {
            memory = pathMemoryFirst;
            firstPathLoad = false;
        }
        ensureMemory(memory);
        mapLogic = new MapRenderer(this);
        mapLogic.updateTileFlags(mark);
        mapLogic = null;
        System.gc();
    }

    private final void refreshPathMap() {
        updatePathMap(false);
    }

    /**
     * Writes to the unit at unitIndex, so unitIndex must still name the unit that selectUnit
     * loaded.
     */
    private final void storeCurrent() {
        units[0][unitIndex] = unitType;
        units[1][unitIndex] = posCol;
        units[2][unitIndex] = posRow;
        units[3][unitIndex] = goalCol;
        units[4][unitIndex] = goalRow;
        units[5][unitIndex] = movesLeft;
        units[8][unitIndex] = side;
        units[9][unitIndex] = facing;
        units[10][unitIndex] = targetRef;
        units[11][unitIndex] = maxMoves;
        units[12][unitIndex] = health;
        units[13][unitIndex] = shotCost;
        units[14][unitIndex] = range;
        units[15][unitIndex] = damage;
        units[16][unitIndex] = accuracy;
        units[19][unitIndex] = blocked;
    }

    /**
     * Marks the unit as seen, which lets drawSprite show an enemy, and shows the compact card. The
     * tile is redrawn only the first time.
     */
    private final void reveal(int unit) {
        int wasSeen = units[18][unit];
        units[18][unit] = 1;
        compactCard = true;
        showUnitCard = true;
        if (wasSeen < 1) {
            redrawArea(units[1][unit], units[2][unit], 1, 1);
        }
    }
}
