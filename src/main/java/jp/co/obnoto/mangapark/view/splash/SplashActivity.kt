/*
 * Sets up the splash screen's bound layout and fills its container with a splash fragment. It
 * reuses the fragment the fragment manager already holds, or else creates one carrying the link
 * taken from the launch intent.
 */
package jp.co.obnoto.mangapark.view.splash

import android.net.Uri
import android.os.Bundle

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment

import dagger.android.support.DaggerAppCompatActivity
import timber.log.Timber

import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.ActivitySplashBinding
import jp.co.obnoto.mangapark.util.ActivityBinder

class SplashActivity : DaggerAppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate")
        binding = DataBindingUtil.setContentView(this, R.layout.activity_splash)
        val fragment = findCurrentFragment()
        ActivityBinder.bind(
            this, fragment, binding.container.id
        )
    }

    /**
     * The container is checked first, so a recreated activity keeps its existing fragment. The
     * launch link is read only when a new fragment has to be built.
     */
    private fun findCurrentFragment(): Fragment {
        val fragmentManager = supportFragmentManager
        return fragmentManager.findFragmentById(
            binding.container.id
        ) ?: SplashFragment.newInstance(resolveLaunchUri())
    }

    /**
     * The intent's data URI wins; a "url" string extra is used only when there is no data.
     */
    private fun resolveLaunchUri(): Uri? {
        if (intent.data != null) {
            return intent.data
        }
        return intent.getStringExtra("url")?.let {
            // Removing the extra once read means a later lookup on the same intent returns null
            // instead of the same link again.
            intent.removeExtra("url")
            Uri.parse(it)
        }
    }
}
