/*
 * Shows a read-only profile of the Peer passed as owner: its id on the first row, then external
 * and local addresses side by side, then client version, OS and p2p port. Each value is a
 * TextPanel filled from the peer's data at construction time.
 */
package org.dranovex.p2p.panels;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.TextPanel;
import org.dranovex.p2p.P2PUtils;
import org.dranovex.p2p.Peer;

public class ProfilePanel extends Panel {

    private static final long serialVersionUID = -670814366691395940L;

    public ProfilePanel(PanelContainer panelContainer, Object ownerObj) {
        super(panelContainer, ownerObj);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        Peer peer = (Peer) ownerObj;
        add(new TextPanel(panelContainer, ownerObj, "peerId", false, peer.getPeerId().toString(), 300, 27, false));
        // If looking up either address throws, the exception is discarded and the whole address
        // row is left out, while the id and info rows still appear.
        try {
            JPanel addressPanel = new JPanel();
            addressPanel.setLayout(new BoxLayout(addressPanel, BoxLayout.X_AXIS));
            addressPanel.add(new TextPanel(panelContainer, ownerObj, "extAddress", false,
                    peer.getPeerAddress().getIpAddress().getHostAddress(), 100, 100, 27, false));
            addressPanel.add(
                    new TextPanel(panelContainer, ownerObj, "localAddress", false, P2PUtils.getLocalHost().getHostAddress(), 70, 100, 27, false));
            add(addressPanel);
        } catch (Exception e) {
        }
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
        infoPanel.add(new TextPanel(panelContainer, ownerObj, "clientVer", false, peer.getClientVersion(), 100, 100, 27, false));
        infoPanel.add(new TextPanel(panelContainer, ownerObj, "os", false, peer.getOS(), 40, 80, 27, false));
        // The port number is turned into text because TextPanel takes a string value.
        infoPanel.add(new TextPanel(panelContainer, ownerObj, "p2pPort", false, Integer.toString(peer.getPeerAddress().getPort()), 40, 50, 27, false));
        add(infoPanel);
    }
}
