/*
 * Binds the end page shown after a volume or issue. The constructor finds the cover, name, update
 * text and recommendation views, then wraps each of the three included layouts in its own nested
 * binding rooted at that include. The purchase and same-series parts toggle their own root's
 * visibility through setters, and PurchaseBinding keeps each shown value in a field so its getters
 * return what was last set. Callers set values and listeners on the nested bindings directly; the
 * outer class only decides whether the purchase part shows.
 */
package jp.co.obnoto.mangapark.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import com.airbnb.epoxy.EpoxyRecyclerView;
import jp.co.obnoto.mangapark.R;
import jp.co.obnoto.mangapark.binding.HandWrittenBinding;

/**
 * Hand-written stand-in for what the data-binding compiler would generate for item_end_page_comic.xml
 * (the volume and issue end page), with the bindings of its three parts: the next-volume caption,
 * the purchase caption and the same-series row. The variables show what they are set to.
 */
public class ItemEndPageComicBinding extends HandWrittenBinding {
    @NonNull public final ImageView thumbnailImage;
    @NonNull public final TextView name;
    @NonNull public final TextView updateInfoText;
    @NonNull public final LinearLayout recommendLinear;
    @NonNull public final ImageView recommendThumbnailImage;
    @NonNull public final NextCaptionBinding nextCaptionInclude;
    @NonNull public final PurchaseBinding purchaseInclude;
    @NonNull public final SameSeriesBinding sameSeriesVolumeIssueList;
    private boolean showCaption;

    /**
     * bindingComponent is passed unchanged to the superclass and to every nested binding; bind
     * passes null for it.
     */
    public ItemEndPageComicBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        thumbnailImage = root.findViewById(R.id.thumbnail_image);
        name = root.findViewById(R.id.name);
        updateInfoText = root.findViewById(R.id.update_info_text);
        recommendLinear = root.findViewById(R.id.recommend_linear);
        recommendThumbnailImage = root.findViewById(R.id.recommend_thumbnail_image);
        // Each nested binding gets the include's root view, so its own findViewById calls search
        // only inside that include. That is why the same-series recycler_view resolves within
        // same_series_volume_issue_list rather than matching a view with that id elsewhere on the
        // page.
        nextCaptionInclude = new NextCaptionBinding(bindingComponent, root.findViewById(R.id.next_caption_include));
        purchaseInclude = new PurchaseBinding(bindingComponent, root.findViewById(R.id.purchase_include));
        sameSeriesVolumeIssueList = new SameSeriesBinding(bindingComponent, root.findViewById(R.id.same_series_volume_issue_list));
    }

    @NonNull
    public static ItemEndPageComicBinding bind(@NonNull View view) {
        return new ItemEndPageComicBinding(null, view);
    }

    public boolean getShowCaption() { return showCaption; }

    /** The purchase caption shows only while set. */
    public void setShowCaption(boolean showCaption) {
        this.showCaption = showCaption;
        // GONE is used rather than INVISIBLE, so a hidden purchase part takes no space and the
        // views below it move up.
        purchaseInclude.getRoot().setVisibility(showCaption ? View.VISIBLE : View.GONE);
    }

    /** The next volume's button, or the note that there is none. */
    public static class NextCaptionBinding extends HandWrittenBinding {
        @NonNull public final CardView nextCaptionButtonWrapperCard;
        @NonNull public final ImageView nextCaptionButtonImage;
        @NonNull public final TextView nextCaptionButtonText;
        @NonNull public final RelativeLayout noNextChapterRelative;
        @NonNull public final TextView noNextChapterText;

        public NextCaptionBinding(Object bindingComponent, View root) {
            super(bindingComponent, root);
            nextCaptionButtonWrapperCard = root.findViewById(R.id.next_caption_button_wrapper_card);
            nextCaptionButtonImage = root.findViewById(R.id.next_caption_button_image);
            nextCaptionButtonText = root.findViewById(R.id.next_caption_button_text);
            noNextChapterRelative = root.findViewById(R.id.no_next_chapter_relative);
            noNextChapterText = root.findViewById(R.id.no_next_chapter_text);
        }
    }

    /** A volume's price, which coins buy it (text and icon); a tap buys or reads it. */
    public static class PurchaseBinding extends HandWrittenBinding {
        /**
         * These are private, so callers change the views only through the setters, which keep the
         * fields below in step with what is shown.
         */
        private final TextView price;
        private final TextView info;
        private final ImageView icon;
        private int coinPrice;
        private String infoText = "";
        private int iconRes;

        public PurchaseBinding(Object bindingComponent, View root) {
            super(bindingComponent, root);
            price = root.findViewById(R.id.purchase_coin_price);
            info = root.findViewById(R.id.purchase_info_text);
            icon = root.findViewById(R.id.purchase_icon);
        }

        public int getCoinPrice() { return coinPrice; }

        public void setCoinPrice(int coinPrice) {
            this.coinPrice = coinPrice;
            // The price goes in as a string argument of the purchase_coin resource: for 300, the
            // resource's placeholder receives "300", and the resource decides the text around it.
            price.setText(getRoot().getContext().getString(R.string.purchase_coin, String.valueOf(coinPrice)));
        }

        public String getInfoText() { return infoText; }

        public void setInfoText(String infoText) {
            this.infoText = infoText;
            info.setText(infoText);
        }

        public int getIconRes() { return iconRes; }

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
            icon.setImageResource(iconRes);
        }

        /**
         * The whole purchase part is the tap target, not just the price text.
         */
        public void setOnClickListener(View.OnClickListener listener) { getRoot().setOnClickListener(listener); }
    }

    /** The title's other volumes or issues in a row; shown once set. */
    public static class SameSeriesBinding extends HandWrittenBinding {
        @NonNull public final EpoxyRecyclerView recyclerView;
        private boolean isShown;

        public SameSeriesBinding(Object bindingComponent, View root) {
            super(bindingComponent, root);
            recyclerView = root.findViewById(R.id.recycler_view);
        }

        public boolean getIsShown() { return isShown; }

        /**
         * GONE is used, so the row and its list take no space while hidden.
         */
        public void setIsShown(boolean isShown) {
            this.isShown = isShown;
            getRoot().setVisibility(isShown ? View.VISIBLE : View.GONE);
        }

        public void setOnClickListener(View.OnClickListener listener) { getRoot().setOnClickListener(listener); }
    }
}
