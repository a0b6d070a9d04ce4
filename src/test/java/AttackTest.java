/*
 * Walks hero 0 beside enemy 0 through his Move, attacks it from his menu, and checks that the
 * combat banner appears, then clears once the action settles. The enemy must have lost HP and the
 * hero must be blocked.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class AttackTest {
    @BeforeClass
    public static void fresh() {
        Game.wipeSaves();
    }

    @Test
    public void heroWalksUpAndStrikesAnEnemy() {
        BattleScreen b = Game.newGame();
        Unit hero = b.playerUnits[0];
        Unit enemy = b.enemyUnits[0];
        assertEquals(1, hero.tileX);
        Game.walk(hero, enemy.tileX - 1, enemy.tileY);
        assertEquals(enemy.tileX - 1, hero.tileX);
        Game.press(Game.FIRE);
        Game.menu(1);
        Game.cursorTo(enemy.tileX, enemy.tileY);
        int hp = enemy.hp;
        Game.press(Game.FIRE);
        assertTrue(b.combatBanner);
        Game.settle();
        assertFalse(b.combatBanner);
        assertTrue(enemy.hp < hp);
        assertTrue(hero.blocked);
    }
}
