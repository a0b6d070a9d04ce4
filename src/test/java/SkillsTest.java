/*
 * Feeds action rows from GameData into BattleScreen.startCombat and checks the hp, energy, effect
 * slots and stats that result. Before each test, units() restores the paladin, mage, knight,
 * priest and first enemy to full hp and energy, clears their four bonuses and empties every effect
 * slot. The other enemies, tile positions and deaths are not reset. act is the usual entry: it
 * installs the action as the source's currentStats, then starts combat.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The actions that startCombat applies, on level 5's party of four. */
public class SkillsTest {
    /**
     * Built once for the class, so whatever units() does not reset carries over from test to test.
     */
    static BattleScreen b;
    Unit paladin, mage, knight, priest, enemy;

    @BeforeClass
    public static void battle() {
        Game.wipeSaves();
        b = Game.level(5);
    }

    @Before
    public void units() {
        paladin = b.playerUnits[0];
        mage = b.playerUnits[1];
        knight = b.playerUnits[2];
        priest = b.playerUnits[3];
        enemy = b.enemyUnits[0];
        for (Unit u : new Unit[] {paladin, mage, knight, priest, enemy}) {
            u.hp = u.maxHp;
            u.energy = u.maxEnergy;
            u.spellBonus = u.shieldEffect = u.hasteEffect = u.damageReduction = 0;
            // Each effect slot becomes a fresh array of four zeros, so no slot is shared with
            // GameData or with another unit.
            for (int i = 0; i < u.effects.length; i++) {
                u.effects[i] = new int[4];
            }
        }
    }

    static void act(Unit source, int[] action, Unit target) {
        // Cloning means that whatever startCombat does to currentStats cannot reach the shared
        // GameData row.
        source.currentStats = action.clone();
        b.startCombat(source, target, 0);
    }

    @Test
    public void damageStacksShieldHealPendingHasteAndDefenseBar() {
        act(paladin, GameData.divineLight[0], enemy);
        assertEquals(enemy.maxHp - 35, enemy.hp);
        assertEquals(paladin.maxEnergy - 20, paladin.energy);
        assertTrue(paladin.blocked);
        enemy.hp = enemy.maxHp;
        paladin.shieldEffect = 20;
        enemy.damageReduction = 10;
        enemy.hasteEffect = 50;
        paladin.spellBonus = 7;
        act(paladin, GameData.divineLight[0], enemy);
        // With the four modifiers above in place, the expected damageTaken is 35 − 7 − 3 + 17 + 7
        // = 49, and hp drops by the same 49.
        assertEquals(35 - 7 - 3 + 17 + 7, enemy.damageTaken);
        assertEquals(enemy.maxHp - 49, enemy.hp);
    }

    @Test
    public void weaponHitsRollInTheirRangeAndNeverLeaveHpNegative() {
        int[] weapon = {99, 0, 0, 1, 0, 0};
        // Thirty hits of the weapon row must each fall between the enemy's minDamage, inclusive,
        // and maxDamage, exclusive.
        for (int i = 0; i < 30; i++) {
            enemy.hp = enemy.maxHp;
            act(enemy, weapon, knight);
            int damage = knight.maxHp - knight.hp;
            assertTrue(damage >= enemy.minDamage && damage < enemy.maxDamage);
            knight.hp = knight.maxHp;
        }
        // At 3 hp a hit must leave exactly 0, not a negative value.
        knight.hp = 3;
        act(enemy, weapon, knight);
        assertEquals(0, knight.hp);
        knight.hp = 80;
        // Without cloning, and with 1 instead of 0 as the last argument, the same weapon leaves 8
        // of 80 hp.
        enemy.currentStats = weapon;
        b.startCombat(enemy, knight, 1);
        assertEquals(8, knight.hp);
    }

