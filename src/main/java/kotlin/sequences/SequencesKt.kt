/*
 * Top-level wrappers that hand off to the standard library to generate, join and filter sequences.
 */
@file:JvmName("SequencesKt")

package kotlin.sequences

import java.io.IOException

import unnamed.Predicate
import unnamed.Producer
import unnamed.Seed

/**
 * The seed is the first element, and generation stops when nextFunction first returns null.
 */
fun s(seed: Seed, nextFunction: (Any) -> Any?): Sequence<Any?> {
    return generateSequence(seed, nextFunction)
}

fun r(next: Producer): Sequence<Any?> {
    return generateSequence(next)
}

@Throws(IOException::class)
fun t(string: Sequence<Any?>, separator: String): String {
    return string.joinToString(separator)
}

fun <T> q(source: Sequence<T>, predicate: Predicate): Sequence<T> {
    return source.filter(predicate)
}
