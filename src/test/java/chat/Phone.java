package chat;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import chatserver.ChatServer;
import unnamed.CanvasController;
import unnamed.Utils;

/**
 * Starts the chat server stand-in on a free loopback port and chat.ChatMidlet in MicroEmulator,
 * headless, in this JVM (Surefire forks a new JVM for each test class), and presses its keys as a
 * user would.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static final String[] KEYS = {" 0", ".,?!-'@:1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    static ChatServer server;
    static File smsLog;

    interface Check {
        boolean ok() throws Exception;
    }

    /** Starts the server and the MIDlet and waits for its first screen. */
    static void start() throws Exception {
        server = ChatServer.start(0, new File("stubs/chatserver"));
        File jad = File.createTempFile("chat", ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("Chat-Host: 127.0.0.1\nChat-Port: " + server.getPort() + "\n");
        w.close();
        smsLog = File.createTempFile("sms", ".log");
        System.setProperty("chat.sms.log", smsLog.getPath());
        System.setProperty("supports.audio.capture", "true");
        System.setProperty("supports.video.capture", "true");
        System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
        final String[] args = {"--rms", "memory", "--appclassloader", "system", "chat.ChatMidlet", "--propertiesjad", jad.getPath()};
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        }).start();
        waitFor(new Check() {
            public boolean ok() {
                return ChatMidlet.loginScreen != null && screen() != null && screen() != ChatMidlet.mainScreen;
            }
        }, "the first screen after the splash");
    }

    /** Starts, leaves the welcome page with OK and waits for the login screen. */
    static void startAtLogin() throws Exception {
        start();
        if (screen() == ChatMidlet.browserScreen) {
            press(LEFT_SOFT);
        }
        waitForScreen(ChatMidlet.loginScreen);
    }

    /** Logs in from the login screen with its nick and password fields. */
    static void login(String nick, String password) throws Exception {
        press(FIRE); // closes the first-run hint
        type(nick);
        press(DOWN);
        type(password);
        press(DOWN);
        press(DOWN);
        press(FIRE); // Connect
    }

    static void waitFor(Check check, String what) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not yet
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + "; showing " + screen());
    }

    static void waitForScreen(final Object screen) throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                return screen() == screen;
            }
        }, String.valueOf(screen));
    }

    /** Waits for the chat screen with the room's users loaded; the login thread then shows it once more. */
    static void waitForChat(final String nick) throws Exception {
        waitForScreen(ChatMidlet.chatScreen);
        waitFor(new Check() {
            public boolean ok() {
                return ChatMidlet.chatScreen.isUserInChat(nick);
            }
        }, nick + " in the user list");
        Thread.sleep(300);
    }

    /** From the room list after login: joins the Lobby and opens one's own album ("My photos" in "My profile"). */
    static void openOwnAlbum() throws Exception {
        waitForScreen(ChatMidlet.roomListScreen);
        press(DOWN);
        press(LEFT_SOFT); // Lobby
        waitForScreen(ChatMidlet.chatScreen);
        press(RIGHT_SOFT); // Menu
        press('8'); // My profile
        waitForScreen(ChatMidlet.profileEditScreen);
        for (int i = 0; i < 12; i++) {
            press(DOWN); // down to "My photos"
        }
        press(FIRE);
        waitForScreen(ChatMidlet.galleryScreen);
    }

    static CanvasController screen() {
        return Utils.mainScreen == null ? null : Utils.mainScreen.currentScreen;
    }

    /** The text of the dialog (alert or question) open on the current screen, or null. */
    static String dialogText() {
        if (!(screen() instanceof unnamed.BaseScreen)) {
            return null;
        }
        unnamed.BaseScreen s = (unnamed.BaseScreen) screen();
        for (int i = 0; s.dialogPanel.isEnabled() && i < s.dialogPanel.children.size(); i++) {
            if (s.dialogPanel.children.elementAt(i) instanceof unnamed.TextArea) {
                return ((unnamed.TextArea) s.dialogPanel.children.elementAt(i)).getText();
            }
        }
        return null;
    }

    static void waitForDialog(final String text) throws Exception {
        try {
            waitFor(new Check() {
                public boolean ok() {
                    return text.equals(dialogText().trim());
                }
            }, "the dialog \"" + text + "\"");
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", dialog: " + dialogText());
        }
    }

    /** A second user: a plain socket client of the chat server in a room, read synchronously. */
    static final class Peer {
        private final java.io.InputStream in;
        private final java.io.OutputStream out;

        Peer(String nick, String password, String room) throws Exception {
            java.net.Socket socket = new java.net.Socket("127.0.0.1", server.getPort());
            socket.setSoTimeout(15000);
            in = new java.io.BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            String[] login = {"HELLO \"peer\"", "LOGIN \"" + nick + "\"", "PASS \"" + password + "\"", "CHROOM " + room};
            for (String line : login) {
                send(line);
                expect("200");
            }
        }

        void send(String line) throws java.io.IOException {
            out.write((line + "\r\n").getBytes("ISO-8859-1"));
            out.flush();
        }

        /** Skips lines until one starts with the prefix, and returns it. */
        String expect(String prefix) throws java.io.IOException {
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) >= 0;) {
                if (c != '\n') {
                    line.append((char) c);
                } else if (line.toString().trim().startsWith(prefix)) {
                    return line.toString().trim();
                } else {
                    line.setLength(0);
                }
            }
            throw new java.io.EOFException("no line " + prefix);
        }

        void upload(byte[] data) throws java.io.IOException {
            send("FU " + data.length);
            expect("200");
            out.write(data);
            expect("200");
        }

        /** FD of a voice note: the SIZE and TYPE lines, then the bytes. */
        byte[] downloadVoice(String owner, String name) throws java.io.IOException {
            send("FD \"" + owner + "\" \"" + name + "\"");
            byte[] data = new byte[Integer.parseInt(expect("SIZE:").substring(5))];
            expect("TYPE:");
            new java.io.DataInputStream(in).readFully(data);
            return data;
        }
    }

    private static final javax.sound.sampled.AudioFormat PCM = new javax.sound.sampled.AudioFormat(8000, 16, 1, true, false);

    /** Half a second of silence as a WAV clip. */
    static byte[] wav() throws java.io.IOException {
        java.io.ByteArrayOutputStream wav = new java.io.ByteArrayOutputStream();
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(
                new byte[8000]), PCM, 4000), javax.sound.sampled.AudioFileFormat.Type.WAVE, wav);
        return wav.toByteArray();
    }

    /** Waits until the mailbox player has the clip and has played it to its end, with no error and no pnoaud. */
    static void waitForPlayback() throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                return ChatMidlet.inboxScreen.mediaStream != null && dialogText() == null;
            }
        }, "the clip playing");
        waitFor(new Check() {
            public boolean ok() {
                return ChatMidlet.inboxScreen.mediaStream == null;
            }
        }, "the end of the clip");
        if (dialogText() != null || server.log.toString().contains("pnoaud")) {
            throw new AssertionError("playback failed: " + dialogText());
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(ChatMidlet.midlet).getDisplayAccess();
    }

    /** Presses the phone's keys for the characters (digits) into a native TextField, as on the emulator's keypad. */
    static void typeNative(String text) throws InterruptedException {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (int i = 0; i < text.length(); i++) {
            for (Object b : DeviceFactory.getDevice().getButtons()) {
                if (((J2SEButton) b).getKeyCode() == text.charAt(i)) {
                    im.buttonPressed((J2SEButton) b, text.charAt(i));
                    im.buttonReleased((J2SEButton) b, text.charAt(i));
                }
            }
            Thread.sleep(100);
        }
    }

    /** Presses the soft button that shows the native screen's command with this label. */
    static void command(String label) throws InterruptedException {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object b : DeviceFactory.getDevice().getSoftButtons()) {
            Command c = ((SoftButton) b).getCommand();
            if (c != null && c.getLabel().equals(label)) {
                im.buttonPressed((J2SEButton) b, (char) 0);
                im.buttonReleased((J2SEButton) b, (char) 0);
            }
        }
        Thread.sleep(150);
    }

    /** Opens "Chat Portal" from the chat screen's menu (the next-to-last item). */
    static void openPortal() throws Exception {
        press(RIGHT_SOFT);
        press(UP);
        press(UP);
        press(FIRE);
        waitForScreen(ChatMidlet.browserScreen);
    }

    static void press(int key) throws InterruptedException {
        display().keyPressed(key);
        display().keyReleased(key);
        Thread.sleep(150);
    }

    /** Types lower-case text with multi-tap on the phone keys; RIGHT ends a letter before another on the same key. */
    static void type(String text) throws InterruptedException {
        int last = -1;
        for (int i = 0; i < text.length(); i++) {
            int key = 0;
            while (KEYS[key].indexOf(text.charAt(i)) < 0) {
                key++;
            }
            if (key == last) {
                press(RIGHT);
            }
            for (int n = KEYS[key].indexOf(text.charAt(i)); n >= 0; n--) {
                press('0' + key);
            }
            last = key;
        }
    }
}
