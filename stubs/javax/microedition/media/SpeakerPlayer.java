/*
 * Stand-in for the phone's speaker, on a machine with no audio output line, where the emulator's own
 * SampledAudioPlayer can't open one. Manager (stubs/) creates it there for the clip types that player
 * plays. It reads the clip's format and length with AudioSystem, which needs no device, and refuses a
 * clip that doesn't decode; started, it runs for the clip's length and then reports endOfMedia to its
 * listeners, as the emulator's player does. State and listeners are the emulator's BasicPlayer.
 * Compiled for tests and runs only, never packed into the MIDlet jar.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.BasicPlayer;

final class SpeakerPlayer extends BasicPlayer implements Runnable {

    /** The output line the emulator's player plays on. */
    static final Line.Info OUTPUT = new Line.Info(Clip.class);

    private final String type;
    private final long millis;

    SpeakerPlayer(InputStream stream, String type) throws IOException, MediaException {
        this.type = type;
        try {
            AudioInputStream clip = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
            millis = Math.max(0L, (long) (clip.getFrameLength() * 1000L / clip.getFormat().getFrameRate()));
        } catch (UnsupportedAudioFileException e) {
            throw new MediaException(e.getMessage());
        }
    }

    public synchronized void start() throws MediaException {
        if (getState() != STARTED) {
            super.start();
            new Thread(this).start();
        }
    }

    public void run() {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            return;
        }
        synchronized (this) {
            if (getState() != STARTED) {
                return;
            }
            setState(PREFETCHED);
        }
        Object[] copy = new Object[getListenersVector().size()];
        getListenersVector().copyInto(copy);
        for (int i = 0; i < copy.length; i++) {
            ((PlayerListener) copy[i]).playerUpdate(this, PlayerListener.END_OF_MEDIA, new Long(millis * 1000L));
        }
    }

    public synchronized void close() {
        setState(CLOSED);
        MIDletBridge.removeMediaPlayer(this);
    }

    public String getContentType() {
        return type;
    }

    public Control getControl(String controlType) {
        return null;
    }

    public Control[] getControls() {
        return new Control[0];
    }
}
