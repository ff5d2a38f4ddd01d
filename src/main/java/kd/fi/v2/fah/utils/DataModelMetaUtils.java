/*
 * getEntityTypeForDyn builds a head type with an id, then walks the configuration's groups in
 * order. Each entry group becomes an entry type with id and seq, hung on the head by an entry
 * property; every other group's fields land on the head. addFields names each property by its
 * field number. propertyOf picks the property class and field type from the data type, with kind
 * setting that type.
 */
package kd.fi.v2.fah.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;

/**
 * Builds the entity type of an external data model from its configuration, as the data of the
 * model is kept: an entity named after the model number, the fields of the head, system and custom
 * groups on the head, and each entry group (below "entry") as an entry of its own.
 */
public class DataModelMetaUtils {
    /**
     * The base entity that every assistant-data field refers to, whatever its own reference.
     */
    private static final String ASSISTANT_DATA = "bos_assistantdata_detail";

    /** The entity type of the model whose head row (number, name) and configuration are given. */
    public static MainEntityType getEntityTypeForDyn(DynamicObject model, DataModelCfg cfg) {
        String number = model.getString("number");
        MainEntityType type = new MainEntityType(DataModelDaoImpl.getMetaEntityNumber(number));
        Object name = model.get("name");
        // Without a name the entity shows its number.
        type.setDisplayName(new LocaleString(name == null ? number : name.toString()));
        type.addProperty("id", Long.class);
        // With no configuration the type holds only id.
        if (cfg == null) {
            return type;
        }
        for (DataModelFieldCollection group : cfg) {
            if (group.getGroupType() == DefaultDataFieldGroupEnum.ENTRY) {
                // The level 0 entry group is the root of the entries and yields no entry of its
                // own.
                if (group.getGroupLevel() == 0) {
                    continue;
                }
                // Only the last part of the long number names the entry, and each entry hangs
                // straight on the head. So "entry|goods" and "entry|goods|batch" both become head
                // entries, "goods" and "batch", and two groups ending in the same part give the
                // same entry name.
                String entry = DataModelUtils.getNumber(group.getNumber());
                EntryType itemType = new EntryType(entry);
                itemType.setDisplayName(new LocaleString(group.getName()));
                itemType.addProperty("id", Long.class);
                itemType.addProperty("seq", Integer.class);
                addFields(itemType, group);
                itemType.setParent(type);
                EntryProp p = new EntryProp();
                p.setName(entry);
                p.setDisplayName(new LocaleString(group.getName()));
                type.registerProperty(p);
                p.setItemType(itemType);
                p.setFieldType("entry");
            } else {
                // Any group that is not an entry group puts its fields on the head type.
                addFields(type, group);
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, DataModelFieldCollection group) {
        for (DataModelFieldCfg field : group) {
            DynamicProperty p = propertyOf(field);
            p.setName(field.getNumber());
            // A field without a name shows its number.
            p.setDisplayName(new LocaleString(field.getName() == null ? field.getNumber() : field.getName()));
            type.registerProperty(p);
        }
    }

    /** The property of a field by its data type. */
    private static DynamicProperty propertyOf(DataModelFieldCfg field) {
        // A data type not listed below, null included, gives a text field.
        DataValueTypeEnum code = field.getDataType();
        if (code == DataValueTypeEnum.Int) {
            return kind(new IntegerProp(), "int");
        }
        if (code == DataValueTypeEnum.Decimal) {
            return kind(new DecimalProp(), "decimal");
        }
        if (code == DataValueTypeEnum.Date) {
            return kind(new DateTimeProp(), "date");
        }
        if (code == DataValueTypeEnum.Bool) {
            return kind(new BooleanProp(), "boolean");
        }
        if (code == DataValueTypeEnum.BaseProp || code == DataValueTypeEnum.AssistProp) {
            BasedataProp p = new BasedataProp();
            // An assistant-data field always points at ASSISTANT_DATA; a base data field points at
            // its own referenced base entity.
            p.setBaseEntityId(code == DataValueTypeEnum.AssistProp ? ASSISTANT_DATA : field.getRefBaseProp());
            return kind(p, "ref");
        }
        return kind(new TextProp(), "text");
    }

    /**
     * Sets the field type and hands back the same property, so propertyOf can return it in one
     * step.
     */
    private static DynamicProperty kind(DynamicProperty p, String fieldType) {
        p.setFieldType(fieldType);
        return p;
    }
}
