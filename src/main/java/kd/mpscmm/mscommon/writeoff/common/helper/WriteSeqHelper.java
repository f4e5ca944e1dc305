package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.bos.db.DB;

/**
 * Numbers of write-off runs and records.
 */
public class WriteSeqHelper {

    /**
     * @return a new run number, unique for each call
     */
    public static String getSeq() {
        return String.valueOf(DB.genLongId("t_msmod_wfnlog"));
    }

    /**
     * @param recordEntity record bill entity
     * @return the next number of the record bill's coding rule; empty when it has none, as here
     */
    public static String getSeq(String recordEntity) {
        return "";
    }
}