    @Test
    public void supportActionsHealShieldHasteAndBuff() {
        // From 10 hp, heal[0] reaches 110, so it adds 100; from 5 below maxHp it stops at maxHp.
        knight.hp = 10;
        act(priest, GameData.heal[0], knight);
        assertEquals(110, knight.hp);
        knight.hp = knight.maxHp - 5;
        act(priest, GameData.heal[0], knight);
        assertEquals(knight.maxHp, knight.hp);

        // holyProtection[0] puts effect 2 in slot 0 with a reduction of 12; the next row then
        // leaves 14.
        act(priest, GameData.holyProtection[0], knight);
        assertEquals(2, knight.effects[0][0]);
        assertEquals(12, knight.damageReduction);
        act(priest, GameData.holyProtection[1], knight);
        assertEquals(14, knight.damageReduction);

        act(knight, GameData.daze[0], enemy);
        assertEquals(21, enemy.effects[0][0]);
        assertEquals(15, enemy.shieldEffect);
        // A second daze does not take slot 1, which stays empty.
        act(knight, GameData.daze[0], enemy);
        assertEquals(0, enemy.effects[1][0]);
        act(knight, GameData.battleCry[0], paladin);
        assertEquals(22, paladin.effects[0][0]);
        assertEquals(12, paladin.hasteEffect);

        int attack = mage.attack;
        // Each buff adds 5 to its stat and takes the next free slot: 31 in slot 0, then 32 in slot
        // 1.
        act(paladin, GameData.divineStrength[0], mage);
        assertEquals(attack + 5, mage.attack);
        assertEquals(31, mage.effects[0][0]);
        int intelligence = mage.intelligence;
        act(paladin, GameData.concentration[0], mage);
        assertEquals(intelligence + 5, mage.intelligence);
        assertEquals(32, mage.effects[1][0]);
    }

    @Test
    public void manaActionsTradeHpForManaAndGiveManaOverTime() {
        // The mage targets itself, loses a tenth of maxHp and gains a tenth of maxEnergy from 0;
        // with maxHp 150 it ends at 135 hp.
        mage.energy = 0;
        mage.currentStats = GameData.sacrifice[0].clone();
        b.startCombat(mage, mage, 0);
        assertEquals(mage.maxHp - mage.maxHp / 10, mage.hp);
        assertEquals(mage.maxEnergy / 10, mage.energy);

        knight.energy = 0;
        // Restoration gives the knight a tenth of its maxEnergy at once and puts effect 4 in slot
        // 0 with 3 in its third field. It costs the paladin 27 energy.
        act(paladin, GameData.restoration[0], knight);
        assertEquals(knight.maxEnergy / 10, knight.energy);
        assertEquals(4, knight.effects[0][0]);
        assertEquals(3, knight.effects[0][2]);
        assertEquals(paladin.maxEnergy - 27, paladin.energy);
    }

    @Test
    public void areaDamageBleedDazeAndTaunt() {
        Unit near = b.enemyUnits[1];
        // Places the mage one tile left of enemy 1, so the explosion cast on the mage's own tile
        // hits that enemy for 70 to 79.
        mage.tileX = near.tileX - 1;
        mage.tileY = near.tileY;
        near.hp = near.maxHp;
        act(mage, GameData.explosion[0], mage);
        int hit = near.maxHp - near.hp;
        assertTrue(hit >= 70 && hit < 80);
        // Enemies beyond Manhattan distance 3 of the mage must be untouched or already dead.
        for (int i = 0; i < b.enemyUnits.length; i++) {
            Unit e = b.enemyUnits[i];
            if (BattleScreen.abs(e.tileX - mage.tileX) + BattleScreen.abs(e.tileY - mage.tileY) > 3) {
                assertTrue(e.hp == e.maxHp || e.dead);
            }
        }

        act(knight, GameData.dilacerate[0], enemy);
        assertEquals(7, enemy.effects[0][0]);
        int damage = enemy.maxHp - enemy.hp;
        int bleed = enemy.effects[0][1];
        // The hp loss includes the stored bleed, which is 21 percent of the direct hit: a hit of
        // 100 stores 21 and costs 121 hp.
        assertEquals((damage - bleed) * 21 / 100, bleed);
        assertEquals(3, enemy.effects[0][2]);

        enemy.hp = enemy.maxHp;
        // Freeze deals 30 and sets effectToggle. With slot 0 held by the bleed, it puts effect 10
        // in slot 1.
        act(mage, GameData.freeze[0], enemy);
        assertEquals(enemy.maxHp - 30, enemy.hp);
        assertTrue(enemy.effectToggle);
        assertEquals(10, enemy.effects[1][0]);
        assertEquals(2, enemy.effects[1][2]);

        act(knight, GameData.taunt[0], enemy);
        assertTrue(enemy.taunting);
        assertEquals(2, enemy.tauntTimer);
    }

    @Test
    public void reviveBringsAFallenHeroBackWithHalfHisHp() {
        knight.hp = 0;
        // checkUnitDeath marks the knight dead and changes the tile layer at its position to 5.
        // Revive restores half of maxHp and sets that layer back to 2.
        b.checkUnitDeath(knight);
        assertTrue(knight.dead);
        assertEquals(5, b.getTileLayer(knight.tileX, knight.tileY, 0));
        act(priest, GameData.revive[0], knight);
        assertFalse(knight.dead);
        assertEquals(knight.maxHp / 2, knight.hp);
        assertEquals(2, b.getTileLayer(knight.tileX, knight.tileY, 0));
    }
}
