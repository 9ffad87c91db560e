/*
 * Holds one file transfer with a peer: the peer id and file are fixed, while the id, time and
 * status can change as the transfer moves on.
 */
package org.dranovex.p2p;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import org.dranovex.asaf.ASAF;

/**
 * A file on its way to or from a peer; the status tells which way and how far.
 */
public class FileMessage implements Serializable {

	private static final long serialVersionUID = 5153283729453626480L;

	private String id;
	private final Number160 other;
	private long time;
	private final File file;
	private String status;

	public FileMessage(String id, Number160 other, long time, File file, String status) {
		this.id = id;
		this.other = other;
		this.time = time;
		this.file = file;
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Number160 getOther() {
		return other;
	}

	/**
	 * Formats the stored epoch milliseconds with the shared ASAF.DF format on each call, so a
	 * later setTime shows at once.
	 */
	public String getTime() {
		return ASAF.DF.format(new Date(time));
	}

	public void setTime(long time) {
		this.time = time;
	}

	public File getFile() {
		return file;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
