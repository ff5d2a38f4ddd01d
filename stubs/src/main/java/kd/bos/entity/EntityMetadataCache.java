// Stand-in for the host platform (kd.bos): the entity metadata, which this host takes from the scenario.
package kd.bos.entity;

import kd.bos.standin.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return (MainEntityType) Store.get().typeOf(entity);
    }
}
