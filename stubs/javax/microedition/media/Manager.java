/*
 * Stand-in for a phone's MIDP 2.0 runtime (see README): only the members the game calls.
 * MIDI plays through the JDK's sequencer; with no sound device it plays unconnected.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;

public class Manager {
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        // Anything but a non-null MIDI stream fails with MediaException in this stub, unlike
        // MMAPI, which throws IllegalArgumentException for a null stream and also plays other
        // content types.
        if (stream == null || !"audio/midi".equals(type)) {
            throw new MediaException("cannot play " + type);
        }
        try {
            final Sequencer sequencer = MidiSystem.getSequencer(false);
            sequencer.open();
            sequencer.setSequence(MidiSystem.getSequence(stream));
            Receiver out = null;
            try {
                out = MidiSystem.getReceiver();
                sequencer.getTransmitter().setReceiver(out);
            } catch (MidiUnavailableException noSoundDevice) {
                out = null;
            }
            return new MidiPlayer(sequencer, out);
        } catch (MidiUnavailableException e) {
            throw new MediaException(e.toString());
        } catch (InvalidMidiDataException e) {
            throw new MediaException(e.toString());
        }
    }

    private static final class MidiPlayer implements Player, VolumeControl {
        private final Sequencer sequencer;
        private final Receiver out;

        MidiPlayer(Sequencer sequencer, Receiver out) {
            this.sequencer = sequencer;
            this.out = out;
        }

        public void setLoopCount(int count) {
            sequencer.setLoopCount(count == -1 ? Sequencer.LOOP_CONTINUOUSLY : count - 1);
        }

        public void start() throws MediaException {
            sequencer.start();
        }

        public void stop() throws MediaException {
            sequencer.stop();
        }

        public void close() {
            sequencer.close();
            if (out != null) {
                out.close();
            }
        }

        public Control getControl(String controlType) {
            // Only the exact short name matches in this stub; MMAPI also accepts the fully
            // qualified interface name.
            return "VolumeControl".equals(controlType) ? this : null;
        }

        /** Sets the main volume (controller 7) of every channel; 0..100. */
        public int setLevel(int level) {
            level = Math.max(0, Math.min(100, level));
            if (out != null) {
                try {
                    for (int channel = 0; channel < 16; channel++) {
                        out.send(new ShortMessage(ShortMessage.CONTROL_CHANGE, channel, 7, level * 127 / 100), -1);
                    }
                } catch (InvalidMidiDataException e) {
                }
            }
            return level;
        }
    }
}
