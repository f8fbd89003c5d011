/*
 * Extends a message list so that flagged messages get a marker drawn in a column to their left.
 * appendMarked records which index a flagged message takes, relayoutMessages widens the list
 * leftward and moves every label right by the column width, and paint draws the list first and
 * then a marker beside each flagged message in view. The marker image and column width are static
 * and shared by every instance; setMarkerImage rebuilds the image only when the font size changes.
 */
package unnamed;

import chat.ChatMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Message list with a marker column for flagged messages
public final class ChatMessageList extends MessageList {
   private static Image markerImage = null;
   private static int lastStamp = -1;

   private static int markerSpace = 25;

   /**
    * The first two arguments are ignored, so the list always starts at 0,0 with width k and height
    * l.
    */
   public ChatMessageList(int i, int j, int k, int l) {
      super(0, 0, k, l);
   }

   public static void setMarkerImage(Image aimg) {
      // The column is one glyph wide plus 2 pixels, recomputed on every call even when the font is
      // unchanged.
      markerSpace = Painter.glyphWidth + 2;

      // adjust the marker image for font size
      if (BaseCanvas.fontSize != lastStamp) {
         lastStamp = BaseCanvas.fontSize;

         if (aimg != null) {
            markerImage = Image.createImage(Painter.glyphWidth, Painter.fontHeight);
            Graphics g = markerImage.getGraphics();
            // The negative offsets line up the bottom-right corners and crop the source from the
            // top-left; a 12x14 source drawn into 8x10 lands at -4,-4.
            g.drawImage(aimg, -aimg.getWidth() + markerImage.getWidth(), -aimg.getHeight() + markerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            return;
         }

         // Without a source image paint falls back to an asterisk.
         markerImage = null;
      }
   }

   private Vector markedIndexes = new Vector();

   public final void clearChildren() {
      markedIndexes.removeAllElements();

      super.clearChildren();
   }

   public final void appendMarked(String s, int color, int attr) {
      if (attr > 0) {
         // Size is read before the add, so with 3 messages present the flagged one is recorded as
         // index 3.
         markedIndexes.addElement(new Integer(messages.size()));
      }

      super.addTextMessage(null, s, color);
   }

   public final synchronized void relayoutMessages() {
      // need to push the messages right
      // as we have to add a marker column

      if (markedIndexes.size() > 0) {
         // Moving left and widening by the same amount keeps the right edge fixed.
         setX(getX() - markerSpace);
         setWidth(getWidth() + markerSpace);

         int msgcount = messages.size();

         for (int aint = 0; aint < msgcount; aint++) {
            TextLabel2 atextlabel = (TextLabel2) messages.elementAt(aint);
            atextlabel.setX(atextlabel.getX() + markerSpace);
         }
      }
   }

   public final synchronized void paint(Painter painter) {
      super.paint(painter);

      int markers = markedIndexes.size();

      if (markers > 0) {
         painter.resetOrigin();
         painter.setClipRect(getX(), getY() + 1, getWidth(), getHeight() - 1);
         // Labels use content coordinates, so subtracting viewTop applies the scroll.
         painter.translate(getX(), getY() - viewTop);

         String s = "*";

         int phagebottom = viewTop + getHeight();

         for (int j = 0; j < markers; j++) {
            int messageIndex = ((Integer) markedIndexes.elementAt(j)).intValue();

            TextLabel2 atextlabel = (TextLabel2) messages.elementAt(messageIndex);

            // vertically centre the marker on the message
            int middleY = atextlabel.getY() + (atextlabel.getHeight() - Painter.fontHeight) / 2;

            // draw only markers inside the visible area
            if (middleY + Painter.fontHeight >= viewTop && middleY <= phagebottom) {
               // Centres the glyph in the column; label x 30, space 10, glyph 8 gives 30-5-4=21.
               int markerX = atextlabel.getX() - markerSpace / 2 - Painter.glyphWidth / 2;

               if (markerImage != null) {
                  painter.drawImage(markerImage, markerX, middleY, Graphics.TOP | Graphics.LEFT);
               } else {
                  painter.drawPixelText(s,  markerX, middleY - Painter.fontHeight + 2, Graphics.TOP | Graphics.LEFT, 0);
               }
            }
         }
      }
   }

   public final void onKey(int key, int state) {
      super.onKey(key, state);

      // Only states 1 and 6 go on, after the parent has already handled the key.
      if (state != 1 && state != 6) {
         return;
      }

      TextLabel2 label = (TextLabel2) currentItem();

      if (label == null) {
         return;
      }

      // Continues only when the label text equals the current user.
      boolean isownmessage = ChatMidlet.messageStore.link.currentUser().equals(label.getText());

      if (!isownmessage) {
         return;
      }

      // If it is the only message it is removed instead; otherwise the key goes to the parent a
      // second time.
      if (messages.size() == 1) {
         removeMessage(null, false);
         return;
      }

      if (state == 1) {
         super.onKey(key, state);
      } else if (state == 6) {
         super.onKey(key, state);
      }
   }
}
