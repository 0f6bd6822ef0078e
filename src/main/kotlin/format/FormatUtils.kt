package format

import java.util.concurrent.TimeUnit

/** Texts made from times (the one home for FormatUtils; `formatting.FormatUtils` callers use this). */
object FormatUtils {
    /**
     * The time left until [expireSeconds] (epoch seconds): "あとN日" while a day or more is left,
     * else "あとN時間", else "まもなく終了"; "" once it has passed or when it is unset.
     */
    @JvmStatic
    fun formatExpiry(expireSeconds: Long, nowMillis: Long = System.currentTimeMillis()): String {
        val left = expireSeconds * 1000 - nowMillis
        if (expireSeconds <= 0L || left <= 0L) return ""
        val days = TimeUnit.MILLISECONDS.toDays(left)
        val hours = TimeUnit.MILLISECONDS.toHours(left)
        return when {
            days > 0 -> "あと${days}日"
            hours > 0 -> "あと${hours}時間"
            else -> "まもなく終了"
        }
    }
}
