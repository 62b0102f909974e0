/*
 * Checks areRequiredClassesPresent. Media with only audio tracks or with no tracks passes, while
 * media holding a video track fails because ExoPlayer is absent from the test classpath.
 */
package app.player.support

import core.media.MediaInfo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerSupportCheckerTest {

    private val checker = PlayerSupportChecker(PlayerBackendRegistry())

    @Test
    fun mediaNeedingNoBackendIsSupported() {
        assertTrue(checker.areRequiredClassesPresent(MediaInfo(listOf(MediaInfo.Track("AUDIO")))))
        assertTrue(checker.areRequiredClassesPresent(MediaInfo(emptyList())))
    }

    @Test
    fun videoNeedsExoPlayerOnTheClasspath() {
        val media = MediaInfo(listOf(MediaInfo.Track("AUDIO"), MediaInfo.Track("VIDEO")))
        // One video track among audio tracks is enough to make the check false.
        assertFalse(checker.areRequiredClassesPresent(media))
    }
}
