// Stand-in for the host desktop framework: a table of objects, each row's object in the hidden
// column 0 and its cells from the TableGenerator.
package org.dranovex.asaf.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.dranovex.asaf.ResourceMap;

public class TablePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final TableGenerator generator;
	private final List<String> columnKeys;
	private final DefaultTableModel model;
	private final JTable table;

	public TablePanel(PanelContainer panelContainer, Object owner, TableGenerator generator, String name, Object toolbarOwner,
			List<String> columnKeys, List<String> hiddenColumnKeys, int width, int height, boolean editable, boolean sortable) {
		super(new BorderLayout());
		this.generator = generator;
		this.columnKeys = columnKeys;
		Vector<String> titles = new Vector<String>();
		titles.add("");
		for (String key : columnKeys)
			titles.add(ResourceMap.getString(key + ".Column.title"));
		model = new DefaultTableModel(titles, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		table = new JTable(model);
		generator.setPanelContainer(panelContainer);
		generator.setSourcePanel(this);
		TableColumn objectColumn = table.getColumnModel().getColumn(0);
		objectColumn.setMinWidth(0);
		objectColumn.setMaxWidth(0);
		objectColumn.setPreferredWidth(0);
		for (int i = 1; i < table.getColumnCount(); i++)
			generator.setColumnWidth(table.getColumnModel().getColumn(i));
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(width, height));
		add(scrollPane);
	}

	public JTable getTable() {
		return table;
	}

	public void insertRow(Object object, int index) {
		model.insertRow(index, generator.createRow(object, object, columnKeys));
	}

	public void removeRow(Object object) {
		int index = generator.getRowIndex(object);
		if (index >= 0)
			model.removeRow(index);
	}

	public void setSelectedElement(Object object) {
		int index = generator.getRowIndex(object);
		if (index >= 0)
			table.setRowSelectionInterval(index, index);
	}

	public Object getSelectedObject() {
		int index = table.getSelectedRow();
		return index < 0 ? null : model.getValueAt(index, 0);
	}
}
