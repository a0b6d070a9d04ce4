/*
 * Starts the game through PhoneLauncher, which runs its own loop thread, and checks the painted
 * main menu frame. It then checks that pause followed by start keeps the same thread and screen,
 * and that key 5 opens the menu.
 */
import java.awt.image.BufferedImage;

import org.junit.Test;

import static org.junit.Assert.*;

public class LauncherTest {
    /**
     * The launcher's loop runs in real time, so the wait sleeps 50 ms up to 200 times instead of
     * stepping frames.
     */
    static void waitFor(Game.Condition c) throws InterruptedException {
        for (int i = 0; i < 200 && !c.holds(); i++) {
            Thread.sleep(50);
        }
        assertTrue(c.holds());
    }

    @Test
    public void startsTheMidletWhoseLoopPaintsTheMainMenuAndPauseKeepsIt() throws Exception {
        Game.wipeSaves();
        PhoneLauncher.main(new String[] {"eMIDlet"});
        eMIDlet midlet = eMIDlet.instance;
        assertNotNull(midlet);
        GameView view = midlet.gameDisplay;
        waitFor(() -> GameView.screen == GameView.menuScreen && !GameView.menuScreen.titleVisible);
        Thread.sleep(200);
        BufferedImage frame = view.getFrame();
        assertEquals(176, frame.getWidth());
        assertEquals(208, frame.getHeight());
        assertEquals(0x582830, frame.getRGB(2, 2) & 0xFFFFFF);
        int white = 0;
        // More than 20 white pixels in rows 120 to 189 show that the prompt text was drawn.
        for (int x = 0; x < 176; x++) for (int y = 120; y < 190; y++) {
            white += (frame.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        assertTrue("Press 5 to continue", white > 20);

        Thread loop = view.thread;
        MainMenu menu = GameView.menuScreen;
        midlet.pauseApp();
        midlet.startApp();
        assertSame(loop, view.thread);
        assertSame(menu, GameView.screen);
        view.keyPressed('5');
        waitFor(() -> menu.menuOpen && !menu.scrolling);
    }
}
