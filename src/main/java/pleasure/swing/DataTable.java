/*
 * Builds a three-column Swing table (Date, Time, Value) whose model, editors and column widths are
 * set up by the constructor and set up again by clearTable, because replacing the model makes
 * JTable rebuild its columns and drop per-column settings. Rows are appended to the model field
 * through addData. The model keeps column 0 from being edited, and setRowNumber can turn that
 * column into row numbers. Each of the two inner editors starts editing on a single click and
 * records which cell is being edited.
 */
package pleasure.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * JTableを拡張したクラス。
 * 使い方を絞った、簡易的なタイプのデータ表。
 */
public class DataTable extends JTable {
  //メンバ変数------------------------
  ///JTableの行の高さ
  private int rowHeight = 20;
  ///列の名前
  private String[] columnNames = { "Date", "Time","Value" };
  ///テーブルモデル
  private DefaultTableModel model;
  ///列の幅
  private int[] columnWidth = { 70, 60, 60 };
  ///初期状態（新規表にした時の状態）に入れる行の数
  private int defaultRowNumber = 0;

  //コンストラクタ---------------------
  public DataTable(){
    //独自のモデルを作る。
    model = new MyTableModel(columnNames, 0);

    // Installing the model makes JTable create one TableColumn per model column, so the editor and
    // width steps below must run after this call.
    setModel(model);
    //列の順は不変
    getTableHeader().setReorderingAllowed(false);
    //行の高さを設定する。
    setRowHeight(rowHeight);

    //エディタの設定
    setEditor();
    //列の最大幅を設定する。
    setMaximumWidths();
    //デフォルトの表を設定する。
    makeDefaultTable();
  }
  //メソッド---------------------------
  /**
   * エディタの設定
   *
   */
  private void setEditor() {
    //テーブルのカラムモデル
    DefaultTableColumnModel cmodel = (DefaultTableColumnModel)
            getColumnModel();

    // Columns are fetched by index, so index 1 gets the date editor and index 2 gets the time
    // editor, whatever the header names say.
    TableColumn column = cmodel.getColumn(1);
    column.setCellEditor(new DateCellEditor(
            new JTextField()));
    //日付用セルエディタ
    column = cmodel.getColumn(2);
    column.setCellEditor(new TimeCellEditor(
            new JTextField()));
    //時間用セルエディタ
  }

  /**
   * 列の最大幅を設定する
   */
  private void setMaximumWidths() {
    //テーブルのカラムモデル
    DefaultTableColumnModel cmodel = (DefaultTableColumnModel)
            getColumnModel();

    //列の最大幅を定める
    for (int i = 0; i < columnWidth.length; i++) {
      //カラムオブジェクト
      TableColumn column = cmodel.getColumn(i);
      // Each column's minimum width comes from columnWidth at the same index, so columnWidth must
      // not have more entries than the model has columns, or getColumn throws.
      column.setMinWidth(columnWidth[i]);
      //0列目以外は幅に余裕を出す。
      if (i == 0) {
        // The minimum and maximum are equal only for column 0, which pins it at 70 pixels; columns
        // 1 and 2 are at least 60 pixels wide and can grow when the table is resized.
        column.setMaxWidth(columnWidth[i]);
      }
    }
  }

  /**
   * 空白のデータ表の作成。
   */
  private void makeDefaultTable() {
    //仮の（無意味な）列データ
    Object[] obj = new Object[3];

    //表の行数にそれぞれ、obj（仮のデータ）を追加する。
    for (int i = 0; i < defaultRowNumber; i++) {
      // defaultRowNumber is 0, so this loop body never runs and a new table starts empty; raising
      // it adds that many placeholder rows, each filled from the same obj array.
      obj[0] = "2008/1/1";
      obj[1] = "0:00:00";
      obj[2] = "100";

      //データを追加
      addData(obj);
    }
  }

  /**
   * データを追加する。
   * @param data 追加するデータ
   */
  public void addData(Object[] data) {
    //無条件に追加
    model.addRow(data);
  }

  /**
   * 0列目に行番号を設定する。
   *
   */
  public void setRowNumber() {
    //テーブルのカラムモデル
    DefaultTableColumnModel cmodel = (DefaultTableColumnModel)
            getColumnModel();
    //匿名のレンダラを作成
    DefaultTableCellRenderer rowNumberRenderer = new DefaultTableCellRenderer() {
      //オーバーライド
      public Component getTableCellRendererComponent(JTable table,
              Object value, boolean isSelected,
              boolean hasFocus, int row, int column) {
        //背景色はヘッダと同じにする。
        setBackground(table.getTableHeader().getBackground());
        //row(0~)+1を設定行の値にする。
        setValue(new Integer(row + 1));
        //数字をセンタリングする。
        setHorizontalAlignment(SwingConstants.CENTER);
        //枠を付ける。
        setBorder(new BevelBorder(BevelBorder.RAISED));
        // The same renderer instance is returned for every cell, and since it never calls the
        // superclass method, selection and focus do not change its colours.
        return this;
      }
    };

    //行番号の設定を追加
    TableColumn rowNumberColumn = cmodel.getColumn(0);
    // The renderer ignores the stored cell value and shows row+1, so row 0 displays 1. Because
    // clearTable replaces the model and its columns, this method has to be called again after
    // clearing to keep the numbering.
    rowNumberColumn.setCellRenderer(rowNumberRenderer);
  }

