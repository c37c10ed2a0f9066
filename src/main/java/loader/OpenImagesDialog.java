/*
 * Builds a dialog for importing a set of images as one volume. A multi-select file chooser with a
 * preview accessory sits above inputs for the x, y and z voxel spacing, a circular-crop checkbox
 * and a crop border field. The Import button becomes enabled only after the chooser reports a
 * non-empty selection. Pressing it hides the dialog, reads the current input values and the
 * selected files, and hands an ImagesLoader built from them to the image stack returned by
 * MasterControl.get_is().
 */
package loader;

import gui.filechooser.tools.ReadableImageFilter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JFileChooser;

import jgridmaker.GMPanel;

import main.Global;
import main.ImageStack;
import main.MasterControl;

import settings.JBoolOptionCheckbox;
import settings.JDoubleOptionTextfield;
import settings.JIntegerOptionTextfield;
import settings.Settings;

/**
 * This dialog displays options to import a set of images
 */
public final class OpenImagesDialog extends OpenDialog {

	// option names
	public static final String OPT_X_SPACING = Settings.register_double_opt(OpenImagesDialog.class, //$NON-NLS-1$
			"x-spacing", "Spacing between two voxels in x direction", 0.1);
	public static final String OPT_Y_SPACING = Settings.register_double_opt(OpenImagesDialog.class, //$NON-NLS-1$
			"y-spacing", "Spacing between two voxels in y direction", 0.1);
	public static final String OPT_Z_SPACING = Settings.register_double_opt(OpenImagesDialog.class, //$NON-NLS-1$
			"z-spacing", "Spacing between two voxels in z direction", 0.1);
	public static final String OPT_CROP = Settings.register_bool_opt(OpenImagesDialog.class, //$NON-NLS-1$
			"crop", "Enables or disables circular cropping per image", false);
	public static final String OPT_CROP_BORDER = Settings.register_int_opt(OpenImagesDialog.class, //$NON-NLS-1$
			"crop border", "Crop border in pixels", 0);

	/**
	 * Each input is constructed with one of the option keys registered above, and its getValue
	 * result is read when Import is pressed.
	 */
	private final JDoubleOptionTextfield _jdotf_sp_x, _jdotf_sp_y, _jdotf_sp_z;
	private final JIntegerOptionTextfield _jiotf_crop_border;
	private final JBoolOptionCheckbox _jbocb_circular_crop;

	private final JButton _jp_import;
	private final JFileChooser _chooser;
	
