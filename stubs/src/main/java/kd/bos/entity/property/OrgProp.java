// Stand-in for the host platform (kd.bos): an organization field property.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
