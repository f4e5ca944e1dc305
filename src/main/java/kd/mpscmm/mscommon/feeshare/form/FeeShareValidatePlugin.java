/*
 * Runs fee-share processing on bills the user picks, for trying out the setup. The user chooses a
 * bill type, whose lookup is limited to bill types of enabled write-off types of business type B;
 * that choice also fills the operation combo. The user then selects rows in the bill list and
 * presses a button. clickMatch clears the result entries, loads the selected bills by number and
 * runs an action chain in a new transaction. parseResult then writes each match group as a row,
 * with its fee-share objects and pre-match rows as nested sub-entries, and puts failure details in
 * a text field. Reverse write-off clears the same entries and hands the loaded bills to
 * ReverseFeeShareEngine.
 */
package kd.mpscmm.mscommon.feeshare.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.ReverseFeeShareEngine;
import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.FeeShareActionProcessor;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.BillSelectFieldLoadAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.FlowBillFsExecuteAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.FlowBillGroupAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.FlowFeeShareLoadAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.LoadMatchRuleAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.LoadShareRuleAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.LoadWriteBackRuleAction;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.writeoff.common.log.WriteOffExeucteInfo;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;

public class FeeShareValidatePlugin extends AbstractFsFormPlugin implements ClickListener {

    private static final String ENTRY_BILL_LIST = "billlist"; // 关联单据列表
    private static final String BILLNO = "billno"; // 关联单据单据编号

    protected static final String BILL_TYPE = "billtype"; // 关联单据 -> 单据类型

    private static final String SEARCH = "fsconfsearch";
    private static final String PRE_MATCH = "fsprematch";
    private static final String WFEXECUTE = "fsexecute";
    private static final String UN_WFEXECUTE = "fsunexecute";

    public static final String SEARCH_WRITEOFF_TYPE = "writeofftype";
    public static final String BILLNO_DISPLAY = "billno_display";

    /**
     * 事件注册
     */
    @Override
    public void registerListener(EventObject e) {
        // Attaches this plugin to the bill type field directly, so beforeF7Select below receives
        // its lookup events.
        FormUtils.addF7Listener(this, BILL_TYPE);
        addClickListeners(SEARCH, WFEXECUTE, "selectok", "showselectfield", "billquery", PRE_MATCH, "schemematch",
            UN_WFEXECUTE);
    }

    /**
     * F7选择前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        // The base runs buildF7SelectFilter, which this class does not override, so the
        // restriction comes from the custom filter added below.
        super.beforeF7Select(event);

        // 获取界面控件
        Control control = (Control)event.getSource();

        if (BILL_TYPE.equals(control.getKey())) {
            beforeBillTypeSelect(event);
        }
    }

    /**
     * 关联单据 -> 单据类型 F7选择事件
     * 
     * @param event
     */
    private void beforeBillTypeSelect(BeforeF7SelectEvent event) {
        // 查询所有启用的，核销业务类型为B的核销类型
        DynamicObjectCollection datas = QueryServiceHelper.query("msmod_writeofftype",
            "id, writeoffbillentry.writeoffbilltype",
            new QFilter("writeofftype", "=", "B").and("enable", "=", true).toArray());
        // 符合条件的核销类型对应的单据类型
        Set<Object> billtypes = new HashSet<>(16);
        // The query flattens the bill-type entry of each write-off type, giving one row per entry
        // row; a type with several bill types adds several ids, and the set removes repeats.
        for (DynamicObject data : datas) {
            billtypes.add(data.get("writeoffbillentry.writeoffbilltype"));
        }
        // 使用自定义过滤器来过滤出指定单据来
        event.addCustomQFilter(new QFilter("id", "in", billtypes));
    }

