// Stand-in for the host platform's API (kd.bos): entity metadata from the metadata JSON files.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.stub.MetadataLoader;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return MetadataLoader.load(entityNumber);
    }

    /** The operations listed under "operations" in the form's metadata. */
    public static List<Map<String, Object>> getDataEntityOperate(String formId) {
        return MetadataLoader.load(formId).getOperations();
    }

    public static TableDefine loadMainTableDefine(String entityNumber) {
        return new TableDefine(MetadataLoader.load(entityNumber).getTableId());
    }
}
