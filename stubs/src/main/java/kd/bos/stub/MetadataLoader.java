// Stand-in for the host platform's API (kd.bos): reads metadata/<formId>.json from the classpath into entity types.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.SubEntryProp;

public final class MetadataLoader {

    private static final Map<String, MainEntityType> CACHE = new HashMap<>();

    public static synchronized MainEntityType load(String formId) {
        MainEntityType type = CACHE.get(formId);
        if (type == null) {
            type = read(formId);
            CACHE.put(formId, type);
        }
        return type;
    }

    private static MainEntityType read(String formId) {
        JSONObject json;
        try (InputStream in = MetadataLoader.class.getClassLoader().getResourceAsStream("metadata/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for form " + formId);
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String table = json.getString("table");
        String pkType = "string".equals(json.getString("pkType")) ? "text" : "long";
        LocaleString displayName = new LocaleString(json.getString("displayName"));
        MainEntityType type = "bill".equals(json.getString("type"))
            ? new BillEntityType(formId, table, displayName, pkType, json.getString("dbRoute"), json.getLong("tableId"))
            : new MainEntityType(formId, table, displayName, pkType, json.getString("dbRoute"), json.getLong("tableId"));
        type.setInheritFrom(json.getString("inheritFrom"));
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                Map<String, Object> op = new HashMap<>();
                op.put("key", key);
                op.put("name", Map.of("zh_CN", ops.getString(key)));
                type.getOperations().add(op);
            }
        }
        fill(type, json);
        return type;
    }

    /** Adds the fields and entries of one entity, then sets the currency fields of its amount fields. */
    private static void fill(DynamicObjectType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (type instanceof EntryType) {
            type.getProperties().put("seq", new DynamicProperty("seq", "fseq", "integer", new LocaleString("seq"), type));
        }
        if (fields != null) {
            for (String name : fields.keySet()) {
                Object def = fields.get(name);
                JSONObject field = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
                String word = def instanceof JSONObject ? field.getString("type") : (String) def;
                String column = field.containsKey("column") ? field.getString("column") : "f" + name;
                LocaleString display = new LocaleString(field.containsKey("name") ? field.getString("name") : name);
                DynamicProperty prop = property(name, column, word, display, type);
                prop.setControlPropName(field.getString("control"));
                if (word.startsWith("mulbasedata:")) {
                    DynamicObjectType rowType = new DynamicObjectType(name, type.getAlias() + "_" + name, display, type,
                        "fpkid", "long");
                    rowType.getProperties().put("fbasedataid", new BasedataProp("fbasedataid", "fbasedataid",
                        "basedata:" + prop.getRefEntity(), display, rowType));
                    prop.setItemType(rowType);
                }
                type.getProperties().put(name, prop);
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(name);
                String table = entry.containsKey("table") ? entry.getString("table") : type.getAlias() + "_" + name;
                LocaleString display = new LocaleString(entry.containsKey("displayName") ? entry.getString("displayName") : name);
                boolean sub = type instanceof EntryType;
                EntryType entryType = sub ? new SubEntryType(name, table, display, type, "fdetailid")
                    : new EntryType(name, table, display, type, "fentryid");
                DynamicProperty prop = sub ? new SubEntryProp(name, table, "entry", display, type)
                    : new DynamicProperty(name, table, "entry", display, type);
                prop.setItemType(entryType);
                type.getProperties().put(name, prop);
                fill(entryType, entry);
            }
        }
        for (DynamicProperty prop : type.getProperties().values()) {
            if (prop.getControlPropName() == null && prop instanceof AmountProp) {
                prop.setControlPropName(control(type, CurrencyProp.class));
            }
        }
    }

    /** The first field of the given class on the entity or, failing that, on its parents. */
    private static String control(DynamicObjectType type, Class<?> propClass) {
        for (DynamicProperty prop : type.getProperties().values()) {
            if (propClass.isInstance(prop)) {
                return prop.getName();
            }
        }
        IDataEntityType parent = type.getParent();
        return parent instanceof DynamicObjectType ? control((DynamicObjectType) parent, propClass) : null;
    }

    private static DynamicProperty property(String name, String column, String word, LocaleString display,
                                            DynamicObjectType owner) {
        String kind = word.contains(":") ? word.substring(0, word.indexOf(':')) : word;
        switch (kind) {
            case "amount":
                return new AmountProp(name, column, word, display, owner);
            case "qty":
                return new QtyProp(name, column, word, display, owner);
            case "basedata":
                return new BasedataProp(name, column, word, display, owner);
            case "currency":
                return new CurrencyProp(name, column, word, display, owner);
            case "combo":
                return new ComboProp(name, column, word, display, owner);
            default:
                return new DynamicProperty(name, column, word, display, owner);
        }
    }
}
