/*
 * Exposes the Java classpath to Lua scripts. install puts package tables under java and javax,
 * plus an import function, into the globals. Indexing a package table first tries a class with
 * that dotted name, then a nested class, and otherwise yields a deeper package table. Each result
 * is cached in the table, so resolution happens lazily as a script walks a path. Class loading
 * tries the given loader first and then the loader of MawuJava, and a missing or unlinkable class
 * counts as absent.
 */
package net.qualato.mawu.bridge

import org.luaj.vm2.Globals
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.VarArgFunction
import org.luaj.vm2.lib.jse.CoerceJavaToLua

object MawuJava {

    @JvmStatic
    @JvmOverloads
    fun install(globals: Globals, loader: ClassLoader = defaultLoader()) {
        globals["java"] = packageOf("java", loader)
        globals["javax"] = packageOf("javax", loader)
        globals["import"] = ImportFunction(loader)
    }

    @JvmStatic
    @JvmOverloads
    fun resolve(name: String, loader: ClassLoader = defaultLoader()): LuaValue {
        val c = load(name, loader)
        // A name that is not a class resolves to a package node instead of failing, so "java.util"
        // gives a table that can be indexed further.
        if (c == null) return packageOf(name, loader)
        return CoerceJavaToLua.coerce(c)
    }

    private fun packageOf(prefix: String, loader: ClassLoader): LuaTable {
        val node = LuaTable()
        val metatable = LuaTable()
        metatable["__index"] = PackageIndex(prefix, loader)
        // Calling a package as if it were a constructor, such as java.util(), raises a LuaError
        // naming the package.
        metatable["__call"] = NotAClass(prefix)
        metatable["__tostring"] = PackageName(prefix)
        node.setmetatable(metatable)
        return node
    }

    private fun load(name: String, loader: ClassLoader): Class<*>? {
        return loadFrom(name, loader) ?: loadFrom(name, MawuJava::class.java.classLoader)
    }

    private fun loadFrom(name: String, loader: ClassLoader?): Class<*>? {
        return try {
            // Passing false to forName loads the class without running its static initializers
            // during lookup.
            if (loader == null) null else Class.forName(name, false, loader)
        } catch (e: ClassNotFoundException) {
            null
        } catch (e: LinkageError) {
            null
        }
    }

    private fun defaultLoader(): ClassLoader {
        return Thread.currentThread().contextClassLoader
            ?: MawuJava::class.java.classLoader
    }

    private class PackageIndex(
        private val prefix: String,
        private val loader: ClassLoader
    ) : VarArgFunction() {
        override fun invoke(args: Varargs): Varargs {
            val node = args.arg(1)
            val segment = args.arg(2).tojstring()
            val name = "$prefix.$segment"

            // The fallback joins prefix and segment with $, the binary name of a nested class.
            // Inside package "a.b", segment "C" tries "a.b.C" and then "a.b$C".
            val resolved = load(name, loader)
                ?: load("$prefix\$$segment", loader)

            val value: LuaValue

            if (resolved != null) {
                value = CoerceJavaToLua.coerce(resolved)
            } else {
                value = packageOf(name, loader)
            }

            // rawset stores the value directly in the node, so this __index handler runs only once
            // per key and later lookups return the cached value.
            node.rawset(segment, value)

            return value
        }
    }

    private class NotAClass(private val prefix: String) : VarArgFunction() {
        override fun invoke(args: Varargs): Varargs {
            throw LuaError("'$prefix' is a package, not a class")
        }
    }

    private class PackageName(private val prefix: String) : VarArgFunction() {
        override fun invoke(args: Varargs): Varargs {
            return LuaValue.valueOf("java package: $prefix")
        }
    }

    private class ImportFunction(private val loader: ClassLoader) : VarArgFunction() {
        override fun invoke(args: Varargs): Varargs {
            val name = args.arg(1).tojstring()
            // Unlike resolve, import has no package fallback, so an unknown name raises an error.
            val c = load(name, loader) ?: throw LuaError("no class named '$name' on the classpath")

            return CoerceJavaToLua.coerce(c)
        }
    }
}
