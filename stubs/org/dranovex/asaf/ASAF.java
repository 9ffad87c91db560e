// Stand-in for the host desktop framework (org.dranovex.asaf), which is not in this tree: only
// what the P2P plug-in calls, kept in memory.
package org.dranovex.asaf;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

public class ASAF {

	/** The stored peer id and port; under user.home, so another user.home is another identity. */
	public static String APP_PEER_ID_FILE = System.getProperty("user.home") + File.separator + ".asaf" + File.separator + "p2p.id";

	public static final DateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static final List<AppView> views = new ArrayList<AppView>();
	private static final Map<String, Set<AppAction>> groupActions = new HashMap<String, Set<AppAction>>();
	private static MainView mainView;
	private static boolean p2pEnabled = true;
	private static String receivedFolder = System.getProperty("user.home");
	private static String lastOpenDir;

	static void addView(AppView view) {
		views.add(view);
	}

	static void addAction(String group, AppAction action) {
		if (!groupActions.containsKey(group))
			groupActions.put(group, new LinkedHashSet<AppAction>());
		groupActions.get(group).add(action);
	}

	/**
	 * Hands every view the event, on the Swing thread, as old value name and new value value.
	 */
	public static void fireViewEvent(String name, Object value) {
		final PropertyChangeEvent event = new PropertyChangeEvent(ASAF.class, name, name, value);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (AppView view : views)
					view.processEvent(event);
			}
		});
	}

	public static Set<AppAction> getGroupActions(String group) {
		return groupActions.get(group);
	}

	public static synchronized MainView getMainView() {
		if (mainView == null)
			mainView = new MainView();
		return mainView;
	}

	public static boolean canExit() {
		return true;
	}

	public static boolean isP2PEnabled() {
		return p2pEnabled;
	}

	public static void setP2PEnabled(boolean enabled) {
		p2pEnabled = enabled;
	}

	public static String getReceivedFolder() {
		return receivedFolder;
	}

	public static void setReceivedFolder(String folder) {
		receivedFolder = folder;
	}

	public static String getLastOpenDir() {
		return lastOpenDir;
	}

	public static void setLastOpenDir(String dir) {
		lastOpenDir = dir;
	}
}
