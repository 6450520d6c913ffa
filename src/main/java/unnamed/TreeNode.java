package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TreeNode {

    public boolean enabled;
    public Vector items;
    public int index;
    public int posX;
    public int posY;
    public int boundWidth;
    public int boundHeight;
    public int centerXOffset;
    public int centerYOffset;
    public int center;
    public int position;
    public TreeNode rightNeighbor;
    public TreeNode leftNeighbor;
    public TreeNode upNeighbor;
    public TreeNode downNeighbor;
    public boolean focused;
    public Image icon;

    public TreeNode(boolean enabled) {
        this.enabled = enabled;
        items = new Vector();
    }

    public final int computeOffset(int cameraPos) {
        return position - (cameraPos < center ? center - cameraPos >> 1 : cameraPos - center >> 1);
    }
}
