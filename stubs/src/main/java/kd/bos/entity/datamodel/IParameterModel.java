// Stand-in for the host platform (kd.bos): the data model of a parameter page, kept per org.
package kd.bos.entity.datamodel;

public interface IParameterModel {
    /** The org whose parameters the page shows. */
    long getOrgId();
}
