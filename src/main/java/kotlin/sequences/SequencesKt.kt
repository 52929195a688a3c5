/*
 * Top-level wrappers that hand off to the standard library to generate, join and filter sequences.
 */
@file:JvmName("SequencesKt")

package kotlin.sequences

import java.io.IOException

/**
 * The seed is the first element, and generation stops when nextFunction first returns null.
 */
fun s(seed: Any, nextFunction: (Any) -> Any?): Sequence<Any?> {
    return generateSequence(seed, nextFunction)
}

fun r(next: () -> Any?): Sequence<Any?> {
    return generateSequence(next)
}

@Throws(IOException::class)
fun t(sequence: Sequence<Any?>, separator: String): String {
    return sequence.joinToString(separator)
}

fun <T> q(source: Sequence<T>, predicate: (T) -> Boolean): Sequence<T> {
    return source.filter(predicate)
}
