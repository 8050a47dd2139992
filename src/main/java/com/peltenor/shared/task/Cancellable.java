package com.peltenor.shared.task;

/**
 * Work that can be stopped before it completes.
 */
public interface Cancellable
{
    void cancel();
}
