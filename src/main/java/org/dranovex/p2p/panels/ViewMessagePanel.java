/*
 * Shows one TextMessage read-only and offers actions that depend on type: viewMessage is a
 * received message, viewSendingMessage one in the peer's sending list, and any other type is
 * treated as a sent message. The option button deletes the message from the matching list after
 * confirmation. saveObjects either opens the send dialog for a reply or resend, or sends a
 * sending-list message again directly.
 */
package org.dranovex.p2p.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.TextPanel;
import org.dranovex.p2p.P2PDialog;
import org.dranovex.p2p.Peer;
import org.dranovex.p2p.TextMessage;

public class ViewMessagePanel extends Panel {

    private static final long serialVersionUID = -905702002228126634L;

    private Peer peer;

    private TextMessage message;

    private String type;

    private JTextArea msgPane;

    public ViewMessagePanel(PanelContainer panelContainer, Object ownerObj, String type) {
        super(panelContainer, ownerObj);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        message = (TextMessage) ownerObj;
        peer = message.getOwner();
        this.type = type;
        // The other party is labelled from for a received message and to otherwise.
        add(new TextPanel(panelContainer, ownerObj, type.equals("viewMessage") ? "from" : "to", false, message.getOther().toString(), 300, 27, false));
        add(new TextPanel(panelContainer, ownerObj, "time", false, message.getTime(), 300, 27, false));

        add(createMessagePane(message.getMessage()));
        // Received messages skip validation, so only outgoing ones are checked against their
        // status.
        if (!type.equals("viewMessage"))
            validateInput();

        JButton optionButton = getDialog().getOptionButton();
        // The dialog may have no option button, in which case deletion is not offered.
        if (optionButton != null) {
            optionButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    if (JOptionPane.showConfirmDialog(null, ResourceMap.getString("confirmDeleteMessage.text"), ResourceMap.getString("confirmDelete.Dialog.title"),
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        if (type.equals("viewMessage")) {
                            peer.removeReceivedMessage(message.getId());
                        } else if (type.equals("viewSendingMessage")) {
                            peer.removeSendingMessage(message.getId());
                        } else {
                            peer.removeSentMessage(message.getId());
                        }
                        getDialog().close();
                    }
                }
            });
        }

    }

    @Override
    public void validateInput() {
        if (message.getStatus().isEmpty()) {
            getPanelContainer().clearMessage();
            getPanelContainer().getParentDialog().setHasValidationError(false);
        } else {
            // A non-empty status blocks the dialog and names the status through a key built from
            // it, so a status s looks up s.text.
            getPanelContainer().setErrorMessage(ResourceMap.getString("requestProcessed.text", ResourceMap.getString(message.getStatus() + ".text")));
            getPanelContainer().getParentDialog().setHasValidationError(true);
        }
    }

    private JTextArea createMessagePane(String msg) {
        msgPane = new JTextArea(5, 30);
        msgPane.setEditable(false);
        msgPane.setBorder(BorderFactory.createTitledBorder(ResourceMap.getString("message.title")));
        msgPane.setLineWrap(true);

        msgPane.setText(msg);

        return msgPane;
    }

    public void saveObjects() {
        if (type.equals("viewMessage")) {
            // Sets the sender as selected peer and clears the current message before opening the
            // send dialog, because SendMessagePanel reads both when it is built, giving a reply
            // addressed to the sender with an empty text area.
            peer.setSelectedPeer(message.getOther());
            peer.setCurrentMessage(null);
            getDialog().close();
            P2PDialog.createDialog().show(false, "send.Button.text", peer, "sendMessage");
        } else if (type.equals("viewSendingMessage")) {
            // The old entry is removed first and the text is sent again under a new millisecond
            // id; the text area is not editable, so it still holds the original text.
            peer.removeSendingMessage(message.getId());
            String msg = msgPane.getText();

            long id = System.currentTimeMillis();
            peer.sendMessage(message.getOther(), id, msg);
        } else {
            // Hands this message to the send dialog, which prefills its text area from it.
            peer.setCurrentMessage(message);
            getDialog().close();
            P2PDialog.createDialog().show(false, "send.Button.text", peer, "sendMessage");
        }
    }

}
