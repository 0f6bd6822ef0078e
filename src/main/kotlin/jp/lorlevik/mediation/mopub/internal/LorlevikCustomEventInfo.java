/*
 * Parses a MoPub line item's server extras into an immutable ad unit description.
 * Builder.setServerExtras stores the map, and build validates it. The group and unit ids must be
 * present and non-empty; the format is optional and falls back to OTHER. The package-private copy
 * constructor lets a subclass such as LorlevikBidLiftInfo start from an info that build has
 * already produced.
 */
package jp.lorlevik.mediation.mopub.internal;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.Map;

/**
 * The lorlevik ad unit named by a MoPub line item's server extras: group id, unit id and, for
 * banners, the format ("banner" or "medium_rectangle").
 */
public class LorlevikCustomEventInfo {
    public static final String GROUP_ID_KEY = "groupID";
    public static final String UNIT_ID_KEY = "unitID";
    public static final String AD_UNIT_FORMAT_KEY = "adUnitFormat";

    public enum AdUnitFormat { BANNER, MEDIUM_RECTANGLE, OTHER }

    @NonNull
    private final String groupID;
    @NonNull
    private final String unitID;
    @NonNull
    private final AdUnitFormat adUnitFormat;

    /**
     * Copies the three fields of an info that build has already validated.
     */
    LorlevikCustomEventInfo(@NonNull LorlevikCustomEventInfo info) {
        this(info.groupID, info.unitID, info.adUnitFormat);
    }

    private LorlevikCustomEventInfo(@NonNull String groupID, @NonNull String unitID, @NonNull AdUnitFormat adUnitFormat) {
        this.groupID = groupID;
        this.unitID = unitID;
        this.adUnitFormat = adUnitFormat;
    }

    @NonNull
    public String getGroupID() {
        return groupID;
    }

    @NonNull
    public String getUnitID() {
        return unitID;
    }

    @NonNull
    public AdUnitFormat getAdUnitFormat() {
        return adUnitFormat;
    }

    public static class Builder {
        @Nullable
        Map<String, String> serverExtras;

        public Builder setServerExtras(@Nullable Map<String, String> serverExtras) {
            this.serverExtras = serverExtras;
            return this;
        }

        /**
         * Null when the extras lack the group id or the unit id.
         */
        @Nullable
        public LorlevikCustomEventInfo build() {
            // A null map, as from a Builder whose setServerExtras was never called, gives null
            // rather than an exception.
            if (serverExtras == null) return null;
            String groupID = serverExtras.get(GROUP_ID_KEY);
            String unitID = serverExtras.get(UNIT_ID_KEY);
            // TextUtils.isEmpty is true for null and for zero length, so a missing key and an
            // empty value both reject the extras.
            if (TextUtils.isEmpty(groupID) || TextUtils.isEmpty(unitID)) return null;
            return new LorlevikCustomEventInfo(groupID, unitID, parseFormat(serverExtras.get(AD_UNIT_FORMAT_KEY)));
        }

        @NonNull
        private static AdUnitFormat parseFormat(@Nullable String format) {
            if (format == null) return AdUnitFormat.OTHER;
            // Trimming and lowercasing with Locale.US make " Banner " map to BANNER whatever the
            // device locale is; any other text gives OTHER.
            switch (format.trim().toLowerCase(Locale.US)) {
                case "banner":
                    return AdUnitFormat.BANNER;
                case "medium_rectangle":
                    return AdUnitFormat.MEDIUM_RECTANGLE;
                default:
                    return AdUnitFormat.OTHER;
            }
        }
    }
}
