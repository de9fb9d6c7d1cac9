/*
 * Finds compiled scripts on the classpath through MawuLayout paths, collects ids from every index
 * resource, and reads a compiled resource into a Prototype. bind wraps that Prototype in a closure
 * and run invokes it, so both go through load and share its not-found and format errors. Every
 * public method defaults to the thread's context class loader, falling back to this object's own
 * loader.
 */
package net.qualato.mawu.runtime

import java.io.BufferedInputStream
import java.io.IOException
import java.net.URL
import org.luaj.vm2.Globals
import org.luaj.vm2.LoadState
import org.luaj.vm2.LuaClosure
import org.luaj.vm2.LuaFunction
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Prototype
import org.luaj.vm2.Varargs

/**
 * Reads compiled Mawu scripts from the classpath.
 */
public object MawuScripts {
    private val NO_ARGS: Varargs = LuaValue.NONE

    /**
     * Ids of every script listed in the script indexes reachable from [loader].
     */
    @JvmStatic
    @JvmOverloads
    public fun ids(loader: ClassLoader = defaultLoader()): List<String> {
        // A linked set keeps first-seen order across all indexes and drops ids listed by more than
        // one jar.
        val ids = linkedSetOf<String>()
        val indexes = try {
            loader.getResources(MawuLayout.INDEX)
        } catch (e: IOException) {
            throw MawuException("Could not read ${MawuLayout.INDEX} from the classpath", e)
        }
        while (indexes.hasMoreElements()) {
            val index = indexes.nextElement()
            val contents = try {
                index.openStream().use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (e: IOException) {
                throw MawuException("Could not read the script index at $index", e)
            }
            // Each line is trimmed, and blank or #-prefixed lines are skipped, so "  shop " yields
            // shop.
            contents.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .forEach(ids::add)
        }
        return ids.toList()
    }

    /**
     * Only checks that the resource exists, without reading it; an invalid id throws from validate
     * rather than returning false.
     */
    @JvmStatic
    @JvmOverloads
    public fun contains(id: String, loader: ClassLoader = defaultLoader()): Boolean =
        loader.getResource(MawuLayout.resourcePath(id)) != null

    @JvmStatic
    @JvmOverloads
    public fun load(id: String, loader: ClassLoader = defaultLoader()): Prototype {
        val resourcePath = MawuLayout.resourcePath(id)
        val resource: URL = loader.getResource(resourcePath)
            ?: throw MawuScriptNotFoundException(id)
        // A null result from undump falls to the elvis after the try and is reported as not a
        // binary chunk.
        return try {
            BufferedInputStream(resource.openStream()).use {
                LoadState.undump(it, MawuLayout.chunkName(id))
            }
        } catch (e: MawuException) {
            throw e
        } catch (e: Exception) {
            throw MawuScriptFormatException(id, "could not be read: ${e.message}", e)
        } ?: throw MawuScriptFormatException(id, "is not a Lua binary chunk")
    }

    @JvmStatic
    @JvmOverloads
    public fun bind(
        globals: Globals,
        id: String,
        environment: LuaValue = globals,
        loader: ClassLoader = defaultLoader(),
    ): LuaFunction = LuaClosure(load(id, loader), environment)

    /**
     * Reads the resource again on every call; the chunk's environment is globals.
     */
    @JvmStatic
    @JvmOverloads
    public fun run(
        globals: Globals,
        id: String,
        args: Varargs = NO_ARGS,
        loader: ClassLoader = defaultLoader(),
    ): Varargs = bind(globals, id, globals, loader).invoke(args)

    private fun defaultLoader(): ClassLoader =
        Thread.currentThread().contextClassLoader ?: MawuScripts::class.java.classLoader
}
