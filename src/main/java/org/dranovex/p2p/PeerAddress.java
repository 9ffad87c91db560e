package org.dranovex.p2p;

import java.io.Serializable;
import java.net.InetAddress;

public class PeerAddress implements Serializable {

	private static final long serialVersionUID = 2203421568374590413L;

	private InetAddress ipAddress;
	private int port;

	public PeerAddress(InetAddress ipAddress, int port) {
		this.ipAddress = ipAddress;
		this.port = port;
	}

	public InetAddress getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * "ip/port": the datagram formats read the two as separate fields.
	 */
	@Override
	public String toString() {
		// getHostAddress gives the numeric address text rather than a host name.
		return ipAddress.getHostAddress() + "/" + port;
	}
}
