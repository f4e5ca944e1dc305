package kd.sdk.mpscmm.mscommon.feeshare.params;

import kd.bos.dataentity.utils.StringUtils;

/**
 * A share-assist object: a row that takes part in sharing without being shared itself.
 */
public class FeeShareAssitObjetBase extends FeeShareObjectBase {

    /**
     * @param mainFieldEntry entry holding the main field; empty for the header
     */
    public void setMainField(String mainFieldEntry) {
        setMainWFFieldIdKey(StringUtils.isEmpty(mainFieldEntry) ? "id" : mainFieldEntry + ".id");
    }
}
