package core.media

/**
 * An empty track list is allowed, and the tests count it as supported.
 */
class MediaInfo(val tracks: List<Track>) {

    /**
     * type holds a MediaType name, or another kind such as "AUDIO".
     */
    class Track(val type: String)
}
