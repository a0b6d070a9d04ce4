/*
 * Stand-in for a phone's MIDP 2.0 runtime (see README): only the members the game calls.
 */
package javax.microedition.media;

public interface Controllable {
    Control getControl(String controlType);
}
