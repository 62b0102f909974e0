/*
 * Decides whether media can be played by mapping each track's type to the backend it needs and
 * checking that each backend's class can be loaded by name.
 */
package app.player.support

import app.media.MediaType
import core.media.MediaInfo

class PlayerSupportChecker(val backendRegistry: PlayerBackendRegistry) {

    // Every player backend needed by the media's track types has to be loadable
    fun areRequiredClassesPresent(mediaInfo: MediaInfo): Boolean {
        return mediaInfo.tracks
            .flatMap { track ->
                when(track.type) {
                    MediaType.VIDEO.name
                        -> listOf(PlayerBackend.EXOPLAYER)
                    MediaType.REFLECTION.name
                        -> listOf(PlayerBackend.REFLECTION)
                    else -> emptyList()
                }
            }.all { playerBackend ->
                try {
                    Class.forName(playerBackend.className)
                    true
                } catch (e: ClassNotFoundException) {
                    false
                } catch (e: NoClassDefFoundError) {
                    false
                }
            }
    }
}
