/*
 * Shows every marker of the shared image stack as a table row of colour, label and visibility
 * checkbox, and passes checkbox edits on to the MarkerRenderer. _markers is kept parallel to the
 * table rows so that row i belongs to _markers.get(i); each add or removal changes both together.
 * The panel observes the stack to clear, add and remove rows, and observes each marker to refresh
 * its colour or label cell. A checkbox edit arrives in tableChanged, which finds the marker by its
 * row index.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import main.ImageStack;
import main.MasterControl;
import main.Message;

import misc.geomarker.GeoMarker;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import renderer.MarkerRenderer;

public class GeoMarkerShowTable extends JPanel implements YObserverWantsAWTThread, TableModelListener {
	
	private final JTable _jt_geo_marker;
	private ArrayList<GeoMarker> _markers;
	private final DefaultTableModel _table_model;
	private final MarkerRenderer _mr;
	
	public GeoMarkerShowTable( MarkerRenderer mr ){
		super();
		_mr = mr;
		
		// Three columns: a colour painted by ColorBox, the label, and the visibility flag. Only
		// the last is editable, and its Boolean column class makes JTable draw it as a checkbox.
		Object[] columns = { "", "Marker", "" };
		Object[][] data = new Object[0][3];

		_table_model =  new DefaultTableModel(data, columns) {
			  @Override
			
			public boolean isCellEditable(int row, int column) {
			    switch(column){
			    case 0:
			    	return false;
			    case 1:
			    	return false;
			    case 2:
			    	return true;
			    default:
			    	return false;
			    }			    
			  }

			 @Override
			 public Class<?> getColumnClass(int columnIndex) {
			    switch(columnIndex){
			    case 0:
			    	return Color.class;
			    case 1:
			    	return String.class;
			    case 2:
			    	return Boolean.class;
			    default:
			    	return null;
			    }			    
			  }

		};
		_table_model.addTableModelListener(this);
		_markers = new ArrayList<GeoMarker>();
		_jt_geo_marker = new JTable( _table_model );
		_jt_geo_marker.setDefaultRenderer( Color.class, new ColorBox() );
		// The colour and checkbox columns are fixed at 20 pixels, matching the row height, so the
		// label column takes the remaining width.
		_jt_geo_marker.getColumnModel().getColumn(0).setMinWidth(20);
		_jt_geo_marker.getColumnModel().getColumn(0).setPreferredWidth(20);
		_jt_geo_marker.getColumnModel().getColumn(0).setMaxWidth(20);
		_jt_geo_marker.getColumnModel().getColumn(2).setMinWidth(20);
		_jt_geo_marker.getColumnModel().getColumn(2).setPreferredWidth(20);
		_jt_geo_marker.getColumnModel().getColumn(2).setMaxWidth(20);
		_jt_geo_marker.setRowHeight( 20 );
		_jt_geo_marker.getTableHeader().setResizingAllowed(false);

		// Measured while the table still has no rows; the markers are added further down.
		_jt_geo_marker.setPreferredScrollableViewportSize( _jt_geo_marker.getPreferredSize() );
		_jt_geo_marker.setTableHeader( null );
		
		JScrollPane jsp_table_scroller = new JScrollPane( _jt_geo_marker );
		jsp_table_scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jsp_table_scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		jsp_table_scroller.setColumnHeader( null );
		
		this.setLayout( new BorderLayout() );
		this.add( jsp_table_scroller, BorderLayout.CENTER );
		jsp_table_scroller.revalidate();
		
		ImageStack is = MasterControl.get_is();
		
		// Markers present now are added by name; later ones arrive through M_NEW_MARKER once the
		// observer below is registered.
		Set<String> marker_names = is.get_marker_names();
		Iterator<String> igm = marker_names.iterator();
		while( igm.hasNext() ){
			GeoMarker gm = is.get_marker( igm.next() );
			this.add_gm( gm );
		}
		
		is.addObserver( this, "GeoMarkerShowTable()" );
	}


	private void add_gm( GeoMarker gm ) {
		// Each new row starts with its checkbox ticked.
		Object[] row = { gm.get_color(), gm.get_label(), new Boolean(true)  };
		// The row and the list entry are appended together, so a marker's row index equals its
		// index in _markers.
		_table_model.addRow(row);
		_markers.add( gm );
		gm.addObserver( this, "GeoMarkerShowTable::update new marker" );
	}


	@Override
	public void update( YObservable yo, Message m ) {
		// Wurde der Stack geleert oder wird neu geladen?
		if(	m._type == ImageStack.M_CLEAR || m._type == ImageStack.M_LOADING_START  ){
			// Rows are removed from index 0 until the model is empty, and then the parallel list
			// is cleared.
			while( _table_model.getRowCount() > 0 ) {
				_table_model.removeRow(0);
			}
			_markers.clear();
			return;		
		}else
			// Wurde ein neuer Marker eingefuegt?
			if( m._type == ImageStack.M_NEW_MARKER ){
				this.add_gm( (GeoMarker)m._obj );
			}else
				// wurde ein marker geloescht?
				if( m._type == ImageStack.M_DEL_MARKER ){
					GeoMarker gm = (GeoMarker)m._obj;
					// The row is found by identity with the marker object, and that same index
					// removes the entry from both the table and the list.
					for( int i = 0; i < _markers.size(); i++ ){
						if( _markers.get(i) == gm ){
							_table_model.removeRow( i );
							_markers.remove( i );
						}
					}
			}else
				// Wurde das label geaendert?
				if( m._type == GeoMarker.M_MARKER_LABEL_CHANGED ){
					// The observable here is the marker itself: its index in _markers is its row,
					// and column 1 holds the label.
					_table_model.setValueAt( ((GeoMarker)yo).get_label(), _markers.indexOf(yo), 1 );
				}else
					// Wurde die farbe geaendert?
					if( m._type == GeoMarker.M_MARKER_COL_CHANGED ){
						// Column 0 holds the colour that ColorBox paints.
						_table_model.setValueAt( ((GeoMarker)yo).get_color(), _markers.indexOf(yo), 0 );
					}
	}


	@Override
	@SuppressWarnings("unchecked")
	public void tableChanged( TableModelEvent tme ) {
		// addRow and removeRow fire INSERT and DELETE, which are ignored here. UPDATE comes from the
		// checkbox, the sole editable cell, or from a new label or colour, which leaves the
		// visibility as it is. The row index also indexes _markers.
		if( tme.getType() == TableModelEvent.UPDATE){
			int row_index = tme.getFirstRow();
			// The data vector holds each row as a raw Vector, hence the unchecked cast; element 2
			// of the row is the checkbox value.
			Vector<Object> row = (Vector)_table_model.getDataVector().elementAt(row_index); 
			_mr.set_marker_visible( _markers.get(row_index), (Boolean)row.get(2) );
		}
	}	
	
}
