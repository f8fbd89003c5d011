/*
 * Wraps a TCP socket with a background reader thread and a single-byte character mapping for text
 * lines. connect opens the streams and starts run, which copies incoming bytes into a shared
 * 1024-byte buffer and raises available. readByte, readBytes and readLine consume from readPos on
 * the caller's thread, polling every 50 ms until data arrives or closed is set. Writes go straight
 * to the output stream, and sendLine turns each text line into CRLF-terminated bytes through
 * toBytes. close sets closed, which ends the reader loop and makes blocked reads throw.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Wrapper class for <code>SocketConnection</code>.
 */
public final class SocketLink implements Runnable {
    /**
     * Shared between the reader thread and consumers; volatile, so each side sees the other's
     * updates without locking.
     */
    private volatile boolean closed = false;
    /**
     * Count of bytes written into buffer from index 0; the reader thread only raises it, except
     * when it rewinds both indices to 0.
     */
    private volatile int available = 0;
    /**
     * Next unread index in buffer; consumers advance it, and available - readPos is what is
     * waiting.
     */
    private volatile int readPos = 0;

    private byte[] buffer = new byte[1024];

    private static final byte[] CRLF = {13, 10};

    // Socket connection parameters
    private SocketConnection socket;
    private InputStream input;
    private OutputStream output;

    /**
     * Each pair holds a byte value and the character it decodes to; bytes not listed decode to the
     * character with the same code.
     */
    private static char[][] charMap = {
            {'|', '\u00a3'},
            {(char) 128, '\u0402'}, {(char) 129, '\u0403'}, {(char) 130, '\u201a'},
            {(char) 131, '\u0453'}, {(char) 132, '\u201e'}, {(char) 133, '\u2026'},
            {(char) 134, '\u2020'}, {(char) 135, '\u2021'}, {(char) 136, '\u20ac'},
            {(char) 137, '\u2030'}, {(char) 138, '\u0409'}, {(char) 139, '\u2039'},
            {(char) 140, '\u040a'}, {(char) 141, '\u040c'}, {(char) 142, '\u040b'},
            {(char) 143, '\u040f'}, {(char) 144, '\u0452'}, {(char) 145, '\u2018'},
            {(char) 146, '\u2019'}, {(char) 147, '\u201c'}, {(char) 148, '\u201d'},
            {(char) 149, '\u2022'}, {(char) 150, '\u2013'}, {(char) 151, '\u2014'},
            {(char) 153, '\u2122'}, {(char) 154, '\u0459'}, {(char) 155, '\u203a'},
            {(char) 156, '\u045a'}, {(char) 157, '\u045c'}, {(char) 158, '\u045b'},
            {(char) 159, '\u045f'}, {(char)161, '\u040e'}, {(char)162, '\u045e'}, 
            {(char)163, '\u0408'}, {(char)165, '\u0490'}, {(char)168, '\u0401'}, {(char)170, '\u0404'},
            {(char)175, '\u0407'}, {(char)178, '\u0406'}, {(char)179, '\u0456'}, {(char)180, '\u0491'},
            {(char)184, '\u0451'}, {(char)185, '\u2116'}, {(char)186, '\u0454'}, {(char)188, '\u0458'},
            {(char)189, '\u0405'}, {(char)190, '\u0455'}, {(char)191, '\u0457'}, 
            {(char)192, '\u0410'}, {(char)193, '\u0411'}, {(char)194, '\u0412'}, {(char)195, '\u0413'}, 
            {(char)196, '\u0414'}, {(char)197, '\u0415'}, {(char)198, '\u0416'}, {(char)199, '\u0417'}, 
            {(char)200, '\u0418'}, {(char)201, '\u0419'}, {(char)202, '\u041a'}, {(char)203, '\u041b'}, 
            {(char)204, '\u041c'}, {(char)205, '\u041d'}, {(char)206, '\u041e'}, {(char)207, '\u041f'}, 
            {(char)208, '\u0420'}, {(char)209, '\u0421'}, {(char)210, '\u0422'}, {(char)211, '\u0423'}, 
            {(char)212, '\u0424'}, {(char)213, '\u0425'}, {(char)214, '\u0426'}, {(char)215, '\u0427'}, 
            {(char)216, '\u0428'}, {(char)217, '\u0429'}, {(char)218, '\u042a'}, {(char)219, '\u042b'}, 
            {(char)220, '\u042c'}, {(char)221, '\u042d'}, {(char)222, '\u042e'}, {(char)223, '\u042f'},

            {(char)224, '\u0430'}, {(char)225, '\u0431'}, {(char)226, '\u0432'}, {(char)227, '\u0433'}, 
            {(char)228, '\u0434'}, {(char)229, '\u0435'}, {(char)230, '\u0436'}, {(char)231, '\u0437'}, 
            {(char)232, '\u0438'}, {(char)233, '\u0439'}, {(char)234, '\u043a'}, {(char)235, '\u043b'}, 
            {(char)236, '\u043c'}, {(char)237, '\u043d'}, {(char)238, '\u043e'}, {(char)239, '\u043f'}, 
            {(char)240, '\u0440'}, {(char)241, '\u0441'}, {(char)242, '\u0442'}, {(char)243, '\u0443'}, 
            {(char)244, '\u0444'}, {(char)245, '\u0445'}, {(char)246, '\u0446'}, {(char)247, '\u0447'}, 
            {(char)248, '\u0448'}, {(char)249, '\u0449'}, {(char)250, '\u044a'}, {(char)251, '\u044b'}, 
            {(char)252, '\u044c'}, {(char)253, '\u044d'}, {(char)254, '\u044e'}, {(char)255, '\u044f'}
    };

