/*
 * Links a camera's effect stage to the processor of its pipeline, when that pipeline exists.
 */
package capture

/** The effect stage of a camera; [pipeline] is null until its processor is set up. */
class EffectNode(@JvmField val pipeline: Pipeline?) {
    class Pipeline(@JvmField val processor: Any)
}
