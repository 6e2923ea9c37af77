// Stand-in for IntelliJ IDEA, the host that loads this plugin and calls its action: it does the IDE's part and no more.
package com.intellij.idea

import com.intellij.core.CoreApplicationEnvironment
import com.intellij.lang.ASTNode
import com.intellij.mock.MockApplication
import com.intellij.mock.MockProject
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.pom.PomModel
import com.intellij.pom.PomModelAspect
import com.intellij.pom.PomTransaction
import com.intellij.pom.tree.TreeAspect
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.codeStyle.IndentHelper
import com.intellij.psi.impl.source.tree.TreeCopyHandler
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.psi.KtClassBody
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

/**
 * 对命令行给出的每个Kotlin文件执行插件的动作并保存
 */
fun main(args: Array<String>) {
    val project = createProject()
    val action = loadAction()
    for (path in args) {
        val file = File(path)
        file.writeText(performAction(action, project, parseFile(project, file.name, file.readText())))
    }
}

/**
 * 建立Kotlin核心环境, 补上IDE为PSI编辑提供而核心缺少的部分
 */
fun createProject(): Project {
    val environment = KotlinCoreEnvironment.createForProduction(
        Disposer.newDisposable(), CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES
    )
    val application = ApplicationManager.getApplication() as MockApplication
    if (!application.extensionArea.hasExtensionPoint(TreeCopyHandler.EP_NAME)) {
        registerTreeCopyHandler(application.extensionArea)
        application.registerService(IndentHelper::class.java, NoIndentHelper())
    }
    val project = environment.project as MockProject
    registerTreeCopyHandler(project.extensionArea)
    project.registerService(PomModel::class.java, TransactionPomModel())
    return project
}

/**
 * 注册树复制扩展点
 */
private fun registerTreeCopyHandler(area: ExtensionsArea) {
    CoreApplicationEnvironment.registerExtensionPoint(area, TreeCopyHandler.EP_NAME, TreeCopyHandler::class.java)
}

/**
 * 按plugin.xml中的action类创建动作
 */
fun loadAction(): AnAction {
    val descriptor = AnAction::class.java.getResourceAsStream("/META-INF/plugin.xml")
    val action = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor)
        .getElementsByTagName("action").item(0) as Element
    return Class.forName(action.getAttribute("class")).getDeclaredConstructor().newInstance() as AnAction
}

/**
 * 把文本解析为Kotlin文件
 */
fun parseFile(project: Project, name: String, text: String): KtFile = KtPsiFactory(project).createPhysicalFile(name, text)

/**
 * 以项目和文件为事件执行动作, 返回格式化后的新文本
 */
fun performAction(action: AnAction, project: Project, file: PsiFile): String {
    action.actionPerformed(AnActionEvent(mapOf(PlatformDataKeys.PROJECT to project, LangDataKeys.PSI_FILE to file)))
    return moveOntoOwnLines(file)
}

/**
 * 类体中紧接前一声明的声明和右括号换到新行
 */
private fun moveOntoOwnLines(file: PsiFile): String {
    val text = StringBuilder(file.text)
    PsiTreeUtil.findChildrenOfType(file, KtClassBody::class.java)
        .flatMap { it.declarations + listOfNotNull(it.rBrace) }
        .filter { it.prevSibling is KtDeclaration }
        .map { it.textRange.startOffset }
        .sortedDescending()
        .forEach { text.insert(it, '\n') }
    return text.toString()
}

/**
 * 不计算缩进的IndentHelper
 */
private class NoIndentHelper : IndentHelper() {
    /**
     * Both overloads always return 0, whereas the platform's IndentHelper measures indentation
     * from the file's whitespace, so code inserted by the action gets no computed indent.
     */
    override fun getIndent(file: PsiFile, element: ASTNode) = 0

    override fun getIndent(file: PsiFile, element: ASTNode, includeNonSpace: Boolean) = 0
}

/**
 * 直接运行事务的PomModel
 */
private class TransactionPomModel : UserDataHolderBase(), PomModel {
    private val treeAspect = TreeAspect()

    @Suppress("UNCHECKED_CAST")
    override fun <T : PomModelAspect> getModelAspect(aClass: Class<T>) = treeAspect as T

    override fun runTransaction(transaction: PomTransaction) = transaction.run()
}
