package net.qualato.mawu.bridge

import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.jse.CoerceJavaToLua
import org.luaj.vm2.lib.jse.CoerceLuaToJava

/**
 * Moves values across the Kotlin/Java <-> Lua boundary.
 */
public object MawuValues {
    /** Converts a Kotlin/Java value to the equivalent [LuaValue]. */
    @JvmStatic
    public fun toLua(value: Any?): LuaValue = CoerceJavaToLua.coerce(value)

    /** Converts a Lua value to the most natural Kotlin/Java representation. */
    @JvmStatic
    public fun toJava(value: LuaValue?): Any? = CoerceLuaToJava.coerce(value ?: LuaValue.NIL, Any::class.java)

    /** Converts a Lua value to [type]; a missing value is treated as nil. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    public fun <T> toJava(value: LuaValue?, type: Class<T>): T? =
        CoerceLuaToJava.coerce(value ?: LuaValue.NIL, type)?.let { it as T }

    /**
     * Order is kept, so list element i becomes Lua argument i+1.
     */
    @JvmStatic
    public fun toLuaArguments(values: List<Any?>): Varargs =
        LuaValue.varargsOf(values.map(::toLua).toTypedArray())

    /**
     * Lua arguments are 1-based, so index 1 maps to list position 0. narg() of 0 yields an empty
     * list, and every argument goes through the untyped toJava.
     */
    @JvmStatic
    public fun toJavaArguments(args: Varargs): List<Any?> =
        (1..args.narg()).map { toJava(args.arg(it)) }
}
