package chatserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the chat service's server, for runs and tests only (never part of the MIDlet).
 * It speaks the client's line protocol over one TCP connection per client on 127.0.0.1: greeting,
 * HELLO/REDIRECT, LOGIN/PASS, C_USER, rooms, room talk, private mail, photos and voice notes,
 * profiles, albums, portal pages (GET), S_COLOR, SMS/SMSFAIL and EXIT. Accounts, rooms, profiles,
 * albums and the billing service's payment lines come from plain text files in DIR/data; portal
 * pages and images are served from DIR/portal. Everything the clients change stays in memory.
 *
 * Run: java -cp CLASSES chatserver.ChatServer PORT [DIR] [--redirect HOST:PORT]
 * (DIR defaults to stubs/chatserver). In a test: ChatServer.start(port, dir), then close().
 * Each line "nick line" typed on its input is pushed to that user, as the service sends its notices.
 */
public final class ChatServer implements Closeable {

    /** An account: its data-file fields, profile, album and stored files. */
    static final class User {
        final String nick;
        final String password;
        final int level;
        final int sortKey;
        /** Billing: an unpaid account gets 522 at every LOGIN, whatever the client sends. */
        final boolean paid;
        /** The room a user enters straight after login; null shows the room list first. */
        final String home;
        String colour = "";
        final Map<String, String> profile = new LinkedHashMap<String, String>();
        /** Album entries: {name, flags, date}. */
        final List<String[]> album = new ArrayList<String[]>();
        /** Every file this user uploaded and named (photos, voice notes, album images). */
        final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

        User(String nick, String password, int level, int sortKey, boolean paid, String home) {
            this.nick = nick;
            this.password = password;
            this.level = level;
            this.sortKey = sortKey;
            this.paid = paid;
            this.home = home;
        }
    }

    /** A room, or a category (a group of rooms) when category is true. */
    static final class Room {
        final int id;
        final String name;
        final boolean category;
        final String parent;

        Room(int id, String name, boolean category, String parent) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.parent = parent;
        }
    }

    final File dir;
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final List<Room> rooms = new ArrayList<Room>();
    /** Logged-in sessions by lower-case nick. */
    final Map<String, Session> online = new LinkedHashMap<String, Session>();
    /** Every open connection. */
    private final List<Session> sessions = new ArrayList<Session>();
    final Properties billing = new Properties();
    /** Every line received, as "nick> line" (or "?> line" before login), for tests to read. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    boolean verbose;
    private volatile String redirect;
    private final ServerSocket serverSocket;

    private ChatServer(int port, File dir) throws IOException {
        this.dir = dir;
        loadData();
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "chatserver-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with its files in dir. */
    public static ChatServer start(int port, File dir) throws IOException {
        return new ChatServer(port, dir);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: chatserver.ChatServer PORT [DIR] [--redirect HOST:PORT]");
            System.exit(2);
        }
        File dir = new File("stubs/chatserver");
        String redirectTo = null;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--redirect") && i + 1 < args.length) {
                redirectTo = args[++i];
            } else {
                dir = new File(args[i]);
            }
        }
        ChatServer server = start(Integer.parseInt(args[0]), dir);
        server.verbose = true;
        server.setRedirect(redirectTo);
        System.out.println("listening on 127.0.0.1:" + server.getPort());
        System.out.flush();
        // Each line typed here, "nick line", is pushed to that user (for example "ann :S:3:http://x/").
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null;) {
            int sp = line.indexOf(' ');
            if (sp > 0) {
                server.push(line.substring(0, sp), line.substring(sp + 1));
            }
        }
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** When set ("host:port"), every HELLO is answered with REDIRECT:host:port and the socket closed. */
    public void setRedirect(String hostAndPort) {
        redirect = hostAndPort;
    }

    String getRedirect() {
        return redirect;
    }

    public void close() throws IOException {
        serverSocket.close();
        List<Session> all;
        synchronized (this) {
            all = new ArrayList<Session>(sessions);
        }
        for (Session s : all) {
            s.close();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(new Session(this, socket), "chatserver-session");
                t.setDaemon(true);
                t.start();
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                System.err.println("chatserver: " + e);
            }
        }
    }

    synchronized void started(Session s) {
        sessions.add(s);
    }

    synchronized void ended(Session s) {
        sessions.remove(s);
    }

    void record(String who, String line) {
        String entry = (who == null ? "?" : who) + "> " + line;
        log.add(entry);
        if (verbose) {
            System.out.println(entry);
        }
    }

    synchronized User user(String nick) {
        return users.get(nick.toLowerCase());
    }

    synchronized Room room(String name) {
        for (Room r : rooms) {
            if (r.name.equalsIgnoreCase(name)) {
                return r;
            }
        }
        return null;
    }

    /** Logged-in sessions in a room, in login order. */
    synchronized List<Session> inRoom(Room room) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : online.values()) {
            if (s.room == room) {
                list.add(s);
            }
        }
        return list;
    }

    synchronized Session online(String nick) {
        return online.get(nick.toLowerCase());
    }

    /** Sends a line to a logged-in user as the service does (":S:3:url", ":S:8:..." and so on). */
    public void push(String nick, String line) {
        Session s = online(nick);
        if (s != null) {
            s.send(line);
        }
    }

    // ---- data files ---------------------------------------------------------------------------

    private void loadData() throws IOException {
        for (String[] f : records("users.txt", 5)) {
            String home = f.length > 5 && f[5].length() > 0 ? f[5] : null;
            User u = new User(f[0], f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    !f[4].equalsIgnoreCase("unpaid"), home);
            users.put(u.nick.toLowerCase(), u);
        }
        for (String[] f : records("rooms.txt", 2)) {
            String parent = f.length > 2 && f[2].length() > 0 ? f[2] : null;
            rooms.add(new Room(rooms.size() + 1, f[1], f[0].equalsIgnoreCase("category"), parent));
        }
        for (String line : lines("profiles.txt")) {
            int colon = line.indexOf(':');
            User u = colon > 0 ? users.get(line.substring(0, colon).toLowerCase()) : null;
            int eq = line.indexOf('=', colon);
            if (u != null && eq > 0) {
                u.profile.put(line.substring(colon + 1, eq), line.substring(eq + 1));
            }
        }
        for (String[] f : records("albums.txt", 5)) {
            User u = users.get(f[0].toLowerCase());
            if (u != null) {
                u.album.add(new String[] {f[1], f[2], f[3]});
                u.files.put(f[1], Files.readAllBytes(new File(dir, f[4]).toPath()));
            }
        }
        File billingFile = new File(dir, "data/billing.txt");
        if (billingFile.exists()) {
            InputStream in = new FileInputStream(billingFile);
            try {
                billing.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
        }
    }

    /** Non-blank, non-comment lines of DIR/data/name (UTF-8); none if the file is missing. */
    private List<String> lines(String name) throws IOException {
        List<String> out = new ArrayList<String>();
        File f = new File(dir, "data/" + name);
        if (!f.exists()) {
            return out;
        }
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                out.add(line);
            }
        }
        return out;
    }

    /** Comma-separated records with at least min fields, each field trimmed. */
    private List<String[]> records(String name, int min) throws IOException {
        List<String[]> out = new ArrayList<String[]>();
        for (String line : lines(name)) {
            String[] f = line.split(",", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            if (f.length >= min) {
                out.add(f);
            }
        }
        return out;
    }
}
