/*
 * Holds the game's shared static data: state flags, hero and enemy stat rows, experience
 * thresholds, encounter groups, event scripts, per-skill stat tables, display strings, and the
 * images and fonts loaded once. Java runs the field initializers and then the static block in
 * textual order the first time the class is used. That order fills every skill array before
 * skillTables wraps them in IntMatrix objects, and then loads the images and fonts. nextRandom is
 * the only method, and it draws from one private Random that every caller shares.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Declared final and holds only static members, so every caller reads and writes the same single
 * set of tables and flags.
 */
public final class GameData {
    public static boolean active;
    public static int[] counters = new int[3];
    /**
     * Nineteen flat int arrays of different lengths, so anything walking one must stop at that
     * array's own length. Every script opens with 201, 0, 110 and contains the run 301, 201, 2.
     * Most end in 302, but script 13 ends in 303 and script 0 has three zeros after its 302. The
     * last five scripts are identical.
     */
    public static int[][] eventScripts = {{201, 0, 110, 108, 0, 0, 105, 0, 1, 105, 0, 2, 105, 0, 3, 105, 0, 4, 109, 105, 0, 5, 105, 0, 6, 301, 201, 2, 108, 0, 1, 105, 0, 7, 105, 0, 8, 105, 0, 9, 105, 1, 0, 105, 1, 1, 105, 1, 2, 105, 1, 3, 105, 1, 4, 105, 1, 5, 302, 0, 0, 0}, new int[]{201, 0, 110, 105, 0, 1, 105, 0, 2, 105, 0, 3, 105, 0, 4, 105, 0, 5, 105, 0, 6, 105, 0, 7, 105, 0, 8, 105, 0, 9, 301, 201, 2, 105, 1, 0, 105, 1, 1, 105, 1, 2, 105, 1, 3, 105, 1, 4, 302}, new int[]{201, 0, 110, 105, 0, 1, 105, 0, 2, 105, 0, 3, 105, 0, 4, 105, 0, 5, 102, 0, 7, 2, 102, 1, 4, 4, 102, 2, 5, 5, 105, 0, 6, 105, 0, 7, 105, 0, 8, 105, 0, 9, 301, 201, 2, 302}, new int[]{201, 0, 110, 108, 0, 2, 105, 0, 1, 105, 0, 2, 105, 0, 3, 109, 105, 0, 4, 301, 201, 2, 108, 0, 2, 105, 0, 5, 105, 0, 6, 105, 0, 7, 105, 0, 8, 105, 0, 9, 105, 1, 0, 105, 1, 1, 105, 1, 2, 105, 1, 3, 302}, new int[]{201, 0, 110, 105, 0, 1, 105, 0, 2, 111, 102, 0, 7, 2, 105, 0, 3, 105, 0, 4, 105, 0, 5, 301, 201, 2, 105, 0, 6, 302}, new int[]{201, 0, 110, 108, 0, 3, 105, 0, 1, 105, 0, 2, 105, 0, 3, 105, 0, 4, 105, 0, 5, 105, 0, 6, 105, 0, 7, 105, 0, 8, 105, 0, 9, 105, 1, 0, 105, 1, 1, 109, 301, 201, 2, 105, 1, 2, 105, 1, 3, 105, 1, 4, 105, 1, 5, 105, 1, 6, 105, 1, 7, 105, 1, 8, 105, 1, 9, 105, 2, 0, 105, 2, 1, 105, 2, 2, 105, 2, 3, 105, 2, 4, 105, 2, 5, 302}, new int[]{201, 0, 110, 105, 0, 1, 105, 0, 2, 105, 0, 3, 301, 201, 2, 302}, new int[]{201, 0, 110, 105, 0, 1, 105, 0, 2, 301, 201, 2, 302}, new int[]{201, 0, 110, 105, 0, 1, 105, 0, 2, 301, 201, 2, 105, 0, 3, 105, 0, 4, 105, 0, 5, 105, 0, 6, 105, 0, 7, 105, 0, 8, 105, 0, 9, 105, 1, 0, 105, 1, 1, 302}, new int[]{201, 0, 110, 105, 0, 1, 105, 0, 2, 105, 0, 3, 105, 0, 4, 301, 201, 2, 105, 0, 5, 105, 0, 6, 105, 0, 7, 302}, new int[]{201, 0, 110, 105, 0, 1, 105, 0, 2, 105, 0, 3, 105, 0, 4, 105, 0, 5, 105, 0, 6, 301, 201, 2, 105, 0, 7, 302}, new int[]{201, 0, 110, 105, 0, 1, 105, 0, 2, 301, 201, 2, 302}, new int[]{201, 0, 110, 105, 0, 1, 105, 0, 2, 105, 0, 3, 105, 0, 4, 105, 0, 5, 105, 0, 6, 105, 0, 7, 105, 0, 8, 105, 0, 9, 104, 0, 1, 1, 105, 1, 0, 102, 0, 7, 2, 105, 1, 1, 105, 1, 2, 301, 201, 2, 105, 1, 3, 105, 1, 4, 105, 1, 5, 105, 1, 6, 105, 1, 7, 105, 1, 8, 105, 1, 9, 105, 2, 0, 302}, new int[]{201, 0, 110, 105, 0, 1, 105, 0, 2, 105, 0, 3, 105, 0, 4, 105, 0, 5, 301, 201, 2, 105, 0, 6, 105, 0, 7, 105, 0, 8, 105, 0, 9, 105, 1, 0, 105, 1, 1, 105, 1, 2, 105, 1, 3, 105, 1, 4, 105, 1, 5, 105, 1, 6, 105, 1, 7, 108, 0, 4, 109, 303}, new int[]{201, 0, 110, 301, 201, 2, 302}, new int[]{201, 0, 110, 301, 201, 2, 302}, new int[]{201, 0, 110, 301, 201, 2, 302}, new int[]{201, 0, 110, 301, 201, 2, 302}, new int[]{201, 0, 110, 301, 201, 2, 302}};
    public static boolean paused;
    /**
     * Four rows of twenty ints, matching the four entries in heroLabels and classNames. In every
     * row, column 2 equals expThresholds at the index held in column 1. For example, row 2 has
     * column 1 = 6, and expThresholds[6] = 7000, which is its column 2.
     */
    public static int[][] heroStates = {new int[]{1, 1, 0, 1, 0, 0, 0, 1, 1, 1, 0, 4, 150, 150, 0, 0, 22, 28, 0, 2}, new int[]{1, 2, 750, 2, 0, 0, 2, 0, 2, 1, 0, 4, 100, 200, 0, 0, 1, 5, 0, 2}, new int[]{1, 6, 7000, 3, 12, 0, 0, 12, 2, 3, 0, 4, 200, 100, 0, 0, 22, 28, 0, 2}, new int[]{1, 7, 9500, 5, 0, 0, 11, 3, 12, 4, 0, 4, 125, 175, 0, 0, 1, 5, 0, 2}};
    /**
     * Kept as its own copy so heroStates can be changed without disturbing these starting values.
     */
    public static int[][] heroBaseStats = {new int[]{1, 1, 0, 1, 0, 0, 0, 1, 1, 1, 0, 4, 150, 150, 0, 0, 22, 28, 0, 2}, new int[]{1, 2, 750, 2, 0, 0, 2, 0, 2, 1, 0, 4, 100, 200, 0, 0, 1, 5, 0, 2}, new int[]{1, 6, 7000, 3, 12, 0, 0, 12, 2, 3, 0, 4, 200, 100, 0, 0, 22, 28, 0, 2}, new int[]{1, 7, 9500, 5, 0, 0, 11, 3, 12, 4, 0, 4, 125, 175, 0, 0, 1, 5, 0, 2}};
    /**
     * Fifteen rows of sixteen ints, all zero at load, so any values come from later writes.
     */
    public static int[][] enemyStates = {new int[16], new int[16], new int[16], new int[16], new int[16], new int[16], new int[16], new int[16], new int[16], new int[16], new int[16], new int[16], new int[16], new int[16], new int[16]};
    public static boolean musicEnabled = true;

