package org.dranovex.p2p.views;

import java.awt.event.ActionEvent;

import org.dranovex.asaf.AppAction;
import org.dranovex.p2p.P2PDialog;
import org.dranovex.p2p.Peer;

/**
 * An action of the "send" group, sendMessage or sendFile: opens that dialog as the Users view's
 * toolbar does.
 */
public class SendAction extends AppAction {

	private static final long serialVersionUID = -3346069263826893446L;

	private final Peer peer;
	private final String type;

	public SendAction(Peer peer, String type) {
		super(type, "send");
		this.peer = peer;
		this.type = type;
	}

	public void actionPerformed(ActionEvent event) {
		peer.setCurrentMessage(null);
		P2PDialog.getInstance().show(false, "send.Button.text", peer, type);
	}
}
