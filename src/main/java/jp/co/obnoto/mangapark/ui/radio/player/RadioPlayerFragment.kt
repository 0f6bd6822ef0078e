/*
 * Drives a radio episode player screen. It reads a request from its arguments, passes it to the
 * screen view model, and redraws the toolbar, status bar, seek bar and next-radio list on each
 * successful content emission; the loaded player data then goes to the playback view model. Screen
 * events are turned into activity finishes, dialogs, navigation, purchase steps or a playback
 * start, and playback errors reset or reveal parts of the layout. Whether a next radio is
 * available decides whether the next-radio panel slides away and whether the playback notification
 * shows. The autoPlay flag links the request or a confirmed dialog to one play call once open
 * content arrives.
 */
package jp.co.obnoto.mangapark.ui.radio.player

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.core.graphics.ColorUtils
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import dagger.android.support.DaggerFragment
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.util.ColorUtil
import jp.co.obnoto.mangapark.common.livedata.LambdaObserver
import jp.co.obnoto.mangapark.data.model.Colors
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.request.RadioPlayerRequest
import jp.co.obnoto.mangapark.model.Colors2
import jp.co.obnoto.mangapark.databinding.RadioPlayerBinding
import jp.co.obnoto.mangapark.ui.skyflag.SkyflagActivity
import jp.co.obnoto.mangapark.util.ActionRouter
import jp.co.obnoto.mangapark.util.ScreenUtils
import jp.co.obnoto.mangapark.util.TimeFormatter
import jp.co.obnoto.mangapark.util.Toaster
import jp.co.obnoto.mangapark.ui.comment.chapter.ChapterCommentActivity
import timber.log.Timber
import jp.co.obnoto.mangapark.core.common.peekContentIfSuccess
import jp.co.obnoto.mangapark.util.extension.hide
import jp.co.obnoto.mangapark.util.extension.loadImage
import jp.co.obnoto.mangapark.util.extension.show
import jp.co.obnoto.mangapark.view.billing.BillingActivity
import jp.co.obnoto.mangapark.view.common.CommonDialogs

/**
 * Implements the confirm dialog callbacks; each one forwards to the screen view model or opens
 * billing.
 */
class RadioPlayerFragment : DaggerFragment(), CommonDialogs.ConfirmDialogListener {
    companion object Factory {
        /**
         * Stores the request under the same key that onCreateView reads, so it is kept with the
         * fragment's arguments when the fragment is recreated.
         */
        fun newInstance(radioPlayerRequest: RadioPlayerRequest) =
            RadioPlayerFragment().apply {
                arguments = bundleOf("extra_radio_player_request" to radioPlayerRequest)
            }
    }

    /**
     * Dagger injects this through DaggerFragment before the view models are first used; both view
     * models are built from it.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    private var _binding: RadioPlayerBinding? = null
    /**
     * The binding exists only between onCreateView and onDestroyView, and this getter throws
     * outside that window. Deferred animation callbacks therefore read _binding directly.
     */
    private val binding: RadioPlayerBinding
        get() = requireNotNull(_binding)
    /**
     * Both view models are scoped to this fragment rather than the activity, so they are kept or
     * cleared together with it.
     */
    private val viewModel: RadioPlayerViewModel by viewModels(
        ownerProducer = { this },
        factoryProducer = { viewModelFactory }
    )
    private val serviceViewModel: RadioPlayerServiceViewModel by viewModels(
        ownerProducer = { this },
        factoryProducer = { viewModelFactory }
    )

    /**
     * Becomes true on a plug-in broadcast; an unplug hides the notification only when it is
     * already true.
     */
    private var headsetConnected = false

    /** Play as soon as the episode is loaded: asked for by the host, or after a purchase here. */
    private var autoPlay = false

    // MARK: - LifeCycle

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Uses the view lifecycle owner, so data binding stops updating once the view is
        // destroyed.
        _binding = RadioPlayerBinding.inflate(inflater, container, false).also { binding ->
            binding.viewModel = viewModel
            binding.serviceViewModel = serviceViewModel
            binding.lifecycleOwner = viewLifecycleOwner
        }
        lifecycle.addObserver(viewModel)
        lifecycle.addObserver(serviceViewModel)
        // Observers are attached before setRequest below, so the content and events that the
        // request triggers reach them.
        observeContent()
        observeActions()
        observeErrors()

