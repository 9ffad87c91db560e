// Stand-in for the host desktop framework: the start. It does for the P2P bundle what the
// component runtime and the host do: creates the components, binds the Peer into the views and
// actions, shows the main window and activates the Peer. Closing the window deactivates the Peer
// and ends the program, whose shutdown hook stops the network.
package org.dranovex.asaf;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;
import org.dranovex.p2p.P2PDialog;
import org.dranovex.p2p.Peer;
import org.dranovex.p2p.views.MessagesView;
import org.dranovex.p2p.views.SendAction;
import org.dranovex.p2p.views.UsersView;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;

/**
 * Calls the Peer's activate and deactivate by reflection with a null BundleContext and null
 * properties, whereas the OSGi Declarative Services runtime passes the bundle's context and the
 * component's properties, so any Peer code that uses either must cope with null when started from
 * here.
 */
public class Start {

	public static void main(String[] args) throws Exception {
		final Peer peer = new Peer();
		final AppView[] views = {new UsersView(), new MessagesView()};
		for (AppView view : views) {
			invoke(view, "setPeer", new Class<?>[]{Peer.class}, peer);
			view.initView();
		}
		new SendAction(peer, "sendMessage");
		new SendAction(peer, "sendFile");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				showMainView(peer, views);
			}
		});
		invoke(peer, "activate", new Class<?>[]{BundleContext.class, Map.class}, null, null);
	}

	private static void showMainView(final Peer peer, AppView[] views) {
		final MainView frame = ASAF.getMainView();
		frame.setTitle(ResourceMap.getString("main.View.title"));
		CControl control = new CControl(frame);
		CGrid grid = new CGrid(control);
		grid.add(0, 0, 1, 1, views[0]);
		grid.add(1, 0, 3, 1, views[1]);
		control.getContentArea().deploy(grid);
		frame.add(control.getContentArea());
		frame.add(frame.getStatusBar(), BorderLayout.SOUTH);
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu(ResourceMap.getString("p2p.Menu.text"));
		for (final String type : new String[]{"profile", "receivedFolder"}) {
			JMenuItem item = new JMenuItem(ResourceMap.getString(type + ".Dialog.title"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					P2PDialog.getInstance().show(false, "ok.Button.text", peer, type);
				}
			});
			menu.add(item);
		}
		menuBar.add(menu);
		frame.setJMenuBar(menuBar);
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				invoke(peer, "deactivate", new Class<?>[]{BundleContext.class, Map.class}, null, null);
				System.exit(0);
			}
		});
		frame.setSize(900, 500);
		frame.setVisible(true);
	}

	private static void invoke(Object target, String name, Class<?>[] types, Object... args) {
		try {
			Method method = target.getClass().getDeclaredMethod(name, types);
			method.setAccessible(true);
			method.invoke(target, args);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
