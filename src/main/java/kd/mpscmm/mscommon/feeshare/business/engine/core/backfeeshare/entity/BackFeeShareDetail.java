/*
 * Holds the result of reversing a fee share: the entry-level reversal detail, plus a list of
 * downstream bills generated automatically. Each AutoGeneration is a snapshot built from a bill
 * and its push config by AutoGeneration.create. It copies the bill's entity name, primary key and
 * bill number together with the push rule, filter string and delete flag. Consumers then work from
 * these plain values rather than from the bill object.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;

/**
 * 反分摊明细
 * 
 */
public class BackFeeShareDetail {

    /** 自动生成反分摊明细 */
    private List<AutoGeneration> autoList;
    /** 分录反分摊明细 */
    private EntryBackFeeShareDetail detail;

    public List<AutoGeneration> getAutoList() {
        return autoList;
    }

    public void setAutoList(List<AutoGeneration> autoList) {
        this.autoList = autoList;
    }

    /**
     * Creates the list on the first add, so getAutoList stays null until a bill has been added or
     * a list has been set.
     */
    public void addAutoBill(AutoGeneration autoBill) {
        if (autoList == null) {
            autoList = new ArrayList<>();
        }
        autoList.add(autoBill);
    }

    public static class AutoGeneration {
        /** 下游单据id */
        private Long billId;
        /** 下游单据type */
        private String billType;
        /** 下游单据编码 */
        private String billNo;
        /** 是否删除源单 */
        private Boolean isDelete;
        /** 下推过滤条件 */
        private String filterString;
        /** 下推使用规则 */
        private String botpRule;

        /**
         * The primary key is cast to Long, so a bill whose key is of another type fails here with
         * ClassCastException. The bill number is read through the field name that the
         * BillEntityType declares as its number field, so the bill's entity type must be a
         * BillEntityType.
         */
        public static AutoGeneration create(DynamicObject bill, BillBotpConfig botp) {
            Boolean delete = botp.getDelete();
            String filterString = botp.getFilterString();
            String botpRule = botp.getBotpRule();
            AutoGeneration autoGeneration = new AutoGeneration();
            String name = bill.getDataEntityType().getName();
            autoGeneration.setBillId((Long) bill.getPkValue());
            autoGeneration.setBillType(name);
            String billNo = ((BillEntityType) bill.getDataEntityType()).getBillNo();
            autoGeneration.setBillNo(bill.getString(billNo));
            autoGeneration.setDelete(delete);
            autoGeneration.setFilterString(filterString);
            autoGeneration.setBotpRule(botpRule);
            return autoGeneration;
        }

        public String getBillType() {
            return billType;
        }

        public void setBillType(String billType) {
            this.billType = billType;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }

        /**
         * Returns the boxed flag as copied from the config, which may be null.
         */
        public Boolean getDelete() {
            return isDelete;
        }

        public void setDelete(Boolean delete) {
            isDelete = delete;
        }

        public String getFilterString() {
            return filterString;
        }

        public void setFilterString(String filterString) {
            this.filterString = filterString;
        }

        public String getBotpRule() {
            return botpRule;
        }

        public void setBotpRule(String botpRule) {
            this.botpRule = botpRule;
        }
    }

    public EntryBackFeeShareDetail getDetail() {
        return detail;
    }

    public void setDetail(EntryBackFeeShareDetail detail) {
        this.detail = detail;
    }
}
