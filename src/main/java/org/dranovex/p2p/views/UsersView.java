/*
 * A dockable view listing known peers, grouped as super peers, then normal peers, then relayed
 * peers, with actions to switch P2P on or off, send a message or a file, and refresh. The Peer is
 * injected through setPeer and used by every action, and initView builds the list from it.
 * processEvent takes property-change events tagged "peersChange" in their old value and hands the
 * new value to updateUserList on the Swing event thread. That method edits the model step by step,
 * according to the kind of value received. Selection enables the send buttons, and the mouse
 * handler records the selected peer and opens a popup.
 */
package org.dranovex.p2p.views;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.AppView;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.p2p.Number160;
import org.dranovex.p2p.P2PDialog;
import org.dranovex.p2p.Peer;

@Component(service = AppView.class)
public class UsersView extends AppView {

    /**
     * Null until setPeer runs and again after unsetPeer; only getUserList checks for null, and the
     * action listeners dereference it directly.
     */
    private Peer peer = null;

    /**
     * Created in initView, so events reaching updateUserList before that would fail on this field.
     */
    private JList userList = null;
    private SimpleButtonAction fileButton;
    private SimpleButtonAction messageButton;

    public UsersView() {
        super("users");
    }

    /**
     * The old value carries the event tag and the new value the payload; invokeLater keeps every
     * model edit on the event dispatch thread.
     */
    public void processEvent(final PropertyChangeEvent e) {
        Object source = e.getOldValue();
        if (source != null && "peersChange".equals(source.toString())) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateUserList(e.getNewValue());
                }
            });
        }
    }

    /**
     * Dispatches on the payload. Null rebuilds the whole model, a Peer adds or replaces one entry,
     * a Number160 removes by id, "relayedPeers" strips the relayed tail, and a Set marks failed
     * peers. The selection is saved first and restored at the end.
     */
    private void updateUserList(Object source) {
        Object selectedUser = userList.getSelectedValue();
        if (source == null) {
            userList.setModel(getUserList());
        } else {
            // Safe cast only because both getUserList and the stop action install a
            // DefaultListModel.
            DefaultListModel model = (DefaultListModel) userList.getModel();
            if (source instanceof Peer) {
                Peer peer = (Peer) source;
                UserListItem user = new UserListItem(peer);
                // indexOf compares with UserListItem.equals, so an existing row for an equal peer
                // is found even though this item is new.
                int pos = model.indexOf(user);
                if (pos == -1) {//not in list
                    if (peer.isSuperPeer()) {
                        // Inserts at the super-peer count minus one, the end of the super group;
                        // with 3 super peers it goes to index 2. An empty table (-1) or an index
                        // past the model's end sends it to the top, since add throws beyond size.
                        pos = this.peer.getSuperPeers().size() - 1;
                        if(pos == -1 || pos > model.size()){
                            pos = 0;
                        }
                        model.add(pos, user);
                    } else if (!peer.isRelayedPeer() && !peer.getClientVersion().isEmpty()) {
                        // A non-relayed peer with a known client version goes at the peer count
                        // minus one, with the end of the list as fallback. Relayed or version-less
                        // peers are simply appended.
                        pos = this.peer.getPeers().size() - 1;
                        if(pos == -1 || pos > model.size()){
                            pos = model.size();
                        }
                        model.add(pos, user);
                    } else {
                        model.addElement(user);
                    }
                } else {
                    // The row is replaced by an item wrapping the new Peer object, and the repaint
                    // refreshes its icon and colour.
                    model.set(pos, user);
                    userList.repaint();
                }
            } else if (source instanceof Number160) {
                // The removal compares a Peer built from the id with each listed peer through
                // Peer.equals.
                model.removeElement(new UserListItem(new Peer((Number160) source)));
            } else if (source instanceof String && "relayedPeers".equals(source)) {
                // Relayed peers sit at the tail, so this walks backwards and stops at the first
                // non-relayed entry; a list of only relayed peers ends up empty.
                for (int k = model.size() - 1; k >= 0; k--) {
                    UserListItem item = (UserListItem) model.get(k);
                    if (!item.getObject().isRelayedPeer()) {
                        break;
                    }
                    model.remove(k);
                }
            } else if (source instanceof Set) {//Failed peers
                // A failed peer gets two strikes. The first marks the listed peer removed, drawn
                // red, and the second asks the local peer to drop it. Peers not in the list are
                // ignored.
                for (Iterator it = ((Set) source).iterator(); it.hasNext(); ) {
                    Peer peer = (Peer) it.next();
                    int pos = model.indexOf(new UserListItem(peer));
                    if (pos != -1) {
                        UserListItem item = (UserListItem) model.get(pos);
                        if (item.getObject().isRemoved()) {//it is the second time, then remove it
                            this.peer.removePeer(peer.getPeerId());
                        } else {
                            item.getObject().setRemoved(true);
                        }
                    }
                }
                userList.repaint();
            }
        }

        // The selection is found again by equals, so a row replaced for the same peer stays
        // selected, and true scrolls it into view.
        userList.setSelectedValue(selectedUser, true);
    }

    /**
     * removeAll lets initView run again without stacking a second list. The buttons must exist
     * before the selection listener is attached, since it enables them. Both send buttons start
     * disabled until a usable row is selected.
     */
    public void initView() {
        getContentPane().removeAll();

        final DefaultDockActionSource source = new DefaultDockActionSource(
                new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));
        source.add(createStartStopButtonAction());
        source.addSeparator();
        messageButton = createMessageButtonAction();
        messageButton.setEnabled(false);
        source.add(messageButton);
        fileButton = createFileButtonAction();
        fileButton.setEnabled(false);
        source.add(fileButton);
        source.add(createRefreshButtonAction());

        source.addSeparator();
        intern().setActionOffers(source);

        userList = new JList(getUserList());
        userList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A fixed height spares the list from measuring every cell through the renderer.
        userList.setFixedCellHeight(18);
        userList.setCellRenderer(new UserListCellRenderer());
        userList.addListSelectionListener(selectionListener);
        userList.addMouseListener(new MouseHandler());

        JScrollPane sp = new JScrollPane(userList);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(sp);
    }


    /**
     * Enables both send buttons only for a selected peer that is not marked removed and reports a
     * non-empty client version.
     */
    private ListSelectionListener selectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            Object selectedUser = userList.getSelectedValue();
            boolean isEnabled = (selectedUser != null && selectedUser instanceof UserListItem)
                    && !((UserListItem) selectedUser).getObject().isRemoved()
                    && !((UserListItem) selectedUser).getObject().getClientVersion().isEmpty();
            fileButton.setEnabled(isEnabled);
            messageButton.setEnabled(isEnabled);
        }
    };

    /**
     * Builds a fresh model in three groups. Super peers are removed from the normal-peer
     * collection first, so one is not listed twice.
     */
    public ListModel getUserList() {
        DefaultListModel model = new DefaultListModel();
        if (peer == null) {
            return model;
        }

        Collection superPeerCollection = peer.getSuperPeers().values();
        Collection peerCollection = peer.getPeers().values();
        peerCollection.removeAll(superPeerCollection);
        // show super peers in group
        for (Iterator it = superPeerCollection.iterator(); it.hasNext(); ) {
            Peer peer = (Peer) it.next();
            model.addElement(new UserListItem(peer));
        }

        // show Normal peers in group
        for (Iterator it = peerCollection.iterator(); it.hasNext(); ) {
            Peer peer = (Peer) it.next();
            model.addElement(new UserListItem(peer));
        }

        // show relayed peers in group
        Collection relayedPeerCollection = peer.getRelayedPeers().values();
        for (Iterator it = relayedPeerCollection.iterator(); it.hasNext(); ) {
            Peer peer = (Peer) it.next();
            model.addElement(new UserListItem(peer));
        }
        return model;
    }

    private SimpleButtonAction createFileButtonAction() {
        SimpleButtonAction fileButton = new SimpleButtonAction();
        fileButton.setText(ResourceMap.getString("sendFile.Action.text"));
        fileButton.setIcon(ResourceMap.getImageIcon("sendFile.Action.icon"));
        fileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Clears any pending message before opening the shared dialog in send-file mode
                // with the local peer.
                peer.setCurrentMessage(null);
                P2PDialog.getInstance().show(false, "send.Button.text", peer, "sendFile");
            }
        });
        return fileButton;
    }

    private SimpleButtonAction createMessageButtonAction() {
        SimpleButtonAction messageButton = new SimpleButtonAction();
        messageButton.setText(ResourceMap.getString("sendMessage.Action.text"));
        messageButton.setIcon(ResourceMap.getImageIcon("sendMessage.Action.icon"));
        messageButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                peer.setCurrentMessage(null);
                // Same path as the file action, but opens the dialog in send-message mode.
                P2PDialog.getInstance().show(false, "send.Button.text", peer, "sendMessage");
            }
        });
        return messageButton;
    }

    private DockAction createRefreshButtonAction() {
        SimpleButtonAction refreshButton = new SimpleButtonAction();
        refreshButton.setText(ResourceMap.getString("refresh.Action.text"));
        refreshButton.setIcon(ResourceMap.getImageIcon("refresh.Action.icon"));
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                peer.verifyPeers(true);
            }
        });
        return refreshButton;
    }

    private SimpleButtonAction createStartStopButtonAction() {
        final SimpleButtonAction button = new SimpleButtonAction();
        setStartStopIcon(button, ASAF.isP2PEnabled());

        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The new state is the inverse of the global flag at click time. The dialog offers
                // OK and Cancel, and OK_OPTION has the same value as YES_OPTION (0), so this test
                // accepts OK.
                boolean isEnabled = !ASAF.isP2PEnabled();
                int option = JOptionPane.showConfirmDialog(null,
                        isEnabled ? ResourceMap.getString("enable.p2p.text") : ResourceMap.getString("disable.p2p.text"),
                        ResourceMap.getString("warning.Dialog.title"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                if (option == JOptionPane.YES_OPTION) {
                    ASAF.setP2PEnabled(isEnabled);
                    setStartStopIcon(button, isEnabled);
                    if (isEnabled) {
                        peer.start();
                    } else {
                        peer.stop();
                        // Stopping empties the view with a DefaultListModel, which keeps the cast
                        // in updateUserList valid.
                        userList.setModel(new DefaultListModel());
                    }
                }
            }
        });
        return button;
    }

    /**
     * The button names the action it will perform, so while P2P is enabled it shows the disable
     * text and icon.
     */
    private void setStartStopIcon(SimpleButtonAction button, boolean isEnabled) {
        if (isEnabled) {
            button.setText(ResourceMap.getString("disable.Action.text"));
            button.setIcon(ResourceMap.getImageIcon("disable.Action.icon"));
        } else {
            button.setText(ResourceMap.getString("enable.Action.text"));
            button.setIcon(ResourceMap.getImageIcon("enable.Action.icon"));
        }
    }

    private void showPopupMenu(MouseEvent e) {
        // The point is converted from the event's component into list coordinates so the popup
        // opens under the pointer.
        Point pt = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), userList);
        JPopupMenu popup = new JPopupMenu();
        Set list = ASAF.getGroupActions("send");
        if (list != null) {
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                popup.add((AppAction) it.next());
            }
        }
        popup.show(userList, pt.x, pt.y);
        // Consuming the event makes mouseReleased return early for it.
        e.consume();
    }

    class MouseHandler extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            // A press runs the same logic as a release, so a right click opens the popup on either
            // event; a double click acts on the press alone.
            mouseReleased(e);
        }

        public void mouseReleased(MouseEvent e) {
            if (e.isConsumed()) {
                return;
            }
            // locationToIndex returns the nearest row even for clicks below the last one. The
            // bounds check separates clicks on a row from clicks on empty space, and null bounds
            // mean an empty list.
            int index = userList.locationToIndex(e.getPoint());
            Rectangle r = userList.getCellBounds(index, index);
            if (r == null) {
                return;
            }

            if (r.contains(e.getPoint())) {
                // Every click on a row records that peer's id on the local peer before any action
                // is chosen.
                peer.setSelectedPeer(((UserListItem) userList.getModel().getElementAt(index)).getObject().getPeerId());
                if (SwingUtilities.isRightMouseButton(e)) {
                    // The row is selected explicitly so the popup actions apply to the row under
                    // the pointer.
                    userList.setSelectedIndex(index);
                    showPopupMenu(e);
                } else if (e.getClickCount() == 2 && e.getID() == MouseEvent.MOUSE_PRESSED) {
                    //double click here.
                    messageButton.trigger(intern());
                    e.consume();
                }
            } else {
                // Clicking outside every row clears both the recorded peer and the list selection.
                peer.setSelectedPeer(null);
                userList.clearSelection();
                e.consume();
            }
        }
    }

    /**
     * The Peer arrives as an injected OSGi component reference; unsetPeer clears it, after which
     * getUserList returns an empty model.
     */
    @Reference
    void setPeer(Peer peer) {
        this.peer = peer;
    }

    void unsetPeer(Peer peer) {
        this.peer = null;
    }
}
