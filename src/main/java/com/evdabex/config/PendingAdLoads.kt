package com.evdabex.config

internal class PendingAdLoads {
    private val loads = LinkedHashMap<String, () -> Unit>()

    fun contains(format: String): Boolean = format in loads

    /**
     * A later action replaces an earlier one for the same format; returns true when it replaced
     * one.
     */
    fun put(format: String, action: () -> Unit): Boolean = loads.put(format, action) != null

    fun drain(): List<() -> Unit> {
        val queued = loads.values.toList()
        loads.clear()
        return queued
    }

    fun clear(): Set<String> {
        val formats = loads.keys.toSet()
        loads.clear()
        return formats
    }
}
