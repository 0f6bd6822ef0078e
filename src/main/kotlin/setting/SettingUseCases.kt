/*
 * Use cases behind the settings screen. Profile reads and image-quality updates go to
 * AccountRepository. Measuring and clearing the image cache work directly on Glide's disk cache.
 */
package setting

import android.content.Context
import android.text.format.Formatter
import com.bumptech.glide.Glide
import jp.co.obnoto.mangapark.data.model.ImageQuality
import jp.co.obnoto.mangapark.data.repository.AccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.User
import jp.co.obnoto.mangapark.core.common.ApiResult
import java.io.File

/** The account as the settings top shows it, with the image quality the viewer loads. */
data class ProfileIndex(val user: User, val imageQuality: ImageQuality?)

class GetProfileIndexUseCase(private val accountRepository: AccountRepository) {
    suspend fun execute(): ApiResult<ProfileIndex> = accountRepository.getProfile()
}

class UpdateImageQualityUseCase(private val accountRepository: AccountRepository) {
    suspend fun execute(imageQuality: ImageQuality): ApiResult<ProfileIndex> =
        accountRepository.updateImageQuality(imageQuality)
}

/** The size of the image cache on disk (Glide's cache folder), formatted for the settings row. */
class GetImageCacheSizeUseCase(private val context: Context) {
    /**
     * Runs on the caller's thread and walks the whole folder; formatShortFileSize gives strings
     * such as "1.2 MB".
     */
    fun execute(): ApiResult<String> =
        ApiResult.ApiResultSuccess(Formatter.formatShortFileSize(context, size(Glide.getPhotoCacheDir(context))))

    /**
     * Sums file sizes recursively. A null or missing file counts as 0, and a directory whose
     * listFiles returns null counts as empty.
     */
    private fun size(file: File?): Long = when {
        file == null || !file.exists() -> 0L
        file.isDirectory -> file.listFiles().orEmpty().sumOf { size(it) }
        else -> file.length()
    }
}

class ClearImageCacheUseCase(private val context: Context) {
    suspend fun execute(): ApiResult<Unit> = withContext(Dispatchers.IO) {
        // Glide requires clearDiskCache to run off the main thread, hence Dispatchers.IO.
        Glide.get(context).clearDiskCache()
        ApiResult.ApiResultSuccess(Unit)
    }
}
