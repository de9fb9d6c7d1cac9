/*
 * Stand-in for the Luak engine's JVM platform and Java coercion, handing the work on to LuaJ.
 */
package net.qualato.luak.lib.jvm

import net.qualato.luak.Globals
import org.luaj.vm2.compiler.LuaC
import org.luaj.vm2.lib.Bit32Lib
import org.luaj.vm2.lib.CoroutineLib
import org.luaj.vm2.lib.PackageLib
import org.luaj.vm2.lib.StringLib
import org.luaj.vm2.lib.TableLib
import org.luaj.vm2.lib.jse.JseBaseLib
import org.luaj.vm2.lib.jse.JseIoLib
import org.luaj.vm2.lib.jse.JseMathLib
import org.luaj.vm2.lib.jse.JseOsLib
import org.luaj.vm2.lib.jse.LuajavaLib

typealias CoerceJavaToLua = org.luaj.vm2.lib.jse.CoerceJavaToLua
typealias CoerceLuaToJava = org.luaj.vm2.lib.jse.CoerceLuaToJava

object JvmPlatform {
    /** Globals holding the standard Lua libraries. */
    @JvmStatic
    fun standardGlobals(): Globals = Globals().apply {
        listOf(JseBaseLib(), PackageLib(), Bit32Lib(), TableLib(), StringLib(), CoroutineLib(),
            JseMathLib(), JseIoLib(), JseOsLib(), LuajavaLib()).forEach { load(it) }
        org.luaj.vm2.LoadState.install(this)
        LuaC.install(this)
    }
}
