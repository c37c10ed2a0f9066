package gui.filechooser.tools;

/**
 * <b>FileSelectionModel</b> provides common constants for firing events to
 * listeners.
 */
public class FileSelectionModel {

	/** Directory changed property */
	public static String DIRECTORY_CHANGED_PROPERTY = "__DIRECTORY_CHANGED_PROPERTY__";

	/** Selected Files Property property */
	public static String SELECTED_FILE_CHANGED_PROPERTY = "__SELECTED_FILE_CHANGED_PROPERTY__";

	/**
	 * We received a double click => change of directories is expected
	 */
	public static String FILE_DOUBLE_CLICKED_PROPERTY = "__dv__double__";

}
