/*
 * Maps a command string to a module method annotated with @Command, and builds that method's
 * argument array from a notifier and a JSON parameter. Arguments are chosen by declared parameter
 * type. The method match and the argument array are independent steps, which callers combine.
 */
package com.garsadex.lrasp.module.mgr;

import com.fasterxml.jackson.databind.JsonNode;
import com.garsadex.lrasp.api.annotation.Command;
import com.garsadex.lrasp.worker.api.notifier.Notifier;
import com.garsadex.lrasp.worker.api.util.JsonUtils;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

public class CommandUtils {
    /**
     * True only when the parameter at parameterIndex is parameterized with exactly two type
     * arguments equal to keyClass and valueClass. For example, Map<String, String> checked with
     * String.class twice gives true, while a raw Map, a wildcard, or an index past the end gives
     * false.
     */
    public static boolean isMapWithGenericParameterTypes(final Method method, final  int parameterIndex,
                                                         final Class<?> keyClass, final Class<?> valueClass) {
        Type[] genericParameterTypes = method.getGenericParameterTypes();
        if (genericParameterTypes.length > parameterIndex) {
            if (genericParameterTypes[parameterIndex] instanceof ParameterizedType) {
                Type[] actualTypeArguments = ((ParameterizedType) genericParameterTypes[parameterIndex])
                        .getActualTypeArguments();
                if (actualTypeArguments.length == 2){
                    if (keyClass.equals(actualTypeArguments[0])
                            && valueClass.equals(actualTypeArguments[1])){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static Object[] generateParameterObjectArray(final Method method, final Notifier notifier,
                                                        final JsonNode parameter){
        final Class<?>[] parameterTypeArray = method.getParameterTypes();
        // A method with no parameters gets null rather than an empty array.
        if (ArrayUtils.isEmpty(parameterTypeArray)){
            return null;
        }
        final Object[] parameterObjectArray = new Object[parameterTypeArray.length];
        for (int index = 0; index<parameterObjectArray.length; index++){
            final Class<?> parameterType = parameterTypeArray[index];
            // Each slot takes the first matching type in the order Notifier, JsonNode, Map, List.
            // A parameter of any other type stays null, and every JsonNode, Map or List slot
            // receives the same parameter node.
            if (Notifier.class.isAssignableFrom(parameterType)){
                parameterObjectArray[index] = notifier;
            } else if (JsonNode.class.isAssignableFrom(parameterType)){
                parameterObjectArray[index] = parameter;
            } else if (Map.class.isAssignableFrom(parameterType)){
                parameterObjectArray[index] = JsonUtils.jsonNodeToMap(parameter);
            } else if (List.class.isAssignableFrom(parameterType)){
                parameterObjectArray[index] = JsonUtils.jsonNodeToList(parameter);
            }
        }
        return parameterObjectArray;
    }

    public static Method matchingModuleMethod(final String command, final Class<?> classOfModule){
        // Returns the first method whose @Command value equals command, in the order MethodUtils
        // lists them. Annotation values cannot be null, so a null command matches nothing and null
        // is returned.
        for (final Method method : MethodUtils.getMethodsListWithAnnotation(classOfModule,
                Command.class)) {
            final Command commandAnnotation = method.getAnnotation(Command.class);
            if (null == commandAnnotation){
                continue;
            }

            final String cmd = commandAnnotation.value();
            if (StringUtils.equals(command, cmd)) {
                return method;
            }
        }
        return null;
    }
}
