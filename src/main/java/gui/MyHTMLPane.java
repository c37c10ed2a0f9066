package gui;

import java.awt.Color;
import java.awt.Desktop;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A modified version of <code>JEditorPane</code> which displays HTML content.
 * Special feature: hyperlinks are displayed in default browser and color scheme
 * is similar to default dialog.
 */
public class MyHTMLPane extends JEditorPane
{
	public MyHTMLPane()
	{
		super();

		setContentType("text/html");
		setEditable(false);

		// Panel.background may be missing in some look and feel; the pane then keeps its own
		// colours.
		Color c = (Color) UIManager.get("Panel.background");

		if (c != null)
		{
			setBackground(c);
			setBorder(BorderFactory.createLineBorder(c, 5));
		}

		addHyperlinkListener(new HyperlinkListener()
		{
			public void hyperlinkUpdate(HyperlinkEvent event)
			{
				if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				{
					try
					{
						// getDescription holds the raw href text. A bad URI or a failing browser
						// is only printed.
						URI uri = new URI(event.getDescription());
						Desktop.getDesktop().browse(uri);
					}
					catch (Exception ex)
					{
						System.err.println(ex.toString());
					}
				}
			}
		});
	}

	@Override
	public void setText(String text)
	{
		Color c = getBackground();
		String c_str;

		// Example: Color(238, 238, 238) gives " bgcolor=#eeeeee". Callers pass body content only,
		// because this method wraps it in html and body tags.
		if (c != null)
		{
			// two hex digits per color component
			c_str = " bgcolor=#"
					+ String.format("%02x%02x%02x", c.getRed(), c.getGreen(),
							c.getBlue());
		}
		else
		{
			c_str = "";
		}

		super.setText("<html><body" + c_str + ">" + text + "</body></html>");
	}

}
