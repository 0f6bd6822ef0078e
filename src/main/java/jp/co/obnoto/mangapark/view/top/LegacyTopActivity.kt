/*
 * Hosts the top screen: a navigation drawer, a toolbar with logo and search button, two floating
 * buttons and a tabbed ViewPager of fixed-index pages. It acts as the view side of the injected
 * TopPresenter: UI, dialog and fragment callbacks are forwarded to the presenter, and the
 * presenter drives the screen back through the TopView methods. onCreate injects the presenter,
 * copies views from the binding into lateinit fields, wires listeners and only then calls
 * presenter.start, so the pages exist only after the presenter calls setupPages. Page indices 0 to
 * 6 are one convention shared by getItem, onPageSelected, the moveTo methods and the drawer items,
 * while drawer menu positions follow a different order.
 */
package jp.co.obnoto.mangapark.view.top

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.mopub.common.MoPub
import dagger.android.AndroidInjection
import jp.co.obnoto.mangapark.data.model.ReadLog
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.TopActivityBinding
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.ModelConverter
import jp.co.obnoto.mangapark.data.model.MovieReward
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.UpdateDay
import jp.co.obnoto.mangapark.data.model.AdRewardItemFactory
import jp.co.obnoto.mangapark.data.model.view.HeaderViewData
import jp.co.obnoto.mangapark.navigation.deeplink.DeepLink
import jp.co.obnoto.mangapark.ui.info.InformationListActivity
import jp.co.obnoto.mangapark.ui.ranking.RankingActivity
import jp.co.obnoto.mangapark.ui.setting.top.SettingTopActivity
import jp.co.obnoto.mangapark.ui.skyflag.SkyflagActivity
import jp.co.obnoto.mangapark.util.ActionRouter
import jp.co.obnoto.mangapark.util.ColorUtil
import jp.co.obnoto.mangapark.util.movie_reward.MovieRewardAdLoader
import jp.co.obnoto.mangapark.util.ActivityBindings
import jp.co.obnoto.mangapark.util.ActivityBindings.ViewUtils
import jp.co.obnoto.mangapark.view.billing.BillingActivity
import jp.co.obnoto.mangapark.view.common.BaseActivity
import jp.co.obnoto.mangapark.view.common.LoadingDialog
import jp.co.obnoto.mangapark.view.common.ParkDialog
import jp.co.obnoto.mangapark.view.gravure.top.GravureTopFragmentHolder
import jp.co.obnoto.mangapark.view.gravure.top.LegacyGravureTopContract
import jp.co.obnoto.mangapark.view.lab.top.LabFragmentHolder
import jp.co.obnoto.mangapark.view.lab.top.LegacyLabTopContract
import jp.co.obnoto.mangapark.view.manga.favorite_history.LegacyFavoriteHistoryActivity
import jp.co.obnoto.mangapark.view.manga.series.LegacyMangaSeriesContract
import jp.co.obnoto.mangapark.view.manga.series.MangaSeriesFragmentHolder
import jp.co.obnoto.mangapark.view.manga.top.LegacyMangaTopContract
import jp.co.obnoto.mangapark.view.manga.top.LegacyMangaTopFragment
import jp.co.obnoto.mangapark.view.manga.top.MangaTopViewCallbacks
import jp.co.obnoto.mangapark.view.manga.top.MovieRewardDialogFragment
import jp.co.obnoto.mangapark.view.manga.top.ResponseDialogFragment
import jp.co.obnoto.mangapark.view.manga.zenwa.LegacyZenwaContract
import jp.co.obnoto.mangapark.view.manga.zenwa.ZenwaFragmentHolder
import jp.co.obnoto.mangapark.view.search.top.LegacySearchTopActivity
import jp.co.obnoto.mangapark.view.seiyu_radio.top.SeiyuRadioFragmentHolder
import jp.co.obnoto.mangapark.view.seiyu_radio.top.SeiyuRadioTopContract
import jp.co.obnoto.mangapark.view.store.top.LegacyStoreTopContract
import jp.co.obnoto.mangapark.view.store.top.StoreFragmentHolder
import timber.log.Timber

