// Stand-in for the host platform (kd.bos): serialization of a data entity (here a plain Java
// object, field by field) to and from JSON.
package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class DataEntitySerializer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        // Every field of any visibility is written and read, and getters and setters are ignored,
        // whatever data entity properties the host would pick.
        MAPPER.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        SimpleModule module = new SimpleModule();
        module.addAbstractTypeMapping(IOperateInfo.class, OperateErrorInfo.class);
        MAPPER.registerModule(module);
    }

    public static String serializerToString(Object entity) {
        try {
            return MAPPER.writeValueAsString(entity);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** This stand-in always writes every field, complex ones included. */
    public static String serializerToString(Object entity, DataEntitySerializerOption option) {
        return serializerToString(entity);
    }

    public static Object deSerializerFromString(String text, IDataEntityType type) {
        try {
            // Only a DataEntityType is accepted here, and any other type, such as a
            // DynamicObjectType, fails the cast; the host's serializer also reads dynamic
            // entities.
            return MAPPER.readValue(text, ((DataEntityType) type).getJavaType());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
