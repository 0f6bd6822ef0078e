/*
 * Holds the SDK's semantic version as a value object. The private constructor leaves getDefault's
 * single shared instance as the only way to obtain one.
 */
package jp.obvanex.sdk.android.v2

class Version private constructor(
    val major: Int = 2,
    val minor: Int = 0,
    val patch: Int = 4,
    val suffix: String = ""
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Version) return false

        if (major != other.major) return false
        if (minor != other.minor) return false
        if (patch != other.patch) return false
        if (suffix != other.suffix) return false

        return true
    }

    override fun hashCode(): Int {
        var result = major.hashCode()
        result = 31 * result + minor.hashCode()
        result = 31 * result + patch.hashCode()
        result = 31 * result + suffix.hashCode()
        return result
    }

    /**
     * The defaults print as 2.0.4. A suffix such as beta would print as 2.0.4-beta, and an empty
     * suffix adds nothing.
     */
    override fun toString(): String =
        String.format(
            "%s.%s.%s%s",
            major,
            minor,
            patch,
            if (suffix == "") suffix else "-$suffix"
        )

    companion object {
        private val DEFAULT = Version()
        fun getDefault(): Version = DEFAULT
    }
}
