/*
 * Receives a Firebase Dynamic Link and routes it once the link resolves asynchronously. Both
 * listeners are tied to this activity's lifecycle. Each one either forwards to the top screen with
 * a launch-type extra or offers other apps that can view the incoming URI, and the activity
 * finishes after routing. queryActivities picks the PackageManager overload that matches the
 * running SDK.
 */
package jp.co.obnoto.mangapark.ui.firebase.dynamic_links

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Parcelable

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks

import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.view.top.LegacyTopActivity as TopActivity

import launch.LaunchType

import logging.Logger as DynamicLinkLogger

import sdk.SdkVersion

import links.LinkUriResolver

class FirebaseDynamicLinksReceiverActivity : BaseFirebaseDynamicLinksReceiverActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firebase_dynamic_links_receiver)

        // Built before the lookup so both listeners share it. CLEAR_TOP closes activities above an
        // existing top screen instead of stacking another one.
        val deeplinkIntentForApp = TopActivity.newIntent(this).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("LaunchType", LaunchType.FIREBASE_DYNAMIC_LINKS)
        }

        val dynamicLinkTask =
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
        dynamicLinkTask
            .addOnSuccessListener(this) { c ->
                DynamicLinkLogger.log("addOnSuccessListener")
                // When sanitize returns a URI with the mangapark scheme, the top screen opens with
                // the resolved dynamic link as its data, which may be null. Any other scheme just
                // finishes.
                val uri = LinkUriResolver.sanitize(intent.data)
                if (uri != null) {
                    if (uri.scheme == "mangapark") {
                        deeplinkIntentForApp.data = c?.link
                        startActivity(deeplinkIntentForApp)
                    }
                    finish()
                } else {
                    // Only reached when sanitize returned null. The raw incoming URI, if there is
                    // one, is offered to other apps.
                    val deepLinkUri = intent.data
                    deepLinkUri?.let { deepLink ->
                        val baseIntent = Intent(Intent.ACTION_VIEW, deepLink)
                        val packageManager = packageManager

                        val activities: List<ResolveInfo> =
                            queryActivities(packageManager, baseIntent, PackageManager.MATCH_ALL)

                        // Offer every other app that can open the link, excluding this one
                        val targetIntents: MutableList<Intent> = ArrayList()
                        for (currentInfo in activities) {
                            val intent = Intent(baseIntent)
                            val activityInfo = currentInfo.activityInfo
                            val packageName = activityInfo.packageName
                            if (packageName != this.packageName) {
                                intent.setPackage(packageName)
                                targetIntents.add(intent)
                            }
                        }

                        // The chooser wraps an empty intent and lists the per-package view intents
                        // as its initial choices.
                        val targetChooserIntent = Intent.createChooser(Intent(), null)
                        targetChooserIntent.putExtra(
                            Intent.EXTRA_INITIAL_INTENTS,
                            targetIntents.toTypedArray<Parcelable>()
                        )
                        startActivity(targetChooserIntent)
                    }
                    finish()
                }
            }
            .addOnFailureListener(this) { e ->
                DynamicLinkLogger.log("addOnFailureListener $e")

                // On failure the top screen still opens, carrying the launch-type extra but no
                // link data.
                startActivity(deeplinkIntentForApp)
                finish()
            }
    }

    /**
     * From Tiramisu onward the ResolveInfoFlags overload is used. Older releases fall back to the
     * deprecated int-flag overload, hence the suppression.
     */
    @Suppress("DEPRECATION")
    private fun queryActivities(packageManager: PackageManager, baseIntent: Intent, flags: Int): List<ResolveInfo> =
        if (SdkVersion.isAtLeastTiramisu()) {
            packageManager.queryIntentActivities(baseIntent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
        } else {
            packageManager.queryIntentActivities(baseIntent, flags)
        }
}
