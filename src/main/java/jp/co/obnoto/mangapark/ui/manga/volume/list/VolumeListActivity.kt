/*
 * Hosts the volume list of one title. The title id comes from the launch intent built by
 * createIntent, and it is passed to a VolumeListFragment that ActivityBinder places into the
 * container.
 */
package jp.co.obnoto.mangapark.ui.manga.volume.list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import dagger.android.support.DaggerAppCompatActivity
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.databinding.VolumeListBinding
import jp.co.obnoto.mangapark.util.ActivityBinder

class VolumeListActivity : DaggerAppCompatActivity() {

  private lateinit var binding: VolumeListBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = DataBindingUtil.setContentView(this, R.layout.activity_volume_list)
    intent?.let { intent ->
      val fragment = findOrCreateFragment(intent.getIntExtra(IntentFactory.EXTRA_KEY_TITLE_ID, 0))
      ActivityBinder.bind(this, fragment, binding.container.id)
    }
  }

  private fun findOrCreateFragment(titleId: Int): Fragment {
    // After the activity is recreated, the restored fragment is reused, so the intent's id is
    // applied only to a newly created fragment.
    return supportFragmentManager.findFragmentById(binding.container.id)
        ?: VolumeListFragment.newInstance(titleId)
  }

  companion object IntentFactory {
    private const val EXTRA_KEY_TITLE_ID = "titleId"

    fun createIntent(context: Context, titleId: Int): Intent {
      return Intent(context, VolumeListActivity::class.java)
          .putExtra(EXTRA_KEY_TITLE_ID, titleId)
    }
  }
}
