/*
 * Checks STLFileReader on ASCII and binary STL files written into a per-test temporary folder, and
 * GeometryImport on an ASCII file. Each test writes a file, builds a reader, whose constructor
 * already gives the object count, the facet count of each solid and the solid names, then steps
 * through the facets with getNextFacet across solid boundaries. Files cut short must make the
 * constructor throw IOException.
 */
package misc.stl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.media.j3d.IndexedTriangleArray;

import misc.GeometryImport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class STLFileReaderTest
{
	/**
	 * TemporaryFolder gives each test a fresh folder that is deleted afterwards; newFile throws if
	 * the name already exists, so write_ascii can run only once per test.
	 */
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/** Two solids: a square of two facets (the second with a bad number) and one triangle. */
	private static final String ASCII_STL =
			"solid square\n"
			+ "  facet normal 0 0 1\n"
			+ "    outer loop\n"
			+ "      vertex 0 0 0\n"
			+ "      vertex 1 0 0\n"
			+ "      vertex 1 1 0\n"
			+ "    endloop\n"
			+ "  endfacet\n"
			+ "  facet normal 0 0 1\n"
			+ "    outer loop\n"
			+ "      vertex 0 0 0\n"
			+ "      vertex 1 1 0\n"
			+ "      vertex 0 1 0\n"
			+ "    endloop\n"
			+ "  endfacet\n"
			+ "endsolid square\n"
			+ "solid tri\n"
			+ "  facet normal 1 0 0\n"
			+ "    outer loop\n"
			+ "      vertex 2 0 0\n"
			+ "      vertex 2 1 0\n"
			+ "      vertex 2 0 1.5e0\n"
			+ "    endloop\n"
			+ "  endfacet\n"
			+ "endsolid tri\n";

	private File write_ascii(String text) throws IOException
	{
		File file = _folder.newFile("test.stl");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
		return file;
	}

	@Test
	public void test_ascii_with_two_solids() throws IOException
	{
		// Replacing "0 1 0" with "0 x 0" spoils the third vertex of the square's second facet, yet
		// that facet still counts, so the counts stay { 2, 1 }.
		STLFileReader reader = new STLFileReader(write_ascii(ASCII_STL.replace("vertex 0 1 0", "vertex 0 x 0")));
		assertEquals(2, reader.getNumOfObjects());
		assertArrayEquals(new int[] { 2, 1 }, reader.getNumOfFacets());
		assertArrayEquals(new String[] { "square", "tri" }, reader.getObjectNames());

		double[] normal = new double[3];
		double[][] vertices = new double[3][3];
		assertTrue(reader.getNextFacet(normal, vertices));
		assertArrayEquals(new double[] { 0, 0, 1 }, normal, 0);
		assertArrayEquals(new double[] { 1, 1, 0 }, vertices[2], 0);
		// A bad facet gives false rather than an exception, and the reader stays usable for the
		// facets after it.
		assertFalse("unparsable vertex", reader.getNextFacet(normal, vertices));
		// the facet after the bad one, from the second solid
		assertTrue(reader.getNextFacet(normal, vertices));
		assertArrayEquals(new double[] { 1, 0, 0 }, normal, 0);
		// The vertex written as 1.5e0 shows that exponent notation is read as 1.5.
		assertArrayEquals(new double[] { 2, 0, 1.5 }, vertices[2], 0);
	}

	@Test
	public void test_binary() throws IOException
	{
		// Each row holds 12 floats: the normal, then the three vertices.
		float[][] facets = { { 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0 }, { 0, 0, -1, 5, 6, 7, 8, 9, 10, 11, 12, 13 } };
		// Binary layout: an 80-byte header, a little-endian int facet count, then 50 bytes per
		// facet (12 floats of 4 bytes plus a 2-byte attribute); for 2 facets that is 84 + 100 =
		// 184 bytes, zero-filled by allocate.
		ByteBuffer buffer = ByteBuffer.allocate(84 + 50 * facets.length).order(ByteOrder.LITTLE_ENDIAN);
		// A header starting with "solid" must not make it look like an ASCII file.
		buffer.put("solid binary part".getBytes(StandardCharsets.US_ASCII));
		buffer.position(80);
		buffer.putInt(facets.length);
		for (float[] facet : facets)
		{
			for (float f : facet)
				buffer.putFloat(f);
			buffer.putShort((short) 0);
		}
		File file = _folder.newFile("binary.stl");
		Files.write(file.toPath(), buffer.array());

		STLFileReader reader = new STLFileReader(file);
		assertEquals(1, reader.getNumOfObjects());
		assertArrayEquals(new int[] { 2 }, reader.getNumOfFacets());
		assertArrayEquals(new String[] { "solid binary part" }, reader.getObjectNames());

		double[] normal = new double[3];
		double[][] vertices = new double[3][3];
		assertTrue(reader.getNextFacet(normal, vertices));
		assertTrue(reader.getNextFacet(normal, vertices));
		assertArrayEquals(new double[] { 0, 0, -1 }, normal, 0);
		assertArrayEquals(new double[] { 5, 6, 7 }, vertices[0], 0);
		assertArrayEquals(new double[] { 11, 12, 13 }, vertices[2], 0);
	}

	@Test
	public void test_truncated_files_throw() throws IOException
	{
		File binary = _folder.newFile("truncated.stl");
		// The count says one facet, but only 30 of its 50 bytes follow the 84-byte start.
		ByteBuffer buffer = ByteBuffer.allocate(84 + 30).order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(80);
		buffer.putInt(1);
		Files.write(binary.toPath(), buffer.array());
		try
		{
			new STLFileReader(binary);
			fail("truncated binary file accepted");
		}
		catch (IOException e)
		{
			// expected
		}
		try
		{
			// The text is cut just before "endsolid tri", so the second solid is never closed.
			new STLFileReader(write_ascii(ASCII_STL.substring(0, ASCII_STL.indexOf("endsolid tri"))));
			fail("ASCII file without endsolid accepted");
		}
		catch (IOException e)
		{
			// expected
		}
	}

	/**
	 * GeometryImport gives one array per solid, with shared corners merged.
	 */
	@Test
	public void test_geometry_import_of_two_solids() throws IOException
	{
		IndexedTriangleArray[] itas = GeometryImport.read_indexed_tria_from_stl_file(write_ascii(ASCII_STL).getPath(), null);
		assertEquals(2, itas.length);
		// The square's two facets share the corners (0,0,0) and (1,1,0), so 6 corners merge into 4
		// vertices, while 2 triangles still need 6 indices.
		assertEquals(4, itas[0].getVertexCount());
		assertEquals(6, itas[0].getIndexCount());
		assertEquals(3, itas[1].getVertexCount());
	}
}
