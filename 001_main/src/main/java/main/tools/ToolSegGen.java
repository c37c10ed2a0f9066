package main.tools;

/**
 * The segmentation tool.
 */
public final class ToolSegGen
{
	/** Name of the temporary "selection" segment, which survives ImageStack.clear(). */
	public static final String TMP_SEG_NAME = "Selection";
}
