// Stand-in for the host desktop framework: a dialog with OK, an optional option button and
// Cancel around a panel; OK saves the panel and closes.
package org.dranovex.asaf.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.dranovex.asaf.ResourceMap;

public class PanelDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private JButton okButton;
	private JButton optionButton;

	/**
	 * A new container for the next panel, with the dialog's buttons in place for its constructor.
	 */
	protected PanelContainer createContainer(String okKey, String optionKey) {
		PanelContainer panelContainer = new PanelContainer();
		panelContainer.parentDialog = this;
		okButton = new JButton(ResourceMap.getString(okKey));
		optionButton = optionKey == null ? null : new JButton(ResourceMap.getString(optionKey + ".Button.text"));
		return panelContainer;
	}

	protected void showPanel(Component parent, boolean modal, final Panel panel) {
		getContentPane().removeAll();
		panel.getPanelContainer().add(panel, BorderLayout.CENTER);
		getContentPane().add(panel.getPanelContainer(), BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(okButton);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				panel.saveObjects();
				close();
			}
		});
		if (optionButton != null)
			buttons.add(optionButton);
		JButton cancelButton = new JButton(ResourceMap.getString("cancel.Button.text"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		buttons.add(cancelButton);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		setModal(modal);
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	public JButton getOptionButton() {
		return optionButton;
	}

	public void close() {
		setVisible(false);
		dispose();
	}

	public void setHasValidationError(boolean hasValidationError) {
		okButton.setEnabled(!hasValidationError);
	}
}
