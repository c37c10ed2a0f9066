package main.seggen.dm.surface.userdata;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import misc.linkedsurface.UserData;

/**
 * Per-vert movement history used to decide whether the vert has come to rest.
 */
public class FixedData extends UserData {
	public final static int _DATA_ID = register_class(FixedData.class);

	// how much points are needed in the history to
	// make evaluation
	public int size = 5;

	// position history of this vert
	private RingBuffer<Point3d> _history;

	/**
	 * minSteps is both the buffer capacity and the number of positions needed before evaluation,
	 * so a full buffer's oldest entry is minSteps-1 updates old.
	 */
	public FixedData(int minSteps) {
		super();
		this.size = minSteps;
		_history = new RingBuffer<Point3d>(minSteps);
	}

	public void addPosition(Point3d newPosition) {
		// Stores a copy so that later moves of the vert's own point do not rewrite the recorded
		// history.
		_history.enqueue(new Point3d(newPosition));
	}

	/**
	 * tests if there are enough positions in history and if the distance between the oldest and
	 * the newest position is below the given threshold.
	 * 
	 * @param minMovement
	 *            radius around the oldest position that is taken as the threshold
	 * 
	 * @return true if the vert can be fixed because it wasnt moved a lot in the recent steps false
	 *         else
	 */
	public boolean evaluateHistory(double minMovement) {
		if (_history.size() < size) {
			// not enough information
			return false;
		} else {
			// Net displacement from oldest to newest position, not path length, so a vert that
			// moves back and forth can still count as resting.
			Vector3d length = new Vector3d(_history.getLast());
			length.sub(_history.getFirst());

			// Compares references; since every enqueue stores a new copy, equal references mean
			// the oldest and newest entries are the same slot.
			if (_history.getLast() == _history.getFirst()) {
				System.err.println("_history index problem");
			}

			// Squared comparison avoids a square root, e.g. a move of (0.3, 0.4, 0) gives 0.25 <
			// 1.0 for minMovement 1.
			if (length.lengthSquared() < minMovement * minMovement) {
				return true;
			} else {
				return false;
			}
		}
	}

}
