package chatserver;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The chat protocol's wire format, as the client (unnamed.SocketClient) speaks it: one byte per
 * character in the client's table (windows-1251, except that byte 0x7C reads as the pound sign),
 * lines ending in CRLF (a lone LF is accepted too), and raw binary blocks on the same stream.
 */
final class Wire {
    private static final char[] DECODE = new char[256];

    static {
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        String cp1251 = new String(all, Charset.forName("windows-1251"));
        for (int i = 0; i < 256; i++) {
            char c = cp1251.charAt(i);
            // bytes the table does not map (0x98) stay Latin-1, as in the client
            DECODE[i] = (c == '\uFFFD') ? (char) i : c;
        }
        DECODE['|'] = '\u00A3';
    }

    private Wire() {
    }

    static String decode(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = offset; i < offset + length; i++) {
            sb.append(DECODE[data[i] & 0xFF]);
        }
        return sb.toString();
    }

    static String decode(byte[] data) {
        return decode(data, 0, data.length);
    }

    static byte[] encode(String text) {
        byte[] out = new byte[text.length()];
        for (int n = 0; n < text.length(); n++) {
            char ch = text.charAt(n);
            int b = ch < 128 ? ch : '?';
            if (ch >= 128) {
                for (int i = 128; i < 256; i++) {
                    if (DECODE[i] == ch) {
                        b = i;
                        break;
                    }
                }
                if (ch == '\u00A3') {
                    b = '|';
                }
            }
            out[n] = (byte) b;
        }
        return out;
    }

    /** Reads one line without its CR/LF; null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return decode(line.toByteArray());
    }

    static byte[] readBytes(InputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        int read = 0;
        while (read < size) {
            int n = in.read(data, read, size - read);
            if (n < 0) {
                throw new EOFException("connection closed during upload");
            }
            read += n;
        }
        return data;
    }
}
