/*
 * Runs one node of a peer-to-peer network and also serves as the record for remote nodes, which
 * the lighter constructors build. For the local node, start opens a TCP and a UDP listener on one
 * port and registers with an HTTP directory after trying UPnP, then NAT-PMP, port mapping. It then
 * bootstraps against the super peers and schedules repeated bootstraps and pings on a shared
 * executor. Known peers sit in concurrent maps keyed by id, and text and file traffic passes
 * through sending, sent and receiving maps, with most changes firing a view event. Outgoing
 * datagrams go to a peer directly or to its relaying super peer, and stop tears this down again.
 */
package org.dranovex.p2p;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Component;
import org.dranovex.asaf.ASAF;
import org.dranovex.p2p.natpmp.ExternalAddressRequestMessage;
import org.dranovex.p2p.natpmp.Gateway;
import org.dranovex.p2p.natpmp.MapRequestMessage;
import org.dranovex.p2p.natpmp.NatPmpDevice;
import org.dranovex.p2p.natpmp.ResultCode;
import org.dranovex.p2p.tasks.TaskResult;
import org.dranovex.p2p.tasks.TryTask;

/**
 * Declared as an OSGi component, so activate and deactivate are its lifecycle hooks.
 */
@Component(service = Peer.class)
public class Peer implements Serializable {
	
	private static final long serialVersionUID = 3084293542515247345L;
	
	/**
	 * Equality and hashing use only this id.
	 */
	private Number160 peerId;
	/**
	 * For the local peer this port is where both listeners bind, and register may replace the IP
	 * with the one the directory reports.
	 */
	private PeerAddress peerAddress;
	private String os = "";
	private String clientVersion = "";
	/**
	 * Only the local peer creates this pool; the remote-peer constructors leave it null.
	 */
	private ScheduledExecutorService scheduledExecutor;
	/**
	 * Id of the super peer that relays for this remote peer; getSendAddress looks it up in
	 * superPeers.
	 */
	private Number160 relayPeer;
	private Map<Number160, Peer> superPeers = new ConcurrentHashMap<Number160, Peer>();
	private Map<Number160, Peer> peers = new ConcurrentHashMap<Number160, Peer>();
	/**
	 * Peers reachable only through a relay. verifyPeers clears and rebuilds this map, keeping the
	 * previous contents in cachedRelayedPeers so getSendAddress can still route to them meanwhile.
	 */
	private Map<Number160, Peer> relayedPeers = new ConcurrentHashMap<Number160, Peer>();
	private Map<Number160, Peer> cachedRelayedPeers = new ConcurrentHashMap<Number160, Peer>();
	/**
	 * Candidates collected until verifyPeers drains them into relay requests.
	 */
	private Map<Number160, Peer> unverifiedPeers = new ConcurrentHashMap<Number160, Peer>();
	private Map<String, TextMessage> sendingMessages = new ConcurrentHashMap<String, TextMessage>();
	private Map<String, TextMessage> sentMessages = new ConcurrentHashMap<String, TextMessage>();
	private Map<String, TextMessage> receivedMessages = new ConcurrentHashMap<String, TextMessage>();
	private Map<String, File> pendingFileQueue = new ConcurrentHashMap<String, File>();
	private Map<String, FileMessage> sendingFiles = new ConcurrentHashMap<String, FileMessage>();
	private Map<String, FileMessage> sentFiles = new ConcurrentHashMap<String, FileMessage>();
	private Map<String, FileMessage> receivingFiles = new ConcurrentHashMap<String, FileMessage>();
	/**
	 * Per file key, a bitmap of blocks the receiver already holds, read by sendFile as one bit per
	 * 512-byte block, most significant bit first.
	 */
	private Map<String, byte[]> receivingFileBlocksQueue = new ConcurrentHashMap<String, byte[]>();
	private Map<String, FileMessage> receivedFiles = new ConcurrentHashMap<String, FileMessage>();
	private TextMessage newMessage;
	private TCPServer tcpServer;
	private UDPServer udpServer;
	private GatewayDevice gatewayDevice;
	private NatPmpDevice pmpDevice;
	/**
	 * Shared by stop() and the JVM shutdown hook added in activate.
	 */
	private Runnable stopper;
	/**
	 * Set by register and advertised to others through getPeerInfo and toString.
	 */
	private boolean superPeer = false;
	private boolean relayedPeer = false;
	private boolean removed = false;
	private Number160 selectedPeer;
	private TextMessage currentMessage;
	/**
	 * sendFile compares this with the file it is sending before each block and aborts, clearing
	 * it, on a match.
	 */
	private File cancelTransfering;
	/**
	 * Set once the periodic tasks are scheduled; leave and unregister only notify the network
	 * while it is true.
	 */
	private boolean running;
	
