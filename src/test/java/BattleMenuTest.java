/*
 * Drives the battle screen's cursor and menus on a fresh new game: the cursor's focus flags and
 * map scrolling, the battle and hero menus, Move's reach and its once-a-turn rule, spending and
 * refunding stat points, the minimap, and the music and exit entries. fresh() wipes the saves and
 * starts a new game before each test, so hero 0 and b are new every time and no test depends on
 * another's order.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class BattleMenuTest {
    BattleScreen b;
    Unit hero;

    @Before
    public void fresh() {
        Game.wipeSaves();
        b = Game.newGame();
        hero = b.playerUnits[0];
    }

    @Test
    public void cursorScrollsTheMapAndShowsWhatIsUnderIt() {
        Game.cursorTo(hero.tileX, hero.tileY);
        assertTrue(b.showFace);
        assertTrue(b.playerFocus);
        Unit enemy = b.enemyUnits[1];
        Game.cursorTo(enemy.tileX, enemy.tileY);
        assertTrue(b.enemyFocus);
        assertFalse(b.showFace);
        // Tile 20,11 is far enough right and down that the view scrolls on both axes, and no unit
        // stands there.
        Game.cursorTo(20, 11);
        assertTrue(BattleScreen.map.offsetX > 0);
        assertTrue(BattleScreen.map.offsetY > 0);
        assertFalse(b.enemyFocus || b.playerFocus);
        // FIRE on an empty tile: the battle menu; GAME_C closes it
        Game.press(Game.FIRE);
        assertTrue(b.menuVisible);
        assertSame(b.mainMenuItems, b.mainMenu.items);
        Game.press(Game.GAME_C);
        assertFalse(b.menuVisible);
        // FIRE on a hero: his menu; GAME_C closes it
        Game.cursorTo(hero.tileX, hero.tileY);
        Game.press(Game.FIRE);
        assertSame(b.unitMenuItems, b.mainMenu.items);
        assertTrue(b.subMenuOpen);
        Game.press(Game.GAME_C);
        assertFalse(b.menuVisible);
    }

    @Test
    public void moveMarksThreeStepsWalksThereAndOnlyOnceATurn() {
        Game.cursorTo(hero.tileX, hero.tileY);
        Game.press(Game.FIRE);
        Game.menu(0);
        assertTrue(b.targetMode);
        // Layer 2 holds the move marks: 1 on a reachable tile, 0 outside, and 2 on the mover's own
        // tile. Three steps right is the edge of his reach and four is past it.
        assertEquals(1, b.getTileLayer(hero.tileX + 3, hero.tileY, 2));
        assertEquals(0, b.getTileLayer(hero.tileX + 4, hero.tileY, 2));
        assertEquals(2, b.getTileLayer(hero.tileX, hero.tileY, 2));
        // FIRE on an unmarked tile: he stays
        Game.cursorTo(hero.tileX + 4, hero.tileY);
        Game.press(Game.FIRE);
        assertFalse(hero.moving);
        assertEquals(1, hero.tileX);
        Game.press(Game.GAME_C);
        Game.cursorTo(hero.tileX, hero.tileY);
        Game.press(Game.FIRE);
        Game.menu(0);
        // Two right and one down is three steps, the most Move allows, so from 1,1 he ends on 3,2.
        Game.cursorTo(hero.tileX + 2, hero.tileY + 1);
        Game.press(Game.FIRE);
        Game.until(() -> !hero.moving, 200);
        assertEquals(3, hero.tileX);
        assertEquals(2, hero.tileY);
        // Layer 0 follows him: the tile he entered reads 0 and the one he left reads 5.
        assertEquals(0, b.getTileLayer(3, 2, 0));
        assertEquals(5, b.getTileLayer(1, 1, 0));
        assertTrue(hero.turnDone);
        Game.press(Game.FIRE);
        Game.menu(0);
        assertFalse(b.targetMode);
    }

    @Test
    public void statPointsRaiseTheStatUntilNoneAreLeftAndTheRefundCodeGivesThemBack() {
        hero.savedPoints = 2;
        int vitality = hero.baseVitality, maxHp = hero.maxHp;
        Game.cursorTo(hero.tileX, hero.tileY);
        Game.press(Game.FIRE);
        Game.menu(3);
        assertTrue(b.unitMenuOpen);
        assertEquals(5, b.unitMenu.selected);
        Game.press(Game.DOWN, Game.DOWN);
        assertEquals(7, b.unitMenu.selected);
        // The first two FIREs spend both points, each adding 1 vitality and 15 max HP (2 and 30 in
        // all). The third finds no points left and opens the stat's page instead.
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(vitality + 2, hero.baseVitality);
        assertEquals(maxHp + 30, hero.maxHp);
        assertEquals(0, hero.savedPoints);
        assertTrue(BattleScreen.noPointsLeft);
        // at 0 points FIRE opens the (?) page of the stat
        assertTrue(b.unitMenu.spellMode);
        Game.frames(1);
        assertEquals("       Vitality", b.unitMenu.items[2]);
        Game.press(Game.FIRE, Game.GAME_C);
        assertFalse(b.unitMenuOpen);
        // GAME_A, then eight directions, with the menu open
        Game.press(Game.GAME_A, Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT, Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT);
        assertEquals(2, hero.savedPoints);
        assertEquals(vitality, hero.baseVitality);
        assertEquals(maxHp, hero.maxHp);
    }

    @Test
    public void minimapShowsTheUnitsWhileAMenuIsOpen() {
        Game.press(Game.FIRE);
        Game.frames(1);
        // the minimap, bottom left, marks heroes green and enemies red, 2x2 pixels a tile
        java.awt.image.BufferedImage shot = Game.view.getFrame();
        int heroes = 0, enemies = 0;
        // Each unit fills 2x2 pixels of pure green or red, so four are expected per unit. The scan
        // spans twice the map's width, starting at x = 5.
        for (int x = 5; x < 5 + 2 * BattleScreen.map.mapWidth; x++) for (int y = 120; y < 208; y++) {
            int p = shot.getRGB(x, y) & 0xFFFFFF;
            heroes += p == 0x00FF00 ? 1 : 0;
            enemies += p == 0xFF0000 ? 1 : 0;
        }
        assertEquals(4 * b.playerUnits.length, heroes);
        assertEquals(4 * b.enemyUnits.length, enemies);
    }

    @Test
    public void musicAndExitFromTheBattleMenu() {
        assertNotNull(MusicPlayer.player);
        Game.press(Game.GAME_C);
        Game.menu(3);
        assertFalse(GameData.musicEnabled);
        assertNull(MusicPlayer.player);
        // Reloading slot 4 leaves the music setting off.
        SaveSlots.loadSlot(4);
        assertFalse(GameData.musicEnabled);
        Game.press(Game.FIRE);
        assertTrue(GameData.musicEnabled);
        assertNotNull(MusicPlayer.player);
        Game.menu(4);
        assertTrue(b.confirmOpen);
        // The exit box starts on No; UP selects Yes, and two frames let the main menu replace the
        // battle.
        Game.press(Game.UP, Game.FIRE);
        Game.frames(2);
        assertTrue(GameView.screen instanceof MainMenu);
        assertNull(BattleScreen.instance);
    }
}
