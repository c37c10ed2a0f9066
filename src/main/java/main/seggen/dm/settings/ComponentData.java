/*
 * Pairs an IDMComponent with an enabled flag that can change, while the component stays fixed
 * after construction.
 */
package main.seggen.dm.settings;

import main.seggen.dm.IDMComponent;

public class ComponentData {
	private boolean enabled;
	private IDMComponent component;

	public ComponentData(IDMComponent component, boolean enabled) {
		this.component = component;
		this.enabled = enabled;
	}

	public IDMComponent getComponent() {
		return component;
	}

	public boolean getEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
