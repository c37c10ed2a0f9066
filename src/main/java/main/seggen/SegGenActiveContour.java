package main.seggen;

import gui.JScrollLazyTabbedPane;
import gui.LazyInitComponent;

import javax.swing.JTabbedPane;

import main.Segment;

public class SegGenActiveContour
    extends SegGen
    implements LazyInitComponent
{
    /**
     * Reported through `gui_created`, so lazy initialisation can tell whether `create_gui` has
     * already run.
     */
    boolean _gui_created = false;

    public SegGenActiveContour( Segment seg )
    {
        super( seg );
    }

    public void create_gui()
    {
        JTabbedPane tabs = new JScrollLazyTabbedPane( JTabbedPane.BOTTOM );

        // Each tab constructs a further generator, which again sets the shared segment and
        // registers its own observers.
        tabs.addTab("edge stopping", null,
                    new SegGenSnake( _seg ),
                    "Creates active contour based level set selection" );
        tabs.addTab("energy function", null,
                    new SegGenSnakeEnergy( _seg ),
                    "Creates active energy based level set selection" );

        add("tabs", tabs );
        

        set_layout( "<table width='100%' height='100%' cellpadding='2' border='0'>" +
                    "  <tr>" +
                    "    <td fill='both'>::tabs::</td>" +
                    "  </tr>" +
                    "</table>" );
        _gui_created = true;
    }
    
    public boolean gui_created()
    {
        return _gui_created;
    }
}
