package org.dranovex.p2p.natpmp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Talks NAT-PMP (RFC 6886) to the gateway on UDP port 5351. Each request is sent until it is
 * answered, waiting 250 ms and then twice as long each time, at most TRIES times.
 */
public class NatPmpDevice {

	static final int PORT = 5351;
	static final int TRIES = 4;

	private final InetAddress gateway;
	private final Queue<Message> queue = new LinkedList<Message>();
	private final List<MapRequestMessage> mappings = new ArrayList<MapRequestMessage>();

	public NatPmpDevice(InetAddress gateway) {
		this.gateway = gateway;
	}

	public synchronized void enqueueMessage(Message message) {
		queue.add(message);
	}

	/**
	 * Sends the queued requests in turn and returns when each has its answer or has failed.
	 */
	public synchronized void waitUntilQueueEmpty() {
		DatagramSocket socket;
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			queue.clear();
			return;
		}
		try {
			for (Message message; (message = queue.poll()) != null;) {
				send(socket, message);
				if (message instanceof MapRequestMessage && message.getResultCode() == ResultCode.Success)
					mappings.add((MapRequestMessage) message);
			}
		} finally {
			socket.close();
		}
	}

	private void send(DatagramSocket socket, Message message) {
		byte[] request = message.getRequest();
		byte[] buffer = new byte[16];
		int timeout = 250;
		for (int i = 0; i < TRIES; i++, timeout *= 2) {
			try {
				socket.send(new DatagramPacket(request, request.length, gateway, PORT));
				long end = System.currentTimeMillis() + timeout;
				for (long left; (left = end - System.currentTimeMillis()) > 0;) {
					socket.setSoTimeout((int) left);
					DatagramPacket response = new DatagramPacket(buffer, buffer.length);
					socket.receive(response);
					if (gateway.equals(response.getAddress()) && message.answer(ByteBuffer.wrap(buffer, 0, response.getLength())))
						return;
				}
			} catch (SocketTimeoutException e) {
			} catch (IOException e) {
				return;
			}
		}
	}

	/**
	 * Removes the mappings this device made.
	 */
	public synchronized void shutdown() {
		for (MapRequestMessage mapping : mappings)
			enqueueMessage(new MapRequestMessage(mapping.tcp, mapping.internalPort, 0, 0, null));
		mappings.clear();
		waitUntilQueueEmpty();
	}
}
