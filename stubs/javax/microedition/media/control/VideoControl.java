/*
 * Stand-in for JSR-135 (MMAPI) javax.microedition.media.control.VideoControl, which the emulator's
 * MIDP library does not carry. Only the members the client calls. Compiled for tests and runs only,
 * never packed into the MIDlet jar. The capture player that implements it is
 * javax.microedition.media.CapturePlayer (stubs/).
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** Display mode that draws the video straight onto a Canvas. */
    int USE_DIRECT_VIDEO = 1;

    /** Binds the video to a display object (a Canvas for USE_DIRECT_VIDEO). */
    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    /** Takes a picture; type is e.g. "encoding=jpeg" or null for the default encoding. */
    byte[] getSnapshot(String type) throws MediaException;
}
