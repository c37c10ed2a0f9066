/*
 * Starts the viewer: loading the class sets the Nimbus look and feel and registers this class's
 * options, then main optionally redirects console output to a log file, configures Log4J, loads
 * saved settings, exits if Java3D is missing, loads plugins and builds the interface on the Swing
 * event thread. Timing and debug output goes through report, whose filters read options that hold
 * their stored values only after Settings.load.
 */
package main;

import gui.MyHTMLPane;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import jgridmaker.JGridMaker;

import misc.StopWatch;
import misc.grid.BitCube;

import net.xeoh.plugins.base.PluginManager;
import net.xeoh.plugins.base.impl.PluginManagerFactory;
import net.xeoh.plugins.base.options.AddPluginsFromOption;

import org.apache.log4j.PropertyConfigurator;

import settings.Settings;
import settings.SettingsOwner;

/**
 * Options are registered under YaDiV.class and read back with the same class as key.
 */
public class YaDiV implements SettingsOwner{
    public static final String OPT_DEF_DIR;
    public static final String OPT_MEASURE_TIMES;
    
    private static final String OPT_DEBUG_MESSAGES;
    
    public static final String OPT_DEF_SEG_DIR;
    public static final String OPT_USE_DATA_DIR_AS_SEG_DIR;
    public static final String OPT_DEF_IMPORT_DIR;
    
    static {
        // Runs at class load, before any Swing component exists; if Nimbus cannot be set the
        // exception is dropped and the default look and feel stays.
        try {
            UIManager.setLookAndFeel ("javax.swing.plaf.nimbus.NimbusLookAndFeel");
	} catch (Exception e) {}
    }
    
    public enum ReportType {REPORT_TIME, REPORT_ERROR, REPORT_DEBUG};
    
    static {
        // Each register call returns the value later passed as option name to the Settings
        // getters; the three directory options default to the user's home and the three flags to
        // false.
        OPT_DEF_DIR = Settings.register_str_opt(YaDiV.class, "Default DICOM Directory", "The default directory that is used for the DICOM file dialog", System.getProperty("user.home"));
        OPT_MEASURE_TIMES = Settings.register_bool_opt(YaDiV.class, "Measure Thread Times", "If enabled, all threads report the time between start_thread() and end_thread()", false);
        
        OPT_DEBUG_MESSAGES = Settings.register_bool_opt(YaDiV.class, "Print Debug Messages", "If enabled debug messages will be shown", false);
        
        OPT_DEF_SEG_DIR = Settings.register_str_opt(YaDiV.class, "Default Segment Directory", "The default directory that is used for the segment file dialog", System.getProperty("user.home"));
        OPT_USE_DATA_DIR_AS_SEG_DIR = Settings.register_bool_opt(YaDiV.class, "Use data dir as segment default","If enabled, the directory containing the volume data will be the default directory for segments.",false);
        OPT_DEF_IMPORT_DIR = Settings.register_str_opt(YaDiV.class, "Default Import Directory", "The default directory that is used for the Import file dialog", System.getProperty("user.home"));
    }
    
    /**
     * Probes for a Java3D class through the loader of the application's own classes, the BitCube
     * serving only to reach that loader; if the class is missing, an error pane is shown modally
     * and the JVM exits with status 0, so nothing after this call in main runs.
     */
    public static void check_java3d () {
        BitCube bc = new BitCube (10,10,10);
        ClassLoader classLoader = bc.getClass().getClassLoader();
        try {
            classLoader.loadClass("javax.media.j3d.BoundingSphere");
        } catch (ClassNotFoundException e) {
            MyHTMLPane myhtml_no_java3d = new MyHTMLPane();
            myhtml_no_java3d.setText("YaDiV could not start - you need to install Java3D first. You can download the latest version from <a href=\"https://java3d.dev.java.net/\">https://java3d.dev.java.net/</a>");
            JOptionPane.showMessageDialog(null, myhtml_no_java3d, "Critical Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }
    
    /**
     * Time and debug messages print only while their option is on, and REPORT_ERROR falls to the
     * default branch and always prints; each message is flushed because after -use_logfile
     * System.out wraps a file stream without automatic flushing.
     */
    public static void report (ReportType type, String msg) {
        switch (type) {
            case REPORT_TIME:
                if (!Settings.get_bool_option(YaDiV.class, OPT_MEASURE_TIMES))
                    return;
                System.out.println(msg);
                System.out.flush();
                break;
            case REPORT_DEBUG:
                if (!Settings.get_bool_option(YaDiV.class, OPT_DEBUG_MESSAGES))
                    return;
                System.out.println(msg);
                System.out.flush();
                break;
            default:
                System.out.println(msg);
                System.out.flush();
                break;
        }
    }
    
    public static void main (String[] args) {
        StopWatch sw_pre_total = new StopWatch(true);
        StopWatch sw_tmp = new StopWatch(true);
        
        
        // 0. Parse command line
        if (args.length > 0) {
            
            // Unknown arguments are ignored; if the log file cannot be created the stack trace
            // goes to the still unchanged stderr and output stays on the console.
            for (int i=0; i < args.length; i++) {
                
                // redirects stdout and stderr to ylog.txt
                if (args[i].equals("-use_logfile")) {
                    try {
                        FileOutputStream fos = new FileOutputStream(Global.LOG_FILE_NAME);
                        PrintStream ps = new PrintStream(fos);
                        System.setErr(ps);
                        System.setOut(ps);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            
        }
        // Captured now but reported only after Settings.load, since OPT_MEASURE_TIMES may not hold
        // its saved value before that.
        String arg_parsing_time = "Argument Parsing  : "+sw_tmp;
        sw_tmp.reset();

                
        // 1. Set up Log4J
        PropertyConfigurator.configure("resources/log4j.properties");
        
        // 2. Load previous options
        Settings.load(Global.PREFS_ID);
        report (ReportType.REPORT_TIME, arg_parsing_time);
        
        // 3. Check Java3D availability, exit early if it is missing
        check_java3d();
        
        report (ReportType.REPORT_TIME, "Log4J + Java3d    : "+sw_tmp);  
        // Resetting after each report makes every phase line cover only its own step, while
        // sw_pre_total keeps counting toward the pre-GUI total.
        sw_tmp.reset();
        
        // 4. Load plugins
        PluginManager pm = PluginManagerFactory.createPluginManager();
        // The relative plugin directory is resolved against the working directory.
        pm.addPluginsFrom(new File("resources/plugins/").toURI(), new AddPluginsFromOption[0]);
        JGridMaker.REPORT_TOTAL_TIME = false;
        
        report (ReportType.REPORT_TIME, "Plugins           : "+sw_tmp);
        sw_tmp.reset();
        
        
        // 5. Show interface
        report (ReportType.REPORT_TIME, "Pre-GUI Total Time: "+sw_pre_total);
        
        // main returns once the interface build is scheduled on the event thread, which then
        // reports its own build time and stereo availability.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                StopWatch sw = new StopWatch(true);
                MasterControl.create_interface();
                report (ReportType.REPORT_TIME, "Create Interface Total Time: "+sw);
                report (ReportType.REPORT_DEBUG, "Stereo: "+MasterControl.get_v3d().get_stereo_available());
            }
        });
    }

    public String get_name() {
        return "YaDiV";
    }

    public void settings_changed(Object obj, String opt_name, Object opt) {
    }
}
