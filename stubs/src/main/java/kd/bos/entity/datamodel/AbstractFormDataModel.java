// Stand-in for the host platform's API (kd.bos): the form model, a DynamicObject of the form's entity with its entries and sub-entries.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractFormDataModel implements IDataModel {

    private final MainEntityType entityType;
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<Consumer<PropertyChangedArgs>> changeListeners = new ArrayList<>();
    private boolean initializing;

    protected AbstractFormDataModel(MainEntityType entityType) {
        this.entityType = entityType;
        this.dataEntity = new DynamicObject(entityType);
    }

    public void addPropertyChangedListener(Consumer<PropertyChangedArgs> listener) {
        changeListeners.add(listener);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The focus row of an entry, -1 when none. */
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    /** A header field ignores the row; an entry field without a row (-1) reads the entry's focus row. */
    @Override
    public Object getValue(String key, int rowIndex) {
        return owner(key, rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /** Sets the value and, outside beginInit/endInit, tells the listeners when it changed. */
    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject owner = owner(key, rowIndex);
        Object oldValue = owner.get(key);
        owner.set(key, value);
        Object newValue = owner.get(key);
        if (!initializing && !Objects.equals(oldValue, newValue)) {
            PropertyChangedArgs args = new PropertyChangedArgs(entityType.findProperty(key), new ChangeData(newValue));
            for (Consumer<PropertyChangedArgs> listener : changeListeners) {
                listener.accept(args);
            }
        }
    }

    /** Clears an entry; a sub-entry is cleared under its parent's focus row. */
    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        if (rows != null) {
            rows.clear();
        }
        currentRows.remove(entryKey);
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    /** Adds one row per value index; a collection value fills the new row's sub-entry of that name. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = rows(entryKey);
        int count = 0;
        for (List<Object> values : valueSetter.values.values()) {
            count = Math.max(count, values.size());
        }
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, List<Object>> field : valueSetter.values.entrySet()) {
                Object value = i < field.getValue().size() ? field.getValue().get(i) : null;
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection subRows = row.getDynamicObjectCollection(field.getKey());
                    for (DynamicObject source : (DynamicObjectCollection)value) {
                        DynamicObject subRow = subRows.addNew();
                        for (String name : subRows.getDynamicObjectType().getProperties().keySet()) {
                            subRow.set(name, source.get(name));
                        }
                    }
                } else {
                    row.set(field.getKey(), value);
                }
            }
        }
    }

    private DynamicObject owner(String key, int rowIndex) {
        IDataEntityType owner = entityType.findProperty(key).getParent();
        if (!(owner instanceof EntryType)) {
            return dataEntity;
        }
        String entryKey = owner.getName();
        return rows(entryKey).get(rowIndex < 0 ? getEntryCurrentRowIndex(entryKey) : rowIndex);
    }

    private DynamicObjectCollection rows(String entryKey) {
        EntityType entry = entityType.getAllEntities().get(entryKey);
        if (!(entry instanceof SubEntryType)) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        String parentKey = ((SubEntryType)entry).getParent().getName();
        int parentRow = getEntryCurrentRowIndex(parentKey);
        return parentRow < 0 ? null : rows(parentKey).get(parentRow).getDynamicObjectCollection(entryKey);
    }
}
