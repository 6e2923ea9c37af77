/*
 * Adds LiveData helper code to each top-level Kotlin class or object in the open file.
 * actionPerformed gets the project and the classes, and generateLiveDataMethod runs beginToWrite
 * on each class inside a write command. beginToWrite scans the class's properties and, for each
 * qualifying LiveData property, inserts a private observer map plus set, add and removeSpecify
 * functions, using the name builders below. A function whose name already exists is left alone.
 * The exception is unregister: any existing one is deleted and a new one is written at the end of
 * the class body.
 */
import bean.NewFunction
import bean.NewProperty
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtClassBody
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtTypeArgumentList

class KLToolAction : AnAction() {
    companion object {
        /**
         * These fragments are joined to build generated names; "LiveData" is also stripped from
         * property names to get the base name.
         */
        private const val LIVE_DATA = "LiveData"
        private const val OBSERVER_LIST = "ObserverList"
        private const val SET = "set"
        private const val ADD = "add"
        private const val REMOVE_SPECIFY = "removeSpecify"
        private const val OBSERVER = "Observer"
        private const val VALUE = "Value"
        private const val UNREGISTER = "unregister"
        private const val PRIVATE = "private"
    }

    override fun actionPerformed(e: AnActionEvent) {
        //1.获取当前项目的信息
        val project: Project = e.getData(PlatformDataKeys.PROJECT) ?: return

        //2.获取当前打开文件中的类
        val psiClass = getPsiClassFromContext(e) ?: return

        //3.生成LiveData相关方法
        generateLiveDataMethod(project, psiClass)
    }

    /**
     * 获取当前文件中的类
     */
    private fun getPsiClassFromContext(e: AnActionEvent): MutableList<KtClassOrObject>? {
        // With no PSI file in the context, null ends the action. Only direct children of the file
        // are collected, so nested classes are not processed.
        val psiFile = e.getData(LangDataKeys.PSI_FILE) ?: return null
        return psiFile.children.filterIsInstance<KtClassOrObject>().toMutableList()
    }

    /**
     * 在写命令中为每个类生成方法
     */
    private fun generateLiveDataMethod(project: Project, psiClass: List<KtClassOrObject>) {
        for (ktClass in psiClass) {
            // PSI changes must happen inside a write command, and each class gets its own command.
            WriteCommandAction.writeCommandAction(ktClass.project, ktClass.containingFile).run {
                beginToWrite(project, ktClass)
            }
        }
    }

