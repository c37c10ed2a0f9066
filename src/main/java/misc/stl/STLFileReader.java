package misc.stl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads the facets of an STL file, ASCII (one or more "solid" blocks, each an object) or binary
 * (one object). The constructor scans the whole file once to count the facets of each object;
 * getNextFacet then hands out the facets in file order across all objects. The file is closed
 * after the last counted facet has been read.
 */
public class STLFileReader
{
	private static final Logger logger = Logger.getLogger(STLFileReader.class);

	private static final int BINARY_HEADER_SIZE = 80;
	private static final int BINARY_FACET_SIZE = 50;

	private final boolean _binary;
	private final String[] _object_names;
	private final int[] _num_of_facets;
	private final int _total_num_of_facets;
	private int _facets_read = 0;

	private DataInputStream _binary_in;
	private BufferedReader _ascii_in;
	/** A line read ahead by the ASCII parser that belongs to the next facet. */
	private String _pending_line;
	private final ByteBuffer _facet_buffer = ByteBuffer.allocate(BINARY_FACET_SIZE).order(ByteOrder.LITTLE_ENDIAN);

	/**
	 * @throws IOException if the file cannot be read, is truncated or has no object
	 */
	public STLFileReader(File file) throws IOException
	{
		final long length = file.length();
		byte[] header = new byte[BINARY_HEADER_SIZE];
		long binary_facets = -1;
		boolean starts_with_solid;
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			int header_length = raf.read(header);
			if (header_length < 0)
				header_length = 0;
			starts_with_solid = new String(header, 0, header_length, StandardCharsets.US_ASCII).trim().startsWith("solid");
			if (length >= BINARY_HEADER_SIZE + 4)
			{
				raf.seek(BINARY_HEADER_SIZE);
				binary_facets = Integer.toUnsignedLong(Integer.reverseBytes(raf.readInt()));
			}
		}
		// Binary headers may begin with "solid" too; an exactly fitting size decides for binary.
		final boolean size_fits_binary = binary_facets >= 0
				&& length == BINARY_HEADER_SIZE + 4 + BINARY_FACET_SIZE * binary_facets;
		_binary = size_fits_binary || !starts_with_solid;

		if (_binary)
		{
			if (binary_facets < 0 || length < BINARY_HEADER_SIZE + 4 + BINARY_FACET_SIZE * binary_facets)
				throw new EOFException("truncated binary STL file " + file);
			String name = new String(header, StandardCharsets.US_ASCII);
			int nul = name.indexOf('\0');
			_object_names = new String[] { (nul < 0 ? name : name.substring(0, nul)).trim() };
			_num_of_facets = new int[] { (int) binary_facets };
			_binary_in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			skip_fully(_binary_in, BINARY_HEADER_SIZE + 4);
		}
		else
		{
			List<String> names = new ArrayList<String>();
			List<Integer> counts = new ArrayList<Integer>();
			scan_ascii(file, names, counts);
			_object_names = names.toArray(new String[0]);
			_num_of_facets = new int[counts.size()];
			for (int i = 0; i < _num_of_facets.length; i++)
				_num_of_facets[i] = counts.get(i);
			_ascii_in = new BufferedReader(new FileReader(file, StandardCharsets.US_ASCII));
		}

