/*
 * Gives the loader a cursor over text. currLine holds the unread remainder and is refilled from
 * the BufferedReader one line at a time whenever a method needs more characters. Some methods
 * consume from the front of currLine: readNextCharacter, skip, readUntilString and the number and
 * tag readers built on it. isNext and lookAhead only inspect it, which lets the loader check for a
 * separator before deciding to consume it.
 */
package main.seggen.dm.surface.loader;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Treats the input as one character stream held in currLine. Lines are joined without the line
 * break, so a token split across two lines becomes one token. Reading past the end of input throws
 * EOFException.
 */
public class DMReader {
	private BufferedReader br;
	/**
	 * Count of lines read so far; it is used only in error messages.
	 */
	private int lineNumber = 0;
	/**
	 * Stop strings that end a number: space, comma, ')' or '<'. A ';' or a tab does not end a
	 * number.
	 */
	private String[] whitespace_comma_bracket_separator;

	private String currLine;

	public DMReader(InputStream is) {
		br = new BufferedReader(new InputStreamReader(is));
		whitespace_comma_bracket_separator = new String[] { " ", ",", ")", "<" };
	}

	private String getNextLine() throws IOException {
		lineNumber++;
		String line = br.readLine();
		if (line == null)
			throw new EOFException("Unexpected end of model file at line " + lineNumber);
		return line;
	}

	public String readNextCharacter() throws IOException {
		if (currLine == null || currLine.length() == 0) {
			currLine = getNextLine();
		}
		String ret = currLine.substring(0, 1);
		currLine = currLine.substring(1);
		return ret;
	}

	public String readNextCharacter(int amount) throws IOException {
		if (currLine == null || currLine.length() == 0)
			currLine = getNextLine();
		while (currLine.length() < amount)
			currLine = currLine + getNextLine();
		String ret = currLine.substring(0, amount);
		currLine = currLine.substring(amount);
		return ret;
	}

	/**
	 * Strips leading whitespace with a regex, and a line that becomes empty is replaced by the
	 * next one. On return, currLine starts with a non-space character, unless EOFException was
	 * thrown.
	 */
	public void skipWhiteSpace() throws IOException {
		while (true) {
			if (currLine == null || currLine.length() == 0)
				currLine = getNextLine();
			currLine = currLine.replaceAll("^\\s+", "");
			if (currLine.length() < 1) {
			} else {
				break;
			}
		}
	}

	/**
	 * Returns the text before the earliest occurrence of any stop string and leaves that stop
	 * string at the front of currLine, which an earlier read must already have set. While nothing
	 * matches and currLine is shorter than maxSize, the next line is appended; if no match is
	 * found by then, the stop strings are printed and null is returned. For example, with "12, 5)"
	 * the comma at index 2 is earliest, so "12" is returned and ", 5)" remains.
	 */
	public String readUntilString(String[] stopStrings, int maxSize) throws IOException {
		int index = -1;
		do {
			for (String stop : stopStrings) {
				int tempidx = currLine.indexOf(stop);
				if (tempidx >= 0) {
					if (index < 0)
						index = tempidx;
					else {
						if (tempidx < index) {
							index = tempidx;
						}
					}
				}
			}
			if (index == -1 && currLine.length() < maxSize)
				currLine = currLine + getNextLine();
		} while (index == -1 && currLine.length() < maxSize);
		if (index == -1) {
			for (String stop : stopStrings)
				System.err.println(stop + " ");
			System.err.println("Not found in line: " + lineNumber);
			return null;
		} else {
			String ret = currLine.substring(0, index);
			currLine = currLine.substring(index);
			return ret;
		}
	}

	public int readInt() throws IOException {
		// At most 100 buffered characters are searched for a separator.
		String intString = readUntilString(whitespace_comma_bracket_separator, 100);
		return Integer.parseInt(intString);
	}

	public float readFloat() throws IOException {
		String floatString = readUntilString(whitespace_comma_bracket_separator, 100);
		return (float) Double.parseDouble(floatString);
	}

	public double readDouble() throws IOException {
		String floatString = readUntilString(whitespace_comma_bracket_separator, 100);
		return Double.parseDouble(floatString);
	}

	/**
	 * Searches with no size limit, appending lines until '>' appears, then appends the '>' itself.
	 * The result is the whole tag, plus any text that came before it in the buffer.
	 */
	public String readTag() throws IOException {
		String tag = readUntilString(new String[] { ">" }, Integer.MAX_VALUE);
		tag = tag + readNextCharacter();
		return tag;
	}

	/**
	 * Appends lines until currLine is at least as long as compare; the compared text is not
	 * consumed.
	 */
	public boolean isNext(String compare) throws IOException {
		if (currLine == null)
			currLine = getNextLine();
		while (currLine.length() < compare.length())
			currLine = currLine + getNextLine();
		if (currLine.startsWith(compare))
			return true;
		return false;
	}

	public void skip(int amount) throws IOException {
		if (currLine == null)
			currLine = getNextLine();
		while (currLine.length() < amount)
			currLine = currLine + getNextLine();
		currLine = currLine.substring(amount);
	}

	/**
	 * Stops before the first "</" of any element; elementName appears only in the message. When
	 * currLine ends in '<', the next line is appended so that a "</" split over a line break is
	 * still found; otherwise the searched text is dropped.
	 */
	public void skipUntilClosingTag(String elementName) throws IOException {
		if (currLine == null)
			currLine = getNextLine();
		int index = Integer.MAX_VALUE;
		do {
			index = currLine.indexOf("</");
			if (index != -1)
				break;
			else {
				if (currLine.endsWith("<"))
					currLine = currLine + getNextLine();
				else
					currLine = getNextLine();
			}
		} while (true);
		if (index == -1)
			System.err.println("Closing " + elementName + " tag not found until line: " + lineNumber);
		currLine = currLine.substring(index);
	}

	public String lookAhead(int numberOfCharacters) throws IOException {
		if (currLine == null)
			currLine = getNextLine();
		while (currLine.length() < numberOfCharacters)
			currLine = currLine + getNextLine();
		return currLine.substring(0, numberOfCharacters);
	}

}
