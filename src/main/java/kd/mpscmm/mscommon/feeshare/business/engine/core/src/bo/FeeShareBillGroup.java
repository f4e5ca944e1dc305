/*
 * Collects fee-share objects under one type config and one bill config. Callers append objects
 * with addFeeShareObjects and may then call filter, which removes in place every object whose base
 * reports the write-off as complete. getFeeShareObjects returns the live list, so changes made
 * through it or through filter are seen by anyone holding it.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;

public class FeeShareBillGroup {
    private FeeShareTypeConfig typeConfig;
    private FeeShareBillConfig billTypeConfig;
    /**
     * Starts empty; addAll appends without checks, so the same object added twice stays twice.
     */
    private List<FeeShareObject> objs = new ArrayList<>(16);

    public FeeShareBillGroup(FeeShareTypeConfig typeConfig, FeeShareBillConfig billTypeConfig) {
        super();
        this.typeConfig = typeConfig;
        this.billTypeConfig = billTypeConfig;
    }

    /**
     * Removal goes through the iterator so entries can be dropped during the walk without a
     * ConcurrentModificationException.
     */
    public void filter() {
        Iterator<FeeShareObject> iterator = objs.iterator();

        while (iterator.hasNext()) {
            FeeShareObject next = iterator.next();
            if (next.getFeeShareObjectBase().isWfComplete()) {
                iterator.remove();
            }

        }

    }

    public FeeShareTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public FeeShareBillConfig getBillTypeConfig() {
        return billTypeConfig;
    }

    public void addFeeShareObjects(List<FeeShareObject> feeShareObjects) {
        this.objs.addAll(feeShareObjects);

    }

    public List<FeeShareObject> getFeeShareObjects() {
        return objs;
    }

}
