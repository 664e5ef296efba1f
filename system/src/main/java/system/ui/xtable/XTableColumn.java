/*
 * Keeps a column's descriptive data (names, tableKuerzel, type and an optional combo map) next to
 * the JavaFX TableColumn it drives. The visible name and the visibility write through to that
 * TableColumn. Setting a type copies its minimum, preferred and maximum widths onto the
 * TableColumn.
 */
package system.ui.xtable;

import java.util.HashMap;

import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;

/**
 * One column of an XTable and the JavaFX column that shows it.
 */
public class XTableColumn {

    private String name;
    private String columnName;
    private String tableKuerzel;
    /**
     * Kept here as well as on the TableColumn; setVisible updates both, while isVisible reads only
     * this field.
     */
    private boolean visible = true;
    private XTableColType tableColType;
    /**
     * null means the column has no combo list, which is what hasComboList reports.
     */
    private HashMap<Integer, String> comboList;
    protected XTableColumnConfig columnConfig;
    /**
     * Created with this object and never replaced, so callers may keep the reference.
     */
    private final TableColumn<ObservableList, Object> tableColumn = new TableColumn<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getTableKuerzel() {
        return tableKuerzel;
    }

    /**
     * The visible name is stored only as the TableColumn's header text.
     */
    public void setVisibleName(String visibleName) {
        tableColumn.setText(visibleName);
    }

    public String getVisibleName() {
        return tableColumn.getText();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        tableColumn.setVisible(visible);
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The widths are copied once, at this call; a null type throws a NullPointerException.
     */
    public void setTableColType(XTableColType tableColType) {
        this.tableColType = tableColType;
        tableColumn.setMinWidth(tableColType.getMinWidth());
        tableColumn.setPrefWidth(tableColType.getPrefWidth());
        tableColumn.setMaxWidth(tableColType.getMaxWidth());
    }

    public XTableColType getTableColType() {
        return tableColType;
    }

    public boolean hasComboList() {
        return comboList != null;
    }

    /**
     * Call this only after hasComboList returns true, since comboList is otherwise null. A key
     * missing from the map yields null.
     */
    public String getComboValue(Integer key) {
        return comboList.get(key);
    }

    public TableColumn<ObservableList, Object> getTableColumn() {
        return tableColumn;
    }

    public String toStringDebug() {
        return name + " / " + columnName + " / " + getVisibleName() + " / " + tableColType + " / visible=" + visible;
    }
}
