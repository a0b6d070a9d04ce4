/*
 * Stand-in for a phone's MIDP 2.0 runtime (see README): only the members the game calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {
    int setLevel(int level);
}
