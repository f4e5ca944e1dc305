// Stand-in for the host platform's API (kd.bos): the start: saves a scenario's records, runs its job and prints the records of the forms it lists.
package kd.bos.stub;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.ReverseFeeShareEngine;
import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.FeeShareActionFactory;
import kd.mpscmm.mscommon.feeshare.business.engine.action.FeeShareActionProcessor;

/**
 * Usage: {@code HostRunner <scenario.json>}. The scenario has "data" (form id → records; ids as given, a basedata
 * field holds the id it references, an entry holds an array of rows, a multi-basedata field an array of ids),
 * "run" (the job) and "print" (form ids).
 */
public final class HostRunner {

    public static void main(String[] args) throws Exception {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8),
            Feature.OrderedField);
        Map<String, Object> output = new LinkedHashMap<>();
        save(scenario.getJSONObject("data"));
        Object runs = scenario.get("run");
        List<Object> results = new ArrayList<>();
        for (Object job : runs instanceof JSONArray ? (JSONArray) runs : runs == null ? List.of() : List.of(runs)) {
            JSONObject run = (JSONObject) job;
            switch (run.getString("job")) {
                case "flow":
                    results.add(flow(run));
                    break;
                case "manual":
                    results.add(manual(run));
                    break;
                case "auto":
                    results.add(auto(run));
                    break;
                case "reverse":
                    results.add(reverse(run));
                    break;
                case "form":
                    results.add(form(run));
                    break;
                case "call":
                    results.add(call(run));
                    break;
                default:
                    throw new IllegalArgumentException("unknown job: " + run.getString("job"));
            }
        }
        if (runs != null) {
            output.put("result", runs instanceof JSONArray ? results : results.get(0));
        }
        output.put("records", records(scenario.getJSONArray("print")));
        System.out.println(JSON.toJSONString(output, SerializerFeature.PrettyFormat));
    }

    /** Flow share: the bills named by billno, run on the operation as the validation form runs it. */
    private static Object flow(JSONObject run) {
        String entity = run.getString("entity");
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id,billno",
            new QFilter("billno", "in", run.getJSONArray("billnos")).toArray())) {
            ids.add(bill.getPkValue());
        }
        return execute(FeeShareExecuteContext.createFlow(entity, ids, run.getString("op")),
            FeeShareActionFactory.getFlowConfigLoadActions());
    }

    /** Reverse share: the bills named by billno, on the operation, as the validation form reverses them; returns their numbers. */
    private static Object reverse(JSONObject run) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(run.getString("entity"), "id,billno",
            new QFilter("billno", "in", run.getJSONArray("billnos")).toArray());
        ReverseFeeShareEngine.execute(bills, run.getString("op"), null);
        List<Object> billnos = new ArrayList<>();
        for (DynamicObject bill : bills) {
            billnos.add(bill.getString("billno"));
        }
        return billnos;
    }

    /**
     * Manual share: "wftype", "scheme", "date", "amounts" (one map of entry pk to amount per bill config of the
     * type, in its order) and "params" ("entry": bill config index to key, "entrywfmainfieldmap": key to
     * "field@@method").
     */
    private static Object manual(JSONObject run) {
        List<Map<Object, BigDecimal>> amounts = new ArrayList<>();
        for (Object item : run.getJSONArray("amounts")) {
            Map<Object, BigDecimal> map = new LinkedHashMap<>();
            ((JSONObject) item).forEach((pk, amount) -> map.put(Long.valueOf(pk), new BigDecimal(amount.toString())));
            amounts.add(map);
        }
        Map<String, Object> params = new HashMap<>(run.getJSONObject("params"));
        Map<Object, Object> entry = new HashMap<>();
        ((JSONObject) params.get("entry")).forEach((index, key) -> entry.put(Integer.valueOf(index), key));
        params.put("entry", entry);
        return execute(FeeShareExecuteContext.createManual(run.getLong("wftype"), schema(run), date(run), amounts, params),
            FeeShareActionFactory.getManualConfigLoadActions());
    }

    /**
     * Automatic share: "wftype", "scheme", "date", "params" and "conditions" (bill config id to "pageFilter",
     * "wfTypeFilter", "wfTypeCFilter"; a JSON object value is passed as its text).
     */
    private static Object auto(JSONObject run) {
        Map<String, Map<String, String>> conditions = new HashMap<>();
        run.getJSONObject("conditions").forEach((billConfigId, condition) -> {
            Map<String, String> map = new HashMap<>();
            ((JSONObject) condition).forEach((key, value) ->
                map.put(key, value instanceof String ? (String) value : JSON.toJSONString(value)));
            conditions.put(billConfigId, map);
        });
        Map<String, Object> params = run.containsKey("params") ? new HashMap<>(run.getJSONObject("params")) : new HashMap<>();
        return execute(FeeShareExecuteContext.createAuto(run.getLong("wftype"), schema(run), date(run), params, conditions),
            FeeShareActionFactory.getAutoConfigLoadActions());
    }

    private static Map<String, Object> schema(JSONObject run) {
        Map<String, Object> schema = new HashMap<>();
        schema.put("sub_wf_scheme", run.getLong("scheme"));
        return schema;
    }

    private static Date date(JSONObject run) {
        return run.getString("date") == null ? null : (Date) convert(new DynamicProperty("date", null, "date", null, null), run.get("date"));
    }

    /** Runs the actions in a new transaction and returns the execute info (what was not shared, and why). */
    private static Object execute(FeeShareExecuteContext context, List<AbstractFeeShareAction> actions) {
        try (TXHandle tx = TX.requiresNew()) {
            FeeShareActionProcessor.build(actions).doProcess(context);
        }
        return context.getExecuteInfo().getExecuteFailInfos();
    }

    /**
     * Validation form: opens "form" from its metadata with the plug-in it names, fills "values" (the form's data,
     * as a record), then replays "steps": {"set": field, "value", "row"}, {"select": entry, "rows": [..]},
     * {"f7": field}, {"click": key}, {"newentry": entry}. A business exception is shown as a warning.
     */
    private static Object form(JSONObject run) throws Exception {
        String formId = run.getString("form");
        JSONObject meta;
        try (InputStream in = HostRunner.class.getClassLoader().getResourceAsStream("metadata/" + formId + ".json")) {
            meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        FormView view = new FormView(formId);
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(meta.getString("plugin"))
            .getDeclaredConstructor().newInstance();
        view.addPlugin(plugin);
        plugin.registerListener(new EventObject(plugin));
        IDataModel model = view.getModel();
        if (run.containsKey("values")) {
            fill(model.getDataEntity(), run.getJSONObject("values"));
        }
        List<Object> f7 = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        for (Object item : run.getJSONArray("steps")) {
            JSONObject step = (JSONObject) item;
            try {
                if (step.containsKey("set")) {
                    String key = step.getString("set");
                    Object value = step.get("value");
                    model.setValue(key, value == null ? null : convert(model.getDataEntityType().findProperty(key), value),
                        step.containsKey("row") ? step.getIntValue("row") : -1);
                } else if (step.containsKey("select")) {
                    ((EntryGrid) view.getControl(step.getString("select"))).selectRows(
                        step.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray());
                } else if (step.containsKey("f7")) {
                    f7.add(openF7(view, step.getString("f7")));
                } else if (step.containsKey("click")) {
                    view.getControl(step.getString("click")).click();
                } else if (step.containsKey("newentry")) {
                    NewEntry op = new NewEntry();
                    op.getParameter().put("entryId", step.getString("newentry"));
                    plugin.beforeDoOperation(new BeforeDoOperationEventArgs(op));
                }
            } catch (KDBizException e) {
                view.getNotifications().add("warning: " + e.getMessage());
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("f7", f7);
        result.put("shown", view.getNotifications());
        Map<String, Object> combos = new LinkedHashMap<>();
        for (IDataEntityProperty prop : model.getDataEntityType().getAllFields().values()) {
            if (prop instanceof ComboProp && view.getControl(prop.getName()) instanceof ComboEdit) {
                Map<String, String> items = new LinkedHashMap<>();
                for (ComboItem comboItem : ((ComboEdit) view.getControl(prop.getName())).getComboItems()) {
                    items.put(comboItem.getValue(), comboItem.getCaption().toString());
                }
                if (!items.isEmpty()) {
                    combos.put(prop.getName(), items);
                }
            }
        }
        result.put("combo", combos);
        result.put("values", toMap(model.getDataEntity()));
        return result;
    }

    /** Opens a basedata field's list (F7): its filters, whether it was cancelled, and the records it lists. */
    private static Object openF7(FormView view, String key) {
        BeforeF7SelectEvent event = ((BasedataEdit) view.getControl(key)).openF7();
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        QFilter listFilter = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getFilter();
        if (listFilter != null) {
            filters.add(listFilter);
        }
        List<Object> list = new ArrayList<>();
        for (DynamicObject object : Store.loadAll(view.getModel().getDataEntityType().findProperty(key).getRefEntity())) {
            if (!event.isCancel() && filters.stream().allMatch(filter -> filter.test(object))) {
                list.add(object.getPkValue());
            }
        }
        Map<String, Object> f7 = new LinkedHashMap<>();
        f7.put("field", key);
        f7.put("filters", filters.stream().map(QFilter::toString).toList());
        f7.put("cancel", event.isCancel());
        f7.put("list", list);
        return f7;
    }

    /**
     * A public static method by "class", "method" and "args" (each converted to its parameter's type: a number,
     * text, date, a list as a set of longs, {"form", "id"} as the stored object); with "new" (constructor args) the
     * class is built first and the method called on it. Returns the result, objects as maps.
     */
    private static Object call(JSONObject run) throws Exception {
        Class<?> type = Class.forName(run.getString("class"));
        Object target = null;
        if (run.containsKey("new")) {
            for (Constructor<?> constructor : type.getConstructors()) {
                Object[] values = args(constructor, run.getJSONArray("new"));
                if (values != null) {
                    target = constructor.newInstance(values);
                    break;
                }
            }
        }
        for (Method method : type.getMethods()) {
            Object[] values = method.getName().equals(run.getString("method"))
                && (target != null || Modifier.isStatic(method.getModifiers())) ? args(method, run.getJSONArray("args")) : null;
            if (values != null) {
                return result(method.invoke(target, values));
            }
        }
        throw new IllegalArgumentException("no method " + run.getString("method") + " for these arguments");
    }

    /** The JSON arguments as the parameter types take them, or null when they do not fit. */
    private static Object[] args(Executable executable, JSONArray args) {
        Class<?>[] types = executable.getParameterTypes();
        if (types.length != (args == null ? 0 : args.size())) {
            return null;
        }
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            Class<?> t = types[i];
            if (arg == null) {
                values[i] = null;
            } else if ((t == long.class || t == Long.class) && arg instanceof Number) {
                values[i] = ((Number) arg).longValue();
            } else if ((t == int.class || t == Integer.class) && arg instanceof Number) {
                values[i] = ((Number) arg).intValue();
            } else if ((t == boolean.class || t == Boolean.class) && arg instanceof Boolean) {
                values[i] = arg;
            } else if (t == BigDecimal.class && arg instanceof Number) {
                values[i] = new BigDecimal(arg.toString());
            } else if (t == String.class && arg instanceof String) {
                values[i] = arg;
            } else if (t == Date.class && arg instanceof String) {
                values[i] = convert(new DynamicProperty("date", null, "date", null, null), arg);
            } else if (Collection.class.isAssignableFrom(t) && arg instanceof JSONArray) {
                Set<Object> set = new HashSet<>();
                for (Object e : (JSONArray) arg) {
                    set.add(e instanceof Number ? (Object) ((Number) e).longValue() : e);
                }
                values[i] = set;
            } else if (t == DynamicObject.class && arg instanceof JSONObject) {
                values[i] = BusinessDataServiceHelper.loadSingle(((JSONObject) arg).get("id"), ((JSONObject) arg).getString("form"));
            } else {
                return null;
            }
        }
        return values;
    }

    /** A call's result for printing: objects as maps, arrays and collections as lists, map keys as text. */
    private static Object result(Object value) {
        if (value instanceof DynamicObject) {
            return toMap((DynamicObject) value);
        } else if (value instanceof Object[]) {
            return result(Arrays.asList((Object[]) value));
        } else if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object e : (Collection<?>) value) {
                list.add(result(e));
            }
            return list;
        } else if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), result(v)));
            return map;
        } else if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value;
    }

    /** Saves the records of each form. */
    public static void save(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String formId : data.keySet()) {
            JSONArray records = data.getJSONArray(formId);
            DynamicObject[] objects = new DynamicObject[records.size()];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = new DynamicObject(MetadataLoader.load(formId));
                fill(objects[i], records.getJSONObject(i));
            }
            Store.save(objects);
        }
    }

    private static void fill(DynamicObject object, JSONObject record) {
        DynamicObjectType type = object.getDataEntityType();
        for (String name : record.keySet()) {
            DynamicProperty prop = "id".equals(name) ? type.getPrimaryKey() : type.getProperties().get(name);
            Object value = record.get(name);
            if (prop != null && prop.getItemType() != null) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                for (Object row : (JSONArray) value) {
                    if (row instanceof JSONObject) {
                        fill(rows.addNew(), (JSONObject) row);
                    } else {
                        rows.addNew().set("fbasedataid", row);
                    }
                }
            } else {
                object.set(name, prop == null || value == null ? value : convert(prop, value));
            }
        }
    }

    /** A JSON value as the field's type holds it. */
    private static Object convert(DynamicProperty prop, Object value) {
        String word = prop.getRefEntity() == null ? prop.getType()
            : MetadataLoader.load(prop.getRefEntity()).getPrimaryKey().getType();
        switch (word) {
            case "long":
                return ((Number) value).longValue();
            case "integer":
                return ((Number) value).intValue();
            case "decimal":
            case "amount":
            case "qty":
                return new BigDecimal(value.toString());
            case "date":
                try {
                    String text = value.toString();
                    return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e);
                }
            default:
                return value;
        }
    }

    /** The stored records of the forms, by form id. */
    public static Map<String, Object> records(JSONArray formIds) {
        Map<String, Object> records = new LinkedHashMap<>();
        for (int i = 0; formIds != null && i < formIds.size(); i++) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject object : Store.loadAll(formIds.getString(i))) {
                list.add(toMap(object));
            }
            records.put(formIds.getString(i), list);
        }
        return records;
    }

    /** An object as a map: its pk and fields; a basedata value as its pk, an entry as a list of rows. */
    public static Map<String, Object> toMap(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", object.getPkValue());
        for (DynamicProperty prop : object.getDataEntityType().getProperties().values()) {
            Object value = object.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(prop.getType().startsWith("mulbasedata:") ? row.get("fbasedataid_id") : toMap(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof LocaleString) {
                value = value.toString();
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            map.put(prop.getName(), value);
        }
        return map;
    }
}
