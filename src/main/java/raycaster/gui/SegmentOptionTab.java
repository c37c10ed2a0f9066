/*
 * Shows one segment selector next to option widgets and keeps the widgets tied to whichever
 * segment is selected. A selection change loads that segment's values from the SegmentService into
 * the checkboxes and slider and into the shared TransferFunctionTab settings, then enables widgets
 * by segment kind. Edits in the checkboxes and sliders write straight back to the service, while
 * the merge mode, contour colour and thickness also arrive through settings_changed. The selector
 * is created after the checkboxes, and the settings listener is registered last.
 */
package raycaster.gui;

import gui.JColorChooseButton;
import gui.JTFSliderDouble;
import gui.SegSelector;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;

import jgridmaker.GMPanel;

import main.Segment;

import raycaster.SegmentNormalMerger;
import raycaster.renderer.RenderMethod;

import settings.JColorOption;
import settings.JDoubleOptionTFSlider;
import settings.JEnumOptionComboBox;
import settings.Settings;
import settings.SettingsListener;

/**
 * Edits the per-segment options of the selected segment. Contour colour and thickness go through
 * the shared TransferFunctionTab settings.
 */
public class SegmentOptionTab extends GMPanel implements SettingsListener
{
  private final SegmentService _segment_service;
  /**
   * Each listener below asks this selector for the segment when its event fires, so every edit
   * applies to the row selected at that moment.
   */
  private final SegSelectorUsingExternalModel _segment_selector;
  private final JTFSliderDouble _surface_opacity_slider;
  private final JCheckBox _surface_rendering_checkbox;
  private final JCheckBox _show_backplane_checkbox;
  private final JEnumOptionComboBox _segment_normal_merge_mode_selector;
  /**
   * This widget and the contour colour one are bound to TransferFunctionTab options, so their
   * values live in Settings and are shared with anything else reading those options.
   */
  private final JDoubleOptionTFSlider _contour_thickness;
  private final JColorOption _contour_color;
  
