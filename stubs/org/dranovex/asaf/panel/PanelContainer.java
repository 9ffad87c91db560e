// Stand-in for the host desktop framework: holds a panel and the message it sets.
package org.dranovex.asaf.panel;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PanelContainer extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel message = new JLabel(" ");
	PanelDialog parentDialog;

	public PanelContainer() {
		super(new BorderLayout());
		message.setForeground(Color.RED);
		add(message, BorderLayout.SOUTH);
	}

	public void setErrorMessage(String text) {
		message.setText(text);
	}

	public void clearMessage() {
		message.setText(" ");
	}

	public PanelDialog getParentDialog() {
		return parentDialog;
	}
}
