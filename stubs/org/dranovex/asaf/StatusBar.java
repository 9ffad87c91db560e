// Stand-in for the host desktop framework: the status bar with its new-message indicator, which
// blinks until it is clicked or stopped and, clicked, fires the view event "openMessage".
package org.dranovex.asaf;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class StatusBar extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel indicator = new JLabel(ResourceMap.getString("newMessage.text"));
	private final Timer blinker = new Timer(500, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			indicator.setEnabled(!indicator.isEnabled());
		}
	});

	StatusBar() {
		super(new BorderLayout());
		indicator.setVisible(false);
		indicator.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				stopBlinkMessage();
				ASAF.fireViewEvent("openMessage", null);
			}
		});
		add(indicator, BorderLayout.EAST);
	}

	public void blinkMessage() {
		indicator.setVisible(true);
		blinker.start();
	}

	public void stopBlinkMessage() {
		blinker.stop();
		indicator.setVisible(false);
	}
}
