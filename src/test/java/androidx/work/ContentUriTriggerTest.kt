package androidx.work

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentUriTriggerTest {
    @Test
    fun equalOnlyWithTheSameClassAndBothPartsEqualAndEqualValuesHashAlike() {
        val uri = Uri.parse("content://net.calnenia.app/notifs")
        val trigger = ContentUriTrigger(uri, true)
        val same = ContentUriTrigger(Uri.parse("content://net.calnenia.app/notifs"), true)
        assertEquals(trigger, same)
        assertEquals(trigger.hashCode(), same.hashCode())
        assertNotEquals(trigger, ContentUriTrigger(uri, false))
        assertNotEquals(trigger, ContentUriTrigger(Uri.parse("content://net.calnenia.app/other"), true))
        assertNotEquals(trigger as Any, uri as Any)
    }
}
