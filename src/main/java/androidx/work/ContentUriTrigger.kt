/*
 * Holds a Uri and a flag as a value whose equality needs an identical class and both fields equal.
 */
package androidx.work

import android.net.Uri

public class c_2(
    @JvmField public val a: Uri,
    @JvmField public val b: Boolean,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this.javaClass != other.javaClass) return false

        val that = other as c_2

        if (a != that.a) return false
        if (b != that.b) return false

        return true
    }

    override fun hashCode(): Int {
        // Equal pairs always give equal hashes, as each part uses its own hashCode.
        return a.hashCode() * 31 + b.hashCode()
    }
}
