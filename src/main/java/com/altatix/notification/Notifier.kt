/*
 * Reports the progress of long work as notices. begin sends STARTED and returns a checkpoint, and
 * the checkpoint sends DONE, FAILED or CANCELLED for the same work through the same notifier.
 */
package com.altatix.notification

/** Hears how longer pieces of work go, for whoever shows them to the user. */
fun interface Notifier {
    fun tell(notice: Notice)

    /** Starts [work]; the checkpoint tells how it ended. */
    fun begin(work: Work): Checkpoint {
        tell(Notice(work, Notice.State.STARTED))
        return Checkpoint(this, work)
    }

    companion object {
        /**
         * A notifier that drops every notice, for callers with no one to tell.
         */
        val NONE = Notifier {}
    }
}

/** A piece of work: [kind] groups alike work, [key] tells one from another of the same kind. */
data class Work(val kind: String, val title: String, val key: String)

/** One thing told about [work], with the words for it when there are any. */
data class Notice(val work: Work, val state: State, val text: String? = null) {
    enum class State { STARTED, DONE, FAILED, CANCELLED }
}

/** The end of one begun piece of work, told to the notifier it began on. */
class Checkpoint internal constructor(private val notifier: Notifier, private val work: Work) {
    fun done(text: String) = notifier.tell(Notice(work, Notice.State.DONE, text))

    fun failed(reason: String) = notifier.tell(Notice(work, Notice.State.FAILED, reason))

    fun cancelled() = notifier.tell(Notice(work, Notice.State.CANCELLED))
}

/**
 * A blank message counts as none, so an exception whose message is " " shows the fallback.
 */
object FailureReason {
    /** The words shown for [e]: its own message, or [fallback] when it has none. */
    fun of(e: Throwable, fallback: String): String = e.message?.takeIf { it.isNotBlank() } ?: fallback
}
