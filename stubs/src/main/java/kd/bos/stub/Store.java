// Stand-in for the host platform's API (kd.bos): keeps DynamicObjects in H2 tables made from the metadata on first use.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;

/**
 * A main entity's header table has its fields and the pk column fid; an entry table has fentryid, the link fid and
 * fseq; a sub-entry table fdetailid and the link fentryid; a multi-basedata field a table fpkid, link, fbasedataid.
 */
public final class Store {

    /** Tables made so far; {@link Jdbc#reset()} forgets them with the data. */
    static final Set<String> CREATED = new HashSet<>();

    /** One load: the objects of each form read so far, and the basedata values still to link. */
    private static final class Load {
        final Map<String, Map<String, DynamicObject>> forms = new HashMap<>();
        final List<Object[]> pending = new ArrayList<>();
    }

    /** All objects of a form with their entries, sub-entries and basedata references, in pk order. */
    public static List<DynamicObject> loadAll(String formId) {
        Load load = new Load();
        Map<String, DynamicObject> objects = read(formId, load);
        link(load);
        return new ArrayList<>(objects.values());
    }

    /**
     * The stored object of a form with this pk, to be set into a basedata field; an object holding just the pk when
     * none is stored, so that the pk is saved (once loaded, a reference to no stored record reads null).
     */
    public static DynamicObject reference(String formId, Object pk) {
        Load load = new Load();
        DynamicObject object = read(formId, load).get(String.valueOf(pk));
        link(load);
        if (object == null) {
            object = new DynamicObject(MetadataLoader.load(formId));
            object.set("id", pk);
        }
        return object;
    }

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DynamicObjectType type = object.getDataEntityType();
            create(type);
            if (isEmptyPk(object.getPkValue())) {
                object.set("id", DB.genLongId(type.getAlias()));
            }
            remove(type, List.of(object.getPkValue()));
            insert(type, object, null, null);
        }
    }

    public static void delete(String formId, Object[] pks) {
        DynamicObjectType type = MetadataLoader.load(formId);
        create(type);
        remove(type, Arrays.asList(pks));
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0;
    }

    private static Map<String, DynamicObject> read(String formId, Load load) {
        Map<String, DynamicObject> objects = load.forms.get(formId);
        if (objects == null) {
            objects = new LinkedHashMap<>();
            load.forms.put(formId, objects);
            DynamicObjectType type = MetadataLoader.load(formId);
            create(type);
            read(type, null, null, objects, load);
        }
        return objects;
    }

    private static void link(Load load) {
        while (!load.pending.isEmpty()) {
            Object[] p = load.pending.remove(load.pending.size() - 1);
            ((DynamicObject) p[0]).set((String) p[1], read((String) p[2], load).get(String.valueOf(p[3])));
        }
    }

    /** Reads the rows of one table; rows of an entry go into the collection of their parent row. */
    private static void read(DynamicObjectType type, String entry, Map<String, DynamicObject> parents,
                             Map<String, DynamicObject> rows, Load load) {
        String pk = type.getPrimaryKey().getAlias();
        String link = parents == null ? null : ((DynamicObjectType) type.getParent()).getPrimaryKey().getAlias();
        String order = type.getProperties().containsKey("seq") ? "fseq, " + pk : pk;
        try (Statement st = Jdbc.connection().createStatement();
             ResultSet rs = st.executeQuery("select * from " + type.getAlias() + " order by " + order)) {
            while (rs.next()) {
                DynamicObject parent = parents == null ? null : parents.get(String.valueOf(rs.getObject(link)));
                if (parents != null && parent == null) {
                    continue;
                }
                DynamicObject row = new DynamicObject(type, parent);
                row.set("id", rs.getObject(pk));
                for (DynamicProperty prop : type.getProperties().values()) {
                    Object value = prop.getItemType() == null ? rs.getObject(prop.getAlias()) : null;
                    if (value == null) {
                        continue;
                    }
                    if (prop instanceof BasedataProp) {
                        load.pending.add(new Object[]{row, prop.getName(), prop.getRefEntity(), value});
                    } else {
                        row.set(prop.getName(), fromColumn(prop, value));
                    }
                }
                rows.put(String.valueOf(row.getPkValue()), row);
                if (parent != null) {
                    parent.getDynamicObjectCollection(entry).add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        for (DynamicProperty prop : type.getProperties().values()) {
            if (prop.getItemType() != null) {
                read(prop.getItemType(), prop.getName(), rows, new HashMap<>(), load);
            }
        }
    }

    private static Object fromColumn(DynamicProperty prop, Object value) {
        if (value instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        return "multilang".equals(prop.getType()) ? new OrmLocaleValue(value.toString()) : value;
    }

    private static Object toColumn(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    private static void insert(DynamicObjectType type, DynamicObject object, String link, Object parentPk) {
        List<String> columns = new ArrayList<>(List.of(type.getPrimaryKey().getAlias()));
        List<Object> values = new ArrayList<>(List.of(object.getPkValue()));
        if (link != null) {
            columns.add(link);
            values.add(parentPk);
        }
        for (DynamicProperty prop : type.getProperties().values()) {
            if (prop.getItemType() == null) {
                columns.add(prop.getAlias());
                values.add(toColumn(object.get(prop.getName())));
            }
        }
        String sql = "insert into " + type.getAlias() + " (" + String.join(",", columns) + ") values ("
            + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        update(sql, values.toArray());
        for (DynamicProperty prop : type.getProperties().values()) {
            DynamicObjectType rowType = prop.getItemType();
            if (rowType == null) {
                continue;
            }
            int seq = 0;
            for (DynamicObject row : object.getDynamicObjectCollection(prop.getName())) {
                seq++;
                if (isEmptyPk(row.getPkValue())) {
                    row.set("id", DB.genLongId(rowType.getAlias()));
                }
                if (rowType.getProperties().containsKey("seq") && row.getInt("seq") == 0) {
                    row.set("seq", seq);
                }
                insert(rowType, row, type.getPrimaryKey().getAlias(), object.getPkValue());
            }
        }
    }

    /** Deletes the rows with these pks and, first, the rows of their entries. */
    private static void remove(DynamicObjectType type, List<Object> pks) {
        String pk = type.getPrimaryKey().getAlias();
        for (DynamicProperty prop : type.getProperties().values()) {
            DynamicObjectType rowType = prop.getItemType();
            if (rowType == null) {
                continue;
            }
            List<Object> rowPks = new ArrayList<>();
            for (Object parentPk : pks) {
                try (PreparedStatement ps = Jdbc.connection().prepareStatement(
                    "select " + rowType.getPrimaryKey().getAlias() + " from " + rowType.getAlias() + " where " + pk + " = ?")) {
                    ps.setObject(1, parentPk);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            rowPks.add(rs.getObject(1));
                        }
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
            remove(rowType, rowPks);
        }
        for (Object rowPk : pks) {
            update("delete from " + type.getAlias() + " where " + pk + " = ?", rowPk);
        }
    }

    private static void update(String sql, Object... params) {
        try (PreparedStatement ps = Jdbc.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** Makes the tables of an entity and its entries unless they exist. */
    private static void create(DynamicObjectType type) {
        if (!CREATED.add(type.getAlias())) {
            return;
        }
        StringBuilder sql = new StringBuilder("create table if not exists " + type.getAlias() + " ("
            + type.getPrimaryKey().getAlias() + " " + sqlType(type.getPrimaryKey()) + " primary key");
        if (type.getParent() != null) {
            DynamicProperty parentPk = ((DynamicObjectType) type.getParent()).getPrimaryKey();
            sql.append(", ").append(parentPk.getAlias()).append(' ').append(sqlType(parentPk));
        }
        for (DynamicProperty prop : type.getProperties().values()) {
            if (prop.getItemType() == null) {
                sql.append(", ").append(prop.getAlias()).append(' ').append(sqlType(prop));
            }
        }
        try (Statement st = Jdbc.shared().createStatement()) {
            st.execute(sql.append(')').toString());
        } catch (SQLException e) {
            throw new IllegalStateException(sql.toString(), e);
        }
        for (DynamicProperty prop : type.getProperties().values()) {
            if (prop.getItemType() != null) {
                create(prop.getItemType());
            }
        }
    }

    private static String sqlType(DynamicProperty prop) {
        if (prop instanceof BasedataProp) {
            return sqlType(MetadataLoader.load(prop.getRefEntity()).getPrimaryKey());
        }
        switch (prop.getType()) {
            case "integer":
                return "int";
            case "long":
                return "bigint";
            case "decimal":
            case "amount":
            case "qty":
                return "decimal(38,10)";
            case "boolean":
                return "boolean";
            case "date":
                return "timestamp";
            default:
                return "varchar";
        }
    }
}
