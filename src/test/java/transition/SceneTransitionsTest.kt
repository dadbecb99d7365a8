package transition

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import net.calnenia.app.idleMainLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class SceneTransitionsTest {
    private val heard = mutableListOf<String>()
    private fun listening(name: String) = SceneTransitions.defaultTransition.clone().addListener(object : TransitionListenerBase() {
        override fun onTransitionStart(transition: BaseTransition) { heard += "$name start" }
        override fun onTransitionEnd(transition: BaseTransition) { heard += "$name end" }
    })

    @Test
    fun theNextLayoutChangeIsAnimatedOnceAndTheRootIsReleased() {
        ShadowChoreographer.setPaused(true) // frames come with the clock, as on a device
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val hidden = View(activity)
        val moved = View(activity)
        root.addView(hidden, LinearLayout.LayoutParams(100, 100))
        root.addView(moved, LinearLayout.LayoutParams(100, 100))
        activity.setContentView(root)
        idleMainLooper(100)

        val notLaidOut = LinearLayout(activity)
        SceneTransitions.beginDelayedTransition(notLaidOut, listening("not laid out"))
        assertFalse(notLaidOut in SceneTransitions.pendingSceneRoots)
        SceneTransitions.beginDelayedTransition(root, listening("first"))
        SceneTransitions.beginDelayedTransition(root, listening("second"))
        hidden.visibility = View.GONE
        idleMainLooper(16)
        assertEquals(listOf("first start"), heard)
        assertFalse(root in SceneTransitions.pendingSceneRoots)
        assertEquals(1, (SceneTransitions.getRunningTransitions()[root] as List<*>).size)

        assertEquals(100, moved.top) // where it was, until the fade-out ends
        var steps = 0
        while (moved.top == 100 && steps++ < 100) idleMainLooper(16)
        idleMainLooper(100)
        assertTrue(moved.top in 1..99)
        idleMainLooper(2000)
        assertEquals(listOf("first start", "first end"), heard)
        assertEquals(View.GONE, hidden.visibility)
        assertEquals(listOf(0, 100), listOf(moved.top, moved.bottom))
        assertEquals(1f, hidden.transitionAlpha)
        assertTrue((SceneTransitions.getRunningTransitions()[root] as List<*>).isEmpty())
    }
}
