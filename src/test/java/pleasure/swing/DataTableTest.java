/*
 * Exercises DataTable through its Swing table methods: adding and clearing rows, the row-number
 * column, which cells may be edited, and editing a cell through its text editor.
 */
package pleasure.swing;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import javax.swing.JLabel;
import javax.swing.JTextField;
import org.junit.Test;

public class DataTableTest {

	@Test
	public void rowsRowNumbersEditableColumnsAndClear() {
		DataTable table = new DataTable();
		table.addData(new Object[] {"a", "b", "c"});
		table.addData(new Object[] {"d", "e", "f"});
		assertEquals(2, table.getRowCount());
		assertEquals("e", table.getValueAt(1, 1));
		// After setRowNumber, column 0 renders a 1-based number, so row 1 shows "2".
		table.setRowNumber();
		JLabel cell = (JLabel) table.prepareRenderer(table.getCellRenderer(1, 0), 1, 0);
		assertEquals("2", cell.getText());
		assertFalse(table.isCellEditable(0, 0));
		assertTrue(table.isCellEditable(0, 1));
		assertTrue(table.isCellEditable(0, 2));
		table.clearTable();
		assertEquals(0, table.getRowCount());
	}

	@Test
	public void editingColumnOneAfterClearPrintsValueAndCell() {
		DataTable table = new DataTable();
		table.clearTable();
		table.addData(new Object[] {"", "", ""});
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Finishing an edit prints to standard output, so it is captured here and the stream
		// restored in finally.
		System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
		try {
			assertTrue(table.editCellAt(0, 1));
			((JTextField) table.getEditorComponent()).setText("12:00:00");
			assertTrue(table.getCellEditor().stopCellEditing());
		} finally {
			System.setOut(out);
		}
		// The printed line holds the new value followed by ":0,1", the row and column edited.
		assertTrue(captured.toString(StandardCharsets.UTF_8).contains("編集終了=12:00:00:0,1"));
		assertEquals("12:00:00", table.getValueAt(0, 1));
	}

	@Test
	public void emptyTableAndNullFirstRowCellRenderAndEdit() {
		DataTable table = new DataTable();
		assertEquals(Object.class, table.getModel().getColumnClass(1));
		// Null cells in the first row must still render and open an editor.
		table.addData(new Object[] {null, null, "c"});
		assertNotNull(table.prepareRenderer(table.getCellRenderer(0, 1), 0, 1));
		assertTrue(table.editCellAt(0, 1));
	}
}
