/*
 * Starts the real client in its own JVM with a fresh user.home, so its identity file lives in a
 * temp folder. A witness peer and the directory then confirm that it registers, listens on its
 * stored port, drops out when the process ends and keeps the same id and port on the next start.
 */
package org.dranovex.p2p;

import static org.dranovex.p2p.P2PTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The client started as a user starts it, in a process of its own.
 */
public class StartTest {

	static Process start(File home) throws Exception {
		// Under Surefire the test classpath is in this property; otherwise the JVM's own classpath
		// is used.
		String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// Copies the directory URL that P2PTestSupport set, and inherits IO so that the client's
		// output appears in the test log.
		return new ProcessBuilder("java", "-Duser.home=" + home, "-Dasaf.p2p.directory=" + System.getProperty("asaf.p2p.directory"),
				"-cp", classpath, "org.dranovex.asaf.Start").inheritIO().start();
	}

	static String[] stored(File home) throws Exception {
		File file = new File(home, ".asaf/p2p.id");
		// The first line holds the id and the second the port.
		return file.exists() ? Files.readAllLines(file.toPath()).toArray(new String[0]) : new String[]{"", ""};
	}

	@Test // job 1, job 20 (byte 4), job 21
	public void storesItsIdentityListensLeavesAndReusesItOnTheNextStart() throws Exception {
		Peer witness = startPeer("witness");
		File home = Files.createTempDirectory("client").toFile();
		Process client = start(home);
		// Gives 40 seconds, since a new JVM must start and register.
		await(() -> DIRECTORY.peers.containsKey(stored(home)[0]) && witness.getPeers().containsKey(new Number160(stored(home)[0])), 40);
		String id = stored(home)[0];
		int port = Integer.parseInt(stored(home)[1]);
		// The TCP connect shows that something listens on the stored port, and a one-byte datagram
		// of 0 there returns the id.
		new Socket(InetAddress.getLoopbackAddress(), port).close();
		assertEquals(id, query(new byte[]{0}, port));

		client.destroy();
		client.waitFor();
		assertFalse(DIRECTORY.peers.containsKey(id));
		await(() -> !witness.getPeers().containsKey(new Number160(id)));
		try {
			new Socket(InetAddress.getLoopbackAddress(), port).close();
			fail("still listening");
		} catch (ConnectException expected) {
		}

		Process again = start(home);
		await(() -> DIRECTORY.peers.containsKey(id) && witness.getPeers().containsKey(new Number160(id)), 40);
		assertArrayEquals(new String[]{id, Integer.toString(port)}, stored(home));
		// A datagram of byte 4 gets no answer within query's 3 seconds, and the process then exits
		// with status 4.
		assertNull(query(new byte[]{4}, port));
		assertEquals(4, again.waitFor());
		assertFalse(DIRECTORY.peers.containsKey(id));
		await(() -> !witness.getPeers().containsKey(new Number160(id)));
		witness.stop();
	}
}
