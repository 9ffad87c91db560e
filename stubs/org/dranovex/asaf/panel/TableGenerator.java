// Stand-in for the host desktop framework: makes the rows and columns of a TablePanel.
package org.dranovex.asaf.panel;

import java.util.List;
import java.util.Vector;

import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

public interface TableGenerator {

	void setPanelContainer(PanelContainer panelContainer);

	void addTableListener();

	void setSourcePanel(TablePanel sourcePanel);

	int getRowIndex(Object key);

	void setColumnWidth(TableColumn column);

	JToolBar createToolbar();

	Vector<Object> createRow(Object key, Object data, List<String> columnKeys);
}
