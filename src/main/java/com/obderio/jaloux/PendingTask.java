/*
 * matches AsyncTask.cancel's signature, so an AsyncTask subclass fulfils it without added code.
 */
package com.obderio.jaloux;

/**
 * a background fetch the screen can stop, e.g. when its progress dialog is cancelled. The
 * loaders are AsyncTasks, whose own cancel(boolean) fulfils this.
 */
public interface PendingTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
