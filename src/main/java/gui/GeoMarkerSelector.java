/*
 * Lists the markers of one exact class held by the shared image stack and reports selection
 * changes to property-change listeners. The list model holds the shown markers, and _selected_gms
 * mirrors which of them are selected. check_for_changes brings that mirror in line with the JList
 * and reports whether anything changed; valueChanged fires GM_SELECTION_CHANGED only when
 * something did. The panel observes the stack for clearing, loading, new markers and deleted
 * markers. It also observes each listed marker for label and colour changes, subscribing when the
 * marker enters the list and unsubscribing when it leaves.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.vecmath.Point3d;

import main.ImageStack;
import main.MasterControl;
import main.Message;

import misc.geomarker.GMPoint;
import misc.geomarker.GeoMarker;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

public class GeoMarkerSelector extends JPanel implements YObserverWantsAWTThread, ListSelectionListener{
	
								// Name der Property-Aenderung bei neuer Auswahl
	public static String GM_SELECTION_CHANGED = "__gm__selector__";
	
	
	protected final JList _jl_gm_list; 			// Liste der angezeigten Marker.
	protected final Class<?> _gm_type;			// Nur marker von diesem Typ werden angezeigt.
	protected final DefaultListModel _gm_list_model;		
	/**
	 * Markers found selected by the last check_for_changes, in the order they were added.
	 * get_selected_markers returns this list itself, so callers see later changes to it.
	 */
	protected final LinkedList<GeoMarker> _selected_gms;
	protected JLabel _label;
	
	/**
	 * One renderer instance paints every row: the marker's colour in a fixed 12x12 box on the left
	 * and its label beside it.
	 */
	final class MyCellRenderer extends JPanel implements ListCellRenderer {
		
	    final JLabel _jl_text;
	    final JPanel _jp_color_box;
	    
	    public MyCellRenderer() {
	    	this.setOpaque( true );
	    	_jl_text = new JLabel( "---" );

	    	Dimension box_size = new Dimension(12, 12);
	    	_jp_color_box = new JPanel();
	    	_jp_color_box.setPreferredSize( box_size );
	    	_jp_color_box.setMaximumSize( box_size );
	    	_jp_color_box.setMinimumSize( box_size );
	    	_jp_color_box.setOpaque( true );
	    	_jp_color_box.setBorder( BorderFactory.createMatteBorder(1, 1, 1, 1, Color.black) );

	    	JPanel jp_color_box_parent = new JPanel( new FlowLayout() );
	    	// The transparent wrapper lets the row's background show around the box, and its
	    	// FlowLayout keeps the box at its preferred size instead of stretching it to the row
	    	// height.
	    	jp_color_box_parent.setOpaque( false );
	    	jp_color_box_parent.add(  _jp_color_box );
	    	
	    	this.setLayout( new BorderLayout() );
	    	this.add(  jp_color_box_parent, BorderLayout.WEST );
	    	this.add( _jl_text, BorderLayout.CENTER );
	    }

	    @Override
	    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
	      // A value that is not a GeoMarker gets the panel back unchanged, still showing whatever
	      // it was last set to.
	      if( value instanceof GeoMarker){
	    	 GeoMarker gm = (GeoMarker)value;
	    	 _jl_text.setText( gm.get_label() );
	    	 _jp_color_box.setBackground( gm.get_color() );
	    	 Color def_bg, def_fg;
	         if( isSelected ) {
	        	 def_bg = list.getSelectionBackground();
	        	 def_fg = list.getSelectionForeground();
	         }
	         else {
	        	 def_bg = list.getBackground();
	        	 def_fg = list.getForeground();
	         }
	         Color bg = new Color(def_bg.getRed(), def_bg.getGreen(), def_bg.getBlue());
	         Color fg = new Color(def_fg.getRed(), def_fg.getGreen(), def_fg.getBlue());
	         this.setBackground(bg);
	         this.setForeground(fg);
	      }
	      return this;
	    }
	  }
	
	
	public GeoMarkerSelector( Class<?> gm_type ){
		super();

		_gm_type = gm_type;
		_label = null;
		_selected_gms = new LinkedList<GeoMarker>();
		_gm_list_model = new DefaultListModel();
		_jl_gm_list = new JList( _gm_list_model );
		_jl_gm_list.setCellRenderer( new MyCellRenderer() );
		_jl_gm_list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
       // The prototype value gives every row the size of that one rendered marker, so the list
       // need not render each element to measure it.
       _jl_gm_list.setPrototypeCellValue( new GMPoint("Fingerknochen", new Point3d(1, 1, 1) ));
		_jl_gm_list.addListSelectionListener( this );

		JScrollPane jsp_list_scroller = new JScrollPane( _jl_gm_list );
		jsp_list_scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jsp_list_scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		this.setLayout( new BorderLayout() );
		this.add( jsp_list_scroller, BorderLayout.CENTER );
		
		ImageStack is = MasterControl.get_is();
		// The observer is registered before the existing markers are copied in: the loop picks up
		// markers already on the stack, and M_NEW_MARKER brings later ones.
		is.addObserver( this, "SegSelector()" );
		for( GeoMarker gm : is.get_marker_list() ) {
			if( gm.getClass() == _gm_type ){
				_gm_list_model.addElement( gm );
				gm.addObserver( this, "GeoMarkerSelector::update new marker" );
			}
		}
	}
	
	
	public GeoMarkerSelector( Class<?> gm_type, boolean show_cb, String label ){
		this( gm_type );
		_label = new JLabel( label, SwingConstants.CENTER );
		this.add( _label, BorderLayout.NORTH );
	}
	
	public LinkedList<GeoMarker> get_selected_markers(){
		return _selected_gms;
	}
	
	public GeoMarker get_selected_marker(){
		return _selected_gms.isEmpty() ? null : _selected_gms.getFirst();
	}
	
	public void setSelectionMode( int mode ){
		_jl_gm_list.setSelectionMode( mode );
	}
	
	/**
	 * The list's selection listener normally runs during this call and fires the event itself; the
	 * explicit check afterwards then finds nothing new.
	 */
	public void setSelectedIndex( int index ){
		_jl_gm_list.setSelectedIndex( index );
        this.check_for_changes();
	}
	
	public void setSelectedIndex( int[] index ){
		_jl_gm_list.setSelectedIndices( index );
        this.check_for_changes ();
	}
	
	
	
	
	/**
	 * Walks every row once. Selected rows missing from _selected_gms are appended, and unselected
	 * rows still in it are removed. Example: rows A, B, C with A recorded as selected, and the
	 * list now selecting C: A is removed, C is added, and the result is true.
	 */
	public boolean check_for_changes (){
		boolean change = false;
		// Alle selektiertne segmente in die liste aufnehmen.
		for( int i = 0; i < _gm_list_model.getSize(); i++ ){
			GeoMarker gm = (GeoMarker)_gm_list_model.getElementAt( i );
			if( _jl_gm_list.isSelectedIndex(i)){
				if( ! _selected_gms.contains(gm)){
					_selected_gms.add( gm );
					change = true;
				}
			}else{
				if( _selected_gms.contains(gm)){
					_selected_gms.remove( gm );
					change = true;
				}
			}
		}
		return change;
	}
	
		
	@Override
	public void valueChanged (ListSelectionEvent e){
		// Firing only on a real difference means repeated selection events for the same state
		// reach no listener.
		if( check_for_changes()){
			this.firePropertyChange( GM_SELECTION_CHANGED, null, null );
		}
	}


	@Override
	public void update( YObservable yo, Message m ) {
		// ImageStack veraendert?
		if( yo instanceof ImageStack ){
			if( m._type == ImageStack.M_CLEAR || m._type == ImageStack.M_LOADING_START ){
				// Each listed marker is unsubscribed before the model is emptied, since this loop
				// reads the markers from the model.
				for( int i = 0; i < _gm_list_model.getSize(); i++ ){
					((GeoMarker)_gm_list_model.getElementAt( i )).deleteObserver( this );
				}
				boolean had_selection = ! _selected_gms.isEmpty();
				_selected_gms.clear();
				_gm_list_model.clear();
				if( had_selection ){
					this.firePropertyChange( GM_SELECTION_CHANGED, null, null );
				}
			}else
				// Wurde ein neuer Marker eingefuegt?
				if( m._type == ImageStack.M_NEW_MARKER ){
					GeoMarker gm = (GeoMarker)m._obj;
					Class<?> gm_type = gm.getClass();
					if( gm_type == _gm_type ){
						_gm_list_model.addElement( gm );
						gm.addObserver( this, "GeoMarkerSelector::update new marker" );
					}
				}else
					// Wurde ein marker geloescht? The marker's own branch below removes it.
					if( m._type == ImageStack.M_DEL_MARKER ){
						this.update( (GeoMarker)m._obj, m );
					}
		}else
			// Wurde ein geomarker veraendert?
			if( yo instanceof GeoMarker ){
				GeoMarker gm = (GeoMarker)yo;
				Class<?> gm_type = gm.getClass();
				if( gm_type == _gm_type ){
					// Deletion is the stack's message, handed on from the branch above.
					if( m._type == ImageStack.M_DEL_MARKER ){
						// The marker is unsubscribed and dropped from both the mirror and the
						// model. Removing a row can shift the selected indices, so
						// check_for_changes resyncs the mirror before the event is fired, which
						// happens regardless of whether the selection changed.
						gm.deleteObserver( this );
						_selected_gms.remove( gm );
						_gm_list_model.removeElement( gm );
						this.check_for_changes();
						this.firePropertyChange( GM_SELECTION_CHANGED, null, null );
					}else
						// Wurde das label geaendert?
						if( m._type == GeoMarker.M_MARKER_LABEL_CHANGED ){
							// A repaint is enough, because the renderer reads the label and colour
							// from the marker each time it paints a row.
							this.repaint();
						}else
							// Wurde die farbe geaendert?
							if( m._type == GeoMarker.M_MARKER_COL_CHANGED ){
	       					this.repaint();
							}
				}
			}
	}
	
}
