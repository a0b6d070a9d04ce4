/*
 * Runs one turn-based battle on a tile map. The constructor loads the map, builds hero and enemy
 * Unit objects from GameData tables, restores saved losses and effects, loads images, autosaves a
 * fresh battle and only then installs itself as GameView.screen. GameView then drives update,
 * which ends animations, steps the event script, moves units, flips phases and runs the enemy turn
 * one state per frame, plus paint and onKey, which draw and answer a stack of modal boolean
 * states. All of them share tileLayers: showMoveRange and markPath write its packed per-tile unit
 * indices and marks, and startCombat and applyAction resolve the chosen action.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen
extends Renderable {
    /**
     * Hero table taken from GameData.heroStates, one row per hero, read only while the constructor
     * builds playerUnits. Columns as read there: 0-1 tile, 2 experience, 3 level, 4 attack, 5 turn
     * state, 6 intelligence, 7 vitality, 8 endurance, 9 regen, 10 unspent points, 11 selected
     * action, 12-13 base HP and energy, 14-15 HP and energy lost, 16-17 damage range, 18 bonus
     * intelligence, 19 facing.
     */
    public int[][] unitStats;
    /**
     * Set only while one recoloured enemy sprite is being decoded in the constructor; it is closed
     * and set back to null straight after toImage.
     */
    public PngColorChangerInputStream imageLoader = null;
    public int level;
    /**
     * Static so that the static clearTileLayer and other classes can reach the current map; each
     * new BattleScreen replaces it.
     */
    public static TileMap map;
    /**
     * When false, and liteMode is also false, paint frames the dialogue picture with pieces cut
     * from GameData.borderImage.
     */
    public boolean plainDialog = true;
    /**
     * Reduces loading and drawing: one shared face sheet in every face slot, no bar, border or
     * popup frame images, no music and no dialogue frame.
     */
    public boolean liteMode = false;
    /**
     * True while a direction sequence is typed into comboInput; GAME_A turns it on only while a
     * menu is visible, and the minimap frame turns yellow while it is set.
     */
    public boolean comboActive = false;
    /**
     * Up to eight entered directions, coded 1 up, 2 down, 3 left, 4 right, filled from slot 0 and
     * tested once slot 7 is set. Turning entry on clears every slot first, so the initial values
     * are overwritten before the entry code reads them.
     */
    public int[] comboInput = new int[]{1, 4, 2, 3, 1, 4, 2, 3};
    /**
     * Hero sprite sheets indexed by hero number; slots 2 and 3 are loaded only when the party has
     * that many heroes.
     */
    public Image[] charImages;
    /**
     * Enemy sprites indexed by Unit.spriteIndex, so each type and aiMode pair is decoded once and
     * shared by every enemy using it.
     */
    public Image[] enemyImages;
    /**
     * Face pictures: slots 0-3 the heroes, slot 4 loaded on every level, slots 5-9 loaded only on
     * the levels that use them. Menus index it by hero number and the dialogue box by dialogFace.
     */
    public Image[] faceImages;
    /**
     * Cursor arrow, drawn 4 pixels inside the cursor's 20-pixel tile during the player phase.
     */
    public Image arrowImage;
    /**
     * Strip of 15-pixel icons; paint shows one cell by clipping to 15 by 15 and shifting the image
     * left by 0, 15 or 30 pixels.
     */
    public Image iconImage;
    /**
     * Combat popup backdrop chosen per level in the constructor; its size also centres the popup
     * and places the border pieces around it.
     */
    public Image backgroundImage;
    public Image continueImage;
    /**
     * Four frame pieces placed left, top, right and bottom of the combat backdrop; not loaded in
     * liteMode.
     */
    public Image[] borderImages;
    public Image effectsImage;
    /**
     * Indexed by dialogIndex while showDialog is set; level 13 shows the picture full screen with
     * continueImage under it.
     */
    public Image[] dialogImages = new Image[5];
    /**
     * Set by checkUnitDeath when no hero has HP left; the next update leaves for the splash screen
     * and resets the level.
     */
    public boolean gameOver = false;
    /**
     * Set only on level 0; paint then draws a marker sprite on the tile in tutorialTarget and
     * showMoveRange marks that tile as blocked.
     */
    public boolean tutorialOn = false;
    /**
     * Element 0 must be 0 for the marker to be drawn; elements 1 and 2 are its tile column and
     * row, 14 and 6 on level 0.
     */
    public int[] tutorialTarget = new int[3];
    /**
     * When liteMode is set at construction, the first four entries are overwritten with the first
     * path.
     */
    public String[] imagePaths = new String[]{"/imagens/00.png", "/imagens/01.png", "/imagens/02.png", "/imagens/03.png", "/imagens/04.png"};
    /**
     * Shows the dialogue picture; paint sets it one frame after unitsHidden asked for it.
     */
    public boolean showDialog = false;
    /**
     * One-frame request read by paint: the stripe wipe is drawn, then it switches to showDialog
     * and clears itself.
     */
    public boolean unitsHidden = false;
    public int dialogIndex;
    /**
     * True for the duration of update; onKey skips loadSlot and resetLevel while it is true.
     */
    public boolean updating = false;
    /**
     * Yes/No box; FIRE on Yes acts on mainMenu.selected.
     */
    public boolean confirmOpen = false;
    /**
     * Row highlighted in whichever small box is open: 0 Yes and 1 No in the confirm box, 0-2 the
     * slots AUTO, SAVE A and SAVE B in the slot box.
     */
    public int menuCursor = 0;
    /**
     * While true, update calls tickEffects on every unit each frame, so area and buff animations
     * play on all of them; cleared when a floating-text animation ends or a turn change begins.
     */
    public boolean effectPending = false;
    /**
     * Set by area and buff actions; while true paint leaves out the cursor arrow.
     */
    public boolean hideCursor = false;
    /**
     * Once true, update returns at its start; set whenever the battle hands the screen to the
     * splash screen.
     */
    public boolean ended = false;
    /**
     * Sum of the deltaTime values given to update, as an int; restarted at 0 for each
     * floating-text animation and each turn banner, and the source of animFrame and floatOffset.
     */
    public int timer = 0;
    /**
     * Cursor tile; map.setOffset centres the view on it after each key and during the enemy phase.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Index into playerUnits of the hero that menus, actions and the combat code act on; static,
     * so other classes can read it.
     */
    public static int selectedUnit = 0;
    /**
     * Heroes, one per party slot; the array index, the unit's unitType and the value stored in
     * tile layer 0 are the same number.
     */
    public Unit[] playerUnits;
    /**
     * Enemies in the order of the rows of GameData.enemyStates. Tile layer 1 stores the index in 4
     * bits with 15 as the empty value, so only indexes 0-14 can be told apart.
     */
    public Unit[] enemyUnits;
    /**
     * Units in the current action, set by startCombat; update ticks their effects even when
     * effectPending is false, and paint draws both in the combat popup.
     */
    public Unit attacker;
    public Unit defender;
    /**
     * The live battle, set early in the constructor; the static clearTileLayer reaches tileLayers
     * through it.
     */
    public static BattleScreen instance;
    /**
     * Sprite frame 0-3 derived in update from bits 8 and 9 of timer, so it changes every 256 timer
     * units.
     */
    public static int animFrame;
    /**
     * Top-left corner of the combat backdrop, static and recomputed by paint on every frame the
     * popup is drawn.
     */
    public static int popupY;
    public static int popupX;
    /**
     * Hero whose level-up page is shown; FIRE moves it to the next hero with levelledUp set and
     * resets it to 0 after the last.
     */
    public static int levelUpIndex;
    /**
     * True when the battle was rebuilt from saved tables; loadEnemies reads it for level-specific
     * rules and update clears it when the next player phase begins.
     */
    public static boolean resumed = false;
    /**
     * Debug overlay with heap use, drawn near the end of paint.
     */
    public boolean showMemory = false;
    /**
     * Battle won; update sets it when an animation ends with allEnemiesDown, then waits for a
     * quiet screen before running the next script command.
     */
    public boolean victory;
    /**
     * Set by checkUnitDeath once no enemy is alive.
     */
    public boolean allEnemiesDown;
    /**
     * Scripted dialogue box showing dialogText; FIRE pages through it and closes it.
     */
    public boolean dialogOpen = false;
    /**
     * Save or load slot box; its title reads Load when mainMenu.selected is 2 and Save otherwise.
     */
    public boolean saveMenuOpen = false;
    /**
     * Set while movement tiles (tile layer 2, value 1) are shown for the selected hero; FIRE on
     * one of them moves the hero there.
     */
    public boolean targetMode = false;
    /**
     * Which kind of unit is under the cursor, refreshed on each cursor move; the two flags choose
     * whose HP and energy bars paint draws.
     */
    public boolean enemyFocus = false;
    public boolean playerFocus = false;
    /**
     * Combat popup is on screen. paint turns damagePending into this, and it is cleared when a
     * floating-text animation ends, which also marks the acting unit blocked for the enemy turn to
     * see.
     */
    public boolean combatBanner = false;
    /**
     * One-frame request set by applyAction; paint draws a stripe wipe, clears it and opens the
     * combat popup.
     */
    public boolean damagePending = false;
    /**
     * Shows the minimap; paint also shows it whenever menuVisible is set.
     */
    public boolean minimapOpen = false;
    /**
     * Static: the unit panel lists actions to choose instead of attributes to raise.
     */
    public static boolean skillMode = false;
    /**
     * A menu is open: mainMenu with either the battle items or, when subMenuOpen, the unit
     * commands, or unitMenu when unitMenuOpen is also set.
     */
    public boolean menuVisible = false;
    /**
     * unitMenu is shown instead of mainMenu; paint opens it after skillMenuRequested.
     */
    public boolean unitMenuOpen = false;
    /**
     * Heroes act while true; the enemy state machine runs while false.
     */
    public boolean playerPhase = true;
    /**
     * Turn banner is up; once timer reaches 1500 update rebuilds the tile layers and flips
     * playerPhase.
     */
    public boolean turnChanging = false;
    /**
     * Set while an action's range (tile layer 3) is shown; FIRE on a tile holding 2 starts the
     * action against the unit there.
     */
    public boolean moveSelecting = false;
    /**
     * One-frame request read by paint to open unitMenu after the stripe wipe.
     */
    public boolean skillMenuRequested = false;
    /**
     * mainMenu currently holds unitMenuItems for the selected hero instead of mainMenuItems.
     */
    public boolean subMenuOpen = false;
    /**
     * The level's event script is in control: update steps script commands instead of running the
     * enemy turn, applyAction treats every action as a plain hit and onKey only handles dialogue.
     */
    public boolean scripted = false;
    /**
     * Holds script commands 103 and 104; the end of a floating-text animation clears it.
     */
    public boolean scriptWait = false;
    /**
     * Set when heroes receive XP; once no animation runs, update calls showLevelUp(true) on every
     * hero and clears it.
     */
    public boolean needsRefresh = false;
    /**
     * Level-up pages are up; keys other than FIRE are ignored and update holds a victory until it
     * clears.
     */
    public static boolean levelUpShown = false;
    /**
     * In the attribute panel, true makes FIRE open details instead of spending a point; paint sets
     * it when the panel opens with no points left, LEFT sets it and RIGHT clears it.
     */
    public static boolean noPointsLeft = false;
    /**
     * Current page of dialogText, six lines per page.
     */
    public int dialogPage;
    /**
     * faceImages slot shown in the dialogue box.
     */
    public int dialogFace;
    /**
     * One int per tile holding four 4-bit layers, see setTileLayer. Empty values are 5 for heroes
     * and 15 for enemies, which is why a stored value counts as a unit only when it is below the
     * array length.
     */
    public int[][] tileLayers;
    /**
     * Lines of the open dialogue; emptied when the last page is closed.
     */
    public Vector dialogText;
    /**
     * Class name of the last exception caught in a guarded step.
     */
    public String errorClass;
    /**
     * Which step failed: 1 enemy turn, 2 end of animation, 3 script, 4 turn change, 7 unit bars, 9
     * unit death, 10 action, 11 tile write; 9999 before any failure.
     */
    public int errorCode = 9999;
    /**
     * While true paint shows only the error text; the next key clears it and does nothing else.
     */
    public boolean errorOccurred = false;
    /**
     * Battle menu or unit command list, depending on items; its y is kept in eighths of a pixel,
     * which is why onKey stores menuY * 8.
     */
    public MenuPanel mainMenu;
    /**
     * Attribute and action panel for the selected hero; its y is kept in eighths of a pixel and
     * shifted right by 3 where the face is drawn beside it.
     */
    public MenuPanel unitMenu;
    /**
     * Level-up page panel; paint swaps its items to levelUpLines[levelUpIndex] before each draw.
     */
    public MenuPanel detailPanel;
    /**
     * Nine lines of level-up text for each of four heroes, shown by detailPanel.
     */
    public static String[][] levelUpLines;
    /**
     * Initial lines for unitMenu, built and then dropped in the constructor.
     */
    public static String[] statLines;
    /**
     * Twenty floating numbers, each row: in-use flag, x, y, value, kind 0-6 and an extra value. x
     * and y are tiles on the map view and plain pixels in the combat popup.
     */
    public int[][] floatingTexts;
    /**
     * Pixels a floating number has risen; 16 marks that no rise is running.
     */
    public int floatOffset;
    /**
     * Result of SaveSlots.isSlotEmpty for slots 0-2, refreshed each time the slot box opens.
     */
    public boolean[] saveSlotsEmpty;
    /**
     * Floating-text animation running; update ends it when floatOffset reaches 10, and onKey
     * ignores most keys while it is set.
     */
    public boolean animating = false;
    /**
     * Hero whose face and bars paint shows in the corner view.
     */
    public int focusedUnit;
    public boolean showFace = false;
    /**
     * Frame and fill of the corner bars; on 240-wide screens barImage holds the bottom panel and
     * barFillImage is not loaded.
     */
    public Image barImage;
    public Image barFillImage;
    /**
     * Indexes matter to onKey: 0 End Turn and 4 Exit ask for confirmation, 1 Save and 2 Load open
     * the slot box, 3 toggles music.
     */
    public String[] mainMenuItems = new String[]{"End Turn", "Save", "Load", "Music", "Exit"};
    /**
     * Indexes read by onKey when subMenuOpen: 0 Move, 1 Attack, 2 Powers (action list), 3 Stats
     * (attributes), 4 Return.
     */
    public String[] unitMenuItems = new String[]{"Move", "Attack", "Powers", "Stats", "Return"};
    /**
     * Enemy whose turn the state machine in update is running.
     */
    public int enemyIndex = 0;
    /**
     * State of that machine; 7 means every enemy has finished and the turn banner has started.
     */
    public int enemyTurnState = 0;

    /**
     * Builds the battle for level lvl from mapFileName; resuming selects the saved-game path.
     * Order matters: tileLayers exists before units are placed in it, heroes come before enemies,
     * both unit arrays exist before saved effects are restored, enemies before their sprites, and
     * everything before the autosave and the first script command. The screen is handed over only
     * at the end, so paint shows the loading text until then.
     */
    public BattleScreen(String mapFileName, int lvl, boolean resuming) {
        if (this.liteMode) {
            for (int i = 0; i < 4; ++i) {
                this.imagePaths[i] = "/imagens/00.png";
            }
        }
        // Panel top for detailPanel and unitMenu, in eighths of a pixel. Heights above 140 centre
        // a 128-pixel panel, e.g. height 208 gives (104 - 64) << 3 = 320, which is 40 pixels;
        // heights below 127 use -72, which is -9 pixels; heights 127 to 140 keep 0.
        int panelY = 0;
        if (GameView.screenHeight > 140) {
            panelY = GameView.screenHeight / 2 - 64 << 3;
        }
        if (GameView.screenHeight < 127) {
            panelY = -72;
        }
        // One flag each for AUTO, SAVE A and SAVE B.
        this.saveSlotsEmpty = new boolean[3];
        // GameView.screen is not this object yet, so this repaints the current screen, the loading
        // view, between the long steps below.
        GameView.screen.paint(GameView.instance.graphics);
        // resumed is static; loadEnemies and later code read it rather than the parameter.
        resumed = resuming;
        this.level = lvl;
        // Each System.gc call asks the VM to collect garbage before the next large allocation; the
        // constructor repeats it between image loads.
        System.gc();
        // Twenty slots, matching the fixed loops of 20 in drawFloatingText and addFloatingText.
        this.floatingTexts = new int[20][6];
        this.floatOffset = 16;
        // Set before anything can reach the battle through BattleScreen.instance, including
        // clearTileLayer and GameView.runCommand at the end of this constructor.
        instance = this;
        levelUpLines = new String[4][9];
        // Sixteen attribute lines filled further down for unitMenu.
        statLines = new String[16];
        // Battle menu placed at 60, 60; onKey moves it next to a hero when the unit commands open.
        this.mainMenu = new MenuPanel(60, 60, 60, 51, 0, 0, this.mainMenuItems, 0);
        String[] emptyLines = new String[]{"", "", "", "", "", "", ""};
        // Level-up panel, created with seven blank lines; paint swaps in the real pages.
        this.detailPanel = new MenuPanel(0, panelY, 128, 128, 1000, 100, emptyLines, 0);
        map = new TileMap();
        // loadMap must run before tileLayers is sized, since mapWidth and mapHeight come from it.
        map.loadMap(mapFileName);
        // Every tile starts empty: layer 0 gets 5, layer 1 gets 15, layers 2 and 3 stay 0, so the
        // packed value is 5 | 15 << 4 = 245.
        this.tileLayers = new int[map.mapWidth][map.mapHeight];
        for (int x = 0; x < map.mapWidth; ++x) {
            for (int y = 0; y < map.mapHeight; ++y) {
                this.tileLayers[x][y] = 0;
                this.setTileLayer(x, y, 0, 5);
                this.setTileLayer(x, y, 1, 15);
            }
        }
        // Ten face slots, four hero sheets, seventy enemy sprite slots and four popup frame
        // pieces.
        this.faceImages = new Image[10];
        this.charImages = new Image[4];
        this.enemyImages = new Image[70];
        this.borderImages = new Image[4];
        // Heroes read their saved state from this table; the reference is dropped at the end of
        // the constructor.
        this.unitStats = GameData.heroStates;
        int totalPlayers = 4;
        // Party size by level: level 0 has one hero, levels 1-3 two, level 4 three, level 5 and
        // every other level the default four.
        switch (this.level) {
            case 0: {
                totalPlayers = 1;
                break;
            }
            case 1: {
                totalPlayers = 2;
                break;
            }
            case 2: {
                totalPlayers = 2;
                break;
            }
            case 3: {
                totalPlayers = 2;
                break;
            }
            case 4: {
                totalPlayers = 3;
                break;
            }
            case 5: {
                totalPlayers = 4;
                break;
            }
            default:
                break;
        }
        // One Unit per slot; hero i later writes i into tile layer 0 and uses charImages[i] and
        // faceImages[i].
        this.playerUnits = new Unit[totalPlayers];
        for (int i = 0; i < totalPlayers; ++i) {
            this.playerUnits[i] = new Unit(false);
            Unit unit = this.playerUnits[i];
            // For heroes unitType equals the slot index, which is why onKey and applyAction can
            // write unitType into tile layer 0 as the hero's index.
            unit.unitType = i;
            unit.unitIndex = i;
            unit.hostile = false;
            // On a fresh start of level 5 the fourth hero enters at tile (2, 2) facing 3 instead
            // of the position held in the table.
            if (!resuming && i == 3 && this.level == 5) {
                unit.tileX = 2;
                unit.tileY = 2;
                unit.facing = 3;
            } else {
                unit.tileX = this.unitStats[i][0];
                unit.tileY = this.unitStats[i][1];
                unit.facing = this.unitStats[i][19];
            }
            unit.experience = this.unitStats[i][2];
            unit.level = this.unitStats[i][3];
            unit.baseAttack = this.unitStats[i][4];
            unit.bonusAttack = 0;
            unit.baseIntelligence = this.unitStats[i][6];
            unit.bonusIntelligence = this.unitStats[i][18];
            unit.baseVitality = this.unitStats[i][7];
            unit.baseEndurance = this.unitStats[i][8];
            unit.baseRegen = this.unitStats[i][9];
            // Unspent attribute points, spent one at a time in the Stats panel.
            unit.savedPoints = this.unitStats[i][10];
            // Action chosen in the Powers list; the branch further down turns it into
            // currentStats.
            unit.selectedAction = this.unitStats[i][11];
            unit.baseHp = this.unitStats[i][12];
            unit.baseEnergy = this.unitStats[i][13];
            unit.baseMinDamage = this.unitStats[i][16];
            unit.baseMaxDamage = this.unitStats[i][17];
            // Column 5 restores turn progress: 1 means the hero already moved, 2 that it moved and
            // is blocked, anything else that it is fresh.
            if (this.unitStats[i][5] == 1) {
                unit.turnDone = true;
                unit.blocked = false;
            } else if (this.unitStats[i][5] == 2) {
                unit.turnDone = true;
                unit.blocked = true;
            } else {
                unit.turnDone = false;
                unit.blocked = false;
            }
            // recalcStats must run before HP and energy are set, since both are taken from the
            // maxHp and maxEnergy read right after it.
            unit.recalcStats(!resumed);
            // Called with false here; update later calls showLevelUp(true) once XP has been
            // granted.
            unit.showLevelUp(false);
            // A fresh battle starts every hero at full HP and energy with no effects; a resumed
            // one subtracts the stored losses, e.g. maxHp 120 with 30 lost gives 90.
            if (!resumed) {
                unit.hp = unit.maxHp;
                unit.energy = unit.maxEnergy;
                for (int e = 0; e < unit.effects.length; ++e) {
                    for (int f = 0; f < unit.effects[0].length; ++f) {
                        unit.effects[e][f] = 0;
                    }
                }
            } else {
                unit.hp = unit.maxHp - this.unitStats[i][14];
                unit.energy = unit.maxEnergy - this.unitStats[i][15];
            }
            // prevHp is what the popup and the bars show before a hit, so it starts equal to hp.
            unit.prevHp = unit.hp;
            // A hero loaded with no HP counts as dead but is still written into tile layer 0
            // below.
            if (unit.hp <= 0) {
                unit.dead = true;
            }
            // Level-up pages start again from the first hero.
            levelUpIndex = 0;
            // Negative saved coordinates keep the hero off the map; setTileLayer would otherwise
            // throw on the index and record error 11.
            if (unit.tileX >= 0 && unit.tileY >= 0) {
                this.setTileLayer(unit.tileX, unit.tileY, 0, i);
            }
            // selectedAction picks the active action: 4 is the basic attack, 5 is defend, and 6 and
            // above index skills from 0. A value below 4 would index skills with a negative
            // number.
            if (unit.selectedAction == 4) {
                unit.currentStats = unit.attackStats;
            } else if (unit.selectedAction == 5) {
                unit.currentStats = unit.defendStats;
            } else {
                unit.currentStats = unit.skills[unit.selectedAction - 6];
            }
        }
        // Start with the first hero selected.
        selectedUnit = 0;
        // Enemies are built after heroes; the saved-effect restore that follows indexes both
        // arrays.
        this.loadEnemies(resumed);
        GameView.screen.paint(GameView.instance.graphics);
        // restore saved status effects: 101 = player unit, 102 = enemy unit, followed by the index and the effect values
        if (resumed && GameView.savedEffects.size() > 0) {
            // pos walks the flat vector: it sits on a tag, then on the index, then on each effect
            // value in row order, and the final ++pos steps past the last value to the next tag.
            // With a 4 by 3 effects table a record takes 14 entries.
            int pos = 0;
            do {
                Integer tag = (Integer)GameView.savedEffects.elementAt(pos);
                if (tag.intValue() == 101) {
                    ++pos;
                    int index = ((Integer)GameView.savedEffects.elementAt(pos)).intValue();
                    if (this.playerUnits.length > index) {
                        for (int x = 0; x < this.playerUnits[index].effects.length; ++x) {
                            for (int y = 0; y < this.playerUnits[index].effects[0].length; ++y) {
                                ++pos;
                                this.playerUnits[index].effects[x][y] = ((Integer)GameView.savedEffects.elementAt(pos)).intValue();
                            }
                        }
                    }
                } else if (tag.intValue() == 102) {
                    ++pos;
                    int index = ((Integer)GameView.savedEffects.elementAt(pos)).intValue();
                    if (this.enemyUnits.length > index) {
                        for (int x = 0; x < this.enemyUnits[index].effects.length; ++x) {
                            for (int y = 0; y < this.enemyUnits[index].effects[0].length; ++y) {
                                ++pos;
                                this.enemyUnits[index].effects[x][y] = ((Integer)GameView.savedEffects.elementAt(pos)).intValue();
                            }
                        }
                    }
                }
                ++pos;
            } while (pos < GameView.savedEffects.size());
        }
        // Cleared even when nothing was restored, so a later battle does not apply these values
        // again.
        GameView.savedEffects.removeAllElements();
        try {
            // The hero sheets are loaded first; the second sheet is loaded even for the one-hero
            // party of level 0, where paint draws it as the tutorial marker.
            System.gc();
            System.gc();
            this.charImages[0] = Image.createImage("/chars/paladin.png");
            this.charImages[1] = Image.createImage("/chars/mage.png");
            if (this.playerUnits.length > 2) {
                this.charImages[2] = Image.createImage("/chars/knight.png");
            }
            if (this.playerUnits.length > 3) {
                this.charImages[3] = Image.createImage("/chars/priest.png");
            }
            // colour swaps per sprite variant: source RGB followed by the replacement RGB of each variant
            int[][] colorSwaps = new int[56][];
            // Rows come in groups of four per enemy type, rows t * 4 to t * 4 + 3 for unitType t;
            // the three-value groups starting at columns 3 and 6 serve aiMode 1 and aiMode 2,
            // picked below by column = aiMode * 3.
            colorSwaps[0] = new int[]{24, 74, 8, 222, 0, 0, 8, 66, 189};
            colorSwaps[1] = new int[]{90, 156, 0, 255, 99, 8, 68, 132, 238};
            colorSwaps[2] = new int[9];
            colorSwaps[3] = new int[9];
            colorSwaps[4] = new int[]{24, 74, 8, 222, 0, 0, 8, 66, 189};
            colorSwaps[5] = new int[]{90, 156, 0, 255, 99, 8, 68, 132, 238};
            colorSwaps[6] = new int[9];
            colorSwaps[7] = new int[9];
            colorSwaps[8] = new int[]{148, 99, 33, 255, 99, 8, 206, 206, 206};
            colorSwaps[9] = new int[]{214, 165, 99, 255, 198, 156, 115, 115, 115};
            colorSwaps[10] = new int[9];
            colorSwaps[11] = new int[9];
            colorSwaps[12] = new int[]{255, 0, 0, 90, 156, 0, 255, 198, 156};
            colorSwaps[13] = new int[]{255, 99, 8, 169, 255, 51, 255, 0, 0};
            colorSwaps[14] = new int[]{255, 198, 156, 234, 255, 204, 255, 99, 8};
            colorSwaps[15] = new int[9];
            colorSwaps[16] = new int[]{68, 132, 238, 165, 189, 255, 91, 136, 253};
            colorSwaps[17] = new int[]{165, 189, 255, 255, 255, 255, 112, 234, 243};
            colorSwaps[18] = new int[]{255, 255, 255, 8, 66, 189, 0, 0, 0};
            colorSwaps[19] = new int[]{16, 123, 0, 255, 0, 0, 0, 0, 128};
            colorSwaps[20] = new int[]{173, 123, 57, 178, 178, 178, 231, 189, 99};
            colorSwaps[21] = new int[]{198, 148, 82, 207, 207, 207, 206, 206, 206};
            colorSwaps[22] = new int[]{231, 189, 99, 255, 255, 255, 255, 255, 255};
            colorSwaps[23] = new int[9];
            colorSwaps[24] = new int[9];
            colorSwaps[25] = new int[9];
            colorSwaps[26] = new int[9];
            colorSwaps[27] = new int[9];
            colorSwaps[28] = new int[]{90, 156, 0, 222, 0, 0, 8, 82, 239};
            colorSwaps[29] = new int[9];
            colorSwaps[30] = new int[9];
            colorSwaps[31] = new int[9];
            colorSwaps[32] = new int[]{99, 66, 33, 107, 107, 107, 99, 0, 0};
            colorSwaps[33] = new int[]{198, 148, 82, 156, 156, 156, 222, 0, 0};
            colorSwaps[34] = new int[]{231, 189, 99, 206, 206, 206, 222, 148, 140};
            colorSwaps[35] = new int[9];
            colorSwaps[36] = new int[]{8, 82, 239, 53, 53, 53, 0, 0, 0};
            colorSwaps[37] = new int[]{66, 132, 239, 181, 181, 181, 0, 0, 0};
            colorSwaps[38] = new int[]{165, 189, 255, 181, 181, 181, 0, 0, 0};
            colorSwaps[39] = new int[9];
            colorSwaps[40] = new int[9];
            colorSwaps[41] = new int[9];
            colorSwaps[42] = new int[9];
            colorSwaps[43] = new int[9];
            colorSwaps[44] = new int[]{222, 148, 140, 165, 189, 255, 104, 104, 104};
            colorSwaps[45] = new int[]{222, 0, 0, 68, 132, 238, 53, 53, 53};
            colorSwaps[46] = new int[]{99, 0, 0, 8, 66, 189, 0, 0, 0};
            colorSwaps[47] = new int[9];
            colorSwaps[48] = new int[9];
            colorSwaps[49] = new int[9];
            colorSwaps[50] = new int[9];
            colorSwaps[51] = new int[9];
            colorSwaps[52] = new int[9];
            colorSwaps[53] = new int[9];
            colorSwaps[54] = new int[9];
            colorSwaps[55] = new int[9];
            // Indexed by unitType, so enemy types run 0-13; fourteen types times four rows give
            // the 56 rows above.
            String[] enemySprites = new String[]{"/chars/bandit.png", "/chars/soldier.png", "/chars/elemental-earth.png", "/chars/elemental-fire.png", "/chars/elemental-water.png", "/chars/yeti.png", "/chars/anao.png", "/chars/kolrum.png", "/chars/arkan.png", "/chars/arkan_boss.png", "/chars/arkan_chief.png", "/chars/order_mage.png", "/chars/order_boss.png", "/chars/knight.png"};
            for (int i = 0; i < this.enemyUnits.length; ++i) {
                // Each spriteIndex is decoded once and reused; enemy 9 of level 8 is decoded again
                // even when its slot is filled.
                if (this.enemyImages[this.enemyUnits[i].spriteIndex] != null && (this.level != 8 || i != 9)) continue;
                // Enemies with a non-zero aiMode get a recoloured copy of their type's sheet;
                // aiMode 0 uses the file as it is, below.
                if (this.enemyUnits[i].aiMode != 0) {
                    InputStream stream = this.getClass().getResourceAsStream(enemySprites[this.enemyUnits[i].unitType]);
                    this.imageLoader = new PngColorChangerInputStream(stream);
                    // First row of the type's group, e.g. unitType 3 starts at row 12.
                    int row = this.enemyUnits[i].unitType * 4;
                    // Start column of the replacement: aiMode 1 reads columns 3-5 and aiMode 2
                    // columns 6-8; for unitType 3 and aiMode 2, the colour at row 12 columns 0-2
                    // becomes row 12 columns 6-8.
                    int column = this.enemyUnits[i].aiMode * 3;
                    for (int c = 0; c < 4; ++c) {
                        // The test reads the group's first row on all four passes, so a group
                        // whose first row sums to 0 adds no replacement at all.
                        if (colorSwaps[row][0] + colorSwaps[row][1] + colorSwaps[row][2] <= 0) continue;
                        this.imageLoader.addReplacement((char)colorSwaps[row + c][0], (char)colorSwaps[row + c][1], (char)colorSwaps[row + c][2], (char)colorSwaps[row + c][0 + column], (char)colorSwaps[row + c][1 + column], (char)colorSwaps[row + c][2 + column]);
                    }
                    // toImage decodes the stream with the replacements applied; the loader is then
                    // closed and dropped before the next enemy.
                    this.enemyImages[this.enemyUnits[i].spriteIndex] = this.imageLoader.toImage();
                    this.imageLoader.close();
                    this.imageLoader = null;
                    System.gc();
                    continue;
                }
                // aiMode 0 loads the sheet with no colour changes.
                this.enemyImages[this.enemyUnits[i].spriteIndex] = Image.createImage(enemySprites[this.enemyUnits[i].unitType]);
            }
            // Repaint the loading view after the enemy sprites.
            GameView.screen.paint(GameView.instance.graphics);
            String[] backgrounds = new String[]{"/background_field.png", "/background_field.png", "/background_field.png", "/background_snowmountain.png", "/background_cave.png", "/background_field.png", "/background_field.png", "/background_temple_inside.png"};
            // Background by level: 0, 2 and 3 use entry 0; 1 and 4 entry 1; 5 entry 2; 6 and 9
            // entry 3; 7 and 8 entry 4; 10 entry 5; 11 entry 6; any other level entry 7.
            int backgroundIndex = 0;
            if (this.level != 0 && this.level != 2 && this.level != 3) {
                if (this.level == 1 || this.level == 4) {
                    backgroundIndex = 1;
                } else if (this.level == 5) {
                    backgroundIndex = 2;
                } else if (this.level == 6 || this.level == 9) {
                    backgroundIndex = 3;
                } else if (this.level == 7 || this.level == 8) {
                    backgroundIndex = 4;
                } else if (this.level == 10) {
                    backgroundIndex = 5;
                } else if (this.level == 11) {
                    backgroundIndex = 6;
                } else {
                    backgroundIndex = 7;
                }
            }
            // The local path array is cleared so its strings can go with the gc call that follows.
            for (int i = 0; i < enemySprites.length; ++i) {
                enemySprites[i] = null;
            }
            System.gc();
            // In liteMode all ten face slots hold the same shared sheet, so any index draws a
            // picture.
            if (this.liteMode) {
                for (int i = 0; i < this.faceImages.length; ++i) {
                    this.faceImages[i] = Image.createImage("/chars/faceset.png");
                }
            } else {
                // Hero faces 0-3 and slot 4 load on every level; the sleep pauses the thread for
                // 100 ms between loads, and an interrupt only prints its trace.
                this.faceImages[0] = Image.createImage("/chars/faceset_paladin.png");
                System.gc();
                try {
                    Thread.sleep(100L);
                }
                catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
                System.gc();
                this.faceImages[1] = Image.createImage("/chars/faceset_mage.png");
                this.faceImages[2] = Image.createImage("/chars/faceset_knight.png");
                this.faceImages[3] = Image.createImage("/chars/faceset_priest.png");
                this.faceImages[4] = Image.createImage("/chars/faceset_narrador.png");
                System.gc();
                // Slots 5-9 are filled only on the levels listed and stay null on the others.
                if (this.level == 0) {
                    this.faceImages[5] = Image.createImage("/chars/faceset_king.png");
                }
                if (this.level == 2 || this.level == 4 || this.level == 8) {
                    this.faceImages[6] = Image.createImage("/chars/faceset_anao.png");
                }
                if (this.level == 2) {
                    this.faceImages[7] = Image.createImage("/chars/faceset_soldier.png");
                }
                if (this.level == 12 || this.level == 13) {
                    this.faceImages[8] = Image.createImage("/chars/faceset_orderboss.png");
                }
                if (this.level == 12) {
                    this.faceImages[9] = Image.createImage("/chars/faceset_ordermage.png");
                }
            }
            GameView.screen.paint(GameView.instance.graphics);
            System.gc();
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            // Widths other than 240 load a frame and a fill for the corner bars; width 240 loads
            // only the bottom panel into barImage.
            if (!this.liteMode) {
                if (GameView.screenWidth != 240) {
                    this.barImage = Image.createImage("/barra.png");
                }
                if (GameView.screenWidth != 240) {
                    this.barFillImage = Image.createImage("/barra2.png");
                } else {
                    this.barImage = Image.createImage("/barra3.png");
                }
            }
            System.gc();
            // The effects sheet is loaded on every level.
            this.effectsImage = Image.createImage("/efeitos.png");
            System.gc();
            // paint centres the combat popup on this image's width and height.
            this.backgroundImage = Image.createImage(backgrounds[backgroundIndex]);
            System.gc();
            // Four frame pieces around the combat popup; paint skips them in liteMode.
            if (!this.liteMode) {
                this.borderImages[0] = Image.createImage("/borda1.png");
                System.gc();
                this.borderImages[1] = Image.createImage("/borda2.png");
                System.gc();
                this.borderImages[2] = Image.createImage("/borda3.png");
                System.gc();
                this.borderImages[3] = Image.createImage("/borda4.png");
            }
            System.gc();
            this.arrowImage = Image.createImage("/seta.png");
            this.iconImage = Image.createImage("/icones.png");
            System.gc();
            System.gc();
        }
        catch (IOException ioException) {
            // Image.createImage throws IOException when a resource cannot be read; that stops the
            // remaining loads in this block, the fields not reached stay null, and construction
            // goes on.
            ioException.printStackTrace();
        }
        statLines[0] = "       " + GameData.heroLabels[selectedUnit] + " ";
        statLines[1] = "  ";
        statLines[2] = "       ";
        statLines[3] = " ";
        statLines[4] = "ATRIBUTOS:";
        statLines[5] = "?+[" + this.playerUnits[selectedUnit].attack + "] For\u00e7a";
        statLines[6] = "?+[" + this.playerUnits[selectedUnit].intelligence + "] Intelig\u00eancia";
        statLines[7] = "?+[" + this.playerUnits[selectedUnit].vitality + "] Vitalidade";
        statLines[8] = "?+[" + this.playerUnits[selectedUnit].endurance + "] Energia";
        statLines[9] = "?+[" + this.playerUnits[selectedUnit].regen + "] Regenera\u00e7\u00e3o ";
        statLines[10] = "Pontos a     (voltar)";
        statLines[11] = "distribuir: " + this.playerUnits[selectedUnit].savedPoints;
        statLines[12] = " ";
        statLines[13] = " ";
        statLines[14] = " ";
        statLines[15] = " ";
        // unitMenu sits at the same panelY as detailPanel.
        this.unitMenu = new MenuPanel(0, panelY, 128, 128, 7, 100, statLines, 0);
        // The static lines are then cleared and the array released.
        for (int i = 0; i < statLines.length; ++i) {
            statLines[i] = null;
        }
        statLines = null;
        // Level 0 turns the tutorial marker on at tile (14, 6).
        if (this.level == 0) {
            this.tutorialOn = true;
            this.tutorialTarget[0] = 0;
            this.tutorialTarget[1] = 14;
            this.tutorialTarget[2] = 6;
        }
        // Only a fresh battle autosaves: with the splash saving indicator on, hero and enemy
        // states are written back to the tables, then slots 0 and 3 are saved with the second
        // argument true.
        if (!resumed) {
            eMIDlet.splash.saving = true;
            eMIDlet.splash.progress = 0;
            GameView.screen.paint(GameView.instance.graphics);
            GameView.loading = true;
            GameView.saveHeroStates(true);
            GameView.saveEnemyStates();
            SaveSlots.saveSlot(0, true);
            SaveSlots.saveSlot(3, true);
            GameView.loading = false;
            eMIDlet.splash.saving = false;
        }
        // The hero state table is released once the units are built. Later code must use the unit
        // fields, not unitStats.
        this.unitStats = null;
        // Starts the level's event script at the stored counters, now that units and images exist.
        GameView.runCommand(this.level, GameData.counters[0], GameData.counters[2]);
        GameView.loading = false;
        // Clears all floating texts and timers so the battle starts with no animation.
        this.addFloatingText(false, 0, 0, 0, 0, 0);
        System.gc();
        // Music starts only when enabled in GameData and not in liteMode.
        if (GameData.musicEnabled && !this.liteMode) {
            MusicPlayer.play("/theme.mid");
        }
        System.gc();
        // From here on paint stops showing the loading text, since GameView.screen is this object.
        GameView.screen = this;
        System.gc();
    }

    /**
     * Builds enemyUnits from GameData.enemyStates. A fresh battle first zeroes that table and
     * fills it from the level's encounter table and enemy stats; a resumed one uses the saved rows
     * as they are. Only rows before the first one whose column 6 is 0 become units, and each unit
     * is placed in tile layer 1 unless it is dead.
     */
    private void loadEnemies(boolean resumedBattle) {
        int count = 0;
        if (!resumedBattle) {
            // The whole table is zeroed so rows past this level's encounters end the count below.
            for (int i = 0; i < GameData.enemyStates.length; ++i) {
                for (int j = 0; j < GameData.enemyStates[0].length; ++j) {
                    GameData.enemyStates[i][j] = 0;
                }
            }
            // Copies the level's encounter row into the working table. Columns 0-5 are type,
            // aiMode, aiParam, x, y and facing; 6-8 come from the level's enemy stats; 10 is set to
            // 5; 11-12 hold HP and energy lost, 13 the taunt flag, and 14 the taunt timer.
            for (int i = 0; i < GameData.encounterTables[this.level].length; ++i) {
                GameData.enemyStates[i][0] = GameData.encounterTables[this.level][i][0];
                GameData.enemyStates[i][1] = GameData.encounterTables[this.level][i][1];
                GameData.enemyStates[i][2] = GameData.encounterTables[this.level][i][2];
                GameData.enemyStates[i][3] = GameData.encounterTables[this.level][i][3];
                GameData.enemyStates[i][4] = GameData.encounterTables[this.level][i][4];
                GameData.enemyStates[i][5] = GameData.encounterTables[this.level][i][5];
                GameData.enemyStates[i][6] = GameData.enemyLevelStats[this.level][0];
                GameData.enemyStates[i][7] = GameData.enemyLevelStats[this.level][1];
                GameData.enemyStates[i][8] = GameData.enemyLevelStats[this.level][2];
                GameData.enemyStates[i][9] = 0;
                GameData.enemyStates[i][10] = 5;
                GameData.enemyStates[i][11] = 0;
                GameData.enemyStates[i][12] = 0;
                GameData.enemyStates[i][13] = 0;
                GameData.enemyStates[i][14] = 0;
            }
        }
        // Counting stops at the first row with no vitality, so enemies must sit in consecutive
        // rows from row 0.
        for (int i = 0; i < GameData.enemyStates.length && GameData.enemyStates[i][6] > 0; ++i) {
            ++count;
        }
        // The array length is the enemy count that tile layer 1 values are compared against.
        this.enemyUnits = new Unit[count];
        for (int i = 0; i < count; ++i) {
            this.enemyUnits[i] = new Unit(true);
            Unit enemy = this.enemyUnits[i];
            enemy.hostile = true;
            enemy.unitIndex = i;
            // Type picks the sprite file and several branches in applyAction; aiMode picks the
            // recolour and the default action.
            enemy.unitType = GameData.enemyStates[i][0];
            enemy.aiMode = GameData.enemyStates[i][1];
            // Column 2 is copied into phase.
            enemy.phase = GameData.enemyStates[i][2];
            // Four sprite slots per unit type, one per aiMode. For example, type 13 mode 2 gives
            // 54, which must stay below the 70 entries of enemyImages.
            enemy.spriteIndex = enemy.unitType * 4 + enemy.aiMode;
            // XP given to each living hero when this enemy dies from a hero's action.
            enemy.expReward = GameData.enemyStates[i][8];
            // Stronger variants give more XP: aiMode 1 or type 13 adds a third, and type 13 then a
            // quarter more, e.g. 30 becomes 40 and then 50.
            if (enemy.aiMode == 1 || enemy.unitType == 13) {
                enemy.expReward += enemy.expReward / 3;
                if (enemy.unitType == 13) {
                    enemy.expReward += enemy.expReward / 4;
                }
            }
            enemy.tileX = GameData.enemyStates[i][3];
            enemy.tileY = GameData.enemyStates[i][4];
            enemy.facing = GameData.enemyStates[i][5];
            // The vitality scaling below runs only on a fresh battle.
            enemy.baseVitality = GameData.enemyStates[i][6];
            // aiMode 2 loses a quarter, aiMode 1 or type 13 doubles, and type 10 with aiMode 1
            // doubles again: a base of 40 gives 30, 80 or 160.
            if (!resumedBattle) {
                if (enemy.aiMode != 1 && enemy.unitType != 13) {
                    if (enemy.aiMode == 2) {
                        enemy.baseVitality = enemy.baseVitality - enemy.baseVitality / 4;
                    }
                } else {
                    enemy.baseVitality = enemy.baseVitality * 2;
                    if (enemy.unitType == 10) {
                        enemy.baseVitality = enemy.baseVitality * 2;
                    }
                }
            }
            // Endurance takes the unscaled column 6 value.
            enemy.baseEndurance = GameData.enemyStates[i][6];
            enemy.baseAttack = GameData.enemyStates[i][7];
            enemy.experience = GameData.enemyStates[i][8];
            // Fresh rows hold 0 and 5 in these columns.
            enemy.baseMinDamage = GameData.enemyStates[i][9];
            enemy.baseMaxDamage = GameData.enemyStates[i][10];
            // Columns 13 and 14 restore taunt and its timer on a resumed battle; fresh rows hold
            // 0.
            if (GameData.enemyStates[i][13] == 1) {
                enemy.taunting = true;
            }
            enemy.tauntTimer = GameData.enemyStates[i][14];
            // minDamage and maxDamage are read right after this call to build the two action
            // tables; recalcStats runs again once currentStats is set.
            enemy.recalcStats(!resumedBattle);
            // Basic melee action: id 99, no energy cost, range 1; applyAction treats 99 as a plain
            // weapon hit and startCombat charges nothing for it.
            enemy.attackStats[0] = 99;
            enemy.attackStats[1] = 0;
            enemy.attackStats[2] = 0;
            enemy.attackStats[3] = 1;
            // aiMode 1 and type 13 hit a quarter harder in melee, e.g. 8-12 becomes 10-15.
            if (enemy.aiMode != 1 && enemy.unitType != 13) {
                enemy.attackStats[4] = enemy.minDamage;
                enemy.attackStats[5] = enemy.maxDamage;
            } else {
                enemy.attackStats[4] = enemy.minDamage + enemy.minDamage / 4;
                enemy.attackStats[5] = enemy.maxDamage + enemy.maxDamage / 4;
            }
            // Default action; aiMode 1 and 2 switch to the ranged table below.
            enemy.currentStats = enemy.attackStats;
            // Ranged action: id 77, no cost, range 3; like 99 it is a plain hit in applyAction and
            // is free in startCombat.
            enemy.rangedStats[0] = 77;
            enemy.rangedStats[1] = 0;
            enemy.rangedStats[2] = 0;
            enemy.rangedStats[3] = 3;
            // aiMode 2 uses the ranged action with the quarter bonus; aiMode 1 uses it at base
            // damage.
            if (enemy.aiMode == 2) {
                enemy.rangedStats[4] = enemy.minDamage + enemy.minDamage / 4;
                enemy.rangedStats[5] = enemy.maxDamage + enemy.maxDamage / 4;
                enemy.currentStats = enemy.rangedStats;
            } else {
                enemy.rangedStats[4] = enemy.minDamage;
                enemy.rangedStats[5] = enemy.maxDamage;
                if (enemy.aiMode == 1) {
                    enemy.currentStats = enemy.rangedStats;
                }
            }
            enemy.recalcStats(!resumedBattle);
            // A fresh enemy starts full, with no effects, and goes into layer 1; a resumed one
            // subtracts the stored HP and energy losses and goes into layer 1 only if still alive.
            if (!resumedBattle) {
                this.setTileLayer(enemy.tileX, enemy.tileY, 1, i);
                enemy.hp = enemy.maxHp;
                enemy.energy = enemy.maxEnergy;
                for (int e = 0; e < enemy.effects.length; ++e) {
                    for (int f = 0; f < enemy.effects[0].length; ++f) {
                        enemy.effects[e][f] = 0;
                    }
                }
            } else {
                enemy.hp = enemy.maxHp - GameData.enemyStates[i][11];
                enemy.energy = enemy.maxEnergy - GameData.enemyStates[i][12];
                if (enemy.hp <= 0) {
                    enemy.dead = true;
                } else {
                    this.setTileLayer(enemy.tileX, enemy.tileY, 1, i);
                }
            }
            // prevHp starts equal to hp so the bars show no pending loss.
            enemy.prevHp = enemy.hp;
            // On levels 2, 4 and 12, a resumed battle with GameData.active false removes enemy 0
            // by marking it dead and hidden with 0 HP.
            if ((this.level == 2 || this.level == 4 || this.level == 12) && i == 0 && resumed && !GameData.active) {
                enemy.dead = true;
                enemy.visible = false;
                enemy.hp = 0;
            }
            // A fresh level 4 starts with only enemy 0 active; the others are hidden and counted
            // as dead.
            if (this.level == 4 && i > 0 && !resumed) {
                enemy.visible = false;
                enemy.dead = true;
            }
        }
        // The flag is used by this build only, so the next build starts from false.
        GameData.active = false;
    }

    /**
     * Called each frame with the elapsed time. Nothing runs while GameView is loading or after the
     * battle ended; otherwise, in order: the end of a floating-text animation, game over, level-up
     * refresh, one script check, unit movement, the turn change, one step of the enemy turn, and
     * effect ticks. Exceptions in the guarded parts are stored as errorCode and errorClass instead
     * of escaping.
     */
    public final void update(long deltaTime) {
        if (GameView.loading) {
            return;
        }
        if (this.ended) {
            return;
        }
        this.updating = true;
        // The long delta is narrowed to int here.
        this.timer = (int)(this.timer + deltaTime);
        // e.g. timer 700 gives 700 >> 8 = 2, and & 3 keeps the frame within 0-3.
        animFrame = this.timer >> 8 & 3;
        try {
            // While below 10, floatOffset follows (timer >> 8) & 15, so numbers rise one pixel per
            // 256 timer units; at timer 2560 it reaches 10 and the next frame ends the animation.
            if (this.animating) {
                if (this.floatOffset < 10) {
                    this.floatOffset = this.timer >> 8 & 15;
                } else if (this.floatOffset >= 10) {
                    // Ending an animation settles its results; deaths are checked only now, after
                    // the floating numbers have played.
                    this.floatOffset = 16;
                    this.animating = false;
                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        this.checkUnitDeath(this.playerUnits[i]);
                    }
                    // Enemies already marked dead are skipped.
                    for (int i = 0; i < this.enemyUnits.length; ++i) {
                        if (!this.enemyUnits[i].dead) {
                            this.checkUnitDeath(this.enemyUnits[i]);
                        }
                    }
                    // victory waits for the animation, so the kill numbers show before the script
                    // reacts.
                    if (this.allEnemiesDown) {
                        this.victory = true;
                    }
                    // Clears all floating texts; XP texts added below start a new animation.
                    this.addFloatingText(false, 0, 0, 0, 0, 0);
                    this.effectPending = false;
                    // Closing the combat popup marks the acting unit blocked: the selected hero,
                    // or the current enemy, whose turn state 5 waits for this.
                    if (this.combatBanner) {
                        if (this.playerPhase) {
                            this.playerUnits[selectedUnit].blocked = true;
                        } else {
                            this.enemyUnits[this.enemyIndex].blocked = true;
                        }
                        this.combatBanner = false;
                    }
                    // Script commands 103 and 104 were held until this animation ended.
                    this.scriptWait = false;
                    // XP collected in xp during the action is shown as a kind 6 number, added to
                    // experience and zeroed, and a new animation starts; needsRefresh then checks
                    // level-ups once it ends.
                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        if (this.playerUnits[i].xp > 0) {
                            this.addFloatingText(true, this.playerUnits[i].tileX, this.playerUnits[i].tileY, this.playerUnits[i].xp, 6, 0);
                            this.playerUnits[i].experience += this.playerUnits[i].xp;
                            this.playerUnits[i].xp = 0;
                            this.floatOffset = 0;
                            this.timer = 0;
                            this.animating = true;
                            this.needsRefresh = true;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            this.errorClass = e.getClass().getName();
            this.errorCode = 2;
            this.errorOccurred = true;
        }
        // Game over hands the screen to the splash screen, stops further updates and resets the
        // level with both flags false.
        if (this.gameOver) {
            GameView.loading = true;
            GameView.screen = eMIDlet.splash;
            this.ended = true;
            GameView.resetLevel(false, false);
            return;
        }
        // Level-up checks wait until the XP animation has finished.
        if (this.needsRefresh && !this.animating) {
            for (int i = 0; i < this.playerUnits.length; ++i) {
                this.playerUnits[i].showLevelUp(true);
            }
            this.needsRefresh = false;
        }
        // Command at the script cursor counters[1]; for 101 and 102 the following entry is a unit
        // index.
        int command = GameData.eventScripts[this.level][GameData.counters[1]];
        try {
            if (this.scripted) {
                // While a 302 step is pending, the level advances only once victory is set and no
                // animation, level-up page or dialogue is showing.
                if (GameData.eventScripts[this.level][GameData.counters[2]] == 302) {
                    // Without victory the 302 step falls through and the rest of the frame runs;
                    // with victory the frame ends here either way.
                    if (this.victory) {
                        if (!this.animating && !levelUpShown && !this.dialogOpen) {
                            GameView.loading = true;
                            GameView.screen = eMIDlet.splash;
                            GameView.screen.paint(GameView.instance.graphics);
                            GameView.runCommand(this.level, GameData.counters[0], GameData.counters[2]);
                            return;
                        }
                        return;
                    }
                } else if (command == 101) {
                    // 101 waits until the given hero stops moving, 102 the same for an enemy; the
                    // script then advances.
                    if (!this.playerUnits[GameData.eventScripts[this.level][GameData.counters[1] + 1]].moving) {
                        GameView.runCommand(this.level, GameData.counters[0], GameData.counters[2]);
                    }
                } else if (command == 102) {
                    if (!this.enemyUnits[GameData.eventScripts[this.level][GameData.counters[1] + 1]].moving) {
                        GameView.runCommand(this.level, GameData.counters[0], GameData.counters[2]);
                    }
                } else if (command != 103 && command != 104) {
                    // 105 waits for the dialogue box to close.
                    if (command == 105) {
                        if (!this.dialogOpen) {
                            GameView.runCommand(this.level, GameData.counters[0], GameData.counters[2]);
                        }
                    } else if (command != 106 && command != 107) {
                        // 109 and 111, like 106 and 107, advance at once; any other command, such
                        // as 108, waits here, and onKey advances 108 on a key press.
                        if (command == 109) {
                            GameView.runCommand(this.level, GameData.counters[0], GameData.counters[2]);
                        } else if (command == 110) {
                            // 110 waits until every hero has stopped and restarts the timer before
                            // advancing.
                            boolean allStopped = true;
                            for (int i = 0; i < this.playerUnits.length; ++i) {
                                if (this.playerUnits[i].moving) {
                                    allStopped = false;
                                }
                            }
                            if (allStopped) {
                                this.timer = 0;
                                GameView.runCommand(this.level, GameData.counters[0], GameData.counters[2]);
                            }
                        } else if (command == 111) {
                            GameView.runCommand(this.level, GameData.counters[0], GameData.counters[2]);
                        }
                    } else {
                        GameView.runCommand(this.level, GameData.counters[0], GameData.counters[2]);
                    }
                } else if (!this.scriptWait) {
                    // 103 and 104 advance once scriptWait is clear.
                    GameView.runCommand(this.level, GameData.counters[0], GameData.counters[2]);
                }
            } else if (this.victory) {
                // Outside a script, victory runs the next command once no animation, level-up page
                // or dialogue is showing, and returns every frame until then, so units and turns
                // stop updating.
                if (!this.animating && !levelUpShown && !this.dialogOpen) {
                    GameView.runCommand(this.level, GameData.counters[0], GameData.counters[2]);
                }
                return;
            }
        }
        catch (Exception e) {
            this.errorClass = e.getClass().getName();
            this.errorCode = 3;
            this.errorOccurred = true;
        }
        // Each unit advances its own movement and animation by the elapsed time.
        if (this.playerUnits != null) {
            for (int i = 0; i < this.playerUnits.length; ++i) {
                this.playerUnits[i].advance((int)deltaTime);
            }
        }
        if (this.enemyUnits != null) {
            for (int i = 0; i < this.enemyUnits.length; ++i) {
                this.enemyUnits[i].advance((int)deltaTime);
            }
        }
        try {
            // The turn banner holds until timer reaches 1500; then layers are rebuilt from unit
            // positions, marks cleared and the phase flipped.
            if (this.turnChanging) {
                this.effectPending = false;
                this.showFace = false;
                if (!this.playerPhase) {
                    // In the enemy phase the view follows the cursor: offset = cursor minus half
                    // the screen in tiles, e.g. width 176 gives 176 / 20 / 2 = 4 columns.
                    map.setOffset(this.cursorX - GameView.screenWidth / 20 / 2, this.cursorY - GameView.screenHeight / 20 / 2);
                }
                if (this.timer >= 1500 && (this.timer < 4000 || this.timer > 2000)) {
                    // Layers 0 and 1 are rebuilt from scratch from each unit's tile; dead heroes
                    // are written back, dead enemies are not.
                    for (int x = 0; x < map.mapWidth; ++x) {
                        for (int y = 0; y < map.mapHeight; ++y) {
                            this.setTileLayer(x, y, 0, 5);
                            this.setTileLayer(x, y, 1, 15);
                        }
                    }
                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        this.setTileLayer(this.playerUnits[i].tileX, this.playerUnits[i].tileY, 0, i);
                    }
                    for (int i = 0; i < this.enemyUnits.length; ++i) {
                        if (!this.enemyUnits[i].dead) {
                            this.setTileLayer(this.enemyUnits[i].tileX, this.enemyUnits[i].tileY, 1, i);
                        }
                    }
                    this.turnChanging = false;
                    this.addFloatingText(false, 0, 0, 0, 0, 0);
                    clearTileLayer(2);
                    clearTileLayer(3);
                    // Set when applyEffects reports that any unit of the incoming side acted; an
                    // animation then shows the results before anyone moves.
                    boolean anyActed = false;
                    // Starting the enemy phase resets every enemy's turn flags, applies their
                    // effects and starts the state machine at enemy 0 in state 0.
                    if (this.playerPhase) {
                        this.playerPhase = false;
                        this.enemyIndex = 0;
                        this.enemyTurnState = 0;
                        for (int i = 0; i < this.enemyUnits.length; ++i) {
                            this.enemyUnits[i].turnDone = false;
                            this.enemyUnits[i].blocked = false;
                            this.enemyUnits[i].acted = false;
                            this.enemyUnits[i].applyEffects(false);
                            if (this.enemyUnits[i].acted) {
                                anyActed = true;
                            }
                        }
                    } else {
                        // Starting the player phase does the same for heroes and ends the resumed
                        // state.
                        this.playerPhase = true;
                        for (int i = 0; i < this.playerUnits.length; ++i) {
                            this.playerUnits[i].turnDone = false;
                            this.playerUnits[i].blocked = false;
                            this.playerUnits[i].acted = false;
                            this.playerUnits[i].applyEffects(false);
                            if (this.playerUnits[i].acted) {
                                anyActed = true;
                            }
                        }
                        resumed = false;
                    }
                    if (anyActed) {
                        this.animating = true;
                        this.floatOffset = 0;
                        this.timer = 0;
                    }
                }
            }
        }
        catch (Exception e) {
            this.errorClass = e.getClass().getName();
            this.errorCode = 4;
            this.errorOccurred = true;
        }
        // The enemy turn advances one state per frame and only when no animation is running.
        if (!this.animating) {
            try {
                // enemy turn: 0 choose target, 1 try attack, 2 move, 3 wait for move, 4 attack, 5 wait for combat, 6 next enemy
                if (!this.playerPhase && !this.scripted && !this.turnChanging) {
                    if (this.enemyTurnState == 0) {
                        // Dead enemies and stunned ones (effectToggle, set by action 10) go
                        // straight to the next enemy.
                        if (!this.enemyUnits[this.enemyIndex].dead && !this.enemyUnits[this.enemyIndex].effectToggle) {
                            this.enemyUnits[this.enemyIndex].chooseTarget();
                            this.enemyTurnState = 1;
                        } else {
                            this.enemyTurnState = 6;
                        }
                    } else if (this.enemyTurnState == 1) {
                        // A taunting enemy skips the attack from where it stands, and hasTarget
                        // alone decides the next state.
                        if (!this.enemyUnits[this.enemyIndex].taunting) {
                            this.enemyUnits[this.enemyIndex].attackTarget();
                        }
                        if (this.enemyUnits[this.enemyIndex].hasTarget) {
                            this.enemyTurnState = 5;
                        } else {
                            this.enemyTurnState = 2;
                        }
                    } else if (this.enemyTurnState == 2) {
                        this.enemyUnits[this.enemyIndex].pursueTarget();
                        this.enemyTurnState = 3;
                    } else if (this.enemyTurnState == 3) {
                        // Waits until the enemy's turnDone is set.
                        if (this.enemyUnits[this.enemyIndex].turnDone) {
                            this.enemyTurnState = 4;
                        }
                    } else if (this.enemyTurnState == 4) {
                        this.enemyUnits[this.enemyIndex].attackTarget();
                        this.enemyTurnState = 5;
                    } else if (this.enemyTurnState == 5) {
                        // Waits until the action has blocked the enemy and the combat popup has
                        // closed.
                        if (this.enemyUnits[this.enemyIndex].blocked && !this.combatBanner) {
                            this.enemyTurnState = 6;
                        }
                    } else if (this.enemyTurnState == 6) {
                        // After the last enemy, state 7 parks the machine and the turn banner
                        // starts with the timer at 0.
                        if (this.enemyIndex + 1 < this.enemyUnits.length) {
                            ++this.enemyIndex;
                            this.enemyTurnState = 0;
                        } else {
                            this.enemyTurnState = 7;
                            this.timer = 0;
                            this.turnChanging = true;
                        }
                    }
                }
            }
            catch (Exception e) {
                this.errorClass = e.getClass().getName();
                this.errorCode = 1;
                this.errorOccurred = true;
                System.out.println("achou erro no try catch!");
            }
        }
        // Every unit ticks its effect animation while effectPending is set; the two combat units
        // tick on every frame.
        if (this.effectPending) {
            for (int i = 0; i < this.playerUnits.length; ++i) {
                this.playerUnits[i].tickEffects(deltaTime);
            }
            for (int i = 0; i < this.enemyUnits.length; ++i) {
                this.enemyUnits[i].tickEffects(deltaTime);
            }
        }
        if (this.attacker != null) {
            this.attacker.tickEffects(deltaTime);
        }
        if (this.defender != null) {
            this.defender.tickEffects(deltaTime);
        }
        this.updating = false;
        if (this.ended) {
            return;
        }
    }

    /**
     * Draws one frame. An error or the loading state replaces everything; otherwise the map view
     * is drawn only when no full-screen layer (combat popup, skill or unit panel, dialogue
     * picture, damage wipe) is active, and overlays follow in a fixed order so later ones cover
     * earlier ones. Some overlays also move the modal state on, such as damagePending becoming
     * combatBanner.
     */
    public final void paint(Graphics graphics) {
        if (this.errorOccurred) {
            graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            graphics.setColor(255, 255, 255);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; 17 used below is TOP | HCENTER and 3 is
            // HCENTER | VCENTER.
            graphics.drawString("!!! " + this.errorCode + "; !! " + this.errorClass, 0, 0, 20);
            graphics.drawString(this.errorClass, 0, 20, 20);
            return;
        }
        try {
            // While GameView.screen is another object, as during construction, only the loading
            // text is shown.
            if (GameView.loading || GameView.screen != this) {
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                graphics.setColor(255, 255, 255);
                graphics.drawString("Carregando...Essence", 0, GameView.screenHeight / 2, 20);
                return;
            }
            if (!this.combatBanner && !skillMode && !this.unitMenuOpen && !this.showDialog && !this.damagePending) {
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                // Tiles are 20 pixels; the screen x of tile x is (x - map.offsetX) * 20, e.g. tile
                // 7 with offset 3 is at 80.
                map.draw(graphics);
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                // Movement tiles (layer 2 = 1) get a black outer square, a black inner square and
                // a white square between them.
                if (this.targetMode) {
                    for (int x = 0; x < map.mapWidth; ++x) {
                        for (int y = 0; y < map.mapHeight; ++y) {
                            if (this.getTileLayer(x, y, 2) != 1) continue;
                            graphics.setColor(0, 0, 0);
                            graphics.drawRect((x - map.offsetX) * 20, (y - map.offsetY) * 20, 20, 20);
                            graphics.setColor(0, 0, 0);
                            graphics.drawRect((x - map.offsetX) * 20 + 2, (y - map.offsetY) * 20 + 2, 16, 16);
                            graphics.setColor(255, 255, 255);
                            graphics.drawRect((x - map.offsetX) * 20 + 1, (y - map.offsetY) * 20 + 1, 18, 18);
                        }
                    }
                }
                // Action range (layer 3 values 1 and 2); value 2, a valid target, is filled red
                // unless it is also a shown movement tile, which stays white.
                if (this.moveSelecting) {
                    for (int x = 0; x < map.mapWidth; ++x) {
                        for (int y = 0; y < map.mapHeight; ++y) {
                            if (this.getTileLayer(x, y, 3) != 1 && this.getTileLayer(x, y, 3) != 2) continue;
                            graphics.setColor(0, 0, 0);
                            graphics.drawRect((x - map.offsetX) * 20, (y - map.offsetY) * 20, 20, 20);
                            graphics.setColor(128, 0, 0);
                            graphics.drawRect((x - map.offsetX) * 20 + 2, (y - map.offsetY) * 20 + 2, 16, 16);
                            if (this.targetMode && this.getTileLayer(x, y, 2) == 1) {
                                graphics.setColor(255, 255, 255);
                            } else if (this.getTileLayer(x, y, 3) != 0 && this.getTileLayer(x, y, 3) == 2) {
                                graphics.setColor(255, 0, 0);
                                graphics.fillRect((x - map.offsetX) * 20 + 1, (y - map.offsetY) * 20 + 1, 18, 18);
                            } else {
                                graphics.setColor(0, 0, 0);
                            }
                            graphics.drawRect((x - map.offsetX) * 20 + 1, (y - map.offsetY) * 20 + 1, 18, 18);
                        }
                    }
                }
                if (!this.unitsHidden && !this.showDialog) {
                    // Dead units are drawn first, so living units drawn by the tile scan below
                    // appear over them.
                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        if (this.playerUnits[i].dead) {
                            this.playerUnits[i].render(3, graphics);
                        }
                    }
                    for (int i = 0; i < this.enemyUnits.length; ++i) {
                        if (this.enemyUnits[i].dead) {
                            this.enemyUnits[i].render(3, graphics);
                        }
                    }
                    // Tutorial marker, drawn only while its column is left of the view's right
                    // edge; the 20 by 24 clip with the image raised 48 pixels shows one area of
                    // charImages[1].
                    if (this.tutorialOn && this.tutorialTarget[0] == 0 && this.tutorialTarget[1] < map.offsetX + map.viewCols) {
                        graphics.setClip((this.tutorialTarget[1] - map.offsetX) * 20, (this.tutorialTarget[2] - map.offsetY) * 20, 20, 24);
                        graphics.drawImage(this.charImages[1], (this.tutorialTarget[1] - map.offsetX) * 20, (this.tutorialTarget[2] - map.offsetY) * 20 - 48, 20);
                    }
                    // Living units are drawn by scanning tiles column by column; a layer value at
                    // or above the array length means an empty tile.
                    for (int x = 0; x < map.mapWidth; ++x) {
                        for (int y = 0; y < map.mapHeight; ++y) {
                            int pLayer = this.getTileLayer(x, y, 0);
                            int eLayer = this.getTileLayer(x, y, 1);
                            if (pLayer < this.playerUnits.length) {
                                this.playerUnits[pLayer].render(3, graphics);
                            }
                            if (eLayer < this.enemyUnits.length) {
                                this.enemyUnits[eLayer].render(3, graphics);
                            }
                        }
                    }
                }
                // Hero bars appear only in the player phase when the cursor rests on a hero that
                // is not moving.
                if (this.getTileLayer(this.cursorX, this.cursorY, 0) < this.playerUnits.length && this.playerPhase && !this.turnChanging && this.playerFocus && !this.playerUnits[this.getTileLayer(this.cursorX, this.cursorY, 0)].moving) {
                    this.drawUnitBars(this.playerUnits[this.getTileLayer(this.cursorX, this.cursorY, 0)], graphics);
                }
                if (!this.damagePending && this.playerPhase && !this.turnChanging && this.enemyFocus && this.getTileLayer(this.cursorX, this.cursorY, 1) < this.enemyUnits.length) {
                    this.drawUnitBars(this.enemyUnits[this.getTileLayer(this.cursorX, this.cursorY, 1)], graphics);
                    graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                }
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                if (!this.scripted) {
                    // Arrow drawn 4 pixels inside the cursor tile in the player phase unless
                    // hideCursor is set.
                    if (this.playerPhase && !this.hideCursor) {
                        graphics.drawImage(this.arrowImage, 4 + (this.cursorX - map.offsetX) * 20, 4 + (this.cursorY - map.offsetY) * 20, 20);
                    }
                    // Cursor icon: the 15 by 15 clip shows one icon and the image offset picks it,
                    // -30 on a movement tile, -15 on a target when the hero's action is the basic
                    // attack (id 99), 0 on any other target.
                    if (this.getTileLayer(this.cursorX, this.cursorY, 2) == 1 && this.playerPhase && (this.moveSelecting || this.targetMode)) {
                        graphics.setClip(4 + (this.cursorX - map.offsetX) * 20 + 9, 4 + (this.cursorY - map.offsetY) * 20 + 9, 15, 15);
                        graphics.drawImage(this.iconImage, 4 + (this.cursorX - map.offsetX) * 20 + 9 - 30, 4 + (this.cursorY - map.offsetY) * 20 + 9, 20);
                    } else if (this.getTileLayer(this.cursorX, this.cursorY, 3) == 2 && this.playerPhase && (this.moveSelecting || this.targetMode)) {
                        graphics.setClip(4 + (this.cursorX - map.offsetX) * 20 + 9, 4 + (this.cursorY - map.offsetY) * 20 + 9, 15, 15);
                        if (this.playerUnits[selectedUnit].currentStats[0] == 99) {
                            graphics.drawImage(this.iconImage, 4 + (this.cursorX - map.offsetX) * 20 + 9 - 15, 4 + (this.cursorY - map.offsetY) * 20 + 9, 20);
                        } else {
                            graphics.drawImage(this.iconImage, 4 + (this.cursorX - map.offsetX) * 20 + 9, 4 + (this.cursorY - map.offsetY) * 20 + 9, 20);
                        }
                    }
                }
                // Corner face and bars, not on 240-wide screens or in liteMode; they sit on the
                // right when the cursor is in the left half of the view and on the left otherwise.
                if (this.showFace && GameView.screenWidth != 240 && !this.liteMode) {
                    int barX = this.cursorX - map.offsetX <= map.viewCols / 2 - 1 ? GameView.screenWidth - 40 : 2;
                    graphics.setClip(barX + 4, 6, 26, 26);
                    // Face 0 is drawn 2 pixels further left than the others.
                    if (this.faceImages[this.focusedUnit] != null) {
                        if (this.focusedUnit == 0) {
                            graphics.drawImage(this.faceImages[this.focusedUnit], barX + 2, 8, 20);
                        } else {
                            graphics.drawImage(this.faceImages[this.focusedUnit], barX + 4, 8, 20);
                        }
                    }
                    graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    graphics.drawImage(this.barImage, barX + 0, 2, 20);
                    // Fill heights out of 36; the clip starts (37 - fill) pixels down, e.g. hp 30
                    // of 60 gives 18, so the clip starts 19 pixels down and shows the lower part.
                    // The energy bar uses the same fill image clipped 20 pixels to the right.
                    int hpFill = this.playerUnits[this.focusedUnit].hp * 36 / this.playerUnits[this.focusedUnit].maxHp;
                    int enFill = this.playerUnits[this.focusedUnit].energy * 36 / this.playerUnits[this.focusedUnit].maxEnergy;
                    hpFill -= 37;
                    int hpOffset = hpFill * -1;
                    enFill -= 37;
                    int enOffset = enFill * -1;
                    graphics.setClip(barX, 2 + hpOffset, 20, 38);
                    graphics.drawImage(this.barFillImage, barX, 2, 20);
                    graphics.setClip(barX + 20, 2 + enOffset, 20, 38);
                    graphics.drawImage(this.barFillImage, barX, 2, 20);
                }
                // 240-pixel-wide screens use a fixed bottom panel with every face and bar instead
                // of the corner view.
                if (GameView.screenWidth == 240 && !this.combatBanner) {
                    graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    graphics.drawImage(this.faceImages[0], 28, 249, 3);
                    if (this.playerUnits.length > 1) {
                        graphics.drawImage(this.faceImages[1], 32, 299, 3);
                    }
                    if (this.playerUnits.length > 2) {
                        graphics.drawImage(this.faceImages[2], 212, 251, 3);
                    }
                    if (this.playerUnits.length > 3) {
                        graphics.drawImage(this.faceImages[3], 211, 301, 3);
                    }
                    graphics.drawImage(this.barImage, 0, 216, 20);
                    // Rows default to {0, 0, 1, 2}, so an absent hero's bars are covered by a
                    // black box 50 wide, one pixel higher and two taller; present heroes get their
                    // fill widths out of 50.
                    int[][] health = new int[4][];
                    health[0] = new int[]{0, 0, 1, 2};
                    health[1] = new int[]{0, 0, 1, 2};
                    health[2] = new int[]{0, 0, 1, 2};
                    health[3] = new int[]{0, 0, 1, 2};
                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        health[i][0] = this.playerUnits[i].hp * 50 / this.playerUnits[i].maxHp;
                        health[i][1] = this.playerUnits[i].energy * 50 / this.playerUnits[i].maxEnergy;
                        health[i][2] = 0;
                        health[i][3] = 0;
                    }
                    // Each black box covers the empty part of a bar, e.g. hp 45 of 90 gives 25, so
                    // black covers pixels 25 to 50 of that bar.
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(53 + health[0][0], 242 - health[0][2], 50 - health[0][0], 8 + health[0][3]);
                    graphics.fillRect(53 + health[0][1], 254 - health[0][2], 50 - health[0][1], 8 + health[0][3]);
                    graphics.fillRect(53 + health[1][0], 291 - health[1][2], 50 - health[1][0], 8 + health[1][3]);
                    graphics.fillRect(53 + health[1][1], 303 - health[1][2], 50 - health[1][1], 8 + health[1][3]);
                    graphics.fillRect(137 + health[2][0], 242 - health[2][2], 50 - health[2][0], 8 + health[2][3]);
                    graphics.fillRect(137 + health[2][1], 254 - health[2][2], 50 - health[2][1], 8 + health[2][3]);
                    graphics.fillRect(137 + health[3][0], 291 - health[3][2], 50 - health[3][0], 8 + health[3][3]);
                    graphics.fillRect(137 + health[3][1], 303 - health[3][2], 50 - health[3][1], 8 + health[3][3]);
                    // The enemy bar uses prevHp, the value before the last hit; with no enemy
                    // under the cursor the slot shows a label instead.
                    if (this.getTileLayer(this.cursorX, this.cursorY, 1) < this.enemyUnits.length) {
                        Unit enemy = this.enemyUnits[this.getTileLayer(this.cursorX, this.cursorY, 1)];
                        int eHP = enemy.prevHp * 50 / enemy.maxHp;
                        graphics.fillRect(96 + eHP, 221, 50 - eHP, 8);
                    } else {
                        graphics.fillRect(96, 220, 50, 10);
                        int labelWidth = GameData.smallFont.measure("ALVO", false);
                        GameData.smallFont.draw("ALVO", 96 + labelWidth / 2, 220, -1, graphics);
                    }
                }
            }
            // Turn banner; the text follows the phase that is ending, so the enemy phase ends with
            // the new-turn text.
            if (this.turnChanging) {
                graphics.setClip(0, 30, GameView.screenWidth, GameView.screenHeight);
                graphics.setColor(45, 45, 45);
                graphics.fillRect(0, 30, GameView.screenWidth, 10);
                int textWidth;
                if (!this.playerPhase) {
                    textWidth = GameData.smallFont.measure("New Turn", false);
                    GameData.tinyFont.draw("New Turn", GameView.screenWidth / 2 - textWidth / 2, 30, -1, graphics);
                } else {
                    textWidth = GameData.smallFont.measure("Enemy\u00b4s Turn", false);
                    GameData.tinyFont.draw("Enemy\u00b4s Turn", GameView.screenWidth / 2 - textWidth / 2, 30, -1, graphics);
                }
                // Border strips are tiled every 16 pixels above and below the banner, starting 8
                // pixels left of the screen.
                int borderX = -8;
                for (int i = 0; i < GameView.screenWidth / 16 + 1; ++i) {
                    graphics.setClip(borderX + 8, 24, 16, 6);
                    graphics.drawImage(GameData.borderImage, borderX, 24, 20);
                    graphics.setClip(borderX + 8, 40, 16, 6);
                    graphics.drawImage(GameData.borderImage, borderX, 40, 20);
                    borderX += 16;
                }
            }
            // Minimap at two pixels per tile near the bottom left, heroes green and enemies red;
            // the frame turns yellow during combo entry.
            if (this.minimapOpen || this.menuVisible) {
                // panelY sits above the bottom edge by the view's height in minimap pixels plus
                // 13, and moves 30 pixels up when the corner face is shown near the top left.
                int panelY = GameView.screenHeight - (map.viewRows + 2) * 2 - 3 - 10;
                if (this.showFace && this.playerUnits[this.focusedUnit].tileX - map.offsetX < 4 && (this.cursorY - map.offsetY < 2 || this.playerUnits[this.focusedUnit].tileY - map.offsetY < 2)) {
                    panelY -= 30;
                }
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                graphics.setColor(85, 85, 85);
                graphics.fillRect(5, panelY, map.mapWidth * 2, map.mapHeight * 2);
                if (!this.comboActive) {
                    graphics.setColor(128, 0, 0);
                } else {
                    graphics.setColor(255, 255, 0);
                }
                graphics.drawRect(4, panelY - 1, map.mapWidth * 2 + 1, map.mapHeight * 2 + 1);
                for (int x = 0; x < map.mapWidth; ++x) {
                    for (int y = 0; y < map.mapHeight; ++y) {
                        if (this.getTileLayer(x, y, 0) < this.playerUnits.length) {
                            graphics.setColor(0, 255, 0);
                        } else {
                            if (this.getTileLayer(x, y, 1) >= this.enemyUnits.length) continue;
                            graphics.setColor(255, 0, 0);
                        }
                        graphics.fillRect(5 + x * 2, panelY + y * 2, 2, 2);
                    }
                }
                graphics.setColor(239, 206, 82);
                // View rectangle: x follows the cursor between columns 4 and 22, e.g. column 10
                // gives 10 * 2 - 6 = 14, and stays at 40 beyond; y follows rows 5 to 7 and stays
                // at 6 beyond.
                int viewX = 0;
                int viewY = 0;
                int viewW = map.viewCols * 2 + 1;
                int viewH = (map.viewRows + 2) * 2 - 3;
                if (this.cursorX >= 4 && this.cursorX <= 22) {
                    viewX = this.cursorX * 2 - 6;
                } else if (this.cursorX > 22) {
                    viewX = 40;
                }
                if (this.cursorY >= 5 && this.cursorY <= 7) {
                    viewY = this.cursorY * 2 - 8;
                } else if (this.cursorY > 7) {
                    viewY = 6;
                }
                graphics.drawRect(4 + viewX, panelY - 1 + viewY, viewW, viewH);
                graphics.drawRect(4 + viewX, panelY - 1 + viewY, viewW, viewH);
            }
            // One-frame transitions: vertical black lines every 2 pixels cover the scene, then
            // each request is turned into the state it asked for, so the stripes show for a single
            // frame.
            if (this.damagePending || this.skillMenuRequested || this.unitsHidden) {
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                graphics.setColor(0, 0, 0);
                for (int lineX = 0; lineX < GameView.screenWidth; lineX += 2) {
                    graphics.drawLine(lineX, 0, lineX, GameView.screenHeight);
                }
                this.damagePending = false;
                // A damage request clears the floating texts, opens the combat popup and restarts
                // both units' animation.
                if (!this.skillMenuRequested && !this.unitsHidden) {
                    this.addFloatingText(false, 0, 0, 0, 0, 0);
                    this.combatBanner = true;
                    this.attacker.animTick = 0;
                    this.defender.animTick = 0;
                }
                if (this.skillMenuRequested) {
                    this.skillMenuRequested = false;
                    // The panel opens in detail mode when the hero has no points left, unless it
                    // is the action list.
                    noPointsLeft = this.playerUnits[selectedUnit].savedPoints <= 0 && !skillMode;
                    this.unitMenu.hidden = false;
                    this.unitMenuOpen = true;
                    this.unitMenu.highlighted = false;
                }
                if (this.unitsHidden) {
                    this.showDialog = true;
                    this.unitsHidden = false;
                }
            }
            // Unit panel with the selected hero's face beside it.
            if (this.menuVisible && this.unitMenuOpen) {
                if (!this.scripted && !GameView.loading) {
                    this.unitMenu.render(2, this.playerUnits[selectedUnit], graphics);
                }
                graphics.drawImage(this.faceImages[selectedUnit], this.unitMenu.x + 8, (this.unitMenu.y >> 3) + 6, 20);
            } else if (this.menuVisible && !this.scripted && !GameView.loading) {
                this.mainMenu.render(0, this.playerUnits[selectedUnit], graphics);
            }
            // Combat popup centred on the backdrop; the attacker is drawn on side 0 and the
            // defender on side 1.
            if (this.combatBanner) {
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                graphics.setColor(255, 0, 0);
                popupX = GameView.screenWidth / 2 - this.backgroundImage.getWidth() / 2;
                popupY = GameView.screenHeight / 2 - this.backgroundImage.getHeight() / 2;
                if (!this.liteMode) {
                    graphics.drawImage(this.borderImages[0], popupX - this.borderImages[0].getWidth(), 5 + (popupY - this.borderImages[1].getHeight() / 2) - 9, 20);
                    graphics.drawImage(this.borderImages[1], popupX, popupY - this.borderImages[1].getHeight(), 20);
                    graphics.drawImage(this.borderImages[2], popupX + this.backgroundImage.getWidth(), -4 + popupY - this.borderImages[1].getHeight() / 2, 20);
                    graphics.drawImage(this.borderImages[3], popupX, popupY + this.backgroundImage.getHeight(), 20);
                }
                graphics.drawImage(this.backgroundImage, popupX, popupY, 20);
                this.attacker.render(0, graphics);
                this.defender.render(1, graphics);
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                // Bars are 26 pixels long, and a non-zero value is raised to at least 1 pixel,
                // e.g. hp 3 of 100 gives 78 / 100 = 0, shown as 1.
                int aHp = this.attacker.hp * 26 / this.attacker.maxHp;
                int aEn = this.attacker.energy * 26 / this.attacker.maxEnergy;
                int aPrevHp = this.attacker.prevHp * 26 / this.attacker.maxHp;
                int aPrevEn = this.attacker.prevEnergy * 26 / this.attacker.maxEnergy;
                int dHp = this.defender.hp * 26 / this.defender.maxHp;
                int dEn = this.defender.energy * 26 / this.defender.maxEnergy;
                int dPrevHp = this.defender.prevHp * 26 / this.defender.maxHp;
                if (aHp == 0 && this.attacker.hp > 0) {
                    aHp = 1;
                }
                if (aEn == 0 && this.attacker.energy > 0) {
                    aEn = 1;
                }
                if (aPrevHp == 0 && this.attacker.prevHp > 0) {
                    aPrevHp = 1;
                }
                if (aPrevEn == 0 && this.attacker.prevEnergy > 0) {
                    aPrevEn = 1;
                }
                if (dHp == 0 && this.defender.hp > 0) {
                    dHp = 1;
                }
                if (dPrevHp == 0 && this.defender.prevHp > 0) {
                    dPrevHp = 1;
                }
                if (dEn == 0 && this.defender.energy > 0) {
                    dEn = 1;
                }
                // Dark red and dark blue backings show the empty part behind each bar.
                graphics.setColor(0, 0, 0);
                graphics.fillRect(popupX + 1, popupY + 56, 28, 7);
                graphics.setColor(64, 0, 0);
                graphics.fillRect(popupX + 1 + 1, popupY + 56 + 1, 26, 2);
                graphics.setColor(0, 0, 64);
                graphics.fillRect(popupX + 1 + 1, popupY + 56 + 4, 26, 2);
                // For the first 700 units of effectTime the bars show the values from before the
                // hit, then they jump to the current ones.
                if (this.attacker.effectTime > 700) {
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(popupX + 1 + 1, popupY + 56 + 1, aHp, 2);
                    graphics.setColor(0, 0, 255);
                    graphics.fillRect(popupX + 1 + 1, popupY + 56 + 4, aEn, 2);
                } else {
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(popupX + 1 + 1, popupY + 56 + 1, aPrevHp, 2);
                    graphics.setColor(0, 0, 255);
                    graphics.fillRect(popupX + 1 + 1, popupY + 56 + 4, aPrevEn, 2);
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(popupX + 99, popupY + 56, 28, 7);
                graphics.setColor(64, 0, 0);
                graphics.fillRect(popupX + 99 + 1, popupY + 56 + 1, 26, 2);
                graphics.setColor(0, 0, 64);
                graphics.fillRect(popupX + 99 + 1, popupY + 56 + 4, 26, 2);
                graphics.setColor(255, 0, 0);
                // The defender's HP bar also switches on the attacker's effectTime; its energy bar
                // shows the current value at once.
                if (this.attacker.effectTime > 700) {
                    graphics.fillRect(popupX + 99 + 1, popupY + 56 + 1, dHp, 2);
                } else {
                    graphics.fillRect(popupX + 99 + 1, popupY + 56 + 1, dPrevHp, 2);
                }
                graphics.setColor(0, 0, 255);
                graphics.fillRect(popupX + 99 + 1, popupY + 56 + 4, dEn, 2);
            }
            if (this.animating) {
                this.drawFloatingText(graphics);
            }
            if (levelUpShown) {
                // Heroes that did not level up are skipped by faking the confirm key until one did
                // or the last is reached.
                if (!this.playerUnits[levelUpIndex].levelledUp && levelUpIndex + 1 < this.playerUnits.length) {
                    this.onKey(Canvas.KEY_NUM5);
                } else {
                    // flag is set only while this page draws and cleared right after.
                    this.detailPanel.flag = true;
                    // A null page leaves the panel's previous items in place.
                    if (levelUpIndex < levelUpLines.length && levelUpLines[levelUpIndex] != null) {
                        this.detailPanel.items = levelUpLines[levelUpIndex];
                    }
                    if (!this.scripted && !GameView.loading) {
                        this.detailPanel.render(1, this.playerUnits[selectedUnit], graphics);
                    }
                    graphics.drawImage(this.faceImages[levelUpIndex], this.detailPanel.x + 4, (this.detailPanel.y >> 3) + 8, 20);
                    this.detailPanel.flag = false;
                }
            }
            // Dialogue picture; level 13 shows it centred on black with continueImage below, other
            // levels draw it near the top.
            if (this.showDialog) {
                if (this.level != 13) {
                    // Centred picture; on screens up to 130 wide the top follows the left edge,
                    // e.g. a 100-wide picture on a 128-wide screen gives boxX 10 and boxY -1.
                    int boxX = GameView.screenWidth / 2 - this.dialogImages[this.dialogIndex].getWidth() / 2 - 4;
                    int boxY = 7;
                    graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    if (GameView.screenWidth <= 130) {
                        boxY = boxX - 11;
                    }
                    graphics.drawImage(this.dialogImages[this.dialogIndex], boxX + 4, boxY + 2, 20);
                    if (!this.plainDialog && !this.liteMode) {
                        // Frame pieces are cut from GameData.borderImage with clips: six top and
                        // bottom strips, eight side strips, a short strip when i is 6, then the
                        // four corners.
                        for (int i = 0; i < 8; ++i) {
                            if (i < 6) {
                                graphics.setClip(boxX + 8 + i * 16 - 2, boxY - 4, 16, 6);
                                graphics.drawImage(GameData.borderImage, boxX + i * 16 - 2, boxY - 4, 20);
                                graphics.setClip(boxX + 8 + i * 16 - 2, boxY + 132 - 6 + 4, 16, 6);
                                graphics.drawImage(GameData.borderImage, boxX + i * 16 - 2, boxY + 132 - 6 + 4, 20);
                            }
                            if (i < 8) {
                                graphics.setClip(boxX - 2, boxY + 8 + i * 16 - 4, 6, 16);
                                graphics.drawImage(GameData.borderImage, boxX - 2, boxY + i * 16 - 4, 20);
                                graphics.setClip(boxX + 110 - 4, boxY + 8 + i * 16 - 4, 6, 16);
                                graphics.drawImage(GameData.borderImage, boxX + 110 - 4, boxY + i * 16 - 4, 20);
                            }
                            if (i == 6) {
                                graphics.setClip(boxX + 8 + (i + 1) * 16 - 2 - 16, boxY - 4, 4, 6);
                                graphics.drawImage(GameData.borderImage, boxX + (i + 1) * 16 - 2 - 16, boxY - 4, 20);
                                graphics.setClip(boxX + 8 + (i + 1) * 16 - 2 - 16, boxY + 132 - 6 + 4, 4, 6);
                                graphics.drawImage(GameData.borderImage, boxX + (i + 1) * 16 - 2 - 16, boxY + 132 - 6 + 4, 20);
                            }
                        }
                        graphics.setClip(boxX - 2, boxY - 4, 8, 8);
                        graphics.drawImage(GameData.borderImage, boxX - 2, boxY - 4, 20);
                        graphics.setClip(boxX - 2, boxY + 132 - 8 + 4, 8, 8);
                        graphics.drawImage(GameData.borderImage, boxX - 2, boxY + 132 - 32 + 4, 20);
                        graphics.setClip(boxX + 2 + 110 - 8, boxY - 4, 8, 8);
                        graphics.drawImage(GameData.borderImage, boxX + 2 + 110 - 32, boxY - 4, 20);
                        graphics.setClip(boxX + 2 + 110 - 8, boxY + 132 - 8 + 4, 8, 8);
                        graphics.drawImage(GameData.borderImage, boxX + 2 + 110 - 32, boxY + 132 - 32 + 4, 20);
                    }
                } else {
                    graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                    graphics.drawImage(this.dialogImages[this.dialogIndex], GameView.screenWidth / 2 - this.dialogImages[this.dialogIndex].getWidth() / 2, GameView.screenHeight / 2 - this.dialogImages[this.dialogIndex].getHeight() / 2, 20);
                    graphics.drawImage(this.continueImage, GameView.screenWidth / 2 - this.continueImage.getWidth() / 2, GameView.screenHeight / 2 - this.dialogImages[this.dialogIndex].getHeight() / 2 + this.dialogImages[this.dialogIndex].getHeight(), 20);
                }
                // The prompt is drawn four times in black, one pixel off in each direction, then
                // in white on top, which gives outlined text.
                if (!this.dialogOpen && this.level != 13) {
                    graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    graphics.setColor(0, 0, 0);
                    graphics.drawString("Press 5 to", GameView.screenWidth / 2 - 1, GameView.screenHeight - GameView.screenHeight / 5 - 25, 17);
                    graphics.drawString("Press 5 to", GameView.screenWidth / 2, GameView.screenHeight - GameView.screenHeight / 5 - 1 - 25, 17);
                    graphics.drawString("Press 5 to", GameView.screenWidth / 2 + 1, GameView.screenHeight - GameView.screenHeight / 5 - 25, 17);
                    graphics.drawString("Press 5 to", GameView.screenWidth / 2, GameView.screenHeight - GameView.screenHeight / 5 + 1 - 25, 17);
                    graphics.drawString("continue", GameView.screenWidth / 2 - 1, GameView.screenHeight - GameView.screenHeight / 5 - 10, 17);
                    graphics.drawString("continue", GameView.screenWidth / 2, GameView.screenHeight - GameView.screenHeight / 5 - 1 - 10, 17);
                    graphics.drawString("continue", GameView.screenWidth / 2 + 1, GameView.screenHeight - GameView.screenHeight / 5 - 10, 17);
                    graphics.drawString("continue", GameView.screenWidth / 2, GameView.screenHeight - GameView.screenHeight / 5 + 1 - 10, 17);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("Press 5 to", GameView.screenWidth / 2, GameView.screenHeight - GameView.screenHeight / 5 - 25, 17);
                    graphics.drawString("continue", GameView.screenWidth / 2, GameView.screenHeight - GameView.screenHeight / 5 - 10, 17);
                }
            }
            // Dialogue box 128 by 64, centred and 68 pixels above the bottom edge.
            if (this.dialogOpen) {
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                int mX = GameView.screenWidth / 2 - 64;
                int mY = GameView.screenHeight - 68;
                // On 320-pixel-tall screens the dialogue box moves up 110 pixels.
                if (GameView.screenHeight == 320) {
                    // This keeps the box clear of the 240-wide bottom panel only on screens
                    // exactly 320 tall.
                    mY -= 110;
                }
                graphics.setColor(85, 85, 85);
                graphics.fillRect(mX, mY, 128, 64);
                try {
                    graphics.drawImage(this.faceImages[this.dialogFace], mX + 5, mY + 1, 20);
                }
                catch (Exception e) {
                    // ignored
                }
                graphics.drawImage(this.faceImages[this.dialogFace], mX + 5, mY + 1, 20);
                // Edges and corners are cut from GameData.borderImage: four corners, seven top and
                // bottom strips with a short end piece when i is 6, and three full and one half
                // side strips.
                graphics.setClip(mX - 2, mY - 4, 8, 8);
                graphics.drawImage(GameData.borderImage, mX - 2, mY - 4, 20);
                graphics.setClip(mX - 2, mY + 64 - 8 + 4, 8, 8);
                graphics.drawImage(GameData.borderImage, mX - 2, mY + 64 - 32 + 4, 20);
                graphics.setClip(mX + 2 + 128 - 8, mY - 4, 8, 8);
                graphics.drawImage(GameData.borderImage, mX + 2 + 128 - 32, mY - 4, 20);
                graphics.setClip(mX + 2 + 128 - 8, mY + 64 - 8 + 4, 8, 8);
                graphics.drawImage(GameData.borderImage, mX + 2 + 128 - 32, mY + 64 - 32 + 4, 20);
                for (int i = 0; i < 7; ++i) {
                    graphics.setClip(mX + 8 + i * 16 - 2, mY - 4, 16, 6);
                    graphics.drawImage(GameData.borderImage, mX + i * 16 - 2, mY - 4, 20);
                    graphics.setClip(mX + 8 + i * 16 - 2, mY + 64 - 6 + 4, 16, 6);
                    graphics.drawImage(GameData.borderImage, mX + i * 16 - 2, mY + 64 - 6 + 4, 20);
                    if (i < 3) {
                        graphics.setClip(mX - 2, mY + 8 + i * 16 - 4, 6, 16);
                        graphics.drawImage(GameData.borderImage, mX - 2, mY + i * 16 - 4, 20);
                        graphics.setClip(mX + 128 - 4, mY + 8 + i * 16 - 4, 6, 16);
                        graphics.drawImage(GameData.borderImage, mX + 128 - 4, mY + i * 16 - 4, 20);
                    }
                    if (i == 3) {
                        graphics.setClip(mX - 2, mY + 8 + i * 16 - 4, 6, 8);
                        graphics.drawImage(GameData.borderImage, mX - 2, mY + i * 16 - 4, 20);
                        graphics.setClip(mX + 128 - 4, mY + 8 + i * 16 - 4, 6, 8);
                        graphics.drawImage(GameData.borderImage, mX + 128 - 4, mY + i * 16 - 4, 20);
                    }
                    if (i == 6) {
                        graphics.setClip(mX + 8 + (i + 1) * 16 - 2, mY - 4, 4, 6);
                        graphics.drawImage(GameData.borderImage, mX + (i + 1) * 16 - 2, mY - 4, 20);
                        graphics.setClip(mX + 8 + (i + 1) * 16 - 2, mY + 64 - 6 + 4, 4, 6);
                        graphics.drawImage(GameData.borderImage, mX + (i + 1) * 16 - 2, mY + 64 - 6 + 4, 20);
                    }
                }
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                for (int i = 0; i < 6; ++i) {
                    // Six lines per page: page p shows lines 6p..6p+5. The first three are
                    // indented 40 pixels to clear the face.
                    if (6 * this.dialogPage + i >= this.dialogText.size()) continue;
                    try {
                        GameData.smallFont.draw("" + this.dialogText.elementAt(6 * this.dialogPage + i), mX + (i <= 2 ? 40 : 6), mY + (i < 5 ? 3 : 2) + i * 10, -1, graphics);
                    }
                    catch (Exception e) {
                        // ignored
                    }
                }
            }
            // Yes/No box at the top left; the chosen answer gets a dark red bar and a different
            // text colour.
            if (this.confirmOpen) {
                graphics.setClip(20, 20, 73, 35);
                graphics.setColor(85, 85, 85);
                graphics.fillRect(20, 20, 73, 35);
                graphics.setClip(18, 24, 6, 16);
                graphics.drawImage(GameData.borderImage, 18, 16, 20);
                graphics.setClip(18, 40, 6, 16);
                graphics.drawImage(GameData.borderImage, 18, 32, 20);
                graphics.setClip(89, 24, 6, 16);
                graphics.drawImage(GameData.borderImage, 89, 16, 20);
                graphics.setClip(89, 40, 6, 16);
                graphics.drawImage(GameData.borderImage, 89, 32, 20);
                for (int i = 0; i < 4; ++i) {
                    graphics.setClip(28 + i * 16 - 2, 16, 16, 6);
                    graphics.drawImage(GameData.borderImage, 20 + i * 16 - 2, 16, 20);
                    graphics.setClip(28 + i * 16 - 2, 53, 16, 6);
                    graphics.drawImage(GameData.borderImage, 20 + i * 16 - 2, 53, 20);
                }
                graphics.setClip(18, 16, 8, 8);
                graphics.drawImage(GameData.borderImage, 18, 16, 20);
                graphics.setClip(18, 51, 8, 8);
                graphics.drawImage(GameData.borderImage, 18, 27, 20);
                graphics.setClip(87, 16, 8, 8);
                graphics.drawImage(GameData.borderImage, 63, 16, 20);
                graphics.setClip(87, 51, 8, 8);
                graphics.drawImage(GameData.borderImage, 63, 27, 20);
                graphics.setClip(20, 20, 73, 35);
                GameData.smallFont.draw("Continue?", 30, 23, -1, graphics);
                graphics.setColor(128, 0, 0);
                // menuCursor 0 or 1 picks the row, 10 pixels apart.
                graphics.fillRect(48, 32 + this.menuCursor * 10, 21, 11);
                if (this.menuCursor == 0) {
                    GameData.smallFont.draw("Yes", 50, 33, -1061294, graphics);
                    GameData.smallFont.draw("No", 50, 43, -1, graphics);
                } else {
                    GameData.smallFont.draw("Yes", 50, 33, -1, graphics);
                    GameData.smallFont.draw("No", 50, 43, -1061294, graphics);
                }
            }
            // Slot box with three rows, AUTO, SAVE A and SAVE B, for menuCursor 0 to 2.
            if (this.saveMenuOpen) {
                graphics.setClip(20, 20, 73, 45);
                graphics.setColor(85, 85, 85);
                graphics.fillRect(20, 20, 73, 45);
                graphics.setClip(18, 24, 6, 16);
                graphics.drawImage(GameData.borderImage, 18, 16, 20);
                graphics.setClip(18, 40, 6, 16);
                graphics.drawImage(GameData.borderImage, 18, 32, 20);
                graphics.setClip(18, 45, 6, 16);
                graphics.drawImage(GameData.borderImage, 18, 37, 20);
                graphics.setClip(89, 24, 6, 16);
                graphics.drawImage(GameData.borderImage, 89, 16, 20);
                graphics.setClip(89, 40, 6, 16);
                graphics.drawImage(GameData.borderImage, 89, 32, 20);
                graphics.setClip(89, 45, 6, 16);
                graphics.drawImage(GameData.borderImage, 89, 37, 20);
                for (int i = 0; i < 4; ++i) {
                    graphics.setClip(28 + i * 16 - 2, 16, 16, 6);
                    graphics.drawImage(GameData.borderImage, 20 + i * 16 - 2, 16, 20);
                    graphics.setClip(28 + i * 16 - 2, 63, 16, 6);
                    graphics.drawImage(GameData.borderImage, 20 + i * 16 - 2, 63, 20);
                }
                graphics.setClip(18, 16, 8, 8);
                graphics.drawImage(GameData.borderImage, 18, 16, 20);
                graphics.setClip(18, 61, 8, 8);
                graphics.drawImage(GameData.borderImage, 18, 37, 20);
                graphics.setClip(87, 16, 8, 8);
                graphics.drawImage(GameData.borderImage, 63, 16, 20);
                graphics.setClip(87, 61, 8, 8);
                graphics.drawImage(GameData.borderImage, 63, 37, 20);
                graphics.setClip(20, 20, 73, 45);
                // The title follows the menu entry that opened the box.
                GameData.smallFont.draw(this.mainMenu.selected == 2 ? "Load" : "Save", 30, 23, -1, graphics);
                graphics.setColor(128, 0, 0);
                graphics.fillRect(28, 33 + this.menuCursor * 10, 53, 9);
                if (this.menuCursor == 0) {
                    // saveSlotsEmpty holds the isSlotEmpty result, so "( )" marks an empty slot and
                    // "(X)" a filled one.
                    GameData.smallFont.draw("AUTO  " + (this.saveSlotsEmpty[0] ? "( )" : "(X)"), 30, 33, -1061294, graphics);
                    GameData.smallFont.draw("SAVE A" + (this.saveSlotsEmpty[1] ? "( )" : "(X)"), 30, 43, -1, graphics);
                    GameData.smallFont.draw("SAVE B" + (this.saveSlotsEmpty[2] ? "( )" : "(X)"), 30, 53, -1, graphics);
                } else if (this.menuCursor == 1) {
                    GameData.smallFont.draw("AUTO  " + (this.saveSlotsEmpty[0] ? "( )" : "(X)"), 30, 33, -1, graphics);
                    GameData.smallFont.draw("SAVE A" + (this.saveSlotsEmpty[1] ? "( )" : "(X)"), 30, 43, -1061294, graphics);
                    GameData.smallFont.draw("SAVE B" + (this.saveSlotsEmpty[2] ? "( )" : "(X)"), 30, 53, -1, graphics);
                } else {
                    GameData.smallFont.draw("AUTO  " + (this.saveSlotsEmpty[0] ? "( )" : "(X)"), 30, 33, -1, graphics);
                    GameData.smallFont.draw("SAVE A" + (this.saveSlotsEmpty[1] ? "( )" : "(X)"), 30, 43, -1, graphics);
                    GameData.smallFont.draw("SAVE B" + (this.saveSlotsEmpty[2] ? "( )" : "(X)"), 30, 53, -1061294, graphics);
                }
            }
            // Debug overlay: used heap is totalMemory minus freeMemory.
            if (this.showMemory) {
                System.gc();
                graphics.setClip(0, 0, 90, 96);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 90, 24);
                GameData.tinyFont.draw("mem: " + (int)(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()), 10, 2, -1, graphics);
                GameData.tinyFont.draw("Total: " + Runtime.getRuntime().totalMemory(), 10, 12, -1, graphics);
            }
            // Fills the 200-pixel strip below screenHeight with white.
            graphics.setClip(0, GameView.screenHeight, GameView.screenWidth, 200);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, GameView.screenHeight, GameView.screenWidth, 200);
            return;
        }
        catch (Exception e) {
            // Any exception ends this frame without drawing the rest.
            return;
        }
    }

    /**
     * Draws every used floatingTexts slot raised by floatOffset. Kinds: 0 heal, 1 damage, 2 stat
     * change, 3 energy, 4 HP paid with energy gained, 5 two stacked values, 6 XP. On the map x and
     * y are tiles turned into pixels; in the combat popup they are used as pixels.
     */
    private void drawFloatingText(Graphics graphics) {
        try {
            graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            // signs and colors are both indexed by kind.
            String[] signs = new String[]{"+", "-", "+", "+", "", "", "XP"};
            int[] colors = new int[]{-16711936, -39836, -173, -14047745, -8355712, -8355712, -1};
            for (int i = 0; i < 20; ++i) {
                if (this.floatingTexts[i][0] <= 0) continue;
                int[] text = this.floatingTexts[i];
                if (!this.combatBanner) {
                    // Kind 4 draws the cost with a minus 10 pixels left and the gain from the
                    // extra value 10 pixels right.
                    if (text[4] == 4 && text[3] != 0) {
                        GameData.smallFont.drawOutlined(signs[1] + text[3], (text[1] - map.offsetX) * 20 - 10, (text[2] - map.offsetY) * 20 - this.floatOffset, colors[1], graphics);
                        GameData.smallFont.drawOutlined(signs[0] + text[5], (text[1] - map.offsetX) * 20 + 10, (text[2] - map.offsetY) * 20 - this.floatOffset, colors[3], graphics);
                    } else if (text[4] == 5) {
                        GameData.smallFont.drawOutlined(signs[0] + text[3], (text[1] - map.offsetX) * 20 - 0 + 0, (text[2] - map.offsetY) * 20 - this.floatOffset - 0, colors[0], graphics);
                        GameData.smallFont.drawOutlined(signs[0] + text[5], (text[1] - map.offsetX) * 20 + 0 + 0, (text[2] - map.offsetY) * 20 - this.floatOffset + 10, colors[3], graphics);
                    } else if (text[4] == 0 || text[4] == 3) {
                        // Kinds 0 and 3 print the magnitude; heals are stored as negative
                        // damageTaken, so -20 prints +20.
                        int amount = text[3];
                        if (amount < 0) {
                            amount *= -1;
                        }
                        GameData.smallFont.drawOutlined(signs[text[4]] + amount, (text[1] - map.offsetX) * 20, (text[2] - map.offsetY) * 20 - this.floatOffset, colors[text[4]], graphics);
                    } else if (text[4] == 1 && text[3] < 10) {
                        GameData.smallFont.drawOutlined(signs[text[4]] + text[3], (text[1] - map.offsetX) * 20 + 7, (text[2] - map.offsetY) * 20 - this.floatOffset, colors[text[4]], graphics);
                    } else if (text[4] == 1 && text[3] < 99) {
                        GameData.smallFont.drawOutlined(signs[text[4]] + text[3], (text[1] - map.offsetX) * 20 + 3, (text[2] - map.offsetY) * 20 - this.floatOffset, colors[text[4]], graphics);
                    } else if (text[4] == 2) {
                        GameData.smallFont.drawOutlined(signs[text[4]] + text[3], (text[1] - map.offsetX) * 20, (text[2] - map.offsetY) * 20 - this.floatOffset, colors[text[4]], graphics);
                    } else if (text[4] == 6) {
                        // XP prints the number alone when a hero stands on the next tile to the
                        // right, and with the XP suffix otherwise.
                        if (text[1] + 1 < map.mapWidth && this.getTileLayer(text[1] + 1, text[2], 0) < this.playerUnits.length) {
                            GameData.smallFont.drawOutlined("" + text[3], (text[1] - map.offsetX) * 20, (text[2] - map.offsetY) * 20 - this.floatOffset, colors[text[4]], graphics);
                        } else {
                            GameData.smallFont.drawOutlined("" + text[3] + signs[text[4]], (text[1] - map.offsetX) * 20, (text[2] - map.offsetY) * 20 - this.floatOffset, colors[text[4]], graphics);
                        }
                    } else {
                        GameData.smallFont.drawOutlined("" + text[3] + signs[text[4]], (text[1] - map.offsetX) * 20, (text[2] - map.offsetY) * 20 - this.floatOffset, colors[text[4]], graphics);
                    }
                } else {
                    // In the popup the sign comes first and the magnitude follows.
                    int amount = text[3];
                    if (text[3] < 0) {
                        amount = text[3] * -1;
                    }
                    GameData.smallFont.drawOutlined(signs[text[4]] + amount, text[1], text[2] - this.floatOffset, colors[text[4]], graphics);
                }
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * With add true, stores a number in the first free slot and restarts the rise at 0; if all 20
     * slots are used the number is dropped. Callers set animating themselves. With add false,
     * clears every slot and stops the animation, resetting floatOffset and timer.
     */
    public final void addFloatingText(boolean add, int x, int y, int value, int kind, int extra) {
        if (add) {
            int i = 0;
            while (i < 20) {
                if (this.floatingTexts[i][0] != 0) {
                    ++i;
                    continue;
                }
                this.floatingTexts[i][0] = 1;
                this.floatingTexts[i][1] = x;
                this.floatingTexts[i][2] = y;
                this.floatingTexts[i][3] = value;
                this.floatingTexts[i][4] = kind;
                this.floatingTexts[i][5] = extra;
                break;
            }
            this.floatOffset = 0;
            return;
        }
        for (int i = 0; i < 20; ++i) {
            this.floatingTexts[i][0] = 0;
            this.floatingTexts[i][1] = 0;
            this.floatingTexts[i][2] = 0;
            this.floatingTexts[i][3] = 0;
            this.floatingTexts[i][4] = 0;
            this.floatingTexts[i][5] = 0;
        }
        this.animating = false;
        this.floatOffset = 0;
        this.timer = 0;
    }

    /**
     * Draws an HP bar and an energy bar, up to 19 pixels each, just above the unit's tile.
     */
    private void drawUnitBars(Unit unit, Graphics graphics) {
        try {
            // the bars always belong to the unit under the cursor
            Unit shown = this.playerFocus ? this.playerUnits[this.getTileLayer(this.cursorX, this.cursorY, 0)] : this.enemyUnits[this.getTileLayer(this.cursorX, this.cursorY, 1)];
            graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            // Tile to pixels, e.g. tile 6 with offset 2 is at 80.
            int barX = (shown.tileX - map.offsetX) * 20;
            int barY = (shown.tileY - map.offsetY) * 20;
            // e.g. hp 10 of 40 gives 190 / 40 = 4 pixels; a living unit keeps at least 1.
            int hpFill = shown.hp * 19 / shown.maxHp;
            int enFill = shown.energy * 19 / shown.maxEnergy;
            if (hpFill <= 0 && shown.hp > 0) {
                hpFill = 1;
            }
            if (enFill <= 0 && shown.energy > 0) {
                enFill = 1;
            }
            // On the top row the bars move 10 pixels down so they stay on screen.
            if (barY <= 0) {
                barY += 10;
            }
            graphics.setColor(0, 0, 0);
            graphics.fillRect(barX, barY - 8, 21, 7);
            graphics.setColor(64, 0, 0);
            graphics.drawLine(barX + 1, barY - 7, barX + 19, barY - 7);
            graphics.drawLine(barX + 1, barY - 6, barX + 19, barY - 6);
            graphics.setColor(255, 0, 0);
            if (shown.hp > 0) {
                graphics.drawLine(barX + 1, barY - 7, barX + hpFill, barY - 7);
                graphics.drawLine(barX + 1, barY - 6, barX + hpFill, barY - 6);
            }
            graphics.setColor(0, 0, 64);
            graphics.drawLine(barX + 1, barY - 4, barX + 19, barY - 4);
            graphics.drawLine(barX + 1, barY - 3, barX + 19, barY - 3);
            graphics.setColor(0, 0, 255);
            // An empty energy bar keeps only its dark backing.
            if (shown.energy <= 0) {
                return;
            }
            graphics.drawLine(barX + 1, barY - 4, barX + enFill, barY - 4);
            graphics.drawLine(barX + 1, barY - 3, barX + enFill, barY - 3);
            return;
        }
        catch (Exception e) {
            this.errorClass = e.getClass().getName();
            this.errorCode = 7;
            this.errorOccurred = true;
            return;
        }
    }

    /**
     * Handles one key. Modal states are checked in priority order: error screen, level-up pages,
     * the gates for enemy phase, turn banner and combat popup, script dialogue, combo entry, slot
     * box, confirm box, cursor moves, GAME_C menu toggling, the unit panel, the menus and finally
     * FIRE on the map. Each layer returns once it has used the key, and exceptions are dropped.
     */
    public final void onKey(int keyCode) {
        // The first key after an error only clears the error screen.
        if (this.errorOccurred) {
            this.errorOccurred = false;
            return;
        }
        try {
            // Key codes are mapped to MIDP game actions.
            int action = GameView.instance.getGameAction(keyCode);
            // FIRE moves to the next hero with levelledUp set; past the last hero the pages close
            // and the index resets. Every key is consumed here.
            if (levelUpShown) {
                if (action == Canvas.FIRE && this.playerUnits.length > levelUpIndex) {
                    boolean searching = true;
                    while (searching) {
                        if (levelUpIndex + 1 < this.playerUnits.length) {
                            ++levelUpIndex;
                            if (this.playerUnits[levelUpIndex].levelledUp) {
                                searching = false;
                            }
                            continue;
                        }
                        searching = false;
                        levelUpShown = false;
                        levelUpIndex = 0;
                    }
                    return;
                }
                return;
            }
            // Keys do nothing while the enemies move, the turn banner is up or the combat popup is
            // open.
            if (!this.playerPhase) {
                return;
            }
            if (this.turnChanging) {
                return;
            }
            if (this.combatBanner) {
                return;
            }
            // Under a script only FIRE on the dialogue box changes anything, and command 108
            // advances on any key.
            if (this.scripted) {
                if (this.dialogOpen && action == Canvas.FIRE) {
                    // FIRE turns the dialogue page while more lines remain past it. Otherwise it
                    // closes the dialogue and empties it.
                    if (this.dialogPage * 6 < this.dialogText.size() && (this.dialogPage + 1) * 6 < this.dialogText.size()) {
                        ++this.dialogPage;
                    } else {
                        this.dialogPage = 0;
                        this.dialogOpen = false;
                        this.dialogText.removeAllElements();
                        System.gc();
                    }
                }
                if (GameData.eventScripts[this.level][GameData.counters[1]] == 108) {
                    GameView.runCommand(this.level, GameData.counters[0], GameData.counters[2]);
                    return;
                }
                return;
            }
            // GAME_A starts combo entry only while a menu is shown; pressed again, or with no
            // menu, it ends entry; both ways the slots are cleared.
            if (action == Canvas.GAME_A) {
                if (!this.comboActive && this.menuVisible) {
                    for (int i = 0; i < this.comboInput.length; ++i) {
                        this.comboInput[i] = 0;
                    }
                    this.comboActive = true;
                } else {
                    this.comboActive = false;
                    for (int i = 0; i < this.comboInput.length; ++i) {
                        this.comboInput[i] = 0;
                    }
                }
            }
            // Closing the menu cancels the entry.
            if (this.comboActive) {
                if (!this.menuVisible) {
                    for (int i = 0; i < this.comboInput.length; ++i) {
                        this.comboInput[i] = 0;
                    }
                    this.comboActive = false;
                }
                // A direction fills the first empty slot; other keys add nothing.
                for (int i = 0; i < this.comboInput.length; ++i) {
                    if (this.comboInput[i] != 0 || !this.comboActive) continue;
                    if (action == Canvas.UP) {
                        this.comboInput[i] = 1;
                        break;
                    }
                    if (action == Canvas.DOWN) {
                        this.comboInput[i] = 2;
                        break;
                    }
                    if (action == Canvas.LEFT) {
                        this.comboInput[i] = 3;
                        break;
                    }
                    if (action == Canvas.RIGHT) {
                        this.comboInput[i] = 4;
                        break;
                    }
                }
                // Once slot 7 is filled, every slot is cleared, completed[0] decides whether the
                // refund below runs, and entry ends.
                if (this.comboInput[7] != 0) {
                    boolean[] completed = new boolean[4];
                    for (int i = 0; i < this.comboInput.length; ++i) {
                        completed[0] = this.comboInput[i] == this.comboInput[i];
                        this.comboInput[i] = 0;
                    }
                    if (completed[0]) {
                        completed[0] = false;
                        // refund every attribute point spent above the base stats
                        for (int i = 0; i < this.playerUnits.length; ++i) {
                            // e.g. base attack raised from 5 to 8 with 2 points unspent gives back
                            // 3 + 2 = 5 points.
                            Unit unit = this.playerUnits[i];
                            int points = 0 + unit.savedPoints;
                            points += unit.baseAttack - GameData.heroBaseStats[i][4];
                            unit.baseAttack = GameData.heroBaseStats[i][4];
                            points += unit.baseIntelligence - GameData.heroBaseStats[i][6];
                            unit.baseIntelligence = GameData.heroBaseStats[i][6];
                            points += unit.baseVitality - GameData.heroBaseStats[i][7];
                            unit.baseVitality = GameData.heroBaseStats[i][7];
                            points += unit.baseEndurance - GameData.heroBaseStats[i][8];
                            unit.baseEndurance = GameData.heroBaseStats[i][8];
                            points += unit.baseRegen - GameData.heroBaseStats[i][9];
                            unit.baseRegen = GameData.heroBaseStats[i][9];
                            unit.savedPoints = points;
                            // Stats are recomputed from the restored bases.
                            unit.recalcStats(false);
                        }
                    }
                    this.comboActive = false;
                }
            }
            // Slot box: UP and DOWN move between slots 0 and 2, FIRE saves or loads, and GAME_A,
            // GAME_B or GAME_C close the box and the menu; every other key is consumed.
            if (this.saveMenuOpen) {
                if (action == Canvas.UP && this.menuCursor >= 1) {
                    --this.menuCursor;
                }
                if (action == Canvas.DOWN && this.menuCursor <= 1) {
                    ++this.menuCursor;
                }
                if (action == Canvas.FIRE) {
                    // Save: hero and enemy states are written to the tables, then slot menuCursor
                    // and slot 3 are saved.
                    if (this.mainMenu.selected == 1) {
                        eMIDlet.splash.saving = true;
                        GameView.loading = true;
                        GameView.saveHeroStates(true);
                        GameView.saveEnemyStates();
                        SaveSlots.saveSlot(this.menuCursor, false);
                        SaveSlots.saveSlot(3, false);
                        GameView.loading = false;
                        eMIDlet.splash.saving = false;
                        GameView.screen = this;
                        this.menuVisible = false;
                        this.saveMenuOpen = false;
                    } else if (!SaveSlots.isSlotEmpty(this.menuCursor)) {
                        // Load: an empty slot does nothing. Otherwise the battle ends, the splash
                        // screen takes over, and when update is not running the slot is loaded and
                        // the level reset at once.
                        GameView.loading = true;
                        GameView.screen = eMIDlet.splash;
                        this.ended = true;
                        if (!this.updating) {
                            SaveSlots.loadSlot(this.menuCursor);
                            this.saveMenuOpen = false;
                            GameView.resetLevel(true, false);
                        }
                    }
                }
                if (action != Canvas.GAME_A && action != Canvas.GAME_B && action != Canvas.GAME_C) {
                    return;
                }
                this.saveMenuOpen = false;
                this.menuVisible = false;
                return;
            }
            // Confirm box: UP selects Yes (0), DOWN No (1); FIRE on No only closes it, on Yes it
            // acts on mainMenu.selected.
            if (this.confirmOpen) {
                if (action == Canvas.UP) {
                    this.menuCursor = 0;
                }
                if (action == Canvas.DOWN) {
                    this.menuCursor = 1;
                }
                if (action == Canvas.FIRE) {
                    if (this.menuCursor == 1) {
                        this.confirmOpen = false;
                        return;
                    }
                    this.confirmOpen = false;
                    // End Turn: the turn banner starts with the timer at 0 and update flips to the
                    // enemy phase after it.
                    if (this.mainMenu.selected == 0) {
                        this.menuVisible = false;
                        this.turnChanging = true;
                        this.timer = 0;
                    } else {
                        // Exit: leaves to the splash screen and resets the level when update is
                        // not running.
                        if (this.mainMenu.selected == 4) {
                            GameView.loading = true;
                            GameView.screen = eMIDlet.splash;
                            this.ended = true;
                            if (!this.updating) {
                                GameView.resetLevel(false, false);
                            }
                            return;
                        }
                        // Save writes slots 0 and 3; Load reads slot 0.
                        if (this.mainMenu.selected == 1) {
                            eMIDlet.splash.saving = true;
                            GameView.loading = true;
                            GameView.saveHeroStates(true);
                            GameView.saveEnemyStates();
                            SaveSlots.saveSlot(0, false);
                            SaveSlots.saveSlot(3, false);
                            GameView.loading = false;
                            eMIDlet.splash.saving = false;
                            this.menuVisible = false;
                        } else if (this.mainMenu.selected == 2) {
                            GameView.loading = true;
                            GameView.screen = eMIDlet.splash;
                            this.ended = true;
                            if (!this.updating) {
                                SaveSlots.loadSlot(0);
                                GameView.resetLevel(true, false);
                            }
                        }
                    }
                }
                if (action != Canvas.GAME_A && action != Canvas.GAME_B && action != Canvas.GAME_C) {
                    return;
                }
                this.confirmOpen = false;
                this.menuVisible = false;
                return;
            }
            // The cursor moves only with no menu, panel or level-up page open, and stops at the
            // map edges.
            if (!this.menuVisible && !this.unitMenuOpen && !levelUpShown) {
                if (action == Canvas.UP && this.cursorY > 0) {
                    // When the screen size is not a multiple of 20 the view loses a row on
                    // reaching the bottom row and gets it back on leaving it, e.g. height 208
                    // leaves 8 spare pixels.
                    if (this.cursorY == map.mapHeight - 1 && GameView.screenHeight % 20 > 1) {
                        ++map.viewRows;
                    }
                    --this.cursorY;
                }
                if (action == Canvas.DOWN && this.cursorY < map.mapHeight - 1) {
                    ++this.cursorY;
                    if (this.cursorY == map.mapHeight - 1 && GameView.screenHeight % 20 > 1) {
                        --map.viewRows;
                    }
                }
                if (action == Canvas.LEFT && this.cursorX > 0) {
                    if (this.cursorX == map.mapWidth - 1 && GameView.screenWidth % 20 > 1) {
                        ++map.viewCols;
                    }
                    --this.cursorX;
                }
                if (action == Canvas.RIGHT && this.cursorX < map.mapWidth - 1) {
                    ++this.cursorX;
                    if (this.cursorX == map.mapWidth - 1 && GameView.screenWidth % 20 > 1) {
                        --map.viewCols;
                    }
                }
                // A hero under the cursor becomes selected and its face appears, unless a range is
                // shown or the selected hero is moving.
                if (this.getTileLayer(this.cursorX, this.cursorY, 0) < this.playerUnits.length && !this.moveSelecting && !this.targetMode && !this.playerUnits[selectedUnit].moving) {
                    this.focusedUnit = this.getTileLayer(this.cursorX, this.cursorY, 0);
                    selectedUnit = this.getTileLayer(this.cursorX, this.cursorY, 0);
                    this.showFace = true;
                } else if (!this.moveSelecting && !this.targetMode && !this.playerUnits[this.focusedUnit].moving) {
                    this.showFace = false;
                }
                // Layer 0 values 0 to 3 are hero indexes; 5 means empty.
                if (this.getTileLayer(this.cursorX, this.cursorY, 0) <= 3) {
                    this.enemyFocus = false;
                    this.playerFocus = true;
                } else if (this.getTileLayer(this.cursorX, this.cursorY, 1) < this.enemyUnits.length) {
                    this.playerFocus = false;
                    this.enemyFocus = true;
                } else {
                    this.enemyFocus = false;
                    this.playerFocus = false;
                }
            }
            // The view recentres on the cursor after every key.
            map.setOffset(this.cursorX - GameView.screenWidth / 20 / 2, this.cursorY - GameView.screenHeight / 20 / 2);
            // During an animation only the cursor moves.
            if (this.animating) {
                return;
            }
            // GAME_C is the back key: from a shown range it returns to the unit commands, from the
            // map it opens or closes the battle menu, and from the unit panel it returns to the
            // unit commands.
            if (action == Canvas.GAME_C && !levelUpShown && !this.playerUnits[selectedUnit].moving) {
                if (!skillMode && !this.unitMenuOpen) {
                    if (this.moveSelecting || this.targetMode) {
                        this.moveSelecting = false;
                        this.targetMode = false;
                        this.mainMenu.items = this.unitMenuItems;
                        this.subMenuOpen = true;
                        this.menuVisible = true;
                        return;
                    }
                    // Opening the battle menu clears any marks and places it at 60, 60 with the
                    // first entry chosen.
                    if (!this.menuVisible) {
                        clearTileLayer(2);
                        clearTileLayer(3);
                        this.moveSelecting = false;
                        this.targetMode = false;
                        this.subMenuOpen = false;
                        this.mainMenu.items = this.mainMenuItems;
                        this.mainMenu.x = 60;
                        this.mainMenu.y = 60;
                        this.menuVisible = true;
                        this.mainMenu.selected = 0;
                    } else {
                        this.menuVisible = false;
                        this.unitMenuOpen = false;
                        this.unitMenu.spellMode = false;
                        this.unitMenu.spellDetail = false;
                        skillMode = false;
                        this.combatBanner = false;
                    }
                } else {
                    skillMode = false;
                    this.unitMenuOpen = false;
                    this.unitMenu.spellMode = false;
                    this.unitMenu.spellDetail = false;
                    this.mainMenu.items = this.unitMenuItems;
                    this.subMenuOpen = true;
                    this.menuVisible = true;
                }
            }
            if (levelUpShown) {
                if (action == Canvas.FIRE && this.playerUnits.length > levelUpIndex) {
                    boolean searching = true;
                    while (searching) {
                        if (levelUpIndex + 1 < this.playerUnits.length) {
                            ++levelUpIndex;
                            if (this.playerUnits[levelUpIndex].levelledUp) {
                                searching = false;
                            }
                            continue;
                        }
                        searching = false;
                        levelUpShown = false;
                        levelUpIndex = 0;
                    }
                    return;
                }
                return;
            }
            // Unit panel keys. Rows 4 to 10 are actions in skill mode, 5 to 9 the attributes
            // otherwise, 10 Back and 11 a show/hide toggle. After each move running is set, and
            // keys that test it are ignored until it is false again.
            if (this.menuVisible && this.unitMenuOpen) {
                Unit unit = this.playerUnits[selectedUnit];
                if (action == Canvas.UP && !this.unitMenu.running) {
                    // From row 11 in skill mode, UP goes to the last action with a name, e.g. if
                    // actionNames[2] is the last non-blank one the row becomes 6.
                    if (skillMode && this.unitMenu.selected == 11) {
                        for (int i = 5; i >= 0; --i) {
                            if (unit.actionNames[i] != " ") {
                                this.unitMenu.selected = i + 4;
                                this.unitMenu.highlighted = false;
                                break;
                            }
                        }
                        this.unitMenu.highlighted = false;
                    } else {
                        if (!this.unitMenu.spellMode) {
                            this.unitMenu.highlighted = true;
                        }
                        // A hidden panel jumps to row 10.
                        if (this.unitMenu.hidden) {
                            this.unitMenu.selected = 10;
                        } else if (this.unitMenu.selected > 0) {
                            --this.unitMenu.selected;
                            // Moving above the list wraps: skill mode goes to row 4 in detail view
                            // or 11 otherwise, attribute mode goes to 11, and the attribute detail
                            // view stops at 5.
                            if (skillMode && this.unitMenu.selected < 4) {
                                if (this.unitMenu.spellMode) {
                                    this.unitMenu.selected = 4;
                                } else {
                                    this.unitMenu.selected = 11;
                                }
                                this.unitMenu.highlighted = false;
                            }
                            if (this.unitMenu.selected < 5 && !this.unitMenu.spellMode && !skillMode) {
                                this.unitMenu.selected = 11;
                                this.unitMenu.highlighted = false;
                            } else if (this.unitMenu.selected < 5 && !skillMode) {
                                this.unitMenu.selected = 5;
                            }
                        }
                        this.unitMenu.highlighted = false;
                        this.unitMenu.running = true;
                    }
                }
                // LEFT switches the attribute panel to detail mode.
                if (action == Canvas.LEFT && !this.unitMenu.running) {
                    noPointsLeft = true;
                    this.unitMenu.highlighted = false;
                    this.unitMenu.running = true;
                }
                // RIGHT clears noPointsLeft when points remain outside skill mode, or in skill
                // mode while no detail view is open.
                if (action == Canvas.RIGHT && unit.savedPoints > 0 && !this.unitMenu.running && !skillMode || action == Canvas.RIGHT && skillMode && !this.unitMenu.spellMode) {
                    noPointsLeft = false;
                    this.unitMenu.highlighted = false;
                    this.unitMenu.running = true;
                }
                if (action == Canvas.DOWN && !this.unitMenu.running) {
                    // In the detail view DOWN stops at row 9, or at row 10 in skill mode.
                    if (this.unitMenu.spellMode) {
                        if (this.unitMenu.selected == 9) {
                            return;
                        }
                        if (skillMode && this.unitMenu.selected + 1 == 11) {
                            return;
                        }
                    }
                    if (!this.unitMenu.spellMode) {
                        this.unitMenu.highlighted = true;
                    }
                    // A hidden panel jumps to row 11; past row 11 the row wraps to 5, or 4 in
                    // skill mode, and in skill mode a row without an action name jumps to 11.
                    if (this.unitMenu.hidden) {
                        this.unitMenu.selected = 11;
                    } else if (this.unitMenu.selected < this.unitMenu.items.length - 1) {
                        ++this.unitMenu.selected;
                        if (skillMode && this.unitMenu.spellMode && this.unitMenu.selected < 11 && unit.actionNames[this.unitMenu.selected - 4] == " " && this.unitMenu.selected > 5) {
                            --this.unitMenu.selected;
                        }
                        if (this.unitMenu.selected > 11) {
                            this.unitMenu.selected = 5;
                            if (skillMode) {
                                this.unitMenu.selected = 4;
                            }
                            this.unitMenu.highlighted = false;
                        } else if (skillMode && this.unitMenu.selected != 11 && unit.actionNames[this.unitMenu.selected - 4] == " ") {
                            this.unitMenu.selected = 11;
                            this.unitMenu.highlighted = false;
                        }
                    }
                    this.unitMenu.highlighted = false;
                    this.unitMenu.running = true;
                }
                // Choosing in the action list (rows 4 to 10, outside detail mode) makes that
                // action current and shows its range at once.
                if (action == Canvas.FIRE && !this.unitMenu.running && skillMode) {
                    // Entries 4..10 choose the active action and store it in selectedAction: 4 basic
                    // attack, 5 move, 6 and above skills[selection - 6].
                    if (this.unitMenu.selected >= 4 && this.unitMenu.selected <= 10 && !noPointsLeft) {
                        unit.selectedAction = this.unitMenu.selected;
                        this.unitMenu.highlighted = false;
                        // Rows 6 to 10 use skills[row - 6]; row 4 rebuilds the basic attack from
                        // the current damage range.
                        if (this.unitMenu.selected >= 6) {
                            unit.currentStats = unit.skills[this.unitMenu.selected - 6];
                        } else if (this.unitMenu.selected == 4) {
                            unit.attackStats[0] = 99;
                            unit.attackStats[1] = 0;
                            unit.attackStats[2] = 0;
                            unit.attackStats[3] = 1;
                            unit.attackStats[4] = unit.minDamage;
                            unit.attackStats[5] = unit.maxDamage;
                            unit.currentStats = unit.attackStats;
                        } else if (this.unitMenu.selected == 5) {
                            // Defend uses action id 20 with value 50 and zero cost and range.
                            unit.defendStats[0] = 20;
                            unit.defendStats[1] = 0;
                            unit.defendStats[2] = 0;
                            unit.defendStats[3] = 0;
                            unit.defendStats[4] = 50;
                            unit.defendStats[5] = 0;
                            unit.currentStats = unit.defendStats;
                        }
                        // With false, showMoveRange marks the action's range and its valid targets
                        // in layer 3.
                        this.showMoveRange(unit, false);
                        this.targetMode = false;
                        this.unitMenuOpen = false;
                        skillMode = false;
                        this.menuVisible = false;
                    } else if (this.unitMenu.selected == 11) {
                        // Row 11 returns to the unit commands.
                        this.unitMenuOpen = false;
                        skillMode = false;
                        this.mainMenu.items = this.unitMenuItems;
                        this.subMenuOpen = true;
                        this.menuVisible = true;
                    }
                    if (this.unitMenu.spellMode) {
                        this.unitMenu.spellMode = false;
                        return;
                    }
                    // With noPointsLeft set on an action row, FIRE opens the detail view for it.
                    if (noPointsLeft && this.unitMenu.selected > 4 && this.unitMenu.selected < 10 || skillMode && noPointsLeft && this.unitMenu.selected > 3 && this.unitMenu.selected < 10) {
                        this.unitMenu.spellMode = true;
                        this.unitMenu.highlighted = false;
                        return;
                    }
                    return;
                }
                // Attribute panel FIRE: closes an open detail view, opens one in detail mode, or
                // spends a point.
                if (action == Canvas.FIRE && !this.unitMenu.running) {
                    if (this.unitMenu.spellMode && !this.unitMenu.running) {
                        this.unitMenu.spellMode = false;
                        this.unitMenu.spellDetail = false;
                        return;
                    }
                    if (noPointsLeft && this.unitMenu.selected > 4 && this.unitMenu.selected < 10 || skillMode && noPointsLeft && this.unitMenu.selected > 3 && this.unitMenu.selected < 10) {
                        this.unitMenu.spellMode = true;
                        this.unitMenu.highlighted = false;
                        return;
                    }
                    // Entries 5..9 each add one point to attack, intelligence, vitality, endurance or
                    // regen, while points remain.
                    if (this.unitMenu.selected == 5 && unit.savedPoints >= 1 && !noPointsLeft && !skillMode) {
                        ++unit.baseAttack;
                        --unit.savedPoints;
                        unit.recalcStats(false);
                    }
                    if (this.unitMenu.selected == 6 && unit.savedPoints >= 1 && !noPointsLeft && !skillMode) {
                        ++unit.baseIntelligence;
                        --unit.savedPoints;
                        unit.recalcStats(false);
                    }
                    if (this.unitMenu.selected == 7 && unit.savedPoints >= 1 && !noPointsLeft && !skillMode) {
                        ++unit.baseVitality;
                        --unit.savedPoints;
                        unit.recalcStats(false);
                        // Vitality also restores 15 HP and endurance 15 energy, capped at the new
                        // maximum.
                        unit.hp += 15;
                        if (unit.hp > unit.maxHp) {
                            unit.hp = unit.maxHp;
                        }
                    }
                    if (this.unitMenu.selected == 8 && unit.savedPoints >= 1 && !noPointsLeft && !skillMode) {
                        ++unit.baseEndurance;
                        --unit.savedPoints;
                        unit.recalcStats(false);
                        unit.energy += 15;
                        if (unit.energy > unit.maxEnergy) {
                            unit.energy = unit.maxEnergy;
                        }
                    }
                    if (this.unitMenu.selected == 9 && unit.savedPoints >= 1 && !noPointsLeft && !skillMode) {
                        ++unit.baseRegen;
                        unit.recalcStats(false);
                        --unit.savedPoints;
                    }
                    // Row 10 returns to the unit commands and row 11 hides or shows the panel.
                    if (this.unitMenu.selected == 10 && !skillMode) {
                        this.unitMenuOpen = false;
                        this.mainMenu.items = this.unitMenuItems;
                        this.subMenuOpen = true;
                        this.menuVisible = true;
                    }
                    if (this.unitMenu.selected == 11 && !skillMode) {
                        this.unitMenu.hidden = !this.unitMenu.hidden;
                    }
                    this.unitMenu.highlighted = false;
                    // Spending the last point switches to detail mode.
                    if (unit.savedPoints == 0 && !skillMode) {
                        noPointsLeft = true;
                        return;
                    }
                }
                return;
            }
            // Battle menu or unit commands: UP and DOWN move within the items, LEFT and RIGHT are
            // consumed, FIRE acts.
            if (this.menuVisible) {
                if (action == Canvas.UP) {
                    if (this.mainMenu.selected > 0) {
                        --this.mainMenu.selected;
                    }
                    return;
                }
                if (action == Canvas.DOWN) {
                    if (this.mainMenu.selected < this.mainMenu.items.length - 1) {
                        ++this.mainMenu.selected;
                    }
                    return;
                }
                if (action == Canvas.LEFT) {
                    return;
                }
                if (action == Canvas.RIGHT) {
                    return;
                }
                if (action == Canvas.FIRE) {
                    // Battle menu: End Turn and Exit go through the confirm box with No
                    // preselected; Save and Load open the slot box.
                    if (!this.subMenuOpen) {
                        if (this.mainMenu.selected == 0) {
                            this.confirmOpen = true;
                            this.menuCursor = 1;
                        }
                        if (this.mainMenu.selected == 1) {
                            // saveSlotsEmpty is refreshed each time the box opens, so slots written
                            // elsewhere show correctly.
                            this.saveSlotsEmpty[0] = SaveSlots.isSlotEmpty(0);
                            // The slot flags are refreshed each time the box opens.
                            this.saveSlotsEmpty[1] = SaveSlots.isSlotEmpty(1);
                            this.saveSlotsEmpty[2] = SaveSlots.isSlotEmpty(2);
                            this.saveMenuOpen = true;
                        }
                        if (this.mainMenu.selected == 2) {
                            this.saveSlotsEmpty[0] = SaveSlots.isSlotEmpty(0);
                            this.saveSlotsEmpty[1] = SaveSlots.isSlotEmpty(1);
                            this.saveSlotsEmpty[2] = SaveSlots.isSlotEmpty(2);
                            this.saveMenuOpen = true;
                            return;
                        }
                        if (this.mainMenu.selected == 3) {
                            // Music toggles and the setting is saved to slot 4.
                            if (!GameData.musicEnabled) {
                                GameData.musicEnabled = true;
                                if (!this.liteMode) {
                                    MusicPlayer.play("/theme.mid");
                                }
                            } else {
                                GameData.musicEnabled = false;
                                MusicPlayer.unload();
                            }
                            SaveSlots.saveSlot(4, false);
                        }
                        if (this.mainMenu.selected == 4) {
                            this.confirmOpen = true;
                            this.menuCursor = 1;
                            return;
                        }
                        return;
                    }
                    // Unit commands act on the selected hero; a blocked hero can only open Stats
                    // or Return.
                    Unit unit = this.playerUnits[selectedUnit];
                    // Attack: the basic attack is rebuilt from the hero's current damage range and
                    // its range is shown.
                    if (this.mainMenu.selected == 1 && !unit.blocked) {
                        unit.attackStats[0] = 99;
                        unit.attackStats[1] = 0;
                        unit.attackStats[2] = 0;
                        unit.attackStats[3] = 1;
                        unit.attackStats[4] = unit.minDamage;
                        unit.attackStats[5] = unit.maxDamage;
                        unit.currentStats = unit.attackStats;
                        this.menuVisible = false;
                        this.showMoveRange(unit, false);
                    }
                    // Move: allowed only before the hero has moved or acted this turn;
                    // showMoveRange(true) marks the reachable tiles.
                    if (this.mainMenu.selected == 0 && !unit.turnDone && !unit.blocked) {
                        this.menuVisible = false;
                        this.showMoveRange(unit, true);
                    }
                    // Powers opens the action list on the hero's current action; Stats opens the
                    // attributes at row 5.
                    if (this.mainMenu.selected == 2 && !unit.blocked) {
                        this.unitMenu.selected = 4;
                        this.skillMenuRequested = true;
                        skillMode = true;
                        this.unitMenu.selected = unit.selectedAction;
                    }
                    if (this.mainMenu.selected == 3) {
                        this.skillMenuRequested = true;
                        this.unitMenu.selected = 5;
                    }
                    // Return closes the menu and clears every mark.
                    if (this.mainMenu.selected == 4) {
                        this.menuVisible = false;
                        this.subMenuOpen = false;
                        this.moveSelecting = false;
                        this.targetMode = false;
                        clearTileLayer(2);
                        clearTileLayer(3);
                    }
                    return;
                }
            }
            // FIRE on the map resolves a shown action range or movement tiles, or selects a hero.
            if (action == Canvas.FIRE) {
                // On a target tile (layer 3 = 2) the action goes to the enemy there first,
                // otherwise to the hero there, the acting hero included; revive (id 8) looks for a
                // dead hero on the tile.
                if (this.moveSelecting && this.getTileLayer(this.cursorX, this.cursorY, 3) == 2 && this.moveSelecting) {
                    if (this.getTileLayer(this.cursorX, this.cursorY, 1) < this.enemyUnits.length) {
                        this.startCombat(this.playerUnits[selectedUnit], this.enemyUnits[this.getTileLayer(this.cursorX, this.cursorY, 1)], 0);
                        return;
                    }
                    if (this.getTileLayer(this.cursorX, this.cursorY, 0) < this.playerUnits.length && this.getTileLayer(this.cursorX, this.cursorY, 0) != this.playerUnits[selectedUnit].unitType) {
                        this.startCombat(this.playerUnits[selectedUnit], this.playerUnits[this.getTileLayer(this.cursorX, this.cursorY, 0)], 0);
                        return;
                    }
                    if (this.getTileLayer(this.cursorX, this.cursorY, 0) < this.playerUnits.length) {
                        this.startCombat(this.playerUnits[selectedUnit], this.playerUnits[this.getTileLayer(this.cursorX, this.cursorY, 0)], 0);
                        return;
                    }
                    if (this.playerUnits[selectedUnit].currentStats[0] == 8) {
                        for (int i = 0; i < this.playerUnits.length; ++i) {
                            if (this.playerUnits[i].tileX == this.cursorX && this.playerUnits[i].tileY == this.cursorY && this.playerUnits[i].dead) {
                                this.startCombat(this.playerUnits[selectedUnit], this.playerUnits[i], 0);
                            }
                        }
                        return;
                    }
                }
                // FIRE on a living hero selects it, clears the marks and opens the unit commands
                // beside it.
                if (this.getTileLayer(this.cursorX, this.cursorY, 0) < this.playerUnits.length && !this.playerUnits[selectedUnit].moving && !this.playerUnits[this.getTileLayer(this.cursorX, this.cursorY, 0)].dead) {
                    selectedUnit = this.getTileLayer(this.cursorX, this.cursorY, 0);
                    this.focusedUnit = this.getTileLayer(this.cursorX, this.cursorY, 0);
                    this.showFace = true;
                    clearTileLayer(2);
                    clearTileLayer(3);
                    Unit unit = this.playerUnits[selectedUnit];
                    if (unit.selectedAction == 4) {
                        this.mainMenu.x = (unit.tileX - map.offsetX) * 20 - 20;
                    }
                    int menuY;
                    // Menu y: on the tile for the top row, 40 pixels above on the last visible
                    // row, 20 above otherwise; stored in eighths of a pixel.
                    if (unit.tileY == 0) {
                        menuY = (unit.tileY - map.offsetY) * 20;
                    } else if (unit.tileY - map.offsetY == map.viewRows - 1) {
                        menuY = (unit.tileY - map.offsetY) * 20 - 40;
                    } else {
                        menuY = (unit.tileY - map.offsetY) * 20 - 20;
                    }
                    this.mainMenu.y = menuY * 8;
                    // Menu x: on the tile in the left column, 46 or 30 pixels left near the right
                    // edge, 20 left otherwise.
                    if (unit.tileX == 0) {
                        this.mainMenu.x = (unit.tileX - map.offsetX) * 20;
                    } else if (unit.tileX - map.offsetX == map.viewCols - 1) {
                        this.mainMenu.x = (unit.tileX - map.offsetX) * 20 - 46;
                    } else if (unit.tileX - map.offsetX == map.viewCols - 2) {
                        this.mainMenu.x = (unit.tileX - map.offsetX) * 20 - 30;
                    } else {
                        this.mainMenu.x = (unit.tileX - map.offsetX) * 20 - 20;
                    }
                    this.mainMenu.items = this.unitMenuItems;
                    this.subMenuOpen = true;
                    this.mainMenu.selected = 0;
                    this.menuVisible = true;
                }
                // A movement tile moves the hero there; layer 0 is cleared at tileX and tileY as
                // read after moveTo, and the destination gets unitType, which for heroes is the
                // index.
                if (this.getTileLayer(this.cursorX, this.cursorY, 2) == 1 && !this.playerUnits[selectedUnit].moving && this.targetMode) {
                    this.playerUnits[selectedUnit].moveTo(this.cursorX, this.cursorY);
                    this.setTileLayer(this.playerUnits[selectedUnit].tileX, this.playerUnits[selectedUnit].tileY, 0, 5);
                    this.setTileLayer(this.cursorX, this.cursorY, 0, this.playerUnits[selectedUnit].unitType);
                    this.targetMode = false;
                    this.moveSelecting = false;
                    clearTileLayer(2);
                    clearTileLayer(3);
                    return;
                }
            }
            // FIRE with nothing open and the hero not moving opens the battle menu at 60, 60.
            if (!levelUpShown && !this.menuVisible && !this.unitMenuOpen && !this.playerUnits[selectedUnit].moving && action == Canvas.FIRE) {
                clearTileLayer(2);
                clearTileLayer(3);
                this.moveSelecting = false;
                this.targetMode = false;
                this.subMenuOpen = false;
                this.mainMenu.items = this.mainMenuItems;
                this.mainMenu.x = 60;
                this.mainMenu.y = 60;
                this.menuVisible = true;
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Sets one layer to 0 on every tile through the static instance. This suits the mark layers 2
     * and 3; for layers 0 and 1 the empty values are 5 and 15, and 0 would read as unit 0 on every
     * tile.
     */
    private static void clearTileLayer(int layer) {
        for (int x = 0; x < map.mapWidth; ++x) {
            for (int y = 0; y < map.mapHeight; ++y) {
                instance.setTileLayer(x, y, layer, 0);
            }
        }
    }

    /**
     * Clears both mark layers, then marks either movement (showMove true) or the range of
     * unit.currentStats (false), scanning the 7 by 7 square around the unit.
     */
    public final void showMoveRange(Unit unit, boolean showMove) {
        clearTileLayer(2);
        clearTileLayer(3);
        if (showMove) {
            // Occupied tiles get 2 in layer 2 first, so markPath does not turn them into
            // destinations.
            for (int i = 0; i < this.playerUnits.length; ++i) {
                this.setTileLayer(this.playerUnits[i].tileX, this.playerUnits[i].tileY, 2, 2);
            }
            for (int i = 0; i < this.enemyUnits.length; ++i) {
                if (!this.enemyUnits[i].dead) {
                    this.setTileLayer(this.enemyUnits[i].tileX, this.enemyUnits[i].tileY, 2, 2);
                }
            }
        }
        for (int tx = unit.tileX - 3; tx <= unit.tileX + 3; ++tx) {
            for (int ty = unit.tileY - 3; ty <= unit.tileY + 3; ++ty) {
                if (tx < 0 || ty < 0 || tx >= map.mapWidth || ty >= map.mapHeight) continue;
                int dist = BattleScreen.abs(tx - unit.tileX) + BattleScreen.abs(ty - unit.tileY);
                if (showMove) {
                    // Movement reaches Manhattan distance 3, e.g. from (5, 5) the tile (7, 6) is 3
                    // away and (7, 7) is 4.
                    if (dist > 3) continue;
                    // The tutorial target tile is blocked like an occupied one.
                    if (this.tutorialOn && tx == this.tutorialTarget[1] && ty == this.tutorialTarget[2]) {
                        this.setTileLayer(tx, ty, 2, 2);
                    } else if (this.getTileLayer(tx, ty, 0) >= this.playerUnits.length && this.getTileLayer(tx, ty, 1) >= this.enemyUnits.length) {
                        // Free tiles whose map property is not 1 get a path traced from the unit;
                        // a tile already marked is not traced again.
                        if (map.extraData[map.tiles[tx][ty]] != 1) {
                            if (this.getTileLayer(tx, ty, 2) == 0) {
                                this.markPath(tx, ty, unit.tileX, unit.tileY);
                            }
                            // targetMode is set only in the player phase and only when a free tile
                            // was found.
                            if (this.playerPhase) {
                                this.targetMode = true;
                            }
                        }
                    } else {
                        this.setTileLayer(tx, ty, 2, 2);
                    }
                } else if (dist <= unit.currentStats[3]) {
                    // Every tile in range gets 1; it becomes 2 only when the action can target the
                    // unit there and the hero has the energy (cost in currentStats[2], 0 meaning
                    // free).
                    this.setTileLayer(tx, ty, 3, 1);
                    if (unit.energy >= unit.currentStats[2] || unit.currentStats[2] == 0) {
                        // Enemy targets: ids 5, 6, 9, 10, 11 and 99, and id 0 when the hero is
                        // unitType 0.
                        if (this.getTileLayer(tx, ty, 1) < this.enemyUnits.length && (unit.currentStats[0] == 0 && unit.unitType == 0 || unit.currentStats[0] == 5 || unit.currentStats[0] == 6 || unit.currentStats[0] == 9 || unit.currentStats[0] == 10 || unit.currentStats[0] == 11 || unit.currentStats[0] == 99)) {
                            this.setTileLayer(tx, ty, 3, 2);
                        }
                        // Revive (id 8) marks the tiles of dead heroes within range, whichever
                        // tile the scan is on.
                        if (unit.currentStats[0] == 8) {
                            for (int i = 0; i < this.playerUnits.length; ++i) {
                                if (this.playerUnits[i].dead && BattleScreen.abs(this.playerUnits[i].tileX - unit.tileX) + BattleScreen.abs(this.playerUnits[i].tileY - unit.tileY) <= unit.currentStats[3]) {
                                    this.setTileLayer(this.playerUnits[i].tileX, this.playerUnits[i].tileY, 3, 2);
                                }
                            }
                        } else if (this.getTileLayer(tx, ty, 0) < this.playerUnits.length && (unit.currentStats[0] == 0 || unit.currentStats[0] == 1 || unit.currentStats[0] == 2 || unit.currentStats[0] == 3 || unit.currentStats[0] == 4 && (unit.unitType == 1 && unit.energy < unit.maxEnergy && unit.hp - unit.maxHp * 10 / 100 >= 0 || unit.unitType == 0) || unit.currentStats[0] == 20)) {
                            // Hero targets: ids 0 to 3 and 20, and id 4 for unitType 0, or for
                            // unitType 1 when its energy is below maximum and it can pay a tenth
                            // of its max HP, e.g. max 90 needs hp 9 or more.
                            this.setTileLayer(tx, ty, 3, 2);
                        }
                    }
                    // Id 7 marks enemy tiles when energy covers the cost and slot 0 of the
                    // caster's own effects does not hold 7.
                    if (this.getTileLayer(tx, ty, 1) < this.enemyUnits.length && unit.currentStats[0] == 7 && unit.energy >= unit.currentStats[2]) {
                        for (int i = 0; i < unit.effects.length && unit.effects[i][0] != 7; ++i) {
                            this.setTileLayer(tx, ty, 3, 2);
                        }
                    }
                    // Set whenever a tile is in range, even with no valid target.
                    this.moveSelecting = true;
                }
            }
        }
    }

    /**
     * Best-first search from the start toward the target, each time expanding the frontier node
     * with the lowest Manhattan distance to the target; nodes more than 3 steps from the start are
     * not added. Each neighbour it adds, which needs map property 0, is marked 1 in layer 2 unless
     * it holds 2. It stops once the target appears as a neighbour or the frontier is empty.
     */
    private void markPath(int targetX, int targetY, int startX, int startY) {
        Vector frontier = new Vector();
        // Start node: 0 steps, cost equal to its distance to the target.
        frontier.addElement(new PathNode(startX, startY, 0, BattleScreen.abs(targetX - startX) + BattleScreen.abs(targetY - startY)));
        while (frontier.size() > 0) {
            int bestCost = 10000;
            int bestIdx = -1;
            for (int i = 0; i < frontier.size(); ++i) {
                PathNode node = (PathNode)frontier.elementAt(i);
                if (node.cost < bestCost) {
                    bestCost = node.cost;
                    bestIdx = i;
                }
            }
            PathNode cur = (PathNode)frontier.elementAt(bestIdx);
            frontier.removeElementAt(bestIdx);
            // e.g. start (5, 5), target (7, 5), open ground: the start adds (4, 5) cost 3, (6, 5)
            // cost 1, (5, 4) and (5, 6) cost 3; (6, 5) is expanded next, adds (5, 5), then finds
            // (7, 5) and returns, having marked each tile it added.
            int leftX = cur.x - 1;
            int leftY = cur.y;
            if (leftX >= 0 && leftX < map.mapWidth && leftY >= 0 && leftY < map.mapHeight) {
                if (map.extraData[map.tiles[leftX][leftY]] == 0 && cur.steps + 1 <= 3) {
                    frontier.addElement(new PathNode(leftX, leftY, cur.steps + 1, BattleScreen.abs(targetX - leftX) + BattleScreen.abs(targetY - leftY)));
                    if (this.getTileLayer(leftX, leftY, 2) != 2) {
                        this.setTileLayer(leftX, leftY, 2, 1);
                    }
                }
                // The target check does not depend on the tile being walkable, so reaching the
                // target as a neighbour ends the search either way.
                if (leftX == targetX && leftY == targetY) {
                    frontier.removeAllElements();
                    return;
                }
            }
            int rightX = cur.x + 1;
            int rightY = cur.y;
            if (rightX >= 0 && rightX < map.mapWidth && rightY >= 0 && rightY < map.mapHeight) {
                if (map.extraData[map.tiles[rightX][rightY]] == 0 && cur.steps + 1 <= 3) {
                    frontier.addElement(new PathNode(rightX, rightY, cur.steps + 1, BattleScreen.abs(targetX - rightX) + BattleScreen.abs(targetY - rightY)));
                    if (this.getTileLayer(rightX, rightY, 2) != 2) {
                        this.setTileLayer(rightX, rightY, 2, 1);
                    }
                }
                if (rightX == targetX && rightY == targetY) {
                    frontier.removeAllElements();
                    return;
                }
            }
            int upX = cur.x;
            int upY = cur.y - 1;
            if (upX >= 0 && upX < map.mapWidth && upY >= 0 && upY < map.mapHeight) {
                if (map.extraData[map.tiles[upX][upY]] == 0 && cur.steps + 1 <= 3) {
                    frontier.addElement(new PathNode(upX, upY, cur.steps + 1, BattleScreen.abs(targetX - upX) + BattleScreen.abs(targetY - upY)));
                    if (this.getTileLayer(upX, upY, 2) != 2) {
                        this.setTileLayer(upX, upY, 2, 1);
                    }
                }
                if (upX == targetX && upY == targetY) {
                    frontier.removeAllElements();
                    return;
                }
            }
            int downX = cur.x;
            int downY = cur.y + 1;
            if (downX >= 0 && downX < map.mapWidth && downY >= 0 && downY < map.mapHeight) {
                if (map.extraData[map.tiles[downX][downY]] == 0 && cur.steps + 1 <= 3) {
                    frontier.addElement(new PathNode(downX, downY, cur.steps + 1, BattleScreen.abs(targetX - downX) + BattleScreen.abs(targetY - downY)));
                    if (this.getTileLayer(downX, downY, 2) != 2) {
                        this.setTileLayer(downX, downY, 2, 1);
                    }
                }
                if (downX == targetX && downY == targetY) {
                    frontier.removeAllElements();
                    return;
                }
            }
        }
    }

    /**
     * Settles a unit's HP after an animation: prevHp catches up with hp, and at 0 or less the unit
     * is marked dead with HP and energy zeroed, taken off its tile layer, and the win and loss
     * flags are checked.
     */
    public final void checkUnitDeath(Unit unit) {
        try {
            unit.prevHp = unit.hp;
            if (unit.hp <= 0) {
                unit.dead = true;
                unit.hp = 0;
                unit.energy = 0;
                if (unit.hostile) {
                    // An enemy's layer entry is cleared only if the tile still names this enemy.
                    if (this.getTileLayer(unit.tileX, unit.tileY, 1) < this.enemyUnits.length && this.enemyUnits[this.getTileLayer(unit.tileX, unit.tileY, 1)] == unit) {
                        this.setTileLayer(unit.tileX, unit.tileY, 1, 15);
                    }
                    this.showFace = false;
                    boolean unitsLeft = false;
                    for (int i = 0; i < this.enemyUnits.length; ++i) {
                        if (!this.enemyUnits[i].dead) {
                            unitsLeft = true;
                        }
                    }
                    // allEnemiesDown becomes victory in update once the animation ends.
                    if (!unitsLeft) {
                        this.allEnemiesDown = true;
                    }
                } else {
                    // A dead hero's tile goes back to the empty value 5.
                    this.setTileLayer(unit.tileX, unit.tileY, 0, 5);
                }
                boolean charactersLeft = false;
                for (int i = 0; i < this.playerUnits.length; ++i) {
                    if (this.playerUnits[i].hp > 0) {
                        charactersLeft = true;
                    }
                }
                // Any hero with HP above 0 keeps the game going; otherwise gameOver ends the
                // battle on the next update.
                if (!charactersLeft) {
                    this.gameOver = true;
                    return;
                }
                return;
            }
            return;
        }
        catch (Exception e) {
            this.errorClass = e.getClass().getName();
            this.errorCode = 9;
            this.errorOccurred = true;
            return;
        }
    }

    /**
     * Each tile packs several 4-bit layers: 0 player unit, 1 enemy unit, 2 move marks, 3 target marks.
     */
    public final void setTileLayer(int x, int y, int layer, int value) {
        // The first line clears the layer's four bits: (t >> 4L & 15) << 4L isolates them in place
        // and XOR with t zeroes them. The second ORs in value & 15, so values above 15 wrap, e.g.
        // 17 stores 1. Example: t = 245 (layer 0 = 5, layer 1 = 15), setting layer 0 to 2 gives
        // 245 ^ 5 = 240, then 240 | 2 = 242. Out-of-range x or y records error 11.
        try {
            this.tileLayers[x][y] = (this.tileLayers[x][y] >> layer * 4 & 15) << layer * 4 ^ this.tileLayers[x][y];
            this.tileLayers[x][y] |= (value & 15) << layer * 4;
            return;
        }
        catch (Exception e) {
            this.errorClass = e.getClass().getName();
            this.errorCode = 11;
            this.errorOccurred = true;
            return;
        }
    }

    public final int getTileLayer(int x, int y, int layer) {
        // Reads bits 4L to 4L + 3, e.g. 242 gives 2 for layer 0 and 15 for layer 1; out-of-range x
        // or y throws ArrayIndexOutOfBoundsException.
        return this.tileLayers[x][y] >> layer * 4 & 15;
    }

    /**
     * Starts one action from source on target: resets both units' animation and damage fields,
     * snapshots HP and energy for the popup bars, pays the energy cost and calls applyAction. Id 4
     * and any id of 76 or above pay nothing here; unitType 0 pays for id 4 inside applyAction.
     */
    public final void startCombat(Unit source, Unit target, int mode) {
        this.attacker = source;
        this.defender = target;
        this.attacker.animTick = 0;
        this.attacker.effectTime = 0;
        this.defender.animTick = 0;
        this.defender.effectTime = 0;
        this.attacker.animFrame = 0;
        this.defender.animFrame = 0;
        this.attacker.prevHp = this.attacker.hp;
        this.attacker.prevEnergy = this.attacker.energy;
        this.defender.prevHp = this.defender.hp;
        // damageTaken starts at 0, which action 7 relies on since it adds to it.
        this.attacker.damageTaken = 0;
        this.defender.damageTaken = 0;
        this.attacker.spriteLift = 0;
        this.defender.spriteLift = 0;
        if (this.attacker.currentStats[0] != 4 && this.attacker.currentStats[0] < 76) {
            this.attacker.energy -= this.attacker.currentStats[2];
        }
        // Every enemy's prevHp is snapshotted so applyAction can tell which enemies lost HP in
        // this action.
        for (int i = 0; i < this.enemyUnits.length; ++i) {
            this.enemyUnits[i].prevHp = this.enemyUnits[i].hp;
        }
        this.applyAction(this.attacker, this.defender, mode);
    }

    /**
     * Resolves source's current action on target. currentStats holds: 0 action id, 1 a variant
     * read by revive, 2 energy cost, 3 range, 4 main value, 5 second value or duration, 6 a
     * duration for id 4. Ids 77 and 99, and every action under a script, are plain weapon hits;
     * the other ids have their own branches. Afterwards the source is blocked, XP from kills is
     * shared and both mark layers are cleared.
     */
    private void applyAction(Unit source, Unit target, int mode) {
        try {
            // A unit with no action only loses its marks and is not blocked.
            if (source.currentStats == null) {
                clearTileLayer(2);
                clearTileLayer(3);
                return;
            }
            if (source.currentStats[0] != 99 && source.currentStats[0] != 77 && !this.scripted) {
                if (source.currentStats[0] == 0) {
                    if (source.unitType == 0) {
                        source.spriteLift = 48;
                    }
                    // Id 0 on an enemy, only for unitType 0: fixed damage from the main value with
                    // the same modifiers as other hits.
                    if (target.hostile && source.unitType == 0) {
                        target.shadowOffset = 0;
                        // Damage modifiers stack on the base value. For example, with 20 base, a
                        // 25% shield gives -5, a 10% heal-pending value gives -2, 50% haste gives
                        // +10, and spellBonus is added last.
                        int damage = source.currentStats[4];
                        target.damageTaken = damage;
                        // shieldEffect on the attacker lowers the damage it deals; damageReduction
                        // and hasteEffect on the target lower or raise what it takes.
                        if (source.shieldEffect > 0) {
                            target.damageTaken -= damage * source.shieldEffect / 100;
                        }
                        if (target.damageReduction > 0) {
                            target.damageTaken -= damage * target.damageReduction / 100;
                        }
                        if (target.hasteEffect > 0) {
                            target.damageTaken += damage * target.hasteEffect / 100;
                        }
                        target.damageTaken += source.spellBonus;
                        target.hp -= target.damageTaken;
                        // dirty marks a kill for the XP sharing at the end of this method.
                        if (target.hp <= 0) {
                            target.dirty = true;
                        }
                        this.damagePending = true;
                    } else if (!target.hostile) {
                        // On a hero, action 0 heals by the action value plus spellBonus, capped at
                        // the maximum. Healing itself shows a floating number instead of the
                        // popup.
                        target.damageTaken = -source.currentStats[4];
                        target.damageTaken -= source.spellBonus;
                        target.hp += -target.damageTaken;
                        if (target.hp > target.maxHp) {
                            target.hp = target.maxHp;
                        }
                        if (source != target) {
                            this.damagePending = true;
                            target.shadowOffset = 40;
                        } else {
                            this.addFloatingText(true, source.tileX, source.tileY, target.damageTaken, 0, 0);
                            source.defending = true;
                        }
                    }
                } else if (source.currentStats[0] == 1) {
                    // Id 1 heals every other hero within 3 tiles, and then the caster, by value
                    // percent of each one's max HP, e.g. max HP 80 with value 25 heals 20, and
                    // records a type 1 effect holding that amount with currentStats[5] in its
                    // third field.
                    for (int tx = source.tileX - 3; tx <= source.tileX + 3; ++tx) {
                        for (int ty = source.tileY - 3; ty <= source.tileY + 3; ++ty) {
                            if (tx < 0 || ty < 0 || tx >= map.mapWidth || ty >= map.mapHeight || BattleScreen.abs(tx - source.tileX) + BattleScreen.abs(ty - source.tileY) > 3 || this.getTileLayer(tx, ty, 0) > this.playerUnits.length || this.playerUnits[this.getTileLayer(tx, ty, 0)] == source) continue;
                            Unit ally = this.playerUnits[this.getTileLayer(tx, ty, 0)];
                            int heal = ally.maxHp * source.currentStats[4] / 100;
                            ally.hp += heal;
                            boolean found = false;
                            // An existing type 1 effect is refreshed; otherwise the first empty
                            // slot gets one, and with no empty slot none is recorded.
                            for (int i = 0; i < ally.effects.length; ++i) {
                                if (ally.effects[i][0] == 1) {
                                    ally.effects[i][2] = source.currentStats[5];
                                    ally.effects[i][1] = heal;
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                for (int i = 0; i < ally.effects.length; ++i) {
                                    if (ally.effects[i][0] == 0) {
                                        ally.effects[i][0] = 1;
                                        ally.effects[i][1] = heal;
                                        ally.effects[i][2] = source.currentStats[5];
                                        break;
                                    }
                                }
                            }
                            this.addFloatingText(true, ally.tileX, ally.tileY, heal, 0, 0);
                            ally.shadowOffset = 40;
                            ally.animFrame = 0;
                            ally.effectTime = 0;
                            ally.animTick = 0;
                            ally.casting = true;
                            this.effectPending = true;
                            this.hideCursor = true;
                            if (ally.hp > ally.maxHp) {
                                ally.hp = ally.maxHp;
                            }
                        }
                    }
                    // The caster heals by the same share of its own max HP, gets the same type 1
                    // effect, and this branch starts the floating-text animation itself.
                    source.hp += source.maxHp * source.currentStats[4] / 100;
                    int selfHeal = source.maxHp * source.currentStats[4] / 100;
                    boolean found = false;
                    for (int i = 0; i < source.effects.length; ++i) {
                        if (source.effects[i][0] == 1) {
                            source.effects[i][1] = source.maxHp * source.currentStats[4] / 100;
                            source.effects[i][2] = source.currentStats[5];
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        for (int i = 0; i < source.effects.length; ++i) {
                            if (source.effects[i][0] == 0) {
                                source.effects[i][0] = 1;
                                source.effects[i][1] = source.maxHp * source.currentStats[4] / 100;
                                source.effects[i][2] = source.currentStats[5];
                                break;
                            }
                        }
                    }
                    this.addFloatingText(true, source.tileX, source.tileY, selfHeal, 0, 0);
                    this.animating = true;
                    this.floatOffset = 0;
                    this.timer = 0;
                    if (source.hp > source.maxHp) {
                        source.hp = source.maxHp;
                    }
                    source.defending = true;
                } else if (source.currentStats[0] == 2 || source.currentStats[0] == 9 || source.currentStats[0] == 20) {
                    // remove an existing buff of the same kind before applying the new one
                    for (int i = 0; i < target.effects.length; ++i) {
                        // Buff 2 replaces buff 2, buff 9 replaces its 21 and 22 variants, and buff
                        // 20 replaces buff 20. The old amount is removed from damageReduction first,
                        // clamped at 0.
                        if (target.effects[i][0] == 2 && source.currentStats[0] == 2 || source.currentStats[0] == 9 && (target.effects[i][0] == 21 || target.effects[i][0] == 22) || source.currentStats[0] == 20 && target.effects[i][0] == 20) {
                            if (target.effects[i][0] == 2 || target.effects[i][0] == 20) {
                                if (target.damageReduction != target.effects[i][1]) {
                                    target.damageReduction -= target.effects[i][1];
                                    if (target.damageReduction < 0) {
                                        target.damageReduction = 0;
                                    }
                                } else {
                                    target.damageReduction = 0;
                                }
                            }
                            target.effects[i][0] = 0;
                            target.effects[i][1] = 0;
                        }
                    }
                    // The new buff goes in the first empty slot: ids 2 and 20 add the value to
                    // damageReduction, id 9 with a negative value becomes effect 21 setting
                    // shieldEffect to its magnitude, and a positive value becomes effect 22
                    // setting hasteEffect. Field 1 keeps the magnitude and field 2
                    // currentStats[5].
                    for (int i = 0; i < target.effects.length; ++i) {
                        if (target.effects[i][0] == 0) {
                            if (source.currentStats[0] == 2) {
                                target.effects[i][0] = 2;
                                target.damageReduction += source.currentStats[4];
                                target.shadowOffset = 140;
                                target.effectOffset = 0;
                            } else if (source.currentStats[0] == 20) {
                                target.effects[i][0] = 20;
                                target.damageReduction += source.currentStats[4];
                                target.shadowOffset = 140;
                                target.effectOffset = 0;
                            } else if (source.currentStats[4] < 0) {
                                target.effects[i][0] = 21;
                                target.shieldEffect = BattleScreen.abs(source.currentStats[4]);
                                target.shadowOffset = 160;
                                target.effectOffset = 20;
                            } else {
                                target.effects[i][0] = 22;
                                target.hasteEffect = source.currentStats[4];
                                target.shadowOffset = 160;
                                target.effectOffset = 0;
                            }
                            target.animFrame = 0;
                            target.effectTime = 0;
                            target.animTick = 0;
                            target.auraActive = true;
                            target.casting = true;
                            this.effectPending = true;
                            this.hideCursor = true;
                            target.effects[i][1] = BattleScreen.abs(source.currentStats[4]);
                            target.effects[i][2] = source.currentStats[5];
                            source.spriteLift = 48;
                            source.defending = true;
                            break;
                        }
                    }
                } else if (source.currentStats[0] == 3) {
                    // Id 3 adds a stat effect: a negative value becomes effect 32 and sets
                    // bonusIntelligence to its magnitude, a positive one becomes effect 31 and
                    // sets bonusAttack, and stats are recomputed at once.
                    source.spriteLift = 48;
                    for (int i = 0; i < target.effects.length; ++i) {
                        // A new intelligence effect (32) replaces an old intelligence effect, and a new
                        // attack effect (31) replaces an old attack effect.
                        if (target.effects[i][0] == 32 && source.currentStats[4] < 0 || source.currentStats[4] > 0 && target.effects[i][0] == 31) {
                            target.effects[i][0] = 0;
                            target.effects[i][1] = 0;
                            target.effects[i][2] = 0;
                        }
                    }
                    for (int i = 0; i < target.effects.length; ++i) {
                        if (target.effects[i][0] != 0) continue;
                        if (source.currentStats[4] < 0) {
                            target.effects[i][0] = 32;
                            target.effects[i][1] = -source.currentStats[4];
                            target.bonusIntelligence = -source.currentStats[4];
                            target.recalcStats(false);
                            target.shadowOffset = 160;
                        } else {
                            target.effects[i][0] = 31;
                            target.bonusAttack = source.currentStats[4];
                            target.effects[i][1] = source.currentStats[4];
                            target.recalcStats(false);
                            target.shadowOffset = 140;
                        }
                        target.effectOffset = 40;
                        target.effects[i][2] = source.currentStats[5];
                        break;
                    }
                    this.floatOffset = 0;
                    this.timer = 0;
                    this.animating = true;
                    this.addFloatingText(true, target.tileX, target.tileY, BattleScreen.abs(source.currentStats[4]), 2, 0);
                    source.defending = true;
                    target.animFrame = 0;
                    target.effectTime = 0;
                    target.animTick = 0;
                    target.auraActive = true;
                    target.casting = true;
                    this.effectPending = true;
                    this.hideCursor = true;
                } else if (source.currentStats[0] == 4) {
                    // Id 4 for unitType 1 trades a tenth of max HP for a tenth of max energy, e.g.
                    // 90 and 50 give -9 HP and +5 energy; nothing happens when HP cannot pay.
                    if (source.unitType == 1) {
                        int hpCost = source.maxHp * 10 / 100;
                        int energyGain = source.maxEnergy * 10 / 100;
                        if (source.hp - hpCost >= 0) {
                            source.hp -= hpCost;
                            source.energy += energyGain;
                            if (source.hp <= 0) {
                                // A payment that leaves 0 HP leaves 1 instead.
                                source.hp = 1;
                            }
                            if (source.energy > source.maxEnergy) {
                                source.energy = source.maxEnergy;
                            }
                            this.addFloatingText(true, source.tileX, source.tileY, hpCost, 4, energyGain);
                            this.animating = true;
                            this.floatOffset = 0;
                            this.timer = 0;
                            source.defending = true;
                        }
                    } else if (source.unitType == 0) {
                        // For unitType 0, id 4 gives the target a tenth of its own max energy now
                        // and records a type 4 effect with that amount and currentStats[6] as
                        // duration; the cost is paid here since startCombat skips id 4.
                        int energyGain = target.maxEnergy * 10 / 100;
                        boolean done = false;
                        for (int i = 0; i < target.effects.length; ++i) {
                            if (target.effects[i][0] == 4 && !done) {
                                target.effects[i][2] = source.currentStats[6];
                                target.effects[i][1] = energyGain;
                                done = true;
                            }
                        }
                        if (!done) {
                            for (int i = 0; i < target.effects.length; ++i) {
                                if (target.effects[i][0] == 0 && !done) {
                                    target.effects[i][0] = 4;
                                    target.effects[i][1] = energyGain;
                                    target.effects[i][2] = source.currentStats[6];
                                    done = true;
                                }
                            }
                        }
                        source.energy -= source.currentStats[2];
                        target.energy += energyGain;
                        if (target.energy > target.maxEnergy) {
                            target.energy = target.maxEnergy;
                        }
                        source.spriteLift = 48;
                        this.addFloatingText(true, target.tileX, target.tileY, energyGain, 3, energyGain);
                        this.animating = true;
                        this.floatOffset = 0;
                        this.timer = 0;
                        source.defending = true;
                    }
                } else if (source.currentStats[0] == 5) {
                    // Id 5: the main value plus GameData.nextRandom(second value - main value),
                    // then the usual modifiers.
                    int roll = GameData.nextRandom(source.currentStats[5] - source.currentStats[4]);
                    int damage = roll + source.currentStats[4];
                    target.damageTaken = damage;
                    if (source.shieldEffect > 0) {
                        target.damageTaken -= damage * source.shieldEffect / 100;
                    }
                    if (target.damageReduction > 0) {
                        target.damageTaken -= damage * target.damageReduction / 100;
                    }
                    if (target.hasteEffect > 0) {
                        target.damageTaken += damage * target.hasteEffect / 100;
                    }
                    target.damageTaken += source.spellBonus;
                    target.hp -= target.damageTaken;
                    if (target.hp <= 0) {
                        target.dirty = true;
                    }
                    target.spriteLift = 0;
                    target.shadowOffset = 0;
                    this.damagePending = true;
                } else if (source.currentStats[0] == 6) {
                    // Id 6 hits every enemy within range of the source itself, each with its own
                    // roll, and shows each result as a kind 1 floating number.
                    for (int tx = source.tileX - source.currentStats[3]; tx <= source.tileX + source.currentStats[3]; ++tx) {
                        for (int ty = source.tileY - source.currentStats[3]; ty <= source.tileY + source.currentStats[3]; ++ty) {
                            if (tx < 0 || ty < 0 || tx >= map.mapWidth || ty >= map.mapHeight || BattleScreen.abs(tx - source.tileX) + BattleScreen.abs(ty - source.tileY) > source.currentStats[3] || this.getTileLayer(tx, ty, 1) >= this.enemyUnits.length) continue;
                            Unit enemy = this.enemyUnits[this.getTileLayer(tx, ty, 1)];
                            int damage = source.currentStats[4] + GameData.nextRandom(source.currentStats[5] - source.currentStats[4]);
                            enemy.damageTaken = damage;
                            if (source.shieldEffect > 0) {
                                enemy.damageTaken -= damage * source.shieldEffect / 100;
                            }
                            if (enemy.damageReduction > 0) {
                                enemy.damageTaken -= damage * enemy.damageReduction / 100;
                            }
                            if (enemy.hasteEffect > 0) {
                                enemy.damageTaken += damage * enemy.hasteEffect / 100;
                            }
                            enemy.damageTaken += source.spellBonus;
                            enemy.hp -= enemy.damageTaken;
                            this.addFloatingText(true, enemy.tileX, enemy.tileY, enemy.damageTaken, 1, 0);
                            enemy.shadowOffset = 0;
                            enemy.animFrame = 0;
                            enemy.effectTime = 0;
                            enemy.animTick = 0;
                            enemy.casting = true;
                            enemy.flashed = true;
                            this.effectPending = true;
                            this.hideCursor = true;
                            if (enemy.hp <= 0) {
                                enemy.dirty = true;
                            }
                        }
                    }
                    this.animating = true;
                    this.floatOffset = 0;
                    this.timer = 0;
                    source.defending = true;
                } else if (source.currentStats[0] == 7) {
                    for (int i = 0; i < target.effects.length; ++i) {
                        if (target.effects[i][0] == 7) {
                            target.effects[i][0] = 0;
                            target.effects[i][2] = 0;
                        }
                    }
                    // The weapon roll between the source's min and max damage is the base for this
                    // hit.
                    int damage = source.minDamage + GameData.nextRandom(source.maxDamage - source.minDamage);
                    // Uses += on damageTaken, so any value left from an earlier hit adds to this
                    // one. startCombat resets it to 0.
                    target.damageTaken += damage;
                    if (source.shieldEffect > 0) {
                        target.damageTaken -= damage * source.shieldEffect / 100;
                    }
                    if (target.damageReduction > 0) {
                        target.damageTaken -= damage * target.damageReduction / 100;
                    }
                    if (target.hasteEffect > 0) {
                        target.damageTaken += damage * target.hasteEffect / 100;
                    }
                    // The bleed share is added now and kept as effect 7, e.g. 20 damage at 25
                    // percent adds 5 now and stores 5 with currentStats[5] as its duration.
                    int bleed = damage * source.currentStats[4] / 100;
                    target.damageTaken += bleed;
                    target.hp -= target.damageTaken;
                    if (target.hp <= 0) {
                        target.dirty = true;
                    }
                    target.shadowOffset = 80;
                    for (int i = 0; i < target.effects.length; ++i) {
                        if (target.effects[i][0] == 0) {
                            target.effects[i][0] = 7;
                            target.effects[i][1] = bleed;
                            target.effects[i][2] = source.currentStats[5];
                            break;
                        }
                    }
                    this.damagePending = true;
                } else if (source.currentStats[0] == 8) {
                    // Id 8 revives: variant 5 returns half of max HP and energy, variant 10 three
                    // quarters, e.g. max 100 gives 50 or 75; the hero is put back in layer 0.
                    target.dead = false;
                    if (source.currentStats[1] == 5) {
                        target.hp = target.maxHp / 2;
                        target.energy = target.maxEnergy / 2;
                    } else if (source.currentStats[1] == 10) {
                        target.hp = target.maxHp / 2 + target.maxHp / 4;
                        target.energy = target.maxEnergy / 2 + target.maxEnergy / 4;
                    }
                    this.setTileLayer(target.tileX, target.tileY, 0, target.unitType);
                    target.shadowOffset = 40;
                    target.animFrame = 0;
                    target.effectTime = 0;
                    target.animTick = 0;
                    target.casting = true;
                    source.defending = true;
                } else if (source.currentStats[0] == 10) {
                    // Id 10 replaces any earlier stun effect; the new one lasts currentStats[4].
                    for (int i = 0; i < target.effects.length; ++i) {
                        if (target.effects[i][0] == 10) {
                            target.effects[i][0] = 0;
                        }
                    }
                    source.spriteLift = 0;
                    target.shadowOffset = 20;
                    // This hit deals half the energy cost plus spellBonus and stuns the target
                    // through effectToggle.
                    target.damageTaken = source.currentStats[2] / 2 + source.spellBonus;
                    target.hp -= target.damageTaken;
                    target.effectToggle = true;
                    target.pendingRemove = false;
                    for (int i = 0; i < target.effects.length; ++i) {
                        if (target.effects[i][0] == 0) {
                            target.effects[i][0] = 10;
                            target.effects[i][2] = source.currentStats[4];
                            break;
                        }
                    }
                    this.damagePending = true;
                } else if (source.currentStats[0] == 11) {
                    // Id 11 makes the target taunt for currentStats[4]; a taunting enemy skips its
                    // first attack attempt in update.
                    target.taunting = true;
                    target.tauntTimer = source.currentStats[4];
                    source.spriteLift = 48;
                    target.shadowOffset = 40;
                    source.defending = true;
                    target.casting = true;
                }
            } else {
                // Plain hit: a roll between the source's min and max damage, then the modifiers;
                // mode 1 and mode 2 replace the result.
                int damage = source.minDamage + GameData.nextRandom(source.maxDamage - source.minDamage);
                target.damageTaken = damage;
                if (source.shieldEffect > 0) {
                    target.damageTaken -= damage * source.shieldEffect / 100;
                }
                if (target.damageReduction > 0) {
                    target.damageTaken -= damage * target.damageReduction / 100;
                }
                if (target.hasteEffect > 0) {
                    target.damageTaken += damage * target.hasteEffect / 100;
                }
                if (mode != 0) {
                    // mode 1 leaves a tenth of current HP, e.g. 50 takes 45 and leaves 5; mode 2
                    // takes 1 percent with a minimum of 1.
                    if (mode == 1) {
                        target.damageTaken = target.hp - target.hp * 10 / 100;
                        target.hp -= target.damageTaken;
                    } else if (mode == 2) {
                        target.damageTaken = target.hp / 100;
                        if (target.damageTaken == 0) {
                            target.damageTaken = 1;
                        }
                        target.hp -= target.damageTaken;
                    }
                } else {
                    target.hp -= target.damageTaken;
                }
                // HP is clamped at 0 on this path.
                if (target.hp < 0) {
                    target.hp = 0;
                }
                // For heroes, the hit graphic depends on unit type. For enemies
                // it depends on type and aiMode, and aiMode 1 switches to the ranged graphic
                // beyond 1 tile.
                if (!source.hostile && (source.unitType == 0 || source.unitType == 2)) {
                    target.shadowOffset = 80;
                } else if (!source.hostile && (source.unitType == 1 || source.unitType == 3)) {
                    target.shadowOffset = 100;
                } else if (source.hostile) {
                    if (source.unitType == 11) {
                        if (source.aiMode == 0) {
                            source.spriteLift = 0;
                            target.shadowOffset = 0;
                        } else if (source.aiMode == 1) {
                            source.spriteLift = 0;
                            target.shadowOffset = 20;
                        } else {
                            source.spriteLift = 0;
                            target.shadowOffset = 60;
                        }
                    } else {
                        int dist = BattleScreen.abs(target.tileX - source.tileX) + BattleScreen.abs(target.tileY - source.tileY);
                        if (source.aiMode == 0 || source.aiMode == 1 && dist < 2) {
                            if (source.unitType != 0 && source.unitType != 1 && source.unitType != 3 && source.unitType != 7 && source.unitType != 8 && source.unitType != 9 && source.unitType != 13) {
                                if (source.unitType == 2 || source.unitType == 4 || source.unitType == 5) {
                                    source.spriteLift = 0;
                                    target.shadowOffset = 100;
                                }
                            } else {
                                source.spriteLift = 0;
                                target.shadowOffset = 80;
                            }
                        } else if (source.aiMode == 2 || source.aiMode == 1 && dist > 1) {
                            if (source.unitType == 0 || source.unitType == 1 || source.unitType == 7) {
                                source.spriteLift = 48;
                                target.shadowOffset = 120;
                            } else if (source.unitType == 2) {
                                source.spriteLift = 48;
                                target.shadowOffset = 100;
                            } else if (source.unitType == 3 || source.unitType == 8) {
                                source.spriteLift = 48;
                                target.shadowOffset = 0;
                            } else if (source.unitType == 4) {
                                source.spriteLift = 48;
                                target.shadowOffset = 20;
                            } else if (source.unitType == 5) {
                                source.spriteLift = 0;
                                target.shadowOffset = 100;
                            } else if (source.unitType == 6) {
                                source.spriteLift = 0;
                                target.shadowOffset = 60;
                            } else if (source.unitType == 8) {
                                source.spriteLift = 48;
                                target.shadowOffset = 0;
                            } else if (source.unitType == 9) {
                                source.spriteLift = 48;
                                target.shadowOffset = 60;
                            }
                        }
                    }
                }
                if (target.hp <= 0) {
                    target.dirty = true;
                }
                this.damagePending = true;
            }
            // The acting unit is blocked for the rest of its turn, which enemy state 5 waits for.
            source.blocked = true;
            // When a hero acted, each enemy that dropped to 0 this action gives its expReward as
            // XP to every living hero, once.
            if (!source.hostile) {
                // XP goes into each hero's xp and update shows and banks it after the animation.
                for (int i = 0; i < this.enemyUnits.length; ++i) {
                    if (this.enemyUnits[i].dirty) {
                        for (int j = 0; j < this.playerUnits.length; ++j) {
                            if (!this.playerUnits[j].dead) {
                                this.playerUnits[j].xp += this.enemyUnits[i].expReward;
                            }
                        }
                        this.enemyUnits[i].dirty = false;
                    }
                    // An enemy stunned earlier that lost HP in this action has its stun ended;
                    // stun actions themselves are excluded.
                    if (this.enemyUnits[i].hp < this.enemyUnits[i].prevHp && this.enemyUnits[i].effectToggle && source.currentStats[0] != 10) {
                        this.enemyUnits[i].pendingRemove = true;
                        this.enemyUnits[i].effectToggle = false;
                    }
                }
            }
            // Marks from the chosen range are cleared once the action is resolved.
            clearTileLayer(2);
            clearTileLayer(3);
            return;
        }
        catch (Exception e) {
            this.errorClass = e.getClass().getName();
            this.errorCode = 10;
            this.errorOccurred = true;
            return;
        }
    }

    /**
     * Absolute value, used for the Manhattan distances in this class.
     */
    public static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }
}
