/*
 * Binds a Lua table to a Java interface through a JVM dynamic proxy. Each interface method is
 * routed by name to the table's function of the same name. Its arguments are converted to Lua, and
 * the first Lua result is converted to the method's return type. The handler answers Object
 * methods itself and falls back to an interface default method when the table lacks that function.
 */
package net.qualato.mawu.bridge

import org.luaj.vm2.LuaValue
import net.qualato.mawu.bridge.MawuValues.toJava
import net.qualato.mawu.bridge.MawuValues.toLuaArguments
import net.qualato.mawu.runtime.MawuException
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

object MawuProxy {

    fun <T : Any> of(type: Class<T>, table: LuaValue): T {
        // A non-interface type fails with IllegalArgumentException before the table is checked.
        require(type.isInterface) { "${type.name} is not an interface" }
        if (!table.istable()) {
            throw MawuException(
                "Cannot bind a ${table.typename()} to ${type.name}: a table was expected"
            )
        }
        val proxy = Proxy.newProxyInstance(
            type.classLoader,
            arrayOf<Class<*>>(type),
            Handler(type, table)
        )
        return type.cast(proxy)
    }

    private class Handler(
        private val type: Class<*>,
        private val table: LuaValue
    ) : InvocationHandler {

        override fun invoke(proxy: Any, method: Method, arguments: Array<out Any?>?): Any? {
            // toString, equals and hashCode come from Object and are never looked up in the Lua
            // table.
            if (method.declaringClass == Any::class.java) {
                return callObjectMethod(proxy, method, arguments)
            }
            val function = table[method.name] ?: LuaValue.NIL
            if (!function.isfunction()) {
                if (method.isDefault) {
                    return InvocationHandler.invokeDefault(proxy, method, *(arguments ?: emptyArray()))
                }
                throw MawuException(
                    "The Lua table bound to ${type.name} has no function '${method.name}'"
                )
            }
            // Only the declared arguments are passed, and the table is not added as a first
            // argument. A null array from a no-argument method becomes an empty list.
            val result = function.invoke(toLuaArguments((arguments ?: emptyArray()).toList())).arg1()
            if (method.returnType == Void.TYPE) return null
            // javaObjectType maps a primitive return type to its wrapper, for example int to
            // Integer, so conversion targets a boxed class.
            return toJava(result, method.returnType.kotlin.javaObjectType)
        }

        private fun callObjectMethod(proxy: Any, method: Method, arguments: Array<out Any?>?): Any? {
            return when (method.name) {
                "toString" -> "lua proxy of ${type.name}"
                "equals" -> proxy === arguments?.firstOrNull()
                "hashCode" -> System.identityHashCode(proxy)
                else -> throw MawuException("Unsupported method ${method.name} on a Lua proxy")
            }
        }
    }
}
