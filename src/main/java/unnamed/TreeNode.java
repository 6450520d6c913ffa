/*
 * Plain data node holding position, size, flip flag, icon, links to four neighbours and an item
 * list; only depthAt computes anything.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TreeNode {

    public boolean dynamic;
    public Vector items;
    public int index;
    public int srcX;
    public int srcY;
    public int width;
    public int height;
    public int anchorX;
    public int anchorY;
    public int x;
    public int y;
    public TreeNode rightNeighbor;
    public TreeNode leftNeighbor;
    public TreeNode upNeighbor;
    public TreeNode downNeighbor;
    public boolean flipped;
    public Image icon;

    public TreeNode(boolean dynamic) {
        this.dynamic = dynamic;
        items = new Vector();
    }

    /**
     * Returns y minus half the horizontal distance from x, rounded down for odd distances. For
     * example, x 100, y 50 and screenX 60 give 50 - 20 = 30.
     */
    public final int depthAt(int screenX) {
        return y - (screenX < x ? x - screenX >> 1 : screenX - x >> 1);
    }
}
