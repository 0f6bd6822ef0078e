package remote.api

/** The legacy screens' name for a failed API call: another name for data.model.ApiError. */
typealias ApiException = jp.co.obnoto.mangapark.data.model.ApiError
