/*
 * Ends the player's turn through the battle menu's confirm box and follows the enemy phase until
 * the heroes' next turn starts. It checks that an enemy stepped next to hero 0 and hurt him.
 */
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
        // No is chosen first: the box closes and the turn goes on
        Game.press(Game.FIRE);
        assertFalse(b.confirmOpen);
        assertTrue(b.playerPhase && !b.turnChanging);
        Game.press(Game.FIRE);
        assertTrue(b.confirmOpen);
        // The box opens on No; UP selects Yes.
        Game.press(Game.UP, Game.FIRE);
        Game.until(() -> !b.playerPhase, 200);
        int hp = hero.hp;
        // The banner is gone by the time the wait ends, so every frame ORs it into popup to record
        // that it showed at all.
        boolean[] popup = new boolean[1];
        Game.until(() -> { popup[0] |= b.combatBanner; return b.playerPhase && !b.turnChanging && !b.animating; }, 3000);
        Unit enemy = b.enemyUnits[0];
        assertEquals(1, Math.abs(enemy.tileX - hero.tileX) + Math.abs(enemy.tileY - hero.tileY));
        assertTrue(popup[0]);
        assertTrue(hero.hp < hp);
        assertFalse(hero.turnDone);
        assertEquals(7, b.enemyTurnState);
    }
}
