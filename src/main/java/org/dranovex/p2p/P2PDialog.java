/*
 * Shows one P2P panel at a time in a dialog: show builds a button container, picks the panel from
 * the type string and takes the title from the resource key type + ".Dialog.title". The shorter
 * show passes no parent and no option button.
 */
package org.dranovex.p2p;

import java.awt.Component;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.PanelDialog;
import org.dranovex.p2p.panels.ProfilePanel;
import org.dranovex.p2p.panels.ReceivedFolderPanel;
import org.dranovex.p2p.panels.SendFilePanel;
import org.dranovex.p2p.panels.SendMessagePanel;
import org.dranovex.p2p.panels.ViewMessagePanel;
import org.dranovex.p2p.panels.ViewSendRequestPanel;

/**
 * The dialog of the P2P panels; the type names the panel.
 */
public class P2PDialog extends PanelDialog {

	private static final long serialVersionUID = 6722218938401871213L;

	private static P2PDialog instance;

	/**
	 * Creates the shared dialog on the first call and returns that same one afterwards, while
	 * createDialog makes a new one on each call.
	 */
	public static P2PDialog getInstance() {
		if (instance == null)
			instance = createDialog();
		return instance;
	}

	public static P2PDialog createDialog() {
		return new P2PDialog();
	}

	public void show(boolean modal, String okKey, Object owner, String type) {
		show(null, modal, okKey, null, owner, type);
	}

	public void show(Component parent, boolean modal, String okKey, String optionKey, Object owner, String type) {
		PanelContainer panelContainer = createContainer(okKey, optionKey);
		Panel panel;
		// Any type not listed falls through to the received-folder panel, so an unknown type still
		// opens a panel; the three message view kinds share one panel class, and so do the three
		// request view kinds, each told its type.
		if (type.equals("sendMessage"))
			panel = new SendMessagePanel(panelContainer, owner);
		else if (type.equals("sendFile"))
			panel = new SendFilePanel(panelContainer, owner);
		else if (type.equals("viewMessage") || type.equals("viewSentMessage") || type.equals("viewSendingMessage"))
			panel = new ViewMessagePanel(panelContainer, owner, type);
		else if (type.equals("viewSendRequest") || type.equals("viewSentRequest") || type.equals("viewSendingRequest"))
			panel = new ViewSendRequestPanel(panelContainer, owner, type);
		else if (type.equals("profile"))
			panel = new ProfilePanel(panelContainer, owner);
		else
			panel = new ReceivedFolderPanel(panelContainer, owner);
		setTitle(ResourceMap.getString(type + ".Dialog.title"));
		showPanel(parent, modal, panel);
	}
}
