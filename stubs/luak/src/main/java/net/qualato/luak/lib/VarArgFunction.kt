/*
 * Stand-in for the Luak engine's variadic library function: LuaJ's, with a settable name.
 */
package net.qualato.luak.lib

abstract class VarArgFunction : org.luaj.vm2.lib.VarArgFunction() {
    fun setName(name: String) {
        this.name = name
    }
}
