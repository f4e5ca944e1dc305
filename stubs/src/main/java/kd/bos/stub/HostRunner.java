// Stand-in for the host platform's API (kd.bos): the start: saves a scenario's records, runs its job and prints the records of the forms it lists.
package kd.bos.stub;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Usage: {@code HostRunner <scenario.json>}. The scenario has "data" (form id → records; ids as given, a basedata
 * field holds the id it references, an entry holds an array of rows, a multi-basedata field an array of ids),
 * "run" (the job) and "print" (form ids).
 */
public final class HostRunner {

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8),
            Feature.OrderedField);
        Map<String, Object> output = new LinkedHashMap<>();
        save(scenario.getJSONObject("data"));
        JSONObject run = scenario.getJSONObject("run");
        if (run != null) {
            switch (run.getString("job")) {
                default:
                    throw new IllegalArgumentException("unknown job: " + run.getString("job"));
            }
        }
        output.put("records", records(scenario.getJSONArray("print")));
        System.out.println(JSON.toJSONString(output, SerializerFeature.PrettyFormat));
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
            case "itemclass":
                return ((Number) value).longValue();
            case "integer":
                return ((Number) value).intValue();
            case "decimal":
            case "amount":
            case "qty":
            case "price":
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
