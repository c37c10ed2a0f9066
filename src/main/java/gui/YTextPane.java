/*
 * Shows a growing, read-only log as HTML in a bordered text pane inside a scroll pane. Every
 * add_line call appends the text and a line break to one accumulated string, then replaces the
 * pane's whole content with that string wrapped in html and pre tags, so each call re-renders
 * everything added so far. The coloured variant wraps the text in a font tag before appending it.
 * The ruler variant closes the pre block, inserts a horizontal rule and opens a new pre block.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.DefaultCaret;

public class YTextPane extends JPanel
{
    private final JTextPane _text_pane;
    private final JScrollPane _text_scroller;
    private String _text;
    
    public YTextPane()
    {
        super();      
        _text_pane = new JTextPane();
        _text_pane.setFont(new Font("Monospaced", Font.PLAIN, 11));
        _text_pane.setEditable(false);
        _text_pane.setOpaque(false);
        _text_pane.setBorder(BorderFactory.createMatteBorder(
                1, 1, 1, 1, Color.gray));
        _text_pane.setContentType("text/html");

        DefaultCaret caret = (DefaultCaret) _text_pane.getCaret();
        // ALWAYS_UPDATE makes the caret follow every document change, so the scroll position moves
        // with the newly set text.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);        
        
        _text_scroller = new JScrollPane(_text_pane);
        this.setLayout(new BorderLayout());
        this.add(_text_scroller, BorderLayout.CENTER);        
        _text_scroller.setPreferredSize(_text_scroller.getSize());
        
        _text = "";        
    }
    
    public void add_line(String text)
    {
        // The text is not escaped, so any markup in it is rendered; add_hruler depends on this.
        _text = _text + text + "<br/>";
        // setText replaces the whole document, so the cost of each call grows with the length of
        // the log.
        _text_pane.setText("<html><pre>"+ _text + "</pre></html>");
        _text_pane.validate();
    }
    
    public void add_line(String text,Color c)
    {        
        String rgb = Integer.toHexString(c.getRGB());
        // getRGB packs alpha into the top byte, so the hex string starts with the alpha digits,
        // which this drops: opaque red gives "ffff0000" and then "ff0000".
        rgb = rgb.substring(2, rgb.length());                
        String colored_text = "<font color=\"#" + rgb+ "\">" + text + "</font>";
        
        add_line(colored_text);
    }
    
    public void add_hruler()
    {
        // The appended break lands at the start of the reopened pre block, so the rule is followed
        // by one empty line.
        add_line("</pre><hr/><pre>");
    }
}
