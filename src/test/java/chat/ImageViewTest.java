/*
 * Logs in, opens the own album, shows street.png full screen, and checks panning by grabbing the
 * display before and after each arrow press and comparing the pixels.
 */
package chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A photo of the album full screen; the arrow keys pan one larger than the screen; Back returns. */
public class ImageViewTest {
    @Test
    public void arrowsPanTheLargePhoto() throws Exception {
        Phone.startAtLogin();
        Phone.login("ann", "annpass");
        Phone.openOwnAlbum();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN); // street.png, 320x240
        Phone.press(Phone.FIRE); // Show
        Phone.waitForScreen(ChatMidlet.imageScreen);
        assertTrue(Phone.server.log.contains("ann> FD \"ann\" \"street.png\""));
        int[] start = pixels();
        Phone.press(Phone.RIGHT);
        int[] right = pixels();
        Phone.press(Phone.DOWN);
        // right is grabbed after RIGHT and before DOWN, and the last grab is taken after DOWN, so
        // each arrow must change the picture on its own.
        assertFalse(Arrays.equals(start, right));
        assertFalse(Arrays.equals(right, pixels()));
        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.waitForScreen(ChatMidlet.galleryScreen);
    }

    /**
     * Paints the emulator display into a new 176x220 image and reads its pixels back row by row,
     * with a scanline of 176, so that Arrays.equals can compare two grabs.
     */
    private static int[] pixels() {
        Image image = Image.createImage(176, 220);
        Phone.display().paint(image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }
}
