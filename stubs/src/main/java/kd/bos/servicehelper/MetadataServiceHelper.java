// Stand-in for the host platform's API (kd.bos): entity metadata from the metadata JSON files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.MetadataLoader;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return MetadataLoader.load(entityNumber);
    }
}
