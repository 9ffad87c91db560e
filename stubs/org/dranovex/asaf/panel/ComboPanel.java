// Stand-in for the host desktop framework: a labelled combo box of ComboItems.
package org.dranovex.asaf.panel;

import java.util.Collection;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dranovex.asaf.ResourceMap;

public class ComboPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JComboBox<ComboItem> combo = new JComboBox<ComboItem>();

	public ComboPanel(PanelContainer panelContainer, Object owner, String name, Collection<?> items, boolean mandatory, boolean editable, boolean enabled) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(new JLabel(ResourceMap.getString(name + ".Label.text")));
		for (Object item : items)
			combo.addItem(new ComboItem(item));
		combo.setEditable(editable);
		combo.setEnabled(enabled);
		add(combo);
	}

	public void setSelectedItem(ComboItem item) {
		combo.setSelectedItem(item);
	}

	public Object getSelectedItem() {
		return combo.getSelectedItem();
	}
}
