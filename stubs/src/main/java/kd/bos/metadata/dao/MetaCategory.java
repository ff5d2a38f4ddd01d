// Stand-in for the host platform (kd.bos): the parts of a form's metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
