package chatserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * One client connection of the chat server stand-in: reads the client's command lines and writes
 * its replies. A reply (status line, lists, raw bytes) goes out in one write, so pushes from other
 * sessions (room talk, private mail, join/leave) never land inside it.
 */
final class Session implements Runnable {
    private static final String[] PROFILE_KEYS = {"Name", "N", "Surname", "S", "City", "C", "Phone", "PH",
        "Email", "E", "Gender", "G", "Birthday", "B"};

    private final ChatServer server;
    private final Socket socket;
    private InputStream in;
    private OutputStream out;
    /** The account named by LOGIN, until PASS. */
    private ChatServer.User pending;
    /** The logged-in account (after PASS). */
    ChatServer.User user;
    volatile ChatServer.Room room;
    private byte[] lastUpload;
    private volatile boolean closed;

    Session(ChatServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void run() {
        server.started(this);
        try {
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            // The client takes the number after the first space of line 1 and ignores line 2.
            send("CHAT " + (10000 + new Random().nextInt(90000)), "Chat server stand-in");
            String line;
            while (!closed && (line = Wire.readLine(in)) != null) {
                server.record(user != null ? user.nick : pending != null ? pending.nick : null, line);
                handle(line);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            logout();
            close();
            server.ended(this);
        }
    }

    void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // ---- output -------------------------------------------------------------------------------

    /** Writes lines (CRLF) and then raw bytes, in one write. */
    private void send(List<String> lines, byte[] raw) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (String line : lines) {
            byte[] b = Wire.encode(line);
            buf.write(b, 0, b.length);
            buf.write('\r');
            buf.write('\n');
        }
        if (raw != null) {
            buf.write(raw, 0, raw.length);
        }
        synchronized (this) {
            try {
                out.write(buf.toByteArray());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    void send(String... lines) {
        send(java.util.Arrays.asList(lines), null);
    }

    /** A status line, a list "WORD:n" and its n lines. */
    private void sendList(String status, String word, List<String> items) {
        List<String> lines = new ArrayList<String>();
        lines.add(status);
        lines.add(word + ":" + items.size());
        lines.addAll(items);
        send(lines, null);
    }

    private void toRoomOthers(String line) {
        ChatServer.Room r = room;
        if (r == null) {
            return;
        }
        for (Session s : server.inRoom(r)) {
            if (s != this) {
                s.send(line);
            }
        }
    }

    // ---- commands -----------------------------------------------------------------------------

    private void handle(String line) throws IOException {
        int sp = line.indexOf(' ');
        String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase();
        String rest = sp < 0 ? "" : line.substring(sp + 1).trim();
        List<String> args = args(rest);
        String arg0 = args.isEmpty() ? "" : args.get(0);
        String arg1 = args.size() < 2 ? "" : args.get(1);

        if (cmd.equals("HELLO")) {
            String to = server.getRedirect();
            if (to != null) {
                // the client then sends EXIT here and connects to the other server
                send("REDIRECT:" + to);
            } else {
                send("200 - ok", "Welcome to the chat server stand-in.");
            }
        } else if (cmd.equals("LOGIN")) {
            login(arg0);
        } else if (cmd.equals("PASS")) {
            pass(arg0);
        } else if (cmd.equals("C_USER")) {
            register(arg0, arg1, args.size() < 3 ? "" : args.get(2));
        } else if (cmd.equals("EXIT")) {
            send("bye!");
            close();
        } else if (cmd.equals("SEND_CAPS") || cmd.equals("PING") || cmd.equals("PONG")) {
            // no reply is awaited
        } else if (user == null) {
            if (!isAsync(cmd)) {
                send("530 - Not logged in");
            }
        } else if (cmd.equals("LSROOM")) {
            listRooms(rest.length() == 0 ? null : unquote(rest));
        } else if (cmd.equals("CHROOM")) {
            changeRoom(unquote(rest));
        } else if (cmd.equals("LSUSR")) {
            listUsers();
        } else if (cmd.equals("S")) {
            // S "text" ms: the client shows its own line, so only the others get it
            toRoomOthers(":\"" + user.nick + "\":" + user.level + ":" + user.sortKey + ":" + quoted(rest));
        } else if (cmd.equals("PMAIL")) {
            // PMAIL "to" "text" ms
            String text = rest.length() > arg0.length() + 2 ? quoted(rest.substring(arg0.length() + 2)) : "";
            deliver(arg0, text);
        } else if (cmd.equals("FU")) {
            upload(arg0);
        } else if (cmd.equals("PIMG") || cmd.equals("PAUD")) {
            if (lastUpload != null && arg1.length() > 0) {
                synchronized (server) {
                    user.files.put(arg1, lastUpload);
                }
                deliver(arg0, (cmd.equals("PIMG") ? "img:" : "aud:0:") + arg1);
            }
        } else if (cmd.equals("PNOAUD")) {
            deliver(arg0, "noaud");
        } else if (cmd.equals("FS")) {
            saveToAlbum(arg0);
        } else if (cmd.equals("FD") || cmd.equals("FDT")) {
            download(arg0, arg1, cmd.equals("FDT"));
        } else if (cmd.equals("GET")) {
            get(rest);
        } else if (cmd.equals("GPINFO")) {
            profile(arg0);
        } else if (cmd.equals("SPINFO")) {
            saveProfile();
        } else if (cmd.equals("LS_IMGS")) {
            listImages(arg0);
        } else if (cmd.equals("UPD_IMGS")) {
            updateImages();
        } else if (cmd.equals("S_COLOR")) {
            user.colour = arg0;
        } else if (cmd.equals("SMS") || cmd.equals("SMSFAIL")) {
            // reported to the billing service, which confirms nothing: the account stays as it is
        } else {
            send("500 - Unknown command " + cmd);
        }
    }

    /** Commands the client sends without waiting for a reply. */
    private static boolean isAsync(String cmd) {
        return cmd.equals("S") || cmd.equals("PMAIL") || cmd.equals("PIMG") || cmd.equals("PAUD")
                || cmd.equals("PNOAUD") || cmd.equals("FS") || cmd.equals("S_COLOR") || cmd.equals("SMS")
                || cmd.equals("SMSFAIL");
    }

    private void login(String nick) {
        ChatServer.User u = server.user(nick);
        pending = null;
        if (u == null) {
            send("501 - Nick " + nick + " is not registered");
        } else if (!u.paid) {
            // 522 and the payment lines: SMS number, SMS text, screen text, success text,
            // error text, reply key (each list "x:n" plus n lines)
            send("522 - Payment required",
                    "NUMBER:" + bill("number", "5550199"),
                    "LINES:1", bill("text", "CHAT PAY"),
                    "LINES:1", bill("screen", "Send an SMS to pay for the chat."),
                    "LINES:1", bill("success", "Thank you!"),
                    "LINES:1", bill("error", "The SMS could not be sent."),
                    "KEY:" + bill("key", "PAYKEY"));
        } else {
            pending = u;
            send("200 - ok");
        }
    }

    private String bill(String key, String fallback) {
        return server.billing.getProperty(key, fallback);
    }

    private void pass(String password) {
        ChatServer.User u = pending;
        if (u == null) {
            send("503 - Send LOGIN first");
            return;
        }
        if (!u.password.equals(password)) {
            send("502 - Wrong password");
            return;
        }
        Session old;
        synchronized (server) {
            old = server.online.put(u.nick.toLowerCase(), this);
            user = u;
        }
        if (old != null && old != this) {
            // the same account logged in again: the older session leaves its room and ends
            old.enter(null);
            old.send("bye!");
            old.close();
        }
        ChatServer.Room home = u.home == null ? null : server.room(u.home);
        if (home != null && !home.category) {
            enter(home);
        }
        // level,sortKey,avatar-pack version (0: no pack follows); then the final line
        send("200 - ok", u.level + "," + u.sortKey + ",0",
                home != null ? ":Server:Welcome to " + home.name + "." : ":Server:adv");
    }

    private void register(String nick, String password, String colour) {
        if (nick.length() == 0 || password.length() == 0 || nick.indexOf(',') >= 0 || nick.indexOf(':') >= 0) {
            send("502 - Nick and password are needed");
            return;
        }
        synchronized (server) {
            if (server.users.containsKey(nick.toLowerCase())) {
                send("501 - This nickname is already taken");
                return;
            }
            ChatServer.User u = new ChatServer.User(nick, password, 1, 0, true, null);
            u.colour = colour;
            server.users.put(nick.toLowerCase(), u);
        }
        send("200 - Registered");
    }

    private void logout() {
        synchronized (server) {
            if (user == null || server.online.get(user.nick.toLowerCase()) != this) {
                return;
            }
            server.online.remove(user.nick.toLowerCase());
        }
        enter(null);
    }

    /** Leaves the current room (":S:1:" to those left) and enters another (":S:0:" to the others). */
    void enter(ChatServer.Room next) {
        if (room != null) {
            toRoomOthers(":S:1:\"" + user.nick + "\"");
        }
        room = next;
        if (next != null) {
            toRoomOthers(":S:0:\"" + user.nick + "\" " + user.level + ":0:" + user.sortKey);
        }
    }

    private void listRooms(String category) {
        List<String> items = new ArrayList<String>();
        List<ChatServer.Room> all;
        synchronized (server) {
            all = new ArrayList<ChatServer.Room>(server.rooms);
        }
        for (ChatServer.Room r : all) {
            boolean here = category == null ? r.parent == null : category.equalsIgnoreCase(r.parent);
            if (!here) {
                continue;
            }
            int info = 0;
            if (r.category) {
                for (ChatServer.Room c : all) {
                    info += r.name.equalsIgnoreCase(c.parent) ? 1 : 0;
                }
            } else {
                info = server.inRoom(r).size();
            }
            // id,title,flag,info: flag 0 is a room (info = users in it), 1 a category
            items.add(r.id + "," + r.name + "," + (r.category ? 1 : 0) + "," + info);
        }
        sendList("200 - ok", "ROOMS", items);
    }

    private void changeRoom(String name) {
        ChatServer.Room r = server.room(name);
        if (r == null) {
            send("510 - No such room");
        } else if (r.category) {
            send("204 - Category");
        } else {
            if (r != room) {
                enter(r);
            }
            send("200 - ok");
        }
    }

    private void listUsers() {
        List<String> items = new ArrayList<String>();
        ChatServer.Room r = room;
        if (r != null) {
            for (Session s : server.inRoom(r)) {
                items.add("\"" + s.user.nick + "\" " + s.user.level + ",0," + s.user.sortKey);
            }
        }
        List<String> lines = new ArrayList<String>();
        lines.add("200 - ok");
        lines.add("USERS:" + items.size());
        lines.addAll(items);
        send(lines, null);
    }

    /** A private line for another user, delivered as p:"from":payload. */
    private void deliver(String to, String payload) {
        Session target = server.online(to);
        if (target != null) {
            target.send("p:\"" + user.nick + "\":" + payload);
        } else {
            send("User " + to + " is not online.");
        }
    }

    private void upload(String sizeText) throws IOException {
        int size;
        try {
            size = Integer.parseInt(sizeText.trim());
        } catch (NumberFormatException e) {
            send("550 - Bad size");
            return;
        }
        if (size < 0 || size > 4 * 1024 * 1024) {
            send("550 - Bad size");
            return;
        }
        send("200 - ok");
        lastUpload = Wire.readBytes(in, size);
        send("200 - ok");
    }

    private void saveToAlbum(String name) {
        if (lastUpload == null || name.length() == 0) {
            return;
        }
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        synchronized (server) {
            user.files.put(name, lastUpload);
            removeFromAlbum(name);
            user.album.add(new String[] {name, "", date});
        }
    }

    private void removeFromAlbum(String name) {
        for (Iterator<String[]> it = user.album.iterator(); it.hasNext();) {
            if (it.next()[0].equals(name)) {
                it.remove();
            }
        }
    }

    private void download(String owner, String name, boolean thumbnail) {
        ChatServer.User u = server.user(owner);
        byte[] data;
        synchronized (server) {
            data = u == null ? null : u.files.get(name);
        }
        if (data == null) {
            send("404 - No such file");
            return;
        }
        String mime = audioType(name, data);
        if (thumbnail && mime == null) {
            data = thumbnail(data);
        }
        List<String> lines = new ArrayList<String>();
        lines.add("200 - ok");
        lines.add("SIZE:" + data.length);
        // The client reads a type line only for voice notes, so only those get one.
        if (mime != null) {
            lines.add("TYPE:" + mime);
        }
        send(lines, data);
    }

    /** The MIME type of a voice note, or null for an image. */
    private static String audioType(String name, byte[] d) {
        if (starts(d, 0x89, 'P', 'N', 'G') || starts(d, 0xFF, 0xD8) || starts(d, 'G', 'I', 'F')) {
            return null;
        }
        if (starts(d, 'R', 'I', 'F', 'F')) {
            return "audio/x-wav";
        }
        if (starts(d, '#', '!', 'A', 'M', 'R')) {
            return "audio/amr";
        }
        if (starts(d, 'M', 'T', 'h', 'd')) {
            return "audio/midi";
        }
        if (starts(d, 'I', 'D', '3') || starts(d, 0xFF)) {
            return "audio/mpeg";
        }
        if (starts(d, '.', 's', 'n', 'd')) {
            return "audio/basic";
        }
        String n = name.toLowerCase();
        return n.endsWith(".snd") || n.endsWith(".wav") || n.endsWith(".amr") ? "audio/x-wav" : null;
    }

    private static boolean starts(byte[] d, int... magic) {
        if (d.length < magic.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            if ((d[i] & 0xFF) != magic[i]) {
                return false;
            }
        }
        return true;
    }

    /** A PNG at most 32 pixels wide and high, or the data itself if it is no readable image. */
    private static byte[] thumbnail(byte[] data) {
        try {
            BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(data));
            if (img == null) {
                return data;
            }
            double scale = Math.min(1.0, 32.0 / Math.max(img.getWidth(), img.getHeight()));
            int w = Math.max(1, (int) (img.getWidth() * scale));
            int h = Math.max(1, (int) (img.getHeight() * scale));
            BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(small, "png", png);
            return png.toByteArray();
        } catch (Exception e) {
            return data;
        }
    }

    /** GET url: a portal page or image from DIR/portal; "/" is index.html. */
    private void get(String url) throws IOException {
        String path = url.trim();
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (path.length() == 0 || path.endsWith("/")) {
            path = path + "index.html";
        }
        File portal = new File(server.dir, "portal");
        File file = new File(portal, path.startsWith("/") ? path.substring(1) : path);
        boolean inside = file.getCanonicalPath().startsWith(portal.getCanonicalPath() + File.separator);
        byte[] data;
        String status = "200 - ok";
        if (inside && file.isFile()) {
            data = Files.readAllBytes(file.toPath());
            String n = file.getName().toLowerCase();
            if (n.endsWith(".html") || n.endsWith(".htm") || n.endsWith(".txt")) {
                // pages are kept in UTF-8 and go out in the client's charset
                data = Wire.encode(new String(data, StandardCharsets.UTF_8));
            }
        } else {
            // the client reads the size and bytes whatever the status, so it gets a page too
            status = "404 - Not found";
            data = Wire.encode("<b>Not found</b><br>" + path + "<br><a \"/\">Start page</a>");
        }
        List<String> lines = new ArrayList<String>();
        lines.add(status);
        lines.add("SIZE:" + data.length);
        send(lines, data);
    }

    private void profile(String nick) {
        ChatServer.User u = server.user(nick);
        if (u == null) {
            send("510 - No such user");
            return;
        }
        List<String> items = new ArrayList<String>();
        synchronized (server) {
            for (Map.Entry<String, String> e : u.profile.entrySet()) {
                items.add(e.getKey() + "=" + e.getValue());
            }
            items.add("IC=" + u.album.size());
        }
        sendList("200 - ok", "LINES", items);
    }

    /** SPINFO: the last upload holds "Name=..." lines (see PROFILE_KEYS); they become N=, S=, ... */
    private void saveProfile() {
        if (lastUpload == null) {
            send("520 - No profile data");
            return;
        }
        for (String line : Wire.decode(lastUpload).split("\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            for (int i = 0; i < PROFILE_KEYS.length; i += 2) {
                if (PROFILE_KEYS[i].equalsIgnoreCase(name)) {
                    if (PROFILE_KEYS[i + 1].equals("B")) {
                        value = date(value);
                    }
                    synchronized (server) {
                        user.profile.put(PROFILE_KEYS[i + 1], value);
                    }
                }
            }
        }
        lastUpload = null;
        send("200 - ok");
    }

    /** "1990-3-5" becomes "1990-03-05". */
    private static String date(String ymd) {
        String[] p = ymd.split("-");
        if (p.length != 3) {
            return ymd;
        }
        return p[0] + "-" + (p[1].length() < 2 ? "0" + p[1] : p[1]) + "-" + (p[2].length() < 2 ? "0" + p[2] : p[2]);
    }

    private void listImages(String nick) {
        ChatServer.User u = server.user(nick);
        if (u == null) {
            send("510 - No such user");
            return;
        }
        List<String> items = new ArrayList<String>();
        synchronized (server) {
            for (String[] e : u.album) {
                items.add(e[0] + "," + e[1] + "," + e[2]);
            }
        }
        sendList("200 - ok", "IMAGES", items);
    }

    /** UPD_IMGS: the last upload holds "name [P][D]" lines; P sets the flag, D deletes the image. */
    private void updateImages() {
        if (lastUpload == null) {
            send("520 - Nothing to update");
            return;
        }
        for (String line : Wire.decode(lastUpload).split("\n")) {
            int sp = line.lastIndexOf(' ');
            String name = (sp < 0 ? line : line.substring(0, sp)).trim();
            String flags = sp < 0 ? "" : line.substring(sp + 1).trim();
            synchronized (server) {
                for (Iterator<String[]> it = user.album.iterator(); it.hasNext();) {
                    String[] e = it.next();
                    if (!e[0].equals(name)) {
                        continue;
                    }
                    if (flags.indexOf('D') >= 0) {
                        it.remove();
                        user.files.remove(name);
                    } else {
                        e[1] = flags.indexOf('P') >= 0 ? "P" : "";
                    }
                }
            }
        }
        lastUpload = null;
        send("200 - ok");
    }

    // ---- argument parsing -----------------------------------------------------------------------

    /** Words of a command's arguments; a "quoted part" is one word without its quotes. */
    private static List<String> args(String rest) {
        List<String> out = new ArrayList<String>();
        int i = 0;
        while (i < rest.length()) {
            if (rest.charAt(i) == ' ') {
                i++;
            } else if (rest.charAt(i) == '"') {
                int end = rest.indexOf('"', i + 1);
                if (end < 0) {
                    end = rest.length();
                }
                out.add(rest.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = rest.indexOf(' ', i);
                if (end < 0) {
                    end = rest.length();
                }
                out.add(rest.substring(i, end));
                i = end;
            }
        }
        return out;
    }

    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /** The text between the first and the last quote (a message may hold quotes itself). */
    private static String quoted(String s) {
        int a = s.indexOf('"');
        int b = s.lastIndexOf('"');
        return a >= 0 && b > a ? s.substring(a + 1, b) : s.trim();
    }
}
