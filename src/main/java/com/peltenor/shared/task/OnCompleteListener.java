package com.peltenor.shared.task;

import bolts.Task;

/**
 * Called once a CallableTask chain ends, whether it succeeded, failed or was cancelled; the task
 * tells which, and holds the last step's result or error.
 */
public interface OnCompleteListener
{
    void onComplete(Task task);
}
