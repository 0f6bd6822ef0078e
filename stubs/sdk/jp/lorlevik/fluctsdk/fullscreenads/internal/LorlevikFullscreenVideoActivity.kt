// Stand-in for the lorlevik ad SDK's fullscreen video screen (jp.lorlevik.fluctsdk): with no ad
// to play it closes at once, cancelled, so nothing counts as watched.
package jp.lorlevik.fluctsdk.fullscreenads.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

class LorlevikFullscreenVideoActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }

    companion object {
        private const val EXTRA_GROUP_ID = "groupId"
        private const val EXTRA_UNIT_ID = "unitId"

        @JvmStatic
        fun createIntent(context: Context, groupId: String, unitId: String): Intent =
            Intent(context, LorlevikFullscreenVideoActivity::class.java)
                .putExtra(EXTRA_GROUP_ID, groupId)
                .putExtra(EXTRA_UNIT_ID, unitId)
    }
}
