import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class VictoryTest {
    @Before
    public void fresh() {
        Game.wipeSaves();
    }

    /** Leaves one enemy standing, next to hero 0, with 1 HP. */
    static Unit lastEnemyBeside(BattleScreen b) {
        for (int i = 1; i < b.enemyUnits.length; i++) {
            Unit e = b.enemyUnits[i];
            e.hp = 0;
            b.checkUnitDeath(e);
        }
        Unit e = b.enemyUnits[0];
        b.setTileLayer(e.tileX, e.tileY, 1, 15);
        Unit hero = b.playerUnits[0];
        e.tileX = hero.tileX + 1;
        e.tileY = hero.tileY;
        b.setTileLayer(e.tileX, e.tileY, 1, 0);
        e.hp = 1;
        return e;
    }

    @Test
    public void newGameResetsTheHeroesAndSavesTheFreshBattleToAutoAndContinue() {
        GameData.heroGrowth[0][4] = 9;
        BattleScreen b = Game.newGame();
        assertEquals(GameData.heroBaseStats[0][4], b.playerUnits[0].baseAttack);
        assertEquals(0, b.level);
        assertFalse(SaveSlots.isSlotEmpty(0));
        assertFalse(SaveSlots.isSlotEmpty(3));
        GameView.level = 7;
        SaveSlots.loadSlot(3);
        assertEquals(0, GameView.level);
        assertEquals(0, GameData.counters[1]);
        assertEquals(GameData.heroBaseStats[0][4], GameData.heroGrowth[0][4]);
        GameView.messages.removeAllElements();
    }

    @Test
    public void lastEnemyDownLoadsTheNextLevelWithTheHeroesCarriedOver() {
        BattleScreen b = Game.newGame();
        Unit hero = b.playerUnits[0];
        Unit e = lastEnemyBeside(b);
        Game.cursorTo(hero.tileX, hero.tileY);
        Game.press(Game.FIRE);
        Game.menu(1);
        Game.cursorTo(e.tileX, e.tileY);
        Game.press(Game.FIRE);
        Game.settle();
        assertTrue(b.victory);
        assertEquals(250, hero.experience);
        Game.until(() -> b.scripted, 200);
        Game.playScript();
        BattleScreen next = Game.battle();
        assertEquals(1, next.level);
        assertEquals(2, next.playerUnits.length);
        assertEquals(1, next.playerUnits[0].level);
        assertEquals(250, next.playerUnits[0].experience);
        assertEquals(hero.baseVitality, next.playerUnits[0].baseVitality);
        assertEquals(GameData.heroBaseStats[1][2], next.playerUnits[1].experience);
    }
}
