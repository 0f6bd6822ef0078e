/*
 * Pairs one VAST error code, held with its number, with an optional message; @JvmField exposes
 * both as plain Java fields.
 */
package jp.lorlevik.fluctsdk.shared.vast

/** A VAST error: the code the VAST spec gives it and what went wrong. */
class ErrorContainer(@JvmField val code: Code, @JvmField val message: String?) {
    enum class Code(@JvmField val value: Int) {
        VAST_ERROR_GENERAL_LINEAR_ERROR(400),
    }
}
