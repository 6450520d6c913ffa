/*
 * Holds the display size read once from HudScreen.instance at class initialization, along with
 * content dimensions equal to it and halves rounded down. A null instance at that moment makes
 * initialization fail.
 */
package unnamed;

public final class ScreenLayout {
   public static boolean initialized = true;
   public static final int screenWidth = HudScreen.instance.getWidth();
   public static final int halfScreenWidth;
   public static final int screenHeight;
   public static final int halfScreenHeight;
   public static final int contentWidth;
   public static final int halfContentWidth;
   public static final int contentHeight;
   public static final int halfContentHeight;

   static {
      halfScreenWidth = screenWidth / 2;
      screenHeight = HudScreen.instance.getHeight();
      halfScreenHeight = screenHeight / 2;
      contentWidth = screenWidth;
      halfContentWidth = contentWidth / 2;
      contentHeight = screenHeight;
      halfContentHeight = contentHeight / 2;
   }

}
