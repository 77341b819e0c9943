/*
 * Open tile type that adds nothing to PlaceholderBase.
 */
package app.purchase

open class PlaceholderTile : PlaceholderBase()
