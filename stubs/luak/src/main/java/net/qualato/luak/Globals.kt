/*
 * Stand-in for the Luak engine's globals, handing the work on to LuaJ.
 */
package net.qualato.luak

import org.luaj.vm2.LuaClosure

class Globals : org.luaj.vm2.Globals() {
    /** The prototype as a function whose `_ENV` is [environment]. */
    fun bind(prototype: Prototype, environment: LuaValue = this): LuaFunction =
        LuaClosure(prototype.luaj, environment)
}
