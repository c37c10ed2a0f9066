/*
 * Shows a window for picking DICOM files from a tree chooser that filters DICOM files, previews
 * them and orders the listing with a DICOM comparator, with multiple selection allowed. A listener
 * keeps the title's selected-file count and the load button's enabled state in step with the
 * selection. Either a double-click or the button hides the window and passes the selected files to
 * load. load builds a DICOMLoader for one file or for several and runs it on a newly started
 * RSThread against the stack from MasterControl.
 */
package loader;

import gui.filechooser.DICOMPreview;
import gui.filechooser.FileTreeChooser;
import gui.filechooser.tools.DICOMComparator;
import gui.filechooser.tools.FileSelectionModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;

import jgridmaker.GMPanel;

import main.Global;
import main.MasterControl;

import misc.dicom.DicomFileFilter;

import threads.RSThread;

public class OpenDICOMDialog extends OpenDialog {
	private final FileTreeChooser 	_chooser;
	private final JButton 			_jb_load;
	private static String DEF_TITLE="Open DICOM Files";

	public OpenDICOMDialog(String dir_str) {
		super(DEF_TITLE);
		setIconImage(Global.ICON_IMAGE);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// Captured so the anonymous listeners can hide this window.
		final OpenDICOMDialog diag=this;
		GMPanel gmp=new GMPanel();
		
		_chooser=new FileTreeChooser(dir_str, new DicomFileFilter());

		_chooser.setAccessory(new DICOMPreview(_chooser));
		_chooser.getDirView().setComparator(DICOMComparator.getFileComparator());
		_chooser.setMultiSelectionEnabled(true);
		_chooser.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                String evt_name=evt.getPropertyName();
                if (evt_name.equals(FileSelectionModel.DIRECTORY_CHANGED_PROPERTY)) {
                	// directory changes are ignored
                } else if (evt_name.equals(FileSelectionModel.SELECTED_FILE_CHANGED_PROPERTY)) {
                	// Example: picking three files sets the title to "Open DICOM Files (3 files
                	// selected)".
                	OpenDICOMDialog.this.setTitle(DEF_TITLE+" ("+_chooser.getSelectedFiles().length+" files selected)");
                	// Loading is enabled only while at least one file is selected.
                	_jb_load.setEnabled(_chooser.getSelectedFiles().length!=0);
                } else if (evt_name.equals(FileSelectionModel.FILE_DOUBLE_CLICKED_PROPERTY)) {
       				// The window is hidden, not disposed, before loading starts.
       				diag.setVisible(false);
       				File[] files=_chooser.getSelectedFiles();
       				load(files);
                }
            }
        });
		_jb_load=new JButton("Load DICOM Images");
		_jb_load.setToolTipText("Select several images or a single image to load all files of the series (in this directory)");
		_jb_load.setEnabled(false);
		_jb_load.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				diag.setVisible(false);
   				// multiple or single file mode?
   				File[] files=_chooser.getSelectedFiles();
   				load(files);
           	}
        });
		
		gmp.add("_chooser",	_chooser);
		gmp.add("_jp_load",	_jb_load);
		// The layout names components by the keys given to add, so "_jp_load" must match the key
		// used above.
		gmp.set_layout(
				"<table width='100%' height='100%' cellpadding='2' margin='2' border='0'>"+
				"  <tr height='99%'>"+
				"    <td fill='both'>::_chooser::</td>"+
				"  </tr>"+
				"<tr height='1%'>"+
				"    <td>::_jp_load::</td>"+
				"  </tr>"+
				"</table>");

		setLayout(new BorderLayout());
		add(gmp, BorderLayout.CENTER);
		pack();
	}

	public void load(File[] files) {
		final DICOMLoader dl;
		// Exactly one file uses the single-file constructor; any other count, including zero, uses
		// the array constructor.
		if (files.length==1) {	// single file
				dl=new DICOMLoader(MasterControl.get_is(), files[0]);
		} else {
			// multiple files
			dl=new DICOMLoader(MasterControl.get_is(), files);
		}
		RSThread t=new RSThread(null, true, false) {
			public void my_run() {
				// The loader runs inside the thread's my_run and gets the thread passed in for
				// progress.
				dl.load(this);
			}
		};
		t.start();
	}

}
