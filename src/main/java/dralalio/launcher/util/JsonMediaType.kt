package dralalio.launcher.util

import app.purchase.eB7EuDLDkkml3k5WzdYf2Xqw

object JsonMediaType {
    /**
     * Built once, on first access to the object, for UTF-8 JSON bodies.
     */
    val jsonMediaType = eB7EuDLDkkml3k5WzdYf2Xqw.LZ2d3AezQ5ewZ1FukJItOWI.GhFpQgHaFK2JCZkw("application/json; charset=utf-8")
}
