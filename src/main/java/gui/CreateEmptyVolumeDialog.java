/*
 * Collects the size, voxel spacing and bit depth of a new, empty volume and passes them to the
 * shared image stack. Three integer slider fields give the dimensions, three formatted text fields
 * give the spacings and a spinner gives the bits. Nothing is read until the button is pressed;
 * then the window hides itself and hands all seven values to create_empty in one call. The layout
 * is an HTML-like table in which each ::name:: placeholder stands for the component added to the
 * GMPanel under that key.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import jgridmaker.GMPanel;

import main.Global;
import main.MasterControl;

public class CreateEmptyVolumeDialog extends JFrame{

	// Die Bedienelemente.
	private final JTFSliderInt _jftf_dim_x;
	private final JTFSliderInt _jftf_dim_y;
	private final JTFSliderInt _jftf_dim_z;
	private final JFormattedTextField _jftf_sp_x;
	private final JFormattedTextField _jftf_sp_y;
	private final JFormattedTextField _jftf_sp_z;
	private final JButton _jb_create;
	private final JSpinner _jsp_bits;
	
	public CreateEmptyVolumeDialog(){
		super("Create Empty Volume");
		this.setIconImage( Global.ICON_IMAGE );
		// Kept so the anonymous listener below can hide this frame, because inside the listener
		// "this" refers to the listener.
		final CreateEmptyVolumeDialog dialog = this;
		
		// Each axis starts at 512 voxels, and its slider field bounds it to 1..1024.
		int dim_min = 1;
		int dim_max = 1024;
		int dim_def = 512;
		
		_jftf_dim_x = new JTFSliderInt(dim_min, dim_max, dim_def);
		_jftf_dim_y = new JTFSliderInt(dim_min, dim_max, dim_def);
		_jftf_dim_z = new JTFSliderInt(dim_min, dim_max, dim_def);

		Double initDefaultSpacing = 1.0;
		// The fields start with a Double, but DecimalFormat can parse edited text to a Long, which
		// is why the listener reads them through Number rather than Double.
		DecimalFormat df = new DecimalFormat("0.0000000");
		_jftf_sp_x = new JFormattedTextField(df);
		_jftf_sp_x.setValue(initDefaultSpacing);
		_jftf_sp_y = new JFormattedTextField(df);
		_jftf_sp_y.setValue(initDefaultSpacing);
		_jftf_sp_z = new JFormattedTextField(df);
		_jftf_sp_z.setValue(initDefaultSpacing);
		
		// Bits per voxel start at 8 and may range from 1 to 16 in steps of 1: the value range is
		// 1<<bits, and the histogram keeps one bin per value.
		_jsp_bits = new JSpinner( new SpinnerNumberModel( 8, 1, 16, 1));
		
		_jb_create = new JButton("Create Volume");
		_jb_create.addActionListener( new ActionListener(){
			@Override
			public void actionPerformed( ActionEvent e ) {
				// The frame is hidden, not disposed, before the stack is filled, so it can be
				// shown again with the values last entered.
				dialog.setVisible( false );
				double sp_x = ((Number)_jftf_sp_x.getValue()).doubleValue();
				double sp_y = ((Number)_jftf_sp_y.getValue()).doubleValue();
				double sp_z = ((Number)_jftf_sp_z.getValue()).doubleValue();
				int bits = ((Number)_jsp_bits.getValue()).intValue();
				// The dimensions come from the slider fields as ints; create_empty takes x, y, z,
				// then the three spacings, then the bits.
				MasterControl.get_is().create_empty(
					_jftf_dim_x.getValue(), 
					_jftf_dim_y.getValue(), 
					_jftf_dim_z.getValue(), 
					sp_x, sp_y, sp_z, bits );
			}
		});


		// Each key passed to add matches the ::key:: placeholder of the same name in the layout
		// string below.
		GMPanel gmp = new GMPanel();
		gmp.add( "_jftf_dim_x", _jftf_dim_x );
		gmp.add( "_jftf_dim_y", _jftf_dim_y );
		gmp.add( "_jftf_dim_z", _jftf_dim_z );
		gmp.add( "_jftf_sp_x", _jftf_sp_x );
		gmp.add( "_jftf_sp_y", _jftf_sp_y );
		gmp.add( "_jftf_sp_z", _jftf_sp_z );
		gmp.add( "_jb_create", _jb_create );
		gmp.add( "_jsp_bits", _jsp_bits );
		
		// Columns of 1% and 99% keep the labels narrow and let the slider fields take the width;
		// the spacings and the bits sit in nested tables that span both columns.
		gmp.set_layout( 
			"<table width='100%' height='100%' cellpadding='2' margin='10' border='0'>" +
            "  <colgroup>"+
            "    <col width='1%'></col>"+
            "    <col width='99%'></col>"+
            "  </colgroup>"+
            "  <tr>" +
            "    <td anchor='east'>dim x</td>" +
            "    <td anchor='west' fill='horizontal'>::_jftf_dim_x::</td>" +
            "  </tr>" +
            "<tr>" +
            "    <td anchor='east'>dim y</td>" +
            "    <td anchor='west' fill='horizontal'>::_jftf_dim_y::</td>" +
            "  </tr>" +
            "<tr>" +
            "    <td anchor='east'>dim z</td>" +
            "    <td anchor='west' fill='horizontal'>::_jftf_dim_z::</td>" +
            "  </tr>" +
            "<tr>" +
            "    <td colspan='2'>" +
            "      <table>" +
            "        <tr>" +
            "          <td anchor='east'>spacing x</td>" +
            "          <td anchor='west'>::_jftf_sp_x::</td>" +
            "          <td anchor='east'>spacing y</td>" +
            "          <td anchor='west'>::_jftf_sp_y::</td>" +
            "          <td anchor='east'>spacing z</td>" +
            "          <td anchor='west'>::_jftf_sp_z::</td>" +
            "        </tr>" +
            "      </table>" +
            "    </td>" +
            "  </tr>" +
            "<tr>" +
            "    <td colspan='2'>" +
            "      <table>" +
            "        <tr>" +
            "          <td anchor='east'>bits per voxel</td>" +
            "          <td anchor='west'>::_jsp_bits::</td>" +
            "        </tr>" +
            "      </table>" +
            "    </td>" +
            "  </tr>" +
            "<tr>" +
            "    <td colspan='2'>::_jb_create::</td>" +
            "  </tr>" +
            "</table>");
		
		this.setLayout( new BorderLayout() );
		this.add( gmp, BorderLayout.CENTER );
		// pack sizes the frame to the panel's preferred size; the frame is not made visible here.
		this.pack();
	}	
}
