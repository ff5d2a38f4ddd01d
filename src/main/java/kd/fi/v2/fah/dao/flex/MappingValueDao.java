package kd.fi.v2.fah.dao.flex;

import java.util.List;
import java.util.Map;

import kd.fi.v2.fah.models.MappingValueTypeOrg;

/**
 * The applicable organisations of a mapping type.
 */
public interface MappingValueDao {

    /** The organisations stored for the type, in the order they were saved. */
    List<MappingValueTypeOrg> queryOrgRecordsByTypeId(Long typeId);

    /** Replaces the organisations of the type; typeEntity names the kind of type they belong to. */
    void saveValMapOrg(List<MappingValueTypeOrg> orgs, Long typeId, String typeEntity);

    /** The value rows of a value set or mapping type, each as field number to value, in their order. */
    List<Map<String, String>> queryValues(Long typeId);

    /** Replaces the value rows of the type. */
    void saveValues(Long typeId, List<Map<String, String>> rows);
}
