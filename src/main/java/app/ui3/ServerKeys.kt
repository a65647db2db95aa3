package app.ui3

/** Server keys whose dismissed alert is kept for the session only, never stored: the bunker row's. */
object ServerKeys {
    val excluded = setOf("bunker")
}
