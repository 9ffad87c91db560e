/*
 * Asks the gateway for its public IPv4 address with request bytes version 0, opcode 0; a
 * successful answer's four address bytes become externalAddress, which otherwise stays null.
 */
package org.dranovex.p2p.natpmp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class ExternalAddressRequestMessage extends Message {

	private InetAddress externalAddress;

	public ExternalAddressRequestMessage(Object listener) {
	}

	@Override
	byte[] getRequest() {
		return new byte[]{0, 0};
	}

	@Override
	void readResult(ByteBuffer response) {
		byte[] address = new byte[4];
		response.get(address);
		try {
			externalAddress = InetAddress.getByAddress(address);
		} catch (UnknownHostException e) {
		}
	}

	public InetAddress getExternalAddress() {
		return externalAddress;
	}
}