    private static char[] decodeTable = buildDecodeTable();

    /**
     * Starts with the identity mapping for all 256 byte values, then overwrites the entries listed
     * in charMap.
     */
    private static char[] buildDecodeTable() {
        char[] table = new char[256];
        for (int i = 0; i < 256; i++) {
            table[i] = (char) i;
        }
        for (int i = 0; i < charMap.length; i++) {
            table[charMap[i][0]] = charMap[i][1];
        }
        return table;
    }

    private byte[] lineBuffer = new byte[1024];
    private StringBuffer lineBuilder = null;

    /**
     * Ring of the last five lines returned by readLine, shared across all instances; recentIndex
     * is the slot the next line overwrites.
     */
    private static String[] recentLines = new String[5];
    private static int recentIndex = 0;

    /**
     * Connects to the specified host/port
     * @param urlstring server hostname
     * @param port server port
     * @param secure unused
     */
    public final void connect(String urlstring, int port, boolean secure) throws IOException {
        String protocol = "socket";
        
        socket = (SocketConnection) Connector.open(protocol + "://" + urlstring + ":" + port, Connector.READ_WRITE, false);

        try {
            input = socket.openInputStream();
            output = socket.openOutputStream();
        } catch (IOException e) {
            // If either stream fails to open, the partly opened connection is released before the
            // error reaches the caller.
            close();
            throw e;
        }
        
        // The reader thread starts only after both streams exist, because run reads from input at
        // once.
        new Thread(this).start();
    }

    /**
     * Closes the connection
     */
    public final void close() {
        // Set before the streams are closed, so waiting reads and the reader loop stop on their
        // next check.
        closed = true;
        
        // Each resource is closed in its own try, so one failure does not leave the others open.
        try {
            if (input != null) {
                input.close();
            }
            input = null;
        } catch (Exception e) {}
        
        try {
            if (output != null) {
                output.close();
            }
            output = null;
        } catch (Exception e) {}
        
        try {
            if (socket != null) {
                socket.close();
            }
            socket = null;
        } catch (Exception e) {}
    }

    public final int available() {
        if (readPos < available) {
            return available - readPos;
        } else {
            return 0;
        }
    }

