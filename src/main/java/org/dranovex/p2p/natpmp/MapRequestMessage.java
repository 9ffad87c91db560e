/*
 * Requests or removes a port mapping at the gateway and ignores the answer's body.
 */
package org.dranovex.p2p.natpmp;

import java.nio.ByteBuffer;

/**
 * Maps a TCP or UDP port; a lifetime of 0 removes the mapping.
 */
public class MapRequestMessage extends Message {

	final boolean tcp;
	final int internalPort;
	final int requestedExternalPort;
	private final int lifetime;

	public MapRequestMessage(boolean tcp, int internalPort, int requestedExternalPort, int lifetime, Object listener) {
		this.tcp = tcp;
		this.internalPort = internalPort;
		this.requestedExternalPort = requestedExternalPort;
		this.lifetime = lifetime;
	}

	@Override
	byte[] getRequest() {
		// Twelve bytes: version 0, opcode 2 for TCP or 1 for UDP, two reserved zero bytes,
		// internal port, requested external port, then the lifetime in seconds.
		return ByteBuffer.allocate(12).put((byte) 0).put((byte) (tcp ? 2 : 1)).putShort((short) 0)
				.putShort((short) internalPort).putShort((short) requestedExternalPort).putInt(lifetime).array();
	}

	@Override
	void readResult(ByteBuffer response) {
	}
}
