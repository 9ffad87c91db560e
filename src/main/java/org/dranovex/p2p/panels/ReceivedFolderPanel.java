/*
 * Lets the user pick the folder where received files go. The text field starts from ASAF's current
 * received folder and can be typed into or filled by a directory chooser. validateInput checks the
 * path and sets the dialog's error flag, and saveObjects writes the text back to ASAF.
 */
package org.dranovex.p2p.panels;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.TextPanel;

public class ReceivedFolderPanel extends Panel {

    private static final long serialVersionUID = -8135850303038318547L;

    private TextPanel dirPanel;

    public ReceivedFolderPanel(PanelContainer panelContainer, Object ownerObj) {
        super(panelContainer, ownerObj);

        setLayout(new BorderLayout());

        JLabel label = new JLabel(ResourceMap.getString("receivedFolder.Label.text"));
        label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(label, BorderLayout.NORTH);

        JPanel dirPane = new JPanel();
        dirPane.setLayout(new BoxLayout(dirPane, BoxLayout.X_AXIS));

        // Created before the button listener and before validateInput runs, since both read this
        // field.
        dirPanel = new TextPanel(panelContainer, ownerObj, null, false, ASAF.getReceivedFolder(), 250, 27, true);
        dirPanel.addValidation(this);
        dirPane.add(dirPanel);

        JButton dirButton = new JButton(ResourceMap.getString("select.Button.text"));
        dirButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser(ASAF.getLastOpenDir());
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fc.setDialogTitle(ResourceMap.getString("selectReceivedFolder.Dialog.title"));
                fc.setApproveButtonText(ResourceMap.getString("select.Action.text"));
                int returnVal = fc.showOpenDialog(ReceivedFolderPanel.this);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File dir = fc.getSelectedFile();
                    // The parent of the chosen folder is remembered, so the next chooser opens one
                    // level above it.
                    ASAF.setLastOpenDir(dir.getParent());
                    dirPanel.setText(dir.getAbsolutePath());
                }
            }
        });

        dirPane.add(dirButton);
        dirPane.add(Box.createHorizontalStrut(5));
        add(dirPane);

        // Runs once on construction so that an initial folder that does not exist shows its
        // message and blocks the dialog straight away.
        validateInput();
    }

    /**
     * A missing path or a plain file raises the error flag.
     */
    public void validateInput() {
        if (!new File(dirPanel.getText()).isDirectory()) {
            // The message includes the offending path; a valid directory clears both the message
            // and the flag.
            getPanelContainer().setErrorMessage(ResourceMap.getString("dirNotExist.text", dirPanel.getText()));
            getPanelContainer().getParentDialog().setHasValidationError(true);
        } else {
            getPanelContainer().clearMessage();
            getPanelContainer().getParentDialog().setHasValidationError(false);
        }
    }

    public void saveObjects() {
        // Stores the text as it stands, without checking it again.
        ASAF.setReceivedFolder(dirPanel.getText());
    }

}
