/*
 * Shows the segments as a table with one row each, holding a color swatch, the name, up and down
 * arrow buttons and an active checkbox, with row 0 kept for SegmentService.ALL_VOXELS_SEGMENT.
 * Rows are mapped back to segments only by name, looked up in the SegmentService, so the name
 * column must match the service's current names. Arrow clicks pass through a ButtonEditor that
 * moves the segment in the service and then moves the model row the same way. Checkbox edits reach
 * the service through a model listener, and selection changes are sent on as property change
 * events. The panel observes MasterControl.get_is() and each shown segment, and rebuilds or
 * patches the model from their messages.
 */
package raycaster.gui;

import gui.ColorBox;
import gui.SegSelector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.tools.ToolSegGen;

import misc.Assertions;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

public final class SegSelectorWithAllVoxelsSegment extends JPanel implements YObserverWantsAWTThread
{
  /**
   * Column indices; they must match the slots filled in add_segment and the five columns of
   * _model.
   */
  private static final int COLOR_COLUMN = 0;
  private static final int SEGMENT_COLUMN = 1;
  private static final int UP_BUTTON_COLUMN = 2;
  private static final int DOWN_BUTTON_COLUMN = 3;
  private static final int ACTIVATOR_COLUMN = 4;
  
  /**
   * Empty marker type whose only use is as a column class, so the table picks the up-arrow
   * renderer and editor by class; the one shared instance is the cell value in every row.
   */
  private static final class UpButtonRenderData {}
  private static final UpButtonRenderData upButtonRenderData = new UpButtonRenderData();
  
  private static final class DownButtonRenderData {}
  private static final DownButtonRenderData downButtonRenderData = new DownButtonRenderData();
  
private final SegmentService _segment_service;

  /**
   * Column 2 and 3 cells are painted as buttons, and each button is enabled exactly when the model
   * lets that cell be edited, so blocked moves show as grey arrows.
   */
  private final class IconButtonRenderer implements TableCellRenderer
  {
    private final Icon _icon;

    public IconButtonRenderer(Icon icon)
    {
      _icon = icon;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
    {
      JButton button = new JButton(_icon);
      if(isSelected) 
      {
        button.setForeground(table.getSelectionForeground());
        button.setBackground(table.getSelectionBackground());
      } 
      else 
      {
        button.setForeground(table.getForeground());
        button.setBackground(UIManager.getColor("Button.background"));
      }
      // For example, with four rows the down arrow in row 3 and the up arrow in row 1 are drawn
      // disabled.
      button.setEnabled(_model.isCellEditable(row, column));
      return button;
    }
  }
  
  /**
   * A click on an editable arrow cell calls getTableCellEditorComponent, which stores the row and
   * sets isPushed; pressing the button then stops editing, and JTable reads getCellEditorValue,
   * which runs perform_action once for that row.
   */
  private abstract class ButtonEditor extends DefaultCellEditor 
  {
    protected JButton button;
    private boolean isPushed;
    private Integer _row = 0;

    public ButtonEditor() 
    {
      // DefaultCellEditor has no constructor without a component, so the checkbox only serves the
      // super call; the button built next is the component the table shows.
      super(new JCheckBox());
      button = new JButton();
      button.setOpaque(true);
      button.addActionListener(new ActionListener() 
      {
        public void actionPerformed(ActionEvent e) 
        {
          // Calls fireEditingStopped directly rather than stopCellEditing, so isPushed is still
          // true when the table reads the editor value.
          fireEditingStopped();
        }
      });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) 
    {
      if (isSelected) 
      {
        button.setForeground(table.getSelectionForeground());
        button.setBackground(table.getSelectionBackground());
      } 
      else 
      {
        button.setForeground(table.getForeground());
        button.setBackground(table.getBackground());
      }
      isPushed = true;
      _row = row;
      return button;
    }

