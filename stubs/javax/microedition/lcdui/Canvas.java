/*
 * Stand-in for a phone's MIDP 2.0 runtime (see README): only the members the game calls.
 * The screen size is the system property phone.screen, such as 240x320 (176x208 by default).
 */
package javax.microedition.lcdui;

public abstract class Canvas extends Displayable {
    public static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;
    public static final int GAME_A = 9, GAME_B = 10, GAME_C = 11, GAME_D = 12;
    public static final int KEY_NUM5 = 53;

    private static final int[] size = parseSize(System.getProperty("phone.screen", "176x208"));

    private static int[] parseSize(String s) {
        int x = s.indexOf('x');
        return new int[] {Integer.parseInt(s.substring(0, x).trim()), Integer.parseInt(s.substring(x + 1).trim())};
    }

    public int getWidth() {
        return size[0];
    }

    public int getHeight() {
        return size[1];
    }

    /**
     * Ignored here, so the size never changes; in MIDP full-screen mode can enlarge the canvas.
     */
    public void setFullScreenMode(boolean mode) {
    }

    /**
     * Keys 2/4/6/8 and the arrows (-1 up, -2 down, -3 left, -4 right) move, 5 and -5 (Enter) are
     * FIRE, 1 GAME_A, 3 GAME_B, * GAME_C, # GAME_D.
     */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case '2': case -1: return UP;
            case '8': case -2: return DOWN;
            case '4': case -3: return LEFT;
            case '6': case -4: return RIGHT;
            case '5': case -5: return FIRE;
            case '1': return GAME_A;
            case '3': return GAME_B;
            case '*': return GAME_C;
            case '#': return GAME_D;
            default: return 0;
        }
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }
}
