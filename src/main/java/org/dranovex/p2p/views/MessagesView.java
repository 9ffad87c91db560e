/*
 * Builds the messages view as tabs of tables for received messages and files, sent messages, and
 * transfers in progress, and keeps those tables in step with peer events. processEvent reads the
 * event name from the old value and the message from the new value, then inserts a row at the top
 * or removes one. Double-clicks open dialogs whose last argument is a type string, such as
 * viewSendRequest, that the dialog panels branch on. The peer is injected through setPeer and must
 * be set before initView builds the tables.
 */
package org.dranovex.p2p.views;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.dranovex.asaf.AppView;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.SystemInfo;
import org.dranovex.asaf.Utils;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.TablePanel;
import org.dranovex.p2p.FileMessage;
import org.dranovex.p2p.P2PDialog;
import org.dranovex.p2p.Peer;
import org.dranovex.p2p.PeerAddress;
import org.dranovex.p2p.TextMessage;
import org.dranovex.p2p.panels.P2PTableGenerator;
import org.dranovex.p2p.tasks.TryTask;

@Component(service = AppView.class)
public class MessagesView extends AppView {
	
	private Peer peer;

	private JTabbedPane messagesPanel;
	private JTabbedPane receivedPanel;
	private TablePanel receivedMessageTable;
	private TablePanel receivedFileTable;
	private TablePanel sentMessageTable;
	private TablePanel sendingMessageTable;
	private TablePanel transferringFileTable;

	public MessagesView() {
		super("messages");
	}

	@Override
	public void processEvent(PropertyChangeEvent evt) {
		// The old value carries the event name rather than a previous value. Events without a name
		// are ignored.
		Object eventName = evt.getOldValue();

		if (eventName != null) {
			Object value = evt.getNewValue();

			// Sending and receiving events share tables. Text messages go to the pending-message
			// table and files to the transfer table, always as the first row.
			if ("sending".equals(eventName.toString()) || "receiving".equals(eventName.toString())) {
				if (value instanceof TextMessage) {
					sendingMessageTable.insertRow((TextMessage) value, 0);
				} else if (value instanceof FileMessage) {
					transferringFileTable.insertRow((FileMessage) value, 0);
				}
			} else if ("removeSending".equals(eventName.toString()) || "removeReceiving".equals(eventName.toString())) {
				if (value instanceof TextMessage) {
					sendingMessageTable.removeRow(value);
				} else if (value instanceof FileMessage) {
					transferringFileTable.removeRow(value);
				}
			} else if ("removeSent".equals(eventName.toString())) {
				if (value instanceof TextMessage) {
					sentMessageTable.removeRow(value);
				}
			} else if ("removeReceived".equals(eventName.toString())) {
				if (value instanceof TextMessage) {
					receivedMessageTable.removeRow(value);
				}
			} else if ("sent".equals(eventName.toString())) {
				if (value instanceof TextMessage) {
					sentMessageTable.insertRow((TextMessage) value, 0);
				}
			} else if ("received".equals(eventName.toString())) {
				if (value instanceof TextMessage) {
					receivedMessageTable.insertRow((TextMessage) value, 0);
				} else if (value instanceof FileMessage) {
					receivedFileTable.insertRow((FileMessage) value, 0);
				}
			} else if ("openMessage".equals(eventName.toString())) {
				// Opens the newest message. Index 0 is the inbox among the side tabs and the
				// message tab inside it, matching the order in which initView adds them.
				final TextMessage message = peer.getNewMessage();

				if (message != null) {
					messagesPanel.setSelectedIndex(0);
					receivedPanel.setSelectedIndex(0);

					receivedMessageTable.setSelectedElement(message);

					// A positive file size marks a file request, which gets accept and reject
					// buttons. Plain messages get reply and delete.
					if (message.getFileSize() > 0) {
						P2PDialog.getInstance().show(null, false, "accept.Button.text", "reject", message,
								"viewSendRequest");
					} else {
						P2PDialog.getInstance().show(null, false, "reply.Button.text", "delete", message,
								"viewMessage");
					}
				}
			}
		}
	}
	
