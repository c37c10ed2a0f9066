/*
 * Shows a combo box that picks one stored surface and controls whether a SurfaceSelectorRenderer
 * shows it in the 3D scene. Index 0 always holds a placeholder entry, and the stored surfaces
 * follow it. Storage messages keep the entries in step with SurfaceStorage. Visibility depends on
 * two flags. `visible` tracks whether the panel is on screen, and `super_visible` is set by
 * hide()/show() and reset by a new pick. updateVisibility merges both into the renderer's state.
 */
package main.seggen.dm.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.List;

import javax.swing.JComboBox;

import jgridmaker.GMPanel;

import main.MasterControl;
import main.Message;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.SurfaceAndMetadata;
import main.seggen.dm.surface.SurfaceStorage;
import main.view3d.Viewport3d;

import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

public class SurfaceSelector extends GMPanel implements YObserverWantsAWTThread, HierarchyListener, ActionListener{
	
	/**
	 * Holds the EmptyEntry placeholder and SurfaceAndMetadata entries, which are matched by the
	 * objects carried in storage messages.
	 */
	private JComboBox jcb;
	
	/**
	 * Cleared only by hide(). show() and a new selection set it again, so the renderer stays
	 * hidden until one of those happens.
	 */
	private boolean super_visible = true;
	
	private boolean visible;
	
	private SurfaceSelectorRenderer renderer;
	
	public SurfaceSelector(){
		SurfaceStorage.getInstance().addObserver(this, "SurfaceSelector()");
		
		jcb = new JComboBox();
		jcb.setMinimumSize(new Dimension(100,10));
		jcb.addItem(new EmptyEntry());
		
		List<SurfaceAndMetadata> surfaces = SurfaceStorage.getInstance().getSurfacesAndMetadata();
		for (SurfaceAndMetadata samd : surfaces){
			jcb.addItem(samd);
		}
		
		add("jcb", jcb);
		
		set_layout("<table width='100%' border='0'><tr><td>::jcb::</td></tr></table>");
		
		// The renderer reads this selector's selection, so it needs the combo box filled first.
		renderer = new SurfaceSelectorRenderer(MasterControl.get_v3d(), Viewport3d.SCENE_1, this);
		jcb.addActionListener(renderer);
		jcb.addActionListener(this);

		addHierarchyListener(this);
	}

	public boolean isSelectionAvailable(){
		// Covers both -1, when nothing is selected, and 0, the placeholder.
		if (jcb.getSelectedIndex() <= 0) return false;
		return true;
	}
	
	/**
	 * Returns null for the placeholder. Otherwise it returns the surface held by the selected
	 * SurfaceAndMetadata.
	 */
	public DMSurface getSelectedSurface(){
		if (jcb.getSelectedItem() instanceof EmptyEntry){
			return null; 
		}else {
			return ((SurfaceAndMetadata)jcb.getSelectedItem()).surface;
		}
	}
	
	@Override
	public void update(YObservable sender, Message m) {
		if (m._type == SurfaceStorage.M_ADD_SURFACE){
			jcb.addItem(m._obj);
		}else if (m._type == SurfaceStorage.M_DEL_SURFACE){
			jcb.removeItem(m._obj);
		}else if (m._type == SurfaceStorage.M_EDIT_SURFACE){
			// An edit changes no entry objects, so a repaint is enough to redraw their labels.
			jcb.repaint();
		}
		
	}
	
	private class EmptyEntry{
		@Override
		public String toString(){
			return "Select Model";
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		this.addHierarchyListener(this);
	}
	@Override
	public void removeNotify() {
		this.removeHierarchyListener(this);
		super.removeNotify();
	}
	@Override
	public void hierarchyChanged(HierarchyEvent e) {
		if((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
			updateVisibility();
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (isSelectionAvailable()){
			// Picking a different surface undoes an earlier hide(). Re-picking the same index
			// keeps it hidden.
			if (lastIdx != jcb.getSelectedIndex() ){
				super_visible = true;
				lastIdx = jcb.getSelectedIndex();			
			}
		}else{
			super_visible = true;
			lastIdx = 0;
		}
		updateVisibility();
	}
	
	private int lastIdx = 0;
	
	private void updateVisibility(){
		// The renderer is only switched on when the panel is showing and `super_visible` is set.
		// Every other case switches it off.
		if (visible && !isShowing()){
			//just disappeared
			visible = false;
			renderer.set_visible(visible);
		}else if (visible && isShowing()){
			//still showing
			if (super_visible){
				renderer.set_visible(true);
			}else{
				renderer.set_visible(false);
			}
		}else if (!visible && isShowing()){
			//just appeared
			visible = true;
			if (super_visible){
				renderer.set_visible(visible);
			}else{
				renderer.set_visible(false);
			}
		}//no else: just remains invisible	
	}
	
	/**
	 * Clearing `visible` first makes updateVisibility go through its "just appeared" branch when
	 * the panel is showing, which turns the renderer off.
	 */
	public void hide(){
		super_visible = false;
		visible = false;
		updateVisibility();
	}
	
	/**
	 * If the panel is not showing, the first branch resets `visible` to false and hides the
	 * renderer.
	 */
	public void show(){
		super_visible = true;
		visible = true;
		updateVisibility();
	}
	
}
