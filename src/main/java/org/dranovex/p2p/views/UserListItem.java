/*
 * Wraps a Peer for display in a Swing list, giving both the text shown and the equality the list
 * model uses for lookups. Two items are equal when they hold the same peer reference or peers that
 * Peer.equals matches. toString gives the peer id, host address, port and client version, and an
 * empty string when no peer is held.
 */
package org.dranovex.p2p.views;

import org.dranovex.p2p.Peer;

public class UserListItem {

    protected Peer peer = null;

    public UserListItem() {
        this.peer = null;
    }

    public UserListItem(Peer object) {
        this.peer = object;
    }

    public Peer getObject() {
        return peer;
    }

    /**
     * With a peer held, toString always contains "(", so this is true only when the peer is null.
     */
    public boolean isEmpty() {
        return toString().isEmpty();
    }

    public boolean equals(Object anObject) {
        if (!(anObject instanceof UserListItem)) {
            return false;
        }

        if (anObject == this) {
            return true;
        }

        // This reference check also makes two empty items equal.
        if (getObject() == ((UserListItem) anObject).getObject()) {
            return true;
        }

        return getObject() != null && getObject().equals(((UserListItem) anObject).getObject());
    }

    public String toString() {
        if (peer == null) {
            return "";
        }

        return peer.getPeerId() + "(" + peer.getPeerAddress().getIpAddress().getHostAddress() + ":" + peer.getPeerAddress().getPort() + ")/v" + peer.getClientVersion();
    }
}
