/*
 * Stand-in for a phone's MIDP 2.0 runtime (see README): only the members the game calls.
 */
package javax.microedition.lcdui;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

public class Display {
    private static final Map<MIDlet, Display> displays = new HashMap<MIDlet, Display>();
    private Displayable current;

    public static synchronized Display getDisplay(MIDlet m) {
        Display d = displays.get(m);
        if (d == null) {
            d = new Display();
            displays.put(m, d);
        }
        return d;
    }

    public void setCurrent(Displayable next) {
        // Only stores it; MIDP also shows it and calls showNotify.
        current = next;
    }

    /** For the host: the screen it shows and sends keys to. */
    public Displayable getCurrent() {
        return current;
    }
}
