// Stand-in for the host platform (kd.bos): makes the property of a field of the scenario's entity
// metadata, of the host's property class for its kind ("combo", "billstatus", "ref:<entity>"...).
// A field spec may name the class itself ({"type": "ref:bos_org", "prop": "OrgProp"}) and give
// combo items ({"type": "combo", "items": {"A": "暂存"}}); a multi-type base data field its type field
// ({"type": "ref:…", "prop": "ItemClassProp", "typeProp": "itemclasstypefield"}).
package kd.bos.standin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;

public final class FieldKinds {
    private FieldKinds() {
    }

    public static DynamicProperty create(String name, String kind, Class<?> javaType, Object spec) {
        String base = kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind;
        String prop = spec instanceof JSONObject ? ((JSONObject) spec).getString("prop") : null;
        DynamicProperty p;
        if (prop != null) {
            try {
                p = (DynamicProperty) Class.forName("kd.bos.entity.property." + prop).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("unknown property class " + prop, e);
            }
        } else {
            switch (base) {
                case "text":
                    p = new TextProp();
                    break;
                case "decimal":
                    p = new DecimalProp();
                    break;
                case "int":
                    p = new kd.bos.entity.property.IntegerProp();
                    break;
                case "amount":
                    p = new AmountProp();
                    break;
                case "boolean":
                    p = new BooleanProp();
                    break;
                case "date":
                    p = new DateTimeProp();
                    break;
                case "combo":
                    p = new ComboProp();
                    break;
                case "billstatus":
                    p = new BillStatusProp();
                    break;
                case "ref":
                    p = new BasedataProp();
                    break;
                default:
                    return new DynamicProperty(name, javaType);
            }
        }
        p.setName(name);
        // the field's default value in the metadata: {"type": …, "default": value}
        if (spec instanceof JSONObject && ((JSONObject) spec).containsKey("default")) {
            p.setDefaultValue(((JSONObject) spec).get("default"));
        }
        if (p instanceof ComboProp && spec instanceof JSONObject && ((JSONObject) spec).getJSONObject("items") != null) {
            JSONObject items = ((JSONObject) spec).getJSONObject("items");
            for (String value : items.keySet()) {
                ((ComboProp) p).getComboItems().add(new ValueMapItem(null, value, new LocaleString(items.getString(value))));
            }
        }
        // an amount field's currency field ("control") and a quantity field's unit field ("unit")
        if (p instanceof AmountProp && spec instanceof JSONObject && ((JSONObject) spec).getString("control") != null) {
            ((AmountProp) p).setControlPropName(((JSONObject) spec).getString("control"));
        }
        if (p instanceof kd.bos.entity.property.QtyProp && spec instanceof JSONObject && ((JSONObject) spec).getString("unit") != null) {
            ((kd.bos.entity.property.QtyProp) p).setRelatedUnit(((JSONObject) spec).getString("unit"));
        }
        // a multi-type base data field's type field ("typeProp")
        if (p instanceof kd.bos.entity.property.ItemClassProp && spec instanceof JSONObject) {
            ((kd.bos.entity.property.ItemClassProp) p).setTypePropName(((JSONObject) spec).getString("typeProp"));
        }
        if (p instanceof FieldProp && spec instanceof JSONObject && ((JSONObject) spec).getString("alias") != null) {
            ((FieldProp) p).setAlias(((JSONObject) spec).getString("alias"));
        }
        return p;
    }
}
