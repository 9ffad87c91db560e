// Stand-in for the host desktop framework.
package org.dranovex.asaf;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public class Utils {

	/**
	 * Opens the file with the desktop's application for it.
	 */
	public static void openFile(File file) {
		try {
			Desktop.getDesktop().open(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
