/*
 * Checks Continue twice. On a first run it leaves the main menu showing. Then a hero's stats,
 * effects and tile and an enemy's HP are changed and saved to slot A from the battle menu, and
 * after a fresh boot Continue must rebuild that same battle.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class ContinueTest {
    @BeforeClass
    public static void fresh() {
        Game.wipeSaves();
    }

    @Test
    public void continueOnAFirstRunDoesNothingThenResumesTheSavedBattle() {
        Game.boot();
        Game.openMenu();
        Game.choose(1);
        Game.frames(5);
        assertSame(GameView.menuScreen, GameView.screen);

        BattleScreen b = Game.newGame();
        Unit hero = b.playerUnits[0];
        Unit enemy = b.enemyUnits[1];
        hero.baseAttack += 2;
        hero.recalcStats(false);
        hero.hp -= 40;
        hero.energy -= 7;
        hero.experience = 300;
        hero.effects[0] = new int[] {31, 4, 2, 0};
        enemy.hp -= 9;
        hero.tileX = 2;
        hero.tileY = 3;
        // The counters are copied so the resumed battle's script position can be compared with
        // them.
        int[] script = GameData.counters.clone();
        // in-battle menu: Save, slot A
        Game.press(Game.GAME_C);
        Game.menu(1);
        assertTrue(b.saveMenuOpen);
        // The save list starts on AUTO; DOWN moves to SAVE A.
        Game.press(Game.DOWN, Game.FIRE);
        assertFalse(SaveSlots.isSlotEmpty(1));

        Game.boot();
        Game.openMenu();
        Game.choose(1);
        // The old battle b stays in BattleScreen.instance until the loaded one replaces it, so the
        // wait needs both a new instance and that instance on screen.
        Game.until(() -> Game.battle() != b && GameView.screen == Game.battle(), 400);
        BattleScreen r = Game.battle();
        Unit h = r.playerUnits[0];
        assertEquals(0, r.level);
        assertEquals(2, h.tileX);
        assertEquals(3, h.tileY);
        assertEquals(hero.level, h.level);
        assertEquals(300, h.experience);
        assertEquals(hero.baseAttack, h.baseAttack);
        assertEquals(hero.hp, h.hp);
        assertEquals(hero.energy, h.energy);
        assertArrayEquals(new int[] {31, 4, 2, 0}, h.effects[0]);
        assertEquals(enemy.hp, r.enemyUnits[1].hp);
        assertEquals(script[1], GameData.counters[1]);
    }
}