    /**
     * 开始向类中插入代码
     */
    private fun beginToWrite(project: Project, ktClass: KtClassOrObject) {
        // These lists are taken once before any insertion. Members added later in this run are not
        // seen by the existence checks below.
        val ktProperties = mutableListOf<KtProperty>()
        val ktNamedFunctions = mutableListOf<KtNamedFunction>()
        ktClass.declarations.forEach {
            if (it is KtProperty) {
                ktProperties.add(it)
            } else if (it is KtNamedFunction) {
                ktNamedFunctions.add(it)
            }
        }
        val psiFactory = KtPsiFactory(project, false)
        val liveDataAndObserverList = mutableListOf<Pair<String?, String>>()
        ktProperties.forEach {
            // replace removes every "LiveData" in the name, e.g. "userLiveData" becomes the base
            // name "user". Properties named like the observer maps, and baseLiveData, are skipped.
            it.name?.replace(LIVE_DATA, "")?.let { liveDataName ->
                if (!liveDataName.contains(OBSERVER_LIST) && it.name != "baseLiveData") {
                    // Takes the first type argument found in the property, e.g.
                    // "MutableLiveData<String>" gives "String". A property with no type argument
                    // is skipped entirely.
                    val type = PsiTreeUtil.findChildOfType(it, KtTypeArgumentList::class.java)?.arguments?.firstOrNull()?.text ?: return@let
                    val observerListPropertyName = getObserverListPropertyName(liveDataName)
                    val oldObserverListProperty =  ktProperties.firstOrNull { property ->
                        property.name == observerListPropertyName
                    }
                    // The map property is created only when no property already has the derived
                    // name, e.g. "userObserverList". It goes directly after the LiveData property.
                    val newObserverListProperty = if (oldObserverListProperty == null) {
                        writeKtProperty(
                            it,
                            psiFactory,
                            ktClass,
                            NewProperty(
                                name = observerListPropertyName,
                                type = type,
                                isVar = false
                            )
                        )
                    } else null
                    // The pair is recorded even when the map already existed, so unregister covers
                    // every processed property.
                    liveDataAndObserverList.add(Pair(it.name, observerListPropertyName))

                    // All three functions are added right after this same anchor, so each insert
                    // lands above the previous one. The final order is map, set, add,
                    // removeSpecify. If the anchor is null, no functions are written for this
                    // property.
                    val beforeElement = oldObserverListProperty ?: newObserverListProperty
                    //write removeSpecify method
                    val isRemoveSpecifyMethodExist = ktNamedFunctions.firstOrNull { method ->
                        method.name == getRemoveSpecifyMethodName(liveDataName)
                    } != null
                    // Existence is decided by name only, so a same-named function with a different
                    // signature also blocks generation.
                    if (!isRemoveSpecifyMethodExist) {
                        writeKtFunction(
                            beforeElement = beforeElement,
                            psiFactory = psiFactory,
                            ktClass = ktClass,
                            newFunction = NewFunction(getRemoveSpecifyMethod(
                                propertyName = liveDataName,
                                liveData = it.name,
                                observerList = observerListPropertyName
                            ))
                        )
                    }

                    //write add method
                    val isAddMethodExist = ktNamedFunctions.firstOrNull { method ->
                        method.name == getAddMethodName(liveDataName)
                    } != null
                    if (!isAddMethodExist) {
                        writeKtFunction(
                            beforeElement = beforeElement,
                            psiFactory = psiFactory,
                            ktClass = ktClass,
                            newFunction = NewFunction(getAddMethod(
                                propertyName = liveDataName,
                                type = type,
                                liveData = it.name,
                                observerList = observerListPropertyName
                            ))
                        )
                    }

                    //write set method
                    val isSetMethodExist = ktNamedFunctions.firstOrNull { method ->
                        method.name == getSetMethodName(liveDataName)
                    } != null
                    if (!isSetMethodExist) {
                        writeKtFunction(
                            beforeElement = beforeElement,
                            psiFactory = psiFactory,
                            ktClass = ktClass,
                            newFunction = NewFunction(getSetMethod(
                                propertyName = liveDataName,
                                type = type,
                                liveData = it.name
                            ))
                        )
                    }
                }
            }
        }
        // Only the first function named unregister is removed before the new one is written.
        val unregisterMethod = ktNamedFunctions.firstOrNull { method ->
            method.name == UNREGISTER
        }
        unregisterMethod?.delete()
        // This runs even when no property qualified. The generated body then only removes the
        // baseLiveData observers.
        writeUnregisterFunction(psiFactory, ktClass, liveDataAndObserverList)
    }

    /**
     * 插入KtProperty
     */
    private fun writeKtProperty(beforeElement: KtProperty, psiFactory: KtPsiFactory, ktClass: KtClassOrObject, newProperty: NewProperty): PsiElement? {
        // With no class body nothing is inserted, and the null result stops the functions for this
        // property.
        val ktClassBody: KtClassBody = ktClass.body ?: return null
        // With a null type, the declared type is inferred from the initializer, e.g. "private val
        // userObserverList = mutableMapOf<String, Observer<String>>()".
        val property = psiFactory.createProperty(
            PRIVATE, newProperty.name, null, newProperty.isVar, getObserverInitializer(newProperty.type)
        )
        // The inserted element is returned so it can serve as the anchor for the generated
        // functions.
        return ktClassBody.addAfter(property, beforeElement)
    }

