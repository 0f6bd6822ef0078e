/*
 * Extends the parsed ad unit with a required bid-lift price point. Its Builder first lets the
 * parent parse the group and unit ids, then reads the price point from the same server extras. A
 * built info therefore always carries all three values.
 */
package jp.lorlevik.mediation.mopub.internal;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * A lorlevik ad unit with the bid-lift price point from the server extras.
 */
public class LorlevikBidLiftInfo extends LorlevikCustomEventInfo {
    public static final String PRICE_POINT_KEY = "pricePoint";

    @NonNull
    private final String pricePoint;

    private LorlevikBidLiftInfo(@NonNull LorlevikCustomEventInfo info, @NonNull String pricePoint) {
        super(info);
        this.pricePoint = pricePoint;
    }

    @NonNull
    public String getPricePoint() {
        return pricePoint;
    }

    public static class Builder extends LorlevikCustomEventInfo.Builder {
        /**
         * Overridden only to return this Builder type, so setServerExtras(...).build() yields a
         * LorlevikBidLiftInfo.
         */
        @Override
        public Builder setServerExtras(@Nullable Map<String, String> serverExtras) {
            super.setServerExtras(serverExtras);
            return this;
        }

        /**
         * Null when the extras lack the group id, the unit id or the price point.
         */
        @Nullable
        @Override
        public LorlevikBidLiftInfo build() {
            LorlevikCustomEventInfo info = super.build();
            // A non-null info means the parent found serverExtras non-null. A missing or empty
            // price point still makes build return null.
            String pricePoint = info != null ? serverExtras.get(PRICE_POINT_KEY) : null;
            if (TextUtils.isEmpty(pricePoint)) return null;
            return new LorlevikBidLiftInfo(info, pricePoint);
        }
    }
}