  /**
   * テーブルの中身をクリアする。
   *
   */
  public void clearTable() {
    // A fresh model with zero rows discards all data. The steps that follow repeat the
    // constructor's setup, because the rebuilt columns no longer carry the earlier editors and
    // widths.
    model = new MyTableModel(columnNames, 0);
    //モデルをセット
    setModel(model);
    //行の高さを設定する。
    setRowHeight(rowHeight);
    //エディタの設定
    setEditor();
    //列の最大幅を設定する。
    setMaximumWidths();
    //列のヘッダーを取得する。
    JTableHeader header = getTableHeader();
    //ドラッグしてヘッダをリサイズしている時に、テーブルの表示が自動的に変わる。
    header.setUpdateTableInRealTime(true);
  }

  //privateクラス---------------------
  /**
   * 日付欄専用のエディタ
   */
  class DateCellEditor
          extends DefaultCellEditor {

    /**
     * These fields are filled in by getTableCellEditorComponent each time editing starts, and the
     * listener below reads them when editing stops.
     */
    int row; //エディットした行
    int column; //エディットした列
    JTable table; //表
    Object beforeEditValue; //編集前の値
    //コンストラクタ
    DateCellEditor(JTextField tf) {
      super(tf);
      // A single click starts editing, instead of the double click that DefaultCellEditor sets for
      // a text field.
      setClickCountToStart(1);
      //リスナー
      addCellEditorListener(new DateEditorListener());
    }

    //上書きメソッド
    public Component getTableCellEditorComponent(JTable table, Object
            value, boolean isSelected, int row, int column) {
      //テーブルは１つなので、何度も代入しても、特段問題なし。
      this.table = table;
      //編集前の値を取得
      beforeEditValue = value;
      //エディット中の行は？
      this.row = row;
      //なんの列？
      this.column = column;
      return super.getTableCellEditorComponent(table, value,
              isSelected, row, column);
    }

    ///---------------
    ///リスナー
    class DateEditorListener
            implements CellEditorListener {
      //オーバーライド
      public void editingStopped(ChangeEvent e) {
        // The event source is the editor that fired it, so getCellEditorValue gives the text just
        // entered; row and column come from the enclosing editor's fields.
        DefaultCellEditor editor = (DefaultCellEditor) e.getSource();
        //セルの中身はこれ
        Object value = editor.getCellEditorValue();
        System.out.println("編集終了=" + value+":"+row+","+column);        
      }

      public void editingCanceled(ChangeEvent e) {
        System.out.println("editingCanceled " + e);        
      }
    }
  }
  /**
   * 時間欄専用のエディタ
   */
  class TimeCellEditor
          extends DefaultCellEditor {

    int row; //エディットした行
    int column; //エディットした列
    JTable table; //表
    Object beforeEditValue; //編集前の値
    //コンストラクタ
    TimeCellEditor(JTextField tf) {
      super(tf);
      // As in DateCellEditor, one click starts editing and the cell position is recorded each time
      // editing starts.
      setClickCountToStart(1);
      //リスナー
      addCellEditorListener(new TimeEditorListener());
    }

    //上書きメソッド
    public Component getTableCellEditorComponent(JTable table, Object
            value, boolean isSelected, int row, int column) {
      //テーブルは１つなので、何度も代入しても、特段問題なし。
      this.table = table;
      //編集前の値を取得
      beforeEditValue = value;
      //エディット中の行は？
      this.row = row;
      //なんの列？
      this.column = column;
      return super.getTableCellEditorComponent(table, value,
              isSelected, row, column);
    }

    ///---------------
    ///リスナー
    class TimeEditorListener implements CellEditorListener {
      public void editingStopped(ChangeEvent e) {
        DefaultCellEditor editor = (DefaultCellEditor) e.getSource();
        //セルの中身はこれ
        Object value = editor.getCellEditorValue();
      }

      public void editingCanceled(ChangeEvent e) {
        System.out.println("editingCanceled " + e);
      }
    }

  }
  /**
   * テーブルモデルの更新用
   *
   */
  class MyTableModel
          extends DefaultTableModel {
    //--------------------------
    //コンストラクタ
    //--------------------------
    MyTableModel(String[] columnNames, int rowNum) {
      super(columnNames, rowNum);
    }

    /**
     * JTable asks for this class to choose default renderers and editors for columns that have
     * none of their own; with the one blank row added in main, every column reports String.
     */
    public Class getColumnClass(int col) {
      // The class is taken from the value in row 0; with no rows or a null cell it is Object.
      Object value = getRowCount() > 0 ? getValueAt(0, col) : null;
      return value != null ? value.getClass() : Object.class;
    }

    /**
     * Column 0 is read-only, so the column that setRowNumber renders as row numbers cannot be
     * typed into; every other column is editable.
     */
    public boolean isCellEditable(int row, int column) {
      //0列目だけ編集できない。
      if (column == 0) {
        return false;
      }
      else {
        return true;
      }
    }

  }
  /**
   * テスト用
   * @param argv 未使用
   */
  public static void main(String[] argv) {
    JFrame frame = new JFrame();

    // Three empty strings make one blank row.
    String[] data =
            {
            "", "", ""};
    // Only one blank row is added and setRowNumber is not called, so column 0 shows the empty
    // string rather than a row number.
    DataTable table = new DataTable();
    table.addData(data);

    JPanel panel = new JPanel();
    JScrollPane scroll = new JScrollPane(table);

    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.getContentPane().setLayout(new BorderLayout());
    frame.getContentPane().add(panel, BorderLayout.NORTH);
    frame.getContentPane().add(scroll, BorderLayout.CENTER);
    frame.setSize(600,450);
    frame.setVisible(true);
  }

}
