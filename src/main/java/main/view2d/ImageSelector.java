/*
 * A slider with a text field that picks which slice of the image stack is shown. It observes both
 * the viewport model and the image stack. On a view mode, stack or active image message it
 * re-reads the slice range and the active image. The mouse wheel over the slider or the field
 * steps the value.
 */
package main.view2d;

import gui.JTFSliderInt;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.SwingConstants;

import main.ImageStack;
import main.MasterControl;
import main.Message;

import misc.messages.YObservable;
import misc.messages.YObserver;

final class ImageSelector extends JTFSliderInt implements MouseWheelListener, YObserver {
    private final Viewport2dModel _v2d_model;

    public ImageSelector(Viewport2dModel v2d_model) {
        super(1, 0, 10, 0);
        _v2d_model = v2d_model;

        _v2d_model.addObserver(this, "ImageSelector()");
        MasterControl.get_is().addObserver(this, "ImageSelector()");

        get_ftf().setColumns(3);
        get_ftf().setHorizontalAlignment(SwingConstants.RIGHT);
        get_slider().addMouseWheelListener(this);
        get_slider().setInverted(true);

        get_ftf().addMouseWheelListener(this);
    }

    public void update() {
        ImageStack is = MasterControl.get_is();
        int max;
        // The maximum is the last index along the viewed axis: z for VIEWMODE_T, x for VIEWMODE_S,
        // and y otherwise.
        int view_mode = _v2d_model.get_view_mode();

        if (view_mode == Viewport2d.VIEWMODE_T) {
            max = is.get_dim_z() - 1;
        } else if (view_mode == Viewport2d.VIEWMODE_S) {
            max = is.get_dim_x() - 1;
        } else max = is.get_dim_y() - 1;


        setMaximum(max);

        setValue(_v2d_model.get_active_image());
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Wheel rotation is subtracted, matching the inverted slider. Steps that would leave
        // _min.._max are dropped, not clamped.
        int new_value = getValue() - e.getWheelRotation();
        if (new_value >= _min && new_value <= _max)
            setValueAndFireEvent(new_value);
    }


    @Override
    public void update(final YObservable yo, final Message m) {
        if (m._type == Viewport2dModel.M_NEW_VIEW_MODE) {
            update();
        } else if (m._type == ImageStack.M_VC_SET) {
            update();
        } else if (m._type == Viewport2dModel.M_NEW_ACTIVE_IMAGE) {
            update();
        }

    }
}
