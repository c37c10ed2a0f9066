/*
 * Marker type that groups the one-element force contracts under the common force type.
 */
package main.seggen.dm.forces;

import main.seggen.dm.IForce;

public interface ISingleForce extends IForce {

}
