package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.math.BigDecimal;

/**
 * A bill row whose written-off quantity would pass its limit.
 */
public class WriteOffOverCheckResult {

    private final String billNo;

    private final Object rowId;

    private final BigDecimal limit;

    private final BigDecimal qty;

    /**
     * @param billNo bill number
     * @param rowId  id of the row
     * @param limit  what the row allows
     * @param qty    what the row would have written off
     */
    public WriteOffOverCheckResult(String billNo, Object rowId, BigDecimal limit, BigDecimal qty) {
        this.billNo = billNo;
        this.rowId = rowId;
        this.limit = limit;
        this.qty = qty;
    }

    @Override
    public String toString() {
        return billNo + "[" + rowId + "]: " + qty + " > " + limit;
    }
}
