/*
 * Runs an external command to completion within a time limit and returns its standard output as
 * text. `start` launches it with standard error discarded. `call` closes its input, drains its
 * output on another thread while it waits, and kills it and throws `TimeoutException` once the
 * limit passes.
 */
package com.altatix.process

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.time.Duration

/** A command line to run: the program, then its arguments. */
data class ProcessSpec(val command: List<String>)

/** What a run printed on standard output. */
data class ProcessResult(val output: String)

/** Runs programs on this machine. */
class LocalProcesses {
    /** Starts [spec]; its standard error is dropped. */
    fun start(spec: ProcessSpec): Process =
        ProcessBuilder(spec.command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
}

/** Runs [spec] to its end and returns its output; past [timeout] it is killed and this throws. */
fun LocalProcesses.call(spec: ProcessSpec, timeout: Duration): ProcessResult {
    val process = start(spec)
    // Closing the child's input gives it end-of-input at once, so a program that reads input does
    // not wait forever.
    process.outputStream.close()
    // Read while it runs, so a full pipe cannot stall it.
    val output = CompletableFuture.supplyAsync { process.inputStream.use { it.readAllBytes().decodeToString() } }
    if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
        process.destroyForcibly()
        throw TimeoutException("${spec.command.first()} did not finish within $timeout")
    }
    // `get` blocks until the reader reaches end of stream, which happens once the process has
    // exited.
    return ProcessResult(output.get())
}
