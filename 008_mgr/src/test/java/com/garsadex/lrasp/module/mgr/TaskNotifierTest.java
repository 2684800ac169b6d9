package com.garsadex.lrasp.module.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.lrasp.worker.api.Message;
import com.garsadex.lrasp.worker.api.notifier.EmptyNotifier;
import com.garsadex.lrasp.worker.api.notifier.TaskNotifier;

import org.junit.Test;

/**
 * The per-command notifier ModuleMgrModule hands to @Command methods and builds the reply from.
 */
public class TaskNotifierTest {

    @Test
    public void keepsTheLastDataAndJoinsMessages() {
        final TaskNotifier notifier = new TaskNotifier("monitor", "t1", new EmptyNotifier());
        final Message<String> msg = notifier.createMessage();
        assertEquals("monitor", msg.getModuleId());
        assertEquals("t1", msg.getTaskId());
        msg.setData("first");
        notifier.write(msg);
        notifier.write((Object) "last");
        assertEquals("last", notifier.getData());

        assertTrue(notifier.getResult());
        assertNull(notifier.getExtMessage());
        notifier.addExtMessage("%d module unloaded", 1);
        notifier.addExtMessage("wrong modules");
        assertEquals("1 module unloaded\nwrong modules", notifier.getExtMessage());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void refusesCallbacks() {
        new TaskNotifier("monitor", "t1", new EmptyNotifier()).addGlobalCallback("c", null);
    }
}
