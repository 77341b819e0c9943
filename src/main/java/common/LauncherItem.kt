/*
 * Lets common code name iteminfo.ItemInfo as LauncherItem.
 */
package common

typealias LauncherItem = iteminfo.ItemInfo
