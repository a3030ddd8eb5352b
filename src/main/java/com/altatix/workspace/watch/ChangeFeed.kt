package com.altatix.workspace.watch

import com.altatix.client.response.ChangesResponse
import com.altatix.client.response.FileChangeResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update

/**
 * The workspace's change feed. Every change is numbered in the order it was
 * published, and a viewer reads the run after the position it has.
 *
 * [reset] raises the position above every change still held, so a viewer holding
 * a position older than it is told it missed changes and is never given the run
 * after its own.
 */
class ChangeFeed(private val keep: Int = 5000) {
    /**
     * Positions start at 0, so the first change published is numbered 1.
     */
    private val state = MutableStateFlow(State(0, 0, emptyList()))

    /** The number of the latest change. A viewer connecting now reads after here. */
    val position: Long get() = state.value.seq

    /** Record a batch in the order it was seen. */
    fun publish(batch: Collection<FileChangeResponse>) {
        if (batch.isEmpty()) return
        state.update { prev ->
            var seq = prev.seq
            // Numbers continue from the last one. At position 7, a batch of three is numbered 8, 9
            // and 10, and the position becomes 10.
            val numbered = batch.map { ++seq to it }
            // Only the newest keep changes are held. Older ones are dropped, and a viewer behind
            // them is told it missed changes.
            State(seq, prev.resetAt, (prev.changes + numbered).takeLast(keep))
        }
    }

    /** Forget what had happened and stand at a fresh position. */
    fun reset() {
        // Raising the position means followers at the old position wake. resetAt equal to it marks
        // them all as behind. Position 10 becomes 11, and a viewer at 10 has 10 < 11.
        state.update { prev -> State(prev.seq + 1, prev.seq + 1, emptyList()) }
    }

    /** The changes after [after], or none with the current position if [after] is negative. */
    fun since(after: Long): ChangesResponse = read(state.value, after)

    /** The feed as it grows, after [after], or after the current position if [after] is negative. */
    fun follow(after: Long): Flow<ChangesResponse> = flow {
        var seen = if (after < 0) state.value.seq else after
        // A StateFlow may skip states. The held list still supplies every change after seen.
        state.collect { now ->
            if (now.seq > seen) {
                val batch = read(now, seen)
                // Moves to the new position even when behind, so the viewer reads on from there.
                seen = batch.seq
                emit(batch)
            }
        }
    }

    private fun read(now: State, after: Long): ChangesResponse {
        if (after < 0) return ChangesResponse(now.seq, emptyList())
        // A viewer whose position predates the last reset, or whose run was trimmed
        // away, cannot be handed the run after its own.
        val oldest = now.changes.firstOrNull()?.first ?: (now.seq + 1)
        // With oldest held 101, a viewer at 99 is behind, and one at 100 is not. With nothing
        // held, oldest is position + 1, so only a viewer below the position is behind.
        val behind = after < now.resetAt ||
            (after + 1 < oldest && now.seq > after)
        val changes = if (behind) emptyList()
        else now.changes.filter { it.first > after }.map { it.second }
        return ChangesResponse(now.seq, changes, behind)
    }

    private class State(
        val seq: Long,
        /** Positions before this come from before the last reset. */
        val resetAt: Long,
        val changes: List<Pair<Long, FileChangeResponse>>,
    )
}
