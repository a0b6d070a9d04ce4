/*
 * Stand-in for a phone's MIDP 2.0 runtime (see README): only the members the game calls.
 */
package javax.microedition.media;

public interface Player extends Controllable {
    void setLoopCount(int count);

    void start() throws MediaException;

    void stop() throws MediaException;

    void close();
}
