/*
 * Shows a file chooser limited to .rek files. Approving a file starts a REKLoader on the image
 * stack from MasterControl.get_is(), and after any chooser action, approve or cancel, the dialog
 * is hidden.
 */
package loader;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import main.ImageStack;
import main.MasterControl;

/**
 * Open dialog for REK files.
 */
public class OpenREKDialog extends OpenDialog {

	private final JFileChooser _chooser;
	
	public OpenREKDialog(final String dir_str) {
		super("Import Fraunhofer Raw Volume Format (.REK)");
		final FileNameExtensionFilter filter = new FileNameExtensionFilter("Fraunhofer Raw Volume", "rek");
		final OpenREKDialog dialog = this;
		_chooser = new JFileChooser(dir_str);
		_chooser.setFileFilter(filter);
		_chooser.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				// Cancel also fires an action event, so only the approve command starts loading.
				if (JFileChooser.APPROVE_SELECTION.equals(evt.getActionCommand())) {
					final File f = _chooser.getSelectedFile();
					final ImageStack is = MasterControl.get_is();
					final REKLoader loader = new REKLoader(is, f);
					is.load(loader);
				}
				dialog.setVisible(false);
			}
		});
		add(_chooser);
		pack();
	}
}
