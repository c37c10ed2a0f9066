package misc.grid.gradients;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Vector3f;

import misc.grid.PaddedRegularGrid3i;
import misc.grid.RegularGrid3i;
import misc.grid.VoxelCube;

import org.junit.Test;

public class PrecalculatorTest
{
	/**
	 * A padded grid indexes a box larger than its voxel count; the stored gradients match the ones
	 * computed on the fly.
	 */
	@Test
	public void test_padded_grid_matches_on_the_fly()
	{
		VoxelCube cube = new VoxelCube(4, 5, 6, 255);
		for (int z = 0; z < 6; z++)
			for (int y = 0; y < 5; y++)
				for (int x = 0; x < 4; x++)
					cube.set(x, y, z, x + 3 * y + 7 * z);
		RegularGrid3i padded = new PaddedRegularGrid3i(cube, 2);
		GradientFunction direct = new CentralDifferenceFunction(padded);
		Precalculator precalculated = new Precalculator(padded, direct);

		Vector3f expected = new Vector3f();
		Vector3f actual = new Vector3f();
		for (int z = 1; z < 5; z++)
			for (int y = 1; y < 4; y++)
				for (int x = 1; x < 3; x++)
				{
					direct.gradient_at(x, y, z, expected);
					precalculated.gradient_at(x, y, z, actual);
					assertEquals("at " + x + "," + y + "," + z, expected, actual);
				}
		// The border is not stored and reads as zero, also in the padding around it.
		precalculated.gradient_at(-2, -2, -2, actual);
		assertEquals(new Vector3f(), actual);
		precalculated.gradient_at(5, 6, 7, actual);
		assertEquals(new Vector3f(), actual);
	}
}
