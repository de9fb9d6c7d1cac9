package net.qualato.mawu.gradle

import org.luaj.vm2.Lua
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Prototype

/**
 * Reads the bytecode of compiled Mawu source and reports the Java classes it uses.
 *
 * A script reaches Java through a global `java`/`javax` root followed by field reads,
 * or by calling `import(...)` with a class name.
 *
 * The walk keeps a symbolic register file rather than just spotting `import(...)`.
 * Java classes are reached as plain fields of their enclosing package
 * (`java.lang.reflect.Method`, `java.util.List`), so a class can only be told from a
 * subpackage by looking each candidate name up against a classpath, and the constants
 * read (field names, the strings passed to `import`) only mean something once you know
 * what they hang off.
 */
internal object MawuReferences {
    /** Roots every Java class a script can name hangs off. */
    private val ROOTS = setOf("java", "javax")

    /**
     * Java types whose values are not followed any further.
     *
     * A value of any other tracked type stays a Java object whose fields and methods
     * a script can reach, so its members are recorded. A value of one of these types
     * is not tracked past the point where it is produced.
     */
    private val COERCED = setOf(
        "java.lang.String",
        "java.lang.Boolean",
        "java.lang.Byte",
        "java.lang.Character",
        "java.lang.Short",
        "java.lang.Integer",
        "java.lang.Long",
        "java.lang.Float",
        "java.lang.Double",
        "java.lang.CharSequence",
        "java.lang.Object",
        "java.lang.Void",
    )

    /** The member name under which a type's constructor is reached. */
    private const val NEW = "new"

    /**
     * Everything one script makes reachable, with the line each came from.
     *
     * [classes] are the names passed to `import(...)`.
     *
     * [names] are the `java.`/`javax.` paths the script reads, leaving out any path it
     * reads a further name off. [members] are the fields and methods the script touches
     * on resolved Java types.
     */
    data class References(
        val classes: List<Reference>,
        val names: List<Reference>,
        val members: List<Member>,
    )

    /** A name the script refers to, with the line it appears on. */
    data class Reference(val name: String, val line: Int)

    /** A member accessed on a resolved Java type. */
    data class Member(val owner: String, val member: String, val line: Int)

    /** What a register may hold during the symbolic walk. */
    private sealed interface Known {
        /** A `java.`/`javax.` path that did not resolve to a class. */
        data class Package(val name: String) : Known

        /** A class itself; members read off it are recorded. */
        data class Type(val type: Class<*>) : Known

        /** An instance of [type]; members read off it are recorded. */
        data class Instance(val type: Class<*>) : Known

        /** A method or constructor not yet called, with its return type when known. */
        data class Callable(val returns: Class<*>?) : Known
    }

    /**
     * The walk covers the whole tree from prototype. distinct() drops only exact repeats, so the
     * same name read on two different lines is reported twice. A name is dropped when the script
     * read a further name off it.
     */
    fun of(prototype: Prototype, classes: (String) -> Class<*>?): References {
        val walker = Walker(classes)
        walker.walk(prototype)
        return References(
            classes = walker.imported.distinct(),
            names = walker.names.filterNot { it.name in walker.extended }.distinct(),
            members = walker.members.distinct(),
        )
    }

    private class Walker(private val classes: (String) -> Class<*>?) {
        val imported = mutableListOf<Reference>()
        val names = mutableListOf<Reference>()
        val members = mutableListOf<Member>()

        /**
         * Package paths the script read a further name off, which are therefore
         * prefixes of longer paths rather than names in their own right.
         */
        val extended = mutableSetOf<String>()

