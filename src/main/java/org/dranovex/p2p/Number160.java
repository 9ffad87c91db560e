package org.dranovex.p2p;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Random;

/**
 * The 160-bit id of a peer, written as "0x" and 40 lowercase hex digits.
 */
public class Number160 implements Serializable {

	private static final long serialVersionUID = -6386562272459272306L;

	private final BigInteger value;

	public Number160(Random random) {
		value = new BigInteger(160, random);
	}

	/**
	 * Parses "0x" followed by hex digits.
	 */
	public Number160(String id) {
		value = new BigInteger(id.substring(2), 16);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Number160 && ((Number160) obj).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return String.format("0x%040x", value);
	}
}
