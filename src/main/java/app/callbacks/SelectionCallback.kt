package app.callbacks

/** Takes a server choice: its uid, its label, and whether it is the auto-select one. */
interface SelectionCallback {
    fun select(uid: String, label: String, auto: Boolean)
}
