/*
 * Rolls back the write-backs recorded on a fee-share process record, either for the whole record
 * or for one of its entry rows. backWriteOff runs the holder's plugin check, then the before hook,
 * then the subclass's wfRecordBackWf, and finally registers the record with the holder.
 * entryBackWriteOff rolls back one entry through the subclass, then removes that entry from its
 * parent. The static helpers parse the stored JSON detail and queue its rollback SQL on the holder
 * instead of running it. backWriteOff dereferences holder, so setHolder must be called before it.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.IBackFsStrategy;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.BackFeeShareDetail;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.BackFsKdtxParamHolder;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.EntryBackFeeShareDetail;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractBackFsStrategy implements IBackFsStrategy {

  // 流程单据id
  private List<Long> flowBillIds = new ArrayList<>(4);
  // 来源流程单据类型
  private String flowBillType = "";
  //是否调整单
  private boolean isCa = false;

  /**
   * Passed into the plugin check, the before hook, the subclass rollback and holder.addWfRecord,
   * so one strategy instance serves a single fee-share type.
   */
  private FeeShareTypeConfig typeConfig;
  private String seq;
  /**
   * Shared sink for the rollback SQL and the processed records; both the subclass and the static
   * helpers add to it.
   */
  private BackFsKdtxParamHolder holder;

  /**
   * If check, the hook or the rollback throws, addWfRecord is never reached, so the holder only
   * records process records whose rollback completed.
   */
  @Override
  public void backWriteOff(DynamicObject record) {
    holder.getUnWfPluginExtFactory().check(record, typeConfig, isCa);
    holder.getUnWfPluginExtFactory().beforeBackWriteOff(record, typeConfig);
    backWriteBill(record, typeConfig);
    holder.addWfRecord(record, typeConfig);
  }

  /**
   * Any exception from the subclass rollback reaches backWriteOff's caller unchanged.
   */
  private void backWriteBill(DynamicObject record, FeeShareTypeConfig conf) {
    try {
      wfRecordBackWf(record, conf);
    } catch (Exception e) {
      throw e;

    }
  }

  /**
   * The subclass rollback runs before the entry is removed, because updateWfRecord then persists
   * the parent, either by saving it or by deleting it.
   */
  @Override
  public void entryBackWriteOff(DynamicObject entry,
                                Map<String, List<DynamicObject>> billBackMap) {
    //过程单据
    DynamicObject parent = (DynamicObject) entry.getParent();
    //关联的当前分录的过滤流程
    wfRecordEntryBackWf(entry);
    //如果分录没有已回写行则删除 过程单据
    updateWfRecord(entry, parent);
  }

  /**
   * Header form: wfInfo holds a BackFeeShareDetail whose nested entry detail carries the rollback
   * list. A null parse result ends the call with nothing queued.
   */
  public static void bkWtHeadOtherBill(String wfInfo, BackFsKdtxParamHolder holder) {
    BackFeeShareDetail writeOffDetail = JSONObject.parseObject(wfInfo, BackFeeShareDetail.class);
    if (writeOffDetail == null) {
      return;
    }
    EntryBackFeeShareDetail detail = writeOffDetail.getDetail();
    buildBackWriteBill(detail, holder);
  }

  /**
   * Entry form: wfInfo is the EntryBackFeeShareDetail itself. A null parse result queues nothing.
   */
  public static void bkWtEntryOtherBill(String wfInfo, BackFsKdtxParamHolder holder) {
    EntryBackFeeShareDetail writeOffDetail = JSONObject.parseObject(wfInfo, EntryBackFeeShareDetail.class);
    if (writeOffDetail == null) {
      return;
    }
    buildBackWriteBill(writeOffDetail, holder);
  }


  /**
   * Only items whose flag is "1" are queued. Each one adds its stored rollback SQL and parameters
   * under its own DB route key. Nothing is executed here.
   */
  private static void buildBackWriteBill(EntryBackFeeShareDetail detail, BackFsKdtxParamHolder holder) {
    List<EntryBackFeeShareDetail.BackWriteDetail> backWriteDetailList = detail.getBackWriteDetailList();
    for (EntryBackFeeShareDetail.BackWriteDetail backWriteDetail : backWriteDetailList) {
      if ("1".equals(backWriteDetail.getFlag())) {
        String rollbackSql = backWriteDetail.getRollbackSql();
        Object[] sqlParam = backWriteDetail.getSqlParam();
        String routeKey = backWriteDetail.getDbRouteKey();
        holder.addSql(routeKey, rollbackSql, sqlParam);
      }
    }
  }


  /**
   * For example, a parent with two entries is saved with one row left after the first call, and
   * the second call runs the "delete" operation on the parent by its primary key.
   */
  private void updateWfRecord(DynamicObject entry, DynamicObject parent) {
    DynamicObjectCollection collection = parent.getDynamicObjectCollection("entry");
    collection.remove(entry);
    // 行已经没有，则删除头
    if (CollectionUtils.isEmpty(collection)) {
      OperationServiceHelper.executeOperate("delete", parent.getDataEntityType().getName(), new Object[]{parent.getPkValue()}, OperateOption.create());
    } else {
      SaveServiceHelper.save(new DynamicObject[]{parent});
    }

  }

  /**
   * Subclass hook for rolling back a whole process record. It is called between the before hook
   * and addWfRecord.
   */
  abstract void wfRecordBackWf(DynamicObject record, FeeShareTypeConfig conf);

  /**
   * Subclass hook for rolling back a single entry, called before that entry is removed from its
   * parent.
   */
  abstract void wfRecordEntryBackWf(DynamicObject entry);


  public List<Long> getFlowBillIds() {
    return flowBillIds;
  }

  public void setFlowBillIds(List<Long> flowBillIds) {
    this.flowBillIds = flowBillIds;
  }

  public String getFlowBillType() {
    return flowBillType;
  }

  public void setFlowBillType(String flowBillType) {
    this.flowBillType = flowBillType;
  }

  public boolean isCa() {
    return isCa;
  }

  public void setCa(boolean ca) {
    isCa = ca;
  }

  public FeeShareTypeConfig getTypeConfig() {
    return typeConfig;
  }

  public void setTypeConfig(FeeShareTypeConfig typeConfig) {
    this.typeConfig = typeConfig;
  }

  public String getSeq() {
    return seq;
  }

  public void setSeq(String seq) {
    this.seq = seq;
  }

  public BackFsKdtxParamHolder getHolder() {
    return holder;
  }

  public void setHolder(BackFsKdtxParamHolder holder) {
    this.holder = holder;
  }
}
