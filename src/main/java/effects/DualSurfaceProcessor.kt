package effects

import processing.SurfaceProcessor

/** A surface processor for two camera inputs. */
class DualSurfaceProcessor : SurfaceProcessor()
