// Stand-in for the platform's data set (stubs/): the rows of a query, read once.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows;
    }

    /**
     * Close does nothing in this stub, while the platform's DataSet frees its resources on close.
     */
    @Override
    public void close() {
    }
}
