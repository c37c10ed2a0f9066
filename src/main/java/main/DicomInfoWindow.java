package main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import main.view2d.Viewport2dModel;

import misc.dicom.DiDataElement;
import misc.dicom.DiDi;
import misc.dicom.DiFile;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import settings.Settings;
import settings.SettingsComponentFactory;
import settings.SettingsOwner;

/** Diese Klasse realisiert ein Fenster, das Informationen ueber
 * ein DiFile zeigt. */
public final class DicomInfoWindow extends JFrame 
  implements YObserverWantsAWTThread, SettingsOwner, ComponentListener {

  // Settings
  public static final String DF_INDEX  = Settings.register_int_opt(DicomInfoWindow.class,  // Owner
                                                                   "DiFile Index",           // Name
                                                                   "Sets the index of the DiFile whose info should be shown", // Description
                                                                   0);                       // Default value
  public static final String SYNC_V2D  = Settings.register_bool_opt(DicomInfoWindow.class,  // Owner
                                                                   "Synchronise V2D",        // Name
                                                                   "If set to true, the DicomInfoWindow synchronizes itself with the DiFile shown in the 2D viewport", // Description
                                                                   false);                    // Default value

  /** Anzahl der Spalten der Tabelle. */
  private static int COLUMN_NUMBER = 5;

  /** Die einzige Instanz. */
  private static DicomInfoWindow _instance = null;

  /** Die JTable, welches die Informationen zu den DICOM-Tags anzeigt. */
  private final JTable _jt_table;
  private final JScrollPane _sp_dicom_tags;
  private final DefaultTableModel _tm;

  /** Listbox zur Auswahl des DiFiles, fuer das die Infos angezeigt
     werden sollen. */
  private final JList _jl_di_files;
  private final JScrollPane _sp_di_files;
  private final DefaultListModel _slice_names = new DefaultListModel();

  /** Dieses Feld enthaelt die Information, ob eine bestimmte
   * Zeile der Tabelle einen Rahmen haben muss (andere
   * Gruppe als vorherige Zeile) oder nicht. */
  private final ArrayList<Boolean> _group_borders = new ArrayList<Boolean>();

  /**Spaltennamen */
  private final String _column_names[] = { "Tag", "Description", "VR", "VL", "Value" };
  
  /**Spaltenbreiten */
  private final int _column_width[] = new int[COLUMN_NUMBER];

  /** Die Daten der Tabellen. */
  private String _table_data[][];

  /** Whether the file list's selection listener is already registered. */
  private boolean _list_listener_added = false;

  /**CellRenderer */
  private class BorderCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

        @Override
    public Component getTableCellRendererComponent(JTable table, Object obj,
                      boolean isSelected, boolean hasFocus, int row, int column) {
      Component cell = super.getTableCellRendererComponent(table, obj,
                isSelected, hasFocus, row, column);
      // The cast holds because DefaultTableCellRenderer is itself a JLabel and returns itself as
      // the cell component.
      JLabel cell_label = (JLabel) cell;

      // Set border
      if( _group_borders.get( row ) ) {
        // A one-pixel grey top line marks the first row of a new DICOM group; _group_borders needs
        // one entry per table row.
        cell_label.setBorder( BorderFactory.createMatteBorder( 1, 0, 0, 0, Color.gray) );
      } else {
        // The same renderer component is reused for every cell, so the border is reset on each
        // call; otherwise a group line would carry over to later cells.
        cell_label.setBorder( BorderFactory.createMatteBorder( 0, 0, 0, 0, Color.gray) );
      }

      return cell;
    }

    /**
     * Returns the configured label without touching the border or _group_borders, so calc_best_fit
     * can measure text with the renderer's font.
     */
    public JLabel get_label(JTable table, Object obj,
                      boolean isSelected, boolean hasFocus, int row, int column) {

      return (JLabel) super.getTableCellRendererComponent(table, obj,
                isSelected, hasFocus, row, column);
    }
  }

  /*	Konstruktor */
  public DicomInfoWindow() {
        // Set first: the selection listener added in init_lists passes _instance to Settings.
        _instance = this;
        this.setIconImage(Global.ICON_IMAGE);

        // Registered before the settings checkbox is created and before init_lists reads DF_INDEX.
        Settings.register_owner( this );
        this.setSize(new Dimension( 800, 800 ));

    // Das JTable erzeugen
    _tm = new DefaultTableModel();
    _jt_table = new JTable( _tm );
    // Registered for Object.class, which DefaultTableModel reports for every column, so all five
    // columns use this renderer.
    _jt_table.setDefaultRenderer(Object.class, new BorderCellRenderer());
    _jt_table.setAutoResizeMode( JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS );
    _sp_dicom_tags = new JScrollPane( _jt_table );

    // Die grobe Struktur der Tabelle wird festgelegt
    // Die Daten
    String jt_data[][] = new String[1][COLUMN_NUMBER]; 
    // A placeholder row of "..." sets up the five columns until update_info fills in real data.
    for( int i=0; i<COLUMN_NUMBER; i++ ) {
      jt_data[0][i] = new String("...");
    }
    // Spaltenueberschriften
   
    _tm.setDataVector(jt_data, _column_names);

    JPanel left_panel = new JPanel();
    left_panel.setLayout( new BorderLayout() );
    JCheckBox jcb = (javax.swing.JCheckBox)SettingsComponentFactory.create_component( DicomInfoWindow.class, SYNC_V2D );
    jcb.setText("Sync V2D");

    // Auswahl des DiFiles
    _jl_di_files = new JList( _slice_names );
        _sp_di_files = new JScrollPane( _jl_di_files );
        // Must come after _jt_table and _tm exist, because init_lists ends in update_info, which
        // fills the table.
        this.init_lists();
    left_panel.add( _sp_di_files, BorderLayout.CENTER );
    left_panel.add( jcb, BorderLayout.SOUTH );

    this.setLayout( new BorderLayout() );
    this.add( left_panel, BorderLayout.WEST );
    this.add( _sp_dicom_tags, BorderLayout.CENTER );
    this.setResizable( true );
    this.setVisible( true );

    MasterControl.get_v2d().get_model().addObserver( this, "DicomInfoWindow()" );

    MasterControl.get_is().addObserver( this, "DICOMInfoWindow" );
    // Table resizes call my_resize, so the Value column keeps taking up the remaining width.
    _jt_table.addComponentListener( this );
  }

  /** Fuellt die Listen. */
  void init_lists( ) {
    // First pass finds the widest image number so the second pass can right-align all of them.
    ImageStack image_stack = MasterControl.get_is();
    int max_digits = 0; 

    // Beruecksichtigte Slices
        for(int i=0; i<image_stack.get_dicom_file_number(); ++i ) {
      String str_idx = new String ( new StringBuilder().append(image_stack.get_dicom_file( i ).get_image_number()).toString() ) ;
      if( max_digits < str_idx.length() ) max_digits = str_idx.length();
    }

    _slice_names.clear(); 

    {
      // Slice auflisten
      String spaces = "                 "; // .substring(0,..)-Hack. ;-)
      for (int i=0; i<image_stack.get_dicom_file_number(); ++i) {
        int idx = image_stack.get_dicom_file( i ).get_image_number();
        String name = new String();
        name = new StringBuilder().append(idx).toString();
        // Left-pads with spaces to max_digits, e.g. numbers 7 and 123 give max_digits 3 and the
        // entries "  7" and "123".
        name = spaces.substring(0,max_digits-name.length() ) + name;
        _slice_names.addElement(name);
      }
  
      // Alledings sollen die Listen auch gleich breit genug sein
      String prototype = "1234567890";
      // The prototype sizes every list cell to max_digits digits plus a space on each side, e.g. "
      // 123 " for three digits.
      _jl_di_files.setPrototypeCellValue(" " + prototype.substring(0,max_digits) + " ");

      // Selected before the listener is attached, so this initial selection does not write
      // DF_INDEX.
      _jl_di_files.setSelectedIndex( 0 );
      _jl_di_files.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
      if( !_list_listener_added ) _jl_di_files.addListSelectionListener( new ListSelectionListener () {
          public void valueChanged(ListSelectionEvent e) {
            int df_index = _jl_di_files.getSelectedIndex();
            // A cleared selection gives -1 and is ignored. Writing only on a change stops the loop
            // settings_changed -> update_info -> setSelectedIndex.
            if (df_index >= 0 && df_index != Settings.get_int_option(_instance, DF_INDEX))
              Settings.set_int_option( _instance, DF_INDEX, df_index );
          }
      } );
      _list_listener_added = true;

    }

    this.update_info();
  }

  /**
   * Rebuilds the table for the DiFile at DF_INDEX and keeps the selected row if the same tag
   * exists in the new file.
   */
  public void update_info() {
    String selected_tag;

    // Falls diese Ansicht als View angezeigt wird, mit dem aktuellen DiFile
    int df_number = Settings.get_int_option( this, DF_INDEX);
    // A negative index selects no file, so the table is hidden instead of filled.
    if( df_number < 0 ) {
      this.setTitle("Wrong viewmode: Can not display Tag-Info");
      _jt_table.setVisible(false);
      return;
    }

    int selected_row = _jt_table.getSelectedRow();
    if( selected_row != -1 ) {
      // The tag text is kept instead of the row index because row positions differ between files.
      selected_tag = new String(_table_data[selected_row][0]);
    } else {
      selected_tag = null;
    }
    // Stays -1 unless the old tag is found again below.
    selected_row = -1;

    DiFile df = MasterControl.get_is().get_dicom_file( df_number );
    this.setTitle("DICOM File Info: " + df.get_file_name());

    HashMap<Integer, DiDataElement> data_elements = df.get_data_elements();
    // Sorting the tags keeps each group in one contiguous run, which the border marking below
    // depends on.
    ArrayList<Integer> de_tags = new ArrayList<Integer>( df.get_data_elements().keySet() );
    Collections.sort(de_tags);
    _table_data = new String[de_tags.size()][COLUMN_NUMBER];
    int i=0;

    Iterator<Integer> de_tags_it = de_tags.iterator();
    // The first element's group seeds old_group, so the first row gets no line. This needs at
    // least one data element; get(0) on an empty list throws IndexOutOfBoundsException.
    int old_group = data_elements.get( de_tags.get(0) ).get_group_id();
    // Rebuilt in step with _table_data so the renderer finds one flag per row.
    _group_borders.clear();

    while( de_tags_it.hasNext() ) {
      int tag = de_tags_it.next();
      DiDataElement de = data_elements.get( tag );
      int group = de.get_group_id();

      // Stored padded with spaces; the comparison with selected_tag uses this same padded form.
      _table_data[i][0] = " " + de.get_tag_string() + " ";
      _table_data[i][1] = DiDi.get_tag_descr( de.get_tag() );
      _table_data[i][2] = " " + de.get_vr_string() + " ";
      _table_data[i][3] = " " + (de.get_vl()) + " ";
      _table_data[i][4] = de.get_value_as_string();

      if( old_group == group )
        _group_borders.add( false );
      else {
        _group_borders.add( true );
        old_group = group;
      }

      if( selected_tag != null && (_table_data[i][0].equals( selected_tag )) ) {
        selected_row = i;
      }

      // Naechste Zeile
      i++;
    }
    
    // Tabelle updaten 
    _tm.setDataVector(_table_data, _column_names);

    // setDataVector recreates the table columns and drops their widths, so widths are recomputed
    // and reapplied afterwards.
    calc_best_fit();
    my_resize();
    
    // The selection is restored here because setDataVector cleared it.
    if( selected_row != -1 )
      _jt_table.setRowSelectionInterval( selected_row, selected_row );

    // DF_INDEX already equals df_number, so the list listener does not write it back.
    _jl_di_files.setSelectedIndex( df_number );
    _jl_di_files.ensureIndexIsVisible( df_number );

    _jt_table.setVisible(true);
  }

  /** Bestimmt die optimale ('best fit') Spaltenbreite. Aehnlich
    wie Autoresize, aber hier begnuege ich mich mit einer besseren
    Aufteilung einer nicht initial nicht sichtbaren Tabelle.
    Dazu wird die Breite der JLabel-Komponente der Spaltennamen
    mit der Breite aller Tabellenelemente verglichen, wobei jeweils
    die Schrift des JLabels verwendet wird.
    Die optimale Breite der Description wird auf 200 Pixel gesetzt.*/
  private final void calc_best_fit() {
    // Only columns 0 to 3 are measured; column 4 (Value) gets the remaining width in my_resize.
    JLabel jtc;

        for(int col=0; col<4; ++col) {
      // The column header text sets the minimum width.
      jtc = new JLabel( _column_names[col] );
      String text = jtc.getText();
      Font font = jtc.getFont();
      FontMetrics font_metrics = jtc.getFontMetrics(font);
      int max_cell_width = SwingUtilities.computeStringWidth(font_metrics, text);

      for(int row=0; row<_tm.getRowCount(); ++row) {

        // The cast holds because the table's default renderer for all columns is a
        // BorderCellRenderer.
        BorderCellRenderer cell_renderer = (BorderCellRenderer) _jt_table.getCellRenderer(row, col);
        jtc = cell_renderer.get_label(
                _jt_table,                              // table
                _jt_table.getValueAt( row, col ),       // obj
                false,                                  // isSelected
                false,                                  // hasFocus
                row,                                    // row
                col );                                  // column
        text = jtc.getText();
        font = jtc.getFont();
        font_metrics = jtc.getFontMetrics(font);

        // Neues Spaltenmax
        int text_width = SwingUtilities.computeStringWidth(font_metrics, text);
        max_cell_width = Math.max( max_cell_width, text_width );
      }
      // Um sicher zu sein, pack ich den Kram noch in (10px) Watte ein
      _column_width[col] = max_cell_width + 10;
    }

    // The measured Description width is overridden with a fixed 200 pixels.
    _column_width[1] = 200;
  }

      /** passt die groessen der Spalten an die optimale Br. an.
    Alle ausrichten bis auf den Rest fuer Spalte 4     . */
  private void my_resize() {  
    int first;
    int rest;
    int col;

    first=0;
    for(col=0; col<4; ++col) {
      _jt_table.getColumnModel().getColumn(col).setPreferredWidth(_column_width[col]);
      first += _column_width[col];
    }
    // Example: table width 800 and columns 80+200+40+50 give 430 for Value. Before layout the
    // width is 0; componentResized calls this again once the table has a real size.
    rest = _jt_table.getWidth() - first;
    _jt_table.getColumnModel().getColumn(4).setPreferredWidth(rest);
  }

  /** Wir warten auf das Oeffnen einer anderen Serie,
   * was zur Aufloesung des Maps fuehrt. */
  public void update(YObservable o, Message m) {
    // M_CLEAR empties the file list, and M_LOADING_END rebuilds it for the new series. With
    // SYNC_V2D set, a new slice or view mode of the 2D view selects the file shown.
    if( m._type == ImageStack.M_CLEAR )
      _slice_names.clear();
    else if( m._type == ImageStack.M_LOADING_END )
      init_lists();
    else if( (m._type == Viewport2dModel.M_NEW_ACTIVE_IMAGE || m._type == Viewport2dModel.M_NEW_VIEW_MODE)
             && Settings.get_bool_option(this, SYNC_V2D) ) {
      // The files lie along the volume axis iop_map[2], file i at start + i * inc on it (inc is 0
      // for volumes not read from DICOM). A view shows a file only if its slices cut that axis;
      // the transversal, sagittal and frontal view cut z, x and y.
      Viewport2dModel model = (Viewport2dModel) o;
      ImageStack is = MasterControl.get_is();
      int axis = new int[] {2, 0, 1}[model.get_view_mode()];
      int inc = is.get_iop_inc()[2];
      int idx = (model.get_active_image() - is.get_iop_start()[2]) / (inc == 0 ? 1 : inc);
      boolean has_file = axis == is.get_iop_map()[2] && idx >= 0 && idx < is.get_dicom_file_number();
      Settings.set_int_option( this, DF_INDEX, has_file ? idx : -1 );
    }
  }

  public String get_name() {
    return "DicomInfoWindow";
  }
  
  /** SettingsOwner */
  public void settings_changed(Object sender, String opt_name, Object opt) {
    // The names are compared by reference, so only the same String object as the registered
    // constant matches, not an equal copy.
    if( opt_name == DF_INDEX )
      this.update_info();

    // While syncing is on, the list is disabled so a manual selection cannot change DF_INDEX.
    if( opt_name == SYNC_V2D )
      if( Settings.get_bool_option(this, SYNC_V2D) )
        _jl_di_files.setEnabled( false );
      else
        _jl_di_files.setEnabled( true );
  }
  
  /**
   * ComponentEventHandling
   */

  public void componentHidden(ComponentEvent e) {
  }

  public void componentMoved(ComponentEvent e) {
  }

  /** Resize updaten */
  public void componentResized(ComponentEvent e) {
    this.my_resize();
  }

  public void componentShown(ComponentEvent e) {
  }
}
