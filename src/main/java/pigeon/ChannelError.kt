package pigeon

/** An error reported over a channel, with its [code] and [details]. */
class ChannelError(@JvmField val code: String, message: String?, @JvmField val details: Any?) : Throwable(message)
