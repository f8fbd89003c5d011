/*
 * Stand-in for JSR-135 (MMAPI) javax.microedition.media.control.RecordControl, which the emulator's
 * MIDP library does not carry. Only the members the client calls. Compiled for tests and runs only,
 * never packed into the MIDlet jar. The capture player that implements it is
 * javax.microedition.media.CapturePlayer (stubs/).
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

    /** Sets the stream the recorded data is written to on commit. */
    void setRecordStream(OutputStream stream);

    /** Starts recording; data is taken only while the player is started. */
    void startRecord();

    /** Pauses recording. */
    void stopRecord();

    /** Ends the recording and writes the recorded clip to the record stream. */
    void commit() throws IOException;
}
