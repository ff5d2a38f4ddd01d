package kd.fi.ai;

/**
 * The business book of an app: the entity its books are kept in and that entity's book type field.
 */
public class AppBookConfig {
    public String appNumber;
    public String bookEntity;
    public String bookEntityTypeField;
}
