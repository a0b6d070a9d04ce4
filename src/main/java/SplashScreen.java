/*
 * Draws the loading and saving screen: a black background, a link line at the top, a grey bar at
 * mid-height that widens on every paint, and "Loading" or "Saving" depending on saving. update and
 * onKey do nothing, so the bar only advances when something calls paint.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Renderable {
    public boolean saving;
    public int progress;

    public SplashScreen() {
        saving = false;

        GameData.smallFont.measure("www.examplestudio.example", false);
        GameData.smallFont.measure("Carregando", false);
        GameData.smallFont.measure("Salvando", false);

        progress = 0;
    }

    public final void update(long dt) {
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        g.setColor(0,0,0);
        g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);

        int y = GameView.screenHeight/2;
        g.setColor(85, 85, 85);
        // The bar is 20 pixels tall and grows by screenWidth/20 per paint; for example, at 128
        // wide that is 6 pixels, reaching 120 after 20 paints, and the screen clip bounds it after
        // that.
        g.fillRect(0, y, progress * (GameView.screenWidth / 20), 20);
        
        g.setColor(255, 255, 255);

        g.drawString("www.examplestudio.example",GameView.screenWidth/2,0,Graphics.TOP|Graphics.HCENTER);

        if (!saving) {
            g.drawString("Loading",GameView.screenWidth/2,y + 4,Graphics.TOP|Graphics.HCENTER);
        } else {
            g.drawString("Saving",GameView.screenWidth/2,y + 4,Graphics.TOP|Graphics.HCENTER);
        }

        progress++;

        System.gc();
    }

    public final void onKey(int key) {
    }
}
