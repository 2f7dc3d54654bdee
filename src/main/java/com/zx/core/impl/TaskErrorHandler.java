/*
 * Keeps the owning module, fixed at construction, so a task's failure can be sent to that module's
 * listener.
 */
package com.zx.core.impl;

import com.zx.module.base.BaseModule;
import com.zx.sdk.common.utils.ZXTask;

/**
 * Reports a failed {@link ZXTask} to the listener of the module that owns the task.
 */
public class TaskErrorHandler implements ZXTask.ErrorCallback {

    public final BaseModule owner;

    public TaskErrorHandler(BaseModule owner) {
        this.owner = owner;
    }
}
