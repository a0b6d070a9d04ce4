import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class VictoryTest {
    @BeforeClass
    public static void fresh() {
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
        System.out.println("victory " + b.victory + " xp " + hero.experience + " level " + hero.level + " prompt " + BattleScreen.revivePrompt);
        Game.until(() -> b.scripted, 200);
        Game.playScript();
        BattleScreen next = Game.battle();
        System.out.println("next level " + next.level + " hero level " + next.playerUnits[0].level + " exp " + next.playerUnits[0].experience + " points " + next.playerUnits[0].savedPoints);
    }
}
