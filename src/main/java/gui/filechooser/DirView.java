/*
 * Lists the entries of one directory in a wrapping JList. Each row is an Object[] of system icon,
 * display name and File. Clicks and selections are reported as property changes on this panel: the
 * selected file changing or a file being double-clicked. A background SortingThread lists, filters
 * and sorts the directory and adds rows to the model through invokeLater. A progress dialog
 * appears once a scan has run for over a second. setDirectory starts a new thread or redirects a
 * running one, and both it and keep_running lock on this view, so a new request either restarts
 * the running loop or starts a fresh thread.
 */
package gui.filechooser;

import gui.filechooser.tools.FileComparator;
import gui.filechooser.tools.FileSelectionModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

import misc.StopWatch;

public class DirView extends JPanel
{
    /**
     * Renders a row as a label, taking the icon from index 0 and the text from index 1; any value
     * that is not an Object[] shows as a blank cell.
     */
    private class ComplexCellRenderer implements ListCellRenderer, MouseListener {

        protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Icon icon = null;
            String theText = null;
            // Reusing DefaultListCellRenderer keeps the standard selection colours and focus
            // border.
            JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof Object[]) {
                Object values[] = (Object[]) value;
                icon = (Icon) values[0];
                theText = (String) values[1];
            }
            renderer.setText(theText);
            renderer.setIcon(icon);
            return renderer;
        }

        @Override
        public void mouseClicked(MouseEvent arg0) {
        }

        @Override
        public void mouseEntered(MouseEvent arg0) {
        }

        @Override
        public void mouseExited(MouseEvent arg0) {
        }

        @Override
        public void mousePressed(MouseEvent arg0) {
        }

        @Override
        public void mouseReleased(MouseEvent arg0) {
        }
    };
    private JList _jl_files;
    private JScrollPane _jsb;
    /**
     * Holds the Object[] rows; the scanning thread changes it only through invokeLater.
     */
    private DefaultListModel _dfm;
    /**
     * A null filter accepts every entry.
     */
    private FileFilter _filter = null;
    private Comparator<File> _comperator = FileComparator.getFileComparator();
    /**
     * Directory of the last completed scan; getDirectory returns it.
     */
    private File _dir;
    /**
     * File of the last reported event, passed as the old value of the next one.
     */
    private File _last_selected;
    private JProgressBar _jpb_scan_progress;
    
    /**
     * A parentless, non-modal dialog the user cannot close; set_progress_val shows it and the
     * scanning thread hides it.
     */
    private final JDialog _dlg;
    private SortingThread _sorting_thread;

    public DirView(File dir)
    {
       this(dir,null);
    }
    
    public DirView(File dir, FileFilter filter)
    {
        super();
        setPreferredSize(new Dimension(300, 400));
        _filter = filter;
        _dfm = new DefaultListModel();
        _jl_files = new JList(_dfm);


        _jl_files.setCellRenderer(new ComplexCellRenderer());
        // VERTICAL_WRAP with a visible row count of -1 fills columns top to bottom and fits as
        // many rows as the visible height allows.
        _jl_files.setLayoutOrientation(JList.VERTICAL_WRAP);
        _jl_files.setVisibleRowCount(-1);

        final DirView dv = this;
        _last_selected = null;

        MouseListener mouseListener = new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e) {
                 // locationToIndex returns the nearest cell, so a click in empty space still maps
                 // to a row.
                 int index = _jl_files.locationToIndex(e.getPoint());
                 // -1: the list is empty (e.g. while a scan refills it)
                 if (index < 0)
                     return;
                 Object[] row = (Object[])_dfm.getElementAt(index);
                 File f = (File)(row[2]);

                 // A click count of 1 reports a selection and a count of 2 a double click, each
                 // with the row's File.
                 if (e.getClickCount() == 1)
                 {
                    //single click
                     dv.firePropertyChange(FileSelectionModel.SELECTED_FILE_CHANGED_PROPERTY,
                            _last_selected, f);


                 } else if (e.getClickCount() == 2)
                 {
                      //double click
                     dv.firePropertyChange(FileSelectionModel.FILE_DOUBLE_CLICKED_PROPERTY,
                            _last_selected, f);
                 }
                 _last_selected = f;
             }
        };


        javax.swing.event.ListSelectionListener sel_listener =
            new javax.swing.event.ListSelectionListener()
            {
				@Override
                public void valueChanged(javax.swing.event.ListSelectionEvent evt) {

                    if (!evt.getValueIsAdjusting())
                    {
                        int index = _jl_files.getSelectedIndex();
                        // same lead index as before: take the newest entry of a multi selection
                        if (index == _last_selected_idx)
                        {
                            // _last_selected_idx only ever holds a selected index (0 or more), so
                            // this branch runs with at least one row selected and idxs is not
                            // empty.
                            int[] idxs = _jl_files.getSelectedIndices();
                            int lead = _jl_files.getLeadSelectionIndex();
                            // A ctrl-click that deselects a row leaves the lead on that unselected row.
                            index = _jl_files.isSelectedIndex(lead) ? lead : idxs[idxs.length - 1];
                        }
                         if (index >= 0)
                         {
                            Object[] row = (Object[])_dfm.getElementAt(index);
                            File f = (File)(row[2]);
                            dv.firePropertyChange(FileSelectionModel.SELECTED_FILE_CHANGED_PROPERTY,
                                _last_selected, f);
                            _last_selected = f;
                            // This stores the smallest selected index, not the reported one,
                            // because the smallest index is what the next comparison reads.
                            _last_selected_idx = _jl_files.getSelectedIndex();
                         }                        
                    }
                }
            };
        
       

        _jl_files.addMouseListener(mouseListener);
        _jl_files.addListSelectionListener(sel_listener);

        //dialog
        _jpb_scan_progress = new JProgressBar(0, 100);
        // Being non-modal lets the scan and the UI keep running while the dialog is visible.
        _dlg = new JDialog((Frame)null, "Scanning Directory ...", false);
        _dlg.add(BorderLayout.CENTER, _jpb_scan_progress);
        _dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        setDirectory(dir);
        _jsb = new JScrollPane(_jl_files);
        setLayout(new BorderLayout());
        this.add(_jsb, BorderLayout.CENTER);
    }

    /**
     * The current directory is scanned again with the new filter. If no scan has finished yet,
     * _dir is null and setDirectory ignores it.
     */
    public void setFileFilter(FileFilter filter) {
        _filter = filter;
        setDirectory(_dir);
    }

    /**
     * The new order applies from the next scan on.
     */
    public void setComparator(Comparator<File> comperator) {
        _comperator = comperator;
    }

    private void set_progress_max(int max)
    {
        _jpb_scan_progress.setMaximum(max);
    }

    /**
     * The dialog is shown only after 1000 ms of scanning and while the view is on screen. It is
     * 4/5 of the view's width, centred horizontally, with its bottom edge at the view's vertical
     * middle. For a view 500 wide, the dialog is 400 wide and starts 50 from the left.
     */
    private void set_progress_val(int val, StopWatch sw)
    {
        _jpb_scan_progress.setValue(val);
        
        //wait 1000 ms
        // before showing the dialog
        if (sw.get_ms() > 1000 && isShowing())
        {
            int dirview_w = this.getWidth();
            int dirview_h = this.getHeight();

            _dlg.setSize( 4*dirview_w/5, 60);

            Point p = getLocationOnScreen();
            _dlg.setLocation( p.x + dirview_w/10, p.y  + dirview_h/2 - _dlg.getHeight());
            _dlg.setVisible(true);
        }
    }

    /**
     * Scans _next_sorting_dir. Its public fields are written by setDirectory, and _done marks that
     * the thread has decided to end.
     */
    private class SortingThread extends Thread
    {
        public boolean _restart = false;
        public File _sorting_dir;
        public File _next_sorting_dir;
        private boolean _done = false;

        /**
         * Runs under the view's lock, the same one setDirectory holds. If no restart is pending it
         * sets _done, so a later setDirectory starts a new thread instead of raising a flag
         * nothing reads.
         */
        private boolean keep_running()
        {
            synchronized (DirView.this)
            {
                if (!_restart)
                    _done = true;
                return _restart;
            }
        }

        @Override
        public void run()
        {
             do
                {

                    // Each pass takes the requested directory and clears the flag, so a request
                    // arriving during the pass sets _restart again and ends it early.
                    _sorting_dir = _next_sorting_dir;
                    _restart = false;
                    StopWatch sw;

                    ArrayList<File> accepted_files = new ArrayList<File>();

                    sw = new StopWatch(true);
                    FileSystemView fsv = FileSystemView.getFileSystemView();

                    File[] files = _sorting_dir.listFiles();
                    // listFiles is null for an unreadable path or a non-directory. Unless another
                    // directory was requested, the thread then hides the dialog and ends, leaving
                    // the list and _dir as they were.
                    if (files == null) {
                        if (keep_running())
                            continue;
                        _dlg.setVisible(false);
                        return;
                    }

                    set_progress_max(files.length);
                    set_progress_val(0, sw);
                    // invokeLater runs tasks in order, so this clear runs after any rows queued by
                    // a previous pass and before the rows queued by this one.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run() {
                            _dfm.clear();
                        }
                    });

                    boolean accepted;
                    // The progress value counts entries checked, and a restart request ends the
                    // loop early.
                    for (int i = 0; i < files.length && !_restart; i++) {
                        set_progress_val(i, sw);

                        accepted = _filter == null || _filter.accept(files[i]);

                        if (_filter == null || accepted) {
                            accepted_files.add(files[i]);
                        }
                    }

                    if (!_restart)
                    {
                        // Sorted with whatever comparator is set when this point is reached.
                        Collections.sort(accepted_files, _comperator);

                        Object[] row;
                        if (!_restart) {
                            Iterator<File> fi = accepted_files.iterator();

                            while (fi.hasNext() && !_restart) {
                                row = new Object[3];
                                File f = fi.next();
                                // The icon and display name are fetched on this thread, so the
                                // event thread only adds finished rows.
                                row[0] = fsv.getSystemIcon(f);
                                row[1] = fsv.getSystemDisplayName(f);
                                row[2] = f;
                                if (!_restart) {
                                    // A final copy, so the Runnable can capture this row.
                                    final Object[] added = row;
                                    SwingUtilities.invokeLater(new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            _dfm.addElement(added);
                                        }
                                    });
                                }
                            }
                        }
                    }

            } while (keep_running());

            // _dir changes only after the last pass, so during a scan getDirectory still returns
            // the previous directory.
            _dir = _sorting_dir;
            _dlg.setVisible(false);

            // A folder without matching files says so, naming what the filter looks for.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run() {
                    // Queued after all addElement tasks, so the emptiness check sees every row. An
                    // empty folder without a filter shows an empty list.
                    final boolean none = _dfm.isEmpty() && _filter != null;
                    _jsb.setViewportView(none ? new JLabel("No " + _filter.getDescription() + " in this folder", JLabel.CENTER) : _jl_files);
                }
            });
        }
    }
    /**
     * Synchronized on the view, like keep_running. A null directory is ignored. Once the running
     * thread has set _done, this starts a new thread.
     */
    public synchronized void setDirectory(File dir)
    {
        if (dir != null)
        {
            // A thread that has not finished scanning is redirected, so only one scan runs at a time.
            if (_sorting_thread != null && !_sorting_thread._done && _sorting_thread.isAlive())
            {
                _sorting_thread._next_sorting_dir = dir;
                //restart the running scan with the new directory
                _sorting_thread._restart = true;
            }
            else
            {
                _sorting_thread = new SortingThread();
                _sorting_thread._next_sorting_dir = dir;

                _sorting_thread.start();
            }
        }
    }

    public File getDirectory()
    {
        return _dir;
    }

    public void setMultiSelectionEnabled(boolean enabled)
    {
        if (enabled)
            _jl_files.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        else
            _jl_files.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

   

    /**
     * Selected rows come back in index order, and the File is taken from index 2 of each row.
     */
    public File[] getSelectedFiles()
    {
        Object[] objs = _jl_files.getSelectedValues();

        File[] files = new File[objs.length];

        for (int i=0; i < objs.length; i++)
        {
            Object o[] = (Object[])objs[i];
            files[i] = (File)o[2];
        }
        return files;
    }

    /**
     * Smallest selected index after the last reported selection; it starts at 0.
     */
    int _last_selected_idx;
}
