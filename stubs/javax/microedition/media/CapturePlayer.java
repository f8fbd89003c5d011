/*
 * Stand-in for the phone's microphone and camera (JSR-135 "capture://" players), which the emulator
 * lacks. Manager (stubs/) creates it for "capture://audio", "capture://video" and "capture://image".
 *  - audio: its RecordControl records a generated tone (a 440 Hz sine) as PCM WAV, as long as the
 *    recording ran while the player was started; commit() writes the clip to the record stream.
 *    Locator parameters rate, bits (8 or 16) and channels (1 or 2) are honoured (default 8000/16/1);
 *    encodings other than PCM (e.g. amr) are refused with a MediaException, as on a phone without them.
 *  - video/image: its VideoControl shows nothing on the screen; getSnapshot returns a generated
 *    picture encoded as asked ("encoding=png" (default), jpeg/jpg, bmp, gif; width/height parameters).
 * Plain Java SE code running inside the emulator. Compiled for tests and runs only, never packed into
 * the MIDlet jar.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

/**
 * One state field drives the player lifecycle, and the constructor picks once, from the locator's
 * device, whether the single control handed out is the Recorder or the Camera; the Recorder adds
 * up time only over spans in which recording is on and the player is started, and commit turns
 * that total into WAV bytes.
 */
final class CapturePlayer implements Player {

    static final String SCHEME = "capture://";

    static final String[] CONTENT_TYPES = {"audio/x-wav", "image/png", "image/jpeg"};

    /** Longest clip written, in milliseconds. */
    private static final long MAX_CLIP_MS = 5L * 60L * 1000L;

    private static final int TONE_HZ = 440;

    private static int shots = 0;

    private final boolean audio;
    private final int rate;
    private final int bits;
    private final int channels;

    private int state = UNREALIZED;
    private final Vector listeners = new Vector();
    private final Recorder recorder;
    private final Camera camera;

    CapturePlayer(String locator) throws MediaException {
        String rest = locator.substring(SCHEME.length());
        int q = rest.indexOf('?');
        String device = q < 0 ? rest : rest.substring(0, q);
        Hashtable params = parseParams(q < 0 ? "" : rest.substring(q + 1));
        if (device.equals("audio")) {
            audio = true;
            String encoding = (String) params.get("encoding");
            if (encoding != null && !encoding.equalsIgnoreCase("pcm") && !encoding.equalsIgnoreCase("audio/x-wav")
                    && !encoding.equalsIgnoreCase("wav")) {
                throw new MediaException("Unsupported capture encoding: " + encoding);
            }
            rate = intParam(params, "rate", 8000);
            bits = intParam(params, "bits", 16);
            channels = intParam(params, "channels", 1);
            if (rate <= 0 || (bits != 8 && bits != 16) || (channels != 1 && channels != 2)) {
                throw new MediaException("Unsupported capture format: " + locator);
            }
            recorder = new Recorder();
            camera = null;
        } else if (device.equals("video") || device.equals("image")) {
            audio = false;
            rate = bits = channels = 0;
            recorder = null;
            camera = new Camera();
        } else {
            throw new MediaException("Unsupported capture device: " + locator);
        }
    }

