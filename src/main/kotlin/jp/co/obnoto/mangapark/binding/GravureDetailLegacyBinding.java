/*
 * Binding for the gravure detail screen that resolves every view the screen uses from the root
 * once in the constructor: the video player with its thumbnail and control images, the text views
 * for title, name, sizes, date and description, a banner container and a list. All fields are
 * final, so the set of views is fixed for the binding's life and callers work through these fields
 * instead of searching the tree again.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.exoplayer2.ui.PlayerView;
import jp.co.obnoto.mangapark.R;

/** Hand-written binding for activity_gravure_detail_legacy.xml: the player, its menu and the chapter. */
public class GravureDetailLegacyBinding extends HandWrittenBinding {
    @NonNull public final LinearLayout mainLinearLayout;
    @NonNull public final RelativeLayout playerRelativeLayout;
    /**
     * PlayerView is ExoPlayer's UI view; it shows no video until a player is attached with
     * setPlayer.
     */
    @NonNull public final PlayerView mainSimpleExoPlayerView;
    @NonNull public final ImageView thumbnailImageView;
    @NonNull public final RelativeLayout menuRelativeLayout;
    @NonNull public final RelativeLayout closeRelativeLayout;
    @NonNull public final RelativeLayout fullButtonRelativeLayout;
    @NonNull public final ImageView fullButtonImageView;
    @NonNull public final ImageView smallButtonImageView;
    @NonNull public final ImageView playImageView;
    @NonNull public final ImageView pauseImageView;
    @NonNull public final TextView titleTextView;
    @NonNull public final TextView nameTextView;
    @NonNull public final TextView threeSizeTextView;
    @NonNull public final TextView dateTextView;
    @NonNull public final TextView descriptionTextView;
    @NonNull public final LinearLayout bannerContainer;
    @NonNull public final RecyclerView listRecyclerView;

    public GravureDetailLegacyBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        this.mainLinearLayout = root.findViewById(R.id.main_linear_layout);
        this.playerRelativeLayout = root.findViewById(R.id.player_relative_layout);
        this.mainSimpleExoPlayerView = root.findViewById(R.id.main_simple_exo_player_view);
        this.thumbnailImageView = root.findViewById(R.id.thumbnail_image_view);
        this.menuRelativeLayout = root.findViewById(R.id.menu_relative_layout);
        this.closeRelativeLayout = root.findViewById(R.id.close_relative_layout);
        this.fullButtonRelativeLayout = root.findViewById(R.id.full_button_relative_layout);
        this.fullButtonImageView = root.findViewById(R.id.full_button_image_view);
        this.smallButtonImageView = root.findViewById(R.id.small_button_image_view);
        this.playImageView = root.findViewById(R.id.play_image_view);
        this.pauseImageView = root.findViewById(R.id.pause_image_view);
        this.titleTextView = root.findViewById(R.id.title_text_view);
        this.nameTextView = root.findViewById(R.id.name_text_view);
        this.threeSizeTextView = root.findViewById(R.id.three_size_text_view);
        this.dateTextView = root.findViewById(R.id.date_text_view);
        this.descriptionTextView = root.findViewById(R.id.description_text_view);
        this.bannerContainer = root.findViewById(R.id.banner_container);
        this.listRecyclerView = root.findViewById(R.id.list_recycler_view);
    }
}
