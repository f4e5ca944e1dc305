// Stand-in for the host platform's API (kd.bos): the function library, by name (a bare host registers none).
package kd.bos.entity.function;

import java.util.HashMap;
import java.util.Map;

public class FunctionManage {

    private static final FunctionManage INSTANCE = new FunctionManage();

    private final Map<String, FuncDef> funcMap = new HashMap<>();

    public static FunctionManage get() {
        return INSTANCE;
    }

    public Map<String, FuncDef> getFuncMap() {
        return funcMap;
    }
}