    /**
     * Private, so nextRandom is the only way to reach this generator.
     */
    private static final Random random = new Random();
    /**
     * Fourteen rows of three ints, and each column rises strictly down the rows. The third column
     * steps by 25 from 250 to 550, then jumps by 50 to 600 in the last row.
     */
    public static int[][] enemyLevelStats = {new int[]{3, 3, 250}, new int[]{9, 5, 275}, new int[]{10, 7, 300}, new int[]{11, 9, 325}, new int[]{18, 12, 350}, new int[]{21, 13, 375}, new int[]{23, 16, 400}, new int[]{24, 18, 425}, new int[]{25, 19, 450}, new int[]{26, 21, 475}, new int[]{28, 23, 500}, new int[]{29, 26, 525}, new int[]{30, 31, 550}, new int[]{33, 36, 600}};
    /**
     * Eighteen entries that never decrease. Indices 0 and 1 are both 0, and the last entry is
     * 999999. heroStates depends on this table: its column 1 indexes here to give its column 2, so
     * editing an entry breaks that match.
     */
    public static int[] expThresholds = {0, 0, 750, 1750, 3250, 5000, 7000, 9500, 13500, 18500, 21500, 24500, 29500, 34500, 42000, 50000, 99000, 999999};
    /**
     * Sixteen groups of six-int rows. The groups hold 4, 5, 6, 5, 9, 9, 8, 9, 10, 10, 10, 10, 12,
     * 12, 1 and 1 rows, so a reader must use each group's own length. The last two groups are
     * identical single rows. Column 0 ranges from 0 to 13 across all rows.
     */
    public static int[][][] encounterTables = {new int[][]{new int[]{0, 0, 0, 4, 2, 3}, new int[]{0, 0, 2, 7, 3, 0}, new int[]{0, 2, 2, 7, 5, 1}, new int[]{0, 0, 2, 12, 6, 2}}, new int[][]{new int[]{0, 0, 2, 7, 5, 2}, new int[]{0, 0, 2, 9, 5, 3}, new int[]{0, 0, 2, 12, 3, 1}, new int[]{0, 1, 2, 16, 7, 0}, new int[]{0, 2, 2, 17, 6, 3}}, new int[][]{new int[]{6, 0, 0, 2, 2, 3}, new int[]{1, 0, 0, 7, 4, 0}, new int[]{1, 2, 0, 7, 5, 0}, new int[]{1, 1, 2, 15, 4, 3}, new int[]{1, 2, 2, 16, 5, 3}, new int[]{1, 0, 2, 16, 3, 3}}, new int[][]{new int[]{1, 1, 2, 8, 2, 0}, new int[]{1, 2, 2, 8, 3, 1}, new int[]{1, 1, 3, 14, 2, 0}, new int[]{13, 0, 3, 15, 3, 3}, new int[]{1, 2, 3, 14, 4, 1}}, new int[][]{new int[]{6, 0, 0, 5, 2, 2}, new int[]{2, 0, 0, 4, 1, 1}, new int[]{2, 0, 0, 3, 5, 2}, new int[]{2, 2, 0, 6, 3, 3}, new int[]{2, 0, 2, 10, 4, 3}, new int[]{2, 2, 4, 12, 3, 3}, new int[]{2, 0, 2, 16, 5, 0}, new int[]{2, 2, 4, 18, 6, 3}, new int[]{2, 0, 4, 17, 7, 2}}, new int[][]{new int[]{3, 2, 1, 5, 3, 3}, new int[]{3, 2, 1, 5, 9, 3}, new int[]{2, 0, 2, 6, 7, 0}, new int[]{3, 2, 3, 7, 7, 2}, new int[]{3, 2, 4, 8, 3, 0}, new int[]{3, 2, 1, 18, 3, 3}, new int[]{3, 2, 1, 18, 9, 3}, new int[]{2, 1, 2, 13, 8, 2}, new int[]{2, 1, 2, 18, 6, 0}}, new int[][]{new int[]{5, 0, 2, 7, 2, 0}, new int[]{5, 0, 2, 5, 6, 3}, new int[]{5, 2, 3, 9, 4, 0}, new int[]{5, 2, 2, 12, 7, 2}, new int[]{5, 0, 2, 14, 4, 1}, new int[]{5, 2, 1, 18, 3, 0}, new int[]{5, 1, 3, 20, 2, 3}, new int[]{5, 0, 2, 20, 4, 2}}, new int[][]{new int[]{4, 0, 2, 6, 7, 0}, new int[]{4, 0, 2, 8, 4, 1}, new int[]{4, 0, 2, 9, 8, 3}, new int[]{4, 2, 2, 9, 6, 2}, new int[]{4, 2, 2, 11, 1, 3}, new int[]{5, 2, 2, 12, 5, 2}, new int[]{5, 1, 2, 13, 4, 0}, new int[]{5, 2, 2, 14, 5, 3}, new int[]{5, 1, 2, 13, 6, 1}}, new int[][]{new int[]{4, 0, 2, 6, 6, 2}, new int[]{4, 2, 3, 7, 1, 0}, new int[]{4, 0, 2, 9, 3, 1}, new int[]{4, 2, 3, 10, 8, 3}, new int[]{4, 0, 2, 13, 4, 2}, new int[]{4, 2, 3, 15, 1, 0}, new int[]{4, 0, 2, 16, 6, 1}, new int[]{4, 1, 2, 20, 3, 0}, new int[]{4, 1, 2, 21, 5, 1}, new int[]{6, 1, 4, 23, 4, 3}}, new int[][]{new int[]{7, 2, 2, 6, 6, 0}, new int[]{7, 1, 2, 8, 3, 0}, new int[]{7, 2, 2, 10, 6, 2}, new int[]{7, 2, 2, 11, 5, 0}, new int[]{7, 1, 4, 12, 6, 3}, new int[]{7, 2, 2, 14, 3, 0}, new int[]{7, 2, 2, 17, 2, 2}, new int[]{7, 2, 3, 18, 3, 0}, new int[]{7, 2, 3, 18, 1, 1}, new int[]{7, 1, 4, 19, 2, 3}}, new int[][]{new int[]{8, 0, 2, 9, 1, 3}, new int[]{8, 0, 2, 9, 5, 3}, new int[]{8, 2, 3, 12, 0, 1}, new int[]{8, 1, 4, 12, 2, 1}, new int[]{8, 2, 3, 12, 4, 1}, new int[]{8, 0, 2, 12, 6, 1}, new int[]{8, 2, 3, 12, 8, 1}, new int[]{8, 1, 4, 13, 9, 1}, new int[]{8, 2, 3, 15, 1, 2}, new int[]{8, 2, 3, 15, 5, 2}}, new int[][]{new int[]{8, 0, 2, 3, 9, 1}, new int[]{8, 2, 1, 6, 2, 3}, new int[]{8, 2, 1, 6, 3, 3}, new int[]{8, 2, 2, 10, 8, 0}, new int[]{8, 0, 3, 11, 1, 0}, new int[]{8, 0, 4, 14, 8, 0}, new int[]{8, 0, 3, 13, 1, 0}, new int[]{8, 0, 3, 16, 5, 0}, new int[]{8, 1, 2, 12, 3, 0}, new int[]{8, 2, 4, 14, 2, 0}}, new int[][]{new int[]{12, 0, 0, 2, 2, 3}, new int[]{11, 0, 0, 2, 8, 0}, new int[]{11, 2, 0, 4, 8, 0}, new int[]{11, 0, 0, 6, 2, 0}, new int[]{11, 2, 0, 6, 4, 1}, new int[]{11, 1, 0, 7, 3, 3}, new int[]{11, 0, 2, 10, 3, 2}, new int[]{11, 2, 3, 12, 2, 0}, new int[]{11, 1, 3, 12, 4, 1}, new int[]{11, 1, 3, 11, 5, 0}, new int[]{11, 2, 4, 13, 7, 1}, new int[]{11, 0, 4, 14, 5, 3}}, new int[][]{new int[]{11, 1, 0, 4, 1, 3}, new int[]{11, 1, 0, 4, 3, 3}, new int[]{12, 1, 0, 5, 2, 3}, new int[]{11, 1, 0, 4, 5, 3}, new int[]{11, 1, 0, 1, 7, 1}, new int[]{10, 1, 3, 11, 3, 0}, new int[]{9, 1, 1, 9, 2, 0}, new int[]{9, 1, 1, 9, 4, 0}, new int[]{9, 1, 2, 11, 1, 0}, new int[]{9, 1, 2, 11, 5, 0}, new int[]{9, 1, 4, 13, 2, 0}, new int[]{9, 1, 4, 13, 4, 0}}, new int[][]{new int[]{0, 0, 0, 5, 2, 0}}, new int[][]{new int[]{0, 0, 0, 5, 2, 0}}};
    /**
     * Five rows of exactly six strings each: the attribute name comes first, and trailing
     * single-space strings pad the shorter texts so every row has the same length.
     */
    public static String[][] attributeDescriptions = {new String[]{"Strength", "Increases by 5", "the damage caused", "by simple attacks or", "non-magical skills.", " "}, new String[]{"Intelligence", "Increases by 5", "the damage caused", "by magical skills.", " ", " "}, new String[]{"Vitality", "Increases by 15", "the character's ", "life points.", " ", " "}, new String[]{"Energy", "Increases by 15", "the character's", "mana points.", " ", " "}, new String[]{"Regeneration", "Increases by 2", "the life and mana", "regeneration per", "turn.", " "}};
    /**
     * Same count as classNames, four, one per heroStates row.
     */
    public static String[] heroLabels = {"Johan LVL", "Vivian LVL", "Ethan LVL", "Sophie LVL"};
    public static String[] classNames = {"Paladin", "Mage", "Knight", "Priest"};
    /**
     * Shared layout of the seventeen skill tables: within every table column 0 holds one constant
     * value, and column 1 never decreases down the rows. Row widths differ between tables, from
     * four to seven columns. Column 3 is 3 in most tables, 1 in daze, dilacerate and taunt, and 0
     * in sacrifice and divineHealing.
     */
    public static int[][] divineLight = {new int[]{0, 1, 20, 3, 35}, new int[]{0, 3, 28, 3, 55}, new int[]{0, 5, 34, 3, 75}, new int[]{0, 7, 40, 3, 95}, new int[]{0, 10, 47, 3, 115}, new int[]{0, 12, 54, 3, 135}, new int[]{0, 15, 62, 3, 155}};
    /**
     * Nineteen names against seventeen skillTables slots. Names 0 to 15 follow the same order as
     * slots 0 to 15, including dilacerate before daze. Attack and Defend, at 17 and 18, have no
     * slot.
     */
    public static String[] skillNames = {"Divine Light", "Concentration", "Divine Strength", "Restoration", "Fireball", "Freeze", "Sacrifice", "Explosion", "Dilacerate", "Daze", "Battle Cry", "Taunt", "Heal", "Revive", "Holy Protection", "Divine Healing", "Ataque Sombrio", "Attack", "Defend"};
    /**
     * This has the same shape as divineStrength, except column 4 is negative here and positive
     * there.
     */
    public static int[][] concentration = {new int[]{3, 2, 40, 3, -5, 3}, new int[]{3, 5, 60, 3, -7, 5}, new int[]{3, 10, 80, 3, -9, 7}, new int[]{3, 13, 100, 3, -11, 9}, new int[]{3, 15, 120, 3, -20, 12}};
    /**
     * Column 1 also differs from concentration: rows 1 to 3 hold 4, 8 and 14 here against 5, 10
     * and 13 there. The remaining columns match except for the sign of column 4.
     */
    public static int[][] divineStrength = {new int[]{3, 2, 40, 3, 5, 3}, new int[]{3, 4, 60, 3, 7, 5}, new int[]{3, 8, 80, 3, 9, 7}, new int[]{3, 14, 100, 3, 11, 9}, new int[]{3, 15, 120, 3, 20, 12}};
    public static int[][] restoration = {new int[]{4, 3, 27, 3, 0, 10, 3}, new int[]{4, 6, 33, 3, 0, 12, 4}, new int[]{4, 9, 41, 3, 0, 14, 5}, new int[]{4, 11, 47, 3, 0, 16, 6}, new int[]{4, 13, 54, 3, 0, 18, 7}, new int[]{4, 15, 75, 3, 0, 20, 10}};
    /**
     * In every row, column 4 is below column 5, as it also is in explosion and darkAttack (for
     * example 48 and 53 in the first row here).
     */
    public static int[][] fireball = {new int[]{5, 1, 25, 3, 48, 53}, new int[]{5, 3, 33, 3, 54, 59}, new int[]{5, 5, 41, 3, 61, 66}, new int[]{5, 8, 50, 3, 67, 72}, new int[]{5, 10, 58, 3, 74, 79}, new int[]{5, 12, 67, 3, 80, 85}, new int[]{5, 14, 75, 3, 86, 90}, new int[]{5, 15, 84, 3, 90, 95}};
    public static int[][] freeze = {new int[]{10, 2, 60, 3, 2}, new int[]{10, 6, 100, 3, 3}, new int[]{10, 11, 140, 3, 4}, new int[]{10, 15, 180, 3, 5}};
    /**
     * Columns 2 and 3 are 0 in every row, and column 4 is -10 in every row; only columns 1 and 5
     * change with the row.
     */
    public static int[][] sacrifice = {new int[]{4, 3, 0, 0, -10, 14, 1}, new int[]{4, 6, 0, 0, -10, 18, 1}, new int[]{4, 9, 0, 0, -10, 22, 1}, new int[]{4, 12, 0, 0, -10, 26, 1}, new int[]{4, 15, 0, 0, -10, 30, 1}};
    public static int[][] explosion = {new int[]{6, 4, 60, 3, 70, 80}, new int[]{6, 7, 80, 3, 80, 90}, new int[]{6, 9, 100, 3, 90, 100}, new int[]{6, 13, 120, 3, 120, 140}, new int[]{6, 15, 140, 3, 140, 160}};
    public static int[][] darkAttack = {new int[]{5, 16, 250, 3, 800, 1000}};
    public static int[][] heal = {new int[]{0, 7, 55, 3, 100}, new int[]{0, 9, 62, 3, 120}, new int[]{0, 11, 69, 3, 140}, new int[]{0, 13, 74, 3, 160}, new int[]{0, 15, 80, 3, 180}};
    public static int[][] holyProtection = {new int[]{2, 8, 45, 3, 12, 6}, new int[]{2, 10, 59, 3, 14, 8}, new int[]{2, 12, 75, 3, 16, 10}, new int[]{2, 14, 90, 3, 18, 12}, new int[]{2, 15, 105, 3, 20, 14}};
    /**
     * Rows here have four columns, fewer than any other skill table, so nothing beyond column 3
     * exists for slot 13.
     */
    public static int[][] revive = {new int[]{8, 5, 320, 3}, new int[]{8, 10, 380, 3}};
    public static int[][] divineHealing = {new int[]{1, 8, 73, 0, 10, 3}, new int[]{1, 10, 89, 0, 12, 4}, new int[]{1, 13, 107, 0, 14, 5}, new int[]{1, 15, 127, 0, 16, 6}};
    /**
     * Column 4 is negative in every row, as in concentration, and it falls from -15 to -20 down
     * the rows.
     */
    public static int[][] daze = {new int[]{9, 6, 25, 1, -15, 2}, new int[]{9, 8, 30, 1, -16, 2}, new int[]{9, 10, 35, 1, -17, 3}, new int[]{9, 14, 40, 1, -18, 3}, new int[]{9, 15, 45, 1, -20, 4}};
    /**
     * The only skill table where column 1 repeats: the last two rows both hold 15 and differ in
     * columns 2 and 4.
     */
    public static int[][] dilacerate = {new int[]{7, 6, 26, 1, 21, 3}, new int[]{7, 9, 30, 1, 22, 3}, new int[]{7, 11, 34, 1, 22, 4}, new int[]{7, 13, 39, 1, 23, 4}, new int[]{7, 15, 43, 1, 25, 5}, new int[]{7, 15, 65, 1, 30, 5}};
    public static int[][] battleCry = {new int[]{9, 6, 25, 3, 12, 3}, new int[]{9, 12, 30, 3, 14, 3}, new int[]{9, 14, 35, 3, 16, 4}, new int[]{9, 15, 45, 3, 20, 5}};
    public static int[][] taunt = {new int[]{11, 6, 25, 1, 2}, new int[]{11, 9, 35, 1, 3}, new int[]{11, 12, 45, 1, 4}, new int[]{11, 15, 75, 1, 5}};
    /**
     * Both fonts are built at the end of the static block, after the image loads, so they exist
     * even when an image fails to load.
     */
    public static BitmapFont tinyFont;
    public static BitmapFont smallFont;
    /**
     * Set in the static block. If its createImage call throws, both images stay null; if only the
     * tileset load throws, this one is set and tilesetImage stays null.
     */
    public static Image borderImage;
    public static Image tilesetImage;

