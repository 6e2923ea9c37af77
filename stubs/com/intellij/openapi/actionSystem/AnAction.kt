// Stand-in for the IntelliJ Platform class AnAction, which IntelliJ IDEA supplies to the plugin.
package com.intellij.openapi.actionSystem

/**
 * IntelliJ's AnAction also has update.
 */
abstract class AnAction {
    /**
     * 执行动作
     */
    abstract fun actionPerformed(e: AnActionEvent)
}
