package state

/** A zoom ratio. */
class ZoomValue(@JvmField val ratio: Float)