    /**
     * 控件的监听
     * 
     * @param e
     */
    @Override
    public void click(EventObject e) {

        super.click(e);

        String key = FormUtils.getControlEventKey(e);

        // The bill type is read before the switch through the base getValue, which throws a
        // warning when it is empty, so any registered button requires a bill type, including the
        // ones with no case below.
        String billtype = getBillType();

        switch (key) {
            case SEARCH:
                // 验证单据匹配分组
                this.clickMatch(billtype, this.getGroupActions());
                break;
            case WFEXECUTE:
                // 执行费用分摊
                this.clickMatch(billtype, this.getExecuteActions());
                break;
            case PRE_MATCH:
                // 预匹配
                this.clickMatch(billtype, this.getPreExecuteActions());
                break;
            case UN_WFEXECUTE:
                // 费用分摊反核销
                this.unexecute(billtype);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case BILL_TYPE:
                this.billTypeChange(e);
                break;
        }
    }

    /**
     * 单据类型变更，刷新单据操作下拉项
     * 
     * @param e
     */
    private void billTypeChange(PropertyChangedArgs e) {
        // Only the first change in the set is read; clearing the bill type (null) leaves the combo
        // items as they were.
        DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
        if (newValue != null) {
            // 单据类型对应单据的的所有操作
            List<ComboItem> operationItems = new ArrayList<ComboItem>(16);
            // The bill type's number is used as the form id whose operations are listed; each
            // operation's name map becomes the item caption and its key the item value.
            String formId = newValue.getString("number");
            // 查询单据全部操作
            List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
            for (Map<String, Object> op : ops) {
                String opKey = (String)op.get("key");
                operationItems.add(new ComboItem(LocaleString.fromMap((Map)op.get("name")), opKey));
            }
            // 获取核销操作下拉combo
            ComboEdit woffEdit = (ComboEdit)this.getView().getControl("writeoffop");
            // 设置combo
            woffEdit.setComboItems(operationItems);
        }
    }

    /**
     * 分摊核销反核销
     * 
     * @param billtype
     */
    private void unexecute(String billtype) {
        // 清空分摊核销分组信息
        this.getModel().deleteEntryData("schemeset_entry");
        // 清空分组分录数据
        this.getModel().deleteEntryData("subentryentity");
        // 清空预匹配数据
        this.getModel().deleteEntryData("submatchentry");
        // The results are cleared first so that stale groups from an earlier run are not left on
        // screen, even when nothing is selected.
        this.getModel().setValue("executeinfo", "");

        List<DynamicObject> selectedBills = getSelectedBill(billtype);
        if (selectedBills.isEmpty()) {
            return;
        }
        // The operation comes from the base getValue, so an empty operation combo stops the
        // reversal with a warning before the engine runs.
        String op = (String)this.getValue("writeoffop");
        // 反核销处理
        ReverseFeeShareEngine.execute(selectedBills.toArray(new DynamicObject[selectedBills.size()]), op, null);
    }

    /**
     * 执行指定action并显示结果
     * 
     * @param billtype
     * @param actions
     */
    private FeeShareExecuteContext clickMatch(String billtype, List<AbstractFeeShareAction> actions) {
        // 清空分摊核销分组信息
        this.getModel().deleteEntryData("schemeset_entry");
        // 清空分组分录数据
        this.getModel().deleteEntryData("subentryentity");
        // 清空预匹配数据
        this.getModel().deleteEntryData("submatchentry");
        // Clearing comes before the selection check, so pressing a button with no rows selected
        // still empties the result area; the method then returns null, and the callers in click
        // ignore the returned context.
        this.getModel().setValue("executeinfo", "");
        // 获取选择的单据
        List<DynamicObject> selectedBills = this.getSelectedBill(billtype);
        if (selectedBills.isEmpty()) {
            return null;
        }

        // The context is built from the primary keys of the loaded bills, not from the bill
        // numbers shown in the list.
        List<Object> billId = new ArrayList<Object>(16);
        for (DynamicObject bill : selectedBills) {
            billId.add(bill.getPkValue());
        }
        // 核销操作
        String op = (String)this.getValue("writeoffop");

        // 开始计时
        long startTime = System.currentTimeMillis();
        // 构建分摊核销处理器
        FeeShareActionProcessor processor = FeeShareActionProcessor.build(actions);
        // 构建分摊核销上下文
        FeeShareExecuteContext context = FeeShareExecuteContext.createFlow(billtype, billId, op);

        // Processing runs inside a transaction opened with requiresNew, and the handle is closed
        // when the block ends.
        try (TXHandle tx = TX.requiresNew()) {
            // 执行处理
            processor.doProcess(context);
        }

        // The elapsed time covers building the processor and running it, and is shown as, for
        // example, "cost:350ms".
        this.getView().showSuccessNotification("cost:" + (System.currentTimeMillis() - startTime) + "ms");
        // 结果解析
        this.parseResult(context);

        return context;
    }

