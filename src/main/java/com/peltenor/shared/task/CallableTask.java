/*
 * Runs a chain of Callables one after another, each on its own thread, using Bolts tasks to pass
 * results along. followWith queues a step, either a fixed Callable or one chosen from the previous
 * result. execute links the queued steps with onSuccessTask, so a step that fails or is cancelled
 * skips every later step. It then reports the final task to the complete listener on the given
 * executor. cancel sets a shared flag and cancels every step already started.
 */
package com.peltenor.shared.task;

import android.support.annotation.NonNull;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class CallableTask implements Cancellable, Executable {

    /**
     * Steps queued since the last execute. execute empties this list, so a second execute without
     * new steps runs an empty chain.
     */
    private List<Continuation<Object, Task<Object>>> mContinuations = new ArrayList<>();
    private List<TaskHolder> mTaskHolders = Collections.synchronizedList(new ArrayList<TaskHolder>());
    private OnCompleteListener mOnCompleteListener = null;
    private AtomicBoolean mCancelled = new AtomicBoolean();
    private AtomicBoolean mRunning = new AtomicBoolean();

    public CallableTask()
    {
    }

    public CallableTask(final Callable callable)
    {
        followWith(callable);
    }

    public CallableTask followWith(final Callable callable)
    {
        mContinuations.add(new Continuation<Object, Task<Object>>() {
            @Override
            public Task then(@NonNull Task task) throws Exception {

                if(mCancelled.get())
                {
                    // A faulted task ends the chain: onSuccessTask skips the later steps, and the
                    // final task carries the CancellationException.
                    TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
                    taskCompletionSource.setError(new CancellationException());
                    task = taskCompletionSource.getTask();
                }
                else
                {
                    if(task.isCompleted() && !task.isFaulted())
                        task = startStep(callable);
                }

                return task;
            }
        });

        return this;
    }

    public CallableTask followWith(final CallableContinuation continuation)
    {
        mContinuations.add(new Continuation<Object, Task<Object>>() {
            @Override
            public Task then(@NonNull Task task) throws Exception {

                if(mCancelled.get())
                {
                    TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
                    taskCompletionSource.setError(new CancellationException());
                    task = taskCompletionSource.getTask();
                }
                else
                {
                    // getCallable receives the previous step's result. A null Callable passes that
                    // task on unchanged, so its result reaches the next step. Example: step one
                    // returns 5 and this continuation returns null, so the next continuation also
                    // sees 5.
                    Callable callable = continuation.getCallable(task.getResult());

                    if(task.isCompleted() && !task.isFaulted() && callable != null)
                        task = startStep(callable);
                }

                return task;
            }
        });

        return this;
    }

    private Task startStep(Callable callable)
    {
        TaskHolder taskHolder = new TaskHolder(callable);
        mTaskHolders.add(taskHolder);
        // A cancel() that ran since the caller's check missed this step.
        if(mCancelled.get())
            taskHolder.cancel();
        // TaskHolder.execute starts a new thread; the returned task completes when the Callable
        // ends.
        taskHolder.execute();
        return taskHolder.getTask();
    }

    public CallableTask addOnCompleteListener(OnCompleteListener listener)
    {
        mOnCompleteListener = listener;
        return this;
    }

    @Override
    public void cancel()
    {
        mCancelled.set(true);

        // Locked, so a step added meanwhile neither breaks the loop nor is missed.
        synchronized(mTaskHolders)
        {
            for(TaskHolder taskHolder : mTaskHolders)
                taskHolder.cancel();
        }
    }

    public boolean isRunning()
    {
        return mRunning.get();
    }

    @Override
    public void execute()
    {
        // Task.UI_THREAD_EXECUTOR runs the complete listener on the main thread; the steps still
        // run on their own threads.
        execute(Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public void execute(Executor executor)
    {
        mRunning.set(true);

        // An already completed null task starts the chain, so the first step gets null as its
        // previous result.
        Task<Object> task = Task.forResult(null);

        for(Continuation<Object, Task<Object>> continuation : mContinuations)
            task = task.onSuccessTask(continuation);

        mContinuations.clear();

        task.continueWith(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {

                // Runs whether the chain succeeded, failed or was cancelled, because continueWith
                // is used rather than onSuccess.
                mRunning.set(false);

                if(mOnCompleteListener != null)
                    mOnCompleteListener.onComplete(task);

                return null;
            }
        }, executor);
    }
}
