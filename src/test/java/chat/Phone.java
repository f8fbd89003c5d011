package chat;

import java.io.File;
import java.io.FileWriter;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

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

    static CanvasController screen() {
        return Utils.mainScreen == null ? null : Utils.mainScreen.currentScreen;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(ChatMidlet.midlet).getDisplayAccess();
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