	@Override
	public void initView() {
		// The pane is cleared first so that calling initView again rebuilds the tabs rather than
		// duplicating them.
		getContentPane().removeAll();

		messagesPanel = new JTabbedPane(JTabbedPane.LEFT);
		add(messagesPanel);

		receivedPanel = new JTabbedPane(JTabbedPane.BOTTOM);
		messagesPanel.add(ResourceMap.getString("inbox.Tab.title"), receivedPanel);

		List<String> receivedMessageColumns = new ArrayList<String>();
		receivedMessageColumns.add("time");
		receivedMessageColumns.add("from");
		receivedMessageColumns.add("content");
		// The table starts from an empty list; rows arrive later through processEvent.
		receivedMessageTable = new TablePanel(new PanelContainer(), peer, new P2PTableGenerator(), "message", null,
				receivedMessageColumns, Collections.emptyList(), 350, 150, false, true);
		receivedMessageTable.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					// Opening an inbox entry stops the new-message blink, then shows the same
					// dialogs as openMessage.
					peer.stopBlinkMessage();
					TextMessage message = (TextMessage) receivedMessageTable.getSelectedObject();

					if (message.getFileSize() > 0) {
						P2PDialog.getInstance().show(null, false, "accept.Button.text", "reject", message,
								"viewSendRequest");
					} else {
						P2PDialog.getInstance().show(null, false, "reply.Button.text", "delete", message,
								"viewMessage");
					}
				}
			}
		});
		receivedPanel.add(ResourceMap.getString("message.Tab.title"), receivedMessageTable);

		List<String> receivedFileColumns = new ArrayList<String>();
		receivedFileColumns.add("time");
		receivedFileColumns.add("from");
		receivedFileColumns.add("file");
		receivedFileTable = new TablePanel(new PanelContainer(), peer, new P2PTableGenerator(), "file", null,
				receivedFileColumns, Collections.emptyList(), 350, 150, false, true);
		receivedFileTable.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					// Double-clicking a received file opens the saved file itself.
					Utils.openFile(((FileMessage) receivedFileTable.getSelectedObject()).getFile());
				}
			}
		});
		receivedPanel.add(ResourceMap.getString("file.Tab.title"), receivedFileTable);

		List<String> sentMessageColumns = new ArrayList<String>();
		sentMessageColumns.add("time");
		sentMessageColumns.add("to");
		sentMessageColumns.add("content");
		sentMessageTable = new TablePanel(new PanelContainer(), peer, new P2PTableGenerator(), "message", null,
				sentMessageColumns, Collections.emptyList(), 350, 150, false, true);
		sentMessageTable.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					TextMessage message = (TextMessage) sentMessageTable.getSelectedObject();

					// Sent file requests open as viewSentRequest, where the forward button starts
					// a new send dialog for the same message.
					if (message.getFileSize() > 0) {
						P2PDialog.getInstance().show(null, false, "forward.Button.text", "delete", message,
								"viewSentRequest");
					} else {
						P2PDialog.getInstance().show(null, false, "forward.Button.text", "delete", message,
								"viewSentMessage");
					}
				}
			}
		});
		messagesPanel.add(ResourceMap.getString("sent.Tab.title"), sentMessageTable);

		// This tab pane is local; only the transfer table and the pending-message table inside it
		// are kept as fields.
		JTabbedPane sendingPanel = new JTabbedPane(JTabbedPane.BOTTOM);
		messagesPanel.add(ResourceMap.getString("transferring.Tab.title"), sendingPanel);

		List<String> transferringFileColumns = new ArrayList<String>();
		transferringFileColumns.add("fromto");
		transferringFileColumns.add("file");
		transferringFileColumns.add("status");
		transferringFileTable = new TablePanel(new PanelContainer(), peer, new P2PTableGenerator(), "file", null,
				transferringFileColumns, Collections.emptyList(), 350, 150, false, true);
		transferringFileTable.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					FileMessage fileMessage = (FileMessage) transferringFileTable.getSelectedObject();
					cancelTransfer(fileMessage);
				}
			}
		});

		// Mac keyboards use backspace as delete, so the key that cancels a transfer follows the
		// platform.
		int deleteKey = SystemInfo.isMacOS() ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_DELETE;
		transferringFileTable.getTable().getInputMap(JComponent.WHEN_FOCUSED)
				.put(KeyStroke.getKeyStroke(deleteKey, 0, false), "delete");

		// The delete key and a double-click both pass the selected row to cancelTransfer, and that
		// row may be null.
		transferringFileTable.getTable().getActionMap().put("delete", new AbstractAction("delete") {
			private static final long serialVersionUID = 2618730205417677672L;

			@Override
			public void actionPerformed(ActionEvent e) {
				FileMessage fileMessage = (FileMessage) transferringFileTable.getSelectedObject();
				cancelTransfer(fileMessage);
			}
		});

		sendingPanel.add(ResourceMap.getString("file.Tab.title"), transferringFileTable);

		List<String> sendingMessageColumns = new ArrayList<String>();
		sendingMessageColumns.add("time");
		sendingMessageColumns.add("to");
		sendingMessageColumns.add("content");
		sendingMessageTable = new TablePanel(new PanelContainer(), peer, new P2PTableGenerator(), "message", null,
				sendingMessageColumns, Collections.emptyList(), 350, 150, false, true);
		sendingMessageTable.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					final TextMessage message = (TextMessage) sendingMessageTable.getSelectedObject();

					// Unsent file requests open as viewSendingRequest, where resend sends the
					// request again under a new time.
					if (message.getFileSize() > 0) {
						P2PDialog.getInstance().show(null, false, "resend.Button.text", "delete", message,
								"viewSendingRequest");
					} else {
						P2PDialog.getInstance().show(null, false, "resend.Button.text", "delete", message,
								"viewSendingMessage");
					}
				}
			}
		});
		sendingPanel.add(ResourceMap.getString("message.Tab.title"), sendingMessageTable);
	}
	
	private void cancelTransfer(FileMessage fileMessage) {
		// Nothing happens when no row is selected or when the user does not confirm.
		if (fileMessage != null && JOptionPane.showConfirmDialog(null,
				ResourceMap.getString("confirmDeleteTransfer.text", fileMessage.getFile().getName()),
				ResourceMap.getString("confirmDelete.Dialog.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			
			// The file is flagged first, then the peer's records for this side of the transfer are
			// dropped. A receiving transfer also has a block map to remove.
			peer.setCancelTransfering(fileMessage.getFile());

			if (fileMessage.getStatus().equals("receiving")) {
				peer.removeReceivingFile(fileMessage.getId());
				peer.removeReceivingFileBlocks(fileMessage.getId());
			} else {
				peer.removeSendingFile(fileMessage.getId());
			}

			PeerAddress peerAddress = peer.getSendAddress(fileMessage.getOther());

			if (peerAddress != null) {
				// The cancel packet carries this side's status, the transfer id and the other
				// peer. It is sent by UDP with TryTask retries, but only when an address is known.
				String messageStr = "file/cancel/" + fileMessage.getStatus() + "/" + fileMessage.getId() + "/"
						+ fileMessage.getOther();
				byte[] data = messageStr.getBytes();

				final DatagramPacket sendPacket = new DatagramPacket(data, data.length, peerAddress.getIpAddress(),
						peerAddress.getPort());

				Thread sendThread = new Thread("sendCancelFile") {
					@Override
					public void run() {
						peer.getUDPServer().send(sendPacket);
					}
				};

				new TryTask(peer.getScheduledExecutor(), sendThread).start();
			}

			// A readable cancel notice is always sent through sendMessage as well. Its text is
			// chosen by status and filled with this peer's id and the file name.
			String cancelText = ResourceMap.getString(
					fileMessage.getStatus().equals("receiving") ? "cancelReceivingFile.text"
							: "cancelSendingFile.text",
					peer.getPeerId().toString(), fileMessage.getFile().getName());
			String messageStr = "file/cancel/" + fileMessage.getStatus() + "/" + fileMessage.getId() + "/"
					+ fileMessage.getOther() + "/" + cancelText;
			long time = System.currentTimeMillis();
			peer.sendMessage(fileMessage.getOther(), time, messageStr);
		}
	}
	
	/**
	 * Declarative Services injects the peer through this method, and unsetPeer clears it again.
	 */
	@Reference
	void setPeer(Peer p) {
		this.peer = p;
	}

	void unsetPeer(Peer p) {
		this.peer = null;
	}
}
