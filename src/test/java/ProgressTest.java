/*
 * Tests what follows a battle's outcome: the level-up pages, defeat and the last level's ending
 * returning to the main menu, level 4's hidden enemies, a new game's reset and saves, and the next
 * level loaded with the heroes carried over. Each test wipes the saves and gets its battle from
 * Game.newGame or Game.level.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class ProgressTest {
    @Before
    public void fresh() {
        Game.wipeSaves();
    }

    /** Hero 0 strikes the last enemy standing, left beside him with 1 HP. */
    static void strikeTheLastEnemy(BattleScreen b) {
        Unit hero = b.playerUnits[0];
        // Every enemy except enemy 0 is set to 0 HP and passed to checkUnitDeath, which leaves
        // enemy 0 as the last one alive.
        for (int i = 1; i < b.enemyUnits.length; i++) {
            b.enemyUnits[i].hp = 0;
            b.checkUnitDeath(b.enemyUnits[i]);
        }
        Unit e = b.enemyUnits[0];
        e.dead = false;
        e.visible = true;
        // Layer 1 follows the units: the old tile is set to 15 and the new one to 0, enemy 0's
        // index, so the map agrees with its new tileX.
        b.setTileLayer(e.tileX, e.tileY, 1, 15);
        e.tileX = hero.tileX + 1;
        e.tileY = hero.tileY;
        b.setTileLayer(e.tileX, e.tileY, 1, 0);
        e.hp = 1;
        // Clearing blocked lets hero 0 attack even if he has already acted in the test.
        hero.blocked = false;
        hero.selectedAction = 4;
        Game.cursorTo(hero.tileX, hero.tileY);
        Game.press(Game.FIRE);
        Game.menu(1);
        Game.cursorTo(e.tileX, e.tileY);
        Game.press(Game.FIRE);
        Game.settle();
    }

    @Test
    public void enoughExperienceShowsTheLevelUpPagesWithNewSkillsAndFivePoints() {
        BattleScreen b = Game.newGame();
        Unit hero = b.playerUnits[0];
        // 600 experience plus the kill's award reaches level 2, which brings five points and the
        // Concentration skill.
        hero.experience = 600;
        strikeTheLastEnemy(b);
        Game.until(() -> BattleScreen.levelUpShown, 100);
        assertEquals(2, hero.level);
        assertEquals(5, hero.savedPoints);
        assertSame(hero.messages, BattleScreen.levelUpLines[0]);
        assertEquals("       level 2", hero.messages[2]);
        assertEquals("New Skills:", hero.messages[5]);
        assertEquals("- Concentration 1", hero.messages[7]);
        assertEquals("Next level: 1750xp", hero.messages[11]);
        assertEquals("Concentration 1", hero.actionNames[3]);
        Game.press(Game.FIRE);
        assertFalse(BattleScreen.levelUpShown);
    }

    @Test
    public void allHeroesDownReturnsToTheMainMenu() {
        BattleScreen b = Game.newGame();
        // With 1 HP and his turn done, ending the turn lets the enemy phase finish him, and the
        // defeat returns to the main menu.
        b.playerUnits[0].hp = 1;
        b.playerUnits[0].turnDone = true;
        Game.press(Game.GAME_C);
        Game.menu(0);
        Game.press(Game.UP, Game.FIRE);
        Game.until(() -> GameView.screen instanceof MainMenu, 3000);
        assertNull(BattleScreen.instance);
    }

    @Test
    public void theLastLevelsEndingReturnsToTheMainMenu() {
        BattleScreen b = Game.level(13);
        assertEquals(4, b.playerUnits.length);
        strikeTheLastEnemy(b);
        assertTrue(b.victory);
        // The ending's script is stepped as playScript does: FIRE on dialogues, level-up pages and
        // command 108, and a plain frame otherwise.
        for (int i = 0; i < 2000 && !(GameView.screen instanceof MainMenu); i++) {
            if (BattleScreen.instance != null && (b.dialogOpen || BattleScreen.levelUpShown
                    || GameData.eventScripts[13][GameData.counters[1]] == 108)) {
                Game.press(Game.FIRE);
            } else {
                Game.frame(50);
            }
        }
        assertTrue(GameView.screen instanceof MainMenu);
        assertNull(BattleScreen.instance);
    }

    @Test
    public void levelFourBringsItsHiddenEnemiesBack() {
        BattleScreen b = Game.level(4);
        assertEquals(3, b.playerUnits.length);
        // the dwarf (enemy 0) walks off; the others come back
        assertFalse(b.enemyUnits[0].visible);
        for (int i = 1; i < b.enemyUnits.length; i++) {
            assertTrue(b.enemyUnits[i].visible && !b.enemyUnits[i].dead);
        }
    }

    @Test
    public void newGameResetsTheHeroesAndSavesTheFreshBattleToAutoAndContinue() {
        // heroStates[0][4] is changed first, to show that newGame puts back the base value.
        GameData.heroStates[0][4] = 9;
        BattleScreen b = Game.newGame();
        assertEquals(GameData.heroBaseStats[0][4], b.playerUnits[0].baseAttack);
        assertEquals(0, b.level);
        assertFalse(SaveSlots.isSlotEmpty(0));
        assertFalse(SaveSlots.isSlotEmpty(3));
        // Level is set to 7 so that loading slot 3 visibly restores level 0, the script counter
        // and the base stats.
        GameView.level = 7;
        SaveSlots.loadSlot(3);
        assertEquals(0, GameView.level);
        assertEquals(0, GameData.counters[1]);
        assertEquals(GameData.heroBaseStats[0][4], GameData.heroStates[0][4]);
        // savedEffects is static, so it is emptied before the next test.
        GameView.savedEffects.removeAllElements();
    }

    @Test
    public void lastEnemyDownLoadsTheNextLevelWithTheHeroesCarriedOver() {
        BattleScreen b = Game.newGame();
        Unit hero = b.playerUnits[0];
        strikeTheLastEnemy(b);
        assertTrue(b.victory);
        // The kill brings 250 experience, and the level 1 battle keeps it on hero 0 together with
        // his level and vitality.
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
