/*
 * Wraps each component added through the overridden addTab forms in a borderless scroll pane with
 * scrollbars as needed, and passes the wrapper to LazyTabbedPane. The wrapper implements
 * LazyInitComponent by forwarding to the wrapped view. As a result, create_gui and gui_created
 * calls made on a tab reach the real content inside the scroll pane.
 */
package gui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JScrollPane;

public class JScrollLazyTabbedPane extends LazyTabbedPane {

    private class LazyScrollPane extends JScrollPane
                                 implements LazyInitComponent
    {


        public LazyScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
            super(view,vsbPolicy,hsbPolicy);
        }

        /**
         * Builds the view's GUI only if the view supports lazy creation; other views need nothing.
         */
        public void create_gui() {
            Component c = this.getViewport().getView();
            if(c instanceof LazyInitComponent) {
                LazyInitComponent lic=(LazyInitComponent)c;
                lic.create_gui();
            }
        }

        /**
         * A view without lazy creation is reported as already created.
         */
        public boolean gui_created() {
            Component c = this.getViewport().getView();
            if(c instanceof LazyInitComponent) {
                LazyInitComponent lic=(LazyInitComponent)this.getViewport().getView();
                return lic.gui_created();
            }
            else
                return true;
        }
    }

    public JScrollLazyTabbedPane() {
        super();
    }

    public JScrollLazyTabbedPane(int tabPlacement) {
        super(tabPlacement);
    }

    @Override
    public void addTab(String title, Component component) {
        // The empty border keeps the scroll pane from drawing a frame inside the tab.
        JScrollPane jsp= new LazyScrollPane(component, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jsp.setBorder(BorderFactory.createEmptyBorder());
        super.addTab(title,jsp);
    }

    @Override
    public void addTab(String title, Icon icon, Component component) {
        JScrollPane jsp= new LazyScrollPane(component, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jsp.setBorder(BorderFactory.createEmptyBorder());
        super.addTab(title,icon,jsp);
    }

    @Override
    public void addTab(String title, Icon icon, Component component, String tip) {
        JScrollPane jsp= new LazyScrollPane(component, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jsp.setBorder(BorderFactory.createEmptyBorder());
        super.addTab(title,icon,jsp,tip);
    }

}