	/**
	 * Builds the local peer: it reuses or creates the saved id and port, then prepares the
	 * stopper, the executor and the local address.
	 */
	public Peer() throws Exception {
		int p2pPort;
		if (new File(ASAF.APP_PEER_ID_FILE).isFile()) {
			String[] peerInfo = P2PUtils.readPeerInfo();
			// The id is kept only when it has 42 characters starting with 0x; any other stored
			// value is replaced by a random id, which is then saved below.
			if (peerInfo[0].length() == 42 && peerInfo[0].startsWith("0x"))
				peerId = new Number160(peerInfo[0]);
			else
				peerId = new Number160(new Random());
			// The stored port is passed through checkP2PPort before use. updatePeerInfo below writes
			// the result back with the id, so the next start reuses both.
			p2pPort = Integer.parseInt(peerInfo[1]);
			p2pPort = P2PUtils.checkP2PPort(p2pPort);
		} else {
			peerId = new Number160(new Random());
			// With no saved info, checkP2PPort picks the port starting from 7000.
			p2pPort = P2PUtils.checkP2PPort(7000);
		}
		P2PUtils.updatePeerInfo(new String[]{peerId.toString(), Integer.toString(p2pPort)});
		// The order is executor, then leave and unregister, then sockets, so the leave datagrams
		// still go out through udpServer before stopListening drops it.
		stopper = new Runnable() {
			public void run() {
				// The executor's tasks end here; start() makes a new one.
				scheduledExecutor.shutdownNow();
				// Shutdown mode 6 skips leaving and unregistering but still closes the sockets.
				// start() uses the same check to skip registration.
				if (Integer.getInteger("asaf.shutdown.mode", -1) != 6) {
					leave();
					unregister();
				}
				stopListening();
			}
		};
		// Five threads shared by the bootstrap and ping schedules and by every TryTask started
		// here.
		scheduledExecutor = Executors.newScheduledThreadPool(5);
		peerAddress = new PeerAddress(P2PUtils.getLocalHost(), p2pPort);
		os = System.getProperty("os.name");
		// Fixed version string sent in the directory registration and in getPeerInfo.
		clientVersion = "2.2.0";
	}

	/**
	 * Record of a remote peer: scheduledExecutor stays null, so start and the send methods need
	 * the instance from the no-argument constructor.
	 */
	public Peer(Number160 peerId, InetAddress peerIp, int peerPort) {
		this.peerId = peerId;
		this.peerAddress = new PeerAddress(peerIp, peerPort);
		this.superPeer = false;
		this.relayedPeer = false;
	}

	/**
	 * Used for super peers read from the directory or the system properties, with os and
	 * clientVersion passed as empty strings.
	 */
	public Peer(Number160 peerId, InetAddress peerIp, int peerPort, boolean superPeer, String os, String clientVersion) {
		this.peerId = peerId;
		this.peerAddress = new PeerAddress(peerIp, peerPort);
		this.os = os;
		this.clientVersion = clientVersion;
		this.superPeer = superPeer;
		this.relayedPeer = false;
	}
	
	/**
	 * peerAddress stays null here; equals and hashCode still work because they read only the id.
	 */
	public Peer(Number160 peerId) {
		this.peerId = peerId;
		this.superPeer = false;
		this.relayedPeer = false;
	}

	public Number160 getPeerId() {
		return peerId;
	}
	
	public PeerAddress getPeerAddress() {
		return peerAddress;
	}
	
	public String getOS() {
		return os;
	}
	
	public String getClientVersion() {
		return clientVersion;
	}
	
	public ScheduledExecutorService getScheduledExecutor() {
		return scheduledExecutor;
	}
	
	public Number160 getRelayPeer() {
		return relayPeer;
	}
	
	/**
	 * Also sets relayedPeer; no method here sets it back to false.
	 */
	public void setRelayPeer(Number160 relayPeer) {
		this.relayPeer = relayPeer;
		this.relayedPeer = true;
	}
	
	public Map<Number160, Peer> getSuperPeers() {
		return superPeers;
	}

	public Map<Number160, Peer> getPeers() {
		return peers;
	}
	
	public Map<Number160, Peer> getRelayedPeers() {
		return relayedPeers;
	}
	
	public Map<Number160, Peer> getCachedRelayedPeers() {
		return cachedRelayedPeers;
	}
	
	public Map<Number160, Peer> getUnverifiedPeers() {
		return unverifiedPeers;
	}

	public void addSuperPeer(Peer peer) {
		superPeers.remove(peer.getPeerId());
		superPeers.put(peer.getPeerId(), peer);
	}

	/**
	 * A re-added id stores the new Peer instance, which the ping check in pingPeers detects by
	 * identity.
	 */
	public void addPeer(Peer peer) {
		peers.remove(peer.getPeerId());
		peers.put(peer.getPeerId(), peer);
		ASAF.fireViewEvent("peersChange", peer);
	}
	
