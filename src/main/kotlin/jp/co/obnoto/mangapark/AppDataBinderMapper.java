package jp.co.obnoto.mangapark;

import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Hand-written mapper: layout id -> binding class (what the data-binding compiler would emit). */
public class AppDataBinderMapper extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.activity_splash) return new jp.co.obnoto.mangapark.binding.ActivitySplashBinding(component, view);
        if (layoutId == R.layout.activity_first_launch_tutorial) return new jp.co.obnoto.mangapark.binding.FirstLaunchTutorialBinding(component, view);
        if (layoutId == R.layout.activity_top_legacy) return new jp.co.obnoto.mangapark.binding.TopActivityBinding(component, view);
        if (layoutId == R.layout.activity_favorite_history_legacy) return new jp.co.obnoto.mangapark.databinding.FavoriteHistoryLegacyBinding(component, view);
        if (layoutId == R.layout.activity_purchased_volume_issue_list) return new jp.co.obnoto.mangapark.binding.PurchasedVolumeIssueListBinding(component, view);
        if (layoutId == R.layout.activity_coin_log) return new jp.co.obnoto.mangapark.binding.CoinLogBinding(component, view);
        if (layoutId == R.layout.activity_custom_webview) return new jp.co.obnoto.mangapark.binding.CustomWebviewBinding(component, view);
        if (layoutId == R.layout.activity_volume_list) return new jp.co.obnoto.mangapark.databinding.VolumeListBinding(component, view);
        if (layoutId == R.layout.activity_issue_list) return new jp.co.obnoto.mangapark.databinding.ActivityIssueListBinding(component, view);
        if (layoutId == R.layout.activity_issue_detail) return new jp.co.obnoto.mangapark.binding.IssueDetailBinding(component, view);
        if (layoutId == R.layout.activity_volume_detail) return new jp.co.obnoto.mangapark.binding.ActivityVolumeDetailBinding(component, view);
        if (layoutId == R.layout.activity_search_top_legacy) return new jp.co.obnoto.mangapark.binding.SearchTopLegacyBinding(component, view);
        if (layoutId == R.layout.activity_search_result_legacy) return new jp.co.obnoto.mangapark.binding.SearchResultBinding(component, view);
        if (layoutId == R.layout.activity_new_search_result) return new jp.co.obnoto.mangapark.binding.NewSearchResultBinding(component, view);
        if (layoutId == R.layout.activity_gravure_detail_legacy) return new jp.co.obnoto.mangapark.binding.GravureDetailLegacyBinding(component, view);
        if (layoutId == R.layout.activity_seiyu_radio_detail_legacy) return new jp.co.obnoto.mangapark.binding.LegacySeiyuRadioDetailBinding(component, view);
        if (layoutId == R.layout.activity_seiyu_radio_search_result) return new jp.co.obnoto.mangapark.databinding.SeiyuRadioSearchResultBinding(component, view);
        if (layoutId == R.layout.activity_lab_title_list) return new jp.co.obnoto.mangapark.binding.ActivityLabTitleListBinding(component, view);
        if (layoutId == R.layout.activity_reward_top) return new jp.co.obnoto.mangapark.databinding.RewardTopBinding(component, view);
        if (layoutId == R.layout.activity_subscription_list) return new jp.co.obnoto.mangapark.binding.SubscriptionListBinding(component, view);
        if (layoutId == R.layout.activity_reward_detail) return new jp.co.obnoto.mangapark.databinding.RewardDetailBinding(component, view);
        if (layoutId == R.layout.activity_login_change_email_legacy) return new jp.co.obnoto.mangapark.binding.LegacyLoginChangeEmailBinding(component, view);
        if (layoutId == R.layout.activity_manga_viewer) return new jp.co.obnoto.mangapark.binding.ViewerBinding(component, view);
        if (layoutId == R.layout.activity_store_list) return new jp.co.obnoto.mangapark.binding.StoreListActivityBinding(component, view);
        if (layoutId == R.layout.activity_manga_comment_legacy) return new jp.co.obnoto.mangapark.binding.MangaCommentBinding(component, view);
        if (layoutId == R.layout.activity_manga_special_legacy) return new jp.co.obnoto.mangapark.binding.ActivityMangaSpecialLegacyBinding(component, view);
        if (layoutId == R.layout.item_end_page_comic) return new jp.co.obnoto.mangapark.databinding.ItemEndPageComicBinding(component, view);
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) { return 0; }

    @Override
    public String convertBrIdToString(int id) { return null; }
}
