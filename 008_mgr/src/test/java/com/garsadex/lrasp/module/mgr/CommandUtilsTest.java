/*
 * Tests how CommandUtils maps a command string to a module method, and how it builds that method's
 * argument array from a notifier and a JSON parameter. ModuleMgrModule and Monitor serve as the
 * target classes.
 */
package com.garsadex.lrasp.module.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garsadex.lrasp.worker.api.notifier.EmptyNotifier;
import com.garsadex.lrasp.worker.api.notifier.Notifier;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class CommandUtilsTest {

    @Test
    public void matchesTheCommandValueNotTheMethodName() {
        // Monitor's updateQuotas answers to the command "update", while its own Java name finds
        // nothing. Matching is expected to go by a command value tied to the method, not by the
        // method name.
        assertEquals("frozenAll", CommandUtils.matchingModuleMethod("frozenAll", ModuleMgrModule.class).getName());
        assertEquals("updateQuotas", CommandUtils.matchingModuleMethod("update", Monitor.class).getName());
        assertNull(CommandUtils.matchingModuleMethod("updateQuotas", Monitor.class));
    }

    @Test
    public void buildsArgumentsByParameterType() throws Exception {
        final Notifier notifier = new EmptyNotifier();
        final JsonNode parameter = new ObjectMapper().readTree("{\"reason\":\"r\",\"ids\":[1,2]}");

        // Expected result: a Notifier parameter receives the notifier itself. A Map parameter
        // receives the JSON object as plain values, with the ids array becoming a list of
        // Integers.
        final Object[] frozenAll = CommandUtils.generateParameterObjectArray(
                CommandUtils.matchingModuleMethod("frozenAll", ModuleMgrModule.class), notifier, parameter);
        assertSame(notifier, frozenAll[0]);
        assertEquals("r", ((Map<?, ?>) frozenAll[1]).get("reason"));
        assertEquals(Arrays.asList(1, 2), ((Map<?, ?>) frozenAll[1]).get("ids"));

        // a List parameter given an object gets an empty list
        final Method detail = CommandUtils.matchingModuleMethod("detail", ModuleMgrModule.class);
        assertEquals(Collections.emptyList(), CommandUtils.generateParameterObjectArray(detail, notifier, parameter)[0]);
        // For reset the test expects null, not an empty array.
        assertNull(CommandUtils.generateParameterObjectArray(
                CommandUtils.matchingModuleMethod("reset", ModuleMgrModule.class), notifier, parameter));
    }
}
