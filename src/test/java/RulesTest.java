/*
 * Checks the rules the battle code rests on, mostly against one level-1 battle b with two heroes,
 * shared by every test. It covers experience thresholds, the four tile layers, move marks around
 * walls and units, enemy targeting, start-of-turn effects, dialogue wrapping, the map file layout
 * and the PNG palette swap. @BeforeClass boots only once, so tests that change b or static state
 * set it back at their end.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the battle jobs rest on, in level 1's battle (two heroes). */
public class RulesTest {
    static BattleScreen b;

    @BeforeClass
    public static void battle() {
        Game.wipeSaves();
        b = Game.level(1);
    }

    @Test
    public void experienceThresholdsGiveLevelsFivePointsEachAndTheLevelsSkills() {
        Unit hero = new Unit(false);
        hero.unitType = 0;
        hero.level = 1;
        // 3249 is one short of the level-4 threshold, so the hero stops at level 3, and
        // showLevelUp(false) leaves savedPoints at 0.
        hero.experience = 3249;
        hero.showLevelUp(false);
        assertEquals(3, hero.level);
        assertEquals(0, hero.savedPoints);
        assertEquals("Divine Light 2", hero.actionNames[2]);
        assertEquals("Divine Strength 1", hero.actionNames[4]);
        assertEquals("Restoration 1", hero.actionNames[5]);
        // 3250 reaches level 4; showLevelUp(true) adds five points and builds the level-up page.
        hero.experience = 3250;
        hero.showLevelUp(true);
        assertEquals(4, hero.level);
        assertEquals(5, hero.savedPoints);
        assertTrue(hero.levelledUp);
        assertEquals("- Divine Strength 1->2", hero.messages[8]);
        assertSame(GameData.restoration[0], hero.skills[3]);
        assertEquals("Next level: 5000xp", hero.messages[11]);
        hero.experience = 999999;
        hero.showLevelUp(true);
        assertEquals(16, hero.level);
        assertEquals("Next level: 999999xp", hero.messages[11]);
        BattleScreen.levelUpShown = false;
    }

    @Test
    public void tileLayersAreFourIndependentNibbles() {
        // Each tile packs four 4-bit layers; rewriting layer 1 from 9 to 4 leaves the other three
        // intact.
        b.setTileLayer(5, 5, 0, 3);
        b.setTileLayer(5, 5, 1, 9);
        b.setTileLayer(5, 5, 2, 1);
        b.setTileLayer(5, 5, 3, 2);
        b.setTileLayer(5, 5, 1, 4);
        assertEquals(3, b.getTileLayer(5, 5, 0));
        assertEquals(4, b.getTileLayer(5, 5, 1));
        assertEquals(1, b.getTileLayer(5, 5, 2));
        assertEquals(2, b.getTileLayer(5, 5, 3));
        // 16 does not fit in 4 bits: layer 2 reads 0 and layer 3 keeps its 2.
        b.setTileLayer(5, 5, 2, 16);
        assertEquals(0, b.getTileLayer(5, 5, 2));
        assertEquals(2, b.getTileLayer(5, 5, 3));
        // b is shared, so tile 5,5 is set back to 5, 15 and 0 on layers 0, 1 and 3.
        b.setTileLayer(5, 5, 0, 5);
        b.setTileLayer(5, 5, 1, 15);
        b.setTileLayer(5, 5, 3, 0);
    }

    @Test
    public void moveMarksGoAroundUnitsAndImpassableTiles() {
        TileMap map = BattleScreen.map;
        byte[] types = map.extraData;
        // With extraData {0, 1}, tiles of value 1 become impassable, as the wall shows.
        map.extraData = new byte[] {0, 1};
        Unit hero = b.playerUnits[0];
        int x = hero.tileX, y = hero.tileY;
        // a wall two tiles to the right, three tiles high
        for (int dy = -1; dy <= 1; dy++) {
            map.tiles[x + 2][y + dy] = 1;
        }
        // Both heroes' tiles read 2 and tiles within three steps read 1. x+3,y+1 needs down two,
        // right three and up one, six steps in all, so it stays 0.
        b.showMoveRange(hero, true);
        assertEquals(2, b.getTileLayer(x, y, 2));
        assertEquals(2, b.getTileLayer(b.playerUnits[1].tileX, b.playerUnits[1].tileY, 2));
        assertEquals(1, b.getTileLayer(x + 1, y, 2));
        assertEquals(0, b.getTileLayer(x + 2, y, 2));
        assertEquals(0, b.getTileLayer(x + 3, y, 2));
        assertEquals(1, b.getTileLayer(x, y + 3, 2));
        assertEquals(0, b.getTileLayer(x + 3, y + 1, 2));
        for (int dy = -1; dy <= 1; dy++) {
            map.tiles[x + 2][y + dy] = 0;
        }
        map.extraData = types;
        b.showMoveRange(hero, true);
        assertEquals(1, b.getTileLayer(x + 3, y, 2));
        b.targetMode = false;
    }

