// Stand-in for the host desktop framework: an action that a plug-in adds to a group of the host.
package org.dranovex.asaf;

import javax.swing.AbstractAction;

public abstract class AppAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	public AppAction(String name, String group) {
		super(ResourceMap.getString(name + ".Action.text"), ResourceMap.getImageIcon(name + ".Action.icon"));
		ASAF.addAction(group, this);
	}
}