	public OpenImagesDialog(final String dir_str) {
		super("Import Set of Images");
		setIconImage(Global.ICON_IMAGE);
		// Kept so the anonymous listener below can hide the dialog; inside that listener, this
		// would refer to the listener itself.
		final OpenImagesDialog diag = this;
		final GMPanel gmp = new GMPanel();
		final ImportImageAccessor preview = new ImportImageAccessor();
		final ReadableImageFilter filter = new ReadableImageFilter();
		// Directories must pass the filter, or the chooser would not list them for navigation.
		filter.allowDirectories(true);

		_chooser = new JFileChooser(dir_str);
		_chooser.setAccessory(preview);
		// The preview is both the accessory and a listener on the chooser, so it is told about the
		// chooser's property changes.
		_chooser.addPropertyChangeListener(preview);
		_chooser.setFileFilter(filter);
		// The chooser's own approve and cancel buttons are hidden because the dialog's Import
		// button takes their place.
		_chooser.setControlButtonsAreShown(false);
		_chooser.setMultiSelectionEnabled(true);
		_chooser.setAcceptAllFileFilterUsed(false);
		_chooser.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				final String evt_name = evt.getPropertyName();
				// Only a change of the selected files matters here: the Import button is enabled
				// while at least one entry is selected and disabled again when the selection
				// becomes empty.
				if (evt_name.equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY)) {
				} else if (evt_name.equals(JFileChooser.SELECTED_FILES_CHANGED_PROPERTY))
					_jp_import.setEnabled(_chooser.getSelectedFiles().length != 0);
			}
		});
		
		// set up double textfields
		final NumberFormat format = NumberFormat.getNumberInstance();
		// Spacing is shown with up to eight fraction digits and none forced, so 0.1 appears
		// without trailing zeros.
		format.setMinimumFractionDigits(0);
		format.setMaximumFractionDigits(8);
		_jdotf_sp_x = new JDoubleOptionTextfield(OpenImagesDialog.class, OPT_X_SPACING, 8, format);
		_jdotf_sp_y = new JDoubleOptionTextfield(OpenImagesDialog.class, OPT_Y_SPACING, 8, format);
		_jdotf_sp_z = new JDoubleOptionTextfield(OpenImagesDialog.class, OPT_Z_SPACING, 8, format);

		// circular cropping
		_jbocb_circular_crop = new JBoolOptionCheckbox(OpenImagesDialog.class, OPT_CROP);
		_jbocb_circular_crop.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				_jiotf_crop_border.setEnabled(_jbocb_circular_crop.isSelected());
			}
		});
		_jiotf_crop_border = new JIntegerOptionTextfield(OpenImagesDialog.class, OPT_CROP_BORDER, 8);
		// The item listener reacts only to later changes, so the field's starting enabled state
		// has to be copied from the checkbox here.
		_jiotf_crop_border.setEnabled(_jbocb_circular_crop.isSelected());
		_jiotf_crop_border.setColumns(3);

		// import button
		_jp_import = new JButton("Import");
		// Starts disabled because nothing is selected yet; the chooser listener enables it.
		_jp_import.setEnabled(false);
		_jp_import.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				diag.setVisible(false);
				final double[] spacing = new double[3];
				spacing[0] = ((Number) _jdotf_sp_x.getValue()).doubleValue();
				spacing[1] = ((Number) _jdotf_sp_y.getValue()).doubleValue();
				spacing[2] = ((Number) _jdotf_sp_z.getValue()).doubleValue();
				// The option inputs return their values as Number, so these are converted to the
				// primitive types the loader takes; the spacing array order is x, y, z.
				final int crop_border = ((Number) _jiotf_crop_border.getValue()).intValue();
				
				final File[] files = _chooser.getSelectedFiles();
				final ImageStack is = MasterControl.get_is();
				final ImagesLoader il = new ImagesLoader(is, files, spacing, _jbocb_circular_crop.isSelected(), crop_border);
				is.load(il);
			}
		});
		
		// set up gmp
		gmp.add("_chooser", _chooser);
		gmp.add("sp_x", _jdotf_sp_x);
		gmp.add("sp_y", _jdotf_sp_y);
		gmp.add("sp_z", _jdotf_sp_z);
		gmp.add("circular_crop", _jbocb_circular_crop);
		gmp.add("crop_border", _jiotf_crop_border);
		gmp.add("_jp_import", _jp_import);
		// The layout is a nine-column table, and each ::name:: marker refers to a name passed to
		// gmp.add above. The chooser fills the first row, the three spacing inputs with their mm
		// labels share the second, the crop controls take the third and the Import button the
		// last.
		gmp.set_layout("<table width='100%' height='100%' cellpadding='2' margin='10' border='0'>" +
					"  <tr>" + 
					"    <td colspan='9' fill='both'>::_chooser::</td>" + 
					"  </tr><tr>" + 
					"    <td width='30%' anchor='east'>x-spacing:</td>" + 
					"    <td width='1%'  anchor='west'>::sp_x::</td>" + 
					"    <td width='9%'  anchor='west'>mm</td>" + 
					"    <td width='9%'  anchor='east'>y-spacing:</td>" + 
					"    <td width='1%'  anchor='west'>::sp_y::</td>" + 
					"    <td width='9%'  anchor='west'>mm</td>" + 
					"    <td width='9%'  anchor='east'>z-spacing:</td>" + 
					"    <td width='1%'  anchor='west'>::sp_z::</td>" + 
					"    <td width='31%' anchor='west'>mm</td>" + 
					"  </tr><tr>" + 
					"    <td colspan='1' anchor='east'>Crop Border</td>" + 
					"    <td colspan='1' anchor='east'>::crop_border::</td>" + 
					"    <td colspan='7' anchor='west'>::circular_crop::</td>" + 
					"  </tr><tr>" + 
					"    <td colspan='9'>::_jp_import::</td>" + 
					"  </tr>" + 
					"</table>");
		
		setLayout(new BorderLayout());
		add(gmp, BorderLayout.CENTER);
		
		pack();
	}
}