    @Test
    public void enemiesTargetTheNearestWeakestHeroAndHoldUntilItComesInRange() {
        Unit enemy = b.enemyUnits[0];
        Unit paladin = b.playerUnits[0], mage = b.playerUnits[1];
        // At a tenth of her HP the mage draws the enemy, with bestScore (34 - distance) * 5 + 90:
        // at distance 10 that is 24 * 5 + 90 = 210.
        mage.hp = mage.maxHp / 10;
        enemy.chooseTarget();
        assertEquals(1, enemy.targetIndex);
        assertEquals((34 - Math.abs(mage.tileX - enemy.tileX) - Math.abs(mage.tileY - enemy.tileY)) * 5 + 90,
                enemy.bestScore);
        mage.hp = mage.maxHp;
        enemy.chooseTarget();
        assertEquals(paladin.tileY > mage.tileY ? 0 : 1, enemy.targetIndex);

        int dist = Math.abs(enemy.targetScores[enemy.targetIndex][0] - enemy.tileX)
                + Math.abs(enemy.targetScores[enemy.targetIndex][1] - enemy.tileY);
        // The target lies beyond 4 tiles for both cases below.
        assertTrue(dist > 4);
        int x = enemy.tileX;
        // In phase 2 the enemy holds, not moving and ending its turn. In phase 0 it walks 3 tiles
        // toward the target, leftward.
        enemy.phase = 2;
        enemy.turnDone = false;
        enemy.pursueTarget();
        assertFalse(enemy.moving);
        assertTrue(enemy.turnDone);
        enemy.phase = 0;
        enemy.pursueTarget();
        assertTrue(enemy.moving);
        assertTrue(enemy.targetTileX < x);
        assertEquals(3, Math.abs(enemy.targetTileX - x) + Math.abs(enemy.targetTileY - enemy.tileY));
        Game.until(() -> !enemy.moving, 200);
        int slot = b.getTileLayer(enemy.tileX, enemy.tileY, 1);
        enemy.moveTo(enemy.tileX, enemy.tileY);
        Game.until(() -> !enemy.moving, 200);
        assertEquals(slot, b.getTileLayer(enemy.tileX, enemy.tileY, 1));
    }

    @Test
    public void startOfTurnEffectsHealBleedRegenerateAndRunOut() {
        Unit hero = b.playerUnits[0];
        hero.hp = 50;
        hero.baseRegen = 3;
        hero.bonusAttack = 4;
        hero.recalcStats(false);
        // The first effect adds 10 HP and counts its turns down from 2 to 1. The second, at 0
        // turns, is cleared and its 4 attack removed, so attack equals baseAttack; the asserted 66
        // is 50 plus 10 plus 6 with regen 3.
        hero.effects[0] = new int[] {1, 10, 2, 0};
        hero.effects[1] = new int[] {31, 4, 0, 0};
        hero.applyEffects(false);
        assertEquals(50 + 10 + 6, hero.hp);
        assertEquals(1, hero.effects[0][2]);
        assertEquals(0, hero.effects[1][0]);
        assertEquals(hero.baseAttack, hero.attack);
        assertTrue(hero.acted);

        Unit enemy = b.enemyUnits[1];
        enemy.hp = 40;
        // The enemy's effect takes 5 HP on its last turn, 40 to 35; the next call only clears it.
        enemy.effects[0] = new int[] {7, 5, 1, 0};
        enemy.applyEffects(false);
        assertEquals(35, enemy.hp);
        assertEquals(0, enemy.effects[0][2]);
        enemy.applyEffects(false);
        assertEquals(0, enemy.effects[0][0]);
        assertEquals(35, enemy.hp);
        hero.effects[0] = new int[4];
        hero.baseRegen = 0;
        hero.recalcStats(true);
    }