    @Override
    public Object getCellEditorValue() 
    {
      if(isPushed)
      {
        perform_action(_row);
      }
      isPushed = false;
      _row = null;
      // JTable writes this empty string back into the arrow cell; rendering goes by column class,
      // not by the value, so the arrow still shows.
      return "";
    }

    protected abstract void perform_action(int row);
    
    @Override
    public boolean stopCellEditing() 
    {
      // Clearing the flag before the super call means an edit ended through stopCellEditing,
      // rather than by the button, moves nothing.
      isPushed = false;
      _row = null;
      return super.stopCellEditing();
    }

    @Override
    protected void fireEditingStopped() 
    {
      super.fireEditingStopped();
    }
  }
  
    private class UpButtonEditor extends ButtonEditor 
    {
      @Override
      protected void perform_action(int row)
      {
        // Do not move the segment selector segment
        if(row > 1)
        {
          // The segment is looked up before moveRow, because the lookup reads the name from the
          // row as it is now.
          Segment segment = get_segment_for_row(row);
          _segment_service.move_segment_up(segment);
          // The model row moves after the service, so both orders stay the same; for example row 3
          // becomes row 2 and the old row 2 becomes row 3.
          _model.moveRow(row, row, row - 1);
        }
      }
    }
  
    private class DownButtonEditor extends ButtonEditor 
    {
      @Override
      protected void perform_action(int row)
      {
        // Cannot move the last segment down
        if(row < _model.getRowCount() - 1)
        {
          Segment segment = get_segment_for_row(row);
          _segment_service.move_segment_down(segment);
          _model.moveRow(row, row, row + 1);
        }
      }
    }
  
  /**
   * Starts with no rows and five untitled columns; the header is removed in the constructor.
   */
  private final DefaultTableModel _model = new DefaultTableModel(new Object[0][5], new Object[5])
  {
    @Override
    public boolean isCellEditable(int row, int column) 
    {
      if (row != 0 &&          // Disable editing the "all segments" row
          column != COLOR_COLUMN &&  // Cannot edit color
          column != SEGMENT_COLUMN // Don't allow changing segment names indirectly by editing the table
        )
      { 
        // Move buttons stay editable only where a move is possible; rows 0 and 1 and the last row
        // are handled by the checks below and above.
        if(is_down_button_in_last_row(row, column))
        {
          return false;
        }
        if(is_up_button_in_second_row(row, column))
        {
        	return false; // Do not allow to move up the segment selector segment
        }
        return true;
      }
      return false;
    }

    @SuppressWarnings("unused") // Checks might be false warnings
    private boolean is_down_button_in_last_row(int row, int column)
    {
      if (column == DOWN_BUTTON_COLUMN && row == _model.getRowCount() - 1) 
      {
        return true;
      }
      return false;
    }
    

    @SuppressWarnings("unused") // Checks might be false warnings
    private boolean is_up_button_in_second_row(int row, int column)
    {
      // Disable editing to move up the segmentselector segment
    	if(column == UP_BUTTON_COLUMN && row == 1)
    	{
    	  return true;	
    	}
      return false;
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex) 
    {
      // The class chosen here decides the renderer and editor: Color uses ColorBox, the two marker
      // types use the arrow buttons, and Boolean uses JTable's default checkbox.
      switch(columnIndex)
      {
      case COLOR_COLUMN:
        return Color.class;
      case SEGMENT_COLUMN:
        return String.class;
      case UP_BUTTON_COLUMN:
        return UpButtonRenderData.class;
      case DOWN_BUTTON_COLUMN:
        return DownButtonRenderData.class;
      case ACTIVATOR_COLUMN:
        return Boolean.class;
      default:
        throw new Assertions.ShouldNotReachHereException();
      }
    }
  };
  /**
   * Declared after _model, so the model already exists when the table is built.
   */
  private final JTable _segment_table = new JTable(_model);

