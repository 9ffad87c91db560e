// Stand-in for the host desktop framework: a labelled text field.
package org.dranovex.asaf.panel;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.dranovex.asaf.ResourceMap;

public class TextPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTextField field = new JTextField();

	public TextPanel(PanelContainer panelContainer, Object owner, String name, String text, int width, boolean editable) {
		this(panelContainer, owner, name, false, text, 100, width, 27, editable);
	}

	public TextPanel(PanelContainer panelContainer, Object owner, String name, boolean mandatory, String text, int width, int height, boolean editable) {
		this(panelContainer, owner, name, mandatory, text, 100, width, height, editable);
	}

	public TextPanel(PanelContainer panelContainer, Object owner, String name, boolean mandatory, String text, int labelWidth, int width, int height, boolean editable) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		if (name != null) {
			JLabel label = new JLabel(ResourceMap.getString(name + ".Label.text"));
			label.setPreferredSize(new Dimension(labelWidth, height));
			add(label);
		}
		field.setText(text);
		field.setEditable(editable);
		field.setPreferredSize(new Dimension(width, height));
		add(field);
	}

	public String getText() {
		return field.getText();
	}

	public void setText(String text) {
		field.setText(text);
	}

	/**
	 * Every edit makes the panel check its input again.
	 */
	public void addValidation(Panel panel) {
		field.getDocument().addDocumentListener(panel.documentListener);
	}
}
