/*
 * The host's part of the stand-in for a phone's MIDP 2.0 runtime (see README): builds the MIDlet
 * named on the command line, starts it, shows its current canvas in a window of the phone's
 * screen size (system property phone.screen) and turns key presses into MIDP key codes.
 * Headless (java.awt.headless=true) it opens no window.
 */
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

public final class PhoneLauncher {
    private PhoneLauncher() {
    }

    public static void main(String[] args) throws Exception {
        final MIDlet midlet = start(args.length > 0 ? args[0] : "eMIDlet");
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        final Canvas canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        final JFrame window = new JFrame("MIDlet");
        final JPanel screen = new JPanel() {
            protected void paintComponent(java.awt.Graphics g) {
                Object current = Display.getDisplay(midlet).getCurrent();
                if (current instanceof GameCanvas) {
                    g.drawImage(((GameCanvas) current).getFrame(), 0, 0, null);
                }
            }
        };
        screen.setPreferredSize(new Dimension(canvas.getWidth(), canvas.getHeight()));
        screen.setFocusable(true);
        screen.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int code = keyCode(e);
                Object current = Display.getDisplay(midlet).getCurrent();
                if (code != 0 && current instanceof Canvas) {
                    ((Canvas) current).keyPressed(code);
                }
            }

            public void keyReleased(KeyEvent e) {
                int code = keyCode(e);
                Object current = Display.getDisplay(midlet).getCurrent();
                if (code != 0 && current instanceof Canvas) {
                    ((Canvas) current).keyReleased(code);
                }
            }
        });
        midlet.onDestroyed = new Runnable() {
            public void run() {
                window.dispose();
                System.exit(0);
            }
        };
        window.addWindowListener(new WindowAdapter() {
            public void windowIconified(WindowEvent e) {
                midlet.pauseApp();
            }

            public void windowDeiconified(WindowEvent e) {
                midlet.startApp();
            }

            public void windowClosing(WindowEvent e) {
                midlet.destroyApp(true);
                System.exit(0);
            }
        });
        window.setResizable(false);
        window.add(screen);
        window.pack();
        window.setVisible(true);
        screen.requestFocusInWindow();
        // Only a GameCanvas's last flushed frame is shown, so a plain Canvas stays blank, unlike a
        // phone, which calls its paint.
        new Timer(30, e -> screen.repaint()).start();
    }

    /** Builds the MIDlet of the given class and starts it, as the phone does. */
    public static MIDlet start(String className) throws Exception {
        MIDlet midlet = (MIDlet) Class.forName(className).getDeclaredConstructor().newInstance();
        midlet.startApp();
        return midlet;
    }

    /** Digits, * and # give their characters; the arrows -1 up, -2 down, -3 left, -4 right; Enter -5. */
    static int keyCode(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP: return -1;
            case KeyEvent.VK_DOWN: return -2;
            case KeyEvent.VK_LEFT: return -3;
            case KeyEvent.VK_RIGHT: return -4;
            case KeyEvent.VK_ENTER: return -5;
            default:
                char c = e.getKeyChar();
                return (c >= '0' && c <= '9') || c == '*' || c == '#' ? c : 0;
        }
    }
}
