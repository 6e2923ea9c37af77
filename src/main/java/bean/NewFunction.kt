/*
 * Holds a single function's text as one read-only string.
 */
package bean

class NewFunction (
    val functionText: String
)
