/*
 * Builds one loopback setup shared by the tests in the JVM. The static block points the plug-in at
 * a DirectoryServer on port 8080 and sends received files to a temp home, and startPeer starts
 * peers whose identity files sit in their own folders under that home. The helpers poll conditions
 * with await and send raw UDP either with query or through a Remote's own socket. They also reach
 * private members by reflection and drive Swing as a user does, by searching component trees,
 * waiting for dialogs and clicking on the event thread.
 */
package org.dranovex.p2p;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.dranovex.asaf.ASAF;

import standins.DirectoryServer;

/**
 * Peers on loopback with the directory stand-in, and ways to drive the Swing side as a user does.
 */
public class P2PTestSupport {

	/**
	 * A fixed port, so it must be free on the machine; the directory URL below and the server
	 * share it.
	 */
	static final int DIRECTORY_PORT = 8080;
	static final DirectoryServer DIRECTORY;
	static final File HOME;

	static {
		// Set before anything else, so code that reads the property sees this URL, and StartTest
		// can copy it onto a child process's command line.
		System.setProperty("asaf.p2p.directory", "http://127.0.0.1:" + DIRECTORY_PORT + "/p2p/peers.php");
		try {
			HOME = Files.createTempDirectory("p2ptest").toFile();
			DIRECTORY = DirectoryServer.start(DIRECTORY_PORT);
		} catch (Exception e) {
			// The class then fails to load, and any later use of it in the same JVM gets
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
		ASAF.setReceivedFolder(HOME.getPath());
	}

	/** A started Peer with its own stored identity, once the directory has it. */
	static Peer startPeer(String name) throws Exception {
		// One static field serves every peer, so it is reassigned on each call: the name "witness"
		// gives HOME/witness/p2p.id.
		ASAF.APP_PEER_ID_FILE = new File(HOME, name + "/p2p.id").getPath();
		final Peer peer = new Peer();
		peer.start();
		// Returns once the directory lists the peer's printed id and its UDP server exists, or
		// fails after 20 seconds.
		await(() -> DIRECTORY.peers.containsKey(peer.getPeerId().toString()) && peer.getUDPServer() != null);
		return peer;
	}

	static void await(Callable<Boolean> condition) throws Exception {
		await(condition, 20);
	}

	static void await(Callable<Boolean> condition, int seconds) throws Exception {
		// The seconds are widened to long before the multiplication, so large values do not
		// overflow int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The condition is checked before the deadline, so a condition that already holds returns
		// at once even with 0 seconds. With 20 seconds the loop polls about 200 times, and an
		// exception from the condition ends the wait.
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** Sends one datagram to the port on this machine and returns the first answer, or null. */
	static String query(byte[] data, int port) throws Exception {
		DatagramSocket socket = new DatagramSocket();
		try {
			// A timeout becomes null, which callers use to assert that no answer came within 3
			// seconds.
			socket.setSoTimeout(3000);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
			DatagramPacket answer = new DatagramPacket(new byte[8192], 8192);
			socket.receive(answer);
			// Only the received length is decoded, as UTF-8, and a longer answer is cut at 8192
			// bytes.
			return new String(answer.getData(), 0, answer.getLength(), "UTF8");
		} catch (java.net.SocketTimeoutException e) {
			return null;
		} finally {
			socket.close();
		}
	}

	static void onEdt(Runnable runnable) throws Exception {
		// Blocks until the runnable finishes; calling it from the event thread itself throws an
		// Error.
		SwingUtilities.invokeAndWait(runnable);
	}

	/** Calls a method that the program's runtime calls, as it does: past its access. */
	static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
		// Finds only methods declared on the runtime class itself, not inherited ones, and the
		// parameter types must match exactly.
		Method method = target.getClass().getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(target, args);
	}

	static Object field(Object target, String name) throws Exception {
		// A Class argument reads that class's static field with a null receiver; any other object
		// reads an instance field of its runtime class.
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target instanceof Class ? null : target);
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> condition) {
		// Depth-first in child order, so the first match wins; root itself is never tested.
		for (Component component : root.getComponents()) {
			if (type.isInstance(component) && condition.test((T) component))
				return (T) component;
			if (component instanceof Container) {
				T found = find((Container) component, type, condition);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** The showing dialog with that title, once it shows. */
	static JDialog dialog(String title) throws Exception {
		JDialog[] found = new JDialog[1];
		await(() -> {
			// If several showing dialogs share the title, the one last in getWindows order is
			// kept.
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle()))
					found[0] = (JDialog) window;
			return found[0] != null;
		});
		return found[0];
	}

	/** Answers the next confirmation (a JOptionPane) with the button of that text. */
	static void confirmLater(String answer) {
		// Runs on its own thread, so the caller can then trigger the confirmation, whose dialog
		// may not return until it is answered.
		new Thread(() -> {
			try {
				await(() -> {
					for (Window window : Window.getWindows())
						if (window.isShowing() && find((Container) window, JOptionPane.class, p -> true) != null) {
							AbstractButton button = button((Container) window, answer);
							SwingUtilities.invokeLater(button::doClick);
							return true;
						}
					return false;
				});
			} catch (Exception e) {
				// A failure, a timeout after 20 seconds included, ends only this thread, so the
				// test does not see it.
				throw new IllegalStateException(e);
			}
		}).start();
	}

	static void click(AbstractButton button) throws Exception {
		onEdt(button::doClick);
	}

	/** A double-click on the row that holds the object. */
	static void doubleClick(JTable table, Object object) throws Exception {
		onEdt(() -> {
			// Rows are matched by identity in column 0, not by equals, and every matching row gets
			// the click.
			for (int row = 0; row < table.getRowCount(); row++)
				if (table.getValueAt(row, 0) == object) {
					table.setRowSelectionInterval(row, row);
					// A click count of 2 at x=5, 2 pixels into the row: row 3 with height 16 gives
					// y=50.
					table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, table.getRowHeight() * row + 2, 2, false));
				}
		});
	}

	static boolean hasRow(JTable table, Object object) throws Exception {
		boolean[] found = new boolean[1];
		onEdt(() -> {
			for (int row = 0; row < table.getRowCount(); row++)
				found[0] |= table.getValueAt(row, 0) == object;
		});
		return found[0];
	}

	/** A peer that the test speaks for through its own socket, known to the local peer. */
	static class Remote {

		final Number160 id = new Number160(new java.util.Random());
		final DatagramSocket socket;

		Remote(Peer local) throws Exception {
			// An ephemeral loopback port; after 5 seconds with no datagram, receive throws
			// SocketTimeoutException.
			socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			socket.setSoTimeout(5000);
			// Gives the local peer a Peer record with this id and this socket's port.
			local.addPeer(new Peer(id, InetAddress.getLoopbackAddress(), socket.getLocalPort(), false, "Linux", "2.2.0"));
		}

		void send(Peer to, byte[] data) throws Exception {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), to.getPeerAddress().getPort()));
		}

		void send(Peer to, String text) throws Exception {
			send(to, text.getBytes("UTF8"));
		}

		/** The next datagram that starts with the prefix. */
		byte[] receive(String prefix) throws Exception {
			while (true) {
				DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
				socket.receive(packet);
				byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
				// ISO-8859-1 maps each byte to one char, so the prefix test works on binary data
				// too; datagrams that do not match are dropped.
				if (new String(data, "ISO-8859-1").startsWith(prefix))
					return data;
			}
		}
	}
}
