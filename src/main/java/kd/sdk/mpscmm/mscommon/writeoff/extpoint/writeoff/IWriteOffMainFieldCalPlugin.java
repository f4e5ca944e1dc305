package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * Works out the main (write-off) number of a bill row.
 */
public interface IWriteOffMainFieldCalPlugin extends IWriteOffBasePlugin {

    /**
     * @return key of the entry holding the main field; empty for a header field
     */
    String mainFieldEntry();

    /**
     * @return fields the calculation reads, to be loaded with the bill rows
     */
    List<String> calNeedFields();

    /**
     * @param row bill row as loaded
     * @return the main number of the row
     */
    BigDecimal mainFieldCal(DynamicObject row);

    /**
     * @return decimal places of the main number of the object
     */
    int mainFieldPrecision(FeeShareObjectBase obj);
}
