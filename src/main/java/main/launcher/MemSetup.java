/*
 * Lets the user choose the child JVM's maximum heap and stores it in the preferences node that
 * LaunchYaDiV reads. init measures free physical memory and swap, logging the raw figures to a
 * file or stdout, and leaves the results in static fields. show_mem_dialog calls init when those
 * fields are unset, builds a slider bounded by the measured total, and its start button stores the
 * choice, launches the application and exits. Run with any argument, main only prints the
 * measurements to stdout.
 */
package main.launcher;

import gui.JTFSliderInt;
import gui.MyHTMLPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;

import jgridmaker.GMPanel;

public class MemSetup {
   // Target of the memory log: stdout or file
    public enum LogFileTarget {STDOUT, FILE};
    private static LogFileTarget _log_file_target = LogFileTarget.FILE;
    private static String MEM_LOG_FILE = new String("ymemlog.txt");
    
    
    private static JFrame _mem_dialog;
    
    public static String PREFS_MEM_XMS = "XMS";
    public static String PREFS_MEM_XMX  = "XMX";
    public static String PREFS_MEM_SETUP_RUN  = "false";
    public static String PREFS_MEM_ERROR  = "Memory Error";
    
    public static int free_phys_memory_mb = -1;
    public static int free_swap_space_mb  = -1;
    /**
     * Both fields start at -1 for not measured, so this starts at -2, not -1; it is
     * free_phys_memory_mb == -1 that triggers init on first use.
     */
    public static int total_mem_mb        = (free_phys_memory_mb + free_swap_space_mb);
    
    
    /**
     * Giving the component the target width with an unbounded height first lets it compute a
     * preferred height for that width, such as for wrapped text; the preferred size then keeps
     * that height with the fixed width.
     */
    public static void setFixedWidth(Component component, int width) {
        Dimension d, d2;
        d = new Dimension(width,Short.MAX_VALUE);
        component.setSize(d);
        d2 = component.getPreferredSize();
        component.setPreferredSize( new Dimension( width, d2.height ) );
    }
    
