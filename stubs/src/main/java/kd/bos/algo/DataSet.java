// Stand-in for the host platform's API (kd.bos): query result rows held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows = new ArrayList<>();

    /** Rows of values in the order of fieldNames; a row's values are read by field name. */
    public DataSet(String[] fieldNames, List<Object[]> values) {
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < fieldNames.length; i++) {
            index.put(fieldNames[i], i);
        }
        for (Object[] value : values) {
            rows.add(new Row(index, value));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
