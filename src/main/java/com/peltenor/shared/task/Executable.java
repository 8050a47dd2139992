package com.peltenor.shared.task;

import java.util.concurrent.Executor;

/**
 * Work that can be started, either in the implementation's own way or on a given executor.
 */
public interface Executable
{
    void execute();

    void execute(Executor executor);
}