    @Test
    public void dialogueIsWrappedToFourteenThenTwentyCharactersAndKeepsItsFace() {
        int[] script = GameData.eventScripts[1];
        int at = 0;
        while (script[at] != 105) at++;
        GameView.runCommand(1, 1, at);
        // The expected lines break within 14 characters on some lines and 20 on others, never
        // inside a word.
        assertEquals(java.util.Arrays.asList("Placeholder", "dialogue 01 of", "level 1, to be",
                "written. Placeholder", "dialogue 01 of level", "1, to be written.",
                "Press 5 to go", "on."), b.dialogText);
        assertEquals(1, b.dialogFace);
        GameData.smallFont.draw("~", 0, 0, 0xFFFFFF, Game.view.graphics);
        b.dialogOpen = false;
        b.scripted = false;
    }

    @Test
    public void mapsAreReadLittleEndianRowByRow() throws IOException {
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        // Ints are little-endian. The head's second and third values are width 3 and height 2,
        // followed by 64 bytes, five more ints and the tile bytes.
        int[] head = {0, 3, 2, 0, 0};
        for (int v : head) writeInt(map, v);
        map.write(new byte[64]);
        for (int v : new int[] {1, 2, 0, 0, 0}) writeInt(map, v);
        // Tiles go row by row, so tile x,y is byte y * 3 + x: tiles[2][0] is 2 and tiles[0][1] is
        // 3. The last two bytes become extraData.
        map.write(new byte[] {0, 1, 2, 3, 4, 5, 0, 1});
        // RulesTest.class sits at the classpath root of this default-package class, so loadMap
        // finds the file as /test.map.
        File file = new File(new File(RulesTest.class.getResource("/RulesTest.class").getFile()).getParentFile(), "test.map");
        FileOutputStream out = new FileOutputStream(file);
        out.write(map.toByteArray());
        out.close();
        TileMap t = new TileMap();
        t.loadMap("/test.map");
        assertEquals(3, t.mapWidth);
        assertEquals(2, t.mapHeight);
        assertEquals(2, t.tiles[2][0]);
        assertEquals(3, t.tiles[0][1]);
        assertArrayEquals(new byte[] {0, 1}, t.extraData);
        t.setOffset(1, 1);
        assertEquals(0, t.offsetX);
        assertEquals(0, t.offsetY);
        t.draw(Game.view.graphics);
        TileMap level = new TileMap();
        level.loadMap("/maps/ess1.map");
        assertEquals(26, level.mapWidth);
        assertEquals(12, level.mapHeight);
    }

    static void writeInt(ByteArrayOutputStream o, int v) {
        o.write(v);
        o.write(v >> 8);
        o.write(v >> 16);
        o.write(v >> 24);
    }

    @Test
    public void paletteSwapRecoloursTheSpriteAndRewritesThePaletteCrc() throws IOException {
        assertEquals(0xAE426082L, Crc32.compute(new char[] {'I', 'E', 'N', 'D'}, 4));
        PngColorChangerInputStream in = new PngColorChangerInputStream(
                RulesTest.class.getResourceAsStream("/chars/bandit.png"));
        in.addReplacement((char) 24, (char) 74, (char) 8, (char) 222, (char) 0, (char) 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1; c = in.read()) bytes.write(c);
        byte[] png = bytes.toByteArray();
        // 8 skips the PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data and a
        // 4-byte CRC, hence the step of 12 plus the length.
        int at = 8;
        while (!new String(png, at + 4, 4, "ISO-8859-1").equals("PLTE")) {
            at += 12 + readInt(png, at);
        }
        int length = readInt(png, at);
        CRC32 crc = new CRC32();
        // The CRC covers type and data, so it must match the palette after its bytes were
        // replaced.
        crc.update(png, at + 4, 4 + length);
        assertEquals(crc.getValue(), readInt(png, at + 8 + length) & 0xFFFFFFFFL);
        assertEquals(222, png[at + 8] & 255);

        PngColorChangerInputStream again = new PngColorChangerInputStream(
                RulesTest.class.getResourceAsStream("/chars/bandit.png"));
        again.addReplacement((char) 24, (char) 74, (char) 8, (char) 8, (char) 66, (char) 189);
        BufferedImage shot = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        // Anchor 20 is TOP | LEFT; the pixel at 1,1 must come out as the new colour 8,66,189.
        new Graphics(shot).drawImage(again.toImage(), 0, 0, 20);
        assertEquals(0x0842BD, shot.getRGB(1, 1) & 0xFFFFFF);
    }

    static int readInt(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
    }
}
