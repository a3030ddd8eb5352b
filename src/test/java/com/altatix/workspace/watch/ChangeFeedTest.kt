/*
 * Checks ChangeFeed's numbering. Each published change takes the next position, and since(n)
 * returns the changes after n together with the current position. A viewer whose position was
 * trimmed away, or which comes before a reset, is marked behind.
 */
package com.altatix.workspace.watch

import com.altatix.client.response.ChangesResponse
import com.altatix.client.response.FileChangeResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ChangeFeedTest {
    private fun changes(vararg paths: String) = paths.map { FileChangeResponse(it, "modified", false) }

    @Test
    fun `changes are numbered on from the position and read after a viewer's own`() {
        val feed = ChangeFeed()
        feed.publish(changes("a", "b"))
        feed.publish(changes("c"))
        // Two publishes of two changes and then one change put the position at 3, so since(1)
        // returns changes 2 and 3, which are "b" and "c".
        assertEquals(3, feed.position)
        val after1 = feed.since(1)
        assertEquals(3, after1.seq)
        assertEquals(listOf("b", "c"), after1.changes.map { it.path })
        assertFalse(after1.behind)
        // A negative position asks only where the feed stands.
        assertEquals(ChangesResponse(3, emptyList()), feed.since(-1))
    }

    @Test
    fun `a viewer behind the trimmed run is told so`() {
        // keep = 2 holds only changes 2 and 3, so since(0) needs the dropped change 1 and is
        // behind with nothing, while since(1) still reads "b" and "c".
        val feed = ChangeFeed(keep = 2)
        feed.publish(changes("a", "b", "c"))
        assertTrue(feed.since(0).behind)
        assertTrue(feed.since(0).changes.isEmpty())
        assertEquals(listOf("b", "c"), feed.since(1).changes.map { it.path })
    }

    @Test
    fun `a reset marks every earlier viewer behind`() {
        val feed = ChangeFeed()
        feed.publish(changes("a"))
        feed.reset()
        // The reset takes a position of its own. After change 1 it moves the feed to 2, so a
        // viewer at 1 is behind and a viewer at 2 reads "b" next.
        assertEquals(2, feed.position)
        assertTrue(feed.since(1).behind)
        feed.publish(changes("b"))
        val after = feed.since(2)
        assertFalse(after.behind)
        assertEquals(listOf("b"), after.changes.map { it.path })
    }
}
