/*
 * Starts the game as a MIDlet: the constructor creates the GameView, and the first startApp
 * records the static instance, shows the view and starts it, while a startApp after a pause only
 * clears the paused flag. The splash screen is a static instance shared with the menu.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class eMIDlet extends MIDlet {
    public static eMIDlet instance;
    public GameView gameDisplay;
    public static SplashScreen splash = new SplashScreen();
    public boolean paused;

    public eMIDlet() {
        paused = false;
        gameDisplay = new GameView();
    }

    public void startApp() {
        instance = this;
        if (paused) {
            paused = false;
        } else {
            Display.getDisplay(this).setCurrent(gameDisplay);
            gameDisplay.start();
        }
    }

    public void pauseApp() {
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Clears instance after notifyDestroyed; MainMenu.update tests instance before starting music.
     */
    public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	    instance = null;
    }
}
