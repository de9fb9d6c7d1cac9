package net.qualato.mawu.gradle

import org.luaj.vm2.Lua
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Prototype

/**
 * The globals a compiled prototype reads and writes, found in its bytecode.
 *
 * A global access is an `OP_GETTABUP`/`OP_SETTABUP` on the `_ENV` upvalue with a constant
 * string key; only those are collected.
 */
internal object MawuGlobals {

    /**
     * The global accesses of a prototype and of every prototype nested in it.
     *
     * @property reads  the global reads, in bytecode order
     * @property writes the names of the globals assigned
     */
    data class Usage(val reads: List<Read>, val writes: Set<String>)

    /**
     * A global read.
     *
     * @property name the key of a `_ENV` lookup
     * @property line the source line of the read, as the debug info records it
     */
    data class Read(val name: String, val line: Int)

    fun of(prototype: Prototype): Usage {
        val reads = mutableListOf<Read>()
        val writes = mutableSetOf<String>()
        collect(prototype, reads, writes)
        return Usage(reads, writes)
    }

    private fun collect(prototype: Prototype, reads: MutableList<Read>, writes: MutableSet<String>) {
        val code = prototype.code ?: return
        for (pc in code.indices) {
            val instruction = code[pc]
            when (Lua.GET_OPCODE(instruction)) {
                // GETTABUP reads UpValue[B][RK(C)], so B names the table and C the key.
                Lua.OP_GETTABUP -> globalName(prototype, Lua.GETARG_B(instruction), Lua.GETARG_C(instruction))
                    ?.let { reads += Read(it, lineOf(prototype, pc)) }

                // SETTABUP writes UpValue[A][RK(B)], so here A names the table and B the key.
                Lua.OP_SETTABUP -> globalName(prototype, Lua.GETARG_A(instruction), Lua.GETARG_B(instruction))
                    ?.let { writes += it }
            }
        }
        // Nested prototypes are visited after the whole enclosing one, so reads follow prototype
        // order, not source order.
        prototype.p?.filterNotNull()?.forEach { collect(it, reads, writes) }
    }

    /**
     * The constant string key of a lookup, when the table is `_ENV`.
     *
     * Any other table, a key that is not a constant, or a constant that is not a string gives
     * null.
     */
    private fun globalName(prototype: Prototype, upvalue: Int, key: Int): String? {
        val upvalues = prototype.upvalues ?: return null
        val environment = upvalues.getOrNull(upvalue) ?: return null
        // An upvalue without a recorded name is never taken as _ENV.
        if (environment.name?.tojstring() != "_ENV") return null
        // A key held in a register is not known until run time, so only constant keys count.
        if (!Lua.ISK(key)) return null
        val constants = prototype.k ?: return null
        val constant = constants.getOrNull(Lua.INDEXK(key)) ?: return null
        return if (constant.type() == LuaValue.TSTRING) constant.tojstring() else null
    }

    private fun lineOf(prototype: Prototype, pc: Int): Int {
        val lineinfo = prototype.lineinfo
        // Without line info for this instruction, the line where the function is defined stands
        // in.
        return if (lineinfo != null && pc in lineinfo.indices) lineinfo[pc] else prototype.linedefined
    }
}