	public void addRelayedPeer(Peer peer) {
		relayedPeers.remove(peer.getPeerId());
		relayedPeers.put(peer.getPeerId(), peer);
		ASAF.fireViewEvent("peersChange", peer);
	}
	
	public void addUnverifiedPeer(Peer peer) {
		unverifiedPeers.remove(peer.getPeerId());
		unverifiedPeers.put(peer.getPeerId(), peer);
	}
	
	public void addSendingMessage(String messageKey, TextMessage message) {
		sendingMessages.put(messageKey, message);
		ASAF.fireViewEvent("sending", message);
	}
	
	public void addSentMessage(String messageKey, TextMessage message) {
		sentMessages.put(messageKey, message);
		ASAF.fireViewEvent("sent", message);
	}
	
	/**
	 * Remembers the latest message for getNewMessage as well as storing it by key.
	 */
	public void addReceivedMessage(String messageKey, TextMessage message) {
		this.newMessage = message;
		receivedMessages.put(messageKey, message);
		ASAF.fireViewEvent("received", message);
	}
	
	public boolean hasReceivedMessage(String messageKey) {
		return receivedMessages.containsKey(messageKey);
	}

	public Map<String, TextMessage> getReceivedMessages() {
		return receivedMessages;
	}

	public Map<String, TextMessage> getSendingMessages() {
		return sendingMessages;
	}

	public Map<String, TextMessage> getSentMessages() {
		return sentMessages;
	}
	
	public void addPendingFile(String fileKey, File file) {
		pendingFileQueue.put(fileKey, file);
	}
	
	public File getPendingFile(String fileKey) {
		return pendingFileQueue.get(fileKey);
	}
	
	public void addSendingFile(String fileKey, FileMessage fileMessage) {
		sendingFiles.put(fileKey, fileMessage);
		ASAF.fireViewEvent("sending", fileMessage);
	}
	
	/**
	 * Returns null when the key is unknown, the same as the other file getters.
	 */
	public File getSendingFile(String fileKey) {
		FileMessage fileMessage = sendingFiles.get(fileKey);
		return (fileMessage != null ? fileMessage.getFile() : null);
	}
	
	public void addSentFile(String fileKey, FileMessage fileMessage) {
		sentFiles.put(fileKey, fileMessage);
	}
	
	public File getSentFile(String fileKey) {
		FileMessage fileMessage = sentFiles.get(fileKey);
		return (fileMessage != null ? fileMessage.getFile() : null);
	}
	
	public void addReceivingFile(String fileKey, FileMessage fileMessage) {
		receivingFiles.put(fileKey, fileMessage);
		ASAF.fireViewEvent("receiving", fileMessage);
	}
	
	public void addReceivingFileBlocks(String fileKey, byte[] blocks) {
		receivingFileBlocksQueue.put(fileKey, blocks);
	}
	
	public File getReceivingFile(String fileKey) {
		FileMessage fileMessage = receivingFiles.get(fileKey);
		return (fileMessage != null ? fileMessage.getFile() : null);
	}
	
	public byte[] getReceivingFileBlocks(String fileKey) {
		return receivingFileBlocksQueue.get(fileKey);
	}

	public void addReceivedFile(String fileKey, FileMessage fileMessage) {
		receivedFiles.put(fileKey, fileMessage);
		ASAF.fireViewEvent("received", fileMessage);
	}

	public TextMessage getNewMessage() {
		return newMessage;
	}

	public void removeSuperPeer(Number160 peerId) {
		superPeers.remove(peerId);
	}

	/**
	 * The change is announced only when the peer is not also held as relayed, since the view would
	 * otherwise still list it; removeRelayedPeer mirrors this.
	 */
	public void removePeer(Number160 peerId) {
		peers.remove(peerId);
		if (!relayedPeers.containsKey(peerId))
			ASAF.fireViewEvent("peersChange", peerId);
	}
	
	public void removeRelayedPeer(Number160 peerId) {
		relayedPeers.remove(peerId);
		if (!peers.containsKey(peerId))
			ASAF.fireViewEvent("peersChange", peerId);
	}
	
	/**
	 * Fires removeSending only when something was actually removed; the other remove methods
	 * follow the same rule.
	 */
	public TextMessage removeSendingMessage(String messageKey) {
		TextMessage message = sendingMessages.remove(messageKey);
		if (message != null)
			ASAF.fireViewEvent("removeSending", message);
		return message;
	}
	
	public TextMessage removeSentMessage(String messageKey) {
		TextMessage message = sentMessages.remove(messageKey);
		if (message != null)
			ASAF.fireViewEvent("removeSent", message);
		return message;
	}
	
	public TextMessage removeReceivedMessage(String messageKey) {
		TextMessage message = receivedMessages.remove(messageKey);
		if (message != null)
			ASAF.fireViewEvent("removeReceived", message);
		return message;
	}

	public File removePendingFile(String fileKey) {
		return pendingFileQueue.remove(fileKey);
	}

