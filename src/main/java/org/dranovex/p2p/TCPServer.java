package org.dranovex.p2p;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Listens on the P2P port's TCP side until setListening(false) and one more connection.
 */
public class TCPServer extends Thread {

	private final ServerSocket server;
	private volatile boolean isListening = true;

	public TCPServer(Peer peer, ServerSocket server) {
		super("ASAF P2P TCP Server");
		this.server = server;
	}

	public void setListening(boolean isListening) {
		this.isListening = isListening;
	}

	@Override
	public void run() {
		try {
			while (isListening)
				server.accept().close();
		} catch (IOException e) {
		} finally {
			try {
				server.close();
			} catch (IOException e) {
			}
		}
	}
}
