// Stand-in for the host platform's API (kd.bos): values of new entry rows, by field; a field's n-th value goes to row n.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    final Map<String, List<Object>> values = new LinkedHashMap<>();

    public void addField(String field, Object... fieldValues) {
        values.computeIfAbsent(field, k -> new ArrayList<>()).addAll(Arrays.asList(fieldValues));
    }
}
