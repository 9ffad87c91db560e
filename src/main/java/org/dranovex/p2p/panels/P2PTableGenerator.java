/*
 * Turns TextMessage and FileMessage objects into table rows and sizes the message table's columns.
 * createRow puts the message itself in the first cell, then one cell per column key from the
 * matching createCell. getRowIndex finds a row by comparing that first cell with a key, using the
 * panel stored by setSourcePanel, so that panel must be set first. getInstance hands out one
 * shared instance, so the stored panel is shared state.
 */
package org.dranovex.p2p.panels;

import java.util.List;
import java.util.Vector;

import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.TableGenerator;
import org.dranovex.asaf.panel.TablePanel;
import org.dranovex.p2p.FileMessage;
import org.dranovex.p2p.TextMessage;

public class P2PTableGenerator implements TableGenerator {

    private static TableGenerator tableGenerator;

    private TablePanel sourcePanel;

    /**
     * Creates the instance on the first call and returns that same instance on every later call,
     * so all callers share one sourcePanel.
     */
    public static TableGenerator getInstance() {
        if (tableGenerator == null)
            tableGenerator = createTableGenerator();

        return tableGenerator;
    }

    private static TableGenerator createTableGenerator() {
        return new P2PTableGenerator();
    }


    @Override
    public void setPanelContainer(PanelContainer panelContainer) {

    }

    @Override
    public void addTableListener() {

    }

    @Override
    public void setSourcePanel(TablePanel sourcePanel) {
        this.sourcePanel = sourcePanel;
    }

    @Override
    public int getRowIndex(Object key) {
        int rowIndex = -1;
        for (int i = 0; i < sourcePanel.getTable().getRowCount(); i++) {
            // Matches by reference, not equals, against column 0, where createRow puts the
            // message; with no match or an empty table the result stays -1.
            if (key == sourcePanel.getTable().getValueAt(i, 0)) {
                rowIndex = i;
                break;
            }
        }

        return rowIndex;
    }

    @Override
    public void setColumnWidth(TableColumn column) {
        // Matches on the localized header text, so these titles must be the same resource strings
        // used to build the headers; time gets 150 pixels, the three party columns 350, and any
        // other column keeps its defaults.
        if (column.getHeaderValue().toString().equals(ResourceMap.getString("time.Column.title"))) {
            column.setMaxWidth(150);
            column.setPreferredWidth(150);
        } else if (column.getHeaderValue().toString().equals(ResourceMap.getString("from.Column.title"))
                || column.getHeaderValue().toString().equals(ResourceMap.getString("to.Column.title"))
                || column.getHeaderValue().toString().equals(ResourceMap.getString("fromto.Column.title"))) {
            column.setMaxWidth(350);
            column.setPreferredWidth(350);
        } else if (column.getHeaderValue().toString().equals(ResourceMap.getString("content.Column.title"))) {
        }
    }

    @Override
    public JToolBar createToolbar() {
        return null;
    }

    @Override
    public Vector<Object> createRow(Object key, Object data, List<String> columnKeys) {
        Vector<Object> row = new Vector<Object>();
        if (data instanceof TextMessage) {
            for (String col : columnKeys)
                row.add(createCell((TextMessage) data, col));
        } else if (data instanceof FileMessage) {
            for (String col : columnKeys)
                row.add(createCell((FileMessage) data, col));
        }

        // Inserting the message at index 0 shifts the computed cells right, so a row has one more
        // entry than columnKeys; data of any other type yields a row holding only the data.
        row.add(0, data);
        return row;
    }

    private Object createCell(TextMessage message, String columnKey) {
        if ("time".equals(columnKey)) {
            return message.getTime();
        } else if ("to".equals(columnKey) || "from".equals(columnKey)) {
            return message.getOther().toString();
        } else if ("content".equals(columnKey)) {
            return message.getMessage();
        }

        // TextMessage rows cover time, to, from and content; any other key, including fromto,
        // gives a null cell.
        return null;
    }

    private Object createCell(FileMessage message, String columnKey) {
        if ("time".equals(columnKey)) {
            return message.getTime();
        } else if ("to".equals(columnKey) || "from".equals(columnKey) || "fromto".equals(columnKey)) {
            return message.getOther().toString();
        } else if ("file".equals(columnKey)) {
            return message.getFile();
        } else if ("status".equals(columnKey)) {
            return message.getStatus();
        }

        return null;
    }


}
