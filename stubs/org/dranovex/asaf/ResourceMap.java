// Stand-in for the host desktop framework: the plug-in's strings and images.
package org.dranovex.asaf;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

public class ResourceMap {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("org.dranovex.p2p.resources.P2P");

	public static String getString(String key, Object... args) {
		return MessageFormat.format(BUNDLE.getString(key), args);
	}

	public static ImageIcon getImageIcon(String key) {
		return new ImageIcon(ResourceMap.class.getResource(BUNDLE.getString(key)));
	}
}
