/*
 * Runs queued Worker tasks on named groups of background threads. WorkerManager maps each group
 * name to a WorkerGroup made on first use; a group holds up to three priority queues and a fixed
 * set of ManagedThread objects, each owning one Java thread that loops taking the next worker,
 * running it and reporting back. Adding a worker wakes every thread of its group, and pause,
 * resume and stop pass from the manager to the groups and on to the threads. A listener given when
 * the group is created hears of each added worker, each finished run, and each time the group
 * drains.
 */
package com.solmetor.work;

import android.util.Log;

import com.solmetor.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WorkerManager {
    /**
     * Group used by the one-argument addWorker.
     */
    private static final String DEFAULT_WORKER_GROUP_NAME = "default_worker_group";

    /**
     * Groups stay until stop() clears the map, so a name keeps the thread count and listener it
     * was first created with.
     */
    private final HashMap<String, WorkerGroup> mGroups = new HashMap<>();

    /**
     * On a hit the threads and listener arguments are ignored: createGroup("io", 3) followed by
     * addWorker("io", w) keeps 3 threads, not 1.
     */
    private WorkerGroup internalGetWorkerGroup(final String group, final int threads, final WorkerListener listener, final Priority groupPriority) {
        WorkerGroup workerGroup = mGroups.get(group);
        if (workerGroup == null) {
            // The constructor starts the group's threads at once.
            workerGroup = new WorkerGroup(group, threads, listener);
            mGroups.put(group, workerGroup);
        }
        return workerGroup;
    }

    public void addWorker(final Worker worker) {
        // Five threads if this call is the one that creates the default group.
        final WorkerGroup group = internalGetWorkerGroup(DEFAULT_WORKER_GROUP_NAME, 5, null, Priority.Medium);
        group.addWorker(worker);
    }

    public void addWorker(final String group, final Worker worker) {
        // A group first created here has a single thread, so its workers run one at a time in
        // queue order; call createGroup first to get more threads or a listener.
        final WorkerGroup workerGroup = internalGetWorkerGroup(group, 1, null, Priority.Medium);
        workerGroup.addWorker(worker);
    }

    public void addWorker(final String group, final Worker worker, final Priority priority) {
        final WorkerGroup workerGroup = internalGetWorkerGroup(group, 1, null, priority);
        // The priority picks both the queue and the position within it.
        workerGroup.addWorker(worker, priority);
    }

    @SuppressWarnings("SameParameterValue")
    public void createGroup(final String group, final int threads) {
        internalGetWorkerGroup(group, threads, null, Priority.Medium);
    }

    public void createGroup(final String group, final int threads, final WorkerListener listener) {
        internalGetWorkerGroup(group, threads, listener, Priority.Medium);
    }

    @SuppressWarnings("unused")
    public int getWorkCount() {
        // Counts only queued workers; one being executed was already removed by getNextWorker and
        // is not included.
        int count = 0;
        if (!mGroups.isEmpty()) {
            for (final WorkerGroup group : mGroups.values()) {
                count += group.getWorkCount();
            }
        }
        return count;
    }

    @SuppressWarnings("unused")
    public boolean hasWork() {
        // True if any group has a queued worker or a thread inside execute.
        if (!mGroups.isEmpty()) {
            for (final WorkerGroup group : mGroups.values()) {
                if (group.hasWork()) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    public boolean hasWork(final String group) {
        // An unknown name gives false and does not create a group.
        final WorkerGroup workerGroup = mGroups.get(group);
        return ((workerGroup != null) && workerGroup.hasWork());
    }

    /**
     * Queued workers stay queued; each thread finishes its current worker and then waits.
     */
    public void pause() {
        for (final WorkerGroup group : mGroups.values()) {
            group.pause();
        }
    }

    public void pause(final String group) {
        final WorkerGroup workerGroup = mGroups.get(group);
        if (workerGroup != null) {
            workerGroup.pause();
        }
    }

    /**
     * startThread only unpauses threads that exist and are paused; running ones are left as they
     * are.
     */
    public void resume() {
        for (final WorkerGroup group : mGroups.values()) {
            group.resume();
        }
    }

    public void resume(final String group) {
        final WorkerGroup workerGroup = mGroups.get(group);
        if (workerGroup != null) {
            workerGroup.resume();
        }
    }

    /**
     * A worker already inside execute still finishes, because mExit is checked only between
     * workers. A later addWorker with the same name builds a fresh group with new threads.
     */
    public void stop() {
        for (final WorkerGroup group : mGroups.values()) {
            group.stop();
        }
        mGroups.clear();
    }

    /**
     * The group stores itself through setGroup when the worker is added; until then cancel does
     * nothing and getGroup returns null.
     */
    public abstract static class Worker {
        private final String mName;
        private WorkerGroup mGroup;

        public Worker(final String name) {
            mName = name;
        }

        /**
         * Removes the worker only while it is still queued; once a thread has taken it, it keeps
         * running.
         */
        public void cancel() {
            if (mGroup != null) {
                mGroup.cancel(this);
            }
        }

        /**
         * Called with the worker itself and the running thread's name, such as "io#2".
         */
        public abstract void execute(final Worker worker, final String threadName);

        public String getGroup() {
            return (mGroup != null) ? mGroup.getName() : null;
        }

        /**
         * Private, yet WorkerGroup can call it because both are nested in WorkerManager.
         */
        private void setGroup(final WorkerGroup group) {
            mGroup = group;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Order matters: addWorker compares against Medium, so XHigh and High share the high queue and
     * Low and XLow share the low queue.
     */
    public enum Priority {XHigh, High, Medium, Low, XLow}

    /**
     * onWorkerAdded runs on the adding thread while it holds the group lock; onWorkerExecuted and
     * onEmpty run on a worker thread.
     */
    public interface WorkerListener {
        void onEmpty(final String group);

        void onWorkerAdded(final String group, final Worker worker);

        void onWorkerExecuted(final String group, final Worker worker);
    }

    /**
     * Wraps one Java thread running this object's loop; the synchronized methods use this object's
     * monitor both as the lock for the flags and for wait/notify.
     */
    private static final class ManagedThread implements Runnable {
        /**
         * Milliseconds; going over it only logs a warning.
         */
        public static final int TIMEOUT_WORKER_WARNING = 10000;
        private static final String TAG = ManagedThread.class.getName();
        private final WorkerGroup mGroup;
        private final String mName;
        private Thread mThread;
        private boolean mExit;
        private boolean mPaused;
        /**
         * False only while execute is running; WorkerGroup.hasWork reads it to tell whether this
         * thread is busy.
         */
        private boolean mWaiting;

        private ManagedThread(final WorkerGroup group, final String name) {
            mGroup = group;
            mName = name;
            // Starts the thread at once, so a group's threads are live from the moment it is
            // created.
            startThread();
        }

        /**
         * Taking the lock is needed for notifyAll; a waiting thread wakes and looks for work
         * again.
         */
        private synchronized void checkForWork() {
            notifyAll();
        }

        private boolean isWaiting() {
            return mWaiting;
        }

        /**
         * Only sets the flag: a worker already in progress completes, then the loop parks in its
         * pause wait.
         */
        private synchronized void pauseThread() {
            if (mThread != null) {
                MyLog.Companion.i(TAG, mName + "-thread is being paused");
                mPaused = true;
                mWaiting = true;
                notifyAll();
            }
        }

        /**
         * The first call creates and starts the thread; later calls only resume a paused one.
         * After stopThread has cleared mThread, a call starts a new thread.
         */
        private synchronized void startThread() {
            if (mThread == null) {
                MyLog.Companion.i(TAG, mName + "-thread is being started");
                mExit = false;
                mPaused = false;
                mWaiting = true;
                mThread = new Thread(this, mName + "-" + TAG);
                mThread.start();
            } else {
                if (mPaused) {
                    MyLog.Companion.i(TAG, mName + "-thread is being resumed");
                    mPaused = false;
                    mWaiting = true;
                    notifyAll();
                }
            }
        }

        private synchronized void stopThread() {
            if (mThread != null) {
                MyLog.Companion.i(TAG, mName + "-thread is being stopped");
                mExit = true;
                // A paused thread leaves its pause loop too.
                mPaused = false;
                mWaiting = true;
                notifyAll();
                // Cleared at once so that startThread can create a new thread, while the old one
                // runs on until it reads mExit.
                mThread = null;
            }
        }

        @Override
        public void run() {
            // Each pass runs at most one worker; an exception from taking, running or reporting a
            // worker is logged and the loop goes on.
            while (!mExit) {
                try {
                    Worker work = null;
                    while ((work == null) && !mExit) {
                        // Rechecked after every wake, since notifyAll is also sent for new work
                        // while paused. Each wait checks again under the lock, so a resume, stop
                        // or new worker that came just before it is not missed.
                        while (mPaused) {
                            synchronized (this) {
                                if (mPaused) {
                                    wait();
                                }
                            }
                        }

                        // Removal happens under the group lock, so two threads never receive the
                        // same worker.
                        work = mGroup.getNextWorker();
                        if ((work == null) && !mExit) {
                            synchronized (this) {
                                // The count is checked under this thread's lock, which
                                // checkForWork also needs, so a worker added after getNextWorker
                                // returned null is either counted here or its notify arrives after
                                // the wait has begun.
                                if ((mGroup.getWorkCount() == 0) && !mExit) {
                                    wait();
                                }
                            }
                        }
                    }
                    // Null here only when exit was requested.
                    if (work != null) {
                        final long start = System.currentTimeMillis();
                        mWaiting = false;

                        try {
                            work.execute(work, mName);
                        } finally {
                            // Reset before reportDone, also when execute throws, otherwise this
                            // thread would count as busy and onEmpty would never fire.
                            mWaiting = true;
                            mGroup.reportDone(work);
                        }

                        // The measured time covers execute and reportDone.
                        final long delta = System.currentTimeMillis() - start;
                        if (delta > TIMEOUT_WORKER_WARNING) {
                            Log.w(TAG, work + " takes " + delta + "ms to execute");
                        }

                        // Runs after reportDone, so for the last worker of a batch onEmpty fires
                        // before onWorkerExecuted.
                        final WorkerListener listener = mGroup.getListener();
                        if (listener != null) {
                            listener.onWorkerExecuted(mGroup.getName(), work);
                        }
                    }
                } catch (final Exception e) {
                    MyLog.Companion.e(TAG, "run", e);
                }
            }

            mThread = null;
            if (mExit) {
                MyLog.Companion.e(TAG, mName + "-thread has stopped");
            }
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Queues are created on first use. mIsEmpty makes onEmpty fire once each time the group
     * drains, not after every worker.
     */
    private static class WorkerGroup {
        private static final String TAG = WorkerGroup.class.getName();
        private final List<ManagedThread> mThreads;
        private final String mName;
        private final WorkerListener mListener;
        private CopyOnWriteArrayList<Worker> mQueueHigh;
        private CopyOnWriteArrayList<Worker> mQueueMedium;
        private CopyOnWriteArrayList<Worker> mQueueLow;
        /**
         * Set false on every add and set true when onEmpty is reported.
         */
        private boolean mIsEmpty;

        public WorkerGroup(final String name, final int threads, final WorkerListener listener) {
            MyLog.Companion.i(TAG, "Creating new worker-group " + name + " with " + threads + " threads");
            mName = name;
            mListener = listener;
            mIsEmpty = true;
            mThreads = new ArrayList<>();
            // Threads are named like "io#1" and "io#2"; with zero threads, workers queue but never
            // run.
            for (int i = 0; i < threads; i++) {
                mThreads.add(new ManagedThread(this, name + "#" + (i + 1)));
            }
        }

        private WorkerListener getListener() {
            return mListener;
        }

        private String getName() {
            return mName;
        }

        /**
         * Takes the head of the highest non-empty queue: with high empty, medium [a, b] and low
         * [c], it returns a.
         */
        private synchronized Worker getNextWorker() {
            CopyOnWriteArrayList<Worker> queue = mQueueHigh;
            if ((mQueueHigh == null) || mQueueHigh.isEmpty()) {
                if ((mQueueMedium != null) && !mQueueMedium.isEmpty()) {
                    queue = mQueueMedium;
                } else if ((mQueueLow != null) && !mQueueLow.isEmpty()) {
                    queue = mQueueLow;
                }
            }
            return ((queue != null) && !queue.isEmpty()) ? queue.remove(0) : null;
        }

        public void addWorker(final Worker worker) {
            addWorker(worker, Priority.Medium);
        }

        /**
         * Synchronized so that adding and getNextWorker never interleave. The listener hears about
         * the worker before it is queued.
         */
        public synchronized void addWorker(final Worker worker, final Priority priority) {
            if (mListener != null) {
                mListener.onWorkerAdded(mName, worker);
            }
            worker.setGroup(this);
            CopyOnWriteArrayList<Worker> queue = null;
            // compareTo follows declaration order, so XHigh and High compare below Medium, and Low
            // and XLow above it.
            final int comparePriority = priority.compareTo(Priority.Medium);
            if (comparePriority < 0) {
                if (mQueueHigh == null) {
                    mQueueHigh = new CopyOnWriteArrayList<>();
                }
                queue = mQueueHigh;
            } else if (comparePriority > 0) {
                if (mQueueLow == null) {
                    mQueueLow = new CopyOnWriteArrayList<>();
                }
                queue = mQueueLow;
            } else {
                if (mQueueMedium == null) {
                    mQueueMedium = new CopyOnWriteArrayList<>();
                }
                queue = mQueueMedium;
            }

            // XHigh and Low workers go to the head of their queue
            if ((priority == Priority.XHigh) || (priority == Priority.Low)) {
                // With the high queue [h1], adding XHigh x gives [x, h1] and then High y gives [x,
                // h1, y]; with the low queue [l1], adding XLow p gives [l1, p] and then Low z
                // gives [z, l1, p].
                queue.add(0, worker);
            } else {
                queue.add(worker);
            }

            mIsEmpty = false;
            // Every thread is woken; those finding no work go back to waiting.
            for (ManagedThread thread : mThreads) {
                thread.checkForWork();
            }
        }

        /**
         * Matches by equals and removes from all three queues, so it also covers a worker whose
         * priority is not known.
         */
        public void cancel(final Worker worker) {
            if (mQueueHigh != null) {
                mQueueHigh.remove(worker);
            }
            if (mQueueMedium != null) {
                mQueueMedium.remove(worker);
            }
            if (mQueueLow != null) {
                mQueueLow.remove(worker);
            }
        }

        public int getWorkCount() {
            int count = 0;
            if (mQueueHigh != null) {
                count += mQueueHigh.size();
            }
            if (mQueueMedium != null) {
                count += mQueueMedium.size();
            }
            if (mQueueLow != null) {
                count += mQueueLow.size();
            }
            return count;
        }

        /**
         * Busy threads count as work, so the group is not reported empty while another thread is
         * still inside execute.
         */
        public boolean hasWork() {
            if ((mQueueHigh != null) && !mQueueHigh.isEmpty()) {
                return true;
            } else if ((mQueueMedium != null) && !mQueueMedium.isEmpty()) {
                return true;
            } else if ((mQueueLow != null) && !mQueueLow.isEmpty()) {
                return true;
            }
            for (ManagedThread thread : mThreads) {
                if (!thread.isWaiting()) {
                    return true;
                }
            }
            return false;
        }

        public void pause() {
            for (ManagedThread thread : mThreads) {
                thread.pauseThread();
            }
        }

        protected void reportDone(final Worker worker) {
            // Each thread calls this after setting its own mWaiting to true; onEmpty fires only
            // when the queues are empty, no other thread is busy, and work has been added since
            // the last onEmpty.
            if (!hasWork() && !mIsEmpty) {
                if (mListener != null) {
                    mListener.onEmpty(mName);
                }
                mIsEmpty = true;
            }
        }

        public void resume() {
            for (ManagedThread thread : mThreads) {
                thread.startThread();
            }
        }

        /**
         * The queues are cleared before the threads are signalled, so no thread takes another
         * worker; one already running still finishes and reports.
         */
        public void stop() {
            if (mQueueHigh != null) {
                mQueueHigh.clear();
            }
            if (mQueueMedium != null) {
                mQueueMedium.clear();
            }
            if (mQueueLow != null) {
                mQueueLow.clear();
            }
            for (ManagedThread thread : mThreads) {
                thread.stopThread();
            }
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
