// Stand-in for the host platform (kd.bos): a unit field, a base data field on measure units.
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
    public UnitProp() {
        setBaseEntityId("bd_measureunits");
    }
}
