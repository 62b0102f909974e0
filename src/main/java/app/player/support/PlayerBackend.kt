package app.player.support

/**
 * className is the fully qualified name each backend needs present.
 */
enum class PlayerBackend(val className: String) {
    // Brought by the app that uses this library
    EXOPLAYER("com.google.android.exoplayer2.ExoPlayer"),
    // The program's own reflection player, which this part of the program doesn't hold
    REFLECTION("app.player.reflection.ReflectionPlayer")
}
