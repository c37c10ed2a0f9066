/*
 * Picks apart a single XML-like tag given as a string, using trim, indexOf and substring rather
 * than a parser. It can test whether a tag is self-closing, extract its element name, or build a
 * map of its double-quoted attributes with backslash escapes resolved. Each method works on one
 * tag string independently.
 */
package main.seggen.dm.surface.loader;

import java.util.HashMap;

public class XMLHelper
{
	/*********************************************************************************************
	 * PUBLIC STATIC METHODS
	 ********************************************************************************************/
	public static boolean isClosed( String tag )
	{
		tag = tag.trim();

		// The match covers the whole string. It requires only ASCII characters and an ending of
		// "/" and ">" with optional whitespace between, so "<a/>" is closed, "<a>" is not, and any
		// non-ASCII character makes the result false.
		if( tag.matches( "[\\p{ASCII}]*[\\s]*[/][\\s]*>" ) )
			return true;

		return false;
	}

	public static HashMap<String, String> getAttributes( String tag )
	{
		HashMap<String, String> ret = new HashMap<String, String>();

		tag = tag.trim();
		int attrLength;
		tag = tag.substring( 1 );
		tag = tag.trim();
		// This cuts off the element name at the first space. A tag with no space after its name
		// makes indexOf return -1, and substring then throws.
		tag = tag.substring( tag.indexOf( " " ) );
		while( true )
		{
			tag = tag.trim();
			if( tag.startsWith( "/" ) || tag.startsWith( ">" ) )
				return ret;

			int equalsIndex = tag.indexOf( "=" );
			String attrName = tag.substring( 0, equalsIndex );
			tag = tag.substring( equalsIndex + 1 );
			tag = tag.trim();
			// This drops the opening quote, so values are expected in double quotes.
			tag = tag.substring( 1 );

			String attrVal = "";
			int searchStart = 0;
			attrLength = 0;

			// Finds the closing quote, skipping quotes escaped by an odd number of backslashes.
			// attrLength counts the raw characters consumed, so the tag can be cut after the
			// value.
			while( true )
			{
				int endidx = tag.indexOf( "\"", searchStart );
				attrVal += tag.substring( searchStart, endidx );
				attrLength += tag.substring( searchStart, endidx ).length();

				if( !attrVal.endsWith( "\\" ) )
					break;

				String testSlashsString = "";

				for( int i = 0; i <= attrVal.length(); i++ )
				{
					testSlashsString += "\\";
					if( !attrVal.endsWith( testSlashsString ) )
						break;
				}

				// testSlashsString ends one longer than the run of trailing backslashes. For raw
				// a\"b", the first piece a\ has one backslash, so the quote is escaped: the
				// backslash is dropped, a quote is appended, and the search resumes.
				if( ( ( testSlashsString.length() - 1 ) % 2 ) == 0 )
					break;

				attrLength++;
				attrVal = attrVal.substring( 0, attrVal.length() - 1 );
				searchStart = endidx + 1;
				attrVal += "\"";
			}
			tag = tag.substring( attrLength + 1 );

			String restString = new String( attrVal );
			int foundidx = -1;
			attrVal = "";
			// Collapses each pair of backslashes into one, so raw c:\\x is stored as c:\x.
			while( ( foundidx = restString.indexOf( "\\\\" ) ) >= 0 )
			{
				attrVal += restString.substring( 0, foundidx );
				attrVal += "\\";
				restString = restString.substring( foundidx + 2 );
			}
			attrVal += restString;

			attrName = attrName.trim();
			// A repeated attribute name overwrites the earlier value.
			ret.put( attrName, attrVal );
		}
	}

	public static String getElementName( String tag )
	{
		tag = tag.trim();
		if( tag.startsWith( "</" ) )
			tag = tag.substring( 2 );
		else
			tag = tag.substring( 1 );
		tag = tag.trim();

		// The name ends at the first space, ">" or "/", and missing ones count as
		// Integer.MAX_VALUE. For example, "</item>" gives "item" and "<a b=\"1\"/>" gives "a".
		int space_idx = tag.indexOf( " " );
		if( space_idx == -1 )
			space_idx = Integer.MAX_VALUE;
		int bracket_idx = tag.indexOf( ">" );
		if( bracket_idx == -1 )
			bracket_idx = Integer.MAX_VALUE;
		int slash_idx = tag.indexOf( "/" );
		if( slash_idx == -1 )
			slash_idx = Integer.MAX_VALUE;
		int min = Math.min( slash_idx, space_idx );
		min = Math.min( bracket_idx, min );
		String ret = tag.substring( 0, min );

		return ret.trim();
	}
}
