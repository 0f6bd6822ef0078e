package remote.api

/** The legacy screens' name for a failed API call (clusters §7: home is data.model.ApiError). */
typealias ApiException = jp.co.obnoto.mangapark.data.model.ApiError
