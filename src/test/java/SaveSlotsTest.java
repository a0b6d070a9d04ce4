/*
 * Runs save and load against a battle from a fresh new game, built once and shared through the
 * static b. The record test tags effects on one hero and one enemy, sets three counters, snapshots
 * heroes and enemies, and saves slot 2. It then reads the stored record int by int with a
 * DataInputStream to pin its layout, and loads it back over changed state. The music test
 * round-trips the flag through slot 4 in both directions.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class SaveSlotsTest {
    static BattleScreen b;

    @BeforeClass
    public static void battle() {
        // Wiping first lets the record test expect slot 2 to start empty.
        Game.wipeSaves();
        b = Game.newGame();
    }

    @Test
    public void recordHoldsTaggedUnitsWithEffectsAZeroForTheOthersAndClosesWithThree() throws IOException {
        assertTrue(SaveSlots.isSlotEmpty(2));
        b.playerUnits[0].effects[1] = new int[] {22, 30, 2, 0};
        b.enemyUnits[2].effects[0] = new int[] {7, 5, 3, 0};
        GameData.counters[0] = 2;
        GameData.counters[1] = 25;
        GameData.counters[2] = 26;
        GameView.saveHeroStates(true);
        GameView.saveEnemyStates();
        SaveSlots.saveSlot(2, true);
        assertFalse(SaveSlots.isSlotEmpty(2));

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                RecordStore.openRecordStore("/slot2", false).getRecord(1)));
        assertEquals(0, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(4, in.readInt());
        // 576 bytes, that is 144 ints, come before the effect data and go unchecked.
        in.skipBytes(4 * (4 * 20 + 4 * 16));
        assertEquals(101, in.readInt());
        assertEquals(0, in.readInt());
        // Skips the four zero ints of the hero's empty effects[0], so the 22 read next is the
        // first value of effects[1].
        in.skipBytes(4 * 4);
        assertEquals(22, in.readInt());
        // After its tag and index the hero block holds 24 ints: 4 skipped, 1 read and these 19.
        in.skipBytes(4 * (24 - 5));
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        // Enemy 2 appears as tag 102 and its index, then 16 ints: the 7 of its effects[0] and 15
        // skipped.
        assertEquals(102, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(7, in.readInt());
        in.skipBytes(4 * 15);
        assertEquals(0, in.readInt());
        // The record ends with 3, the counters 2, 25 and 26 set above, and 1.
        assertEquals(3, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(25, in.readInt());
        assertEquals(26, in.readInt());
        assertEquals(1, in.readInt());

        // Changing counters[1] and level before loading shows that the load restores them.
        GameData.counters[1] = 0;
        GameView.level = 5;
        SaveSlots.loadSlot(2);
        assertEquals(0, GameView.level);
        assertEquals(25, GameData.counters[1]);
        assertTrue(GameData.active);
        // There are 44 entries: each tagged block with its tag and index, 2+24 for the hero and
        // 2+16 for the enemy. The zeros read between blocks are not kept, so index 26 starts the
        // enemy block.
        assertEquals(2 + 24 + 2 + 16, GameView.savedEffects.size());
        assertEquals(Integer.valueOf(101), GameView.savedEffects.elementAt(0));
        assertEquals(Integer.valueOf(22), GameView.savedEffects.elementAt(2 + 4));
        assertEquals(Integer.valueOf(102), GameView.savedEffects.elementAt(26));
        assertEquals(Integer.valueOf(2), GameView.savedEffects.elementAt(27));
        assertEquals(b.enemyUnits[1].maxHp - b.enemyUnits[1].hp, GameData.enemyStates[1][11]);
        assertEquals(0, GameData.enemyStates[4][6]);
        // savedEffects is static, so it is emptied to keep it out of other tests.
        GameView.savedEffects.removeAllElements();
    }

    @Test
    public void musicFlagIsItsOwnRecordInSlotFour() {
        // The flag is saved false, then true, and each time loaded over the opposite value, so a
        // fixed default could not pass.
        GameData.musicEnabled = false;
        SaveSlots.saveSlot(4, false);
        GameData.musicEnabled = true;
        SaveSlots.loadSlot(4);
        assertFalse(GameData.musicEnabled);
        GameData.musicEnabled = true;
        SaveSlots.saveSlot(4, false);
        GameData.musicEnabled = false;
        SaveSlots.loadSlot(4);
        assertTrue(GameData.musicEnabled);
    }
}
