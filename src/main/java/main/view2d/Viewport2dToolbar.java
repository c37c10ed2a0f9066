/*
 * Builds the 2D viewport's toolbar: a zoom spinner, three grouped toggles that choose the view
 * mode, toggles for showing the background image and the selection segment, and a text field
 * passed in by the caller. Each control writes its change to the viewport model, to Settings or to
 * the viewport itself. The toolbar also observes the model, and on a view-mode message it selects
 * the matching button, so the group follows mode changes from any source. It starts disabled.
 */
package main.view2d;

import gui.MyToolbar;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import main.MasterControl;
import main.Message;
import main.tools.ToolSegGen;

import misc.messages.YObservable;
import misc.messages.YObserver;

import renderer.BGImageRenderer2d;

import settings.Settings;

class Viewport2dToolbar extends MyToolbar implements YObserver {
	JToggleButton _jtb_tra, _jtb_sag, _jtb_fro, _jtb_bg, _jtb_tmpseg;
	JSpinner _zoom_spinner;
	final Viewport2d _v2d;

	public Viewport2dToolbar(Viewport2d v2d, JFormattedTextField _jtf_selector) {
		super();
		_v2d = v2d;
		// Zoom runs from 1 to 10000 in steps of 1/6 and starts at 1.
		_zoom_spinner = new JSpinner(new SpinnerNumberModel(1D,1D,10000D,1D/6D));
		_zoom_spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Writes the option only when it differs from the spinner value, so a spinner
				// already matching the setting causes no extra Settings write.
				double zoom = Settings.get_double_option(_v2d, Viewport2d.OPT_ZOOM);
				double new_zoom = ((Number)_zoom_spinner.getValue()).doubleValue();
				if(zoom!=new_zoom)
					Settings.set_double_option(_v2d, Viewport2d.OPT_ZOOM, new_zoom);
			}
		});

		AbstractAction act_tra = new AbstractAction(
				"Transversal", new ImageIcon("resources/gfx/view_trans.png")) {
			public void actionPerformed(ActionEvent e) {
				_v2d.get_model().set_view_mode(Viewport2d.VIEWMODE_T);
			}
		};
		AbstractAction act_sag = new AbstractAction(
				"Sagittal", new ImageIcon("resources/gfx/view_sag.png")) {
			public void actionPerformed(ActionEvent e) {
				_v2d.get_model().set_view_mode(Viewport2d.VIEWMODE_S);
			}
		};
		AbstractAction act_fro = new AbstractAction(
				"Frontal", new ImageIcon("resources/gfx/view_front.png")) {
			public void actionPerformed(ActionEvent e) {
				_v2d.get_model().set_view_mode(Viewport2d.VIEWMODE_F);
			}
		};
		AbstractAction act_bg = new AbstractAction(
				"Show DICOM Data", 
				new ImageIcon("resources/gfx/view_tex2d_bg.png")) {
			public void actionPerformed(ActionEvent e) {
				// The toggle's selection state has already flipped when the action runs, so it is
				// passed on as the new visibility.
				Settings.set_bool_option(_v2d.get_bg_image_renderer(),
						                 BGImageRenderer2d.OPT_VISIBLE, _jtb_bg.isSelected());
			}
		};
		AbstractAction act_tmpseg = new AbstractAction(
				"Show Selection",
				new ImageIcon("resources/gfx/view_tmp_seg.png")) {
			public void actionPerformed(ActionEvent e) {
				_v2d.show_seg(MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME), _jtb_tmpseg.isSelected());
			}
		};
		
		// Shared only by the three view buttons, so just one view can be selected; transversal
		// starts selected.
		ButtonGroup bg = new ButtonGroup();
	
		add(new JLabel("Zoom: "));
		
		add(_zoom_spinner);

		add(Box.createHorizontalStrut(20));
		
		addSeparator();
		_jtb_tra = add_toggle_button(act_tra, "Transversal View", true, bg);
		_jtb_sag = add_toggle_button(act_sag, "Sagittal View", false, bg);
		_jtb_fro = add_toggle_button(act_fro, "Frontal View", false, bg);
		addSeparator();
		_jtb_bg = add_toggle_button(act_bg, "Show DICOM Data", true);
		_jtb_tmpseg = add_toggle_button(act_tmpseg, "Show Selection", true);
		add(_jtf_selector);
		// The override below passes the same state on to the zoom spinner.
		setEnabled(false);
		
		_v2d.get_model().addObserver(this, "Viewport2dToolbar()");
	}

	public void setEnabled(boolean flag) {
		super.setEnabled(flag);
		_zoom_spinner.setEnabled(flag);
	}

	//YObserver
	public void update(YObservable observable, Message message) {
		// Other model messages, such as a new active image, are ignored here.
		if(message._type == Viewport2dModel.M_NEW_VIEW_MODE) {
			int view_mode = _v2d.get_model().get_view_mode();
			if       (view_mode == Viewport2d.VIEWMODE_T) {
				_jtb_tra.setSelected(true);
			} else if(view_mode == Viewport2d.VIEWMODE_S) {
				_jtb_sag.setSelected(true);
			} else {
				// Any mode other than transversal or sagittal selects the frontal button; with
				// assertions enabled, an unknown mode fails here instead.
				assert view_mode == Viewport2d.VIEWMODE_F;
				_jtb_fro.setSelected(true);
			}
		}
	}
}
