/*
 * Saves a battle, then resumes it both through the main menu's Load box and through the battle
 * menu's Load. Each time an empty slot is picked first, which leaves the screen as it was.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class LoadTest {
    @Before
    public void fresh() {
        Game.wipeSaves();
    }

    @Test
    public void loadBoxListsTheSlotsAndResumesOnlyAFilledOne() {
        BattleScreen b = Game.newGame();
        b.playerUnits[0].tileX = 3;
        // in-battle Save to slot B
        Game.press(Game.GAME_C);
        Game.menu(1);
        // The save list runs AUTO, SAVE A, SAVE B, so two DOWNs reach B.
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);

        Game.boot();
        MainMenu m = GameView.menuScreen;
        Game.openMenu();
        Game.choose(2);
        assertTrue(m.loadMenuOpen);
        // AUTO (from the new game) and SAVE B hold a battle, SAVE A does not
        assertArrayEquals(new boolean[] {false, true, false}, m.slotEmpty);
        Game.press(Game.DOWN, Game.FIRE);
        assertTrue(m.loadMenuOpen);
        assertSame(m, GameView.screen);
        // GAME_A closes the load box without loading anything.
        Game.press(Game.GAME_A);
        assertFalse(m.loadMenuOpen);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN, Game.FIRE);
        Game.until(() -> Game.battle() != b && GameView.screen == Game.battle(), 400);
        assertEquals(3, Game.battle().playerUnits[0].tileX);
    }

    @Test
    public void inBattleLoadResumesAFilledSlot() {
        BattleScreen b = Game.newGame();
        b.playerUnits[0].tileX = 5;
        Game.press(Game.GAME_C);
        Game.menu(1);
        Game.press(Game.DOWN, Game.FIRE);
        b.playerUnits[0].tileX = 7;
        Game.press(Game.GAME_C);
        Game.menu(2);
        // The battle menu's Load reuses the save box, so saveMenuOpen marks it as open.
        assertTrue(b.saveMenuOpen);
        // SAVE B is empty: nothing happens
        Game.press(Game.DOWN, Game.FIRE);
        assertSame(b, Game.battle());
        // SAVE A holds tileX 5, saved before the change to 7, so the resumed hero stands at 5.
        Game.press(Game.UP, Game.FIRE);
        Game.until(() -> Game.battle() != b && GameView.screen == Game.battle(), 400);
        assertEquals(5, Game.battle().playerUnits[0].tileX);
    }
}
