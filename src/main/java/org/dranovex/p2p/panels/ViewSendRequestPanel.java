/*
 * Shows a file-transfer request in a dialog panel and acts on it according to a type string. A
 * received request can be accepted or rejected, an unsent request can be resent, and a sent one
 * can be forwarded or deleted. The constructor fills read-only fields and wires the dialog's
 * option button. validateInput blocks the dialog once the message has a status, and saveObjects
 * carries out the main action. Accept and reject each notify the other peer twice: by a raw UDP
 * packet retried through TryTask, and by a readable text message through the peer.
 */
package org.dranovex.p2p.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.TextPanel;
import org.dranovex.p2p.FileMessage;
import org.dranovex.p2p.P2PDialog;
import org.dranovex.p2p.Peer;
import org.dranovex.p2p.PeerAddress;
import org.dranovex.p2p.TextMessage;
import org.dranovex.p2p.tasks.TryTask;

public class ViewSendRequestPanel extends Panel {

	private static final long serialVersionUID = -905702082228126634L;

	private Peer peer;
	private TextMessage message;
	/**
	 * Handled values are viewSendRequest, viewSentRequest and viewSendingRequest. Any other value
	 * only shows the fields, and its option button asks to delete without removing anything.
	 */
	private String type;
	private JTextArea msgPane;

