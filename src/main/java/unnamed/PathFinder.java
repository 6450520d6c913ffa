package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Walks a route in legs: a first search gives the waypoints, then each leg is searched when the
 * previous one runs out.
 */
public final class PathFinder {
	public final int maxSteps;
	private int stepIndex;
	private PathNode[] path;
	private PathNode target;
	private boolean valid;
	private int searchCount;
	private PathNode[] waypoints;
	private boolean useDiagonal;
	private int moveCost;
	private int maxCost;

	public PathFinder(PathNode target, PathNode org, int maxSteps) {
		this.maxSteps = maxSteps;
		this.target = target;

		// Generate waypoints
		waypoints = toPath(
				searchFrom(
						PathNode.createTileNode(null, (byte) -1, target.col, target.row),
						PathNode.createTileNode(null, (byte) -2, org.col, org.row)));
		searchCount = 0;
		stepIndex = Integer.MAX_VALUE;
		valid = true;
		
		advance(this.target);
		stepIndex = 0;
		// Drops the first node of the first leg, which is the cell the leg starts from.
		next();
	}

	public final boolean hasNext() {
		return (path != null && this.stepIndex < path.length);
	}

	public final PathNode peek() {
		if (!hasNext())
			return null;
		return pathAt(this.stepIndex);
	}

	public final PathNode next() {
		PathNode node = peek();
		this.stepIndex++;
		// Extend the path from its last node
		if (!hasNext() && valid) {
			advance(pathAt(path.length - 1));
		}
		return node;
	}

	public final boolean advance(PathNode node) {
		// Once a leg fails, valid stays false and no further legs are searched.
		valid = valid && tryAdvance(node);
		return valid;
	}

	private boolean tryAdvance(PathNode node) {
		if (node == null || waypoints == null)
			return false;
		searchCount++;

		// Do not advance past the end of waypoints
		if (searchCount < waypoints.length) {
			PathNode target = waypoints[searchCount];
			int[] targetPt = target.position();
			PathNode targetNode = PathNode.createGridNode(null, targetPt[0], targetPt[1], false, 1, 0);

			// Is target the final destination?
			boolean finalDest = (searchCount == (waypoints.length - 1));
			path = toPath(search(node, targetNode, finalDest));

			// If this waypoint cannot be reached, try the next one
			if (path == null) {
				if (!finalDest) {
					return tryAdvance(node);
				}
				// Try searching with any free tile
				int[] scaledPt = IsoMap.instance.findFreeSpot(targetPt[0], targetPt[1], null);
				targetNode = PathNode.createGridNode(null, scaledPt[0], scaledPt[1], false, 1, 0);
				path = toPath(search(node, targetNode, finalDest));
				if (path == null) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	private PathNode findClosest(Enumeration exp, PathNode target) {
		PathNode closest = null;
		int minCost = Integer.MAX_VALUE;
		while (exp.hasMoreElements()) {
			PathNode node = (PathNode) exp.nextElement();
			// Favor nodes closer to the target
			int tCost = node.estimatedCost(target);
			// With <=, ties go to the node enumerated last, and Hashtable order is unspecified.
			if (tCost <= minCost) {
				minCost = tCost;
				closest = node;
			}
		}
		return closest;
	}

	/**
	 * Returns null, not an empty array, when end is null; hasNext treats that as no path.
	 */
	private PathNode[] toPath(PathNode end) {
		Vector discard = new Vector();
		while (end != null) {
			discard.insertElementAt(end, 0);
			end = end.parent;
		}
		PathNode[] path = null;
		if (discard.size() > 0) {
			path = new PathNode[discard.size()];
			discard.copyInto(path);
		}
		return path;
	}

	/**
	 * Best-first search that stops after maxSteps closed nodes and returns null if the target was
	 * not reached. Nodes are keyed by hashCode, so nodes with equal hashes share an entry.
	 */
	private PathNode search(PathNode start, PathNode target, boolean finished) {
		Hashtable locOpen = new Hashtable();
		locOpen.put(new Integer(start.hashCode()), start);
		Hashtable locClosed = new Hashtable();

		boolean pathFound = false;
		PathNode closest = null;

		// If finished, only the target itself counts as destination,
		// otherwise any of the nodes collected from the target
		Vector subT = null;
		if (finished) {
			subT = new Vector();
			subT.addElement(target);
		} else {
			subT = target.collectNodes();
		}

		// Search open tiles
		while (locOpen.size() > 0 && locClosed.size() < maxSteps && !pathFound) {
			// Prefer nodes with lower estimatedCost
			closest = findClosest(locOpen.elements(), target);

			// Switch to the closest of the destination nodes
			for (int tIndex = 0; tIndex < subT.size(); tIndex++) {
				PathNode tNode = (PathNode) subT.elementAt(tIndex);
				// Heads for whichever destination node the current node is nearest to.
				if (closest.distanceTo(tNode) < closest.distanceTo(target)) {
					// New target is closer
					target = tNode;
				}
			}

			if (closest.sameCell(target)) {
				pathFound = true;
			} else {
				// Move from open to closed list
				locOpen.remove(new Integer(closest.hashCode()));
				locClosed.put(new Integer(closest.hashCode()), closest);

				// Expand this node
				PathNode[] children = closest.expand(start, target,
						useDiagonal, moveCost, maxCost);
				for (int idx = 0; idx < children.length; idx++) {
					// Skip unreachable nodes
					if (children[idx].estimatedCost(target) == Integer.MAX_VALUE) {
						continue;
					}

					// Add children to the open list if not closed
					boolean bend = false;
					boolean bopen;
					boolean bclosed;

					Integer key = new Integer(
							children[idx].hashCode());
					bopen = locOpen.containsKey(key);
					bclosed = !bopen && locClosed.containsKey(key);
					PathNode ctgt = null;
					if (!bopen && !bclosed) {
						// Child wasn't in open or closed
						// List
						locOpen.put(key, children[idx]);
						closest.link(children[idx], useDiagonal,
								moveCost, maxCost);
					} else {
						// Child was found, get it from list
						if (bopen)
							ctgt = (PathNode) locOpen.get(key);
						else
							ctgt = (PathNode) locClosed.get(key);
						// A known node is relinked through closest when its estimate exceeds the
						// new child's.
						bend = (ctgt.estimatedCost(target) > children[idx]
								.estimatedCost(target));
						if (bend) {
							// Relink the known node through this one
							closest.link(ctgt, useDiagonal,
									moveCost, maxCost);
						}
					}
				}
			}
		}
		return (pathFound) ? closest : null;
	}

	private PathNode pathAt(int index) {
		PathNode pn = null;
		if (index >= 0 && index < path.length) {
			pn = path[index];
		}
		return pn;
	}

	// We call this with finished = true, we need to end in a valid
	// spot
	private PathNode searchFrom(PathNode start, PathNode target) {
		PathNode pathTo = search(start, target, true);
		return pathTo;
	}
}
