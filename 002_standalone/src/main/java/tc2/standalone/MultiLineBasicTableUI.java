/*
 * Lays out and paints a table whose rows can differ in height, so that text wrapped by
 * MultilineCellRenderer columns fits. The three size methods sum one kind of column width and pass
 * it to createTableSize, which derives each row's height from its tallest wrapped cell. paint
 * narrows the clip to the column area, draws the grid, then paints each row whose slot meets the
 * clip. Row positions come from adding MultiLineTable.getRowHeight plus the row margin for every
 * earlier row. The table is cast to MultiLineTable throughout, so this UI only works when
 * installed on one.
 */
package tc2.standalone;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class MultiLineBasicTableUI extends BasicTableUI {
    
    /**
     * Each row starts at the font's line height, and only columns using MultilineCellRenderer
     * raise it, to the height MultiLineTable.getHeight gives for the cell's text at the column
     * width. Example: a 16-pixel font and two such cells needing 32 and 48 give row height 48.
     * Width is the given sum plus one column margin per column, so widths 100 and 150 with margin
     * 1 give 252. Height adds one row margin per row.
     */
    private Dimension createTableSize(long width) {
        int column_count = this.table.getColumnCount();
        int row_length = this.table.getRowCount();
        TableModel model = this.table.getModel();
        FontMetrics metrics = this.table.getFontMetrics(this.table.getFont());
        int max_height = metrics.getHeight();
        int[] height = new int[row_length];
        for (int i = 0; i < row_length; i++)
            height[i] = max_height;
        Enumeration columns = this.table.getColumnModel().getColumns();
        int n = 0;
        while (columns.hasMoreElements()) {
            TableColumn col = (TableColumn) columns.nextElement();
            TableCellRenderer renderer = col.getCellRenderer();
            int width_col = col.getWidth();
            for (int j = 0; j < row_length; j++) {
                if (renderer instanceof MultilineCellRenderer) {
                    MultiLineTable mTable = (MultiLineTable) this.table;
                    // read at the column's model index, wherever the column was moved
                    String text = (String) model.getValueAt(j, col.getModelIndex());
                    height[j] = Math.max(height[j],
                            (mTable).getHeight(text, width_col));
                }
            }
        }
        n = column_count * this.table.getColumnModel().getColumnMargin();
        long totalWidth = Math.abs(width) + n;
        // Caps the total so the int cast below cannot wrap to a negative width.
        if (totalWidth > Integer.MAX_VALUE) totalWidth = Integer.MAX_VALUE;
        int totalHeight = 0;
        for (int s = 0; s < row_length; s++)
            totalHeight+= height[s];
        return new Dimension((int) totalWidth,
                totalHeight + row_length * this.table.getRowMargin());
    }
    
    @Override
    public Dimension getMinimumSize(JComponent c) {
        long width_min = 0;
        Enumeration columns = this.table.getColumnModel().getColumns();
        while (columns.hasMoreElements())
            width_min = width_min
                    + ((TableColumn) columns.nextElement()).getMinWidth();
        return createTableSize(width_min);
    }
    
    @Override
    public Dimension getPreferredSize(JComponent c) {
        long width_pre = 0;
        Enumeration columns = this.table.getColumnModel().getColumns();
        while (columns.hasMoreElements())
            width_pre = width_pre
                    + ((TableColumn) columns.nextElement()).getPreferredWidth();
        return createTableSize(width_pre);
    }
    
    @Override
    public Dimension getMaximumSize(JComponent c) {
        // Summed as a long because TableColumn's default maximum width is Integer.MAX_VALUE, so
        // two columns would already overflow an int.
        long width_max = 0;
        Enumeration columns = this.table.getColumnModel().getColumns();
        while (columns.hasMoreElements())
            width_max = width_max
                    + ((TableColumn) columns.nextElement()).getMaxWidth();
        return createTableSize(width_max);
    }
    
    @Override
    public void paint(Graphics g, JComponent c) {
        // Saves the caller's clip to restore at the end, and stops grid and cells from being drawn
        // right of the last column.
        Rectangle old_clip = g.getClipBounds();
        Rectangle bounds = new Rectangle(old_clip);
        int tableWidth = this.table.getColumnModel().getTotalColumnWidth();
        bounds.width = Math.min(bounds.width, tableWidth);
        g.setClip(bounds);
        // The grid goes first, and paintCell insets each cell by half the margins, so the lines
        // stay visible in the gaps.
        paintGrid(g);
        int first_row = this.table.rowAtPoint(new Point(0, bounds.y));
        int last_row = lastVisibleRow(bounds);
        int row_margin = this.table.getRowMargin();
        Rectangle row_bounds = new Rectangle(0, 0, tableWidth,
                ((MultiLineTable) this.table).getRowHeight(first_row)
                        + row_margin);
        // Rows differ in height, so the first row's top is found by summing height plus margin for
        // every row above it: rows of 20 and 30 with margin 1 put row 2 at y=52.
        row_bounds.y = 0;
        for (int i = 0; i < first_row; i++)
            row_bounds.y += ((MultiLineTable) this.table).getRowHeight(i)
                    + row_margin;
        for (int row = first_row; row <= last_row; row++) {
            if (row_bounds.intersects(bounds))
                paintRow(g, row);
            row_bounds.y += ((MultiLineTable) this.table).getRowHeight(row)
                    + row_margin;
        }
        g.setClip(old_clip);
    }
    
    private void paintGrid(Graphics g) {
        g.setColor(this.table.getGridColor());
        if (this.table.getShowHorizontalLines())
            paintHorizontalLines(g);
        if (this.table.getShowVerticalLines())
            paintVerticalLines(g);
    }
    
    private void paintHorizontalLines(Graphics g) {
        Rectangle clipBounds = g.getClipBounds();
        int first_row = this.table.rowAtPoint(new Point(0, clipBounds.y));
        int last_row = lastVisibleRow(clipBounds);
        int row_margin = this.table.getRowMargin();
        // Starting one margin above zero puts each line on the last pixel of a row's slot: heights
        // 20 and 30 with margin 1 give lines at y=20 and y=51.
        int y = -row_margin;
        for (int i = 0; i < first_row; i++)
            y += ((MultiLineTable) this.table).getRowHeight(i) + row_margin;
        for (int row = first_row; row <= last_row; row++) {
            y += ((MultiLineTable) this.table).getRowHeight(row) + row_margin;
            if (y >= clipBounds.y && y <= clipBounds.y + clipBounds.height)
                g.drawLine(clipBounds.x, y, clipBounds.x + clipBounds.width - 1, y);
        }
    }
    
    private void paintVerticalLines(Graphics g) {
        Rectangle bounds = g.getClipBounds();
        int x = 0;
        int columns = this.table.getColumnCount();
        int h_margin = this.table.getIntercellSpacing().width;
        // Runs one step past the last column so that a line closes the final column. x is 0 before
        // the first column, so no line is drawn at the left edge. Each line sits at x-1, the last
        // pixel of a column slot.
        for (int i = 0; i <= columns; i++) {
            if (x > 0) {
                if (x - 1 >= bounds.x && x - 1 <= bounds.x + bounds.width)
                    g.drawLine(x - 1, bounds.y, x - 1, bounds.y + bounds.height - 1);
            }
            if (i < columns)
                x += this.table.getColumnModel().getColumn(i).getWidth()
                        + h_margin;
        }
    }
    
    private void paintRow(Graphics g, int row) {
        Rectangle clip = g.getClipBounds();
        int column = 0;
        // seenVisibleColumn turns true at the first visible column. The first invisible column
        // after it ends the loop, since every later column lies further right.
        boolean seenVisibleColumn = false;
        int draggedColumn = -1;
        Rectangle draggedBounds = null;
        Dimension spacing = this.table.getIntercellSpacing();
        JTableHeader header = this.table.getTableHeader();
        Rectangle bounds = new Rectangle();
        // The row's top and height use the same running sum as paint, and x grows by each column's
        // width plus spacing, in view order.
        bounds.height = ((MultiLineTable) this.table).getRowHeight(row)
                + spacing.height;
        bounds.y = 0;
        for (int i = 0; i < row; i++)
            bounds.y += ((MultiLineTable) this.table).getRowHeight(i)
                    + spacing.height;
        Enumeration enum_cols = this.table.getColumnModel().getColumns();
        while (enum_cols.hasMoreElements()) {
            TableColumn tableColumn = (TableColumn) enum_cols.nextElement();
            bounds.width = tableColumn.getWidth() + spacing.width;
            if (bounds.intersects(clip)) {
                seenVisibleColumn = true;
                // The column being dragged in the header has its slot blanked with the parent's
                // background. Its bounds and view index are kept so that it can be drawn
                // afterwards, shifted by the drag distance.
                if (header != null && tableColumn == header.getDraggedColumn()) {
                    g.setColor(this.table.getParent().getBackground());
                    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                    draggedBounds = new Rectangle(bounds);
                    draggedColumn = column;
                } else paintCell(g, bounds, row, column);
            } else if (seenVisibleColumn) break;
            bounds.x = bounds.x + bounds.width;
            column++;
        }
        // Painted last so that the moved cell covers its neighbours. Its right and bottom grid
        // lines are redrawn because the shifted rectangle no longer matches the grid drawn
        // earlier.
        if (draggedColumn != -1 && draggedBounds != null) {
            draggedBounds.x = draggedBounds.x + header.getDraggedDistance();
            g.setColor(this.table.getBackground());
            g.fillRect(draggedBounds.x, draggedBounds.y, draggedBounds.width, draggedBounds.height);
            g.setColor(this.table.getGridColor());
            int xmin = draggedBounds.x;
            int ymin = draggedBounds.y;
            int xmax = xmin + draggedBounds.width - 1;
            int ymax = ymin + draggedBounds.height - 1;
            if (this.table.getShowVerticalLines())
                g.drawLine(xmax, ymin, xmax, ymax);
            if (this.table.getShowHorizontalLines())
                g.drawLine(xmin, ymax, xmax, ymax);
            paintCell(g, draggedBounds, row, draggedColumn);
        }
    }
    
    private void paintCell(Graphics g, Rectangle bounds, int row, int column) {
        int row_margin = this.table.getRowMargin();
        int h_margin = this.table.getColumnModel().getColumnMargin();
        // Shrinks the shared rectangle by the margins, half on each side. With column margin 1,
        // h_margin/2 is 0, so x stays the same and the width loses 1.
        bounds.setBounds(bounds.x + h_margin / 2, bounds.y + row_margin / 2,
                bounds.width - h_margin, bounds.height - row_margin);
        // The cell being edited is not painted; the editor component is only moved to the cell and
        // revalidated.
        if (this.table.isEditing()
                && this.table.getEditingRow() == row
                && this.table.getEditingColumn() == column) {
            Component component = this.table.getEditorComponent();
            component.setBounds(bounds);
            component.validate();
        }
        else {
            TableCellRenderer renderer = this.table.getCellRenderer(row, column);
            Component component = this.table.prepareRenderer(renderer, row, column);
            if (component.getParent() == null)
                this.rendererPane.add(component);
            this.rendererPane.paintComponent(g, component, this.table,
                    bounds.x, bounds.y, bounds.width, bounds.height, true);
        }
        // Undoes the inset using the same integer halves, so the caller's rectangle returns
        // exactly to its old size. paintRow then advances x by bounds.width and would drift
        // without this.
        bounds.setBounds(bounds.x - h_margin / 2, bounds.y - row_margin / 2,
                bounds.width + h_margin, bounds.height + row_margin);
    }
    
    private int lastVisibleRow(Rectangle bounds) {
        // Uses the clip's bottom pixel. If that lies below the last row, rowAtPoint gives -1 and
        // the last row is used instead.
        int row = this.table.rowAtPoint(new Point(0, bounds.y + bounds.height - 1));
        if (row == -1) row = this.table.getRowCount() - 1;
        return row;
    }
}