    private static Hashtable parseParams(String query) {
        Hashtable params = new Hashtable();
        int start = 0;
        while (start < query.length()) {
            int end = query.indexOf('&', start);
            if (end < 0) {
                end = query.length();
            }
            String pair = query.substring(start, end);
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq).trim().toLowerCase(), pair.substring(eq + 1).trim());
            }
            start = end + 1;
        }
        return params;
    }

    private static int intParam(Hashtable params, String name, int dflt) throws MediaException {
        String value = (String) params.get(name);
        if (value == null) {
            return dflt;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new MediaException("Bad " + name + ": " + value);
        }
    }

    // ---- Player ----

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    public void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state != STARTED) {
            state = STARTED;
            if (recorder != null) {
                recorder.playerStarted();
            }
            fire(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
        }
    }

    public void stop() throws MediaException {
        checkNotClosed();
        if (state == STARTED) {
            if (recorder != null) {
                recorder.playerStopped();
            }
            state = PREFETCHED;
            fire(PlayerListener.STOPPED, Long.valueOf(getMediaTime()));
        }
    }

    public void deallocate() {
        checkNotClosed();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state == CLOSED) {
            return;
        }
        if (recorder != null) {
            recorder.playerStopped();
        }
        state = CLOSED;
        MIDletBridge.removeMediaPlayer(this);
        fire(PlayerListener.CLOSED, null);
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("Capture players cannot seek");
    }

    public long getMediaTime() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        checkNotClosed();
        return audio ? "audio/x-wav" : "image/png";
    }

    /**
     * The count is ignored and nothing is thrown, unlike JSR-135, where a count of zero gives
     * IllegalArgumentException and a call on a started player gives IllegalStateException.
     */
    public void setLoopCount(int count) {
        checkNotClosed();
    }

    public void addPlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        checkNotClosed();
        listeners.removeElement(listener);
    }

    private void fire(String event, Object data) {
        Object[] copy = new Object[listeners.size()];
        listeners.copyInto(copy);
        for (int i = 0; i < copy.length; i++) {
            ((PlayerListener) copy[i]).playerUpdate(this, event, data);
        }
    }

    public Control[] getControls() {
        checkRealized();
        return new Control[] {audio ? (Control) recorder : (Control) camera};
    }

    /** Answers "RecordControl" / "VideoControl", with or without the package name. */
    public Control getControl(String type) {
        checkRealized();
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        String name = type.startsWith("javax.microedition.media.control.")
                ? type.substring("javax.microedition.media.control.".length()) : type;
        if (audio && name.equals("RecordControl")) {
            return recorder;
        }
        if (!audio && name.equals("VideoControl")) {
            return camera;
        }
        return null;
    }

    private void checkRealized() {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("Player is not realized");
        }
    }

    // ---- microphone ----

    private final class Recorder implements RecordControl {
        private OutputStream stream;
        private boolean recording;
        private long segmentStart = -1;
        private long recordedMs;

        public synchronized void setRecordStream(OutputStream out) {
            if (out == null) {
                throw new IllegalArgumentException("stream is null");
            }
            if (recording) {
                throw new IllegalStateException("Recording in progress");
            }
            stream = out;
            recordedMs = 0;
        }

        public synchronized void startRecord() {
            if (stream == null) {
                throw new IllegalStateException("No record stream set");
            }
            if (!recording) {
                recording = true;
                if (state == STARTED) {
                    segmentStart = System.currentTimeMillis();
                }
            }
        }

        public synchronized void stopRecord() {
            if (recording) {
                endSegment();
                recording = false;
            }
        }

        public synchronized void commit() throws IOException {
            if (stream == null) {
                throw new IllegalStateException("No record stream set");
            }
            stopRecord();
            OutputStream out = stream;
            stream = null;
            long ms = Math.min(recordedMs, MAX_CLIP_MS);
            recordedMs = 0;
            writeWav(out, ms);
            out.flush();
        }

        synchronized void playerStarted() {
            if (recording && segmentStart < 0) {
                segmentStart = System.currentTimeMillis();
            }
        }

        synchronized void playerStopped() {
            endSegment();
        }

        private void endSegment() {
            if (segmentStart >= 0) {
                recordedMs += System.currentTimeMillis() - segmentStart;
                segmentStart = -1;
            }
        }
    }

    /** Writes a PCM WAV file holding ms milliseconds of a generated tone. */
    private void writeWav(OutputStream out, long ms) throws IOException {
        int frames = (int) (rate * ms / 1000L);
        int bytesPerSample = bits / 8;
        int blockAlign = bytesPerSample * channels;
        int dataLength = frames * blockAlign;
        ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + dataLength);
        wav.write(new byte[] {'R', 'I', 'F', 'F'});
        writeLE(wav, 36 + dataLength, 4);
        wav.write(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        writeLE(wav, 16, 4);
        writeLE(wav, 1, 2); // PCM
        writeLE(wav, channels, 2);
        writeLE(wav, rate, 4);
        writeLE(wav, rate * blockAlign, 4);
        writeLE(wav, blockAlign, 2);
        writeLE(wav, bits, 2);
        wav.write(new byte[] {'d', 'a', 't', 'a'});
        writeLE(wav, dataLength, 4);
        int fade = Math.max(1, rate / 100); // 10 ms fade in and out, no clicks
        for (int i = 0; i < frames; i++) {
            double env = Math.min(1.0, Math.min(i, frames - 1 - i) / (double) fade);
            double v = 0.3 * env * Math.sin(2.0 * Math.PI * TONE_HZ * i / rate);
            for (int c = 0; c < channels; c++) {
                if (bits == 16) {
                    writeLE(wav, (int) Math.round(v * 32767.0), 2);
                } else {
                    wav.write(128 + (int) Math.round(v * 127.0));
                }
            }
        }
        wav.writeTo(out);
    }

    private static void writeLE(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    // ---- camera ----

    private final class Camera implements VideoControl {
        private int width = 160;
        private int height = 120;

        /**
         * Every mode gives null here, unlike JSR-135, where USE_GUI_PRIMITIVE returns a GUI object
         * for the caller to show; this stub also lets the other display methods run before this
         * call, where JSR-135 throws IllegalStateException.
         */
        public Object initDisplayMode(int mode, Object arg) {
            checkNotClosed();
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            checkNotClosed();
        }

        /**
         * The size is checked and then dropped, so it changes neither a display (there is none)
         * nor the 160x120 default that getSnapshot uses when no width or height parameter is
         * given.
         */
        public void setDisplaySize(int w, int h) throws MediaException {
            checkNotClosed();
            if (w <= 0 || h <= 0) {
                throw new IllegalArgumentException("Bad size " + w + "x" + h);
            }
        }

        public void setVisible(boolean visible) {
            checkNotClosed();
        }

        public byte[] getSnapshot(String type) throws MediaException {
            checkNotClosed();
            Hashtable params = parseParams(type == null ? "" : type);
            String encoding = (String) params.get("encoding");
            String format;
            if (encoding == null || encoding.equalsIgnoreCase("png")) {
                format = "png";
            } else if (encoding.equalsIgnoreCase("jpeg") || encoding.equalsIgnoreCase("jpg")) {
                format = "jpg";
            } else if (encoding.equalsIgnoreCase("bmp") || encoding.equalsIgnoreCase("gif")) {
                format = encoding.toLowerCase();
            } else {
                throw new MediaException("Unsupported snapshot encoding: " + type);
            }
            int w = intParam(params, "width", width);
            int h = intParam(params, "height", height);
            if (w <= 0 || h <= 0) {
                throw new MediaException("Bad snapshot size: " + type);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (!ImageIO.write(picture(w, h), format, out)) {
                    throw new MediaException("No writer for " + format);
                }
                return out.toByteArray();
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
        }
    }

    /** A generated scene: sky, sun and hills, shifted a little on every shot. */
    private static BufferedImage picture(int w, int h) {
        int shot;
        synchronized (CapturePlayer.class) {
            shot = shots++;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(70, 130, 200), 0, h, new Color(200, 225, 250)));
        g.fillRect(0, 0, w, h);
        int r = Math.max(4, Math.min(w, h) / 6);
        int sunX = (w / 5 + shot * w / 7) % Math.max(1, w - 2 * r);
        g.setColor(new Color(255, 210, 60));
        g.fillOval(sunX, h / 8, 2 * r, 2 * r);
        g.setColor(new Color(60, 150, 70));
        g.fillOval(-w / 4, h * 2 / 3, w, h);
        g.setColor(new Color(40, 120, 60));
        g.fillOval(w / 3, h * 3 / 4, w, h);
        g.dispose();
        return image;
    }
}
