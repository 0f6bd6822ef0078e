/*
 * Binding for the in-app browser screen that resolves the toolbar, the WebView, a progress bar,
 * the footer and its back, forward and reload buttons from the root once, exposing them as final
 * fields.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import jp.co.obnoto.mangapark.R;

/** Hand-written binding of activity_custom_webview.xml (the in-app browser). */
public class CustomWebviewBinding extends HandWrittenBinding {
    @NonNull public final Toolbar toolbar;
    @NonNull public final WebView customWebview;
    @NonNull public final ProgressBar progressbar;
    @NonNull public final View footer;
    @NonNull public final ImageButton back;
    @NonNull public final ImageButton forward;
    @NonNull public final ImageButton reloadButton;

    /**
     * footer is typed as a plain View, so any view type fits it in the layout; the buttons must be
     * ImageButtons, or the assignment throws ClassCastException.
     */
    public CustomWebviewBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        toolbar = root.findViewById(R.id.toolbar);
        customWebview = root.findViewById(R.id.custom_webview);
        progressbar = root.findViewById(R.id.progressbar);
        footer = root.findViewById(R.id.footer);
        back = root.findViewById(R.id.back);
        forward = root.findViewById(R.id.forward);
        reloadButton = root.findViewById(R.id.reload_button);
    }
}
