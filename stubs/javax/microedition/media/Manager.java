/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager (microemu-midp), whose
 * createPlayer(String) returns null for every locator. This copy adds the phone's microphone and
 * camera: "capture://audio", "capture://video" and "capture://image" give a CapturePlayer (stubs/).
 * Everything else is the emulator's own behaviour, kept as it is: other locators still give null,
 * createPlayer(InputStream, type) hands playback to the emulator's own SampledAudioPlayer
 * (audio/x-wav, audio/basic, audio/mpeg) and MidiAudioPlayer (audio/midi), playTone to its PCTone.
 * Where the machine has no audio output line, those sampled types get the speaker stand-in,
 * SpeakerPlayer (stubs/), in place of SampledAudioPlayer.
 *
 * It must stand AHEAD of microemu-midp on the class path (Maven's target/classes is; for a run by
 * hand put the stubs' classes first) and be loaded by the same class loader as microemu-midp, since
 * the emulator's players are package-private classes of this package. Compiled for tests and runs
 * only, never packed into the MIDlet jar.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioSystem;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        if ("capture".equals(protocol)) {
            return CapturePlayer.CONTENT_TYPES;
        }
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith(CapturePlayer.SCHEME)) {
            Player player = new CapturePlayer(locator);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            if (!AudioSystem.isLineSupported(SpeakerPlayer.OUTPUT)) {
                Player speaker = new SpeakerPlayer(stream, type);
                MIDletBridge.addMediaPlayer(speaker);
                return speaker;
            }
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
