package entity

/** What a coin balance gained between two readings (only gains are told; spending is the user's own). */
sealed class CoinChange {
    object None : CoinChange()
    data class Gained(val free: Int, val bonus: Int, val paid: Int) : CoinChange()
}
