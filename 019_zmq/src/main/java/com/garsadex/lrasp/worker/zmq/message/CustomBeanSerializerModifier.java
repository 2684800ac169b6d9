/*
 * Gives every bean property that Jackson writes a serializer for null values, chosen from four
 * kinds by the property's declared type.
 */
package com.garsadex.lrasp.worker.zmq.message;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.util.List;

public class CustomBeanSerializerModifier extends BeanSerializerModifier {
    @Override
    public List<BeanPropertyWriter> changeProperties(SerializationConfig config,
                                                     BeanDescription beanDesc,
                                                     List<BeanPropertyWriter> beanProperties) {
        // The checks run in order, so the first matching kind wins. Anything that is not an array,
        // collection, map or String falls to the object serializer. These serializers are used
        // only when the property's value is null.
        for (BeanPropertyWriter writer : beanProperties) {
            if (isArrayOrCollectionType(writer)) {
                writer.assignNullSerializer(NullArrayOrCollectionJsonSerializer.INSTANCE);
            } else if (isMapType(writer)) {
                writer.assignNullSerializer(NullMapJsonSerializer.INSTANCE);
            } else if (isStringType(writer)) {
                writer.assignNullSerializer(NullStringJsonSerializer.INSTANCE);
            } else {
                writer.assignNullSerializer(NullObjectJsonSerializer.INSTANCE);
            }
        }

        // The same list is returned, with its writers changed in place.
        return beanProperties;
    }

    private boolean isArrayOrCollectionType(BeanPropertyWriter writer) {
        return writer.getType().isArrayType() || writer.getType().isCollectionLikeType();
    }

    private boolean isMapType(BeanPropertyWriter writer) {
        return writer.getType().isMapLikeType();
    }

    private boolean isStringType(BeanPropertyWriter writer) {
        return writer.getType().hasRawClass(String.class);
    }
}
