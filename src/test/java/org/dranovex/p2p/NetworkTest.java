package org.dranovex.p2p;

import static org.dranovex.p2p.P2PTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppView;
import org.dranovex.asaf.Start;
import org.dranovex.asaf.panel.TablePanel;
import org.dranovex.p2p.views.MessagesView;
import org.dranovex.p2p.views.UserListItem;
import org.dranovex.p2p.views.UsersView;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

/**
 * The client as the start joins it (A, with its window), beside two more peers on loopback (B, the
 * first, and C), all registered with the directory stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {

	static Peer a, b, c;
	static UsersView users;
	static MessagesView messages;
	static Frame frame;

	@BeforeClass
	public static void startClients() throws Exception {
		b = startPeer("b");
		ASAF.APP_PEER_ID_FILE = new File(HOME, "a/p2p.id").getPath();
		Start.main(new String[0]);
		for (Object view : (List<?>) field(ASAF.class, "views")) {
			if (view instanceof UsersView)
				users = (UsersView) view;
			else if (view instanceof MessagesView)
				messages = (MessagesView) view;
		}
		a = (Peer) field(users, "peer");
		frame = ASAF.getMainView();
		await(() -> DIRECTORY.peers.containsKey(a.getPeerId().toString()));
		c = startPeer("c");
		await(() -> a.getPeers().containsKey(b.getPeerId()) && a.getPeers().containsKey(c.getPeerId())
				&& c.getPeers().containsKey(a.getPeerId()) && b.getPeers().containsKey(c.getPeerId()));
	}

	static JTable table(String name) throws Exception {
		return ((TablePanel) field(messages, name)).getTable();
	}

	@SuppressWarnings("rawtypes")
	static JList userList() throws Exception {
		return (JList) field(users, "userList");
	}

	@SuppressWarnings("unchecked")
	static Component cell(Peer peer) throws Exception {
		return userList().getCellRenderer().getListCellRendererComponent(userList(), new UserListItem(peer), 0, false, false);
	}

	/** A mouse press on the peer's row of the Users view. */
	static void pressOn(Peer peer, int clickCount, int button) throws Exception {
		JList<?> list = userList();
		onEdt(() -> {
			int index = ((DefaultListModel<?>) list.getModel()).indexOf(new UserListItem(new Peer(peer.getPeerId())));
			java.awt.Rectangle row = list.getCellBounds(index, index);
			int modifiers = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), modifiers, row.x + 2, row.y + 2, clickCount, button == MouseEvent.BUTTON3, button));
		});
	}

	static SimpleButtonAction usersAction(String text) {
		for (int i = 0; i < users.intern().getLocalActionOffers().getDockActionCount(); i++) {
			DockAction action = users.intern().getLocalActionOffers().getDockAction(i);
			if (action instanceof SimpleButtonAction && text.equals(((SimpleButtonAction) action).getText()))
				return (SimpleButtonAction) action;
		}
		return null;
	}

	static File file(String name, int size) throws Exception {
		File file = new File(Files.createTempDirectory("offer").toFile(), name);
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		Files.write(file.toPath(), data);
		return file;
	}

	static JDialog sendFileDialog(Peer from, Peer to, File file) throws Exception {
		from.setSelectedPeer(to.getPeerId());
		onEdt(() -> P2PDialog.getInstance().show(false, "send.Button.text", from, "sendFile"));
		JDialog dialog = dialog("Send File");
		onEdt(() -> find(dialog, JTextField.class, JTextField::isEditable).setText(file.getPath()));
		return dialog;
	}

	static TextMessage sent(Peer peer, String text) throws Exception {
		TextMessage[] found = new TextMessage[1];
		await(() -> {
			for (TextMessage message : peer.getSentMessages().values())
				if (message.getMessage().equals(text))
					found[0] = message;
			return found[0] != null;
		});
		return found[0];
	}

	/** A file request from the remote peer, accepted at A through its Inbox. */
	static String acceptFromRemote(Remote remote, String name, byte[] data) throws Exception {
		long time = System.nanoTime();
		remote.send(a, "message/send/" + remote.id + "/" + a.getPeerId() + "/" + time + "/file/request/" + name + "/" + data.length + "/note");
		String key = remote.id + "/" + time;
		await(() -> a.getReceivedMessages().containsKey(key) && hasRow(table("receivedMessageTable"), a.getReceivedMessages().get(key)));
		doubleClick(table("receivedMessageTable"), a.getReceivedMessages().get(key));
		click(button(dialog("File Request"), "Accept"));
		assertEquals("file/accept/" + a.getPeerId() + "/" + key + "/" + name, new String(remote.receive("file/accept/" + a.getPeerId() + "/" + key), "UTF8"));
		return key;
	}

	/** The blocks given, then the end with the whole file's length and checksum. */
	static void sendBlocks(Remote remote, String time, byte[] data, int... blocks) throws Exception {
		for (int block : blocks) {
			byte[] head = ("file/send/" + remote.id + "/" + a.getPeerId() + "/" + time + "/" + block + "/").getBytes();
			byte[] packet = Arrays.copyOf(head, head.length + Math.min(512, data.length - block * 512));
			System.arraycopy(data, block * 512, packet, head.length, packet.length - head.length);
			remote.send(a, packet);
		}
		CRC32 crc = new CRC32();
		crc.update(data);
		remote.send(a, "file/end/" + remote.id + "/" + a.getPeerId() + "/" + time + "/" + data.length + "/" + crc.getValue());
	}

	@Test // job 1
	public void job01_startShowsBothViewsAndListens() throws Exception {
		assertTrue(frame.isShowing());
		assertTrue(users.intern().getComponent().isShowing() && messages.intern().getComponent().isShowing());
		String[] stored = Files.readAllLines(new File(HOME, "a/p2p.id").toPath()).toArray(new String[0]);
		assertArrayEquals(new String[]{a.getPeerId().toString(), Integer.toString(a.getPeerAddress().getPort())}, stored);
		new java.net.Socket(InetAddress.getLoopbackAddress(), a.getPeerAddress().getPort()).close();
		assertEquals(a.getPeerId().toString(), query(new byte[]{0}, a.getPeerAddress().getPort()));
	}

	@Test // job 2
	public void job02_registersWithTheDirectory() throws Exception {
		java.util.Map<String, String> record = DIRECTORY.peers.get(b.getPeerId().toString());
		assertEquals("127.0.0.1", record.get("ip"));
		assertEquals("127.0.0.1", record.get("local_ip"));
		assertEquals(Integer.toString(b.getPeerAddress().getPort()), record.get("p2p_port"));
		assertEquals("0", record.get("upnp"));
		assertEquals("0", record.get("nat_pmp"));
		assertTrue(b.isSuperPeer());
		assertEquals("127.0.0.1", b.getPeerAddress().getIpAddress().getHostAddress());
	}

	@Test // job 3
	public void job03_findsPeersAndListsThem() throws Exception {
		assertTrue(a.getSuperPeers().containsKey(b.getPeerId()));
		JList<?> list = userList();
		await(() -> ((DefaultListModel<?>) list.getModel()).contains(new UserListItem(new Peer(b.getPeerId())))
				&& ((DefaultListModel<?>) list.getModel()).contains(new UserListItem(new Peer(c.getPeerId()))));
		Component cell = cell(a.getPeers().get(b.getPeerId()));
		assertEquals(Color.BLUE, cell.getForeground());
		assertNotNull(((JLabel) cell).getIcon());
	}

	@Test // job 4, job 12
	public void job04_relaysMessagesAndFilesThroughASuperPeer() throws Exception {
		a.removePeer(c.getPeerId());
		a.removeSuperPeer(c.getPeerId());
		c.removePeer(a.getPeerId());
		c.removeSuperPeer(a.getPeerId());
		a.addUnverifiedPeer(new Peer(c.getPeerId(), InetAddress.getLoopbackAddress(), c.getPeerAddress().getPort()));
		c.addUnverifiedPeer(new Peer(a.getPeerId(), InetAddress.getLoopbackAddress(), a.getPeerAddress().getPort()));
		a.verifyPeers(true);
		c.verifyPeers(true);
		await(() -> a.getRelayedPeers().containsKey(c.getPeerId()) && c.getRelayedPeers().containsKey(a.getPeerId()));
		assertEquals(b.getPeerId(), a.getRelayedPeers().get(c.getPeerId()).getRelayPeer());

		a.sendMessage(c.getPeerId(), System.currentTimeMillis(), "through B");
		assertEquals(c.getPeerId(), sent(a, "through B").getOther());

		File offered = file("relayed.bin", 40000);
		click(button(sendFileDialog(a, c, offered), "Send"));
		TextMessage request = sent(a, "No note.");
		await(() -> c.hasReceivedMessage(request.getId()));
		assertFalse(a.getPeers().containsKey(c.getPeerId()));
		onEdt(() -> P2PDialog.getInstance().show(null, false, "accept.Button.text", "reject", c.getReceivedMessages().get(request.getId()), "viewSendRequest"));
		click(button(dialog("File Request"), "Accept"));
		File received = new File(ASAF.getReceivedFolder(), "relayed.bin");
		await(() -> received.length() == offered.length() && Arrays.equals(Files.readAllBytes(received.toPath()), Files.readAllBytes(offered.toPath())));
	}

	@Test // job 5
	public void job05_silentPeerTurnsRedThenGoes() throws Exception {
		Peer silent = new Peer(new Number160(new Random()), InetAddress.getLoopbackAddress(), 1, false, "Linux", "2.2.0");
		a.addPeer(silent);
		await(() -> ((DefaultListModel<?>) userList().getModel()).contains(new UserListItem(silent)));
		invoke(a, "pingPeers", new Class<?>[0]);
		await(silent::isRemoved, 40);
		assertEquals(Color.RED, cell(silent).getForeground());
		assertFalse(a.getPeers().get(b.getPeerId()).isRemoved());
		invoke(a, "pingPeers", new Class<?>[0]);
		await(() -> !a.getPeers().containsKey(silent.getPeerId()) && !((DefaultListModel<?>) userList().getModel()).contains(new UserListItem(silent)), 40);
		assertTrue(a.getPeers().containsKey(b.getPeerId()));
	}

	@Test // job 6
	public void job06_refreshClearsAndReverifiesRelayedPeers() throws Exception {
		Peer relayed = new Peer(new Number160(new Random()), InetAddress.getLoopbackAddress(), 2, false, "Linux", "2.2.0");
		relayed.setRelayPeer(b.getPeerId());
		a.addRelayedPeer(relayed);
		await(() -> ((DefaultListModel<?>) userList().getModel()).contains(new UserListItem(relayed)));
		assertEquals(new UserListItem(relayed), ((DefaultListModel<?>) userList().getModel()).lastElement());
		assertEquals(Color.YELLOW.darker(), cell(relayed).getForeground());
		Remote behindB = new Remote(b);
		a.addUnverifiedPeer(new Peer(behindB.id, InetAddress.getLoopbackAddress(), behindB.socket.getLocalPort()));
		onEdt(() -> usersAction("Refresh").trigger(users.intern()));
		await(() -> !((DefaultListModel<?>) userList().getModel()).contains(new UserListItem(relayed)));
		assertTrue(a.getCachedRelayedPeers().containsKey(relayed.getPeerId()));
		assertFalse(a.getRelayedPeers().containsKey(relayed.getPeerId()));
		String request = new String(behindB.receive("relay/request/" + a.getPeerId()), "UTF8");
		assertTrue(request.endsWith("/" + behindB.id + "/127.0.0.1/" + behindB.socket.getLocalPort() + "/" + b.getPeerId()));
		behindB.send(b, "relay/response/" + behindB.id + "/127.0.0.1/" + behindB.socket.getLocalPort() + "/false/Linux/2.2.0/"
				+ a.getPeerAddressInfo() + "/" + b.getPeerId());
		await(() -> a.getRelayedPeers().containsKey(behindB.id));
		assertEquals(b.getPeerId(), a.getRelayedPeers().get(behindB.id).getRelayPeer());
	}

	@Test // job 8
	public void job08_sendsATextMessage() throws Exception {
		pressOn(b, 2, MouseEvent.BUTTON1);
		JDialog dialog = dialog("Send Message");
		javax.swing.AbstractButton send = button(dialog, "Send");
		assertFalse(send.isEnabled());
		onEdt(() -> find(dialog, JTextArea.class, t -> true).setText("hello B"));
		assertTrue(send.isEnabled());
		click(send);
		TextMessage message = sent(a, "hello B");
		assertEquals(b.getPeerId(), message.getOther());
		await(() -> hasRow(table("sentMessageTable"), message) && !hasRow(table("sendingMessageTable"), message));
	}

	@Test // job 9
	public void job09_receivesOpensRepliesAndDeletesAMessage() throws Exception {
		long time = System.currentTimeMillis();
		b.sendMessage(a.getPeerId(), time, "hello A");
		String key = b.getPeerId() + "/" + time;
		await(() -> a.hasReceivedMessage(key) && hasRow(table("receivedMessageTable"), a.getReceivedMessages().get(key)));
		JLabel indicator = find(ASAF.getMainView().getStatusBar(), JLabel.class, l -> true);
		assertTrue(indicator.isShowing());
		onEdt(() -> indicator.dispatchEvent(new MouseEvent(indicator, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
		JDialog view = dialog("Message");
		assertEquals("hello A", find(view, JTextArea.class, t -> true).getText());
		assertFalse(indicator.isVisible());
		click(button(view, "Reply"));
		dialog("Send Message").dispose();
		assertEquals(b.getPeerId(), a.getSelectedPeer());
		TextMessage message = a.getReceivedMessages().get(key);
		doubleClick(table("receivedMessageTable"), message);
		confirmLater("Yes");
		click(button(dialog("Message"), "Delete"));
		assertFalse(a.hasReceivedMessage(key));
		await(() -> !hasRow(table("receivedMessageTable"), message));
	}

	@Test // job 10
	public void job10_forwardsResendsAndDeletesMessages() throws Exception {
		a.sendMessage(b.getPeerId(), System.currentTimeMillis(), "to forward");
		TextMessage sent = sent(a, "to forward");
		await(() -> hasRow(table("sentMessageTable"), sent));
		doubleClick(table("sentMessageTable"), sent);
		click(button(dialog("Sent Message"), "Forward"));
		JDialog compose = dialog("Send Message");
		assertEquals("to forward", find(compose, JTextArea.class, t -> true).getText());
		compose.dispose();

		Peer silent = new Peer(new Number160(new Random()), InetAddress.getLoopbackAddress(), 1, false, "Linux", "2.2.0");
		a.addPeer(silent);
		long time = System.currentTimeMillis() - 1000;
		a.sendMessage(silent.getPeerId(), time, "stuck");
		TextMessage stuck = a.getSendingMessages().get(a.getPeerId() + "/" + time);
		await(() -> hasRow(table("sendingMessageTable"), stuck));
		doubleClick(table("sendingMessageTable"), stuck);
		click(button(dialog("Sending Message"), "Resend"));
		assertFalse(a.getSendingMessages().containsValue(stuck));
		TextMessage again = a.getSendingMessages().values().stream().filter(m -> m.getMessage().equals("stuck")).findFirst().get();
		await(() -> hasRow(table("sendingMessageTable"), again) && !hasRow(table("sendingMessageTable"), stuck));
		doubleClick(table("sendingMessageTable"), again);
		confirmLater("Yes");
		click(button(dialog("Sending Message"), "Delete"));
		assertFalse(a.getSendingMessages().containsValue(again));
		a.removePeer(silent.getPeerId());
	}

	static String errorText(JDialog dialog) {
		return find(dialog, JLabel.class, l -> Color.RED.equals(l.getForeground())).getText();
	}

	@Test // job 11
	public void job11_offersAFileOnlyWhenItCanBeSent() throws Exception {
		File offered = file("offer.txt", 1536);
		File tooLarge = new File(offered.getParentFile(), "large.bin");
		try (RandomAccessFile large = new RandomAccessFile(tooLarge, "rw")) {
			large.setLength(30000001);
		}
		JDialog dialog = sendFileDialog(a, b, new File(""));
		javax.swing.AbstractButton send = button(dialog, "Send");
		assertFalse(send.isEnabled());
		assertEquals(" ", errorText(dialog));
		JTextField field = find(dialog, JTextField.class, JTextField::isEditable);
		onEdt(() -> field.setText("/no/such/file"));
		assertFalse(send.isEnabled());
		assertEquals("The file /no/such/file does not exist.", errorText(dialog));
		onEdt(() -> field.setText(tooLarge.getPath()));
		assertFalse(send.isEnabled());
		assertEquals("The file " + tooLarge.getPath() + " is larger than 30,000,000 bytes.", errorText(dialog));
		onEdt(() -> field.setText(offered.getPath()));
		assertTrue(send.isEnabled());
		onEdt(() -> find(dialog, JTextArea.class, t -> true).setText("offer note"));
		click(send);
		TextMessage request = sent(a, "offer note");
		assertEquals(offered, a.getPendingFile(request.getId()));
		TextMessage received = b.getReceivedMessages().get(request.getId());
		assertEquals("offer.txt", received.getFileName());
		assertEquals(1536, received.getFileSize());
	}

	static FileMessage row(JTable table, java.util.function.Predicate<FileMessage> condition) throws Exception {
		FileMessage[] found = new FileMessage[1];
		await(() -> {
			onEdt(() -> {
				for (int row = 0; row < table.getRowCount(); row++)
					if (table.getValueAt(row, 0) instanceof FileMessage && condition.test((FileMessage) table.getValueAt(row, 0)))
						found[0] = (FileMessage) table.getValueAt(row, 0);
			});
			return found[0] != null;
		});
		return found[0];
	}

	@Test // job 12
	public void job12_acceptedFileArrivesAndMissingBlocksAreAskedAgain() throws Exception {
		Remote remote = new Remote(a);
		new File(ASAF.getReceivedFolder(), "taken.txt").createNewFile();
		byte[] data = new byte[3000];
		new Random(3).nextBytes(data);
		String key = acceptFromRemote(remote, "taken.txt", data);
		File target = new File(ASAF.getReceivedFolder(), "taken_1.txt");
		assertTrue(target.exists());
		sendBlocks(remote, key.split("/")[1], data, 0, 1, 3, 4, 5);
		byte[] miss = remote.receive("file/miss/");
		String[] fields = new String(miss, "ISO-8859-1").split("/");
		assertEquals(a.getPeerId() + "/" + key + "/", fields[2] + "/" + fields[3] + "/" + fields[4] + "/");
		assertEquals("3000", fields[6]);
		assertEquals((byte) 0xDC, miss[miss.length - 1]);
		sendBlocks(remote, fields[5], data, 2);
		remote.receive("file/received/" + remote.id + "/" + a.getPeerId() + "/" + fields[5]);
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
		row(table("receivedFileTable"), m -> m.getFile().equals(target));
		assertEquals(0, a.sendFile(remote.id, "1", new File(target.getParentFile(), "gone.txt"), null));
	}

	@Test // job 13
	public void job13_rejectedOfferIsDroppedAndShownAsRejected() throws Exception {
		File offered = file("rejected.bin", 1000);
		JDialog dialog = sendFileDialog(c, a, offered);
		onEdt(() -> find(dialog, JTextArea.class, t -> true).setText("reject me"));
		click(button(dialog, "Send"));
		TextMessage request = sent(c, "reject me");
		await(() -> hasRow(table("receivedMessageTable"), a.getReceivedMessages().get(request.getId())));
		doubleClick(table("receivedMessageTable"), a.getReceivedMessages().get(request.getId()));
		click(button(dialog("File Request"), "Reject"));
		await(() -> c.getPendingFile(request.getId()) == null);
		await(() -> "reject".equals(request.getStatus()));
		await(() -> hasRow(table("sentMessageTable"), request));
		doubleClick(table("sentMessageTable"), request);
		JDialog view = dialog("Sent File Request");
		assertEquals("This request was rejected.", errorText(view));
		assertFalse(button(view, "Forward").isEnabled());
	}

	@Test // job 14
	public void job14_forwardsResendsAndDeletesAFileRequest() throws Exception {
		File offered = file("forward.bin", 2048);
		JDialog dialog = sendFileDialog(a, b, offered);
		onEdt(() -> find(dialog, JTextArea.class, t -> true).setText("forward me"));
		click(button(dialog, "Send"));
		TextMessage request = sent(a, "forward me");
		await(() -> hasRow(table("sentMessageTable"), request));
		doubleClick(table("sentMessageTable"), request);
		click(button(dialog("Sent File Request"), "Forward"));
		JDialog compose = dialog("Send File");
		assertEquals(offered.getAbsolutePath(), find(compose, JTextField.class, JTextField::isEditable).getText());
		assertNotNull(find(compose, JTextField.class, f -> f.getText().equals(String.format("%,.2f", 2.0))));
		assertEquals("forward me", find(compose, JTextArea.class, t -> true).getText());
		compose.dispose();

		Peer silent = new Peer(new Number160(new Random()), InetAddress.getLoopbackAddress(), 1, false, "Linux", "2.2.0");
		a.addPeer(silent);
		JDialog offer = sendFileDialog(a, silent, offered);
		onEdt(() -> find(offer, JTextArea.class, t -> true).setText("stuck file"));
		click(button(offer, "Send"));
		TextMessage stuck = a.getSendingMessages().values().stream().filter(m -> m.getMessage().equals("stuck file")).findFirst().get();
		await(() -> hasRow(table("sendingMessageTable"), stuck));
		Thread.sleep(5);
		doubleClick(table("sendingMessageTable"), stuck);
		click(button(dialog("Sending File Request"), "Resend"));
		assertNull(a.getPendingFile(stuck.getId()));
		TextMessage again = a.getSendingMessages().values().stream().filter(m -> m.getMessage().equals("stuck file")).findFirst().get();
		assertNotEquals(stuck.getId(), again.getId());
		assertEquals(offered, a.getPendingFile(again.getId()));
		await(() -> hasRow(table("sendingMessageTable"), again));
		doubleClick(table("sendingMessageTable"), again);
		confirmLater("Yes");
		click(button(dialog("Sending File Request"), "Delete"));
		assertFalse(a.getSendingMessages().containsValue(again));
		a.removePeer(silent.getPeerId());
	}

	@Test // job 15
	public void job15_cancelledTransferIsDroppedOnBothSides() throws Exception {
		Remote remote = new Remote(a);
		String key = acceptFromRemote(remote, "cancelled.bin", new byte[4000]);
		FileMessage transfer = row(table("transferringFileTable"), m -> m.getId().equals(key));
		confirmLater("Yes");
		doubleClick(table("transferringFileTable"), transfer);
		assertEquals("file/cancel/receiving/" + key + "/" + remote.id, new String(remote.receive("file/cancel"), "UTF8"));
		String notice; // the accept's notice may come later, and again while unanswered
		do notice = new String(remote.receive("message/send"), "UTF8"); while (!notice.contains("/file/cancel/"));
		assertTrue(notice.endsWith("/file/cancel/receiving/" + key + "/" + remote.id
				+ "/Peer " + a.getPeerId() + " cancelled receiving the file cancelled.bin."));
		assertNull(a.getReceivingFile(key));
		await(() -> !hasRow(table("transferringFileTable"), transfer));

		String dropped = acceptFromRemote(remote, "dropped.bin", new byte[4000]);
		remote.send(a, "file/cancel/sending/" + dropped + "/" + a.getPeerId());
		await(() -> a.getReceivingFile(dropped) == null);

		// the cancelled file's name offered again once the part is gone: its blocks leave the listener going
		assertTrue(new File(ASAF.getReceivedFolder(), "cancelled.bin").delete());
		String again = acceptFromRemote(remote, "cancelled.bin", new byte[4000]);
		sendBlocks(remote, again.split("/")[1], new byte[4000], 0);
		assertEquals(a.getPeerId().toString(), query(new byte[]{0}, a.getPeerAddress().getPort()));

		// one file sent twice, one transfer cancelled: a miss for the other leaves the listener going
		File twice = file("twice.bin", 1000);
		String[] keys = new String[2];
		for (int i = 0; i < 2; i++) {
			keys[i] = a.getPeerId() + "/" + System.nanoTime();
			a.addPendingFile(keys[i], twice);
			remote.send(a, "file/accept/" + remote.id + "/" + keys[i] + "/twice.bin");
			remote.receive("file/end/" + a.getPeerId() + "/" + remote.id + "/" + keys[i].split("/")[1]);
		}
		confirmLater("Yes");
		doubleClick(table("transferringFileTable"), row(table("transferringFileTable"), m -> m.getId().equals(keys[0])));
		remote.receive("file/cancel/sending/" + keys[0]);
		remote.send(a, "file/miss/" + remote.id + "/" + keys[1] + "/" + System.nanoTime() + "/1000/\u0000");
		assertEquals(a.getPeerId().toString(), query(new byte[]{0}, a.getPeerAddress().getPort()));
	}

	@Test // job 16
	public void job16_opensAReceivedFile() throws Exception {
		String xdg = System.getenv("XDG_DATA_HOME");
		new File(xdg, "applications").mkdirs();
		Files.write(new File(xdg, "applications/p2ptest-open.desktop").toPath(),
				"[Desktop Entry]\nType=Application\nName=Open\nExec=touch %f.opened\nMimeType=text/plain;\n".getBytes());
		new File(System.getenv("XDG_CONFIG_HOME")).mkdirs();
		Files.write(new File(System.getenv("XDG_CONFIG_HOME"), "mimeapps.list").toPath(), "[Default Applications]\ntext/plain=p2ptest-open.desktop\n".getBytes());
		Remote remote = new Remote(a);
		byte[] data = "opened with the desktop".getBytes();
		String key = acceptFromRemote(remote, "open.txt", data);
		sendBlocks(remote, key.split("/")[1], data, 0);
		File target = new File(ASAF.getReceivedFolder(), "open.txt");
		doubleClick(table("receivedFileTable"), row(table("receivedFileTable"), m -> m.getFile().equals(target)));
		await(() -> new File(target.getPath() + ".opened").exists());
	}

	@Test // job 17
	public void job17_peerPopupOffersTheSendActions() throws Exception {
		pressOn(b, 1, MouseEvent.BUTTON3);
		assertEquals(b.getPeerId(), a.getSelectedPeer());
		JPopupMenu popup = find(frame, JPopupMenu.class, JPopupMenu::isShowing);
		assertEquals("Send Message", ((JMenuItem) popup.getComponent(0)).getText());
		assertEquals("Send File", ((JMenuItem) popup.getComponent(1)).getText());
		click((JMenuItem) popup.getComponent(1));
		assertEquals(b.getPeerId(), ((org.dranovex.asaf.panel.ComboItem) find(dialog("Send File"), javax.swing.JComboBox.class, x -> true).getSelectedItem()).getObject());
	}

	@Test // job 18
	public void job18_profileShowsThePeer() throws Exception {
		click(frame instanceof javax.swing.JFrame ? ((javax.swing.JFrame) frame).getJMenuBar().getMenu(0).getItem(0) : null);
		JDialog profile = dialog("Profile");
		assertNotNull(find(profile, JTextField.class, f -> f.getText().equals(a.getPeerId().toString())));
		assertNotNull(find(profile, JTextField.class, f -> f.getText().equals(Integer.toString(a.getPeerAddress().getPort()))));
		assertNotNull(find(profile, JTextField.class, f -> f.getText().equals("2.2.0")));
	}

	@Test // job 19
	public void job19_receivedFolderIsCheckedAndUsed() throws Exception {
		String before = ASAF.getReceivedFolder();
		File folder = Files.createTempDirectory("received").toFile();
		click(((javax.swing.JFrame) frame).getJMenuBar().getMenu(0).getItem(1));
		JDialog dialog = dialog("Received Folder");
		JTextField field = find(dialog, JTextField.class, JTextField::isEditable);
		assertEquals(before, field.getText());
		onEdt(() -> field.setText("/no/such/folder"));
		assertEquals("The folder /no/such/folder does not exist.", errorText(dialog));
		assertFalse(button(dialog, "OK").isEnabled());
		onEdt(() -> field.setText(folder.getPath()));
		click(button(dialog, "OK"));
		assertEquals(folder.getPath(), ASAF.getReceivedFolder());
		Remote remote = new Remote(a);
		acceptFromRemote(remote, "into.txt", new byte[10]);
		assertTrue(new File(folder, "into.txt").exists());
		ASAF.setReceivedFolder(before);
	}

	@Test // job 20
	public void job20_answersSingleByteQueries() throws Exception {
		int port = a.getPeerAddress().getPort();
		assertEquals(a.getPeerId().toString(), query(new byte[]{0}, port));
		assertTrue(query(new byte[]{1}, port).matches("peer/0x[0-9a-f]{40}/127\\.0\\.0\\.1/\\d+/(true|false)/.*"));
		assertEquals("pong/" + a.getPeerId() + "/true/" + System.getProperty("os.name") + "/2.2.0", query(new byte[]{2}, port));
		assertTrue(query(new byte[]{99}, port).matches("address/127\\.0\\.0\\.1/\\d+"));
	}

	@Test // job 7
	public void zz_job07_turnsP2POffAndOn() throws Exception {
		String id = a.getPeerId().toString();
		confirmLater("OK");
		JList list = userList();
		onEdt(() -> { // the list is checked at the click: a pong already on its way may still list its peer
			usersAction("Turn P2P Off").trigger(users.intern());
			assertEquals(0, list.getModel().getSize());
		});
		assertFalse(ASAF.isP2PEnabled());
		await(() -> a.getUDPServer() == null && !DIRECTORY.peers.containsKey(id) && !b.getPeers().containsKey(a.getPeerId()));
		assertTrue(a.getScheduledExecutor().isShutdown());
		confirmLater("OK");
		onEdt(() -> usersAction("Turn P2P On").trigger(users.intern()));
		assertTrue(ASAF.isP2PEnabled());
		await(() -> a.getUDPServer() != null && DIRECTORY.peers.containsKey(id) && b.getPeers().containsKey(a.getPeerId()));
	}

	@org.junit.After
	public void closeDialogs() throws Exception {
		onEdt(() -> {
			for (java.awt.Window window : java.awt.Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					window.dispose();
		});
	}
}
