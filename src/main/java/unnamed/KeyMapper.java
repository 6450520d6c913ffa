/*
 * Translates a raw key code into a Canvas game action. When useNativeKeys is set, it asks the
 * canvas directly, with 999 on an exception. Otherwise a fixed table built on each call decides,
 * and codes it maps to 0 give no action.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class KeyMapper {
   public static boolean useNativeKeys;

   static {
      useNativeKeys = false;
   }

   public static final int mapKeyCode(Canvas canvas, int keyCode) {
      if(useNativeKeys) {
         int action = 0;

         try {
            action = canvas.getGameAction(keyCode);
         } catch (Exception e) {
            System.out.println("invalid getGameAction key");
            action = 999;
         }

         return action;
      } else {
         // pairs of raw key code and game action
         int[][] table = new int[][]{{-1, Canvas.UP}, {-4, Canvas.RIGHT}, {-2, Canvas.DOWN}, {-3, Canvas.LEFT}, {-6, 0}, {-7, 0}, {-5, Canvas.FIRE}, {-10, Canvas.FIRE},
               {Canvas.KEY_NUM1, 0}, {Canvas.KEY_NUM2, Canvas.UP}, {Canvas.KEY_NUM3, 0}, {Canvas.KEY_NUM4, Canvas.LEFT}, {Canvas.KEY_NUM5, Canvas.FIRE}, {Canvas.KEY_NUM6, Canvas.RIGHT},
               {Canvas.KEY_NUM7, Canvas.GAME_A}, {Canvas.KEY_NUM8, Canvas.DOWN}, {Canvas.KEY_NUM9, Canvas.GAME_B}, {Canvas.KEY_NUM0, 0}, {Canvas.KEY_STAR, Canvas.GAME_C}, {Canvas.KEY_POUND, Canvas.GAME_D}};

         // The first match wins; codes not in the table fall back to the canvas.
         for(int i = 0; i < table.length; ++i) {
            if(table[i][0] == keyCode) {
               return table[i][1];
            }
         }

         // 999 stays as the result when the canvas throws, and HudScreen treats it as no action.
         int action = 999;

         try {
            action = canvas.getGameAction(keyCode);
         } catch (Exception e) {
            ;
         }

         return action;
      }
   }

   public static final void bindDisplay(MIDlet midlet) {
      Display.getDisplay(midlet);
   }

}