  public SegSelectorWithAllVoxelsSegment(SegmentService segment_service)
  {
    _segment_service = segment_service;
    // The rows are added before the model listener is attached below, so loading them does not
    // call set_active.
    for(Segment segment : _segment_service.get_segment_list())
      add_segment(segment);
    
    _segment_table.setDefaultRenderer(Color.class, new ColorBox());

    Icon up_icon = new ImageIcon("resources/gfx/arrow_up.png");
    _segment_table.setDefaultRenderer(UpButtonRenderData.class, new IconButtonRenderer(up_icon));
    
    Icon down_icon = new ImageIcon("resources/gfx/arrow_down.png");
    _segment_table.setDefaultRenderer(DownButtonRenderData.class, new IconButtonRenderer(down_icon));
    
    // One editor instance serves every row of its column; the row comes from each
    // getTableCellEditorComponent call.
    _segment_table.setDefaultEditor(UpButtonRenderData.class, new UpButtonEditor());
    _segment_table.setDefaultEditor(DownButtonRenderData.class, new DownButtonEditor());

    // Set width of columns
    set_widht_for_column(COLOR_COLUMN, 20);
    set_widht_for_column(SEGMENT_COLUMN, 120);
    set_widht_for_column(UP_BUTTON_COLUMN, 24);
    set_widht_for_column(DOWN_BUTTON_COLUMN, 24);
    set_widht_for_column(ACTIVATOR_COLUMN, 20);
    
    // Set height all rows
    _segment_table.setRowHeight(24);
    
    // Disable resizing header
    _segment_table.getTableHeader().setResizingAllowed(false);
    
    // Set table size to preferred size
    _segment_table.setPreferredScrollableViewportSize(_segment_table.getPreferredSize());
    
    // Disable header
    _segment_table.setTableHeader(null);
    
    JScrollPane scroll_pane = new JScrollPane(_segment_table);
    scroll_pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    scroll_pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    setLayout(new BorderLayout());
    this.add(scroll_pane, BorderLayout.CENTER);
    
    scroll_pane.revalidate();
    
    // The constructor's string is passed along with the observer registration, as add_segment also
    // does.
    MasterControl.get_is().addObserver(this, "SegSelectorWithAllVoxelsSegment()");
    
    _model.addTableModelListener(new TableModelListener()
    {
      @Override
      public void tableChanged(TableModelEvent event)
      {
        repaint(); // In case any changes have been made
        
        // Row inserts and deletes report every column, not column 4, so only a cell update in the
        // checkbox column passes this check.
        if(event.getColumn() == ACTIVATOR_COLUMN) // Something has happened to the checkbox-column
        {
          // For a single-cell update, the first row is the edited row.
          int row = event.getFirstRow();
          Segment segment = get_segment_for_row(row);
          boolean active = (Boolean)_model.getValueAt(row, ACTIVATOR_COLUMN);
          _segment_service.set_active(segment, active);
        }
      }
    });
    
    // Row 0 is selected before the selection listener is attached, so the first selection sends no
    // property change.
    _segment_table.getSelectionModel().setSelectionInterval(0, 0); // Select the first row
    _segment_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() 
    {
      @Override
      public void valueChanged(ListSelectionEvent e) 
      {
        // The old value -1 always differs from a row index, so the event is always sent;
        // getFirstIndex is the lowest row whose selection may have changed, not always the row now
        // selected.
        firePropertyChange(SegSelector.SEG_SELECTION_CHANGED, -1, e.getFirstIndex());
      }
    });
  }
  
  /**
   * Set widht for column of table.
   * @param column The column for which to set the widht
   * @param width  The preferred widht
   */
  private void set_widht_for_column(int column, int width)
  {
    TableColumnModel table_column_model = _segment_table.getColumnModel();
    TableColumn table_column = table_column_model.getColumn(column);
    // Setting min, preferred and max to the same value fixes the width, for example 20 pixels for
    // the color column.
    table_column.setMinWidth(width);
    table_column.setPreferredWidth(width);
    table_column.setMaxWidth(width);
  }
  
