/*
 * Draws a table cell as a small square filled with the cell's colour and edged in black. A single
 * panel holding a fixed 12x12 inner box is reused for every cell, and only the box's background
 * changes between calls.
 */
package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ColorBox extends JPanel implements TableCellRenderer {
	
	JPanel _jp_box;
	
	public ColorBox() {
		final Dimension box_size = new Dimension(12, 12);
		_jp_box = new JPanel();
		_jp_box.setPreferredSize( box_size );
		_jp_box.setMaximumSize( box_size );
		_jp_box.setMinimumSize( box_size );
		_jp_box.setOpaque( true );
		_jp_box.setBorder( BorderFactory.createMatteBorder(1, 1, 1, 1, Color.black) );
		this.add( _jp_box );
	}
     
	@Override
	public Component getTableCellRendererComponent(JTable table, Object color, boolean isSelected, boolean hasFocus, int row, int column) {     	 
		// The cell value must be a Color; a value of any other type throws ClassCastException at
		// this cast.
		_jp_box.setBackground( (Color)color );
		return this;
	}
}
