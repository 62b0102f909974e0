/*
 * Holds no state, and PlayerSupportChecker takes an instance in its constructor.
 */
package app.player.support

class PlayerBackendRegistry
