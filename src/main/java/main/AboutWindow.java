/*
 * Builds a fixed-size about window whose HTML pane shows the icon, the version and build stamp
 * from MasterControl, a medical-use warning and the credits, then centres it over the main window.
 * All of this happens in the constructor, so creating an instance shows the window at once.
 */
package main;

import gui.MyHTMLPane;

import java.awt.Dimension;
import java.io.File;

import javax.swing.JFrame;

public class AboutWindow extends JFrame
{
	public AboutWindow()
	{
		super("About YaDiV");
		
		setIconImage(Global.ICON_IMAGE);
			
		// The same Dimension is used as preferred, minimum and maximum size, so layout managers
		// keep the frame at 500 by 500 pixels.
		Dimension dim = new Dimension(500,500);
		setPreferredSize(dim);
		setMinimumSize(dim);
		setMaximumSize(dim);
		
		// The icon path is made absolute so the file: URL in the HTML below does not depend on the
		// working directory.
		File fi = new File(Global.GFX_PATH + "/yadiv_icon.jpg");
		String fi_str = fi.getAbsolutePath();
		// Both arguments are regex strings: the pattern matches one backslash and the replacement
		// writes two, so a path like C:\gfx\a.jpg becomes C:\\gfx\\a.jpg.
		fi_str = fi_str.replaceAll("\\\\", "\\\\\\\\");
		
		// closed-source notice
		String closed_source = new String(
			"<p>" +
			"  This release is a close-source test version. You may use this software " +
			" to try out the features and test its stability. Any use in the context " +
			" of science and research is free. It is allowed to include screenshots of " +
			" or visualizations made with YaDiV in your papers, web pages, etc. as long " +
			" you mention that they where made with YaDiV. In that case it would be great " +
			" if you could also sent us an email!" +  
			"</p>");
		
		// notice is cleared, so it is not shown
		closed_source = new String("");
		
		MyHTMLPane myhtml_about = new MyHTMLPane();
		// The version and build timestamp are read from MasterControl when the window is built.
		myhtml_about.setText(new StringBuilder()
			.append("<center><p>")
			.append("  <table>")
			.append("    <tr>")
			.append("    <td><img src=\"file:")
			.append(fi_str)
			.append("\" width=150 height=149 align=right /></td>")
			.append("    <td align=center>")
			.append("      <b>YaDiV</b> - <b>Y</b>et <b>A</b>nother <b>DI</b>COM <b>V</b>iewer<br/>")
			.append("      (c) and written by Jordan Sample,<br/>")
			.append("      <a href=\"http://university.example\">Sample University</a>,")
			.append("      <a href=\"http://lab.example\">Example Lab</a>")
			.append("<br/>2005-2010<br/><br/>")
			.append("      Version ")
			.append(MasterControl._version)
			.append("<br/>")
			.append("      Build: ")
			.append(MasterControl._timestamp)
			.append("    </td>")
			.append("    </tr>")
			.append("  </table>")
			.append("</p>")
			.append(closed_source)
			.append("<p><font color=red>")
			.append("  This program is an experimental software system. It is <b>not</b> a validated safety-conscious")
			.append("  medical product. Any use in the medical field requires proper medical supervision.")
			.append("</font></p>")
			.append("<p>")
			.append("  <b>System Requirements</b><br/>")
			.append("  Any operating system with support for Java (JRE 1.6.0) and Java3D (1.5.2), 256 MB Video Ram, 2 GB Main Memory,")
			.append("  Screen Resolution 1280 x 1024 or higher. More RAM definitely helps. A graphic card that supports 3D textures is recommended.")
			.append("</p>")
			.append("<p>")
			.append("  <b>The following people helped to bring YaDiV to its current state</b><br/>")
			.append("  Alex Example,")
			.append("  Blake Sample,")
			.append("  Casey Demo,")
			.append("  Dana Placeholder,")
			.append("  Eli Testname,")
			.append("  Finn Mockup,")
			.append("  Gale Fictive,")
			.append("  Harper Dummy,")
			.append("  Indy Specimen,")
			.append("  Jules Template,")
			.append("  Kim Instance,")
			.append("  Lee Prototype,")
			.append("  Morgan Stub")
			.append("</p>")
			.append("<p>")
			.append("  <b>Testers</b><br/>")
			.append("  Noel Trial,")
			.append("  Oakley Probe,")
			.append("  Parker Check,")
			.append("  Quinn Verify,")
			.append("  Riley Assay")
			.append("</p>")
			.append("</center>")
			.toString());
		
		add(myhtml_about);
		pack();
		setResizable(false);

		// center window
		MainWindow win = MasterControl.get_window();
		// Centring example: a 1000 by 800 main window at (100, 50) and a 500 by 500 about window
		// give a location of (100+500-250, 50+400-250) = (350, 200).
		int pw = win.getWidth();
		int ph = win.getHeight();
		int px = win.getLocation().x;
		int py = win.getLocation().y;
		// The width and height come from the earlier pack() call.
		int w = this.getWidth();
		int h = this.getHeight();
		pack();
		setLocation(px + (pw/2) - (w/2), py + (ph/2) - (h/2));
		// The window is made visible only after it has been positioned, so it does not appear at
		// the default location first.
		setVisible(true);
	}
}
