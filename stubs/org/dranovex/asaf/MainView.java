// Stand-in for the host desktop framework: the main window's frame and its status bar.
package org.dranovex.asaf;

import javax.swing.JFrame;

public class MainView extends JFrame {

	private static final long serialVersionUID = 1L;

	private final StatusBar statusBar = new StatusBar();

	public StatusBar getStatusBar() {
		return statusBar;
	}
}
