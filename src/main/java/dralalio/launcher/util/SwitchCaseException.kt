/*
 * Reports an unhandled case value; an enum gives its ordinal, so ordinal 2 reads "case 2".
 */
package dralalio.launcher.util

class SwitchCaseException constructor(private val caseValue: String?) : RuntimeException() {

    constructor(e: Enum<*>?) : this(e?.ordinal)

    constructor(integer: Int?) : this(integer?.toString())

    override val message: String?
        get() = "switch default type error: case " + this.caseValue

}
