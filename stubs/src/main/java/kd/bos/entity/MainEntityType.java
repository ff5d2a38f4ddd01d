// Stand-in for the host platform (kd.bos): the type of a form's or bill's main entity.
package kd.bos.entity;

public class MainEntityType extends EntityType implements Cloneable {
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The bill number field, the "billNo" of its scenario metadata ("billno" when not given). */
    public String getBillNo() {
        com.alibaba.fastjson.JSONObject meta = kd.bos.standin.Store.get().getMetadata(name);
        return meta == null || meta.getString("billNo") == null ? "billno" : meta.getString("billNo");
    }

    /** The entity's table, the "alias" of its scenario metadata. */
    public String getAlias() {
        com.alibaba.fastjson.JSONObject meta = kd.bos.standin.Store.get().getMetadata(name);
        return meta == null ? null : meta.getString("alias");
    }

    /** The database route of the entity's table, the "dbRouteKey" of its metadata ("sys" when not given). */
    public String getDBRouteKey() {
        com.alibaba.fastjson.JSONObject meta = kd.bos.standin.Store.get().getMetadata(name);
        return meta == null || meta.getString("dbRouteKey") == null ? "sys" : meta.getString("dbRouteKey");
    }

    /** A copy with copies of the properties, so a plug-in may change the copy's properties. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(name);
        copy.setParent(parent);
        copy.setAppId(appId);
        copy.setDisplayName(getDisplayName());
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : properties) {
            copy.registerProperty(copyOf((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p));
        }
        return copy;
    }

    private static kd.bos.dataentity.metadata.dynamicobject.DynamicProperty copyOf(
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p) throws CloneNotSupportedException {
        try {
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty c = p.getClass().getDeclaredConstructor().newInstance();
            for (Class<?> t = p.getClass(); t != Object.class; t = t.getSuperclass()) {
                for (java.lang.reflect.Field f : t.getDeclaredFields()) {
                    if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(c, f.get(p));
                    }
                }
            }
            return c;
        } catch (ReflectiveOperationException e) {
            throw new CloneNotSupportedException(e.getMessage());
        }
    }

    /** The entity's main org field, the "mainOrg" of its scenario metadata. */
    public String getMainOrg() {
        com.alibaba.fastjson.JSONObject meta = kd.bos.standin.Store.get().getMetadata(name);
        return meta == null ? null : meta.getString("mainOrg");
    }

    /** Rebuilds the property index after properties were added; here properties are looked up by name at once. */
    public void createPropIndexsNoCache() {
    }
}
