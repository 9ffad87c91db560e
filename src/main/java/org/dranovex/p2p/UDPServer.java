/*
 * Runs a receive loop on one UDP socket and dispatches each datagram by its content. One-byte
 * datagrams are commands: id query, peer list, ping, local stop and address echo. Longer ones are
 * slash-separated text naming a message kind: bootstrap, relay, super, peer, pong, leave, address,
 * file transfer or chat message. Handlers read and update the owning Peer's maps of peers, super
 * peers, relayed peers, files and messages. Most outgoing datagrams are wrapped in a Thread and
 * handed to TryTask on the peer's scheduled executor, while the sendData field carries any reply
 * still to be returned to the source. pingFind and pingCheck send the one-byte ping whose pong
 * answer comes back through this same loop.
 */
package org.dranovex.p2p;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.dranovex.asaf.ASAF;
import org.dranovex.p2p.tasks.TaskResult;
import org.dranovex.p2p.tasks.TryTask;

/**
 * Start it as its own thread after construction. The socket is passed in from outside, and send()
 * uses that same socket from executor threads while run() keeps receiving on it.
 */
public class UDPServer extends Thread {
    /**
     * Serves both receive() in run and every outgoing send(); it is closed once the loop ends.
     */
    private DatagramSocket server;
    /**
     * Local node whose peer maps, file tables and message tables the handlers read and change.
     */
    private Peer peer;

    /**
     * One receive buffer reused for every datagram; only the run thread touches it.
     */
    private DatagramPacket packet;
    /**
     * DatagramSocket.receive truncates a larger datagram to the buffer size, so nothing beyond
     * 8192 bytes reaches the handlers.
     */
    private static final int PACKET_SIZE = 8192;
    /**
     * Reply built by a handler for the datagram's source; null means no reply. Branches set it
     * back to null when they have sent their own datagrams, so the shared send at the end of the
     * loop does not repeat them.
     */
    private byte[] sendData = null;

    /**
     * Checked only around a receive, so a blocked receive() keeps waiting; setting it false takes
     * effect after the next datagram or socket exception.
     */
    private boolean isListening = true;

    /**
     * The thread name is fixed, and the buffer is allocated once here instead of per datagram.
     */
    public UDPServer(Peer peer, DatagramSocket server) {
        super("ASAF P2P UDP Server");
        this.peer = peer;
        this.server = server;
        packet = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
    }

    public boolean isListening() {
        return isListening;
    }

    /**
     * Setting false stops the loop only after receive() returns; a datagram arriving after that is
     * dropped by the check that follows the receive.
     */
    public void setListening(boolean isListening) {
        this.isListening = isListening;
    }

    public DatagramSocket getServer() {
        return server;
    }

