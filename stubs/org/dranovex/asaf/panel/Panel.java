// Stand-in for the host desktop framework: a panel shown in a PanelDialog.
package org.dranovex.asaf.panel;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Panel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final PanelContainer panelContainer;

	/** Makes every edit of a document check the panel's input again. */
	protected final DocumentListener documentListener = new DocumentListener() {
		public void insertUpdate(DocumentEvent e) {
			validateInput();
		}

		public void removeUpdate(DocumentEvent e) {
			validateInput();
		}

		public void changedUpdate(DocumentEvent e) {
			validateInput();
		}
	};

	public Panel(PanelContainer panelContainer, Object owner) {
		this.panelContainer = panelContainer;
	}

	public PanelContainer getPanelContainer() {
		return panelContainer;
	}

	public PanelDialog getDialog() {
		return panelContainer.getParentDialog();
	}

	public void validateInput() {
	}

	public void saveObjects() {
	}
}
