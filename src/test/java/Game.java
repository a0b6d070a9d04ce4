import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Drives the game as the phone does: eMIDlet builds GameView, keys go through
 * GameView.keyPressed with the launcher's key codes, and each frame is one pass of GameView.run's
 * loop with a fixed frame time.
 */
final class Game {
    /**
     * The characters of the phone keypad, sent to keyPressed as key codes the way the launcher
     * sends them.
     */
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', GAME_A = '1', GAME_C = '*';

    static eMIDlet midlet;
    static GameView view;

    private Game() {
    }

    /** Empties the record stores; the next boot is a first run. */
    static void wipeSaves() {
        // rms.dir must name the record store directory. listFiles gives null when it is missing,
        // which the loop guard allows for.
        File[] files = new File(System.getProperty("rms.dir")).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    /** Builds the MIDlet as the phone does; frames then run the game loop's body. */
    static void boot() {
        midlet = new eMIDlet();
        // Set by hand so that code reading eMIDlet.instance sees this MIDlet.
        eMIDlet.instance = midlet;
        view = midlet.gameDisplay;
    }

    static void frame(long dt) {
        // While loading, the splash screen is painted instead of the current screen.
        if (GameView.loading) {
            GameView.screen = eMIDlet.splash;
        }
        try {
            if (GameView.screen != null && !GameView.loading) {
                GameView.screen.update(dt);
                GameView.screen.paint(view.graphics);
            } else {
                eMIDlet.splash.paint(view.graphics);
            }
            view.flushGraphics();
        } catch (NullPointerException e) {
        }
        assertFalse("battle error " + (BattleScreen.instance == null ? "" : BattleScreen.instance.errorClass),
                BattleScreen.instance != null && BattleScreen.instance.errorOccurred);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Every frame counts as 50 ms of game time, so 20 frames make one second.
            frame(50);
        }
    }

    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            // One frame after each key, so the screen reacts before the next key arrives.
            view.keyPressed(keys[i]);
            frame(50);
        }
    }

    /** Sends a key from another thread, as the phone's key thread does, while frames go on. */
    static void pressAside(final int key) {
        // The key runs on its own thread while frames keep going. If it is not handled within 200
        // frames, the test fails.
        Thread keys = new Thread(() -> view.keyPressed(key));
        keys.start();
        for (int i = 0; i < 200 && keys.isAlive(); i++) {
            frame(50);
        }
        assertFalse("the key was not handled", keys.isAlive());
        // One more frame so the screen shows what the key did.
        frame(50);
    }

    interface Condition {
        boolean holds();
    }

    static void until(Condition c, int maxFrames) {
        for (int i = 0; i < maxFrames && !c.holds(); i++) {
            frame(50);
        }
        // The condition is checked once more, so hitting the frame cap fails with the cap in the
        // message.
        assertTrue("condition not reached in " + maxFrames + " frames", c.holds());
    }

    /** From a fresh boot: past the title, opens the main menu. */
    static void openMenu() {
        // FIRE only opens the menu once the title is gone.
        until(() -> !GameView.menuScreen.titleVisible, 200);
        press(FIRE);
        until(() -> !GameView.menuScreen.scrolling, 100);
    }

    /** Picks main menu entry n (0 New game ... 6 Exit) with the arrows and FIRE. */
    static void choose(int n) {
        // Each press moves the bar one entry, and the bar stops at both ends, so n must lie in
        // 0..6.
        while (GameView.menuScreen.selectedItem > n) {
            press(UP);
        }
        while (GameView.menuScreen.selectedItem < n) {
            press(DOWN);
        }
        press(FIRE);
    }

    static BattleScreen battle() {
        return BattleScreen.instance;
    }

    /** Runs the level's script, pressing FIRE on every panel and dialogue, until the heroes may act. */
    static void playScript() {
        for (int i = 0; i < 3000; i++) {
            BattleScreen b = battle();
            // Hands over only when the battle is shown, no script runs, it is the player phase,
            // and no turn change, animation or level-up page is pending.
            if (GameView.screen == b && b != null && !b.scripted && b.playerPhase && !b.turnChanging
                    && !b.animating && !BattleScreen.levelUpShown) {
                return;
            }
            // FIRE goes only to a dialogue, a level-up page or script command 108. Other states
            // just run frames.
            if (b != null && GameView.screen == b && (b.dialogOpen || BattleScreen.levelUpShown
                    || (b.scripted && GameData.eventScripts[b.level][GameData.counters[1]] == 108))) {
                press(FIRE);
            } else {
                frame(50);
            }
        }
        throw new AssertionError("the script did not hand over to the player");
    }

    /** Moves the battle cursor with the arrow keys. */
    static void cursorTo(int x, int y) {
        BattleScreen b = battle();
        for (int i = 0; i < 60 && (b.cursorX != x || b.cursorY != y); i++) {
            // Moves along x first, then y, capped at 60 presses.
            press(b.cursorX < x ? RIGHT : b.cursorX > x ? LEFT : b.cursorY < y ? DOWN : UP);
        }
        assertTrue("cursor stuck", b.cursorX == x && b.cursorY == y);
    }

    /** Walks the hero to a tile through his menu's Move. */
    static void walk(Unit hero, int x, int y) {
        cursorTo(hero.tileX, hero.tileY);
        press(FIRE);
        menu(0);
        cursorTo(x, y);
        press(FIRE);
        until(() -> !hero.moving, 200);
    }

    /** Picks entry n of the open battle menu with the arrows and FIRE. */
    static void menu(int n) {
        BattleScreen b = battle();
        while (b.mainMenu.selected > n) press(UP);
        while (b.mainMenu.selected < n) press(DOWN);
        press(FIRE);
    }

    /** New game from a fresh boot, through level 0's opening, to the heroes' first turn. */
    static BattleScreen newGame() {
        boot();
        openMenu();
        choose(0);
        until(() -> GameView.screen == battle() && battle() != null, 400);
        playScript();
        return battle();
    }

    /** A battle of level n as a victory loads it, through its opening, to the heroes' first turn. */
    static BattleScreen level(int n) {
        boot();
        // Heroes restart from their base stats, because loadLevel carries heroStates over.
        for (int i = 0; i < GameData.heroStates.length; i++) {
            // Cloned so that play never writes into heroBaseStats.
            GameData.heroStates[i] = GameData.heroBaseStats[i].clone();
        }
        GameView.level = n;
        GameView.loadLevel(n, true);
        until(() -> GameView.screen == battle() && battle() != null, 400);
        playScript();
        return battle();
    }

    /** Waits for the current action, its popup and its floating numbers to end. */
    static void settle() {
        // No battle counts as settled, for example once a fight has ended the battle.
        until(() -> { BattleScreen b = battle(); return b == null || (!b.animating && !b.combatBanner
                && !b.effectPending && (b.attacker == null || !b.attacker.attacking && !b.attacker.casting && !b.attacker.defending)
                && (b.defender == null || !b.defender.attacking && !b.defender.casting && !b.defender.defending)); }, 600);
    }
}
