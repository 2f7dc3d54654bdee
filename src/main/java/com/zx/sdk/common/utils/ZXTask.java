/*
 * Wraps a Runnable so that any Throwable it throws is caught instead of escaping. The error is
 * logged each time, and when a callback is set it is also sent to the listener of the callback's
 * owner as error code 10008 formatted with the exception message.
 */
package com.zx.sdk.common.utils;

import com.xmiles.step_xmiles.StringLookup;
import com.zx.core.impl.ErrorLogger;
import com.zx.core.impl.ErrorMessages;
import com.zx.core.impl.TaskErrorHandler;
import com.zx.module.base.Listener;

/**
 * 任务对象
 */
public class ZXTask implements Runnable {
    private Runnable task; // 需要执行的任务
    private ErrorCallback errorCallback;

    public ZXTask(Runnable task, ErrorCallback errorCallback) {
        this.task = task;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        try {
            if (task != null) {
                task.run();
            }
        } catch (Throwable e) {
            if (errorCallback != null) {
                // 将异常信息通知给回调所属模块的监听器并记录日志
                Listener listener = ((TaskErrorHandler) errorCallback).owner.listener;
                String message = ErrorMessages.format(10008, e.getMessage());
                listener.onMessage(StringLookup.lookup(""), message);
            }
            // Logging runs whether or not a callback was given.
            ErrorLogger.log(e, new StringBuilder().append(StringLookup.lookup("")));
        }
    }

    public interface ErrorCallback {
    }
}