	public ViewSendRequestPanel(PanelContainer parentContainer, Object mainObject, String type) {
		super(parentContainer, mainObject);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		message = (TextMessage) mainObject;
		peer = message.getOwner();
		this.type = type;

		// A received request labels the other peer as the sender. Every other type labels it as
		// the recipient.
		add(new TextPanel(parentContainer, mainObject, (type.equals("viewSendRequest") ? "from" : "to"), false, message
				.getOther().toString(), 300, 27, false));

		add(new TextPanel(parentContainer, mainObject, "time", false, message.getTime(), 300, 27, false));

		add(new TextPanel(parentContainer, mainObject, "fileName", false, message.getFileName(), 120, 250, 27, false));

		// Bytes are shown as kilobytes with digit grouping and two decimals, so 2560 becomes 2.50.
		add(new TextPanel(parentContainer, mainObject, "fileSize", false,
				String.format("%,.2f", message.getFileSize() / 1024.0), 120, 250, 27, false));

		add(createMessagePane());

		// Runs once here so that a message which already has a status shows its notice and blocks
		// the dialog at once.
		validateInput();

		JButton button = getDialog().getOptionButton();

		if (button != null) {
			// The option button is usable only while the request is still unanswered, meaning its
			// status is empty.
			button.setEnabled(message.getStatus().isEmpty());

			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					if (type.equals("viewSendRequest")) {
						// Reject marks the request and drops the received entry first. It then
						// notifies the sender by UDP, retried by TryTask, and by a readable text
						// message.
						message.setStatus("reject");
						peer.removeReceivedMessage(message.getId());

						PeerAddress peerAddress = peer.getSendAddress(message.getOther());

						if (peerAddress != null) {
							String messageStr = "file/reject/" + peer.getPeerId() + "/" + message.getId() + "/" + message.getFileName();
							byte[] data = messageStr.getBytes();

							final DatagramPacket sendPacket = new DatagramPacket(data, data.length,
									peerAddress.getIpAddress(), peerAddress.getPort());

							Thread sendThread = new Thread("rejectFile") {
								@Override
								public void run() {
									peer.getUDPServer().send(sendPacket);
								}
							};

							new TryTask(peer.getScheduledExecutor(), sendThread).start();
						}

						String messageStr = "file/reject/" + peer.getPeerId() + "/" + message.getId() + "/"
								+ ResourceMap.getString("rejectSendRequest.text", message.getFileName());
						long time = System.currentTimeMillis();
						peer.sendMessage(message.getOther(), time, messageStr);

						getDialog().close();
					} else if (JOptionPane.showConfirmDialog(null, ResourceMap.getString("confirmDeleteSendRequest.text"),
							ResourceMap.getString("confirmDelete.Dialog.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						if (type.equals("viewSentRequest")) {
							peer.removeSentMessage(message.getId());
						} else if (type.equals("viewSendingRequest")) {
							peer.removeSendingMessage(message.getId());
						}
						getDialog().close();
					}
				}
			});
		}
	}

	@Override
	public void validateInput() {
		// An empty status means the request is unanswered. Otherwise the status name selects the
		// text shown, so accept looks up accept.text.
		if (message.getStatus().isEmpty()) {
			getPanelContainer().clearMessage();
			getPanelContainer().getParentDialog().setHasValidationError(false);
		} else {
			getPanelContainer().setErrorMessage(
					ResourceMap.getString("requestProcessed.text",
							ResourceMap.getString(message.getStatus() + ".text")));
			getPanelContainer().getParentDialog().setHasValidationError(true);
		}
	}

	@Override
	public void saveObjects() {
		if (type.equals("viewSendRequest")) {
			// The status is set and the entry removed before the address check. With no known
			// address, the request is still marked accepted, but nothing is registered or sent.
			message.setStatus("accept");
			peer.removeReceivedMessage(message.getId());

			PeerAddress peerAddress = peer.getSendAddress(message.getOther());

			if (peerAddress == null)
				return;

			// The block map and the target file are registered under the request id before the
			// accept packet goes out.
			peer.addReceivingFileBlocks(message.getId(), createFileBlocks(message.getFileSize()));
			FileMessage fileMessage = new FileMessage(message.getId(), message.getOther(), System.currentTimeMillis(),
					createFile(message.getFileName()), "receiving");
			peer.addReceivingFile(message.getId(), fileMessage);

			String messageStr = "file/accept/" + peer.getPeerId() + "/" + message.getId() + "/" + message.getFileName();
			byte[] data = messageStr.getBytes();

			final DatagramPacket sendPacket = new DatagramPacket(data, data.length, peerAddress.getIpAddress(),
					peerAddress.getPort());

			Thread sendThread = new Thread("acceptFile") {
				@Override
				public void run() {
					peer.getUDPServer().send(sendPacket);
				}
			};

			new TryTask(peer.getScheduledExecutor(), sendThread).start();

			messageStr = "file/accept/" + peer.getPeerId() + "/" + message.getId() + "/"
					+ ResourceMap.getString("acceptSendRequest.text", message.getFileName());
			long time = System.currentTimeMillis();
			peer.sendMessage(message.getOther(), time, messageStr);
		} else if (type.equals("viewSendingRequest")) {
			// Resend drops the old entry and its pending file, both keyed by the old id. It
			// re-registers the file under the peer id and the new send time, which is the same
			// time passed to sendMessage.
			peer.removeSendingMessage(message.getId());

			File file = peer.removePendingFile(message.getId());

			long time = System.currentTimeMillis();
			String messageStr = "file/request/" + message.getFileName() + "/" + message.getFileSize() + "/"
					+ message.getMessage();
			peer.addPendingFile(peer.getPeerId() + "/" + time, file);
			peer.sendMessage(message.getOther(), time, messageStr);
		} else if (type.equals("viewSentRequest")) {
			// Forward hands the message to the peer and opens a fresh send dialog after this one
			// closes.
			peer.setCurrentMessage(message);
			getDialog().close();

			P2PDialog.createDialog().show(false, "send.Button.text", peer, "sendFile");
		}
	}

	private byte[] createFileBlocks(long fileSize) {
		// Allocates one bit per 512-byte block, rounded up to whole bytes. For example, 5000 bytes
		// gives 10 blocks, which fit in 2 bytes.
		return new byte[(int) Math.ceil((Math.ceil(fileSize / 512.0) / 8.0))];
	}

	private File createFile(String path) {
		// Only the last part of the path is kept, so folders in the sent name are dropped.
		path = new File(path).getName();
		File file = new File(ASAF.getReceivedFolder() + File.separator + path);

		int lastIndex = path.lastIndexOf('.');

		String pathName = path;
		String ext = "";

		// A dot at index 0 is not treated as an extension, so .profile keeps its whole name.
		if (lastIndex > 0) {
			ext = path.substring(lastIndex);
			pathName = path.substring(0, lastIndex);
		}

		// Appends _1, _2 and so on before the extension until a free name is found. For example,
		// report.pdf is followed by report_1.pdf.
		for (int i = 1; file.exists(); i++)
			file = new File(ASAF.getReceivedFolder() + File.separator + pathName + "_" + i + ext);

		try {
			// Creating the empty file reserves the chosen name.
			file.createNewFile();
		} catch (IOException e) {
		}

		return file;
	}

	private JTextArea createMessagePane() {
		msgPane = new JTextArea(5, 30);
		msgPane.setEditable(false);
		msgPane.setBorder(BorderFactory.createTitledBorder(ResourceMap.getString("note.title")));
		msgPane.setLineWrap(true);
		msgPane.setText(message.getMessage());

		return msgPane;
	}

}
