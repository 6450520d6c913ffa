/*
 * Acts as a search-tree node for pathfinding on IsoMap.instance, in one of two modes. Grid nodes
 * (kind 0) expand to their four orthogonal neighbours. Tile nodes (kind 1) expand to cells whose
 * codes link to this one. Each node keeps a path cost from the root, and estimatedCost adds the
 * Manhattan distance to the target. link reparents a node and recomputes costs through its whole
 * subtree.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class PathNode {
   private int kind;
   public int col;
   public int row;
   private Vector children;
   public PathNode parent;
   /**
    * Summed step cost from the root; Integer.MAX_VALUE marks an unreachable path and is propagated
    * rather than added, so it cannot overflow.
    */
   private int cost;
   public byte tileCode;

   private PathNode(PathNode parent, int kind) {
      this.kind = kind;
      this.parent = parent;
      this.children = new Vector();
   }

   /**
    * The child is first detached from any former parent's list, so a node appears under only one
    * parent; the relink then refreshes costs for the child and its descendants.
    */
   public final void link(PathNode child, boolean flag, int argA, int argB) {
      if(child.parent != null) {
         child.parent.children.removeElement(child);
      }
      this.children.addElement(child);
      child.relinkTo(this, flag, argA, argB);
   }

   public final int distanceTo(PathNode other) {
      return Math.abs(other.col - this.col) + Math.abs(other.row - this.row);
   }

   public final PathNode[] expand(PathNode start, PathNode goal, boolean flag, int argA, int argB) {
      return this.kind == 0?this.gridNeighbors(start, goal, flag, argA, argB):this.expandTiles(start, goal, flag, argA, argB);
   }

   public final boolean sameCell(PathNode other) {
      if(this.col == other.col && this.row == other.row) {
         return true;
      } else {
         return false;
      }
   }

   public final Vector collectNodes() {
      return this.kind == 0?this.collectGridCells():this.asSingleList();
   }

   /**
    * Example: cost 3 and target 2 columns and 1 row away gives 6; unreachable stays
    * Integer.MAX_VALUE.
    */
   public final int estimatedCost(PathNode target) {
      int distance = this.distanceTo(target);
      return this.cost == Integer.MAX_VALUE?Integer.MAX_VALUE:this.cost + distance;
   }

   /**
    * Grid nodes pack the column into the high 16 bits, so (2,5) hashes to 131077; tile nodes hash
    * to their code.
    */
   public final int hashCode() {
      return this.kind == 0?(this.col << 16) + this.row:this.tileCode;
   }

   public final void relinkTo(PathNode newParent, boolean flag, int argA, int argB) {
      this.parent = newParent;
      this.updateCost(flag, argA, argB);
      Enumeration elements = this.children.elements();

      while(elements.hasMoreElements()) {
         PathNode child = (PathNode)elements.nextElement();
         child.relinkTo(this, flag, argA, argB);
      }

   }

   /**
    * Same cell costs 0, a blocked target cell costs Integer.MAX_VALUE, and otherwise the cost is
    * the Manhattan distance, which is 1 between grid neighbours.
    */
   public final int costFrom(PathNode from, boolean flag, int argA, int argB) {
      return this.sameCell(from)?0:(!IsoMap.instance.isBlocked(this.col, this.row)?from.distanceTo(this):Integer.MAX_VALUE);
   }

   /**
    * A root costs 0. Example: a parent at 3 and an open neighbour give 4, while a blocked step or
    * an unreachable parent yields Integer.MAX_VALUE.
    */
   public final void updateCost(boolean flag, int argA, int argB) {
      int parentCost = this.parent == null?0:this.parent.cost;
      if(parentCost == Integer.MAX_VALUE) {
         this.cost = Integer.MAX_VALUE;
      } else {
         int stepCost = 0;
         if(this.parent != null) {
            stepCost = this.costFrom(this.parent, flag, argA, argB);
         }

         if(stepCost == Integer.MAX_VALUE) {
            this.cost = Integer.MAX_VALUE;
         } else {
            this.cost = parentCost + stepCost;
         }
      }
   }

   public static final PathNode createGridNode(PathNode parent, int col, int row, boolean flag, int argA, int argB) {
      PathNode node;
      (node = new PathNode(parent, 0)).col = col;
      node.row = row;
      node.updateCost(flag, argA, argB);
      return node;
   }

   public final PathNode[] gridNeighbors(PathNode start, PathNode goal, boolean flag, int argA, int argB) {
      PathNode[] nodes;
      (nodes = new PathNode[4])[0] = createGridNode(this, this.col - 1, this.row, flag, argA, argB);
      nodes[1] = createGridNode(this, this.col + 1, this.row, flag, argA, argB);
      nodes[2] = createGridNode(this, this.col, this.row - 1, flag, argA, argB);
      nodes[3] = createGridNode(this, this.col, this.row + 1, flag, argA, argB);
      return nodes;
   }

   public final Vector collectGridCells() {
      Vector cells = new Vector();
      byte tile;
      // high bit marks a tile that belongs to a room
      if(((tile = IsoMap.instance.tileAt(this.col, this.row)) & 128) != 0) {
         // The room code is the tile with its high bit cleared; the fill gathers that room's cells
         // into the vector.
         IsoMap.instance.floodFill((byte)(tile & -129), this.col, this.row, cells);
      } else {
         cells.addElement(this);
      }

      return cells;
   }

   public final Vector asSingleList() {
      Vector list;
      (list = new Vector()).addElement(this);
      return list;
   }

   /**
    * Returns the low 7 bits for room tiles and -1 for others.
    */
   public final byte getTileCode() {
      byte tile;
      return ((tile = this.getTileValue()) & 128) != 0?(byte)(tile & -129):-1;
   }

   /**
    * Room tiles expand via linkedCodes and other tiles via codesForTile. The goal's code is
    * appended when this node connects to it.
    */
   public final byte[] neighborCodes(PathNode goal) {
      byte code;
      byte[] codes = (code = this.getTileCode()) != -1?IsoMap.instance.linkedCodes(code):IsoMap.instance.codesForTile(this.getTileValue());
      if(this.connectsTo(goal)) {
         byte[] extended;
         (extended = new byte[codes.length + 1])[codes.length] = goal.tileCode;
         System.arraycopy(codes, 0, extended, 0, codes.length);
         codes = extended;
      }

      return codes;
   }

   public final int[] position() {
      return new int[]{this.col, this.row};
   }

   public final byte getTileValue() {
      return IsoMap.instance.tileAt(this.col, this.row);
   }

   /**
    * Two room codes connect when equal or linked. A room and a plain tile connect if the code is
    * among the plain tile's codes. Two plain tiles connect only when their values are equal.
    */
   public final boolean connectsTo(PathNode other) {
      byte code = this.getTileCode();
      byte otherCode = other.getTileCode();
      byte[] codes;
      int i;
      if(code != -1 && otherCode != -1) {
         if(code == otherCode) {
            return true;
         }

         codes = IsoMap.instance.linkedCodes(code);

         for(i = 0; i < codes.length; ++i) {
            if(codes[i] == otherCode) {
               return true;
            }
         }
      } else if(code != -1 && otherCode == -1) {
         codes = IsoMap.instance.codesForTile(other.getTileValue());

         for(i = 0; i < codes.length; ++i) {
            if(codes[i] == code) {
               return true;
            }
         }
      } else if(code == -1 && otherCode != -1) {
         codes = IsoMap.instance.codesForTile(this.getTileValue());

         for(i = 0; i < codes.length; ++i) {
            if(codes[i] == otherCode) {
               return true;
            }
         }
      } else if(code == -1 && otherCode == -1 && this.getTileValue() == other.getTileValue()) {
         return true;
      }

      return false;
   }

   public static final PathNode createTileNode(PathNode parent, byte tileCode, int col, int row) {
      PathNode node;
      (node = new PathNode(parent, 1)).tileCode = tileCode;
      node.col = col;
      node.row = row;
      node.updateCost(false, 0, 0);
      return node;
   }

   public final PathNode[] expandTiles(PathNode start, PathNode goal, boolean flag, int argA, int argB) {
      byte[] codes = this.neighborCodes(goal);
      PathNode[] nodes = new PathNode[codes.length];

      for(int i = 0; i < nodes.length; ++i) {
         // -2 stands for the goal node's own position
         int[] pos = codes[i] != -2?IsoMap.instance.positionOf(codes[i]):goal.position();
         nodes[i] = createTileNode(this, codes[i], pos[0], pos[1]);
      }

      return nodes;
   }
}
