/*
 * A Java callback that receives Lua arguments already converted to Java values.
 */
package net.qualato.mawu.bridge

fun interface MawuFunction {
    fun call(args: List<Any?>): Any?
}
