package net.qualato.mawu.bridge

import org.luaj.vm2.Globals
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.JsePlatform
import net.qualato.mawu.bridge.MawuValues.toJava
import net.qualato.mawu.bridge.MawuValues.toLua
import net.qualato.mawu.bridge.MawuValues.toLuaArguments
import net.qualato.mawu.runtime.MawuException
import net.qualato.mawu.runtime.MawuScripts

class MawuLane @JvmOverloads constructor(
    val globals: Globals = JsePlatform.standardGlobals(),
    private val classLoader: ClassLoader = defaultClassLoader(),
    exposeClasspath: Boolean = true
) {

    init {
        // When this is false, scripts get no java, javax or import globals.
        if (exposeClasspath) {
            MawuJava.install(globals, classLoader)
        }
    }

    /** Loads the script with the given id, runs it and returns its first result. */
    fun run(id: String): LuaValue =
        MawuScripts.bind(globals, id, loader = classLoader).invoke().arg1()

    /** Looks up a dotted path such as `a.b.c`, starting from the globals. */
    operator fun get(name: String): LuaValue {
        var current: LuaValue = globals
        for (segment in name.split('.')) {
            // Each dot-separated segment indexes the previous value, so "a.b.c" reads
            // globals.a.b.c.
            current = current[segment] ?: LuaValue.NIL
        }
        return current
    }

    /**
     * Calls the Lua function found at the given path with the given arguments
     * and returns its first result converted to a Java value.
     */
    fun call(name: String, vararg arguments: Any?): Any? {
        val function = get(name)
        if (!function.isfunction()) {
            throw MawuException("'$name' is not a Lua function but a ${function.typename()}")
        }
        return callFunction(function, *arguments)
    }

    /**
     * Calls a Lua function value with the given arguments and returns its first
     * result converted to a Java value.
     */
    fun callFunction(function: LuaValue, vararg arguments: Any?): Any? {
        // Only the first Lua result is returned, and any extra results are dropped.
        return toJava(function.invoke(toLuaArguments(arguments.toList())).arg1())
    }

    /** Calls a method of a Lua table: the table itself is passed as first argument. */
    fun callMethod(table: LuaValue, name: String, vararg arguments: Any?): Any? {
        val function = table[name] ?: LuaValue.NIL
        if (!function.isfunction()) {
            throw MawuException("'$name' is not a Lua function but a ${function.typename()}")
        }
        // The table goes first, as in Lua's colon call, so a function defined as t:f(x) receives
        // it as self.
        return toJava(function.invoke(toLuaArguments(listOf(table) + arguments.toList())).arg1())
    }

    /** Wraps a Lua table into a proxy implementing the given interface. */
    fun <T : Any> proxy(type: Class<T>, table: LuaValue): T = MawuProxy.of(type, table)

    /** Runs a script and wraps its returned value into a proxy of the given interface. */
    fun <T : Any> module(id: String, type: Class<T>): T = proxy(type, run(id))

    fun expose(name: String, value: Any?): MawuLane {
        // Exposing a name again overwrites the earlier global of that name.
        globals[name] = toLua(value)
        return this
    }

    fun expose(values: Map<String, Any?>): MawuLane {
        for ((name, value) in values) expose(name, value)
        return this
    }

    /**
     * The class goes through the same conversion as any other exposed value.
     */
    fun exposeClass(name: String, type: Class<*>): MawuLane = expose(name, type)

    fun exposeFunction(name: String, function: MawuFunction): MawuLane {
        globals[name] = BridgedFunction(name, function)
        return this
    }

    fun exposeFunctions(name: String, functions: Map<String, MawuFunction>): MawuLane {
        // The whole global is replaced by a new table, and earlier entries under this name are not
        // merged.
        globals[name] = LuaTable().apply {
            for ((key, function) in functions) {
                // The qualified name shows in tostring, for example "function: math.max".
                this[key] = BridgedFunction("$name.$key", function)
            }
        }
        return this
    }

    private companion object {
        /**
         * The context loader is preferred, with this class's loader as the fallback when a thread
         * has none.
         */
        fun defaultClassLoader(): ClassLoader =
            Thread.currentThread().contextClassLoader ?: MawuLane::class.java.classLoader
    }
}
