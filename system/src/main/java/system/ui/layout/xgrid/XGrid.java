package system.ui.layout.xgrid;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import system.tools.TSize;

/**
 * Builds a form row by row: each field takes a label cell and a field cell; ln() starts the next
 * row.
 */
public class XGrid {

    private final GridPane gridPane = new GridPane();
    private final int columns;
    private int row = 0;
    private int col = 0;

    public XGrid(int columns) {
        this.columns = columns;
        gridPane.setHgap(TSize.scalePx(8));
        gridPane.setVgap(TSize.scalePx(4));
        gridPane.setPadding(new Insets(TSize.scalePx(8)));
    }

    public GridPane getGridPane() {
        return gridPane;
    }

    public void ln() {
        row++;
        col = 0;
    }

    /**
     * A heading with a line over the whole width, in a row of its own.
     */
    public void separatorLn(String title) {
        if (col > 0) {
            ln();
        }
        Label label = new Label(title);
        label.setFont(Font.font(null, FontWeight.BOLD, Font.getDefault().getSize()));
        gridPane.add(label, 0, row, columns, 1);
        ln();
        gridPane.add(new Separator(), 0, row, columns, 1);
        ln();
    }

    public Label addLabel(String text, String tooltip) {
        Label label = new Label(text);
        if (tooltip != null) {
            label.setTooltip(new Tooltip(tooltip));
        }
        gridPane.add(label, col++, row);
        return label;
    }

    public TextField addTextField(String label, boolean editable) {
        TextField field = new TextField();
        field.setEditable(editable);
        addLabelAndNode(label, null, field, true);
        return field;
    }

    /**
     * grow: the node takes the width of its column.
     */
    public void addLabelAndNode(String label, String tooltip, Node node, boolean grow) {
        addLabel(label, tooltip);
        gridPane.add(node, col++, row);
        GridPane.setHgrow(node, grow ? Priority.ALWAYS : Priority.NEVER);
    }

    /**
     * Label columns take their text's width, field columns the rest.
     */
    public void setDefaultConstraints() {
        gridPane.getColumnConstraints().clear();
        for (int i = 0; i < columns; i++) {
            ColumnConstraints cc = new ColumnConstraints();
            if (i % 2 == 1) {
                cc.setHgrow(Priority.ALWAYS);
                cc.setMinWidth(TSize.scalePx(160));
            }
            gridPane.getColumnConstraints().add(cc);
        }
    }
}
