/*
 * Indexes rectangles in a grid of square cells, so a point lookup only has to test the rectangles
 * stored in one cell. insert shifts each rectangle by the offsets and adds it to every cell its
 * bounds touch; findObject shifts the point by the same offsets, picks its cell and returns the
 * value of the first stored rectangle containing it. Cells are created on first use, and clear
 * empties them all.
 */
package unnamed;

import java.awt.Rectangle;

public class RectGridIndex
{
    private FastVector[][] cells;
    private int cellSize;
    private int columnCount;
    private int rowCount;    
    
    private int offsetX;
    private int offsetY;

    public RectGridIndex(int cellSize, int width, int height, int offsetX, int offsetY) {
        // Column and row counts round up, so a width of 250 with cells of 100 gives 3 columns.
        this.columnCount = width / cellSize;
        this.columnCount += width % cellSize != 0 ? 1 : 0;
        
        this.rowCount = height / cellSize;
        this.rowCount += height % cellSize != 0 ? 1 : 0;
        
        this.cellSize = cellSize;
        
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        this.cells = new FastVector[columnCount][rowCount];
    }
    
    public void clear() {
        for (int i = 0; i < this.columnCount; i++) {
            for (int j = 0; j < this.rowCount; j++) {
                this.cells[i][j] = null;
            }
        }
    }
    
    public void insert(Rectangle rect, Object value) {
        if (rect.width == 0 || rect.height == 0) {
            return; // skip rectangle with no width or height
        }
        
        // Works on a copy so the caller's rectangle is not moved by the translation.
        Rectangle insertRect = new Rectangle(rect);
        insertRect.translate(this.offsetX, this.offsetY);
        
        int startColumn = insertRect.x / this.cellSize;
        int startRow = insertRect.y / this.cellSize;
        
        // The end uses x plus width, so a rectangle ending exactly on a cell edge, such as x 0 and
        // width 100 with cells of 100, is also added to column 1.
        int endColumn = (insertRect.x + insertRect.width) / this.cellSize;
        int endRow = (insertRect.y + insertRect.height) / this.cellSize;
        
        RectangleValue rv = new RectangleValue(insertRect, value);
        
        for (int c = startColumn; c <= endColumn; c++) {
            for (int r = startRow; r <= endRow; r++) {
                addToCell(c, r, rv);
            }
        }
    }
    
    protected void addToCell(int c, int r, RectangleValue rv) {
        // check bounds (cells outside the grid are ignored)
        if (c < 0 || c >= this.columnCount) {
            return;
        }
        
        if (r < 0 || r >= this.rowCount) {
            return;
        }
        
        if (this.cells[c][r] == null) {
            this.cells[c][r] = new FastVector(3, 2);
        }
        
        this.cells[c][r].addElement(rv);
    }

    public Object findObject(int x, int y) {
        x += this.offsetX;
        y += this.offsetY;
        
        int c = x / this.cellSize;
        int r = y / this.cellSize;
        
        if (c < 0 || c >= this.columnCount ||
                r < 0 || r >= this.rowCount) {
            return null;
        }

        if (this.cells[c][r] == null) {
            return null;
        }
        
        FastVector values = this.cells[c][r];
        RectangleValue rv;
        
        // When rectangles overlap, the one inserted first wins.
        for (int i = 0; i < values.size(); i++) {
            rv = (RectangleValue) values.elementAt(i);
            if (rv.bounds.contains(x, y)) {
                return rv.value;
            }
        }
        
        return null;
    }
}
