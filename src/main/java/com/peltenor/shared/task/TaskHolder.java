/*
 * Runs one Callable through a FutureTask and exposes the outcome as a Bolts task, completed with
 * the Callable's result or with an error. execute runs it on a new thread or hands it to an
 * executor. cancel stops it if it is not yet done, interrupting the thread if it is running.
 */
package com.peltenor.shared.task;

import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

class TaskHolder implements Executable, Cancellable
{
    private static final long TIME_OUT = 5000;

    private FutureTask<Object> mFutureTask = null;
    private TaskCompletionSource<Object> mTaskCompletionSource = null;

    TaskHolder(Callable<Object> callable)
    {
        mTaskCompletionSource = new TaskCompletionSource<>();
        mFutureTask = new FutureTask<>(callable);
    }

    @Override
    public void execute()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                TaskHolder.this.run();
            }
        }).start();
    }

    @Override
    public void execute(Executor executor)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                TaskHolder.this.run();
            }
        });
    }

    private void run()
    {
        // Runs the Callable on the current thread. Once this returns the future is done, so the
        // get below does not wait.
        mFutureTask.run();

        try
        {
            Object result = mFutureTask.get(TIME_OUT, TimeUnit.MILLISECONDS);

            // Shares the lock with cancel, so the cancelled check and the completion happen as one
            // step.
            synchronized (this)
            {
                if (!mFutureTask.isCancelled())
                    mTaskCompletionSource.setResult(result);
                else
                    mTaskCompletionSource.setError(new CancellationException("Task has been cancelled"));
            }
        }
        catch(Exception e)
        {
            // An exception from the Callable arrives wrapped in ExecutionException, and a
            // cancelled future throws CancellationException; either becomes the task's error.
            mTaskCompletionSource.setError(e);
        }
    }

    Task getTask()
    {
        return mTaskCompletionSource.getTask();
    }

    @Override
    public void cancel()
    {
        synchronized (this)
        {
            if (!mFutureTask.isDone())
                mFutureTask.cancel(true);
        }
    }
}