		int total = 0;
		for (int n : _num_of_facets)
			total += n;
		_total_num_of_facets = total;
		if (_total_num_of_facets == 0)
			close();
	}

	/**
	 * Counts the facets of every "solid" block; a block that is not closed by "endsolid" means a
	 * truncated file.
	 */
	private static void scan_ascii(File file, List<String> names, List<Integer> counts) throws IOException
	{
		try (BufferedReader in = new BufferedReader(new FileReader(file, StandardCharsets.US_ASCII)))
		{
			boolean in_solid = false;
			int facets = 0;
			int line_number = 0;
			for (String line = in.readLine(); line != null; line = in.readLine())
			{
				line_number++;
				line = line.trim();
				String keyword = first_token(line);
				if (keyword.equals("solid") && !in_solid)
				{
					in_solid = true;
					facets = 0;
					names.add(line.substring("solid".length()).trim());
				}
				else if (keyword.equals("endsolid") && in_solid)
				{
					in_solid = false;
					counts.add(facets);
				}
				else if (keyword.equals("facet") && in_solid)
				{
					facets++;
				}
				else if (!in_solid && !keyword.isEmpty())
				{
					throw new IOException("STL line " + line_number + " outside of a solid: " + line);
				}
			}
			if (in_solid)
				throw new EOFException("truncated ASCII STL file " + file + ": endsolid missing");
			if (names.isEmpty())
				throw new IOException("no solid in STL file " + file);
		}
	}

	private static String first_token(String trimmed_line)
	{
		int end = 0;
		while (end < trimmed_line.length() && !Character.isWhitespace(trimmed_line.charAt(end)))
			end++;
		return trimmed_line.substring(0, end);
	}

	private static void skip_fully(InputStream in, long n) throws IOException
	{
		while (n > 0)
		{
			long skipped = in.skip(n);
			if (skipped <= 0)
				throw new EOFException();
			n -= skipped;
		}
	}

	public int getNumOfObjects()
	{
		return _object_names.length;
	}

	/**
	 * The number of facets of each object.
	 */
	public int[] getNumOfFacets()
	{
		return _num_of_facets;
	}

	public String[] getObjectNames()
	{
		return _object_names;
	}

	/**
	 * Reads the next facet into normal (3 values) and vertices (3 vertices of 3 values).
	 * 
	 * @return false if the facet cannot be read (bad numbers or structure); the next call goes on
	 *         with the facet after it
	 * @throws IOException on a read error, or when called after the last facet
	 */
	public boolean getNextFacet(double[] normal, double[][] vertices) throws IOException
	{
		if (_facets_read >= _total_num_of_facets)
			throw new EOFException("all " + _total_num_of_facets + " facets have been read");
		try
		{
			boolean ok = _binary ? read_binary_facet(normal, vertices) : read_ascii_facet(normal, vertices);
			if (!ok)
				logger.warn("unreadable STL facet " + _facets_read);
			_facets_read++;
			if (_facets_read == _total_num_of_facets)
				close();
			return ok;
		}
		catch (IOException e)
		{
			close();
			throw e;
		}
	}

	private boolean read_binary_facet(double[] normal, double[][] vertices) throws IOException
	{
		_binary_in.readFully(_facet_buffer.array());
		_facet_buffer.rewind();
		boolean finite = true;
		for (int i = 0; i < 3; i++)
		{
			normal[i] = _facet_buffer.getFloat();
			finite &= Double.isFinite(normal[i]);
		}
		for (int v = 0; v < 3; v++)
			for (int i = 0; i < 3; i++)
			{
				vertices[v][i] = _facet_buffer.getFloat();
				finite &= Double.isFinite(vertices[v][i]);
			}
		// The last 2 bytes (attribute byte count) are not used.
		return finite;
	}

	private String next_ascii_line() throws IOException
	{
		String line = _pending_line;
		_pending_line = null;
		if (line == null)
			line = _ascii_in.readLine();
		if (line == null)
			throw new EOFException("STL file ends inside a facet");
		return line.trim();
	}

	/**
	 * Reads "facet normal nx ny nz", "outer loop", three "vertex x y z" lines, "endloop" and
	 * "endfacet". Lines between facets ("solid", "endsolid", blank) are skipped.
	 */
	private boolean read_ascii_facet(double[] normal, double[][] vertices) throws IOException
	{
		String[] tokens;
		do
		{
			tokens = next_ascii_line().split("\\s+");
		}
		while (!tokens[0].equals("facet"));

		boolean ok = tokens.length == 5 && tokens[1].equals("normal") && parse(tokens, 2, normal);
		int vertex_count = 0;
		while (true)
		{
			String line = next_ascii_line();
			tokens = line.split("\\s+");
			if (tokens[0].equals("endfacet"))
				break;
			if (tokens[0].equals("facet") || tokens[0].equals("endsolid"))
			{
				// endfacet missing: this line starts what follows
				_pending_line = line;
				ok = false;
				break;
			}
			if (tokens[0].equals("vertex"))
			{
				if (vertex_count < 3 && tokens.length == 4)
					ok &= parse(tokens, 1, vertices[vertex_count]);
				else
					ok = false;
				vertex_count++;
			}
			else if (!tokens[0].equals("outer") && !tokens[0].equals("endloop"))
				ok = false;
		}
		return ok && vertex_count == 3;
	}

	private static boolean parse(String[] tokens, int first, double[] out)
	{
		try
		{
			for (int i = 0; i < 3; i++)
				out[i] = Double.parseDouble(tokens[first + i]);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	private void close() throws IOException
	{
		Closeable in = _binary ? _binary_in : _ascii_in;
		if (in != null)
			in.close();
	}
}
