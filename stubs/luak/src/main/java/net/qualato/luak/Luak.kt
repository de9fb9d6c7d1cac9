/*
 * Stand-in for the Luak engine, which no registry serves. LuaJ's own classes already have the
 * members Mawu calls on these, so each Luak name is LuaJ's class under that name.
 */
package net.qualato.luak

typealias LuaValue = org.luaj.vm2.LuaValue
typealias Varargs = org.luaj.vm2.Varargs
typealias LuaTable = org.luaj.vm2.LuaTable
typealias LuaFunction = org.luaj.vm2.LuaFunction
typealias LuaError = org.luaj.vm2.LuaError
typealias Lua = org.luaj.vm2.Lua
