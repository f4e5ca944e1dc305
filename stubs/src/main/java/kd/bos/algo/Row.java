// Stand-in for the host platform's API (kd.bos): one row of a DataSet, read by field name.
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Integer> index;
    private final Object[] values;

    Row(Map<String, Integer> index, Object[] values) {
        this.index = index;
        this.values = values;
    }

    public Object get(String field) {
        return values[index.get(field)];
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : Long.valueOf(((Number) value).longValue());
    }
}
