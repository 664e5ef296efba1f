package system.ui.xtable;

/**
 * The stored settings of a column, attached by XTable.addColumn when a config map is set.
 */
public class XTableColumnConfig {
}
