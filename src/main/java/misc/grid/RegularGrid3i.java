/*
 * Adds integer voxel reads by coordinates or by linear index.
 */
package misc.grid;

public interface RegularGrid3i extends RegularGrid3
{
	public abstract int get(int x, int y, int z);

	public abstract int get(int i);
}