        /**
         * Walks one function and everything nested in it.
         *
         * [upvalues] is what this function was born with: which [Known] each of its
         * upvalue slots held at the moment the enclosing `OP_CLOSURE` ran, so a Java
         * value held in an enclosing local stays known inside a nested function.
         *
         * It is a snapshot taken at closure time rather than a live cell.
         */
        fun walk(prototype: Prototype, upvalues: Map<Int, Known> = emptyMap()) {
            // A prototype with no code is skipped entirely, and so are the functions nested in it.
            val code = prototype.code ?: return

            // Found up front, because a CALL needs to know whether it is an `import(...)`.
            val imports = importCalls(prototype, code)
            // Maps a register to what it holds. A missing entry means unknown, and any instruction
            // not handled below that writes its A register clears it so a stale value cannot leak
            // forward.
            val known = HashMap<Int, Known>()
            // Indices of nested prototypes already walked through a CLOSURE, so the loop after the
            // walk does not walk them a second time.
            val closed = HashSet<Int>()

            // Instructions are taken in pc order and jumps are not followed, so a register holds
            // whatever the last earlier write left in it.
            for (pc in code.indices) {
                val instruction = code[pc]
                val line = lineOf(prototype, pc)
                val a = Lua.GETARG_A(instruction)

                when (Lua.GET_OPCODE(instruction)) {
                    Lua.OP_GETUPVAL -> {
                        val source = upvalues[Lua.GETARG_B(instruction)]
                        if (source != null) known[a] = source else known.remove(a)
                    }

                    Lua.OP_GETTABUP -> {
                        val global = globalName(prototype, instruction)
                        // Only `_ENV` globals named `java` or `javax` start a path. Any other
                        // global read makes the register unknown.
                        if (global != null && global in ROOTS) {
                            known[a] = named(global, line)
                        } else {
                            known.remove(a)
                        }
                    }

                    Lua.OP_MOVE -> {
                        val source = known[Lua.GETARG_B(instruction)]
                        if (source != null) known[a] = source else known.remove(a)
                    }

                    Lua.OP_GETTABLE -> {
                        // A constant key read off a known value
                        val value = read(prototype, instruction, known, line, Lua.GETARG_B(instruction))
                        if (value != null) known[a] = value else known.remove(a)
                    }

                    Lua.OP_SELF -> {
                        val receiver = known[Lua.GETARG_B(instruction)]
                        // The receiver is read before A is written, because when A equals B,
                        // writing A first would lose the value meant for a+1.
                        val value = read(prototype, instruction, known, line, Lua.GETARG_B(instruction))
                        if (value != null) known[a] = value else known.remove(a)
                        // `SELF` also copies the receiver to `a+1`
                        if (receiver != null) known[a + 1] = receiver else known.remove(a + 1)
                    }

                    Lua.OP_CALL -> {
                        val imported = imports[pc]
                        val callee = known[a]
                        // The import check comes first. The register holding `import` is never
                        // known, so the callee test could not catch this call.
                        if (imported != null) {
                            this.imported.add(Reference(imported, line))
                            val type = classes(imported)
                            // Further reads may follow the import, so its result is
                            // tracked like a named path.
                            known[a] = if (type != null) Known.Type(type) else Known.Package(imported)
                        } else if (callee is Known.Callable) {
                            // The result is an instance of the single return type, when
                            // there is one worth following.
                            val returns = callee.returns
                            // A null return type means the overloads disagreed, so the result is
                            // left unknown.
                            if (returns != null && returns.isTracked()) {
                                known[a] = Known.Instance(returns)
                            } else {
                                known.remove(a)
                            }
                        } else {
                            known.remove(a)
                        }
                    }

                    Lua.OP_CLOSURE -> {
                        val index = Lua.GETARG_Bx(instruction)
                        prototype.p?.getOrNull(index)?.let {
                            // The index is marked before the recursion, so the loop at the end
                            // skips this child even if it holds further closures.
                            closed.add(index)
                            walk(it, captured(it, known, upvalues))
                        }
                        // The register now holds the closure, not whatever it held before
                        known.remove(a)
                    }

                    // Jumps, tests, stores and returns write no register; their A stays as it was.
                    else -> if (Lua.testAMode(Lua.GET_OPCODE(instruction))) known.remove(a)
                }
            }

            // Nested functions that no CLOSURE here reached are walked with no known
            // upvalues.
            prototype.p?.forEachIndexed { index, child ->
                if (child != null && index !in closed) walk(child)
            }
        }

        /** What [child]'s upvalue slots hold, given what is live in the frame creating it. */
        private fun captured(
            child: Prototype,
            known: Map<Int, Known>,
            upvalues: Map<Int, Known>,
        ): Map<Int, Known> {
            val captured = HashMap<Int, Known>()
            // When instack is true, idx names a register in this frame. Otherwise it names one of
            // this frame's own upvalues. Slots with nothing known are left out.
            child.upvalues?.forEachIndexed { index, descriptor ->
                descriptor ?: return@forEachIndexed
                val source = descriptor.idx.toInt()
                val value = if (descriptor.instack) known[source] else upvalues[source]
                if (value != null) captured[index] = value
            }
            return captured
        }

        /**
         * Reads field/index [instruction]'s `C` operand against [known][base].
         *
         * Only a string constant key is followed; anything else yields nothing.
         */
        private fun read(
            prototype: Prototype,
            instruction: Int,
            known: MutableMap<Int, Known>,
            line: Int,
            base: Int,
        ): Known? {
            val holder = known[base] ?: return null
            // A key held in a register rather than a constant cannot be followed.
            val key = constant(prototype, Lua.GETARG_C(instruction)) ?: return null

            return when (holder) {
                is Known.Package -> {
                    // For `java.util.List`, both `java` and `java.util` are marked extended, which
                    // leaves only `java.util.List` in names. A path that resolved to a class is
                    // never marked here, so it stays in names even after members are read off it.
                    extended.add(holder.name)
                    named("${holder.name}.$key", line)
                }
                is Known.Type -> {
                    members.add(Member(holder.type.name, key, line))
                    // `new` is recorded as a member too. Calling it yields an instance of the type
                    // itself.
                    if (key == NEW) Known.Callable(holder.type) else member(holder.type, key)
                }
                is Known.Instance -> {
                    members.add(Member(holder.type.name, key, line))
                    member(holder.type, key)
                }
                is Known.Callable -> null
            }
        }

