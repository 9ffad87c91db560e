/*
 * Parses a raw message once, in the constructor, into the text to show plus the file name and
 * size; afterwards only the status changes.
 */
package org.dranovex.p2p;

import java.io.Serializable;
import java.util.Date;

import org.dranovex.asaf.ASAF;

/**
 * A text message. A file request "file/request/fileName/fileSize/note" carries the file's name and
 * size, and its note is the message. The notices "file/accept|reject/peer/senderId/msgId/text" and
 * "file/cancel/status/senderId/msgId/other/text" show their text; an accept or reject also marks
 * the owner's sent request senderId/msgId.
 */
public class TextMessage implements Serializable {

	private static final long serialVersionUID = -2920427935162406733L;

	private final String id;
	private final Peer owner;
	private final Number160 other;
	private final long time;
	private String message;
	private String fileName = "";
	private long fileSize = 0;
	private String status = "";

	public TextMessage(String id, Peer owner, Number160 other, long time, String message) {
		this.id = id;
		this.owner = owner;
		this.other = other;
		this.time = time;
		this.message = message;
		// Splitting into at most 7 pieces only picks the kind; each branch splits again with its
		// own limit, so slashes inside the note or text stay whole.
		String[] parts = message.split("/", 7);
		if (parts.length >= 5 && parts[0].equals("file") && parts[1].equals("request")) {
			// Example: "file/request/a.txt/1536/my note/x" gives name a.txt, size 1536 and message
			// "my note/x"; a size that is not a number makes the constructor throw
			// NumberFormatException.
			String[] request = message.split("/", 5);
			fileName = request[2];
			fileSize = Long.parseLong(request[3]);
			this.message = request[4];
		} else if (parts.length >= 6 && parts[0].equals("file") && (parts[1].equals("accept") || parts[1].equals("reject"))) {
			this.message = message.split("/", 6)[5];
			// An unknown senderId/msgId key changes nothing; a known one gets the status accept or
			// reject.
			TextMessage request = owner.getSentMessages().get(parts[3] + "/" + parts[4]);
			if (request != null)
				request.setStatus(parts[1]);
		} else if (parts.length == 7 && parts[0].equals("file") && parts[1].equals("cancel")) {
			this.message = parts[6];
		}
	}

	public String getId() {
		return id;
	}

	public Peer getOwner() {
		return owner;
	}

	public Number160 getOther() {
		return other;
	}

	public String getTime() {
		return ASAF.DF.format(new Date(time));
	}

	public String getMessage() {
		return message;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
