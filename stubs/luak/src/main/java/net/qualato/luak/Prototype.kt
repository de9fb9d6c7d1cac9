/*
 * Stand-in for the Luak engine's function prototype: a view over LuaJ's, with what Mawu reads.
 */
package net.qualato.luak

class Prototype internal constructor(internal val luaj: org.luaj.vm2.Prototype) {
    val code: IntArray get() = luaj.code
    val k: Array<LuaValue> get() = luaj.k
    // Wrapped once, since the bytecode walks read these for every instruction.
    val p: Array<Prototype> by lazy { luaj.p.map(::Prototype).toTypedArray() }
    val upvalues: Array<Upvaldesc> by lazy { luaj.upvalues.map(::Upvaldesc).toTypedArray() }
    val lineinfo: IntArray? get() = luaj.lineinfo
    val linedefined: Int get() = luaj.linedefined
}

/** Where an upvalue comes from: a register of the enclosing function when [instack], else its upvalue. */
class Upvaldesc internal constructor(luaj: org.luaj.vm2.Upvaldesc) {
    val name: org.luaj.vm2.LuaString? = luaj.name
    val instack: Boolean = luaj.instack
    val idx: Int = luaj.idx.toInt()
}
