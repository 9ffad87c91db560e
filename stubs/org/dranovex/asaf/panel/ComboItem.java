// Stand-in for the host desktop framework: an entry of a ComboPanel.
package org.dranovex.asaf.panel;

public class ComboItem {

	private final Object object;

	public ComboItem(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ComboItem && (object == null ? ((ComboItem) obj).object == null : object.equals(((ComboItem) obj).object));
	}

	@Override
	public int hashCode() {
		return object == null ? 0 : object.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(object);
	}
}
