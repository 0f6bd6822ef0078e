package jp.co.obnoto.mangapark.view.top

import proto.api.park.ParkResponse

internal object ResponseLogger : (ParkResponse) -> Unit {
    override fun invoke(response: ParkResponse) {
        n.a.a.a("onResponse $response")
    }
}
