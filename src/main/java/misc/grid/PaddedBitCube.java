/*
 * Surrounds a BitCube with padding cells on every side: storage grows by 2*padding per axis and
 * getXYZ/setXYZ shift coordinates, so dim 10 with padding 2 stores 14 cells and x = -2 maps to 0.
 */
package misc.grid;

/** Wrap a BitCube with a padding.
 */
public class PaddedBitCube extends BitCube
{
    private int _padding;

    public PaddedBitCube(int dim_x, int dim_y, int dim_z, int padding)
    {
        super(dim_x + padding * 2, dim_y + padding * 2, dim_z + padding * 2);

        _padding = padding;
    }

    @Override
    public boolean getXYZ(int x, int y, int z)
    {
        return super.getXYZ(x + _padding, y + _padding, z + _padding);
    }

    @Override
    public void setXYZ(int x, int y, int z, boolean value)
    {
        super.setXYZ(x + _padding, y + _padding, z + _padding, value);
    }
}
