/*
 * Pairs the certificate table shown to the user with the aliases behind its rows; Util fills both
 * so that row i of the real entries matches alias i, and blank padding rows have no alias.
 */
package norvonix.sign;

import java.util.List;

import javax.swing.table.TableModel;

public class TableEntriesBean {

	private TableModel tableModel;
	private List<String> aliases;
	/**
	 * @return the aliases
	 */
	public List<String> getAliases() {
		return aliases;
	}
	/**
	 * @param aliases the aliases to set
	 */
	public void setAliases(List<String> aliases) {
		this.aliases = aliases;
	}
	/**
	 * @return the tableModel
	 */
	public TableModel getTableModel() {
		return tableModel;
	}
	/**
	 * @param tableModel the tableModel to set
	 */
	public void setTableModel(TableModel tableModel) {
		this.tableModel = tableModel;
	}
	
	
}
