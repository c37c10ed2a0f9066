/*
 * Starts the application in a child JVM whose heap bounds come from the memory setup preferences,
 * showing the setup dialog instead when no usable setting is stored.
 */
package main.launcher;

import java.io.IOException;
import java.util.prefs.Preferences;

public class LaunchYaDiV {
    
    public static void start_yadiv(int xms, int xmx) {
         // Runtime.exec splits this string at spaces, so no path in it may contain one;
         // -use_logfile makes the child write its console output to its log file.
         String cmd = "java -splash:resources/gfx/yadiv_splash.jpg -Xms"+xms+"m -Xmx"+xmx+"m -jar YaDiV.jar -use_logfile";
                
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            // Blocks until the child JVM exits, then prints its exit code.
            int exit_value = p.waitFor();
            System.out.print(exit_value);
        } catch (IOException e) {
          e.printStackTrace();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
    }
    
    
    public static void main(String[] args) {
        Preferences prefs = Preferences.userRoot().node("YaDiV").node("MemSetup");
        
        boolean mem_setup_run = prefs.getBoolean(MemSetup.PREFS_MEM_SETUP_RUN, false);
        boolean mem_error = prefs.getBoolean(MemSetup.PREFS_MEM_ERROR, false);
        
        // Setup not run yet or a memory error occurred: let the user choose the memory.
        if (!mem_setup_run || mem_error) {
            MemSetup.show_mem_dialog();
            
        } else { // preferred memory exists
            // The 600 MB defaults apply only if setup is recorded as run but a key is missing.
            int xms = prefs.getInt(MemSetup.PREFS_MEM_XMS,600);
            int xmx = prefs.getInt(MemSetup.PREFS_MEM_XMX,600);
            
            start_yadiv(xms, xmx);
        }
        
    }
}
