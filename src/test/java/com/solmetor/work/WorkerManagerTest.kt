/*
 * Runs WorkerManager groups on real threads. Each test waits with a bounded latch or with polling,
 * because work and thread shutdown happen off the test thread.
 */
package com.solmetor.work

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WorkerManagerTest {

    /**
     * Wraps a lambda as a Worker named "work".
     */
    private fun worker(run: () -> Unit) = object : WorkerManager.Worker("work") {
        override fun execute(worker: WorkerManager.Worker, threadName: String) = run()
    }

    @Test
    fun aWorkerThatThrowsStillLeavesTheGroupEmpty() {
        val manager = WorkerManager()
        val empty = CountDownLatch(1)
        manager.createGroup("g", 1, object : WorkerManager.WorkerListener {
            override fun onEmpty(group: String) = empty.countDown()
            override fun onWorkerAdded(group: String, worker: WorkerManager.Worker) {}
            override fun onWorkerExecuted(group: String, worker: WorkerManager.Worker) {}
        })
        // The exception must not keep onEmpty from firing, and await gives up after 5 seconds.
        manager.addWorker("g", worker { throw IllegalStateException("failed") })
        assertTrue(empty.await(5, TimeUnit.SECONDS))
        assertFalse(manager.hasWork("g"))
        manager.stop()
    }

    @Test
    fun aPausedGroupsThreadsEndWhenItIsStopped() {
        val manager = WorkerManager()
        manager.createGroup("paused", 1)
        // The group's threads are found by their name prefix.
        fun running() = Thread.getAllStackTraces().keys.any { it.name.startsWith("paused#1-") }
        assertTrue(running())
        manager.pause()
        Thread.sleep(200)
        manager.stop()
        // Checks up to 50 times at 100 ms intervals, about 5 seconds, for the threads to end.
        repeat(50) { if (running()) Thread.sleep(100) }
        assertFalse(running())
    }
}