    public static void show_mem_dialog() {
	_mem_dialog= new JFrame("YaDiV Setup");
        
        final Preferences prefs = Preferences.userRoot().node("YaDiV").node("MemSetup");
        
        
        _mem_dialog.addWindowListener (new WindowAdapter () {
            public void windowClosing(final WindowEvent e) {
                // Closing the window exits without storing anything, so the dialog appears again
                // on the next launch.
                System.exit(0);
            }
        });
        
        if (total_mem_mb == -1 || free_phys_memory_mb == -1)
            init();
        
        
        // The slider runs from 0 to free RAM plus half the free swap in MB and starts at the free
        // RAM.
        final JTFSliderInt jtfs_maxmem = new JTFSliderInt (0, total_mem_mb, free_phys_memory_mb);
        MyHTMLPane mhp_mem = new MyHTMLPane();
         
        final JButton jb_start = new JButton("Start YaDiV");
        
        jb_start.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Finished, save settings and exit:
                int xmx  = jtfs_maxmem.getValue();
                // For example, choosing 1001 MB stores 1001 as maximum and 500 as initial heap.
                int xms = store_memory(prefs, xmx);
                
                _mem_dialog.setVisible(false);
                    
                // start_yadiv blocks until the launched application exits, so this listener and
                // the JVM end only then.
                LaunchYaDiV.start_yadiv(xms, xmx);

                System.exit(0);
            }
        });
        
        String text = "";
        // The first-run note is added only while setup has not been recorded.
        if (!prefs.getBoolean(PREFS_MEM_SETUP_RUN,false)) {
            text = "This dialog is shown as you run YaDiV for the first time on this computer. To change the memory setting again lateron, run MemSetup.jar\n\n";
        }
        text+= "Choose how many memory YaDiV can access. More memory means that YaDiV will run faster and can open larger datasets. To free more memory, close other running programs that are not needed.\n";
        
        mhp_mem.setText(text);
        
        GMPanel gmp = new GMPanel ();
        gmp.add("mhp_mem", mhp_mem);
        gmp.add ("jtfs_maxmem", jtfs_maxmem);
        gmp.add ("jb_start", jb_start);
        
        gmp.set_layout(
                "<table>"+
                "  <tr>"+
                "    <td colspan='2'>::mhp_mem::</td>"+
                "  </tr>"+
                
		"<tr>"+
                "    <td width='99%' fill='horizontal'>::jtfs_maxmem::</td>"+
                "    <td width='1%' anchor='west'>MB</td>"+
                "  </tr>"+
                "<tr>"+
                "    <td colspan='2'>::jb_start::</td>"+
                "  </tr>"+
                "</table>");
        
        _mem_dialog.setLayout (new BorderLayout());
        _mem_dialog.add (gmp, BorderLayout.CENTER);
        
        // Fixing the text pane's width before pack lets pack size the frame around the wrapped
        // text's height.
        setFixedWidth (mhp_mem, 500);
        _mem_dialog.pack();
        
        _mem_dialog.setVisible(true);	
    }
    
    /**
     * Stores the chosen maximum memory and half of it as initial memory; returns the initial memory.
     */
    static int store_memory(final Preferences prefs, final int xmx) {
        int xms = xmx/2;
        prefs.putInt(PREFS_MEM_XMS, xms);
        prefs.putInt(PREFS_MEM_XMX, xmx);
        prefs.putBoolean(PREFS_MEM_ERROR,false);
        prefs.putBoolean(PREFS_MEM_SETUP_RUN,true);
        return xms;
    }
    
    private static void get_memory_limits (final PrintStream ps) {
        OperatingSystemMXBean os_mx_bean;
        
        
        os_mx_bean = ManagementFactory.getOperatingSystemMXBean();
        
       
        long free_phys_memory_bytes = -1;
        long free_swap_space_bytes = -1;
        
        ps.println("sun.arch.data.model = "+System.getProperty("sun.arch.data.model"));
        ps.println("OperatingSystemMXBean getters:");
        
        // The cast relies on the JDK's com.sun.management extension of the bean, whose getters
        // report sizes in bytes.
        com.sun.management.OperatingSystemMXBean os_bean = (com.sun.management.OperatingSystemMXBean)os_mx_bean;
        free_phys_memory_bytes = os_bean.getFreeMemorySize();
        free_swap_space_bytes = os_bean.getFreeSwapSpaceSize();
        ps.println("getTotalMemorySize = " + os_bean.getTotalMemorySize() / (1024*1024));
        ps.println("getFreeMemorySize = " + free_phys_memory_bytes / (1024*1024));
        ps.println("getFreeSwapSpaceSize = " + free_swap_space_bytes / (1024*1024));
        
        ps.flush();
        
        
        // Physical memory is converted to MB, but swap is divided by 2 MiB so only half of it
        // counts: 8 GiB free RAM and 4 GiB free swap give 8192 + 2048 = 10240 MB total.
        free_phys_memory_mb = (int)(free_phys_memory_bytes/(1048576)); // 1024*1024
        free_swap_space_mb = (int)(free_swap_space_bytes/(2097152)); // 2*1024*1024
        total_mem_mb = free_phys_memory_mb+free_swap_space_mb;
        
    }
    
    
    public static void init () {
        PrintStream ps = null;
        
        if (_log_file_target == LogFileTarget.FILE) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(MEM_LOG_FILE);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // fall back to stdout if the log file could not be opened
                ps = (fos != null) ? new PrintStream(fos) : System.out;
        } else {
            ps = System.out;
        }
        
        try {
            get_memory_limits(ps);
        } finally {
            // Only a stream this method opened is closed; System.out stays open for later output.
            if (ps != System.out)
                ps.close();
        }
    }
    
    public static void main(String[] args) {
        
        // Any argument selects stdout logging and, below, skips the dialog, so only the
        // measurements are printed.
        if (args.length != 0)
            _log_file_target = LogFileTarget.STDOUT;
        
        
        init();



        if (args.length == 0)
            show_mem_dialog();
    }
}
