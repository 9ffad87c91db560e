package org.dranovex.p2p.natpmp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;

public class Gateway {

	/**
	 * The default gateway from the routing table (/proc/net/route), or null when there is no
	 * default route.
	 */
	public static InetAddress getIP() {
		try {
			BufferedReader br = new BufferedReader(new FileReader("/proc/net/route"));
			try {
				String line = br.readLine();
				while ((line = br.readLine()) != null) {
					// Iface Destination Gateway Flags ...: hex words in host (little-endian) order
					String[] fields = line.trim().split("\\s+");
					if (fields.length > 3 && fields[1].equals("00000000") && (Integer.parseInt(fields[3], 16) & 0x2) != 0) {
						int gateway = (int) Long.parseLong(fields[2], 16);
						return InetAddress.getByAddress(new byte[]{(byte) gateway, (byte) (gateway >> 8), (byte) (gateway >> 16), (byte) (gateway >> 24)});
					}
				}
			} finally {
				br.close();
			}
		} catch (IOException e) {
		}
		return null;
	}
}