    /**
     * Reads from the buffer, waiting until data is there
     * @param b target array
     * @param offset start position in the target array
     * @param len maximum number of bytes to copy
     * @return number of bytes copied
     */
    protected final int readBytes(byte[] b, int offset, int len) throws IOException {
        // Polls every 50 ms until the reader thread has added data, and fails as soon as the link
        // is closed.
        while (readPos >= available) {
            if (closed) {
                throw new IOException("Connection closed");
            }

            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }

        int ret;
        // Copies at most what is waiting and at most the room left in b; with available 10,
        // readPos 4 and len 8, it returns 6.
        if (len > (available - readPos)) {
            ret = available - readPos;
        } else {
            ret = len;
        }

        if ((offset + ret) > b.length) {
            ret = b.length - offset;
        }

        System.arraycopy(buffer, readPos, b, offset, ret);

        readPos += ret;

        return ret;
    }

    /**
     * Sends to the server
     * @throws java.io.IOException
     */
    protected final void writeBytes(byte[] b, int offset, int len) throws IOException {
        OutputStream out = output;
        if (out == null) {
            throw new IOException("Connection closed");
        }

        // Flushed on every call, so each write goes out at once.
        out.write(b, offset, len);

        out.flush();
    }

    public final boolean isOpen() {
        // Reflects only the closed flag, so it turns false after close or after the reader thread
        // sees an error or the end of the stream.
        if (!closed) {
            return true;
        } else {
            return false;
        }
    }

    public static SocketLink create() {
        return new SocketLink();
    }

    /**
     * Sends line to server, each line ended with CRLF
     * @param msg text to send
     */
    public final void sendLine(String msg) throws IOException {
        int i, j;

        byte[] buf = toBytes(msg);
        int len = buf.length;

        // An empty message still sends one bare CRLF.
        if (msg.length() == 0) {
            writeBytes(CRLF, 0, 2);
            return;
        }

        i = 0;
        while (i < len) {
            // Scans to the next CR or LF; the segment before it is sent as its own line with CRLF
            // appended.
            for (j = i; (j < len) && (buf[j] != '\n') && (buf[j] != '\r'); j++) {
            }
            byte[] line = new byte[(j - i) + 2];
            System.arraycopy(buf, i, line, 0, (j - i));
            System.arraycopy(CRLF, 0, line, (j - i), 2);

            writeBytes(line, 0, (j - i) + 2);

            i = j + 1;
            // A CR directly followed by LF counts as one break, so "a\r\nb" sends the lines "a"
            // and "b", while "a\n\nb" sends three lines with an empty one in the middle. A break
            // at the very end adds no extra empty line.
            if ((j < len - 1) && (buf[j] == '\r') && (buf[j + 1] == '\n')) {
                i++;
            }
        }
    }

