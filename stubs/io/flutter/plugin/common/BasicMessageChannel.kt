// Stand-in for Flutter's engine class (not served here): only the reply interface TaggedTask implements.
package io.flutter.plugin.common

/**
 * Flutter's class is built from a messenger, a name and a codec and can send messages, but this
 * stub has none of these.
 */
class BasicMessageChannel {
    /** Receives the reply to a message sent on a channel. */
    interface Reply<T> {
        fun reply(reply: T)
    }
}
