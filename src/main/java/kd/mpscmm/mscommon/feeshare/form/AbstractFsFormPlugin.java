/*
 * Adds shared behaviour for these forms, which subclasses tailor through two hooks. Adding a row
 * to a sub-entry is blocked until a row of its parent entry has focus. After a copy, the field
 * named by presetKey is reset to false. Lookup (F7) selection runs through buildF7SelectFilter.
 * The value getters throw a warning naming the field when a required value is missing.
 * addF7Listener must be called for a field before beforeF7Select runs for it.
 */
package kd.mpscmm.mscommon.feeshare.form;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;
import kd.mpscmm.mscommon.writeoff.common.util.WfWarnException;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;

public abstract class AbstractFsFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the new-entry-row operation is checked; every other operation passes through
        // unchanged.
        if (args.getSource() instanceof NewEntry) {
            NewEntry newEntry = (NewEntry)args.getSource();
            String entryKey = String.valueOf(newEntry.getParameter().get("entryId"));
            if (StringUtils.isEmpty(entryKey)) {
                return;
            }
            // The entry key is looked up among all entities of the form, so a key that is not an
            // entity gives null and the sub-entry check below is skipped.
            Map<String, EntityType> allEntities = this.getModel().getDataEntityType().getAllEntities();
            EntityType entityType = allEntities.get(entryKey);
            if (entityType instanceof SubEntryType) {
                // 当前分录是一个子分录，需先选中父分录行
                IDataEntityType pIDataEntityType  = ((SubEntryType)entityType).getParent();
                // The parent entry's grid is found by the parent entity name; getFocusRow gives -1
                // when no parent row has focus, and then the operation is stopped with a warning
                // naming the parent entry.
                int pFocusIndex = ((EntryGrid)this.getControl(pIDataEntityType.getName())).getEntryState().getFocusRow();
                String  pName = pIDataEntityType.getDisplayName().getLocaleValue();
                if (pFocusIndex == -1) {
                    throw new WfWarnException(FormLang.plsParentEntrySelect(pName));
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 复制数据后需重置为 false 的属性名，返回空则不处理
     */
    protected String presetKey() {
        // Null switches off the reset in afterCopyData; a subclass returns the key of a boolean
        // field to have it cleared on every copied bill.
        return null;
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        String presetKey = this.presetKey();
        // For example, if presetKey returns a checkbox key, the copied bill starts with that box
        // false rather than the value copied from the source.
        if (StringUtils.isNotEmpty(presetKey)) {
            this.getModel().setValue(presetKey, false);
        }
    }

    public void addF7Listener(String... f7Name) {
        // Registers this plugin itself as the listener, so beforeF7Select below handles the lookup
        // events.
        this.addF7Listener(this, f7Name);
    }

    public void addF7Listener(BeforeF7SelectListener listener, String... f7Name) {
        FormUtils.addF7Listener(listener, this, f7Name);
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        try {
            // The subclass hook gets the property name as its key; a null result leaves the lookup
            // list without an extra filter.
            QFilter filter = buildF7SelectFilter(event.getProperty().getName(), event);
            if (filter != null) {
                ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
        }
        catch (KDBizException e) {
            // A business exception from the hook cancels the lookup instead of propagating, so the
            // lookup list does not open.
            event.setCancel(true);
            // 通过编码赋值时出现异常，不进行提醒
            if (!event.getSourceMethod().equals("setItemByNumber")) {
                getView().showTipNotification(e.getMessage());
            }
        }
    }

    /**
     * f7过滤条件构建
     */
    protected QFilter buildF7SelectFilter(String key, BeforeF7SelectEvent event) {
        // Default adds no filter; subclasses override this to restrict the lookup for a given key.
        return null;
    }

    /**
     * Returns the head field value, or throws a warning naming the field when it is null, so
     * callers need no null check.
     */
    protected Object getValue(String key) {
        Object value = this.getModel().getValue(key);
        if (value == null) {
            this.keyNoValue(key);
        }
        return value;
    }

    /**
     * Unlike getValue, an empty string also counts as missing here.
     */
    protected String getStrValue(String key) {
        String value = (String)this.getModel().getValue(key);
        if (StringUtils.isEmpty(value)) {
            this.keyNoValue(key);
        }
        return value;
    }

    /**
     * Row variant: reads the field at the given entry row index and applies the same null rule.
     */
    protected Object getValue(String key, int index) {
        Object value = this.getModel().getValue(key, index);
        if (value == null) {
            this.entryKetNoValue(key, index);
        }
        return value;
    }

    protected String getStrValue(String key, int index) {
        String value = (String)this.getModel().getValue(key, index);
        if (StringUtils.isEmpty(value)) {
            this.entryKetNoValue(key, index);
        }
        return value;
    }

    /**
     * Always throws; the resource message is filled with the property's localized display name,
     * asking the user to enter that field first.
     */
    private void entryKetNoValue(String key, int index) {
        MainEntityType entityType = this.getModel().getDataEntityType();
        IDataEntityProperty findProperty = entityType.findProperty(key);
        throw new WfWarnException(
            String.format(ResManager.loadKDString("请先录入%s。", "AbstractWfFormPlugin_0", "mpscmm-mscommon-feeshare",
                new Object[0]), findProperty.getDisplayName().getLocaleValue()));
    }

    /**
     * Always throws the same "enter this field first" warning, built for a head field.
     */
    private void keyNoValue(String key) {
        MainEntityType entityType = this.getModel().getDataEntityType();
        IDataEntityProperty findProperty = entityType.findProperty(key);
        throw new WfWarnException(
            String.format(ResManager.loadKDString("请先录入%s。", "AbstractWfFormPlugin_0", "mpscmm-mscommon-feeshare",
                new Object[0]), findProperty.getDisplayName().getLocaleValue()));
    }

}
