/*
 * A shared ViewModel parent that can also act as a lifecycle observer.
 */
package jp.co.obnoto.mangapark.view.common

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel(),
        LifecycleObserver
