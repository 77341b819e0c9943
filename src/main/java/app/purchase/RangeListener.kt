/*
 * Contract for visiting integer ranges and segments, with length and reset.
 */
package app.purchase

public interface RangeListener {
    public fun visitRange(low: Int, high: Int)

    public fun visitRanges(list: List<PackedCoordinates>) {
        // Each item's low and high go to visitRange in list order; an empty list makes no calls.
        for (item in list) {
            visitRange(item.low, item.high)
        }
    }

    public fun splitRange(ax: Long, bx: Long): Array<Segment>

    public fun visitSegment(segment: Segment)

    public fun length(): Long

    public fun reset()
}
