/*
 * Holds a content Uri and whether changes to its descendants trigger too, as a value whose equality
 * needs an identical class and both fields equal.
 */
package androidx.work

import android.net.Uri

public class ContentUriTrigger(
    @JvmField public val uri: Uri,
    @JvmField public val isTriggeredForDescendants: Boolean,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this.javaClass != other.javaClass) return false

        val that = other as ContentUriTrigger

        if (uri != that.uri) return false
        if (isTriggeredForDescendants != that.isTriggeredForDescendants) return false

        return true
    }

    override fun hashCode(): Int {
        // Equal pairs always give equal hashes, as each part uses its own hashCode.
        return uri.hashCode() * 31 + isTriggeredForDescendants.hashCode()
    }
}
