package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class KeyMapper {
   public static boolean useNativeKeys;

   static {
      new Hashtable();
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
         int[][] table = new int[][]{{-1, 1}, {-4, 5}, {-2, 6}, {-3, 2}, {-6, 0}, {-7, 0}, {-5, 8}, {-10, 8}, {49, 0}, {50, 1}, {51, 0}, {52, 2}, {53, 8}, {54, 5}, {55, 9}, {56, 6}, {57, 10}, {48, 0}, {42, 11}, {35, 12}};

         for(int i = 0; i < table.length; ++i) {
            if(table[i][0] == keyCode) {
               return table[i][1];
            }
         }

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
