/*
 * Stand-in for a phone's MIDP 2.0 runtime (see README): only the members the game calls.
 */
package javax.microedition.midlet;

public abstract class MIDlet {
    /** Set by the host (PhoneLauncher): what happens when the MIDlet says it has ended. */
    public Runnable onDestroyed;

    public abstract void startApp();

    public abstract void pauseApp();

    public abstract void destroyApp(boolean unconditional);

    public final void notifyDestroyed() {
        if (onDestroyed != null) {
            onDestroyed.run();
        }
    }
}