/**
 * Implements the listener interfaces of its dialogs, drawer, pager and manga top fragment, so
 * those components call straight into this activity, and most of the callbacks only forward to the
 * presenter.
 */
class LegacyTopActivity : BaseActivity(),
    TopView,
    ViewPager.OnPageChangeListener,
    ResponseDialogFragment.ResponseDialogListener,
    NavigationView.OnNavigationItemSelectedListener,
    LegacyMangaTopFragment.MangaTopPageListener,
    MangaTopViewCallbacks,
    ParkDialog.ParkDialogListener,
    MovieRewardDialogFragment.MovieRewardDialogListener,
    LoadingDialog.LoadingDialogListener {

    /**
     * createIntent sets the uri as the intent data only when it is non-null; newIntent is the same
     * call with no uri.
     */
    companion object IntentFactory {
        fun createIntent(context: Context, uri: Uri? = null) =
            Intent(context, LegacyTopActivity::class.java).apply { uri?.let { data = it } }

        fun newIntent(context: Context) = createIntent(context)
    }

    /**
     * The binding is first read in onCreate, after super.onCreate, where its views are copied into
     * the lateinit fields below.
     */
    private val binding: TopActivityBinding by ActivityBindings.contentView<TopActivityBinding>(this, R.layout.activity_top_legacy)
    /**
     * One lazily created LoadingDialog is reused, so showLoadingDialog and hideLoadingDialog
     * always act on the same instance.
     */
    private val dialogFragment by lazy { LoadingDialog() }

    /**
     * These fields are assigned in onCreate from the binding; touching any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var searchButton: SearchButton
    private lateinit var tabLayout: TabLayout
    private lateinit var readLogFab: CustomFloatingActionButton
    private lateinit var movieRewardFab: CustomFloatingActionButton
    private lateinit var navigationView: NavigationView
    private lateinit var viewPager: ViewPager
    private lateinit var topContents: View
    private lateinit var drawerLayout: DrawerLayout

    /**
     * Filled by AndroidInjection.inject at the start of onCreate, before anything reads it.
     */
    @Inject
    lateinit var presenter: TopPresenter

    /**
     * Mirrors the last onWindowFocusChanged value; showRetryDialog does nothing while it is false.
     */
    private var hasWindowFocus = false

    /**
     * Stays null until the presenter calls setupPages, which is why every moveTo method and the
     * page lookups check it first.
     */
    private var pagerAdapter: FragmentPagerAdapter? = null

    private fun setupToolbar() {
        // An empty title leaves the logo as the only branding in the toolbar.
        toolbar.title = ""
        toolbar.setLogo(R.drawable.appbar_logo)

        searchButton.setOnClickListener {
            LegacySearchTopActivity.createIntent(applicationContext).apply { startActivity(this) }
        }

        drawerLayout.setBackgroundColor(Color.WHITE)

        // The anonymous subclass keeps the default drawer toggle behaviour and also tells the
        // presenter each time the drawer finishes opening.
        val toggle = object : ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        ) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                presenter.onDrawerOpened()
            }
        }
        drawerLayout.addDrawerListener(toggle)
        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state.
        toggle.syncState()
    }

    private fun setupMovieReward() {
        MovieRewardAdLoader.setUp(this)
    }

    private fun setupScreen() {
        Timber.d("setup")
        ViewUtils.setUp(topContents)
        setupToolbar()
        setupNavigation()
        setupMovieReward()
    }

    private fun setupNavigation() {
        navigationView.setNavigationItemSelectedListener(this)
    }

    public override fun hideReadLogFab() {
        readLogFab.hideButton()
    }

    public override fun hideMovieRewardFab() {
        movieRewardFab.hideButton()
    }

    public override fun hideSearchButton() {
        searchButton.hide()
    }

    public override fun moveToZenwa() {
        Timber.d("moveToZenwa")
        // Before setupPages there is no adapter, so the request is dropped rather than moving an
        // empty pager.
        if (pagerAdapter != null) {
            viewPager.setCurrentItem(2, true)
        }
    }

    public override fun resetReadLogFabPosition() {
        // Undoes the upward shift that showResponseDialog applies to the read log button.
        readLogFab.run { animate().translationY(0f) }
    }

    /**
     * The page count is the length of pageTitleList, but getItem only knows indices 0 to 6; with
     * eight titles, index 7 would get a plain fragment inflating the api_error layout.
     */
    public override fun setupPages(pageTitleList: Array<String>) {
        // With this behaviour only the visible fragment reaches RESUMED; the other attached pages
        // are capped at STARTED.
        pagerAdapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

            override fun getCount(): Int = pageTitleList.size

            override fun getItem(i: Int): Fragment {

                return when (i) {
                    0 -> GravureTopFragmentHolder.newInstance()
                    1 -> SeiyuRadioFragmentHolder.newInstance()
                    2 -> ZenwaFragmentHolder.newInstance()
                    3 -> LegacyMangaTopFragment.newInstance()
                    4 -> MangaSeriesFragmentHolder.newInstance()
                    5 -> StoreFragmentHolder.newInstance()
                    6 -> LabFragmentHolder.newInstance()
                    else -> Fragment(R.layout.api_error)
                }
            }

            override fun getPageTitle(i: Int): CharSequence? {
                // Titles are read by position, so pageTitleList must be in the same order as the
                // indices in getItem.
                return pageTitleList[i]
            }
        }

        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener( this)
        // A limit equal to the page count keeps every page attached, so the instantiateItem calls
        // elsewhere get the existing fragment for an index.
        viewPager.offscreenPageLimit = pageTitleList.size

        tabLayout.setupWithViewPager(viewPager)
        // The screen opens on index 3, the manga top page.
        viewPager.setCurrentItem(3, true)
        // A deep link that arrived with the start intent waits for the pages; they exist now.
        presenter.onPendingActionRequested()
    }


    public override fun showMessageRes(@StringRes resId: Int) {
        super.showToast(getString(resId))
    }

    public override fun reloadContents() {
        presenter.reload()
    }

    public override fun showLoadingDialog() {
        // The dialog is shown only when canShowDialog allows it; otherwise the call is skipped
        // silently.
        if (canShowDialog()) {
            dialogFragment.show(supportFragmentManager)
        }
    }

    public override fun hideLoadingDialog() {
        // dismissAllowingStateLoss lets the dialog be hidden even after the activity state has
        // been saved, where a plain dismiss would throw.
        dialogFragment.dismissAllowingStateLoss()
    }

    public override fun refreshUserState() {
        presenter.refreshUserState()
    }

    public override fun showMovieRewardAd() {
        MovieRewardAdLoader.show(AdRewardItemFactory.create(this))
    }

    override fun onRetryRequested() {
        presenter.retry()
    }

    public override fun showReadLogFab() {
        readLogFab.showButton()

    }

    override fun onBackPressed() {

        Timber.d("onBackPressed")
        // Back first closes an open drawer; with the drawer closed it leaves only when canExit
        // allows and otherwise shows a toast.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            if (canExit()) {
                super.onBackPressed()
            } else {
                showToast(getString(R.string.toast_close_application))
            }
        }
    }

    public override fun onCancel() {
        presenter.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate")
        // Injection runs before super.onCreate so the presenter exists before fragments restored
        // there, the lifecycle observer and the binding can use it.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        // The presenter is registered as a lifecycle observer, so it receives this activity's
        // lifecycle events.
        lifecycle.addObserver(presenter)
        MoPub.onCreate(this)
        binding.presenter = presenter

        // drawerLayout is assigned through this@LegacyTopActivity because inside run the name
        // would resolve to the binding's own drawerLayout property.
        binding.run {
            toolbar = binding.contents.toolbar
            searchButton = contents.searchButton
            tabLayout = contents.tabs
            readLogFab = contents.readLogFab
            movieRewardFab = contents.movieRewardFab
            navigationView = binding.navView
            viewPager = contents.viewPager
            topContents = contents.root
            this@LegacyTopActivity.drawerLayout = binding.drawerLayout
        }

        ViewUtils.init(topContents)

        setupScreen()
        observeTopActions()
        // Runs last, after views and listeners are ready, because the presenter may call back into
        // setupPages and the other view methods from here.
        presenter.start(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Timber.d("onNewIntent")
        // When this activity is reused for a new intent, the intent goes to the presenter instead
        // of being passed to start again.
        presenter.onNewIntent(intent)
    }

    override fun onPageScrolled(i: Int, l: Float, i1: Int) {}

    /**
     * Unchecks the five page-linked drawer items, then checks the one for the selected page: page
     * 0 to item 4, 1 to 3, 3 to 0, 4 to 1 and 5 to 2, while pages 2 and 6 leave all five
     * unchecked. Every page except 3 is also fetched from the adapter, cast to its contract view
     * and told it was selected, and then the presenter is told.
     */
    override fun onPageSelected(i: Int) {
        Timber.d("onPageSelected : %s", i.toString())
        val menu = navigationView.menu

        menu.getItem(4).isChecked = false
        menu.getItem(3).isChecked = false
        menu.getItem(0).isChecked = false
        menu.getItem(1).isChecked = false
        menu.getItem(2).isChecked = false

        when (i) {
            0 -> {
                menu.getItem(4).isChecked = true
                (pagerAdapter?.instantiateItem(viewPager, 0) as LegacyGravureTopContract.View).onSelected()
                presenter.onGravureSelected()
            }
            1 -> {
                menu.getItem(3).isChecked = true
                (pagerAdapter?.instantiateItem(viewPager, 1) as SeiyuRadioTopContract.View).onSelected()
                presenter.onSeiyuRadioSelected()
            }
            2 -> {
                (pagerAdapter?.instantiateItem(viewPager, 2) as LegacyZenwaContract.View).onSelected()
                presenter.onZenwaSelected()
            }
            3 -> {
                menu.getItem(0).isChecked = true
                presenter.onMangaSelected()
            } // MangaTop
            4 -> {
                menu.getItem(1).isChecked = true
                (pagerAdapter?.instantiateItem(viewPager, 4) as LegacyMangaSeriesContract.View).onSelected()
                presenter.onMangaSeriesSelected()
            }
            5 -> {
                menu.getItem(2).isChecked = true
                (pagerAdapter?.instantiateItem(viewPager, 5) as LegacyStoreTopContract.View).onSelected()
                presenter.onStoreSelected()
            }
            6 -> {
                (pagerAdapter?.instantiateItem(viewPager, 6) as LegacyLabTopContract.View).onSelected()
                presenter.onLabSelected()
            }
        }
    }

    override fun onPageScrollStateChanged(i: Int) {}

    override fun onPause() {
        super.onPause()
        MoPub.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MoPub.onResume(this)
    }

    override fun onStart() {
        super.onStart()
        MoPub.onStart(this)
    }

    override fun onStop() {
        super.onStop()
        MoPub.onStop(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hasWindowFocus = hasFocus
        // The new focus state is passed on only to the manga top page at index 3, and only once
        // the pages exist.
        pagerAdapter?.let {
            (it.instantiateItem(viewPager, 3) as LegacyMangaTopContract.View).onWindowFocusChanged(hasFocus)
        }
    }

    override fun moveToGravure() {
        if (pagerAdapter != null) {
            viewPager.setCurrentItem(0, true)
        }
    }

    override fun moveToLab() {
        if (pagerAdapter != null) {
            viewPager.setCurrentItem(6, true)
        }
    }

    override fun moveToManga() {
        if (pagerAdapter != null) {
            viewPager.setCurrentItem(3, true)
        }
    }

    public override fun showMovieRewardFab() {
        movieRewardFab.showButton()
    }

    override fun moveToMangaSeries() {
        if (pagerAdapter != null) {
            viewPager.setCurrentItem(4, true)
        }
    }

    override fun onCoinPurchaseRequested() {
        presenter.onCoinPurchaseRequested()
    }

    override fun moveToSeiyuRadio() {
        if (pagerAdapter != null) {
            viewPager.setCurrentItem(1, true)
        }
    }

    public override fun showSearchButton() {
        searchButton.show()
    }

    override fun moveToStore() {
        Timber.d("moveToStore")
        if (pagerAdapter != null) {
            viewPager.setCurrentItem(5, true)
        }
    }

    override fun onContentsRequested() {
        presenter.loadContents()
    }

    /**
     * The request is retried through the presenter only when one was passed; a null request does
     * nothing.
     */
    public override fun handleParkRequest(request: ParkRequest?, result: Bundle?) {
        request?.apply { presenter.retryRequest(this) }
    }

    public override fun onRefreshRequested() {
        presenter.refresh()
    }

    /**
     * Switches the BaseActivity progress indicator on or off to match the flag.
     */
    public override fun setLoading(loading: Boolean) {
        if (loading) {
            showProgress()
        } else {
            hideProgress()
        }
    }

    public override fun showMessage(message: String) {
        showToast(message)
    }

    /**
     * When the dialog is shown, the read log button is moved up by the fab_move_heigh resource,
     * converted with ColorUtil.dpToPx and negated, because a negative translationY moves a view
     * upward.
     */
    public override fun showResponseDialog(response: ReadLog) {
        if (canShowDialog()) {
            ResponseDialogFragment.newInstance(response)
                .show(supportFragmentManager, "dialog")

            resources.getInteger(R.integer.fab_move_heigh).let { heigh ->
                ColorUtil.dpToPx(this, heigh).let {
                    Timber.d((-it).toString())
                    readLogFab.animate().translationY((-it).toFloat()).start()
                }
            }
        }
    }

    public override fun showMangaSeriesUpdate(updateDay: UpdateDay) {
        Timber.d("forwardMangaSeries")
        // Chooses the day on the series page (index 4) before switching to it; before setupPages
        // nothing happens.
        pagerAdapter?.run {
            val view = (instantiateItem(viewPager, 4) as LegacyMangaSeriesContract.View)
            view.selectDay(ModelConverter.from(updateDay))
            viewPager.setCurrentItem(4, true)
        }
    }

    public override fun openSkyflag() {
        SkyflagActivity.createIntent(this)
            .let { startActivity(it) }
    }

    public override fun handleDeepLink(deepLink: DeepLink) {
        // Deep links to a top page only switch tabs, and a matching subtype that is not listed
        // here is ignored; every other deep link goes to DeepLinkHandler.
        if (deepLink.isTopPage()) {
            when (deepLink) {
                is DeepLink.GravureDeepLink -> moveToGravure()
                is DeepLink.SeiyuRadioDeepLink -> moveToSeiyuRadio()
                is DeepLink.ZenwaDeepLink -> moveToZenwa()
                is DeepLink.MangaDeepLink -> moveToManga()
                is DeepLink.MangaSeriesDeepLink -> moveToMangaSeries()
                is DeepLink.StoreDeepLink -> moveToStore()
                is DeepLink.LabDeepLink -> moveToLab()
            }
        } else {
            DeepLink.DeepLinkHandler(this).handle(deepLink)
        }
    }

    public override fun showEventDialog(event: Event, onDismiss: (() -> Unit)?) {
        // Events are displayed through ActionRouter, which also receives the optional onDismiss
        // callback.
        ActionRouter(this).route(event, onDismiss)
    }

    public override fun showRetryDialog(error: ApiError, request: ParkRequest) {
        // With no window focus no dialog is shown, and the failed request is not retried.
        if (!hasWindowFocus) return

        // The failed request is stored on the dialog; handleParkRequest in this class later passes
        // any non-null request to presenter.retryRequest.
        ParkDialog.ParkDialogBuilder()
            .apply {
                setRequest(request)
                setTitle(error.title)
                setMessage(error.detail)
                setPositiveButtonText(getString(R.string.retry))
                setNegativeButtonText(getString(R.string.close))
            }.build().show(supportFragmentManager, "ParkDialog")
    }

    public override fun showMovieRewardPopupResId(movieReward: MovieReward, @StringRes okButtonName: Int) {
        // Resolves the string resource and then follows the same path as showMovieRewardPopup.
        val okButtonText = getString(okButtonName)
        showMovieRewardPopup(movieReward, okButtonText)
    }

    public override fun showMovieRewardPopup(movieReward: MovieReward, okButtonName: String) {
        // The presenter is told the popup was shown only when the dialog was actually created and
        // shown.
        if (canShowDialog()) {
            MovieRewardDialogFragment.newInstance(movieReward, okButtonName)
                .show(supportFragmentManager, "movieRewardPopupDialogFragment")
            presenter.onMovieRewardPopupShown()
            return
        }
    }

    public override fun showCoinInfo(coin: Coin) {
        // The coin views are looked up inside the navigation view on every call, and each may be
        // null, in which case its update or click listener is skipped.
        val freeView = navigationView.findViewById<TextView>(R.id.free_coin_current)
        val bonusView = navigationView.findViewById<TextView>(R.id.bonus_coin_current)
        val coinView = navigationView.findViewById<TextView>(R.id.coin_current)
        val bonusCoinButton = navigationView.findViewById<Button>(R.id.bonus_coin_button)
        val coinButton = navigationView.findViewById<Button>(R.id.coin_button)
        freeView?.text = coin.free.toString()
        bonusView?.text = coin.bonus.toString()
        coinView?.text = coin.paid.toString()
        // Each call replaces the earlier click listeners rather than adding to them.
        bonusCoinButton?.setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).apply {
                closeDrawer(GravityCompat.START)
            }
            presenter.onBonusCoinClicked()
        }
        coinButton?.setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).apply {
                closeDrawer(GravityCompat.START)
            }
            BillingActivity.createIntent(this)
                .let { startActivity(it) }
        }
    }

    /**
     * The page items switch tabs using the same indices as getItem; the others start their own
     * activities, and any unknown item starts this activity again.
     */
    public override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_gravue -> viewPager.setCurrentItem(0, true)

            R.id.nav_manga -> viewPager.setCurrentItem(3, true)

            R.id.nav_series_manga -> viewPager.setCurrentItem(4, true)

            R.id.nav_store -> viewPager.setCurrentItem(5, true)

            R.id.nav_seiyu -> viewPager.setCurrentItem(1, true)

            R.id.nav_ranking -> RankingActivity.createIntent(this).also {
                startActivity(it)
            }

            R.id.nav_favorite_and_history -> startActivity(LegacyFavoriteHistoryActivity.createIntent(this))


            R.id.nav_information -> InformationListActivity.createIntent(this).also {
                startActivity(it)
            }

            R.id.nav_settings -> SettingTopActivity.createIntent(this).also {
                startActivity(it)
            }

            else -> startActivity(LegacyTopActivity.createIntent(this))
        }

        // The drawer closes after every item, and returning true marks the item as the selected
        // one.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    public override fun bindViewData(viewData: HeaderViewData) {
        presenter.setHeaderViewData(viewData)
        // The unread layout is used only for a positive count, so zero or a negative count shows
        // the read layout on drawer item 7.
        if (viewData.unreadCount > 0) {
            navigationView.menu.getItem(7).setActionView(R.layout.top_drawer_unread)
        } else {
            navigationView.menu.getItem(7).setActionView(R.layout.top_drawer_read)
        }
    }

    /**
     * Only the event is forwarded to the presenter.
     */
    public override fun onEventSelected(event: Event, activity: Activity) {
        presenter.onEventSelected(event)
    }

    /**
     * Left empty: success needs no UI change here.
     */
    public override fun onParkRequestSuccess(request: ParkRequest?, result: Bundle?) {}
}
