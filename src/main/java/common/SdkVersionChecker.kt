/*
 * An empty class whose instance TelephonyManagerMap receives in its constructor.
 */
package common

class SdkVersionChecker
