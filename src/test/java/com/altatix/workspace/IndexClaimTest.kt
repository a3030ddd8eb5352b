/*
 * Checks IndexClaim, a claim file written into a folder: mine builds one for the current process,
 * write and read round-trip it, live holds only while its start instant matches, and remove
 * deletes the file only for the matching token.
 */
package com.altatix.workspace

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class IndexClaimTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a written claim reads back and is live for this process`() {
        val mine = IndexClaim.mine("http://127.0.0.1:1/release", "t1")
        mine.write(dir)
        val read = IndexClaim.read(dir)
        assertEquals(mine, read)
        // read gives null when no claim file exists, as the second test shows, hence the !!; a
        // claim just written for this process reports live.
        assertTrue(read!!.live())
        // Another start instant is a recycled pid, and no start instant is never live.
        assertFalse(read.copy(started = read.started!! - 1).live())
        assertFalse(read.copy(started = null).live())
    }

    @Test
    fun `a claim is removed only with its token`() {
        IndexClaim.mine(null, "t1").write(dir)
        // A wrong token leaves the file in place without an error, so t1 still reads back.
        IndexClaim.remove(dir, "t2")
        assertEquals("t1", IndexClaim.read(dir)?.token)
        IndexClaim.remove(dir, "t1")
        assertFalse(Files.exists(dir.resolve(IndexClaim.FILE)))
        assertNull(IndexClaim.read(dir))
    }
}
