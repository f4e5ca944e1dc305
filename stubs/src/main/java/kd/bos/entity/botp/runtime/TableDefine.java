// Stand-in for the host platform's API (kd.bos): the id of an entity's main table (the metadata's "tableId").
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private final Long tableId;

    public TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    public Long getTableId() {
        return tableId;
    }
}
