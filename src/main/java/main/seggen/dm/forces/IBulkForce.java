/*
 * Marker type that groups the array-based force contracts under the common force type.
 */
package main.seggen.dm.forces;

import main.seggen.dm.IForce;

public interface IBulkForce extends IForce {

}
