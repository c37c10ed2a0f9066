/*
 * Marker type without methods; the configuration dialog lists its implementations under Forces.
 */
package main.seggen.dm;

public interface IForce extends IDMComponent {

}