    /**
     * 插入KtNamedFunction
     */
    private fun writeKtFunction(beforeElement: PsiElement?, psiFactory: KtPsiFactory, ktClass: KtClassOrObject, newFunction: NewFunction) {
        // A null anchor means the map was neither found nor created, so nothing is written.
        if (beforeElement == null) return
        val ktClassBody: KtClassBody = ktClass.body ?: return
        val method = psiFactory.createFunction(newFunction.functionText)
        ktClassBody.addAfter(method, beforeElement)
    }

    /**
     * 写入unregister方法
     */
    private fun writeUnregisterFunction(psiFactory: KtPsiFactory, ktClass: KtClassOrObject, liveDataAndObserverList: List<Pair<String?, String>>) {
        val body = ktClass.body ?: return
        // Without a body or a closing brace there is no place to insert, so unregister is not
        // written.
        val rBrace = body.rBrace ?: return
        val describe = StringBuilder()
        describe.append(
            "override fun unregister(owner: LifecycleOwner) {\n"
        )
        describe.append("    baseLiveData.removeObservers(owner)\n")
        for (it in liveDataAndObserverList) {
            // Each pair yields a line such as "removeAllObserver(userObserverList, userLiveData,
            // owner)".
            describe.append("    removeAllObserver(" +
                    it.second +
                    ", " + it.first + ", owner)\n"
            )
        }
        describe.append(
            "}"
        )
        val method = psiFactory.createFunction(describe.toString())
        // Inserting before the closing brace makes unregister the last member of the class.
        body.addBefore(method, rBrace)
    }

    /**
     * 获取ObserverList名称
     */
    private fun getObserverListPropertyName(propertyName: String): String {
        return propertyName + OBSERVER_LIST
    }

    /**
     * setMethod名字
     */
    private fun getSetMethodName(propertyName: String): String {
        // For base name "user", this gives "setUserLiveDataValue".
        return SET + propertyName.capitalize() + LIVE_DATA + VALUE
    }

    /**
     * 设置值的setMethod
     */
    private fun getSetMethod(propertyName: String, type: String, liveData: String?): String {
        // The generated body passes the value and the original property name to setLiveDataValue,
        // which must resolve in the target class for the code to compile.
        return "fun ${getSetMethodName(propertyName)}(value:$type) {\n" +
            "    setLiveDataValue(value,${liveData})\n" +
            "}"
    }

    /**
     * addMethod名字
     */
    private fun getAddMethodName(propertyName: String): String {
        // For base name "user", this gives "addUserLiveDataObserver".
        return ADD + propertyName.capitalize() + LIVE_DATA + OBSERVER
    }

    /**
     * addMethod
     */
    private fun getAddMethod(propertyName: String, type: String, liveData: String?, observerList: String): String {
        // The generated function forwards the map, the LiveData, the owner, the observer and its
        // name key to addLiveDataObserver.
        return "fun ${getAddMethodName(propertyName)}(\n" +
                "    owner: LifecycleOwner,\n" +
                "    observer: Observer<$type>,\n" +
                "    name: String\n" +
                ") {\n" +
                "    addLiveDataObserver(\n" +
                "        $observerList,\n" +
                "        $liveData,\n" +
                "        owner,\n" +
                "        observer,\n" +
                "        name\n" +
                "    )\n" +
                "}"
    }

    /**
     * removeSpecify名字
     */
    private fun getRemoveSpecifyMethodName(propertyName: String): String {
        // For base name "user", this gives "removeSpecifyUserLiveDataObserver".
        return REMOVE_SPECIFY + propertyName.capitalize() + LIVE_DATA + OBSERVER
    }

    /**
     * removeSpecify
     */
    private fun getRemoveSpecifyMethod(propertyName: String, liveData: String?, observerList: String): String {
        // Only the name key is taken, and it selects which observer in the map
        // removeSpecifyObserver removes.
        return "fun ${getRemoveSpecifyMethodName(propertyName)}(name: String) {\n" +
                "    removeSpecifyObserver($observerList, $liveData, name)\n" +
                "}"
    }

    /**
     * ObserverList的初始化表达式
     */
    private fun getObserverInitializer(type: String): String {
        // The map is keyed by the same String name that the add and removeSpecify functions take.
        return "mutableMapOf<String, Observer<$type>>()"
    }
}
