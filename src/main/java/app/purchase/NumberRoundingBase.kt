package app.purchase

/**
 * The base that NumberRounding extends; it holds nothing of its own.
 */
open class NumberRoundingBase