	public FileMessage removeSendingFile(String fileKey) {
		FileMessage fileMessage = sendingFiles.remove(fileKey);
		if (fileMessage != null)
			ASAF.fireViewEvent("removeSending", fileMessage);
		return fileMessage;
	}
	
	public FileMessage removeReceivingFile(String fileKey) {
		FileMessage fileMessage = receivingFiles.remove(fileKey);
		if (fileMessage != null)
			ASAF.fireViewEvent("removeReceiving", fileMessage);
		return fileMessage;
	}
	
	public byte[] removeReceivingFileBlocks(String fileKey) {
		return receivingFileBlocksQueue.remove(fileKey);
	}
	
	/**
	 * Asks whether the given id is a known super peer, while the overload below reports this
	 * peer's own flag.
	 */
	public boolean isSuperPeer(Number160 peerId) {
		return superPeers.containsKey(peerId);
	}
	
	public boolean isSuperPeer() {
		return superPeer;
	}
	
	public boolean isRelayedPeer() {
		return relayedPeer;
	}
	
	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public Number160 getSelectedPeer() {
		return selectedPeer;
	}

	public void setSelectedPeer(Number160 selectedPeer) {
		this.selectedPeer = selectedPeer;
	}

	public TextMessage getCurrentMessage() {
		return currentMessage;
	}

	public void setCurrentMessage(TextMessage currentMessage) {
		this.currentMessage = currentMessage;
	}

	public File getCancelTransfering() {
		return cancelTransfering;
	}

	public void setCancelTransfering(File cancelTransfering) {
		this.cancelTransfering = cancelTransfering;
	}

	/**
	 * Does nothing unless P2P is enabled; the shutdown hook then runs the stopper on JVM exit.
	 */
	protected void activate(BundleContext context, Map<String, Object> properties) {
		if (ASAF.isP2PEnabled()) {
			start();
			Runtime.getRuntime().addShutdownHook(new Thread(stopper, "Exit ASAF Network"));
		}
	}
	
	/**
	 * Recreates the executor when stop shut it down, then does the network work on its own thread
	 * so the caller does not wait.
	 */
	public void start() {
		if (scheduledExecutor.isShutdown())
			scheduledExecutor = Executors.newScheduledThreadPool(5);
		new Thread("Join ASAF Network") {
			@Override
			public void run() {
				// Listening starts first so replies to the bootstrap can be received. register
				// comes before bootstrap because getPeerInfo sends the superPeer flag and address
				// that register sets.
				startListening();
				if (Integer.getInteger("asaf.shutdown.mode", -1) != 6)
					register();
				bootstrap();
				running();
			}
		}.start();
	}

