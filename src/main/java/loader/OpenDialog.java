/*
 * Abstract JFrame base for the loader's open dialogs, setting only the window title.
 */
package loader;

import javax.swing.JFrame;

abstract public class OpenDialog extends JFrame {

	public OpenDialog(String title) {
		super(title);
	}
}
