package jp.co.obnoto.mangapark.ui.firebase.dynamic_links

import androidx.appcompat.app.AppCompatActivity

/** The screen a dynamic link opens before the app knows where it goes: shown only while the link is resolved. */
abstract class BaseFirebaseDynamicLinksReceiverActivity : AppCompatActivity()
