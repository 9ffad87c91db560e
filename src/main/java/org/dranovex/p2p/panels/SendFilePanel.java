/*
 * Builds the dialog for offering a file to another peer and sending the offer. It gathers the
 * recipient, the chosen file with its size and modification date, and a note. validateInput gates
 * the dialog on the chosen file. saveObjects records the file as pending under a key built from
 * the peer id and a time-based id, then sends a slash-separated request message with that same id.
 * When the peer has a current message, its note and file prefill the form.
 */
package org.dranovex.p2p.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.ComboItem;
import org.dranovex.asaf.panel.ComboPanel;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.TextPanel;
import org.dranovex.p2p.Number160;
import org.dranovex.p2p.Peer;
import org.dranovex.p2p.TextMessage;

public class SendFilePanel extends Panel {

    private static final long serialVersionUID = -7623488547885355819L;

    private Peer peer;

    private ComboPanel toPanel;

    private TextPanel filePanel;

    private TextPanel fileSizePanel;

    private TextPanel modDatePanel;

    private JTextArea notePane;

    public SendFilePanel(PanelContainer panelContainer, Object ownerObj) {
        super(panelContainer, ownerObj);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        peer = (Peer) ownerObj;
        // Direct and relayed peers are merged into one set, so an id known both ways appears once.
        Set<Number160> toSet = new HashSet<Number160>(peer.getPeers().keySet());
        toSet.addAll(peer.getRelayedPeers().keySet());
        toPanel = new ComboPanel(panelContainer, ownerObj, "to", toSet, false, false, true);
        // Preselects the peer chosen before this dialog opened.
        toPanel.setSelectedItem(new ComboItem(peer.getSelectedPeer()));
        add(toPanel);

        JPanel filePane = new JPanel();
        filePane.setLayout(new BoxLayout(filePane, BoxLayout.X_AXIS));

        filePanel = new TextPanel(panelContainer, ownerObj, "file", false, "", 40, 250, 27, true);
        filePanel.addValidation(this);
        filePane.add(filePanel);

        JButton fileButton = new JButton(ResourceMap.getString("select.Button.text"));
        fileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser(ASAF.getLastOpenDir());
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fc.setDialogTitle(ResourceMap.getString("selectFile.Dialog.title"));
                fc.setApproveButtonText(ResourceMap.getString("select.Button.text"));
                int returnVal = fc.showOpenDialog(null);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File toOpen = fc.getSelectedFile();
                    ASAF.setLastOpenDir(toOpen.getParent());
                    filePanel.setText(toOpen.getAbsolutePath());
                    // Size is shown in KiB with two decimals and digit grouping in the default
                    // locale; for example 1536 bytes becomes 1.50.
                    fileSizePanel.setText(String.format("%,.2f", toOpen.length() / 1024.0));
                    modDatePanel.setText(ASAF.DF.format(new Date(toOpen.lastModified())));
                }
            }
        });

        filePane.add(fileButton);
        filePane.add(Box.createHorizontalStrut(5));
        add(filePane);

        // These fields are created after the listener above is attached; that works because the
        // listener only runs on a click, after construction finishes.
        fileSizePanel = new TextPanel(panelContainer, ownerObj, "fileSize", "", 120, false);
        add(fileSizePanel);
        modDatePanel = new TextPanel(panelContainer, ownerObj, "modDate", "", 120, false);
        add(modDatePanel);
        add(createMessagePane());

        TextMessage msg = peer.getCurrentMessage();
        if (msg != null) {
            notePane.setText(msg.getMessage());
            // Looks for the message's file among pending files first and falls back to sent files;
            // if neither has it, the file fields stay empty.
            File file = peer.getPendingFile(msg.getId());
            if (file == null)
                file = peer.getSentFile(msg.getId());
            if (file != null) {
                ASAF.setLastOpenDir(file.getParent());
                filePanel.setText(file.getAbsolutePath());
                fileSizePanel.setText(String.format("%,.2f", file.length() / 1024.0));
                modDatePanel.setText(ASAF.DF.format(new Date(file.lastModified())));
            }
        }

        validateInput();
    }

    private JTextArea createMessagePane() {
        notePane = new JTextArea(3, 30);
        notePane.setBorder(BorderFactory.createTitledBorder(ResourceMap.getString("note.title")));
        notePane.setLineWrap(true);
        return notePane;
    }

    @Override
    public void validateInput() {
        String file = filePanel.getText();
        // An empty path blocks the dialog without showing an error, so a fresh form shows no
        // message until a file is entered.
        if (file.isEmpty()) {
            getPanelContainer().clearMessage();
            getPanelContainer().getParentDialog().setHasValidationError(true);
        } else if (!new File(file).exists()) {
            getPanelContainer().setErrorMessage(ResourceMap.getString("fileNotExist.text", file));
            getPanelContainer().getParentDialog().setHasValidationError(true);
        } else if (new File(file).length() > 30000000L) {
            getPanelContainer().setErrorMessage(ResourceMap.getString("fileSizeExceed30.text", file));
            getPanelContainer().getParentDialog().setHasValidationError(true);
        } else {
            getPanelContainer().clearMessage();
            getPanelContainer().getParentDialog().setHasValidationError(false);
        }
    }

    public void saveObjects() {
        String fileName = filePanel.getText();
        File f = new File(fileName);
        // Nothing is sent if the file has gone missing since validation.
        if (f.exists()) {
            String note = notePane.getText();
            if (note.isEmpty())
                note = ResourceMap.getString("note.text");

            // file/request/fileName/fileSize/note
            String msg = "file/request/" + f.getName() + "/" + f.length() + "/" + note;
            // The same millisecond id keys the pending file and is passed to sendMessage, so the
            // pending entry and the sent request share one id.
            long id = System.currentTimeMillis();
            peer.addPendingFile(peer.getPeerId() + "/" + id, f);
            peer.sendMessage((Number160) ((ComboItem) toPanel.getSelectedItem()).getObject(), id, msg);
        }
    }

}