        /**
         * What a field, method or nested class called [key] is, on [owner].
         *
         * A public field resolves to an instance of its type, when that type is tracked.
         * Methods are looked up by name, not signature, and resolve to a callable whose
         * return type is known only when every overload agrees on it. Otherwise a public
         * nested class with that simple name resolves to its type.
         */
        private fun member(owner: Class<*>, key: String): Known? {
            // Fields are checked before methods. A public field shadows a method of the same name,
            // even when the field's type is untracked and the result is null.
            owner.fields.firstOrNull { it.name == key }?.let { field ->
                return if (field.type.isTracked()) Known.Instance(field.type) else null
            }
            val overloads = owner.methods.filter { it.name == key }
            if (overloads.isNotEmpty()) {
                // When one overload returns String and another returns Object, there are two
                // distinct types, so the return type is null.
                val returns = overloads.map { it.returnType }.distinct().singleOrNull()
                return Known.Callable(returns)
            }
            // Only public member classes are matched, by simple name.
            owner.classes.firstOrNull { it.simpleName == key }?.let { return Known.Type(it) }
            return null
        }

        /**
         * Every path reached is recorded, whether or not it resolves. The classpath lookup decides
         * whether it is a class or a package.
         */
        private fun named(name: String, line: Int): Known {
            names.add(Reference(name, line))
            val type = classes(name)
            return if (type != null) Known.Type(type) else Known.Package(name)
        }

        /**
         * Whether a value of this type is worth following: primitives, arrays and
         * [COERCED] types are not.
         */
        private fun Class<*>.isTracked(): Boolean =
            !isPrimitive && !isArray && name !in COERCED
    }

    /**
     * `OP_CALL` positions that are `import("name")` on a global, mapped to the name passed.
     *
     * The shape is watched for across three instructions: a `GETTABUP` of the global
     * `import`, a `LOADK` of a string constant into the next register, and a call of
     * that register with one argument.
     */
    private fun importCalls(prototype: Prototype, code: IntArray): Map<Int, String> {
        // The pattern needs three consecutive instructions, and fewer cannot hold it.
        if (code.size < 3) return emptyMap()
        val calls = HashMap<Int, String>()
        // The loop stops at size-3 so that pc+2 stays in range.
        for (pc in 0..code.size - 3) {
            val load = code[pc]
            if (Lua.GET_OPCODE(load) != Lua.OP_GETTABUP) continue
            if (globalName(prototype, load) != "import") continue

            val register = Lua.GETARG_A(load)
            val argument = code[pc + 1]
            if (Lua.GET_OPCODE(argument) != Lua.OP_LOADK) continue
            if (Lua.GETARG_A(argument) != register + 1) continue

            val call = code[pc + 2]
            if (Lua.GET_OPCODE(call) != Lua.OP_CALL) continue
            // B of 2 means exactly one argument. The result count in C is not checked.
            if (Lua.GETARG_A(call) != register || Lua.GETARG_B(call) != 2) continue

            // The entry is keyed by the CALL's pc, which is what walk looks up. A non-string
            // constant is skipped.
            string(prototype, Lua.GETARG_Bx(argument))?.let { calls[pc + 2] = it }
        }
        return calls
    }

    /**
     * The global read by a `GETTABUP`, by name: only when the table read from is the
     * `_ENV` upvalue and the key is a string constant.
     */
    private fun globalName(prototype: Prototype, instruction: Int): String? {
        // B indexes the function's upvalues. When the index is out of range or the list is
        // missing, the result is null.
        val environment = prototype.upvalues?.getOrNull(Lua.GETARG_B(instruction)) ?: return null
        // When upvalue names are absent, no global is recognised.
        if (environment.name?.tojstring() != "_ENV") return null
        return constant(prototype, Lua.GETARG_C(instruction))
    }

    private fun constant(prototype: Prototype, operand: Int): String? {
        // ISK tells a constant operand from a register operand.
        if (!Lua.ISK(operand)) return null
        return string(prototype, Lua.INDEXK(operand))
    }

    private fun string(prototype: Prototype, index: Int): String? {
        // An out-of-range index or a missing constant table yields null.
        val value = prototype.k?.getOrNull(index) ?: return null
        if (value.type() != LuaValue.TSTRING) return null
        return value.tojstring()
    }

    /** Falls back to the function's first line when the bytecode carries no line info. */
    private fun lineOf(prototype: Prototype, pc: Int): Int =
        prototype.lineinfo?.getOrNull(pc) ?: prototype.linedefined
}
