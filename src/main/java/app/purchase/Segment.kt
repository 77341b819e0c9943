package app.purchase

/**
 * A part of a range, from start to end, as RangeListener.splitRange gives it.
 */
class Segment(val start: Long, val end: Long)
