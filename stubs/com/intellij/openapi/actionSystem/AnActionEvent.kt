// Stand-in for the IntelliJ Platform class AnActionEvent, which IntelliJ IDEA supplies to the plugin.
package com.intellij.openapi.actionSystem

/**
 * Built from a map, not IntelliJ's DataContext.
 */
class AnActionEvent(private val data: Map<DataKey<*>, Any>) {
    /**
     * 事件中该键的值
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = data[key] as T?
}
