package org.dranovex.p2p;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.CRC32;

import org.dranovex.asaf.ASAF;

public class P2PUtils {

	/**
	 * The stored peer info: {id, port}, one line each.
	 */
	public static String[] readPeerInfo() throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(ASAF.APP_PEER_ID_FILE));
		try {
			return new String[]{br.readLine(), br.readLine()};
		} finally {
			br.close();
		}
	}

	public static void updatePeerInfo(String[] peerInfo) throws IOException {
		File file = new File(ASAF.APP_PEER_ID_FILE);
		file.getAbsoluteFile().getParentFile().mkdirs();
		PrintWriter pw = new PrintWriter(new FileWriter(file));
		try {
			for (String info : peerInfo)
				pw.println(info);
		} finally {
			pw.close();
		}
	}

	/**
	 * The first port from the given one up that TCP and UDP can both bind.
	 */
	public static int checkP2PPort(int port) {
		for (;; port++) {
			try {
				new ServerSocket(port).close();
				new DatagramSocket(port).close();
				return port;
			} catch (IOException e) {
			}
		}
	}

	public static InetAddress getLocalHost() throws UnknownHostException {
		return InetAddress.getLocalHost();
	}

	public static long checksum(File file) throws IOException {
		CRC32 crc32 = new CRC32();
		InputStream is = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = is.read(buffer)) > 0;)
				crc32.update(buffer, 0, n);
		} finally {
			is.close();
		}
		return crc32.getValue();
	}

	/**
	 * Tells the directory that the peer goes offline: the first line of its answer, or null when
	 * it did not answer with HTTP 200.
	 */
	public static String setOffline(String peerId) {
		try {
			HttpURLConnection httpConnection = (HttpURLConnection) new URL(Constants.DIRECTORY_URL + "?action=offline&peer_id=" + peerId).openConnection();
			try {
				if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
				return br.readLine();
			} finally {
				httpConnection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