    /**
     * 结果解析
     * 
     * @param context
     */
    private void parseResult(FeeShareExecuteContext context) {
        // 解析分摊核销分组数据
        TableValueSetter vs = new TableValueSetter();
        // 获取分组数据
        List<FeeShareMatchGroup> matchGroupMap = context.getMatchGroupMap();
        // 展示执行情况
        this.showExecuteInfo(context);
        // Each addField call appends one value per group, and row i of schemeset_entry takes the
        // i-th value of every field. Every field therefore needs exactly one value per group: two
        // groups give two values per field and two rows.
        this.getModel().beginInit();
        // 循环所有分组
        for (FeeShareMatchGroup group : matchGroupMap) {
            vs.addField("schemeset_name", new Object[] {group.getSchemeConfig().getId()});
            vs.addField("wftype", new Object[] {group.getTypeConfig().getId()});
            vs.addField("wfbilltype", new Object[] {group.getBillTypeConfig().getBillAlias()});
            vs.addField("matchkeyinfo", new Object[] {buildMatchKey(group.getMatchKeys())});
            vs.addField("sharerule", new Object[] {group.getShareRuleConfig().getObjId()});
            ShareRuleBillConfig shareRuleBillConfig = group.getShareRuleBillConfig();
            if (shareRuleBillConfig != null) {
                vs.addField("sharefield",
                    new Object[] {shareRuleBillConfig.getNumerator().getWfFieldInfo().getWriteOffFieldKey()});
            } else {
                // 保持各字段的行数对齐
                vs.addField("sharefield", new Object[] {null});
            }
            // 填充分组分录数据
            vs.addField("subentryentity", new Object[] {this.getGroupPageData(group)});
            // 填充预匹配数据
            vs.addField("submatchentry", new Object[] {this.getMatchPageData(group, context)});
        }
        // 创建分摊核销分组行数据
        ((AbstractFormDataModel)(this.getModel())).batchCreateNewEntryRow("schemeset_entry", vs);
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * 获取预匹配页面数据
     * 
     * @param group
     * @param context
     * @return
     */
    private DynamicObjectCollection getMatchPageData(FeeShareMatchGroup group, FeeShareExecuteContext context) {
        SubEntryType subEntryType =
            (SubEntryType)((SubEntryProp)getModel().getDataEntityType().findProperty("submatchentry")).getItemType();
        // The empty collection uses the sub-entry's own item type, so it can be set as the nested
        // rows of one group row.
        DynamicObjectCollection subEntry = new DynamicObjectCollection(subEntryType, null);
        // 获取分组方案id
        Long schemeId = group.getSchemeConfig().getId();
        // Pre-match results are nested by type config id, then scheme id, then group key. If the
        // scheme or the group has no entry, an empty collection is returned and the group row gets
        // no match rows.
        Map<Long, Map<String, List<List<Map<String, Object>>>>> custParams =
            context.getTypeContext(group.getTypeConfig().getId()).getPreMatchMap();
        // 预匹配结果
        Map<String, List<List<Map<String, Object>>>> schemes = custParams.get(schemeId);
        if (MapUtils.isEmpty(schemes)) {
            return subEntry;
        }
        // 查询到对应的预匹配结果
        List<List<Map<String, Object>>> schemeQuery = schemes.get(group.getGroupKey());
        if (schemeQuery == null) {
            return subEntry;
        }
        // The inner lists are flattened: a group key holding [[m1, m2], [m3]] yields three rows in
        // that order.
        for (List<Map<String, Object>> list : schemeQuery) {
            for (Map<String, Object> matchData : list) {
                DynamicObject obj = subEntry.addNew();
                obj.set("matchbill", matchData.get("matchbill"));
                obj.set("matchobjbillno", matchData.get("matchobjbillno"));
                obj.set("matchobjtype", matchData.get("matchobjtype"));
                obj.set("matchobjbillid", matchData.get("matchobjbillid"));
                obj.set("curmatchnum", matchData.get("curmatchnum"));
                obj.set("matchnum", matchData.get("matchnum"));
            }
        }
        return subEntry;
    }

    /**
     * 获取分组的页面数据
     * 
     * @param group
     * @return
     */
    private DynamicObjectCollection getGroupPageData(FeeShareMatchGroup group) {
        SubEntryType subEntryType =
            (SubEntryType)((SubEntryProp)getModel().getDataEntityType().findProperty("subentryentity")).getItemType();
        DynamicObjectCollection subEntry = new DynamicObjectCollection(subEntryType, null);
        // 获取核销单据对象
        List<FeeShareObject> writeOffObjects = group.getFeeShareObjects();
        // One row per fee-share object of the group; the current and total numbers come from the
        // object's base record.
        for (FeeShareObject wfObj : writeOffObjects) {
            DynamicObject obj = subEntry.addNew();
            obj.set("wfobjbillno", wfObj.getValue("billno"));
            // 主单据(0)/子项(1)
            if (wfObj.isBillObj()) {
                obj.set("wfobjtype", "0");
            } else {
                obj.set("wfobjtype", "1");
            }
            obj.set("wfobjbillid", wfObj.getPkValue());
            obj.set("curwfnum", wfObj.getFeeShareObjectBase().getCurWriteOffNumber());
            obj.set("wfnum", wfObj.getFeeShareObjectBase().getWriteOffNumber());
        }
        return subEntry;
    }

    /**
     * 构建分组名称
     * 
     * @param list
     * @return
     */
    private String buildMatchKey(List<Object> list) {
        // Entity values are written as the entity name followed by the primary key in brackets,
        // and other values as their string form. Each value is followed by a space, so a customer
        // with key 7 and the value "A" give "customer[7] A ".
        StringBuilder buildKey = new StringBuilder();
        for (Object object : list) {
            if (object instanceof DynamicObject) {
                DynamicObject obj = (DynamicObject)object;
                buildKey.append(obj.getDataEntityType().getName());
                buildKey.append("[");
                buildKey.append(obj.getPkValue());
                buildKey.append("]");
            } else {
                buildKey.append(object);
            }
            buildKey.append(" ");
        }
        return buildKey.toString();
    }

    /**
     * 展示执行信息
     * 
     * @param context
     */
    private void showExecuteInfo(FeeShareExecuteContext context) {
        WriteOffExeucteInfo executeInfo = context.getExecuteInfo();
        Map<String, List<String>> exeucteFailInfos = executeInfo.getExecuteFailInfos();

        StringBuilder info = new StringBuilder();
        // A header line gives the layout of the failure keys, then one line follows per key as
        // "key : [msg1, msg2]" using the list's string form; with no failures only the header is
        // written.
        info.append("billId - wftypeId - wfObjId - wfSchemeId\n");
        for (Map.Entry<String, List<String>> failInfoEntry : exeucteFailInfos.entrySet()) {
            info.append(failInfoEntry.getKey());
            info.append(" : ");
            info.append(failInfoEntry.getValue());
            info.append("\n");
        }
        this.getModel().setValue("executeinfo", info.toString());
    }

    /**
     * 获取分组action
     * 
     * @return
     */
    public List<AbstractFeeShareAction> getGroupActions() {

        // A new list is built on every call, so getExecuteActions and getPreExecuteActions can
        // append to their copy without affecting the others; the list order is the order handed to
        // FeeShareActionProcessor.build.
        List<AbstractFeeShareAction> actions = new ArrayList<AbstractFeeShareAction>();
        // 分摊核销分组 加载
        actions.add(new FlowFeeShareLoadAction());
        // 匹配规则 加载
        actions.add(new LoadMatchRuleAction());
        // 回写信息 加载
        actions.add(new LoadWriteBackRuleAction());
        // 分摊规则 加载
        actions.add(new LoadShareRuleAction());
        // 关联单据 字段加载
        actions.add(new BillSelectFieldLoadAction());
        // 单据或分录分组
        actions.add(new FlowBillGroupAction());

        return actions;
    }

    /**
     * 获取执行分摊的action
     * 
     * @return
     */
    public List<AbstractFeeShareAction> getExecuteActions() {

        List<AbstractFeeShareAction> actions = this.getGroupActions();
        // 根据分组结果，进行分摊核销执行
        actions.add(new FlowBillFsExecuteAction());

        return actions;
    }

    /**
     * 获取执行预匹配的action
     * 
     * @return
     */
    public List<AbstractFeeShareAction> getPreExecuteActions() {

        // The pre-match button runs the grouping chain unchanged, the same as the search button.
        List<AbstractFeeShareAction> actions = this.getGroupActions();

        return actions;

    }

    /**
     * 选中的单据
     * 
     * @param billtype
     * @return
     */
    private List<DynamicObject> getSelectedBill(String billtype) {
        // 关联单据列表
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(ENTRY_BILL_LIST);
        // 获取选中行
        int[] selectRowIdex = entryGrid.getSelectRows();
        // With no rows selected the index array is empty and getBill returns an empty list.
        return this.getBill(billtype, selectRowIdex);
    }

    /**
     * 获取指定行的单据
     * 
     * @param billtype
     * @param indexs
     * @return
     */
    private List<DynamicObject> getBill(String billtype, int... indexs) {
        IDataModel model = this.getModel();
        // Bill numbers are read from the list rows at the selected indexes, and bills are matched
        // by number only.
        List<String> billNos = new ArrayList<String>(indexs.length);
        for (int i : indexs) {
            // 获取选中单据的单据编号
            billNos.add((String)model.getValue(BILLNO, i));
        }
        if (billNos.isEmpty()) {
            return new ArrayList<DynamicObject>();
        }

        // 构建查询条件
        QFilter filter = new QFilter("billno", "in", billNos);
        // 根据单据编号构建查询条件，查询选中的关联单据
        DynamicObject[] querybills = BusinessDataServiceHelper.load(billtype, "id,billno", filter.toArray());

        // An exception is thrown only when none of the numbers match a bill; if only some match,
        // just those bills are returned.
        if (querybills == null || querybills.length == 0) {
            // 选中的单据不存在
            throw new KDBizException(FormLang.billNotExist());
        }
        List<DynamicObject> bills = new ArrayList<DynamicObject>(querybills.length);
        for (DynamicObject bill : querybills) {
            bills.add(bill);
        }
        return bills;
    }

    /**
     * 获取选中的单据类型编码 -- 关联单据 【单据类型】
     * 
     * @return
     */
    private String getBillType() {
        DynamicObject billType = (DynamicObject)this.getValue(BILL_TYPE);
        // getValue has already thrown a warning when the field is empty; the bill type's number is
        // used as the entity id for loading bills and for the context.
        return billType != null ? billType.getString("number") : null;
    }

}
