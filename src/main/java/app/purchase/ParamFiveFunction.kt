/*
 * Function<R> marker typed by five parameter types; declares no invoke itself.
 */
package app.purchase

interface ParamFiveFunction<P1, P2, P3, P4, P5, R> : Function<R>
