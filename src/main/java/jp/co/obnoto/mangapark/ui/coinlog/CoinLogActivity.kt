/*
 * Hosts CoinLogFragment in the data-bound content frame of activity_coin_log; callers start the
 * screen with the explicit Intent from createIntent.
 */
package jp.co.obnoto.mangapark.ui.coinlog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import dagger.android.support.DaggerAppCompatActivity
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.CoinLogBinding
import jp.co.obnoto.mangapark.util.ActivityBindings

class CoinLogActivity : DaggerAppCompatActivity() {
    companion object Launcher {
        fun createIntent(context: Context): Intent {
            return Intent(context, CoinLogActivity::class.java)
        }
    }

    lateinit var binding: CoinLogBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_coin_log)
        val fragment = findOrCreateFragment()
        ActivityBindings.addFragment(this, fragment, binding.contentFrame.id)
    }

    /**
     * The fragment manager may already hold a fragment in the frame, such as one restored after
     * recreation; that one is reused instead of building a new CoinLogFragment.
     */
    private fun findOrCreateFragment(): Fragment {
        return supportFragmentManager.findFragmentById(binding.contentFrame.id)
            ?: CoinLogFragment.newInstance()
    }
}