    /**
     * Results fall in 0 to limit - 1 for a positive limit. For example, nextInt returning -1
     * becomes 2147483647 after the two shifts, and 2147483647 % 10 gives 7. A limit of 0 throws
     * ArithmeticException.
     */
    public static int nextRandom(int limit) {
        // Clears the sign bit so the result is never negative.
        return (random.nextInt() << 1 >>> 1) % limit;
    }

    /**
     * Declared after every skill array, so those arrays are already filled when the static block
     * below wraps them; each of the seventeen slots is set there.
     */
    public static IntMatrix[] skillTables = new IntMatrix[17];

    static {
        int[][] bonusRows = {new int[]{0, 5, 2, 250, 2000, 0, 0}, new int[]{0, 5, 4, 250, 2000, 1, 0}, new int[]{1, 5, 6, 250, 2000, 0, 0}, new int[]{1, 5, 8, 250, 2000, 1, 0}};
        int[][] growthRows = {new int[]{0, 16, 22, 0}, new int[]{0, 1, 5, 0}, new int[4], new int[4], new int[4], new int[4]};
        int[][] levelRows = {new int[]{160, 10, 14}, new int[]{242, 20, 24}, new int[]{283, 25, 29}, new int[]{324, 30, 34}, new int[]{465, 35, 39}, new int[]{606, 40, 44}, new int[]{647, 45, 49}, new int[]{688, 50, 54}, new int[]{729, 55, 59}, new int[]{770, 60, 64}, new int[]{811, 65, 69}, new int[]{852, 70, 74}, new int[]{893, 75, 79}, new int[]{934, 80, 84}};

        // Slot numbers are positional and do not follow the field order: slot 8 holds
        // dilacerate and slot 9 holds daze. Reordering these lines changes what
        // every index lookup returns.
        skillTables[0] = new IntMatrix(divineLight);
        skillTables[1] = new IntMatrix(concentration);
        skillTables[2] = new IntMatrix(divineStrength);
        skillTables[3] = new IntMatrix(restoration);
        skillTables[4] = new IntMatrix(fireball);
        skillTables[5] = new IntMatrix(freeze);
        skillTables[6] = new IntMatrix(sacrifice);
        skillTables[7] = new IntMatrix(explosion);
        skillTables[8] = new IntMatrix(dilacerate);
        skillTables[9] = new IntMatrix(daze);
        skillTables[10] = new IntMatrix(battleCry);
        skillTables[11] = new IntMatrix(taunt);
        skillTables[12] = new IntMatrix(heal);
        skillTables[13] = new IntMatrix(revive);
        skillTables[14] = new IntMatrix(holyProtection);
        skillTables[15] = new IntMatrix(divineHealing);
        // darkAttack takes the last slot and has a single row, with a column 1 of 16, one above
        // the highest value in any other table.
        skillTables[16] = new IntMatrix(darkAttack);

        String[] eventTexts = {"HP", "xp", "Mana", "Custo:", "(Voltar)", "(Mais)", "mana", "vida", "ATRIBUTOS:", "Pontos", "pontos", "distribuir:", "Efeito:", "Grito de Guer.", "Prote\u00e7\u00e3o Divn.", "causa", "dano", "inimigo", "direto", "baseado", "for\u00e7a", "personagem", "personagens", "ao", "redor", "resiste", "na", "a 50", "de", "do", "qualquer", "recebido", "em", "combate", "Se ", "alvo", "for ", "amigo", "ser\u00e1", "receber\u00e1", "sua", "aumenta", "Aumenta", "intelig\u00eancia", "Dura\u00e7\u00e3o:", "turnos", "recupera", "turno", "%", "da", "barra", "unidade", "por", "no", "Congela", "impedindo", "que", "ele", "ataque", "Recupera", "total", "Uma explos\u00e3o", "maga", "estiverem perto", "Um", "simples", "troca", "faz", "Faz", "sangrar", "desse", "com", "menos", "cause", "normal.", "pelo", "a atacar", "Ressuscita o", "Cura o", "m o provocou.", "Diminui", "Todos os", "Vida:", "Dano:", "Experi\u00eancia:", "Pr\u00f3x. level:"};
        // Both images load from classpath resources inside one try, so a failure on the first load
        // skips the second.
        try {
            borderImage = Image.createImage("/borda6.png");
            tilesetImage = Image.createImage("/tileset.png");
        } catch(IOException ex){
            // The exception is only printed, so class setup carries on with the fonts and the
            // failed image fields stay null.
            ex.printStackTrace();
        }

        // Runs outside the try, so any exception escaping a BitmapFont constructor here fails
        // class initialization instead of being printed and skipped.
        tinyFont = new BitmapFont("/smallestfont.fnt");
        smallFont = new BitmapFont("/small.fnt");
    }
}
