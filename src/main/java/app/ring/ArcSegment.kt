package app.ring

/**
 * One coloured arc of a points ring: its value in percent of the ring and its colour (a colour
 * value, not a resource id).
 */
data class ArcSegment(val percent: Int, val color: Int)
