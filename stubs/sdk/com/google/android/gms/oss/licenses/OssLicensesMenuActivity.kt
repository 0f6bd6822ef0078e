package com.google.android.gms.oss.licenses

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Stand-in for play-services-oss-licenses' licence list (no registry here serves it): shows the
 * title set with [setActivityTitle]; the list of the bundled libraries' licences is not rebuilt.
 */
class OssLicensesMenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = activityTitle
        setContentView(TextView(this).apply { text = activityTitle })
    }

    companion object {
        /**
         * Unset, the title is empty here; the library shows its default title.
         */
        private var activityTitle: String = ""

        @JvmStatic
        fun setActivityTitle(title: String) {
            activityTitle = title
        }
    }
}
