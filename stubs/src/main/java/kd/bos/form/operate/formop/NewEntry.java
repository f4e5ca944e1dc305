// Stand-in for the host platform's API (kd.bos): the "new entry row" form operation and its parameters ("entryId").
package kd.bos.form.operate.formop;

import java.util.HashMap;
import java.util.Map;

public class NewEntry {

    private final Map<String, Object> parameter = new HashMap<>();

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
