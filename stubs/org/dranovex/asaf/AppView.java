// Stand-in for the host desktop framework: a dockable view of a plug-in.
package org.dranovex.asaf;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

public abstract class AppView extends DefaultSingleCDockable {

	public AppView(String id) {
		super(id, ResourceMap.getString(id + ".View.title"));
		setLayout(new BorderLayout());
		ASAF.addView(this);
	}

	public abstract void processEvent(PropertyChangeEvent e);

	public abstract void initView();
}
