/*
 * Opens the channel on the first read of channel, taking the address once; a later change to the
 * setting reaches only a new ApiClient.
 */
package jp.co.obnoto.mangapark.data.api

import android.content.Context
import io.grpc.ManagedChannel
import io.grpc.okhttp.OkHttpChannelBuilder
import jp.co.obnoto.mangapark.R
import java.util.concurrent.TimeUnit

/**
 * The one gRPC channel to the API (grpc-okhttp, plaintext). Its "host:port" is the "api_address"
 * setting, else the string resource default, read when the first call opens the channel; runs and
 * tests point it at the stub server.
 */
class ApiClient(private val address: () -> String) {

    constructor(address: String) : this({ address })

    val channel: ManagedChannel by lazy {
        val address = address()
        // The host is everything before the last colon and the port the rest, so a port that is
        // not a number, as with no colon at all, throws NumberFormatException when the channel is
        // first read.
        OkHttpChannelBuilder.forAddress(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt())
            .usePlaintext()
            .build()
    }

    fun shutdown() {
        // Reading channel here opens it first if no call has.
        channel.shutdownNow()
    }

    companion object {
        const val PREFS = "settings"
        const val KEY_API_ADDRESS = "api_address"
        const val DEADLINE_SECONDS = 10L
        val DEADLINE_UNIT = TimeUnit.SECONDS

        fun address(context: Context): String =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_API_ADDRESS, null)
                ?: context.getString(R.string.api_address_default)
    }
}
