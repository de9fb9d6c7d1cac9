/*
 * Wraps a MawuFunction as a Lua callable. Each call converts the Lua arguments to a Java list,
 * runs the function and converts its result back to Lua.
 */
package net.qualato.mawu.bridge

import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.VarArgFunction
import net.qualato.mawu.bridge.MawuValues.toJavaArguments
import net.qualato.mawu.bridge.MawuValues.toLua

class BridgedFunction(
    private val functionName: String,
    private val function: MawuFunction
) : VarArgFunction() {

    init {
        name = functionName
    }

    override fun invoke(args: Varargs): Varargs {
        return toLua(function.call(toJavaArguments(args)))
    }

    override fun tojstring(): String = "function: $functionName"
}
