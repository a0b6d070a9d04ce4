/*
 * Drives the main menu from a fresh boot: the title and the menu that slides in after it, the
 * seven Help pages, the three About pages, and the music toggle that outlasts a reboot. It also
 * covers MusicPlayer with a missing tune and with a stub player, and Exit.
 */
import java.awt.image.BufferedImage;

import javax.microedition.media.Control;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class MainMenuTest {
    @Before
    public void fresh() {
        Game.wipeSaves();
        Game.boot();
    }

    static int pixel(int x, int y) {
        return Game.view.getFrame().getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    public void titleThenPressFiveThenTheMenuSlidesInAndItsBarStopsAtBothEnds() {
        MainMenu m = GameView.menuScreen;
        Game.frames(10);
        assertTrue(m.titleVisible);
        // The title is white at 2,2; once it ends, the menu's background colour shows there.
        assertEquals(0xFFFFFF, pixel(2, 2));
        Game.until(() -> !m.titleVisible, 200);
        Game.frames(1);
        assertEquals(0x582830, pixel(2, 2));
        Game.press(Game.FIRE);
        assertTrue(m.menuOpen);
        assertTrue(m.scrolling);
        Game.until(() -> !m.scrolling, 100);
        // UP on the first entry stays at 0, and nine DOWNs stop at the last entry, 6, with the
        // panel's own selection kept in step.
        Game.press(Game.UP);
        assertEquals(0, m.selectedItem);
        for (int i = 0; i < 9; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(6, m.selectedItem);
        assertEquals(6, ((MenuPanel) m.items.lastElement()).selected);
    }

    @Test
    public void helpHasSevenPagesAndClosesBackOnHelp() {
        MainMenu m = GameView.menuScreen;
        Game.openMenu();
        Game.choose(3);
        assertTrue(m.helpOpen);
        MenuPanel page = (MenuPanel) m.items.lastElement();
        assertSame(m.helpPages[1], page.items);
        for (int i = 2; i <= 7; i++) {
            // pressAside sends FIRE from another thread and keeps frames running until the key
            // call returns. Each press shows the next of helpPages 1 to 7.
            Game.pressAside(Game.FIRE);
            assertSame(m.helpPages[i], page.items);
        }
        // FIRE on the last page closes Help, leaving only the main panel with Help still selected.
        Game.pressAside(Game.FIRE);
        Game.frames(2);
        assertFalse(m.helpOpen);
        assertEquals(1, m.items.size());
        assertEquals(3, m.selectedItem);
        assertEquals(3, ((MenuPanel) m.items.lastElement()).selected);
    }

    @Test
    public void aboutHasThreePagesAndGameCClosesItAtAnyPage() {
        MainMenu m = GameView.menuScreen;
        Game.openMenu();
        Game.choose(5);
        assertTrue(m.creditsOpen);
        Game.pressAside(Game.FIRE);
        Game.pressAside(Game.FIRE);
        assertSame(m.creditsPages[3], ((MenuPanel) m.items.lastElement()).items);
        Game.pressAside(Game.FIRE);
        Game.frames(2);
        assertFalse(m.creditsOpen);
        assertEquals(5, m.selectedItem);
        Game.press(Game.FIRE);
        assertTrue(m.creditsOpen);
        Game.pressAside(Game.FIRE);
        // GAME_C closes About from its second page as well.
        Game.press(Game.GAME_C);
        Game.frames(2);
        assertFalse(m.creditsOpen);
        assertEquals(1, m.items.size());
    }

    @Test
    public void musicTogglesIsKeptAndPlaysInTheMenus() {
        MainMenu m = GameView.menuScreen;
        Game.openMenu();
        assertTrue(GameData.musicEnabled);
        Game.frames(1);
        assertNotNull(MusicPlayer.player);
        Game.choose(4);
        assertFalse(GameData.musicEnabled);
        Game.frames(1);
        assertNull(MusicPlayer.player);
        // A new boot reads the saved setting, so music stays off and no player starts.
        Game.boot();
        Game.frames(1);
        assertFalse(GameData.musicEnabled);
        assertNull(MusicPlayer.player);
        Game.openMenu();
        Game.choose(4);
        assertTrue(GameData.musicEnabled);
        Game.frames(1);
        assertNotNull(MusicPlayer.player);

        // A missing resource leaves no player rather than raising an error.
        MusicPlayer.play("/none.mid");
        assertNull(MusicPlayer.player);
        // A stub Player with empty methods lets MusicPlayer's run be driven with no audio;
        // getControl returns null.
        MusicPlayer.player = new Player() {
            public void setLoopCount(int count) {
            }

            public void start() {
            }

            public void stop() {
            }

            public void close() {
            }

            public Control getControl(String type) {
                return null;
            }
        };
        new MusicPlayer().run();
    }

    @Test
    public void exitEndsTheProgram() {
        boolean[] ended = new boolean[1];
        // onDestroyed is replaced by a flag so the test can see Exit reach it.
        Game.midlet.onDestroyed = () -> ended[0] = true;
        Game.openMenu();
        Game.choose(6);
        assertTrue(ended[0]);
        assertNull(eMIDlet.instance);
    }
}
