/*
 * Runs the action named in plugin.xml on Kotlin source text and checks the text it produces. Each
 * run parses a new Shop.kt in one shared project, performs the action, and returns the file's text
 * with class-body members split onto their own lines. The assertions count exact substrings, so
 * they depend on the generated spacing and line breaks. They cover three cases: members generated
 * for each LiveData property, a second pass that adds only missing members and rebuilds
 * unregister, and inputs the action must leave unchanged.
 */
import com.intellij.idea.createProject
import com.intellij.idea.loadAction
import com.intellij.idea.parseFile
import com.intellij.idea.performAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KLToolActionTest {
    companion object {
        /**
         * Created once for the whole class and shared by every test; each run still parses a
         * separate file, so no test sees another's text.
         */
        private val project = createProject()
    }

    /**
     * 用plugin.xml中的动作处理文本
     */
    private fun run(text: String) = performAction(loadAction(), project, parseFile(project, "Shop.kt", text))

    /**
     * 文本中出现的次数
     */
    private fun count(text: String, part: String) = text.split(part).size - 1

    @Test
    fun addsMembersForEachLiveDataProperty() {
        val result = run(
            """
            class Shop : LiveDataHolder() {
                val baseLiveData = MutableLiveData<Boolean>()
                val cartLiveData = MutableLiveData<Int>()
                val userLiveData: MutableLiveData<String> = MutableLiveData()
                val count = 0
                val itemsLiveData: LiveData<List<String>> = MutableLiveData()
            }
            """.trimIndent()
        )
        // Only properties named with the LiveData suffix get members, whether their type comes
        // from an explicit annotation (user, items) or a constructor type argument (cart); items
        // is declared as LiveData yet still gets members.
        for ((name, type) in listOf("cart" to "Int", "user" to "String", "items" to "List<String>")) {
            // For example, "cart" becomes "CartLiveData", the infix used in the generated method
            // names.
            val liveData = name.replaceFirstChar { it.uppercase() } + "LiveData"
            // count splits on the exact text, so the two spaces after private and the missing
            // space in "value:$type" must match the output character for character; one match
            // gives two pieces, so 1.
            assertEquals(1, count(result, "private  val ${name}ObserverList = mutableMapOf<String, Observer<$type>>()\n"))
            assertEquals(1, count(result, "\nfun set${liveData}Value(value:$type) {\n    setLiveDataValue(value,${name}LiveData)\n}\n"))
            assertEquals(1, count(result, "\nfun add${liveData}Observer(\n    owner: LifecycleOwner,\n    observer: Observer<$type>,"))
            assertEquals(1, count(result, "\nfun removeSpecify${liveData}Observer(name: String) {\n    removeSpecifyObserver(${name}ObserverList, ${name}LiveData, name)\n}\n"))
        }
        // baseLiveData gets no list or accessors, count is not LiveData, and no member may be
        // derived from a generated ObserverList field.
        assertEquals(0, count(result, "baseObserverList") + count(result, "BaseLiveData") + count(result, "ObserverListObserverList") + count(result, "countObserverList"))
        assertEquals(1, count(result, "override fun unregister"))
        // unregister must be the last member: base is cleared with removeObservers, then each
        // listed property in declaration order, and the class brace ends up on its own line.
        assertTrue(result.endsWith(
            "\noverride fun unregister(owner: LifecycleOwner) {\n" +
                "    baseLiveData.removeObservers(owner)\n" +
                "    removeAllObserver(cartObserverList, cartLiveData, owner)\n" +
                "    removeAllObserver(userObserverList, userLiveData, owner)\n" +
                "    removeAllObserver(itemsObserverList, itemsLiveData, owner)\n" +
                "}\n}"
        ))
    }

    @Test
    fun secondRunAddsOnlyMissingMembersAndReplacesUnregister() {
        // cart already has its list, setter and unregister, while user has nothing yet.
        val result = run(
            """
            class Shop : LiveDataHolder() {
                val cartLiveData = MutableLiveData<Int>()
                private val cartObserverList = mutableMapOf<String, Observer<Int>>()
                fun setCartLiveDataValue(value: Int) = setLiveDataValue(value, cartLiveData)
                override fun unregister(owner: LifecycleOwner) {
                    removeAllObserver(cartObserverList, cartLiveData, owner)
                }
                val userLiveData = MutableLiveData<String>()
            }
            """.trimIndent()
        )
        assertEquals(1, count(result, "cartObserverList = "))
        // The existing setter is an expression body with different spacing, yet it is still
        // recognised by name and not generated again.
        assertEquals(1, count(result, "fun setCartLiveDataValue"))
        for (member in listOf("addCartLiveDataObserver", "removeSpecifyCartLiveDataObserver", "userObserverList = ",
            "setUserLiveDataValue", "addUserLiveDataObserver", "removeSpecifyUserLiveDataObserver", "override fun unregister")) {
            // The member name is the failure message, so a failing count shows which member is
            // wrong.
            assertEquals(member, 1, count(result, member))
        }
        // The old unregister is replaced rather than kept, and the new one now also clears user.
        assertTrue(result.endsWith(
            "    removeAllObserver(cartObserverList, cartLiveData, owner)\n" +
                "    removeAllObserver(userObserverList, userLiveData, owner)\n}\n}"
        ))
        // Running the action on its own output must change nothing.
        assertEquals(result, run(result))
    }

    @Test
    fun leavesTextWithoutProjectFileOrClassBody() {
        val text = "class Shop : LiveDataHolder() {\n    val cartLiveData = MutableLiveData<Int>()\n}"
        val file = parseFile(project, "Shop.kt", text)
        val action = loadAction()
        // Each event lacks one of the two keys, and the action must do nothing in either case.
        action.actionPerformed(AnActionEvent(mapOf(LangDataKeys.PSI_FILE to file)))
        action.actionPerformed(AnActionEvent(mapOf(PlatformDataKeys.PROJECT to project)))
        assertEquals(text, file.text)
        // The property is declared in the primary constructor and there is no class body, so
        // nothing may be inserted.
        val noBody = "class Shop(val cartLiveData: MutableLiveData<Int>)"
        assertEquals(noBody, run(noBody))
    }
}
