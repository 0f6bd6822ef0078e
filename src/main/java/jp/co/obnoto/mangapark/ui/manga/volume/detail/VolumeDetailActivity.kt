/*
 * Hosts a single volume detail fragment, building it from the intent extras. createIntent writes
 * the volume id and two flags under string keys, and onCreate reads them back under the same keys.
 * The fragment already in the container is reused if there is one, so a new one is only created
 * when the container is empty.
 */
package jp.co.obnoto.mangapark.ui.manga.volume.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import dagger.android.support.DaggerAppCompatActivity
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.ActivityVolumeDetailBinding
import jp.co.obnoto.mangapark.util.ActivityBindings

class VolumeDetailActivity : DaggerAppCompatActivity() {
    private lateinit var binding: ActivityVolumeDetailBinding

    companion object {
        fun createIntent(
            context: Context,
            volumeId: Int,
            isRecovery: Boolean = false,
            isChapterPurchased: Boolean = false
        ): Intent {
            // These keys must match the ones read in onCreate. Both flags default to false.
            return Intent(context, VolumeDetailActivity::class.java)
                .putExtra("volumeId", volumeId)
                .putExtra("isRecovery", isRecovery)
                .putExtra("isChapterPurchased", isChapterPurchased)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binding must be set before getOrCreateFragment, which reads binding.container.id.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_volume_detail)
        // intent is a nullable platform type here, so a null intent skips adding any fragment.
        intent?.run {
            val fragment = getOrCreateFragment(
                getIntExtra("volumeId", 0),
                getBooleanExtra("isRecovery", false),
                getBooleanExtra("isChapterPurchased", false)
            )
            ActivityBindings.addFragment(this@VolumeDetailActivity, fragment, binding.container.id)
        }
    }

    private fun getOrCreateFragment(
        volumeId: Int,
        isRecovery: Boolean,
        isChapterPurchased: Boolean
    ): Fragment {
        // After the activity is recreated, the fragment manager has already restored the earlier
        // fragment into the container, so that one is returned instead of a new instance.
        return supportFragmentManager.findFragmentById(binding.container.id)
            ?: VolumeDetailFragment.create(volumeId, isRecovery, isChapterPurchased)
    }
}
