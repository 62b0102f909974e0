/*
 * Names the media kinds that a Track's type string can match.
 */
package app.media

enum class MediaType {
    VIDEO,
    REFLECTION
}
