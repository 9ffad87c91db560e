/*
 * Renders each entry of the user list as a label with an icon picked from the peer's
 * operating-system string and a text colour picked from the peer's state. The default renderer
 * first sets the text and selection colours. The wrapped peer then overrides the icon and
 * foreground. The four icons are loaded once from classpath resources and shared by every renderer
 * instance.
 */
package org.dranovex.p2p.views;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;

import org.dranovex.p2p.Peer;

public class UserListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = -952072638674859354L;

    private static final ImageIcon OS_ICON_LINUX = new ImageIcon(UserListCellRenderer.class.getResource("/org/dranovex/p2p/resources/osicons/os_linux.png"));
    private static final ImageIcon OS_ICON_MAC = new ImageIcon(UserListCellRenderer.class.getResource("/org/dranovex/p2p/resources/osicons/os_mac.png"));
    private static final ImageIcon OS_ICON_WIN = new ImageIcon(UserListCellRenderer.class.getResource("/org/dranovex/p2p/resources/osicons/os_win.png"));
    private static final ImageIcon OS_ICON_WIN8 = new ImageIcon(UserListCellRenderer.class.getResource("/org/dranovex/p2p/resources/osicons/os_win8.gif"));

    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setBorder(new EmptyBorder(1, 1, 1, 1));

        // The value must be a UserListItem holding a non-null peer, or this line throws; it is the
        // only item type UsersView puts in its models.
        Peer peer = ((UserListItem) value).getObject();
        setIcon(getIcon(peer));
        setForeground(getForeground(peer));

        return this;
    }

    /**
     * Prefixes are tested in order, so "Windows 10…" and "Windows 8…" match before the generic
     * "Windows" branch, and both get the Windows 8 icon. An OS string matching none of the
     * prefixes leaves the icon null, so that row shows no icon.
     */
    private Icon getIcon(Peer peer) {
        Icon icon = null;
        if (peer.getOS().startsWith("Windows 10")) {
            icon = OS_ICON_WIN8;
        } else if (peer.getOS().startsWith("Windows 8")) {
            icon = OS_ICON_WIN8;
        } else if (peer.getOS().startsWith("Windows")) {
            icon = OS_ICON_WIN;
        } else if (peer.getOS().startsWith("Mac OS")) {
            icon = OS_ICON_MAC;
        } else if (peer.getOS().startsWith("Linux")) {
            icon = OS_ICON_LINUX;
        }
        return icon;
    }

    /**
     * Starts from the colour the superclass has just set for this cell, so normal peers keep the
     * list or selection colour. Removed takes precedence over super, and super over relayed: a
     * removed super peer is drawn red.
     */
    private Color getForeground(Peer peer) {
        Color foreground = getForeground();
        if (peer.isRemoved()) {
            foreground = Color.RED;
        } else if (peer.isSuperPeer()) {
            foreground = Color.BLUE;
        } else if (peer.isRelayedPeer()) {
            foreground = Color.YELLOW.darker();
        }

        return foreground;
    }
}