  private void add_segment(Segment segment)
  {
    // Setup checkbox to indicate if this segment is selectable
    final JCheckBox enable_box = new JCheckBox("Enabled", true);
    enable_box.setEnabled(false); // disabled by default
    enable_box.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        Segment selected_segment = get_selected_segment();
        boolean is_active = ((JCheckBox)e.getSource()).isSelected();
        _segment_service.set_active(selected_segment, is_active);
      }
    });
    
    Object row[] = new Object[5];
    row[COLOR_COLUMN] = new Color(segment.get_color());
    row[SEGMENT_COLUMN] = segment.get_name();
    row[UP_BUTTON_COLUMN] = upButtonRenderData;
    row[DOWN_BUTTON_COLUMN] = downButtonRenderData;
    // Stored as a Boolean, which the column class turns into a checkbox; the row insert from
    // addRow is ignored by the model listener.
    row[ACTIVATOR_COLUMN] = _segment_service.is_active(segment);
    _model.addRow(row);
    // A segment reports its own rename, which the name column must follow; the all-voxels row
    // keeps its fixed name.
    if(segment != SegmentService.ALL_VOXELS_SEGMENT)
      segment.addObserver(this, "SegSelectorWithAllVoxelsSegment::add_segment");
  }
  
  /**
   * Throws when no row is selected; the constructor and the clear/load branch of update both
   * select row 0 to prevent that.
   */
  public Segment get_selected_segment()
  {
    int selected_row = _segment_table.getSelectedRow();
    if(selected_row == -1)
    {
      throw new Assertions.ShouldNotReachHereException();
    }
    return get_segment_for_row(selected_row);
  }

  private Segment get_segment_for_row(int selected_row)
  {
    // Duplicate names resolve to whichever segment the service returns for that name.
    String segment_name = (String)_model.getValueAt(selected_row, SEGMENT_COLUMN);
    return _segment_service.get_segment_by_name(segment_name);
  }
  
  @Override
  public final void update(YObservable o, Message m)
  {
    // Rebuild with only the all-voxels row, which keeps row 0 reserved for it, and select it again
    // as the constructor does, so that a row stays selected.
    if(   m._type == ImageStack.M_CLEAR
       || m._type == ImageStack.M_LOADING_START)
    {
      // Each removeRow fires its own event, and each event repaints the panel.
      clear_model();
      add_segment(SegmentService.ALL_VOXELS_SEGMENT);
      _segment_table.getSelectionModel().setSelectionInterval(0, 0);
    }
    else if(m._type == ImageStack.M_NEW_SEGMENT)
    {
      Segment segment = (Segment)m._obj;
      // Leave out tmp-segments (the segment generator-tool uses tmp-segments).
      if(!segment.get_name().equals(ToolSegGen.TMP_SEG_NAME))
      {
        add_segment(segment);
      }
    }
    else if(m._type == ImageStack.M_DEL_SEGMENT)
    {
      Segment segment = (Segment)m._obj;
      // The segment is no longer observed, so its later renames do not reach this table.
      segment.deleteObserver(this);
      int row=0;
      // Rows are matched by the deleted segment's current name, since rows hold only names.
      for(; row<_model.getRowCount(); ++row)
      {
        String current_segment_name = (String)_model.getValueAt(row, SEGMENT_COLUMN);
        if(current_segment_name.equals(segment.get_name()))
        {
          _model.removeRow(row);
        }
      }
    }
    else if(m._type == Segment.M_SEG_NAME_CHANGED)
    {
      // m._obj holds the old name; its row takes the new one, so name lookups find the segment.
      for(int row=0; row<_model.getRowCount(); ++row)
        if(_model.getValueAt(row, SEGMENT_COLUMN).equals(m._obj))
          _model.setValueAt(((Segment)o).get_name(), row, SEGMENT_COLUMN);
    }
    else if(m._type == Segment.M_SEG_COL_CHANGED)
    {
      this.repaint();
    }
  }

  private void clear_model()
  {
    // Always removes row 0 until none are left; on an empty model the loop does not run.
    while(_model.getRowCount() > 0)
    {
      _model.removeRow(0);
    }
  }
}
