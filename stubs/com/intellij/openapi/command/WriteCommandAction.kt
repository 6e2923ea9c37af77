// Stand-in for the IntelliJ Platform class WriteCommandAction, which IntelliJ IDEA supplies to the plugin.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * Files are ignored; IntelliJ first checks they are writable.
 */
class WriteCommandAction private constructor(private val project: Project) {
    companion object {
        /**
         * 为这些文件建立写命令
         */
        @JvmStatic
        fun writeCommandAction(project: Project, vararg files: PsiFile) = WriteCommandAction(project)
    }

    /**
     * 在写操作中以命令运行
     */
    fun run(action: () -> Unit) {
        CommandProcessor.getInstance().executeCommand(project, {
            ApplicationManager.getApplication().runWriteAction(action)
        }, null, null)
    }
}
