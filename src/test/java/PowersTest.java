/*
 * Casts Divine Light from two tiles left of enemy 0. It checks the skill list and the skill's help
 * page, that the marks differ with one energy short of the cost, and that a paid cast marks a
 * three-tile range and takes 35 HP for 20 energy.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class PowersTest {
    @BeforeClass
    public static void fresh() {
        Game.wipeSaves();
    }

    @Test
    public void divineLightMarksItsRangeAndStrikesAnEnemyForItsManaCost() {
        BattleScreen b = Game.newGame();
        Unit hero = b.playerUnits[0];
        Unit enemy = b.enemyUnits[0];
        Game.walk(hero, enemy.tileX - 2, enemy.tileY);
        Game.press(Game.FIRE);
        Game.menu(2);
        assertTrue(b.unitMenuOpen);
        assertTrue(BattleScreen.skillMode);
        Game.frames(1);
        assertEquals("?-Divine Light 1", b.unitMenu.items[6]);
        Game.press(Game.DOWN, Game.DOWN);
        assertEquals(6, b.unitMenu.selected);
        Game.frames(1);
        assertEquals("       Cost: 20", b.unitMenu.items[2]);
        // LEFT picks the (?) column: FIRE shows what the skill does
        Game.press(Game.LEFT, Game.FIRE);
        assertTrue(b.unitMenu.spellMode);
        assertEquals("       Divine Light", b.unitMenu.items[2]);
        assertEquals("Effect: +/-35HP", b.unitMenu.items[5]);
        Game.press(Game.FIRE, Game.RIGHT);
        assertFalse(b.unitMenu.spellMode);
        int energy = hero.energy;
        // 19 is one below the cost of 20. FIRE still enters selection, but the enemy's layer-3
        // mark reads 1, not the 2 it gets after a paid pick below.
        hero.energy = 19;
        Game.press(Game.FIRE);
        assertTrue(b.moveSelecting);
        assertEquals(1, b.getTileLayer(enemy.tileX, enemy.tileY, 3));
        // Two GAME_Cs back out to the map before the energy is restored.
        Game.press(Game.GAME_C, Game.GAME_C);
        hero.energy = energy;
        Game.press(Game.FIRE);
        Game.menu(2);
        Game.press(Game.FIRE);
        assertEquals(1, b.getTileLayer(hero.tileX + 3, hero.tileY, 3));
        assertEquals(0, b.getTileLayer(hero.tileX + 4, hero.tileY, 3));
        assertEquals(2, b.getTileLayer(enemy.tileX, enemy.tileY, 3));
        int hp = enemy.hp;
        Game.cursorTo(enemy.tileX, enemy.tileY);
        Game.press(Game.FIRE);
        Game.settle();
        assertEquals(hp - 35, enemy.hp);
        assertEquals(energy - 20, hero.energy);
        assertTrue(hero.blocked);
    }
}
