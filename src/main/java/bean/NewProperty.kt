/*
 * Groups a property's name, its type as plain text, and an isVar flag.
 */
package bean

class NewProperty (
    val name: String,
    val type: String,
    val isVar:Boolean
)
