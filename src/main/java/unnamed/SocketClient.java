/*
 * Wraps a socket opened through the MIDP Connector API and starts a background thread (run) that
 * copies incoming bytes into a shared 1024-byte buffer. Callers take those bytes through read,
 * readByte and readLine. writePos marks how far the thread has filled the buffer and readPos how
 * far callers have consumed it; both go back to zero only once the whole buffer has been read.
 * Outgoing text passes through encode and writeLine, and incoming lines through decodeTable, both
 * built from charTable's one-byte mapping. Every line read is also stored in a static five-slot
 * history ring.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketClient implements Runnable
{
  private Thread reader;
  private SocketConnection socket;
  private OutputStream output;
  private InputStream input;
  
  /**
   * These three are volatile because the reader thread and the calling threads share them without
   * locks; the thread only advances writePos and callers only advance readPos.
   */
  private volatile boolean closed = false;
  private volatile int writePos = 0;
  private volatile int readPos = 0;
  private byte[] buffer = new byte[1024];
  /**
   * Carriage return and line feed, appended after every line that writeLine sends.
   */
  private static final byte[] lineEnding = new byte[] { 13, 10 };
  /**
   * readLine collects raw line bytes here, so one call returns at most 1023 bytes.
   */
  private byte[] lineBytes = new byte[1024];
  private StringBuffer lineText = null;
  
  /**
   * The last five lines read by any instance, since both fields are static; historyIndex is the
   * next slot to overwrite.
   */
  public static String[] history = new String[5];
  public static int historyIndex = 0;
  
  public final void connect(String server, int port, boolean useSSL)
    throws IOException
  {
    String ssl= useSSL? "s" : "";
    socket= (SocketConnection) Connector.open(ssl + "socket://" + server + ":" + port);
    socket.setSocketOption(SocketConnection.LINGER, 5);
    socket.setSocketOption(SocketConnection.KEEPALIVE, 5);
    try
    {
      input = socket.openInputStream();
      output = socket.openOutputStream();
    }
    catch (IOException e)
    {
      // Closes the socket that was already opened before rethrowing; the reader thread is never
      // started in this case.
      disconnect();
      throw e;
    }
    // Started only after both streams exist, because run reads from input directly.
    reader = new Thread(this);
    reader.start();
  }
  
  public final void disconnect()
  {
    // Set first so that the polling loops in read, readByte and run stop on their next pass.
    closed = true;
    try
    {
      // Each close has its own try so that a failure on one stream still lets the others close.
      if (this.input != null) this.input.close();
      input = null;
    }
    catch (Exception ioe) {}
    try
    {
      if (this.output != null) this.output.close();
      output = null;
    }
    catch (Exception ioe) {}
    try
    {
      if (this.socket != null) this.socket.close();
      socket = null;
    }
    catch (Exception ioe) {}
  }
  
  public final int available()
    throws IOException
  {
    return readPos < writePos? writePos - readPos : 0;
  }
  
  public final int read(byte[] buffer, int offset, int length)
    throws IOException
  {
    // Polls every 50 ms; bytes already buffered are returned even after closed is set, and the
    // exception comes only once they are used up.
    while (readPos >= writePos)
    {
      if (closed) throw new IOException("Connection closed");
      try { Thread.sleep(50); }
      catch (Exception e) {}
    }
    // Clamps the copy to the unread bytes and to the room left in the caller's array: with readPos
    // 100, writePos 300, length 500, offset 0 and a 150-byte array, length becomes 200 and then
    // 150.
    if (length > writePos- readPos) length = writePos- readPos;
    if (offset+ length > buffer.length) length = buffer.length- offset;
    System.arraycopy(this.buffer, readPos, buffer, offset, length);
    readPos+= length;
    return length;
  }
  
  public final void write(byte[] data, int offset, int length)
    throws IOException
  {
    // Reads the field once, so a concurrent disconnect that nulls output cannot strike between the
    // check and the write.
    OutputStream out = output;
    if (out == null) throw new IOException("Connection closed");
    out.write(data, offset, length);
    out.flush();
  }
  
  public final boolean isOpen()
  {
    return !closed;
  }

  public static SocketClient create()
  {
    return new SocketClient();
  }
  
  public final void writeLine(String line)
    throws IOException
  {
    
    byte[] buffer = encode(line);
    int length = buffer.length;
    // An empty string sends only CR LF.
    if (line.length() == 0)
    {
      write(lineEnding, 0, 2);
      return;
    }
    int pos = 0;
    // Splits at every CR or LF and sends each piece followed by CR LF, so "a\n\nb" goes out as
    // "a", an empty line and "b".
    while (pos < length)
    {
      int endPos = pos;
      while (endPos < length && buffer[endPos] != 10 && buffer[endPos] != 13)
        endPos++;
      byte[] lineBytes = new byte[endPos- pos+ 2];
      System.arraycopy(buffer, pos, lineBytes, 0, endPos- pos);
      System.arraycopy(lineEnding, 0, lineBytes, endPos - pos, 2);
      write(lineBytes, 0, lineBytes.length);
      // A CR directly followed by LF counts as one break, so "a\r\nb" yields two lines, not three.
      if (endPos < length - 1 && buffer[endPos] == 13 && buffer[(endPos + 1)] == 10) endPos++;
      pos = endPos + 1;
    }
  }
  
  private int readByte()
    throws IOException
  {
    // The cast to byte makes values 128 to 255 come back negative; readLine undoes this with &
    // 0xFF.
    if (readPos < writePos) return(byte) buffer[readPos++];
    while (true)
    {
      if (closed) throw new IOException("Connection closed");
      if (readPos < writePos) return (byte) buffer[readPos++];
      try { Thread.sleep(50); }
      catch (Exception e) {}
    }
  }
  
  /**
   * Each pair holds a one-byte code in the first column and a character in the second; encode maps
   * characters to codes and buildDecodeTable maps codes back to characters.
   */
  public static char[][] charTable = { { '|', '£' }, { 128, 'Ђ' }, { 129, 'Ѓ' }, { 130, '‚' }, { 131, 'ѓ' }, { 132, '„' },
    { 133, '…' }, { 134, '†' }, { 135, '‡' }, { 136, '€' }, { 137, '‰' }, { 138, 'Љ' }, { 139, '‹' },
    { 140, 'Њ' }, { 141, 'Ќ' }, { 142, 'Ћ' }, { 143, 'Џ' }, { 144, 'ђ' }, { 145, '‘' }, { 146, '’' },
    { 147, '“' }, { 148, '”' }, { 149, '•' }, { 150, '–' }, { 151, '—' }, { 153, '™' }, { 154, 'љ' },
    { 155, '›' }, { 156, 'њ' }, { 157, 'ќ' }, { 158, 'ћ' }, { 159, 'џ' }, { 161, 'Ў' }, { 162, 'ў' },
    { 163, 'Ј' }, { 165, 'Ґ' }, { 168, 'Ё' }, { 170, 'Є' }, { 175, 'Ї' },
    { 178, 'І' }, { 179, 'і' }, { 180, 'ґ' }, { 184, 'ё' }, { 185, '№' }, { 186, 'є' },
    { 188, 'ј' }, { 189, 'Ѕ' }, { 190, 'ѕ' }, { 191, 'ї' }, { 192, 'А' }, { 193, 'Б' },
    { 194, 'В' }, { 195, 'Г' }, { 196, 'Д' }, { 197, 'Е' }, { 198, 'Ж' }, { 199, 'З' }, { 200, 'И' },
    { 201, 'Й' }, { 202, 'К' }, { 203, 'Л' }, { 204, 'М' }, { 205, 'Н' }, { 206, 'О' }, { 207, 'П' },
    { 208, 'Р' }, { 209, 'С' }, { 210, 'Т' }, { 211, 'У' }, { 212, 'Ф' }, { 213, 'Х' }, { 214, 'Ц' },
    { 215, 'Ч' }, { 216, 'Ш' }, { 217, 'Щ' }, { 218, 'Ъ' }, { 219, 'Ы' }, { 220, 'Ь' }, { 221, 'Э' },
    { 222, 'Ю' }, { 223, 'Я' }, { 224, 'а' }, { 225, 'б' }, { 226, 'в' }, { 227, 'г' }, { 228, 'д' },
    { 229, 'е' }, { 230, 'ж' }, { 231, 'з' }, { 232, 'и' }, { 233, 'й' }, { 234, 'к' }, { 235, 'л' },
    { 236, 'м' }, { 237, 'н' }, { 238, 'о' }, { 239, 'п' }, { 240, 'р' }, { 241, 'с' }, { 242, 'т' },
    { 243, 'у' }, { 244, 'ф' }, { 245, 'х' }, { 246, 'ц' }, { 247, 'ч' }, { 248, 'ш' }, { 249, 'щ' },
    { 250, 'ъ' }, { 251, 'ы' }, { 252, 'ь' }, { 253, 'э' }, { 254, 'ю' }, { 255, 'я' } };
  
  /**
   * Each char becomes exactly one byte: chars above 123 are searched for in charTable's second
   * column and replaced by the first column, and any char not found is cast, keeping only its low
   * 8 bits.
   */
  public static byte[] encode(String str)
  {
    byte[] buf = new byte[str.length()];
    int i = 0;
    for (int n = 0; n < str.length(); n++)
    {
      char ch = str.charAt(n);
      if (ch > 123)
        for (int j = 0; j < charTable.length; j++) if (charTable[j][1] == ch)
        {
          ch = charTable[j][0];
          break;
        }
      buf[(i++)] = ((byte) ch);
    }
    return buf;
  }
  
  /**
   * Must stay below charTable, because static fields initialise in textual order and
   * buildDecodeTable reads charTable.
   */
  private static char[] decodeTable = buildDecodeTable();
  
  private static char[] buildDecodeTable()
  {
    char[] decodeTable = new char[256];
    // Starts as the identity mapping, so codes missing from charTable decode to the char with the
    // same value.
    for (int i = 0; i < decodeTable.length; i++) decodeTable[i] = ((char) i);
    for (int i = 0; i < charTable.length; i++) decodeTable[charTable[i][0]] = charTable[i][1];
    return decodeTable;
  }
  
  public final synchronized String readLine()
    throws IOException
  {
    // Allocated once and reused; synchronized keeps two callers from filling it at the same time.
    if (lineText == null)
    {
      lineText = new StringBuffer();
      lineText.ensureCapacity(256);
    }
    int length = 0;
    while (true)
    {
      byte b;
      try
      {
        // Any failure while waiting, including a closed connection, tears the socket down and is
        // reported as closed.
        b = (byte) readByte();
      }
      catch (Exception ioe)
      {
        disconnect();
        throw new IOException("Connection closed");
      }
      // LF ends the line and CR is dropped anywhere; once 1023 bytes are collected the line is cut
      // and the rest comes back on the next call.
      if (b == 10) break;
      if (b != 13)
      {
        lineBytes[length++] = b;
        if (length == lineBytes.length - 1) break;
      }
    }
    lineText.setLength(0);
    for (int i = 0; i < length; i++) lineText.append(decodeTable[(lineBytes[i] & 0xFF)]);
    // Recorded before returning; after five lines the oldest entry is overwritten.
    history[historyIndex] = lineText.toString();
    historyIndex = (historyIndex + 1) % history.length;
    return lineText.toString();
  }
  
  public static String decode(byte[] buffer) {
    StringBuffer sb = new StringBuffer(buffer.length);
    for (int i = 0; i < buffer.length; i++) sb.append(decodeTable[(buffer[i] & 0xFF)]);
    return sb.toString();
  }
  
  public final void run()
  {
    try
    {
      while (!closed)
      {
        int b;
        // Fills only while room remains; once full it waits until readers have consumed
        // everything.
        if (this.writePos < this.buffer.length)
        {
          int len=0;
          try
          {
            // Asks how many bytes are ready so it can read them in bulk without blocking, clipped
            // to the free room at 261.
            len= this.input.available();
          }
          catch (IOException ioe)
          {
            closed = true;
            continue;
          }
          if (len > 0)
          {
            if (buffer.length - writePos < len) len = buffer.length - writePos;
            try
            {
              len= this.input.read(this.buffer, this.writePos, len);
            }
            catch (IOException ioe)
            {
              closed = true;
              continue;
            }
            writePos += len;
          }
          else try
          {
            // When nothing is reported ready, a single blocking read waits for one byte; -1 means
            // end of stream and closes.
            b = this.input.read();
            if (b == -1)
            {
              closed = true;
              continue;
            }
            else
            {
              this.buffer[this.writePos] = ((byte) b);
              this.writePos += 1;
            }
          }
          catch (IOException ioe)
          {
            // An IOException whose text contains "timed out" is treated as no data yet and reading
            // continues; any other exception closes.
            if (ioe.toString().indexOf("timed out") == -1)
              closed = true;
            continue;
          }
        }
        else if (this.readPos == this.buffer.length)
        {
          // reset the write position first so readers wait until both are cleared
          this.readPos = (this.writePos = 0);
          continue;
        }
        // Sleeps 100 ms between passes, including while the buffer is full but not yet fully
        // consumed.
        try { Thread.sleep(100); } catch (Exception ie) {}
      }
    }
    catch (Exception e) {}
    // Runs whenever the loop ends, whether it saw closed or an unexpected exception, so the
    // streams and socket are always released.
    disconnect();
  }
}
