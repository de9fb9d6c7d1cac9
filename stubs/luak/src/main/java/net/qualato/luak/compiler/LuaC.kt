/*
 * Stand-in for the Luak engine's compiler, handing the work on to LuaJ.
 */
package net.qualato.luak.compiler

import java.io.InputStream
import java.io.OutputStream
import net.qualato.luak.Prototype

class LuaC private constructor() {
    /** Compiles Lua source; a syntax error throws LuaError. */
    fun compile(stream: InputStream, chunkName: String): Prototype =
        Prototype(org.luaj.vm2.compiler.LuaC.instance.compile(stream, chunkName))

    companion object {
        private val instance = LuaC()

        @JvmStatic
        fun getInstance(): LuaC = instance
    }
}

object DumpState {
    /** Writes [prototype] as a Lua binary chunk, without debug info when [strip]. */
    fun dump(prototype: Prototype, stream: OutputStream, strip: Boolean) {
        org.luaj.vm2.compiler.DumpState.dump(prototype.luaj, stream, strip)
    }
}
