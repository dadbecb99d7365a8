/*
 * Tests the task classes: completion sources that settle a TaskImpl once, relays that pass its
 * outcome to listeners or continuations on a given executor, and continuations that feed the next
 * task. ModeExecutor(0) is used wherever assertions read results right after a task completes, so
 * the tests rely on it running the relay before the completing call returns. Listeners added to a
 * task that is already complete are expected to run at once.
 */
package tasks

import executors.ModeExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    private val direct = ModeExecutor(0)

    /** Attaches one relay of each outcome; each records what reached it and the executor it ran on. */
    private fun relays(task: TaskImpl, heard: MutableList<String>) {
        // Records each use before running the work inline, so the heard list shows which relays
        // went through this executor.
        val executor = Executor { heard += "on executor"; it.run() }
        task.listeners.add(TaskConditionalRelay(ModeExecutor(0), CancelListener { heard += "canceled" }))
        task.listeners.add(TaskConditionalRelay(executor, CompleteListener { heard += "complete" }))
        task.listeners.add(TaskConditionalRelay(ModeExecutor(0), FailureListener { heard += "failure ${it.message}" }))
        task.listeners.add(TaskConditionalRelay(executor, SuccessListener { heard += "success $it" }))
    }

    @Test
    fun eachOutcomeReachesOnlyItsListenerOnTheRelaysExecutor() {
        val heard = mutableListOf<String>()
        val source = TaskCompletionSource()
        relays(source.task, heard)
        source.setResult(42)
        assertEquals(listOf("on executor", "complete", "on executor", "success 42"), heard)

        heard.clear()
        val failing = TaskCompletionSource()
        relays(failing.task, heard)
        assertTrue(failing.trySetException(IllegalStateException("down")))
        assertEquals(listOf("on executor", "complete", "failure down"), heard)

        heard.clear()
        val canceled = TaskImpl()
        canceled.cancel()
        relays(canceled, heard) // attached after completion: told at once
        assertEquals(listOf("canceled", "on executor", "complete"), heard)

        val onBackground = CountDownLatch(1)
        val done = TaskCompletionSource()
        done.task.listeners.add(TaskConditionalRelay(TaskExecutors.backgroundExecutor, SuccessListener {
            if (Thread.currentThread().name.startsWith("pool")) onBackground.countDown()
        }))
        done.trySetResult("x")
        assertTrue(onBackground.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun aCompleteTaskKeepsItsOutcome() {
        val source = TaskCompletionSource()
        source.trySetResult("first")
        source.trySetResult("second")
        assertFalse(source.trySetException(Exception("late")))
        assertEquals("first", source.task.result)
        assertNull(source.task.exception)
        assertEquals("Task is already complete", runCatching { source.setResult("third") }.exceptionOrNull()?.message)

        val fresh = TaskCompletionSource()
        assertTrue(runCatching { fresh.trySetException(null) }.exceptionOrNull() is NullPointerException)
        assertFalse(fresh.task.complete)
    }

    @Test
    fun continuationsPassTheirOutcomeIntoTheNextTask() {
        val source = TaskCompletionSource()
        val mapped = TaskImpl()
        val chained = TaskImpl()
        val failed = TaskImpl()
        source.task.listeners.add(TaskRelay(direct, TaskContinuation { (it as TaskImpl).result as Int + 1 }, mapped, 0))
        source.task.listeners.add(TaskRelay(direct, TaskContinuation { TaskCompletionSource().task.apply { setResult("chained") } }, chained, 1))
        source.task.listeners.add(TaskRelay(direct, TaskContinuation { throw Exception("broken") }, failed, 0))
        source.setResult(1)
        assertEquals(2, mapped.result)
        assertEquals("chained", chained.result)
        assertEquals("broken", failed.exception.message)

        val next = TaskImpl()
        val later = TaskImpl()
        source.task.listeners.add(TaskConditionalRelay(direct, SuccessContinuation { later }, next))
        assertFalse(next.complete)
        later.setResult("later")
        assertEquals("later", next.result)

        val afterFailure = TaskImpl()
        val failing = TaskImpl()
        failing.listeners.add(TaskConditionalRelay(direct, SuccessContinuation { later }, afterFailure))
        failing.setException(Exception("no"))
        assertEquals("no", afterFailure.exception.message)

        val afterNull = TaskImpl()
        source.task.listeners.add(TaskConditionalRelay(direct, SuccessContinuation { null }, afterNull))
        assertTrue(afterNull.exception is NullPointerException)
    }
}
