/*
 * Bridges the worker's suspending a() to its j: a result goes to j.j, any Throwable to j.k.
 */
package androidx.work

/**
 * Runs the worker's work and completes its future with the result or the failure.
 */
class f_2(
    private val worker: CoroutineWorker
) {
    suspend fun run() {
        try {
            val pivot = worker.a()
            worker.j.j(pivot)
        } catch (e: Throwable) {
            worker.j.k(e)
        }
    }
}