    /**
     * Reads a byte, waiting until one is there
     * @throws java.io.IOException
     */
    private int readByte() throws IOException {
        if (readPos < available) {
            readPos++;
            // The byte is sign-extended, so values from 128 up come back negative; readLine casts
            // back to byte and masks with 0xff before decoding.
            return buffer[readPos - 1];
        } else {
            while (true) {
                if (closed) {
                    throw new IOException("Connection closed");
                }

                if (readPos < available) {
                    readPos++;
                    return buffer[readPos - 1];
                }
                
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
        }
    }

    public static byte[] toBytes(String str) {
        int i, j, b, pos = 0;
        byte[] buf = new byte[str.length()];

        b = 0;
        for (i = 0; i < str.length(); i++) {
            b = str.charAt(i);
            // Only characters above '{' are looked up in charMap, and a match is replaced by its
            // byte value; anything else keeps just the low 8 bits of its code.
            if (b > '{') {
                for (j = 0; j < charMap.length; j++) {
                    if (charMap[j][1] == b) {
                        b = charMap[j][0];
                        break;
                    }
                }
            }
            buf[pos++] = (byte) b;
        }

        return buf;
    }

    /**
     * Reads a newline-terminated ("\r\n" is accepted) string from the server
     * @throws java.io.IOException
     */
    public final synchronized String readLine() throws IOException {
        // Rebuilds the same identity-plus-charMap table if the static field is null.
        if (decodeTable == null) {
            decodeTable = new char[256];
            for (int i = 0; i < 256; i++) {
                decodeTable[i] = (char) i;
            }

            for (int i = 0; i < charMap.length; i++) {
                decodeTable[charMap[i][0]] = charMap[i][1];
            }
        }

        // lineBuilder and lineBuffer are reused across calls, and synchronized keeps two callers
        // from mixing their contents.
        if (lineBuilder == null) {
            lineBuilder = new StringBuffer();
            lineBuilder.ensureCapacity(256);
        }

        byte b;
        int i = 0;

        while (true) {
            try {
                b = (byte) readByte();
            } catch (Exception e) {
                close();
                throw new IOException("Connection closed");
            }
            
            // A line ends at LF, and CR bytes are dropped wherever they appear, so "\r\n" and a
            // bare "\n" both end a line.
            if (b == '\n') {
                break;
            } else if (b == '\r') {
                continue;
            }

            lineBuffer[i++] = b;

            // Stops at 1023 bytes even without a line end; the remaining bytes start the next
            // readLine.
            if (i == (lineBuffer.length - 1)) {
                break;
            }
        }

        lineBuilder.setLength(0);

        for (int j = 0; j < i; j++) {
            // Masking turns the signed byte into an index from 0 to 255 in decodeTable.
            lineBuilder.append(decodeTable[lineBuffer[j] & 0x000000ff]);
        }

        // "Recently read" lines
        recentLines[recentIndex] = lineBuilder.toString();
        recentIndex = (recentIndex + 1) % 5;

        return lineBuilder.toString();
    }

    /**
     * Converts binary data to a string for printing
     * @param bytes data to convert
     * @return decoded text
     */
    public static String toText(byte[] bytes) {
        StringBuffer ret = new StringBuffer(bytes.length);

        for (int i = 0; i < bytes.length; i++) {
            ret.append(decodeTable[bytes[i] & 0x000000ff]);
        }
        
        return ret.toString();
    }

    public final void run() {
        int size = 0;

        try {
            boolean block = false;
            boolean valid = false;
            boolean write = false;
            boolean read = false;

            while (!closed) {
                read = false;

                // Reads only while the buffer has room, and new bytes always go in at index
                // available.
                if (available < buffer.length) {
                    try {
                        size = input.available();
                    } catch (IOException e) {
                        closed = true;
                        break;
                    }

                    if (size > 0) {
                        // Caps the bulk read at the free space; with available 1000 and 100 bytes
                        // waiting, only 24 are read.
                        if (size > (buffer.length - available)) {
                            size = buffer.length - available;
                        }
                        
                        try {
                            size = input.read(buffer, available, size);
                        } catch (IOException e) {
                            closed = true;
                            break;
                        }
                        
                        available += size;
                    } else {
                        // With nothing reported as waiting, a single-byte read blocks; -1 means
                        // the peer closed the stream.
                        try {
                            if ((size = input.read()) == -1) {
                                closed = true;
                                break;
                            }

                            buffer[available] = (byte) size;
                            available++;

                            read = true;
                        } catch (IOException twte) {
                            // A timeout exception leaves the link open and the loop retries; any
                            // other IOException marks the link closed.
                            if (twte.toString().indexOf("timed out") == -1) {
                                closed = true;
                            }
                            continue;
                        }
                    }
                } else if (readPos == buffer.length) {
                    // Positions are rewound only once the buffer is full and every byte has been
                    // consumed; until then a full buffer just makes the loop wait.
                    available = 0;
                    readPos = 0;
                    continue;
                }

                // Sleeps 100 ms, except right after a blocking single-byte read, which has already
                // waited for data.
                if (!read) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }

        // Whatever ended the loop, the streams and socket are released.
        close();
    }
}