    @Override
    public void run() {
        while (isListening) {
            try {
                // Blocks until a datagram arrives, then shrinks the packet's length to that
                // datagram's size.
                server.receive(packet);
                // A stop requested while blocked takes effect here, before the datagram is
                // handled.
                if (!isListening)
                    break;

                // Integer.getInteger reads a system property and yields -1 when it is absent or
                // not a number. Modes 0, 3 and 6 end the loop; any other value lets handling go
                // on.
                int shutdownMode = Integer.getInteger("asaf.shutdown.mode", -1);
                if (shutdownMode == 0 ||
                    shutdownMode == 6 ||
                    shutdownMode == 3) {
                    break;
                }

                InetAddress senderAddress = packet.getAddress();
                int senderPort = packet.getPort();
                // Copies only the received bytes, starting at the packet offset, so leftovers from
                // an earlier, longer datagram are not included.
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), data, 0, packet.getLength());
                // receive() left the length at this datagram's size; without the reset every later
                // datagram would be cut to that size.
                packet.setLength(PACKET_SIZE);

                // A length of one marks a command byte. Unlisted bytes, and byte 4 from a
                // non-local sender, leave sendData null, so no reply goes out. Byte 99 answers
                // with the sender's address and port as this socket saw them, which the sender's
                // address branch stores.
                if (data.length == 1) {
                    // 0xff is accepted and answered with nothing.
                    if (data[0] == (byte) 0xff) {
                        sendData = null;
                    } else if (data[0] == 0) {
                        // Byte 0 asks for this node's id, returned as its string form through the
                        // shared reply at the end of the loop.
                        sendData = peer.getPeerId().toString().getBytes();
                    } else if (data[0] == 1) {
                        // response to peer_request
                        for (Peer p : peer.getPeers().values()) {
                            // Each known peer goes out as its own peer/ datagram, sent directly on
                            // this thread rather than through TryTask. An empty peer map sends
                            // nothing, and sendData is cleared afterwards so the shared reply is
                            // skipped.
                            sendData = new StringBuilder("peer/").append(p).toString().getBytes();
                            final DatagramPacket sendPeerPacket = new DatagramPacket(sendData, sendData.length,
                                senderAddress, senderPort);
                            send(sendPeerPacket);
                        }
                        sendData = null;
                    } else if (data[0] == 2) {
                        // Byte 2 is a ping. The pong branch below accepts only five fields, so the
                        // peer info appended here has to supply four.
                        sendData = new StringBuilder("pong/").append(peer.getPeerInfo()).toString().getBytes();
                    } else if (data[0] == 4 && (senderAddress.isLoopbackAddress()
                        || NetworkInterface.getByInetAddress(senderAddress) != null)) {
                        // only a sender on this machine may stop it
                        peer.stop();
                        // Spins without sleeping until ASAF.canExit() returns true; only then does
                        // the JVM exit.
                        while (!ASAF.canExit()) {
                            ;
                        }
                        // The exit status is the same number as the command byte that asked for
                        // it.
                        System.exit(4);
                    } else if (data[0] == 99) {
                        // peer request to get ip address from host
                        sendData = new StringBuilder("address/").append(senderAddress.getHostAddress()).append("/")
                            .append(senderPort).toString().getBytes();
                    }
                } else {
                    // "UTF8" is a charset alias accepted by String. split("/") drops trailing
                    // empty fields, so each branch's length test counts fields only up to the last
                    // non-empty one.
                    String s = new String(data, "UTF8");
                    // A datagram is handled only when both the first field and its field count
                    // match a branch; a wrong count falls through to the later branches and may
                    // end in the Unknown print.
                    String[] res = s.split("/");

                    // Expects bootstrap/id/isSuper/two more fields. The reply appends the sender's
                    // observed address and port, which the super branch on the other side stores
                    // as that node's own address.
                    if (res[0].equals("bootstrap") && res.length == 5) {
                        // other peer bootstrap to this local peer
                        sendData = new StringBuilder("super/").append(peer.getPeerInfo()).append("/")
                            .append(senderAddress.getHostAddress()).append("/").append(senderPort).toString()
                            .getBytes();
                        // The packet is held in a final local because the anonymous Thread
                        // captures it, while sendData is reused below.
                        final DatagramPacket sendSuperReplyPacket = new DatagramPacket(sendData, sendData.length,
                            senderAddress, senderPort);
                        Thread sendSuperReply = new Thread("sendSuperReply") {
                            @Override
                            public void run() {
                                send(sendSuperReplyPacket);
                            }
                        };
                        // Sending is handed to TryTask on the scheduled executor instead of
                        // blocking this receive loop.
                        new TryTask(peer.getScheduledExecutor(), sendSuperReply).start();

                        // local peer send its peers to other peer
                        Number160 senderPeerId = new Number160(res[1]);
                        for (Peer p : peer.getPeers().values()) {
                            // Uses the address form of each peer, which the peer branch on the
                            // receiving side parses as peer/id/ip/port. Each pass builds a fresh
                            // array and packet, so a task that runs later still sends its own
                            // peer.
                            sendData = new StringBuilder("peer/").append(p.getPeerAddressInfo()).toString().getBytes();
                            final DatagramPacket sendPeersOfSuperPacket = new DatagramPacket(sendData, sendData.length,
                                senderAddress, senderPort);
                            Thread sendPeersOfSuper = new Thread("sendPeersOfSuper") {
                                @Override
                                public void run() {
                                    send(sendPeersOfSuperPacket);
                                }
                            };
                            new TryTask(peer.getScheduledExecutor(), sendPeersOfSuper).start();
                        }
                        // Boolean.valueOf yields true only for "true" in any letter case; any
                        // other text makes the sender an ordinary peer.
                        Peer superPeer = new Peer(senderPeerId, senderAddress, senderPort, Boolean.valueOf(res[2]),
                            res[3], res[4]);
                        if (superPeer.isSuperPeer()) {
                            peer.addSuperPeer(superPeer);
                        }
                        // Checked before addPeer, so the Online line prints only on first contact.
                        if (!peer.getPeers().containsKey(senderPeerId)) {
                            // p2p node is coming
                            System.out.println((superPeer.isSuperPeer() ? "Super Peer " : "Peer ") + res[1]
                                + " Online.");
                        }
                        // Clears any relayed entry for this id first, so a peer heard from
                        // directly is not also kept as reached through a relay.
                        peer.removeRelayedPeer(senderPeerId);
                        peer.addPeer(superPeer);
                        sendData = null;
                    } else if (res[0].equals("relay") && res.length > 11) {
                        // Field layout: relay/kind/A id/A ip/A port/A isSuper/two more A fields/B
                        // id/B ip/B port/relay id, which is at least 12 fields. Bad numbers or
                        // host names throw and end in the loop's outer catch.
                        Peer peerA = new Peer(new Number160(res[2]), InetAddress.getByName(res[3]),
                            Integer.parseInt(res[4]), Boolean.parseBoolean(res[5]), res[6], res[7]);
                        Peer peerB = new Peer(new Number160(res[8]), InetAddress.getByName(res[9]),
                            Integer.parseInt(res[10]));
                        String relayId = res[11];
                        Number160 relayPeerId = new Number160(relayId);
                        // This node is peerB, the destination. A request is answered with a
                        // response that swaps the roles: this node takes the A slot and the
                        // requester takes the B slot.
                        if (peer.equals(peerB)) {
                            if (res[1].equals("request")) {
                                // Goes back to the datagram's source, which is the forwarding
                                // node, and that node passes it on to the requester.
                                sendData = new StringBuilder("relay/").append("response").append("/").append(peer)
                                    .append("/").append(peerA.getPeerAddressInfo()).append("/").append(relayId)
                                    .toString().getBytes();
                                final DatagramPacket relayRequestReplyPacket = new DatagramPacket(sendData,
                                    sendData.length, senderAddress, senderPort);
                                Thread relayRequestReply = new Thread("relayRequestReply") {
                                    @Override
                                    public void run() {
                                        send(relayRequestReplyPacket);
                                    }
                                };
                                new TryTask(peer.getScheduledExecutor(), relayRequestReply).start();
                            } else if (res[1].equals("response")) {
                                // Recorded only when the peer is neither directly known nor
                                // already relayed. Example: A asks via R to reach B; R forwards
                                // with its own id as relay id; B's response returns via R, and A
                                // stores B with relay R.
                                if (!peer.getPeers().containsKey(peerA.getPeerId())
                                    && !peer.getRelayedPeers().containsValue(peerA)) {
                                    peerA.setRelayPeer(relayPeerId);
                                    peer.addRelayedPeer(peerA);
                                }
                            }
                        } else if (peer.getPeers().containsKey(peerB.getPeerId())) {
                            Peer p = peer.getPeers().get(peerB.getPeerId());
                            // The last field is replaced with this node's id, so the destination
                            // learns which node relayed it.
                            sendData = new StringBuilder("relay/").append(res[1]).append("/").append(peerA)
                                .append("/").append(p.getPeerAddressInfo()).append("/").append(peer.getPeerId())
                                .toString().getBytes();
                            final DatagramPacket relayPacket = new DatagramPacket(sendData, sendData.length,
                                p.getPeerAddress().getIpAddress(), p.getPeerAddress().getPort());
                            Thread relay = new Thread("relay") {
                                @Override
                                public void run() {
                                    send(relayPacket);
                                }
                            };
                            new TryTask(peer.getScheduledExecutor(), relay).start();
                        }

                        sendData = null;
                    } else if (res[0].equals("super") && res.length == 7) {
                        // Answer to bootstrap: fields 5 and 6 are this node's address and port as
                        // seen by the super peer, and they overwrite the local address record.
                        peer.getPeerAddress().setIpAddress(InetAddress.getByName(res[5]));
                        peer.getPeerAddress().setPort(Integer.valueOf(res[6]));
                        // The sender's address comes from the datagram, not the payload. Unlike
                        // the bootstrap and pong branches, the sender is added as a super peer
                        // without checking its flag.
                        Peer superPeer = new Peer(new Number160(res[1]), senderAddress, senderPort, Boolean
                            .valueOf(res[2]), res[3], res[4]);
                        peer.addSuperPeer(superPeer);
                        if (!peer.getPeers().containsKey(superPeer.getPeerId())) {
                            System.out.println("Super Peer Found: " + res[1]);
                        }
                        peer.removeRelayedPeer(superPeer.getPeerId());
                        peer.addPeer(superPeer);
                        sendData = null;
                    } else if (res[0].equals("peer") && res.length == 4) {
                        // Ignores its own id and peers already known. A new peer is only placed
                        // among unverified peers and pinged; its pong then adds it to the peer
                        // map.
                        if (!peer.getPeerId().toString().equals(res[1])) {
                            if (!peer.getPeers().containsKey(new Number160(res[1]))) {
                                Peer p = new Peer(new Number160(res[1]), InetAddress.getByName(res[2]), Integer
                                    .parseInt(res[3]));
                                peer.addUnverifiedPeer(p);
                                pingFind(p);
                            }
                        }
                        sendData = null;
                    } else if (res[0].equals("pong") && res.length == 5) {
                        // The address is taken from the datagram source, so the pong records where
                        // the peer is actually reachable.
                        Peer p = new Peer(new Number160(res[1]), senderAddress, senderPort, Boolean
                            .valueOf(res[2]), res[3], res[4]);
                        if (p.isSuperPeer()) {
                            peer.addSuperPeer(p);
                        }
                        if (!peer.getPeers().containsKey(p.getPeerId())) {
                            System.out.println((p.isSuperPeer() ? "Super Peer Found: " : "Peer Found: ") + res[1]);
                        }
                        peer.removeRelayedPeer(p.getPeerId());
                        peer.addPeer(p);
                        sendData = null;
                    } else if (res[0].equals("leave") && res.length == 2) {
                        Number160 leavePeerId = new Number160(res[1]);
                        // An unknown id is ignored. The Offline line is printed before the peer is
                        // removed.
                        if (peer.getPeers().containsKey(leavePeerId)) {
                            System.out.println((peer.isSuperPeer(leavePeerId) ? "Super Peer " : "Peer ") + res[1]
                                + " Offline.");
                            peer.removePeer(leavePeerId);
                            if (peer.isSuperPeer(leavePeerId)) {
                                peer.removeSuperPeer(leavePeerId);
                            }
                        }
                        sendData = null;
                    } else if (res[0].equals("address") && res.length == 3) {
                        // Answer to command byte 99: stores this node's address and port as the
                        // other side saw them.
                        peer.getPeerAddress().setIpAddress(InetAddress.getByName(res[1]));
                        peer.getPeerAddress().setPort(Integer.valueOf(res[2]));
                        sendData = null;
                    } else if (res[0].equals("file")) {
                        if (res[1].equals("accept") && res.length == 6) { // file/accept/sender/target/ID
                            String target = res[3];
                            Number160 sender = new Number160(res[2]);
                            if (peer.getPeerId().toString().equals(target)) {
                                // The pending-file key is this node's id plus the transfer id,
                                // matching how this node keys files it offered. In this message,
                                // sender names the node that accepted and will receive the file.
                                String ID = res[3] + "/" + res[4];
                                File file = peer.removePendingFile(ID);
                                if (file != null) {
                                    System.out.println("Sending file '" + file + "' to "+res[2]);
                                    FileMessage fm = new FileMessage(ID, sender, System.currentTimeMillis(), file, "sending");
                                    peer.addSendingFile(ID, fm);
                                    // A null block map asks sendFile for the whole file rather
                                    // than only some blocks.
                                    peer.sendFile(sender, res[4], file, null);
                                }
                            }else if(peer.getPeers().containsKey(new Number160(target))){
                                Peer p = peer.getPeers().get(new Number160(target));
                                sendData = data;
                                DatagramPacket relayFileAcceptPacket = new DatagramPacket(sendData, sendData.length,
                                    p.getPeerAddress().getIpAddress(), p.getPeerAddress().getPort());
                                Thread relayFileAccept = new Thread("relayFileAccept") {
                                    @Override
                                    public void run() {
                                        send(relayFileAcceptPacket);
                                    }
                                };
                                new TryTask(peer.getScheduledExecutor(), relayFileAccept).start();
                            }
                            sendData = null;
                        } else if (res[1].equals("miss") && res.length > 7) { // file/miss/sender/target/ID
                                                                              // /time/fileLength/missBlocks
                            String target = res[3];
                            if (peer.getPeerId().toString().equals(target)) {
                                String ID = res[3] + "/" + res[4];
                                Number160 sender = new Number160(res[2]);
                                FileMessage fm = peer.removeSendingFile(ID);
                                if (fm != null && fm.getFile() != null) {
                                    File file = fm.getFile();
                                    // The transfer was marked for cancelling: the mark is cleared
                                    // and the rest of the datagram is skipped. The entry was
                                    // already removed above, so the resend is dropped.
                                    if(file.equals(peer.getCancelTransfering())){
                                    	peer.setCancelTransfering(null);
                                    	continue;
                                    }
                                    System.out.println("Resending file '" + file + "' to "+res[2]);
                                    // Matches the key the receiver registered as sender id/time
                                    // when its end check failed, with this node as sender.
                                    String newID = res[3] + "/" + res[5];
                                    // Example: a file length of 5000 gives ceil(5000/512) = 10
                                    // blocks and ceil(10/8) = 2 bitmap bytes, so the last 2 bytes
                                    // of the datagram are the bitmap.
                                    int totalCount = (int) Math.ceil(Long.parseLong(res[6]) / 512.0);
                                    int missCount = (int) Math.ceil(totalCount / 8.0);
                                    byte[] missBlock = new byte[missCount];
                                    // Taken from the raw bytes rather than the decoded string,
                                    // because bitmap bytes need not be valid UTF-8.
                                    System.arraycopy(data, data.length - missBlock.length, missBlock, 0, missBlock.length);
                                    fm.setId(newID);
                                    fm.setTime(Long.parseLong(res[5]));
                                    fm.setStatus("resending");
                                    peer.addSendingFile(newID, fm);
                                    peer.sendFile(sender, res[5], file, missBlock);
                                }
                            } else if(peer.getPeers().containsKey(new Number160(target))){
                                Peer p = peer.getPeers().get(new Number160(target));
                                sendData = data;
                                DatagramPacket relayFileMissPacket = new DatagramPacket(sendData, sendData.length,
                                    p.getPeerAddress().getIpAddress(), p.getPeerAddress().getPort());
                                Thread relayFileMiss = new Thread("relayFileMiss") {
                                    @Override
                                    public void run() {
                                        send(relayFileMissPacket);
                                    }
                                };
                                new TryTask(peer.getScheduledExecutor(), relayFileMiss).start();
                            }
                            sendData = null;
                        } else if (res[1].equals("end") && res.length == 7) { // file/end/sender/target/ID
                                                                              // /length/checksum
                            String target = res[3];
                            if (peer.getPeerId().toString().equals(target)) {
                                String ID = res[2] + "/" + res[4];
                                long fileLength = Long.parseLong(res[5]);
                                long fileChecksum = Long.parseLong(res[6]);
                                // Both the file entry and its block bitmap are removed here. On
                                // success they stay removed; on failure they are stored again
                                // under a new key.
                                FileMessage fm = peer.removeReceivingFile(ID);
                                byte[] missBlocks = peer.removeReceivingFileBlocks(ID);
                                if (fm != null && fm.getFile() != null) {
                                    File file = fm.getFile();
                                    // The transfer counts as complete only if both the on-disk
                                    // length and the P2PUtils checksum match what the sender
                                    // reported.
                                    if (fileLength == file.length() && P2PUtils.checksum(file) == fileChecksum) {
                                        System.out.println("You have successfully received '" + file.getName()
                                            + "' from " + res[2] + ". The file is located in " + file.getParent()+".");
                                        fm = new FileMessage(ID, new Number160(res[2]), System.currentTimeMillis(),
                                            file, "received");
                                        peer.addReceivedFile(ID, fm);
                                        // Reuses the end message's field order, so the original
                                        // sender ends up at field 2; the received branch reads its
                                        // target from there.
                                        sendData = new StringBuilder("file/received/").append(res[2]).append("/").append(
                                            res[3]).append("/").append(res[4]).toString().getBytes();
                                    } else {
                                        // A failed check starts a new round keyed by sender
                                        // id/current time, carrying over the bitmap of blocks
                                        // already written.
                                        long time = System.currentTimeMillis();
                                        peer
                                            .addReceivingFileBlocks(new StringBuilder(res[2]).append("/").append(time)
                                                .toString(), missBlocks);
                                        fm.setId(new StringBuilder(res[2]).append("/").append(time).toString());
                                        fm.setTime(time);
                                        peer.addReceivingFile(new StringBuilder(res[2]).append("/").append(time)
                                            .toString(), fm);
                                        // Because ID itself holds a slash, the fields read
                                        // file/miss/own id/sender/old ID/time/length, which is
                                        // exactly how the miss branch reads fields 2 to 6; the raw
                                        // bitmap follows the last slash.
                                        byte[] sendMissFilePrefixBytes = new StringBuilder("file/miss/").append(
                                            peer.getPeerId()).append("/").append(ID).append("/").append(time).append(
                                            "/").append(fileLength).append("/").toString().getBytes();

                                        sendData = new byte[sendMissFilePrefixBytes.length + missBlocks.length];
                                        System.arraycopy(sendMissFilePrefixBytes, 0, sendData, 0, sendMissFilePrefixBytes.length);
                                        System.arraycopy(missBlocks, 0, sendData, sendMissFilePrefixBytes.length, missBlocks.length);
                                    }
                                    DatagramPacket sendFileReplyPacket = new DatagramPacket(sendData, sendData.length,
                                        senderAddress, senderPort);
                                    Thread sendFileReply = new Thread("sendFileReply") {
                                        @Override
                                        public void run() {
                                            send(sendFileReplyPacket);
                                        }
                                    };
                                    new TryTask(peer.getScheduledExecutor(), sendFileReply).start();
                                }
                            }else if(peer.getPeers().containsKey(new Number160(target))){
                                Peer p = peer.getPeers().get(new Number160(target));
                                sendData = data;
                                DatagramPacket relayFileEndPacket = new DatagramPacket(sendData, sendData.length,
                                    p.getPeerAddress().getIpAddress(), p.getPeerAddress().getPort());
                                Thread relayFileEnd = new Thread("relayFileEnd") {
                                    @Override
                                    public void run() {
                                        send(relayFileEndPacket);
                                    }
                                };
                                new TryTask(peer.getScheduledExecutor(), relayFileEnd).start();
                            }
                            sendData = null;
                        } else if (res[1].equals("received") && res.length == 5) {
                            // The target is field 2 here, following the end message's order, and
                            // field 3 names the node that received the file.
                            String target = res[2];
                            if (peer.getPeerId().toString().equals(target)) {
                                // Moves the entry from sending to sent. An unknown ID, such as one
                                // already cancelled, is ignored.
                                String ID = res[2] + "/" + res[4];
                                FileMessage fm = peer.removeSendingFile(ID);
                                if (fm != null) {
                                    System.out.println(res[3]+" has received file '" + fm.getFile() + "'.");
                                    fm.setTime(System.currentTimeMillis());
                                    fm.setStatus("sent");
                                    peer.addSentFile(ID, fm);
                                }
                            } else if(peer.getPeers().containsKey(new Number160(target))){
                                Peer p = peer.getPeers().get(new Number160(target));
                                sendData = data;
                                DatagramPacket relayFileReceivedPacket = new DatagramPacket(sendData, sendData.length,
                                    p.getPeerAddress().getIpAddress(), p.getPeerAddress().getPort());
                                Thread relayFileReceived = new Thread("relayFileReceived") {
                                    @Override
                                    public void run() {
                                        send(relayFileReceivedPacket);
                                    }
                                };
                                new TryTask(peer.getScheduledExecutor(), relayFileReceived).start();
                            }
                            sendData = null;
                        } else if (res[1].equals("reject") && res.length == 6){ // file/reject/sender/target/ID
                            // Removing the pending entry means a later accept for the same ID
                            // finds no file and sends nothing.
                            String target = res[3];
                            if (peer.getPeerId().toString().equals(target)) {
                                String ID = res[3] + "/" + res[4];
                                peer.removePendingFile(ID);
                            }else if(peer.getPeers().containsKey(new Number160(target))){
                                Peer p = peer.getPeers().get(new Number160(target));
                                sendData = data;
                                DatagramPacket relayFileRejectPacket = new DatagramPacket(sendData, sendData.length,
                                    p.getPeerAddress().getIpAddress(), p.getPeerAddress().getPort());
                                Thread relayFileReject = new Thread("relayFileReject") {
                                    @Override
                                    public void run() {
                                        send(relayFileRejectPacket);
                                    }
                                };
                                new TryTask(peer.getScheduledExecutor(), relayFileReject).start();
                            }
                            sendData = null;
                        } else if (res[1].equals("cancel") && res.length == 6){ // file/cancel/side/peer/ID/target
                            // The target is the last field. Side "receiving" means the other end
                            // was receiving, so this node drops its sending entry; any other side
                            // drops the receiving entry and its bitmap.
                            String target = res[5];
                            String ID = res[3] + "/" + res[4];
                            if (peer.getPeerId().toString().equals(target)) {
                                if(res[2].equals("receiving")){
                                	peer.removeSendingFile(ID);
                                }else{
                                	peer.removeReceivingFile(ID);
                                    peer.removeReceivingFileBlocks(ID);
                                }
                            }else if(peer.getPeers().containsKey(new Number160(target))){
                                Peer p = peer.getPeers().get(new Number160(target));
                                sendData = data;
                                DatagramPacket relayFileCancelPacket = new DatagramPacket(sendData, sendData.length,
                                    p.getPeerAddress().getIpAddress(), p.getPeerAddress().getPort());
                                Thread relayFileCancel = new Thread("relayFileCancel") {
                                    @Override
                                    public void run() {
                                        send(relayFileCancelPacket);
                                    }
                                };
                                new TryTask(peer.getScheduledExecutor(), relayFileCancel).start();
                            }
                            sendData = null;
                        } else if (res[1].equals("send") && res.length > 6) { // file/send/sender/target/ID/block_index/
                                                                              // block_data
                            String id = new StringBuilder(res[2]).append("/").append(res[4]).toString();
                            int blockId = Integer.parseInt(res[5]);
                            // Measures in bytes the header up to and including "/blockIndex/".
                            // Example: for "file/send/a/b/7/3/xyz", indexOf("/3/") is 15, plus 1 +
                            // 2 gives 18, so the block data starts at byte 18.
                            int headerLength = s.substring(0, s.indexOf(new StringBuilder("/").append(res[5]).append("/")
                                .toString())
                                + res[5].length() + 2).getBytes().length;
                            byte[] fileData = new byte[data.length - headerLength];
                            System.arraycopy(data, headerLength, fileData, 0, fileData.length);
                            String target = res[3];
                            if (peer.getPeerId().toString().equals(target)) {
                                // Looked up, not removed, because every block of the transfer uses
                                // the same entry.
                                File file = peer.getReceivingFile(id);
                                if (file != null) {
                                	// As on the sending side, a cancel mark is cleared and this
                                	// block is skipped.
                                	if(file.equals(peer.getCancelTransfering())){
                                		peer.setCancelTransfering(null);
                                		continue;
                                	}
                                    byte[] blocks = peer.getReceivingFileBlocks(id);
                                    // Bits run most significant first: block 10 gives byte 1 and
                                    // bit 2, so the mask is 0x80 >> 2 = 0x20.
                                    int byteIndex = (int) Math.floor((blockId / 8.0));
                                    int bitIndex = blockId % 8;
                                    blocks[byteIndex] |= (0x80 >> bitIndex);
                                    RandomAccessFile raf = null;
                                    try {
                                        raf = new RandomAccessFile(file, "rw");
                                        // Each block sits at blockId * 512, so blocks may arrive
                                        // in any order; the file is opened and closed for every
                                        // block.
                                        raf.seek(blockId * 512);
                                        raf.write(fileData, 0, fileData.length);
                                    } catch (Exception e) {
                                    } finally {
                                        if (raf != null) {
                                            // An IOException from close escapes to the loop's
                                            // outer catch.
                                            raf.close();
                                        }
                                    }
                                }                                
                            }else if(peer.getPeers().containsKey(new Number160(target))){
                                Peer p = peer.getPeers().get(new Number160(target));
                                sendData = data;
                                DatagramPacket relayPacket = new DatagramPacket(sendData, sendData.length,
                                    p.getPeerAddress().getIpAddress(), p.getPeerAddress().getPort());
                                // Block relays are sent directly on this thread, not through
                                // TryTask.
                                send(relayPacket);
                            }
                            sendData = null;
                        }
                    } else if (res[0].equals("message") && res.length > 5) { // message/send/sender/target/ID/content
                        Number160 sender = new Number160(res[2]);
                        Number160 target = new Number160(res[3]);
                        String senderId = res[2];
                        String targetId = res[3];
                        String messageId = res[4];
                        String messageKey = new StringBuilder(senderId).append("/").append(messageId).toString();
                        // Content begins one character after the first occurrence of the message
                        // id in the text, so it may itself contain '/'.
                        int contentStart=s.indexOf(messageId)+messageId.length()+1;
                        if (res[1].equals("send")) {
                            if (peer.getPeerId().toString().equals(targetId)) {
                                // A duplicate is not stored again, but the reply below is still
                                // sent.
                                if (!peer.hasReceivedMessage(messageKey)) {
                                    TextMessage m = new TextMessage(messageKey, peer, sender, System
                                        .currentTimeMillis(), s.substring(contentStart));
                                    peer.addReceivedMessage(messageKey, m);
                                    peer.blinkMessage();                                    
                                }
                                // Index 12 is just past "message/send", so the slice is
                                // "/sender/target/ID/" and the reply reads
                                // message/reply/sender/target/ID/received.
                                sendData = new StringBuilder("message/reply").append(s.substring(12,contentStart)).append("received").toString().getBytes();
                                final DatagramPacket sendReplyPacket = new DatagramPacket(sendData, sendData.length,
                                    senderAddress, senderPort);
                                Thread sendReply = new Thread("sendReply") {
                                    @Override
                                    public void run() {
                                        send(sendReplyPacket);
                                    }
                                };
                                new TryTask(peer.getScheduledExecutor(), sendReply).start();
                            } else if (peer.getPeers().containsKey(target)) {
                                Peer p = peer.getPeers().get(target);
                                sendData = data;
                                final DatagramPacket relayMessagePacket = new DatagramPacket(sendData, sendData.length,
                                    p.getPeerAddress().getIpAddress(), p.getPeerAddress().getPort());
                                Thread relayMessage = new Thread("relayMessage") {
                                    @Override
                                    public void run() {
                                        send(relayMessagePacket);
                                    }
                                };
                                new TryTask(peer.getScheduledExecutor(), relayMessage).start();
                            }
                        } else if (res[1].equals("reply")) {
                            // A reply is routed by its sender field, since it travels back toward
                            // the node that first sent the message.
                            if (peer.getPeerId().toString().equals(senderId)) {
                                TextMessage m = peer.removeSendingMessage(messageKey);
                                if (m != null) {
                                    peer.addSentMessage(messageKey, m);                                    
                                }
                            } else if (peer.getPeers().containsKey(sender)) {
                                Peer p = peer.getPeers().get(sender);
                                sendData = data;
                                final DatagramPacket relayMessageReplyPacket = new DatagramPacket(sendData,
                                    sendData.length, p.getPeerAddress().getIpAddress(), p.getPeerAddress().getPort());
                                Thread relayMessageReply = new Thread("relayMessageReply") {
                                    @Override
                                    public void run() {
                                        send(relayMessageReplyPacket);
                                    }
                                };
                                new TryTask(peer.getScheduledExecutor(), relayMessageReply).start();
                            }
                        }
                        sendData = null;
                    } else {
                        System.out.println(new StringBuilder("Unknown:").append(s).toString());
                    }
                }

                // Among the branches shown, only command bytes 0, 2 and 99 leave a reply here;
                // every other branch clears sendData or sends its own datagrams.
                if (sendData != null) {
                    final DatagramPacket sendCommandReplyPacket = new DatagramPacket(sendData, sendData.length,
                        senderAddress, senderPort);
                    Thread sendCommandReply = new Thread("sendCommandReply") {
                        @Override
                        public void run() {
                            send(sendCommandReplyPacket);
                        }
                    };
                    new TryTask(peer.getScheduledExecutor(), sendCommandReply).start();

                    sendData = null;
                }
            } catch (Exception e) {
                // Any parse or handling error is printed, and the loop goes on to the next
                // datagram.
                e.printStackTrace();
            }
        }
        // Reached only after the loop ends, so the shared socket stays open for send() until then.
        if (server != null)
            server.close();
    }

    // pings a newly learned peer; the task result tracks whether it enters the peer map
    public void pingFind(final Peer p) {
        Thread pingFind = new Thread("pingFind") {
            @Override
            public void run() {
                // Byte 2 is the ping command; the remote node answers it with a pong/ message.
                byte[] cmd = new byte[] { 2 };
                DatagramPacket ping = new DatagramPacket(cmd, cmd.length, p.getPeerAddress().getIpAddress(), p
                    .getPeerAddress().getPort());
                send(ping);
            }
        };
        new TryTask(peer.getScheduledExecutor(), pingFind,
            new TaskResult(peer.getPeers().keySet(), p.getPeerId())).start();
    }

    // pings a known peer
    public void pingCheck(final Peer p) {
        // Sends the same ping as pingFind, but without a TaskResult for TryTask.
        Thread pingCheck = new Thread("pingCheck") {
            @Override
            public void run() {
                byte[] cmd = new byte[] { 2 };
                DatagramPacket ping = new DatagramPacket(cmd, cmd.length, p.getPeerAddress().getIpAddress(), p
                    .getPeerAddress().getPort());
                send(ping);
            }
        };
        new TryTask(peer.getScheduledExecutor(), pingCheck).start();
    }

    public void send(DatagramPacket packet) {
        try {
            // IOException is discarded here, so none of the callers in run or the ping methods
            // sees a failed send.
            server.send(packet);
        } catch (IOException e) {
        }
    }
}
