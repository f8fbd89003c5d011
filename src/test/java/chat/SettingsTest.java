package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.CanvasController;
import unnamed.ColorScheme;
import unnamed.MessageList;
import unnamed.OptionsStore;
import unnamed.Utils;

/** Properties on the login screen: Save applies the font and chat colour and stores all in CHAT_OPTS, which a start reads back. */
public class SettingsTest {
    @Test
    public void savesAndAppliesSettings() throws Exception {
        Phone.startAtLogin();
        Phone.press(Phone.FIRE); // closes the first-run hint
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE); // Properties
        Phone.waitForScreen(ChatMidlet.settingsScreen);
        int popupWidth = Utils.minSize;
        int[] keys = {Phone.FIRE, Phone.DOWN, Phone.FIRE, // font size 9
            Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, // background colour 2
            Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, // clock on, enter/leave and scrolling off
            Phone.RIGHT_SOFT}; // Save
        for (int key : keys) {
            Phone.press(key);
        }
        Phone.waitForScreen(ChatMidlet.loginScreen);
        assertEquals(9, CanvasController.fontSize);
        assertEquals("the reloaded font leaves the popup size as the start set it", popupWidth, Utils.minSize);
        assertEquals(ColorScheme.colorPalette[0][2], ((MessageList) ChatMidlet.chatScreen.mainPanel.children.firstElement()).bgColor);

        OptionsStore.fontSize = OptionsStore.colorIndex = 0; // as at a new start, before the store is read
        OptionsStore.showClock = false;
        OptionsStore.showJoinLeave = OptionsStore.showBanners = true;
        OptionsStore.load();
        assertEquals(9, OptionsStore.fontSize);
        assertEquals(2, OptionsStore.colorIndex);
        assertTrue(OptionsStore.showClock);
        assertFalse(OptionsStore.showJoinLeave);
        assertFalse(OptionsStore.showBanners);
    }
}
