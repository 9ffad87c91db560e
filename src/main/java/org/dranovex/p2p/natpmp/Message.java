package org.dranovex.p2p.natpmp;

import java.nio.ByteBuffer;

/**
 * A NAT-PMP request and, once the gateway answered, its result.
 */
public abstract class Message {

	private ResultCode resultCode;

	abstract byte[] getRequest();

	/**
	 * Reads the answer after its version, opcode and result code; true when it answers this request.
	 */
	boolean answer(ByteBuffer response) {
		if (response.remaining() < 8 || response.get(1) != (byte) (128 + getRequest()[1]))
			return false;
		resultCode = ResultCode.of(response.getShort(2) & 0xFFFF);
		response.position(8);
		if (resultCode == ResultCode.Success)
			readResult(response);
		return true;
	}

	abstract void readResult(ByteBuffer response);

	/**
	 * The gateway's result, or null while it has not answered.
	 */
	public ResultCode getResultCode() {
		return resultCode;
	}
}
