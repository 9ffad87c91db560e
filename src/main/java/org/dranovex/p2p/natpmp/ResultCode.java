package org.dranovex.p2p.natpmp;

/**
 * The result codes of NAT-PMP (RFC 6886), in the order of their numbers.
 */
public enum ResultCode {
	Success, UnsupportedVersion, NotAuthorized, NetworkFailure, OutOfResources, UnsupportedOpcode;

	static ResultCode of(int code) {
		return code < values().length ? values()[code] : null;
	}
}
