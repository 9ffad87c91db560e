/*
 * Builds the dialog for sending a text message to a chosen peer. The recipient list merges direct
 * and relayed peer ids and preselects the peer's selected peer. The text area is prefilled from
 * the peer's current message, if any, which is how the reply and resend paths hand over their
 * text. saveObjects sends the text with a millisecond timestamp as its id.
 */
package org.dranovex.p2p.panels;

import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JTextArea;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.ComboItem;
import org.dranovex.asaf.panel.ComboPanel;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.p2p.Number160;
import org.dranovex.p2p.Peer;
import org.dranovex.p2p.TextMessage;

public class SendMessagePanel extends Panel {

    private static final long serialVersionUID = -7623488547835355819L;

    private Peer peer;

    private ComboPanel toPanel;

    private JTextArea msgPane;

    public SendMessagePanel(PanelContainer panelContainer, Object ownerObj) {
        super(panelContainer, ownerObj);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        peer = (Peer) ownerObj;
        Set<Number160> toSet = new HashSet<Number160>(peer.getPeers().keySet());
        toSet.addAll(peer.getRelayedPeers().keySet());
        toPanel = new ComboPanel(panelContainer, ownerObj, "to", toSet, false, false, true);
        toPanel.setSelectedItem(new ComboItem(peer.getSelectedPeer()));
        add(toPanel);
        // Must run after peer is assigned, since createMessagePane reads the peer's current
        // message.
        add(createMessagePane());

        validateInput();
    }

    private JTextArea createMessagePane() {
        msgPane = new JTextArea(5, 30);
        msgPane.setBorder(BorderFactory.createTitledBorder(ResourceMap.getString("message.title")));
        msgPane.setLineWrap(true);

        TextMessage msg = peer.getCurrentMessage();
        if (msg != null)
            msgPane.setText(msg.getMessage());

        // Text changes are reported through the listener inherited from Panel.
        msgPane.getDocument().addDocumentListener(documentListener);
        return msgPane;
    }

    @Override
    public void validateInput() {
        // Empty text only raises the error flag and leaves any shown message as it is; any text at
        // all, even whitespace, clears both.
        if (msgPane.getText().isEmpty()) {
            getPanelContainer().getParentDialog().setHasValidationError(true);
        } else {
            getPanelContainer().clearMessage();
            getPanelContainer().getParentDialog().setHasValidationError(false);
        }
    }

    public void saveObjects() {
        String msg = msgPane.getText();

        long id = System.currentTimeMillis();
        peer.sendMessage((Number160) ((ComboItem) toPanel.getSelectedItem()).getObject(), id, msg);
    }

}
