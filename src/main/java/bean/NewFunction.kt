package bean

class NewFunction (
    val functionName: String
)
