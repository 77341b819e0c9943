/*
 * Open subclass of PlaceholderBase that adds no members of its own.
 */
package app.purchase

open class Placeholder : PlaceholderBase()
