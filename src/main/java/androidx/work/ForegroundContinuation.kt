/*
 * Meant to pass foreground info to the held future's i, but run always throws
 * IllegalStateException first.
 */
package androidx.work

class e_2(
    private val future: m_2,
    private val worker: CoroutineWorker
) {
    fun run() {
        // Hold the future that receives the foreground info.
        val target = future
        // The base worker supplies no foreground info of its own
        val info: Nothing = throw IllegalStateException("Not implemented")
        target.i.j(info)
    }
}
