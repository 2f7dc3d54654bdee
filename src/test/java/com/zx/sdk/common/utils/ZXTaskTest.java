/*
 * Checks that ZXTask runs its runnable and sends a thrown exception through TaskErrorHandler to
 * the owner module's listener and to the ZXError log, and that with no handler the exception stops
 * inside run.
 */
package com.zx.sdk.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zx.core.impl.TaskErrorHandler;
import com.zx.module.base.BaseModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZXTaskTest {

    @Test
    public void runsTaskAndReportsItsFailureToOwner() {
        List<String> messages = new ArrayList<>();
        BaseModule owner = new BaseModule();
        owner.listener = (type, message) -> messages.add(message);
        TaskErrorHandler handler = new TaskErrorHandler(owner);

        // A one-slot array lets the lambda count runs, because a captured local int must stay
        // effectively final.
        int[] runs = {0};
        new ZXTask(() -> runs[0]++, handler).run();
        assertEquals(1, runs[0]);
        assertTrue(messages.isEmpty());

        // Clears earlier logs, so the first ZXError entry belongs to this task.
        ShadowLog.clear();
        new ZXTask(() -> {
            throw new IllegalStateException("boom");
        }, handler).run();
        assertEquals(1, messages.size());
        // The reported message carries 10008 along with the exception's own message.
        assertTrue(messages.get(0).contains("10008") && messages.get(0).contains("boom"));
        assertTrue(ShadowLog.getLogsForTag("ZXError").get(0).msg.contains("IllegalStateException: boom"));

        new ZXTask(() -> {
            throw new IllegalStateException("unreported");
        }, null).run();
        // With a null handler the exception neither escapes run nor reaches the listener, which
        // still holds one message.
        assertEquals(1, messages.size());
    }
}
