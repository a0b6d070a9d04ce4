import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class EnemyTurnTest {
    @BeforeClass
    public static void fresh() {
        Game.wipeSaves();
    }

    @Test
    public void endTurnRunsTheEnemyPhaseThenANewTurn() {
        BattleScreen b = Game.newGame();
        Unit hero = b.playerUnits[0];
        hero.turnDone = true;
        Game.press(Game.GAME_C);
        assertTrue(b.menuVisible);
        Game.menu(0);
        assertTrue(b.confirmOpen);
        Game.press(Game.UP, Game.FIRE);
        Game.until(() -> !b.playerPhase, 200);
        int hp = hero.hp;
        boolean[] popup = new boolean[1];
        Game.until(() -> { popup[0] |= b.combatBanner; return b.playerPhase && !b.turnChanging && !b.animating; }, 3000);
        System.out.println("hero hp " + hp + " -> " + hero.hp + " popup " + popup[0]);
        for (int i = 0; i < b.enemyUnits.length; i++) System.out.println("enemy " + i + " at " + b.enemyUnits[i].tileX + "," + b.enemyUnits[i].tileY);
        assertFalse(hero.turnDone);
    }
}
