// Stand-in for the host platform (kd.bos): the entity type of a plain Java class.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityType implements IDataEntityType {
    private final Class<?> javaType;

    public DataEntityType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    @Override
    public String getName() {
        return javaType.getSimpleName();
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        // This returns a new, empty collection on each call, so no property of the Java class is
        // described, unlike the host's type, which describes the class's properties.
        return new DataEntityPropertyCollection();
    }

    @Override
    public IDataEntityType getParent() {
        return null;
    }

    @Override
    public Object createInstance() {
        try {
            return javaType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