        // Without arguments it falls back to id 0, genre NONE and both boolean flags false.
        val radioPlayerRequest =
            arguments?.getParcelable<RadioPlayerRequest>("extra_radio_player_request")
                ?: RadioPlayerRequest(0, TitleGenre.NONE, false, false)
        // Copied before setRequest, so the first content that the request produces can already act
        // on it.
        autoPlay = radioPlayerRequest.autoPlay
        viewModel.setRequest(radioPlayerRequest)

        // Registered on the activity and removed in onDestroyView, so headset broadcasts are
        // handled only while the view exists.
        activity?.registerReceiver(
            headsetEventReceiver,
            IntentFilter(Intent.ACTION_HEADSET_PLUG)
        )

        return binding.root
    }

    override fun onDestroyView() {
        // Cleared first, so animation actions still pending after this point find null and skip
        // their work.
        _binding = null
        super.onDestroyView()
        activity?.unregisterReceiver(headsetEventReceiver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Inside this apply block, a bare viewModel would resolve to the binding's own variable,
        // which is why the fragment's view model is named through the qualified this.
        binding.apply {
            onClickPurchaseListener = View.OnClickListener {
                this@RadioPlayerFragment.viewModel.onPurchaseClick()
            }

            toolbar.setNavigationOnClickListener {
                this@RadioPlayerFragment.viewModel.onBackPressed()
            }
        }
    }

    // MARK: - Binding

    private fun bindToolbar(playerViewModel: RadioPlayerResponse) {
        // The same theme colour value also feeds the status bar in applyStatusBarColor.
        val color = ColorUtil.toColor(playerViewModel.colors.theme)

        binding.toolbar.apply {
            setBackgroundColor(color)
            title = playerViewModel.title
        }
    }

    /**
     * Runs on every successful content emission, so the play time and seek bar go back to zero
     * each time new content arrives.
     */
    private fun bindAllContent(playerViewModel: RadioPlayerResponse) {
        applyStatusBarColor(playerViewModel.colors)
        bindToolbar(playerViewModel)
        initSeekBar()
        bindPlayerInfo(playerViewModel)
    }

    private fun bindPlayerInfo(playerViewModel: RadioPlayerResponse) {
        binding.playerViewModel = playerViewModel
        val colors = playerViewModel.colors
        // Each emission builds a new controller with the background, subject and button colours,
        // attaches it to the list, and then feeds it the player data.
        RadioPlayerController(
            viewModel,
            Colors2(ColorUtil.toColor(colors.bg.hex), ColorUtil.toColor(colors.subject.hex), ColorUtil.toColor(colors.button.hex))
        ).also { binding.nextRadioList.setController(it) }.setData(playerViewModel.player)
        // Each announcement field is copied only when it is non-null, so a null field leaves the
        // binding's earlier value in place.
        playerViewModel.announcement.value?.let { announcement ->
            binding.announcement = announcement
        }
        playerViewModel.announcement.nowPlaying?.let { nowPlaying ->
            binding.nowPlaying = nowPlaying
        }
        playerViewModel.announcement.nextRadio?.let { nextRadio ->
            binding.nextRadio = nextRadio
        }
        // The browser image is loaded only for a BROWSER next event while the fragment has a
        // context; other event types load nothing.
        playerViewModel.nextEvent?.let { event ->
            if (event.content !== EventType.BROWSER) {
                return@let
            }
            val context = context ?: return@let
            event.imageResourceUrl?.let { imageResourceUrl ->
                binding.eventTypeBrowserImage.loadImage(context, imageResourceUrl)
            }
        }
    }

    private fun initSeekBar() {
        binding.apply {
            playerPlayTimeText.text = TimeFormatter.formatTime(0)
            playerSeekBar.progress = 0
            playerSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Changes made in code, such as the zero reset, return here, so only user
                    // drags seek playback; the raw progress value is passed on unchanged.
                    if (!fromUser) return
                    this@RadioPlayerFragment.serviceViewModel.seekTo(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
    }

    private fun applyStatusBarColor(colors: Colors) {
        val context = activity ?: return
        val color = ColorUtil.toColor(colors.theme)
        // Overlays the foreground_status_bar colour on the theme colour. For example, a fully
        // transparent overlay leaves the theme colour as it is, and a fully opaque one replaces
        // it.
        val statusBarColor = ColorUtils.compositeColors(
            context.getColor(R.color.foreground_status_bar),
            color
        )
        context.window.statusBarColor = statusBarColor
    }

    // MARK: - Observe

    private fun observeActions() {
        viewModel.event.observe(
            viewLifecycleOwner,
            LambdaObserver { action ->
                when (action) {
                    RadioPlayerEvent.Finish -> activity?.finish()
                    is RadioPlayerEvent.ShowDialog -> {
                        // Shown in the child fragment manager under the tag "dialog"; this
                        // fragment implements the listener methods further down.
                        CommonDialogs.newInstance(
                            action.title,
                            action.message,
                            null,
                            action.primaryButtonTitle,
                            action.secondaryButtonTitle
                        ).show(childFragmentManager, "dialog")
                    }
                    is RadioPlayerEvent.ResultTitleId -> {
                        activity?.apply {
                            // Returns the title id under the key "titleId" with RESULT_OK, then
                            // closes the host activity.
                            val intent =
                                Intent().apply { putExtra("titleId", action.titleId) }
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }
                    is RadioPlayerEvent.OpenEvent -> {
                        activity?.let { activity ->
                            action.event?.let { ActionRouter(activity).handle(it) }
                        }
                    }
                    is RadioPlayerEvent.OpenSkyflag -> {
                        context?.also { context ->
                            SkyflagActivity.intentFactory.createIntent(context)
                                .also { startActivity(it) }
                        }
                    }
                    // The screen view model decides when playback should start; this line only
                    // passes that decision to the playback view model.
                    RadioPlayerEvent.PlayStarted -> serviceViewModel.startPlayback()
                    // A locked episode's play button offers the purchase.
                    is RadioPlayerEvent.ConfirmCoinConsume -> viewModel.onPurchaseClick()
                    is RadioPlayerEvent.CoinConsume -> CommonDialogs.newInstance(action.request).show(childFragmentManager, "dialog")
                    is RadioPlayerEvent.ChapterJump -> viewModel.selectChapter(action.chapterId)
                    is RadioPlayerEvent.CommentRequest ->
                        context?.also { startActivity(ChapterCommentActivity.createIntent(it, action.request)) }
                    is RadioPlayerEvent.ShowError ->
                        context?.also { Toaster(it).showToast(action.error.message ?: getString(R.string.failed_to_get_audio_data)) }
                }
            }
        )
        // If a next radio is available, the panel slides out by one screen width and the
        // notification is shown. If not, the panel or the browser image comes back and the
        // notification is hidden.
        viewModel.nextRadioAvailableLiveData.observe(viewLifecycleOwner, Observer { available ->
            if (available) {
                animateOutNextRadioLayout()
                serviceViewModel.showNotification()
            } else {
                revealNextRadioLayoutOrBrowser()
                serviceViewModel.hideNotification()
            }
        })

    }

    private fun observeContent() {
        viewModel.contentState.observe(viewLifecycleOwner, Observer { result ->
            val playerModel = result.peekContentIfSuccess() ?: return@Observer
            bindAllContent(playerModel)
            serviceViewModel.loadRadioPlayer(playerModel.player)
            // Consumed at most once: the flag is cleared before onPlayClick so a later emission
            // does not start playback again. Content that is not open keeps the flag set for a
            // later emission in which isOpen is true.
            if (autoPlay && playerModel.isOpen) {
                autoPlay = false
                viewModel.onPlayClick()
            }
        })
    }

    private fun observeErrors() {
        serviceViewModel.errorState.observe(
            viewLifecycleOwner,
            LambdaObserver { error ->
                when (error) {
                    is RadioPlayerError.NotPurchased -> viewModel.onPurchaseClick()
                    is RadioPlayerError.Stopped -> {
                        // After a stop, the panel comes back and the play time and seek bar return
                        // to zero.
                        revealNextRadioLayoutOrBrowser()
                        binding.apply {
                            playerPlayTimeText.text = TimeFormatter.formatTime(0)
                            playerSeekBar.progress = 0
                        }
                    }
                    is RadioPlayerError.NetworkError -> {
                        revealNextRadioLayoutOrBrowser()
                        context?.apply {
                            Toaster(this).showToast(getString(R.string.failed_to_get_audio_data))
                        }
                    }
                }
            }
        )
    }

    // MARK: - Animate

    private fun animateOutNextRadioLayout() {
        val context = context ?: return
        // Repeated animate() calls on one view return the same ViewPropertyAnimator, so the fade,
        // the slide and the end action run as one animation.
        binding.nextRadioAndRecommendMangaLayout.animate().alpha(0f)
        binding.nextRadioAndRecommendMangaLayout.animate()
            .translationX(ScreenUtils.getScreenWidth(context).toFloat())
        binding.nextRadioAndRecommendMangaLayout.animate().withEndAction {
            // The end action can run after onDestroyView, so it reads _binding and does nothing
            // when that is null.
            val binding = _binding ?: return@withEndAction
            binding.nextRadioAndRecommendMangaLayout.hide()
            // Once the panel is hidden, the browser image takes its place and fades in, but only
            // for a BROWSER next event.
            if (viewModel.nextEvent?.content == EventType.BROWSER) {
                binding.eventTypeBrowserImage.show()
                binding.eventTypeBrowserImage.animate().alpha(1f)
            }
        }
    }

    private fun revealNextRadioLayoutOrBrowser() {
        // Does the reverse of animateOutNextRadioLayout: the browser image fades out first, and
        // the panel then fades and slides back in.
        if (viewModel.nextEvent?.content == EventType.BROWSER) {
            binding.eventTypeBrowserImage.animate().alpha(0f)
            binding.eventTypeBrowserImage.animate().withEndAction {
                val binding = _binding ?: return@withEndAction
                binding.eventTypeBrowserImage.hide()
                binding.nextRadioAndRecommendMangaLayout.show()
                binding.nextRadioAndRecommendMangaLayout.animate().alpha(1f)
                binding.nextRadioAndRecommendMangaLayout.animate().translationX(0f)
            }
        } else {
            // With no browser event, the panel fades and slides straight back; show() runs at the
            // start of the animation so the panel is visible while it moves.
            binding.nextRadioAndRecommendMangaLayout.animate().alpha(1f)
            binding.nextRadioAndRecommendMangaLayout.animate().translationX(0f)
            binding.nextRadioAndRecommendMangaLayout.animate().withStartAction {
                val binding = _binding ?: return@withStartAction
                binding.nextRadioAndRecommendMangaLayout.show()
            }
        }
    }

    // MARK: - Events

    override fun onDialogConfirmed() {
        // Set before forwarding, so the next open content emission starts playback without another
        // tap.
        autoPlay = true
        viewModel.onDialogConfirmed()
    }

    override fun onDialogCanceled(requestCode: Int) {
        // A cancel only hides the overlay and sets nothing for playback.
        viewModel.hideOverlay()
    }

    override fun onPurchaseSelected() {
        // Opens billing only while the fragment has a context.
        context?.also { startActivity(BillingActivity.createIntent(it)) }
    }

    override fun onDialogOptionSelected(requestCode: Int) {
        viewModel.onDialogOptionSelected(requestCode)
    }

    /**
     * Created as a property at construction time, so the same instance is registered in
     * onCreateView and removed in onDestroyView.
     */
    private val headsetEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (TextUtils.equals(intent?.action, Intent.ACTION_HEADSET_PLUG)) {
                // The state extra is 0 when unplugged and 1 when plugged; a missing extra defaults
                // to -1, matches neither case and is ignored.
                when (intent?.getIntExtra("state", -1)) {
                    0 -> {
                        Timber.d("SCO_AUDIO_STATE_DISCONNECTED")
                        // An unplug hides the notification only after a plug-in has been seen
                        // while the view was alive.
                        if (headsetConnected) serviceViewModel.hideNotification()
                    }
                    1 -> {
                        Timber.d("SCO_AUDIO_STATE_CONNECTED")
                        headsetConnected = true
                    }
                }
            }
        }
    }

}