	/**
	 * Binds TCP and UDP to the same port on the wildcard address. SO_REUSEADDR must be set before
	 * bind, which is why the datagram socket is created unbound with a null address. On failure
	 * the stack trace is printed and the server fields keep their previous values.
	 */
	private void startListening() {
		try {
			InetSocketAddress socketAddress = new InetSocketAddress(peerAddress.getPort());
			ServerSocket serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			serverSocket.bind(socketAddress);
			tcpServer = new TCPServer(this, serverSocket);
			tcpServer.start();
			DatagramSocket datagramSocket = new DatagramSocket(null);
			datagramSocket.setReuseAddress(true);
			datagramSocket.bind(socketAddress);
			udpServer = new UDPServer(this, datagramSocket);
			udpServer.start();
		} catch(IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Skipped when a fixed super peer is configured by property. Any exception is swallowed,
	 * leaving superPeer false and the local address in place.
	 */
	private void register() {
		try {
			if (System.getProperty("asaf.p2p.super.id") != null)
				return;
			String externalIp = "";
			String localIp = P2PUtils.getLocalHost().getHostAddress();
			String gatewayIp = "";
			InetAddress gateway = Gateway.getIP();
			if (gateway != null)
				gatewayIp = gateway.getHostAddress();
			int upnp = 0;
			int natPmp = 0;
			GatewayDiscover gatewayDiscover = new GatewayDiscover();
			gatewayDiscover.discover();
			gatewayDevice = gatewayDiscover.getValidGateway();
			// NAT-PMP is tried only when UPnP found no gateway but a default gateway IP is known.
			// It asks for the external address and maps both protocols with lifetime
			// Integer.MAX_VALUE, blocking until the queue is processed.
			if (gatewayDevice == null && gateway != null) {
				pmpDevice = new NatPmpDevice(gateway);
				ExternalAddressRequestMessage externalAddressRequestMessage = new ExternalAddressRequestMessage(null);
				MapRequestMessage tcpMapRequestMessage = new MapRequestMessage(true, peerAddress.getPort(), peerAddress.getPort(), Integer.MAX_VALUE, null);
				MapRequestMessage udpMapRequestMessage = new MapRequestMessage(false, peerAddress.getPort(), peerAddress.getPort(), Integer.MAX_VALUE, null);
				pmpDevice.enqueueMessage(externalAddressRequestMessage);
				pmpDevice.enqueueMessage(tcpMapRequestMessage);
				pmpDevice.enqueueMessage(udpMapRequestMessage);
				pmpDevice.waitUntilQueueEmpty();
				if (externalAddressRequestMessage.getResultCode() == ResultCode.Success) {
					externalIp = externalAddressRequestMessage.getExternalAddress().getHostAddress();
					natPmp = 1;
				}
			} else if (gatewayDevice != null) {
				externalIp = gatewayDevice.getExternalIPAddress();
				localIp = gatewayDevice.getLocalAddress().getHostAddress();
				gatewayDevice.deletePortMapping(peerAddress.getPort(), "TCP");
				gatewayDevice.deletePortMapping(peerAddress.getPort(), "UDP");
				gatewayDevice.addPortMapping(peerAddress.getPort(), peerAddress.getPort(), localIp, "TCP", "ASAF P2P mapping TCP");
				gatewayDevice.addPortMapping(peerAddress.getPort(), peerAddress.getPort(), localIp, "UDP", "ASAF P2P mapping UDP");
				upnp = 1;
			}
			// Only spaces are escaped, so "Mac OS X" becomes "Mac%20OS%20X"; the other query
			// values go in unchanged.
			String username = System.getProperty("user.name").replaceAll(" ", "%20");
			String osName = System.getProperty("os.name").replaceAll(" ", "%20");
			String javaVersion = System.getProperty("java.version");
			URL url = new URL(Constants.DIRECTORY_URL+"?action=online&peer_id="+peerId+"&external_ip="+externalIp+"&gateway_ip="+gatewayIp+"&local_ip="+localIp+"&upnp="+upnp+"&nat_pmp="+natPmp+"&p2p_port="+peerAddress.getPort()+"&os_name="+osName+"&java_version="+javaVersion+"&client_version="+clientVersion+"&online_time="+Constants.URL_DF.format(new Date())+"&name="+username);
			HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				System.out.println("Welcome!");
				String update = null;
				InputStream is = null;
				try {
					is = httpConnection.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					update = br.readLine();
					br.close();
				} catch (IOException e) {
				} finally {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				// the server answers with the address it sees this peer at
				if (update != null && !update.isEmpty() && Constants.IP_PATTERN.matcher(update).matches()) {
					// Only a line that matches IP_PATTERN is used. superPeer becomes true only
					// when the reported IP equals the mapped external IP or the local IP; with no
					// mapping externalIp is "", so only a local match counts.
					peerAddress.setIpAddress(InetAddress.getByName(update));
					if (update.equals(externalIp) || update.equals(localIp))
						superPeer = true;
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Bootstrap first runs after 60 s and then 300 s after each run ends; pinging starts at 300 s
	 * with a 625 s delay. The Thread objects are only used as Runnables and are never started.
	 */
	private void running() {
		scheduledExecutor.scheduleWithFixedDelay(new Thread("Bootstrapping") {
			@Override
			public void run() {
				bootstrap();
			}
		}, 60, 300, TimeUnit.SECONDS);
		scheduledExecutor.scheduleWithFixedDelay(new Thread("Ping Peers") {
			@Override
			public void run() {
				pingPeers();
			}
		}, 300, 625, TimeUnit.SECONDS);
		running = true;
	}
	
	/**
	 * Sends "bootstrap/" plus getPeerInfo to each super peer from getRemoteSuperPeers, which
	 * refetches the list each time, through TryTask. After 30 s, verifyPeers(false) processes the
	 * unverified peers that replies may have added.
	 */
	private void bootstrap() {
		byte[] bootstrap = ("bootstrap/"+getPeerInfo()).getBytes();
		for (final Peer superPeer : getRemoteSuperPeers().values()) {
			final DatagramPacket bootstrapPacket = new DatagramPacket(bootstrap, bootstrap.length, superPeer.getPeerAddress().getIpAddress(), superPeer.getPeerAddress().getPort());
			Thread sendBootstrapWorker = new Thread("bootstrap") {
				@Override
				public void run() {
					udpServer.send(bootstrapPacket);
				}
			};
			new TryTask(scheduledExecutor, sendBootstrapWorker).start();
		}
		scheduledExecutor.schedule(new Thread("Check Unverified Peers"){
			@Override
			public void run() {
				verifyPeers(false);
			}
		}, 30, TimeUnit.SECONDS);
	}
	
	private void pingPeers() {
		// This is a snapshot of direct peers. After 30 s, the ones whose pong has replaced them in
		// peers are dropped from it, and only those that did not answer are reported.
		final Set<Peer> inactivePeers = new HashSet<Peer>(peers.values());
		for (Peer peer : inactivePeers)
			udpServer.pingCheck(peer);
		if (!inactivePeers.isEmpty()) {
			scheduledExecutor.schedule(new Thread("Check Peers"){
				@Override
				public void run() {
					// A pong that re-adds a peer stores a new object, so peers.get(...) != peer
					// marks it as answered; a peer removed meanwhile returns null and is dropped
					// from the report too.
					inactivePeers.removeIf(peer -> peers.get(peer.getPeerId()) != peer);
					if (!inactivePeers.isEmpty())
						ASAF.fireViewEvent("peersChange", inactivePeers);
				}
			}, 30, TimeUnit.SECONDS);
		}
	}

	/**
	 * A configured super id wins and returns one super peer, with the port defaulting to 7000.
	 * Otherwise the directory list is read line by line; lines without exactly three fields are
	 * skipped, and an IOException keeps whatever was read so far.
	 */
	private Map<Number160, Peer> getRemoteSuperPeers() {
		final Map<Number160, Peer> superPeers = new HashMap<Number160, Peer>();
		String superId = System.getProperty("asaf.p2p.super.id");
		String superIp = System.getProperty("asaf.p2p.super.ip");
		Integer superPort = Integer.getInteger("asaf.p2p.super.port", 7000);
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		try {
			if (superId != null) {
				Peer superPeer = new Peer(new Number160(superId), InetAddress.getByName(superIp), superPort, true, "", "");
				superPeers.put(superPeer.getPeerId(), superPeer);
				// This returns before the own id is dropped below, so a configured super peer is
				// kept even if it carries this peer's own id.
				return superPeers;
			}
			URL url = new URL(Constants.DIRECTORY_URL+"?action=supers");
			httpConnection = (HttpURLConnection)url.openConnection();
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = httpConnection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line;
				while((line = br.readLine()) != null) {
					// each line: ip,port,peerId
					String[] peerInfo = line.split(",");
					if (peerInfo.length == 3) {
						Peer superPeer = new Peer(new Number160(peerInfo[2]), InetAddress.getByName(peerInfo[0]), Integer.valueOf(peerInfo[1]), true, "", "");
						superPeers.put(superPeer.getPeerId(), superPeer);
					}
				}
				br.close();
			}
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (httpConnection != null)
				httpConnection.disconnect();
		}
		// Drops this peer's own id so it never bootstraps against itself.
		superPeers.remove(getPeerId());
		return superPeers;
	}

	/**
	 * Moves the current relayed peers into the cache and a snapshot, then clears both relayedPeers
	 * and unverifiedPeers. Each unverified peer not already direct gets a relay request to every
	 * known super peer. With fire false, peers that did not come back as relayed within 30 s are
	 * reported; with fire true, the event is fired up front and no delayed check runs.
	 */
	public void verifyPeers(boolean fire) {
		if (fire)
			ASAF.fireViewEvent("peersChange", "relayedPeers");
		cachedRelayedPeers.clear();
		cachedRelayedPeers.putAll(relayedPeers);
		final Set<Peer> dstPeers = new HashSet<Peer>(relayedPeers.values());
		relayedPeers.clear();
		Set<Peer> reqPeers = new HashSet<Peer>(unverifiedPeers.values());
		unverifiedPeers.clear();
		// Matches by id through Peer.equals, so a peer already reachable directly is not relayed.
		reqPeers.removeAll(peers.values());
		for (Peer srcPeer : reqPeers) {
			// The sender part is this.toString(), which carries id, address, super flag, os and
			// version.
			byte[] instruction = ("relay/request/"+this+"/"+srcPeer.getPeerAddressInfo()+"/"+peerId).getBytes();
			for (final Peer superPeer : superPeers.values()) {
				final DatagramPacket requestPacket = new DatagramPacket(instruction, instruction.length, superPeer.getPeerAddress().getIpAddress(), superPeer.getPeerAddress().getPort());
				Thread relayRequestWorker = new Thread("relayRequest") {
					@Override
					public void run() {
						udpServer.send(requestPacket);
					}
				};
				// TryTask receives the live relayedPeers key set and the source id, which replies
				// add to.
				new TryTask(getScheduledExecutor(), relayRequestWorker, new TaskResult(relayedPeers.keySet(), srcPeer.getPeerId())).start();
			}
		}
		if (!dstPeers.isEmpty() && !fire) {
			scheduledExecutor.schedule(new Thread("Remove Relayed Peers") {
				@Override
				public void run() {
					dstPeers.removeAll(relayedPeers.values());
					if (!dstPeers.isEmpty())
						ASAF.fireViewEvent("peersChange", dstPeers);
				}
			}, 30, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Returns without recording anything when no route exists. Otherwise the message is stored
	 * under "peerId/messageId" as sending before the datagram goes out, and TryTask watches that
	 * key in the live sendingMessages key set.
	 */
	public void sendMessage(final Number160 toPeerId, final long messageId, String messageSource) {
		final PeerAddress dstAddress = getSendAddress(toPeerId);
		if (dstAddress == null)
			return;
		String command = "message/send/"+peerId+"/"+toPeerId+"/"+messageId+"/"+messageSource;
		byte[] bytes = null;
		try {
			bytes = command.getBytes("UTF8");
		} catch (UnsupportedEncodingException ex) {
			bytes = command.getBytes();
		}
		String messageKey = peerId+"/"+messageId;
		addSendingMessage(messageKey, new TextMessage(messageKey, this, toPeerId, messageId, messageSource));
		final DatagramPacket sendMessagePacket = new DatagramPacket(bytes, bytes.length, dstAddress.getIpAddress(), dstAddress.getPort());
		Thread sendMessageWorker = new Thread("sendMessage") {
			@Override
			public void run() {
				udpServer.send(sendMessagePacket);
			}
		};
		new TryTask(getScheduledExecutor(), sendMessageWorker, new TaskResult(sendingMessages.keySet(), messageKey, false)).start();
	}

	/**
	 * Sends the file in 512-byte blocks, each prefixed with "file/send/from/to/fileKey/blockId/",
	 * then a file/end packet carrying the length and CRC32. It returns that checksum, or 0 when
	 * there is no route, on cancel, or on any exception. Only the end packet goes through TryTask;
	 * blocks are sent once each.
	 */
	public long sendFile(Number160 toPeerId, String fileKey, File file, byte[] receivingFileBlocks) throws IOException {
		final PeerAddress dstAddress = getSendAddress(toPeerId);
		if (dstAddress == null)
			return 0;
		long checksum = 0;
		BufferedInputStream bis = null;
		try {
			CRC32 crc32 = new CRC32();
			bis = new BufferedInputStream(new FileInputStream(file));
			byte[] cmd = ("file/send/"+peerId+"/"+toPeerId+"/"+fileKey+"/").getBytes();
			int blockId = 0;
			byte[] blockIdBytes = null;
			int bytesReaded = 0;
			byte[] filePacket;

			while (true) {
				int bitIndex = 0;
				blockIdBytes = (String.valueOf(blockId)+"/").getBytes();
				bytesReaded = 0;
				filePacket = new byte[512];
				bytesReaded = bis.read(filePacket);
				if (bytesReaded < 0) {
					break;
				}
				// Cancel is checked after a block is read but before it is sent.
				if (file.equals(cancelTransfering)) {
					cancelTransfering = null;
					return 0;
				}
				// The CRC covers every block, including the skipped ones, so it always matches the
				// whole file.
				crc32.update(filePacket, 0, bytesReaded);
				// skip blocks the receiver has already marked as received
				if (receivingFileBlocks != null) {
					// Block n sits in byte n/8 at bit 7-(n%8). For block 10 that is byte 1,
					// bitIndex 2, shift 5. Shift binds tighter than &, so the test reads that
					// single bit. An index past the bitmap's end throws, and the catch turns that
					// into a return of 0.
					int byteIndex = (int)Math.floor(blockId / 8.0D);
					bitIndex = blockId % 8;
					if (((receivingFileBlocks[byteIndex] >> 7 - bitIndex & 0x1) == 1)) {
						blockId++;
						continue;
					}
				}
				byte[] sendBytes = new byte[cmd.length+blockIdBytes.length+bytesReaded];
				System.arraycopy(cmd, 0, sendBytes, 0, cmd.length);
				System.arraycopy(blockIdBytes, 0, sendBytes, cmd.length, blockIdBytes.length);
				System.arraycopy(filePacket, 0, sendBytes, cmd.length+blockIdBytes.length, bytesReaded);
				udpServer.send(new DatagramPacket(sendBytes, sendBytes.length, dstAddress.getIpAddress(), dstAddress.getPort()));
				blockId++;
			}
			checksum = crc32.getValue();

			// The end packet carries file.length() and the checksum, so the receiver can check the
			// blocks it assembled.
			cmd = ("file/end/"+peerId+"/"+toPeerId+"/"+fileKey+"/"+file.length()+"/"+checksum).getBytes();
			final DatagramPacket sendFileEndPacket = new DatagramPacket(cmd, cmd.length, dstAddress.getIpAddress(), dstAddress.getPort());
			Thread sendFileEndWorker = new Thread("sendFileEnd") {
				@Override
				public void run() {
					udpServer.send(sendFileEndPacket);
				}
			};
			new TryTask(getScheduledExecutor(), sendFileEndWorker, 1L).start();
		} catch (Exception e) {
			return 0;
		} finally {
			if (bis != null)
				bis.close();
		}
		return checksum;
	}
	
	/**
	 * A direct peer is reached at its own address. A relayed or cached-relayed peer is reached
	 * through its relay, which must be in superPeers; otherwise the result is null.
	 */
	public PeerAddress getSendAddress(Number160 toPeerId) {
		Peer dstPeer = getPeers().get(toPeerId);
		if (dstPeer != null)
			return dstPeer.getPeerAddress();
		dstPeer = getRelayedPeers().get(toPeerId);
		if (dstPeer == null)
			dstPeer = getCachedRelayedPeers().get(toPeerId);
		if (dstPeer != null) {
			Peer relayPeer = superPeers.get(dstPeer.getRelayPeer());
			if (relayPeer != null)
				return relayPeer.getPeerAddress();
		}
		return null;
	}

	/**
	 * Shutdown modes 0, 3 and 6 leave the network running on deactivation; any other value,
	 * including the unset default of -1, stops it.
	 */
	protected void deactivate(BundleContext context, Map<String, Object> properties) {
		int shutdownMode = Integer.getInteger("asaf.shutdown.mode", -1);
		switch(shutdownMode) {
		case 0: case 6: case 3:
			return;
		default:
			stop();
		}
	}
	
	/**
	 * Returns at once; the stopper runs on a new thread.
	 */
	public void stop() {
		new Thread(stopper, "Exit ASAF Network").start();
	}
	
	private void stopListening() {
		if (tcpServer != null) {
			// The flag is cleared before the wake-up connection so the accept loop exits instead
			// of waiting for the next client.
			tcpServer.setListening(false);
			Socket socket = null;
			try {
				// connect once to wake the blocking accept
				socket = new Socket(P2PUtils.getLocalHost(), peerAddress.getPort());
				socket.close();
			} catch (IOException e) {
			} finally {
				tcpServer = null;
			}
		}
		if (udpServer != null) {
			udpServer.setListening(false);
			DatagramSocket socket = null;
			try {
				// send one byte to wake the blocking receive
				socket = new DatagramSocket();
				socket.setSoTimeout(2000);
				socket.send(new DatagramPacket(new byte[]{(byte)0xFF}, 1, P2PUtils.getLocalHost(), peerAddress.getPort()));
			} catch (IOException e) {
			} finally {
				if (socket != null)
					socket.close();
				udpServer = null;
			}
		}
	}

	/**
	 * With a fixed super peer there was no directory registration, so only the running flag is
	 * cleared. Otherwise the port mappings are removed and the directory is told the peer is
	 * offline; running is cleared only when setOffline returns a message.
	 */
	private void unregister() {
		if (System.getProperty("asaf.p2p.super.id") != null) {
			if (running) {
				running = false;
				System.out.println("Bye.");
			}
			return;
		}
		if (gatewayDevice != null) {
			try {
				gatewayDevice.deletePortMapping(peerAddress.getPort(), "TCP");
				gatewayDevice.deletePortMapping(peerAddress.getPort(), "UDP");
			} catch (Exception e) {
			} finally {
				gatewayDevice = null;
			}
		}
		if (pmpDevice != null) {
			pmpDevice.shutdown();
			pmpDevice = null;
		}
		if (running) {
			String msg = P2PUtils.setOffline(peerId.toString());
			if (msg != null) {
				running = false;
				System.out.println(msg);
			}
		}
	}

	/**
	 * Only direct peers get the leave datagram, and only while running; the super and direct maps
	 * are then emptied.
	 */
	private void leave() {
		if (running) {
			byte[] bytes = ("leave/" + peerId).getBytes();
			for (Peer peer : peers.values()) {
				udpServer.send(new DatagramPacket(bytes, bytes.length, peer.getPeerAddress().getIpAddress(), peer.getPeerAddress().getPort()));
			}
			superPeers.clear();
			peers.clear();
		}
	}
	
	public UDPServer getUDPServer() {
		return udpServer;
	}
	
	public void blinkMessage() {
		ASAF.getMainView().getStatusBar().blinkMessage();
	}
	
	public void stopBlinkMessage() {
		ASAF.getMainView().getStatusBar().stopBlinkMessage();
	}
	
	/**
	 * Format is "id/superPeer/os/clientVersion", for example ".../false/Linux/2.2.0".
	 */
	public String getPeerInfo() {
		return peerId.toString() + "/" + superPeer + "/" + os + "/" + clientVersion;
	}

	public String getPeerAddressInfo() {
		return peerId.toString() + "/" + peerAddress.toString();
	}
	
	/**
	 * Compares ids only, which is what lets the HashSet operations in verifyPeers and pingPeers
	 * match peers by id.
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Peer))
			return false;
		if(obj == this)
			return true;
		Peer peer = (Peer)obj;
		return peer.getPeerId().equals(getPeerId());
	}

	@Override
	public int hashCode() {
		return getPeerId().hashCode();
	}
	
	/**
	 * Unlike getPeerInfo this includes the address; verifyPeers sends it as the requester in relay
	 * requests.
	 */
	@Override
	public String toString() {
		return peerId.toString() + "/" + peerAddress.toString() + "/" + superPeer + "/" + os + "/" + clientVersion;
	}
}