  SegmentOptionTab(SegmentService segment_service)
  {
    _segment_service = segment_service;
    
    // Setup surface rendering checkbox
    _surface_rendering_checkbox = new JCheckBox();
    // setSelected fires this listener whenever the state changes, so set_component_values also
    // writes the same value back to the service.
    _surface_rendering_checkbox.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        // A JCheckBox item event reports SELECTED or DESELECTED, which map to true and false.
        boolean surface_rendering = (e.getStateChange() == ItemEvent.SELECTED);
        // While no segment is selected the checkbox is disabled, so a user click cannot run this
        // with a null segment.
        Segment selected_segment = _segment_selector.get_selected_segment();
        _segment_service.set_surface_rendering(selected_segment, surface_rendering);
      }
    });
    
    // Setup show backplane checkbox
    _show_backplane_checkbox = new JCheckBox();
    _show_backplane_checkbox.addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        boolean show_backplane = (e.getStateChange() == ItemEvent.SELECTED);
        Segment selected_segment = _segment_selector.get_selected_segment();
        _segment_service.set_show_backplane(selected_segment, show_backplane);
      }
    });
    
    // Created after the checkboxes because its listener sets them. The slider and contour fields
    // assigned below are read only when an event runs, after the constructor finishes.
    _segment_selector = new SegSelectorUsingExternalModel(_segment_service);
    _segment_selector.addPropertyChangeListener(SegSelector.SEG_SELECTION_CHANGED, new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent propertyChangeEvent)
      {
        // Values are loaded before the enable state is set. The Settings calls below also reach
        // settings_changed and the option widgets.
        set_component_values();
        // The null branch covers a selector that reports no selected segment.
        Segment selected_segment = _segment_selector.get_selected_segment();
        if(selected_segment == null)
        {
          disable_all_components();
        }
        else if(selected_segment == SegmentService.ALL_VOXELS_SEGMENT)
        {
          // This segment is only an "identity segment" and hence you won't get enough information about
          // the segment.
          enable_contour_options();
          // The contour widgets are enabled first and the rest disabled after, so the all-voxels
          // segment ends with only contour colour and thickness editable.
          disable_non_contour_components();
         }
        else
        {
          // A render-method setting change arriving later can still disable the contour widgets
          // again.
          enable_all_components();
        }
      }
      
      // Each setter here fires the matching listener, so loading a segment writes the same values
      // straight back to the service for that segment.
      private void set_component_values()
      {
        Segment selected_segment = _segment_selector.get_selected_segment();
        if(selected_segment != null)
        {
          _surface_opacity_slider.setValue(_segment_service.get_surface_opacity(selected_segment));
          _surface_rendering_checkbox.setSelected(_segment_service.is_surface_rendering(selected_segment));
          _show_backplane_checkbox.setSelected(_segment_service.is_show_backplane(selected_segment));
          // Storing the merger in the shared option updates the combo box bound to it and reaches
          // settings_changed.
          Settings.set_class_enum_option(
            TransferFunctionTab.class, 
            TransferFunctionTab.OPT_SEGMENT_NORMAL_MERGE_MODE, 
            _segment_service.get_segment_normal_merger(selected_segment));
          Settings.set_class_color_option(
            TransferFunctionTab.class, 
            TransferFunctionTab.OPT_CONTOUR_COLOR, 
            _segment_service.get_contour_color(selected_segment));
          // The option holds a double, so the service's value is widened here and narrowed back to
          // float on the way in, for example 2.5f to 2.5 and back.
          Settings.set_class_double_option(
            TransferFunctionTab.class, 
            TransferFunctionTab.OPT_CONTOUR_THICKNESS, 
            (double) _segment_service.get_contour_thickness(selected_segment));
        }
      }
    });
    
    // Range 0.0 to 1.0, starting at 0.0; the float passed to the service is in that range.
    _surface_opacity_slider = new JTFSliderDouble(0.0, 1.0, 0.0);
    _surface_opacity_slider.addPropertyChangeListener(JTFSliderDouble.JTF_CHANGE, new PropertyChangeListener()
    {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        Segment selected_segment = _segment_selector.get_selected_segment();
        // The slider reports a Double; it is narrowed to float, so 0.3 becomes the nearest float
        // value.
        float opacity = ((Double)evt.getNewValue()).floatValue();
        _segment_service.set_surface_opacity(selected_segment, opacity);
      }
    });
    
    // No listener is added here: a choice changes the shared option, and settings_changed passes
    // it to the selected segment.
    _segment_normal_merge_mode_selector = new JEnumOptionComboBox(TransferFunctionTab.class, TransferFunctionTab.OPT_SEGMENT_NORMAL_MERGE_MODE);
    
    // The upper bound of 10.0 is lowered to 1.0 in settings_changed when dot-product contours are
    // active.
    _contour_thickness = new JDoubleOptionTFSlider(TransferFunctionTab.class, TransferFunctionTab.OPT_CONTOUR_THICKNESS, 0.0, 10.0);
    _contour_thickness.setSize(200, 30);
    _contour_thickness.addPropertyChangeListener(new PropertyChangeListener()
    {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        // Only the slider's value-change events pass; other property changes from this component
        // are ignored.
        if(evt.getPropertyName() == JTFSliderDouble.JTF_CHANGE)
        {
          Segment segment = _segment_selector.get_selected_segment();
          float value = ((Double)evt.getNewValue()).floatValue(); 
          _segment_service.set_contour_thickness(segment, value);
        }
      }
    });
    
    _contour_color = new JColorOption(TransferFunctionTab.class, TransferFunctionTab.OPT_CONTOUR_COLOR);
    _contour_color.addPropertyChangeListener(new PropertyChangeListener()
    {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        // Only colour-change events pass; other property changes from the component are ignored.
        if(evt.getPropertyName() == JColorChooseButton.COLOR_CHANGE)
        {
          Segment segment = _segment_selector.get_selected_segment();
          _segment_service.set_contour_color(segment, (Color)evt.getNewValue());
        }
      }
    });
    
    // Nothing can be edited until a selection event arrives.
    disable_all_components();
    
    // These keys must match the ::name:: placeholders in the layout string.
    this.add("_segment_selector", _segment_selector);
    this.add("_surface_opacity_slider", _surface_opacity_slider);
    this.add("_segment_normal_merge_mode_selector", _segment_normal_merge_mode_selector);
    this.add("_surface_rendering_checkbox", _surface_rendering_checkbox);
    this.add("_show_backplane_checkbox", _show_backplane_checkbox);
    this.add("_contour_thickness", _contour_thickness);
    this.add("_contour_color", _contour_color);
    
    // The selector fills the left cell; the right cell nests a two-column table with labels
    // anchored east and widgets anchored west.
    String layout = 
      "<table width='100%' height='100%'>" +
      "  <tr>" +
      "    <td fill='both'>::_segment_selector::</td>" +
      "    <td>" +
      "      <table>" +
      "        <tr>" +
      "          <td anchor='east'>Seg Normal Merge:</td>" +
      "          <td anchor='west'>::_segment_normal_merge_mode_selector::</td>"+
      "        </tr><tr>" +
      "          <td anchor='east'>Surface opacity:</td>" +
      "          <td anchor='west'>::_surface_opacity_slider::</td>" +
      "        </tr><tr>" +
      "          <td anchor='east'>Render surface only</td>" +
      "          <td anchor='west'>::_surface_rendering_checkbox::</td>" +
      "        </tr><tr>" +
      "          <td anchor='east'>Show segment backplane</td>" +
      "          <td anchor='west'>::_show_backplane_checkbox::</td>" +
      "        </tr><tr>" +
      "          <td anchor='east'>Contour size</td>" +
      "          <td anchor='west'>::_contour_thickness::</td>" +
      "        </tr><tr>" +
      "          <td anchor='east'>Contour color</td>" +
      "          <td anchor='west' colspan='2'>::_contour_color::</td>" +
      "        </tr>" +
      "      </table>" +
      "    </td>" +
      "  </tr>" +
      "</table>";
    
    // Runs after every add call, because the layout places the components registered under the
    // placeholder keys.
    this.set_layout(layout);
    
    // Registered last, so no settings callback runs before every field is assigned.
    Settings.register_class_listener(TransferFunctionTab.class, this);
  }
  
  /**
   * Used at construction and when the selector reports no segment.
   */
  private void disable_all_components()
  {
    disable_non_contour_components();
    disable_contour_options();
  }
  
  private void enable_all_components()
  {
    enable_non_contour_components();
    enable_contour_options();
  }
  
  private void disable_non_contour_components()
  {
    set_components_enabled(false);
  }
  
  private void enable_non_contour_components()
  {
    set_components_enabled(true);
  }
  
  /**
   * The non-contour group is the opacity slider, both checkboxes and the merge mode selector.
   */
  private void set_components_enabled(boolean value)
  {
    _surface_opacity_slider.setEnabled(value);
    _surface_rendering_checkbox.setEnabled(value);
    _show_backplane_checkbox.setEnabled(value);
    _segment_normal_merge_mode_selector.setEnabled(value);
  }
  
  private void enable_contour_options()
  {
    set_contour_options_enabled(true);
  }
  
  private void disable_contour_options()
  {
    set_contour_options_enabled(false);
  }
  
  /**
   * Kept apart from the other group because the render-method setting toggles the contour widgets
   * on its own.
   */
  private void set_contour_options_enabled(boolean value)
  {
    _contour_color.setEnabled(value);
    _contour_thickness.setEnabled(value);
  }
  
  /**
   * Option names are compared by identity with the TransferFunctionTab constants; options under
   * other names are ignored.
   */
  @Override
  public void settings_changed(Object obj, String optName, Object opt)
  {
    // The merge mode is written to the service only here, so it follows every change of the shared
    // option, including those made by set_component_values.
    if(optName == TransferFunctionTab.OPT_SEGMENT_NORMAL_MERGE_MODE)
    {
      Segment segment = _segment_selector.get_selected_segment();
      if(segment != null)
      {
        _segment_service.set_segment_normal_merger(segment, (SegmentNormalMerger)opt);
      }
    }
    else if(optName == TransferFunctionTab.OPT_RENDER_METHOD)
    {
      // Whichever of this and a selection change runs last decides whether the contour widgets are
      // enabled.
      if(opt == RenderMethod.LSM_CURVATURE_CONTOURS)
      {
        enable_contour_options();
        // Restores the full range, for example after switching from dot-product contours, where
        // the maximum was 1.0.
        _contour_thickness.setMaximum(10.0);
      }
      else if(opt == RenderMethod.LSM_DOT_PRODUCT_CONTOURS)
      {
        enable_contour_options();
        _contour_thickness.setMaximum(1.0);
      }
      else
      {
        // Any other render method disables the contour widgets whatever segment is selected.
        disable_contour_options();
      }
    }
    else if(optName == TransferFunctionTab.OPT_CONTOUR_COLOR)
    {
      Segment segment = _segment_selector.get_selected_segment();
      if(segment != null)
      {
        // Reached both from the colour widget through Settings and from set_component_values, so
        // the service may receive the same colour twice.
        _segment_service.set_contour_color(segment, (Color)opt);
      }
    }
    else if(optName == TransferFunctionTab.OPT_CONTOUR_THICKNESS)
    {
      Segment segment = _segment_selector.get_selected_segment();
      if(segment != null)
      {
        // The option holds a Double, narrowed to float for the service.
        float value = ((Double)opt).floatValue();
        _segment_service.set_contour_thickness(segment, value);
      }
    }
  }
}
