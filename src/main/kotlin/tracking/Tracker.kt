/*
 * Gathers every tracking entry point in one injected singleton that holds no state. Each method
 * writes its argument to the debug log through Timber, and several overloads only delegate to
 * another. Overloads differ by parameter type, so the event class a caller passes picks both the
 * method and the log prefix.
 */
package tracking

import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

/**
 * The app's analytics facade.
 * The analytics service behind it is not rebuilt: each screen and event is written to the log.
 */
@Singleton
class Tracker @Inject constructor() {

    fun trackScreen(screen: TrackerScreen) {
        Timber.d("screen %s", screen)
    }

    fun track(event: String, value: Long) {
        Timber.d("event %s %d", event, value)
    }

    fun trackAction(event: TrackingEvents) {
        Timber.d("action %s", event)
    }

    fun track(event: TrackingEvent) {
        Timber.d("tap %s", event)
    }

    /**
     * send, track and sendScreen for an AnalyticsEvent all end in trackScreen and log with the
     * screen prefix; log is the only one that uses the event prefix.
     */
    fun send(event: AnalyticsEvent) = trackScreen(event)

    fun track(event: AnalyticsEvent) = trackScreen(event)

    fun trackScreen(event: SearchTrackEvent) {
        Timber.d("screen %s", event)
    }

    fun trackScreen(event: AnalyticsEvent) {
        Timber.d("screen %s", event)
    }

    /**
     * The label appears in the log as its data-class text, category and value.
     */
    fun send(screen: Screen, label: Label) {
        Timber.d("screen %s %s", screen, label)
    }

    enum class Screen {
        MANGA_VIEWER,
        SETTINGS_TOP,
        MOVIE_REWARD_POPUP,
        SETTINGS_SAFETY_MODE,
        TOP_MANGA_READING_HISTORY
    }

    enum class Category {
        USAGE
    }

    /**
     * Only a boolean property exists; setUserProperties takes a list of them.
     */
    sealed class UserProperty {
        data class BooleanProperty(val name: String, val value: Boolean) : UserProperty()
    }

    data class TrackerParams(val key: String, val value: String)

    data class Label(val category: String, val value: String)

    /** Where a coin-consume confirmation was opened from. */
    enum class Source {
        MANGA_CHAPTER_VIEWER
    }

    enum class TrackerScreen {
        TOP
    }

    fun trackPage(page: Page) {
        Timber.d("page %s", page)
    }

    /** Web pages that are tracked when shown in the in-app browser. */
    enum class Page {
        FAQ,
        INFORMATION_DETAIL
    }

    fun trackScreenView(screen: Screen) {
        Timber.d("screen view %s", screen)
    }

    fun log(event: AnalyticsEvent) {
        Timber.d("event %s", event)
    }

    fun sendEvent(event: SearchTrackEvent) {
        Timber.d("event %s", event)
    }

    fun sendScreen(event: AnalyticsEvent) = trackScreen(event)

    /**
     * The parameters form a Set, so equal entries collapse to one before logging.
     */
    fun trackScreen(popup: PopupName, parameters: Set<Parameter>) {
        Timber.d("popup %s %s", popup, parameters)
    }

    enum class PopupName {
        MANGA_RECOMMEND_TITLE_POPUP
    }

    sealed class Parameter {
        data class TitleId(val key: String, val value: Int) : Parameter()
        data class TitleName(val key: String, val value: String) : Parameter()
    }
}
