/*
 * Stand-in for the Luak engine's chunk loader, handing the work on to LuaJ.
 */
package net.qualato.luak

import java.io.InputStream

object LoadState {
    /** The prototype in a Lua binary chunk, or null when [stream] does not hold one. */
    fun undump(stream: InputStream, chunkName: String): Prototype? =
        org.luaj.vm2.LoadState.undump(stream, chunkName)?.let(::Prototype)
}
