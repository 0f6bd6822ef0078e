/*
 * Hosts the purchased volume and issue list for one title. createIntent packs the title id, name
 * and genre name into extras. onCreate reads them back, inflates the view binding and passes the
 * list fragment to Navigator along with the binding's container id. A fragment already in that
 * container is reused, so a recreated activity does not create a second one.
 */
package jp.co.obnoto.mangapark.ui.history.purchasedList

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import cc.Navigator
import vd.PurchasedVolumeAndIssueListBinding
import jp.co.obnoto.mangapark.data.model.TitleGenre

class PurchasedVolumeAndIssueListActivity :
    PurchasedListBaseActivity() {

    private lateinit var binding: PurchasedVolumeAndIssueListBinding

    private fun getOrCreateFragment(
        titleId: Int,
        titleName: String,
        titleGenre: TitleGenre
    ): Fragment {
        val supportFragmentManager: FragmentManager = supportFragmentManager
        // The binding must be assigned before this runs, because the container id comes from it;
        // onCreate calls this only after inflating.
        return supportFragmentManager.findFragmentById(binding.container.id)
            ?: PurchasedVolumeAndIssueListFragment.create(titleId, titleName, titleGenre)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = PurchasedVolumeAndIssueListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        intent?.let { intent ->
            val titleId = intent.getIntExtra("titleId", 0)
            // A missing id becomes 0 and a missing name becomes an empty string.
            val titleName = intent.getStringExtra("titleName").orEmpty()
            val titleGenre = intent.getStringExtra("titleGenre").orEmpty()
            Navigator.replaceFragment(
                this,
                getOrCreateFragment(titleId, titleName, TitleGenre.valueOf(titleGenre)),
                binding.container.id
            )
        }
    }

    companion object IntentFactory {
        fun createIntent(
            context: Context,
            titleId: Int,
            titleName: String,
            titleGenre: TitleGenre
        ): Intent {
            return Intent(context, PurchasedVolumeAndIssueListActivity::class.java).apply {
                putExtra("titleId", titleId)
                putExtra("titleName", titleName)
                // The genre travels as its string form and is turned back into the enum by valueOf
                // in onCreate.
                putExtra("titleGenre", titleGenre.toString())
            }
        }
    }
}
