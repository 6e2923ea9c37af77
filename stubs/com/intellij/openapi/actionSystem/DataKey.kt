// Stand-in for the IntelliJ Platform classes DataKey, PlatformDataKeys and LangDataKeys, which IntelliJ IDEA supplies to the plugin.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * Has no name, unlike IntelliJ's DataKey.
 */
class DataKey<T>

object PlatformDataKeys {
    @JvmField
    val PROJECT = DataKey<Project>()
}

object LangDataKeys {
    @JvmField
    val PSI_FILE = DataKey<PsiFile>()
}
