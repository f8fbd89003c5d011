/*
 * Holds a palette of colors, fonts, padding and opacity, with a registry of themes by integer id.
 * The shared defaultTheme reads its values from the /c.dat resource. register creates themes that
 * hold only the field defaults, for the caller to fill in. forId returns the given fallback, or
 * defaultTheme when there is none, for a negative or unregistered id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class Theme {
   public static final Theme defaultTheme = new Theme(true);
   private static final Hashtable themes = new Hashtable();
   public int version = 0;
   public int colorBackground = 16777132;
   public int colorAccent = 16711680;
   public int colorPanel = 15510632;
   public int colorText = 5915961;
   public int colorLight = 16777215;
   public int colorSelect = 255;
   public int colorFocus = 16242613;
   public int colorWhite = 16777215;
   public int colorBlack = 0;
   public int colorMuted = 11842740;
   public int colorLink = 255;
   public int colorHeader = 4795145;
   public int colorShadow = 8409886;
   public int colorBorder = 11635036;
   public int colorDisabled = 5329172;
   public int colorHover = 12040058;
   public int colorTitle = 15395501;
   public int colorIcon = 8684615;
   public ThemeFont fontNormal = null;
   public ThemeFont fontBold = null;
   public ThemeFont fontSmall = null;
   public ThemeFont fontLarge = null;
   public ThemeFont fontHeader = null;
   public ThemeFont fontMono = null;
   public int padding = 0;
   public int opacity = 100;

   public static Theme forId(int id, Theme fallback) {
      if(id < 0) {
         if(fallback != null) {
            return fallback;
         } else {
            return defaultTheme;
         }
      } else {
         Theme theme = (Theme)themes.get(new Integer(id));
         if(theme == null) {
            if(fallback != null) {
               return fallback;
            } else {
               return defaultTheme;
            }
         } else {
            return theme;
         }
      }
   }

   public static Theme register(int id) {
      Theme theme = new Theme();
      // Registering an id again replaces the earlier theme for it.
      themes.put(new Integer(id), theme);
      return theme;
   }

   private Theme() {
   }

   private Theme(boolean isDefault) {
      InputStream is = null;
      try {
         is = this.getClass().getResourceAsStream("/c.dat");
         // Any failure stops reading at that point, including a missing resource, where is is null
         // and the first read throws. Fields read so far keep the file's values and the rest keep
         // their initial values.
         DataInputStream dis = new DataInputStream(is);
         this.version = dis.readInt();
         this.colorBackground = dis.readInt();
         this.colorAccent = dis.readInt();
         this.colorPanel = dis.readInt();
         this.colorText = dis.readInt();
         this.colorLight = dis.readInt();
         this.colorSelect = dis.readInt();
         this.colorFocus = dis.readInt();
         this.colorWhite = dis.readInt();
         this.colorBlack = dis.readInt();
         this.colorMuted = dis.readInt();
         this.colorLink = dis.readInt();
         this.colorHeader = dis.readInt();
         this.colorShadow = dis.readInt();
         this.colorBorder = dis.readInt();
         this.colorDisabled = dis.readInt();
         this.colorHover = dis.readInt();
         this.colorTitle = dis.readInt();
         this.colorIcon = dis.readInt();
         dis.readInt();
         this.padding = dis.readByte();
         this.opacity = dis.readByte();
      } catch (Exception e) {
      } finally {
         if(is != null) {
            try {
               is.close();
            } catch (Exception e) {
            }
         }
      }
   }
}
