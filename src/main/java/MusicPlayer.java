/*
 * Plays one looping MIDI resource at a time through the MIDP media API, held in a single static
 * Player. play releases any previous player, creates a new one set to loop forever, then starts it
 * at volume 100. stop halts playback but keeps the player, while unload closes it and drops the
 * reference.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements Runnable {
	public static Player player = null;

	// Load a looping MIDI player
	private static Player createPlayer(String filename) throws IOException,
			MediaException {
		Player p = Manager.createPlayer(eMIDlet.instance.getClass()
				.getResourceAsStream(filename), "audio/midi");
		p.setLoopCount(-1); // Loop
		return p;
	}

	public static void stop() {
		if (player != null)
			try {
				player.stop();
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
	}

	private static void release() {
		if (player != null)
			try {
				// The player is closed and cleared in finally, even when stopping fails.
				player.stop();
			} catch (MediaException ex) {
			} finally {
				player.close();
				player = null;
			}
	}

	public static void play(String filename) {
		release();
		try {
			player = createPlayer(filename);
		} catch (MediaException e2) {
		} catch (IOException e2) {
		}
		if (player != null)
			new MusicPlayer().run();
	}

	public static void unload() {
		release();
		player = null;
		System.gc();
	}

	public final void run() {
		try {
			player.start();
			VolumeControl vc = (VolumeControl) player
					.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(100);
		} catch (MediaException e) {
		}
	}
}
