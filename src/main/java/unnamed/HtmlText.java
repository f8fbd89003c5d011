/*
 * Carries a run of text with its link, style flags, size and font. One constructor takes plain
 * text with minimum and maximum bounds; the other decodes HTML entities in raw text and takes a
 * fixed width and height. Style flags are single bits: applyFont maps 2, 4 and 8 to the MIDP bold,
 * italic and underlined style bits, and the static helpers add, remove or test one bit without
 * disturbing the others.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class HtmlText {
   public Font font = null;
   public int styleFlags = 0;
   public int width = 0;
   public int height = 0;
   public String rawText = null;
   public String linkUrl = null;
   public String plainText = null;
   public int minWidth = -1;
   public int minHeight = -1;
   public int maxWidth = -1;
   public int maxHeight = -1;
   public Component span = null;
   /**
    * Entity names and their replacements are parallel arrays; entityCharArrays holds the names as
    * char arrays, so decodeEntities can index them per character.
    */
   private static final String[] entityNames = new String[]{"&lt;", "&gt;", "&nbsp;", "&amp;", "&quot;", "&copy;", "&reg;"};
   private static final String[] entityChars = new String[]{"<", ">", " ", "&", "\"", "\u00a9", "\u00ae"};
   private static char[][] entityCharArrays = new char[][]{entityNames[0].toCharArray(), entityNames[1].toCharArray(), entityNames[2].toCharArray(), entityNames[3].toCharArray(), entityNames[4].toCharArray(), entityNames[5].toCharArray(), entityNames[6].toCharArray()};

   /**
    * Minimums below 1 are stored as 0, while maximums are kept as given, including negatives.
    */
   public HtmlText(String plainText, String linkUrl, int minWidth, int minHeight, int maxWidth, int maxHeight) {
      this.minWidth = minWidth > 0 ? minWidth : 0;
      this.minHeight = minHeight > 0 ? minHeight : 0;
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
      this.plainText = plainText;
      this.linkUrl = linkUrl;
   }

   public HtmlText(String rawText, String linkUrl, int width, int height) {
      this.rawText = decodeEntities(rawText);
      this.linkUrl = linkUrl;
      this.width = width;
      this.height = height;
   }

   /**
    * Adds the value arithmetically rather than by a bit test, unlike addFlag.
    */
   public final void addStyle(int flag) {
      styleFlags += flag;
   }

   public final boolean hasStyle(int flag) {
      return (styleFlags & flag) != 0;
   }

   /**
    * Adds the bit only when it is clear: flags 6 with flag 2 stays 6, while flag 8 gives 14.
    */
   public static int addFlag(int flags, int flag) {
      return (flags & flag) != 0 ? flags : flags + flag;
   }

   public static int removeFlag(int flags, int flag) {
      return (flags & flag) != 0 ? flags - flag : flags;
   }

   public static boolean testFlag(int flags, int flag) {
      return (flags & flag) != 0;
   }

   public final void applyFont() {
      int style = 0;
      if (hasStyle(2)) {
         ++style;
      }
      if (hasStyle(4)) {
         style += 2;
      }
      if (hasStyle(8)) {
         style += 4;
      }
      // Uses the system face, with height passed as the MIDP font size value.
      font = Font.getFont(0, style, height);
   }

   public final boolean hasLink() {
      return linkUrl != null && linkUrl.length() > 0;
   }

   public final boolean hasPlainText() {
      return plainText != null;
   }

   /**
    * Replaces the seven listed entities; for example, "a&lt;b" becomes "a<b". A full match clears
    * every counter. The same string is returned when nothing was replaced.
    */
   private static String decodeEntities(String text) {
      // Number of characters matched so far for each entity
      int[] matched = new int[]{0, 0, 0, 0, 0, 0, 0};
      StringBuffer buffer = new StringBuffer();
      int start = 0;
      int length = text.length();
      char[] chars = text.toCharArray();
      for (int pos = 0; pos < length; ++pos) {
         char ch = chars[pos];
         for (int entity = 0; entity < matched.length; ++entity) {
            // Each character advances every entity whose next expected character it matches. On a
            // mismatch the counter restarts at 1 if the character begins that entity, so in
            // "&&lt;" the second & starts a fresh match.
            if (ch == entityCharArrays[entity][matched[entity]]) {
               if (++matched[entity] == entityCharArrays[entity].length) {
                  matched[0] = 0;
                  matched[1] = 0;
                  matched[2] = 0;
                  matched[3] = 0;
                  matched[4] = 0;
                  matched[5] = 0;
                  matched[6] = 0;
                  // Copies the text between the previous match and this entity's '&', then the
                  // replacement. For "a&lt;b", the match ends at pos 4, so "a" is copied, then
                  // "<", start moves to 5, and the tail appends "b".
                  buffer.append(text.substring(start, pos - entityCharArrays[entity].length + 1));
                  buffer.append(entityChars[entity]);
                  start = pos + 1;
                  break;
               }
            } else {
               matched[entity] = ch == entityCharArrays[entity][0] ? 1 : 0;
            }
         }
      }
      // start stays 0 only when no entity was replaced, because each match sets it to at least 1.
      if (start == 0) {
         return text;
      }

      buffer.append(text.substring(start));
      return buffer.toString();
   }
}
