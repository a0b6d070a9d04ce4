/*
 * Drives the game through scripted openings by stepping frames and pressing FIRE through the Game
 * helpers, starting each test from wiped saves. One test starts a new game from the menu and
 * follows level 0's walk-in and paged dialogue up to the player's first turn. The other loads
 * level 12 directly and lets its script run until the player's phase. Every wait and loop has a
 * bound.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class ScriptTest {
    @Before
    public void fresh() {
        Game.wipeSaves();
    }

    @Test
    public void levelZeroOpensWithTheWalkInAPanelPagedDialogueThenTheTurnBanner() {
        Game.boot();
        Game.openMenu();
        Game.choose(0);
        // Choosing the menu entry does not make the battle current at once, so the test polls with
        // a bound of 400.
        Game.until(() -> GameView.screen == Game.battle() && Game.battle() != null, 400);
        BattleScreen b = Game.battle();
        Unit hero = b.playerUnits[0];
        assertTrue(b.scripted);
        assertTrue(hero.moving);
        Game.until(() -> b.showDialog, 400);
        // When the dialogue first shows, the walk-in has brought the hero to tile (1, 1).
        assertEquals(1, hero.tileX);
        assertEquals(1, hero.tileY);
        // Twenty more frames leave the dialogue pending but closed; it opens only on FIRE.
        Game.frames(20);
        assertTrue(b.showDialog);
        assertFalse(b.dialogOpen);
        Game.press(Game.FIRE);
        Game.until(() -> b.dialogOpen, 50);
        assertEquals(8, b.dialogText.size());
        assertEquals(0, b.dialogPage);
        // counters[1] is the script position, and turning to page 1 does not move it.
        int at = GameData.counters[1];
        Game.press(Game.FIRE);
        assertEquals(1, b.dialogPage);
        assertEquals(at, GameData.counters[1]);
        // the last page closes the box and the script opens the next dialogue
        Game.press(Game.FIRE);
        assertEquals(0, b.dialogPage);
        assertEquals(at + 3, GameData.counters[1]);
        boolean[] banner = new boolean[1];
        // Steps up to 2000 times until the turn banner has been seen and has gone. It presses FIRE
        // while a dialogue is open or the script's current entry is 108, and otherwise calls
        // Game.frame(50).
        for (int i = 0; i < 2000 && !(banner[0] && !b.turnChanging); i++) {
            banner[0] |= b.turnChanging;
            if (b.dialogOpen || GameData.eventScripts[0][GameData.counters[1]] == 108) {
                Game.press(Game.FIRE);
            } else {
                Game.frame(50);
            }
        }
        assertTrue(banner[0]);
        assertTrue(b.playerPhase);
        assertFalse(b.scripted);
        assertEquals(2, GameData.counters[0]);
    }

    @Test
    public void levelTwelvesScriptMovesAndAttacksWithItsEnemies() {
        Game.boot();
        for (int i = 0; i < GameData.heroStates.length; i++) {
            // Heroes start from clones of their base stats, so changes made during the level leave
            // heroBaseStats untouched.
            GameData.heroStates[i] = GameData.heroBaseStats[i].clone();
        }
        GameView.level = 12;
        GameView.loadLevel(12, true);
        BattleScreen b = Game.battle();
        Unit mage = b.playerUnits[1];
        Unit boss = b.enemyUnits[0];
        int hp = mage.hp;
        boolean[] attacked = new boolean[1];
        // Runs until the script ends, the player's phase begins and no turn change is showing, at
        // most 4000 steps; FIRE clears dialogues and the level-up panel.
        for (int i = 0; i < 4000 && (b.scripted || !b.playerPhase || b.turnChanging); i++) {
            attacked[0] |= b.combatBanner && b.attacker == boss;
            if (GameView.screen == b && (b.dialogOpen || BattleScreen.levelUpShown)) {
                Game.press(Game.FIRE);
            } else {
                Game.frame(50);
            }
        }
        assertTrue(attacked[0]);
        // The expected hp is a tenth of the starting hp, rounded down, plus twice regen: with hp
        // 95 and regen 3 that is 9 + 6 = 15.
        assertEquals(hp * 10 / 100 + 2 * mage.regen, mage.hp);
        assertFalse(boss.visible);
        assertTrue(boss.dead);
    }
}
