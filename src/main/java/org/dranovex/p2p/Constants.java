package org.dranovex.p2p;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class Constants {

	/** The peer directory, set by the system property asaf.p2p.directory. */
	public static final String DIRECTORY_URL = System.getProperty("asaf.p2p.directory",
			"http://p2p-directory.example/p2p/peers.php");

	/** The directory's online_time parameter: digits only, so it needs no escaping. */
	public static final DateFormat URL_DF = new SimpleDateFormat("yyyyMMddHHmmss");

	public static final Pattern IP_PATTERN = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
}
