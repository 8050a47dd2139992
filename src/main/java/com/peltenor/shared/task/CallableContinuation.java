package com.peltenor.shared.task;

import java.util.concurrent.Callable;

/**
 * A CallableTask step that chooses its callable from the previous step's result.
 */
public interface CallableContinuation
{
    /**
     * Returns the callable to run next, or null to pass previousResult on to the following step
     * unchanged.
     */
    Callable getCallable(Object previousResult);
}
