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

    public static class Builder {
        @Nullable
        private Map<String, String> serverExtras;

        public Builder setServerExtras(@Nullable Map<String, String> serverExtras) {
            this.serverExtras = serverExtras;
            return this;
        }

        /**
         * Null when the extras lack the group id, the unit id or the price point.
         */
        @Nullable
        public LorlevikBidLiftInfo build() {
            LorlevikCustomEventInfo info = new LorlevikCustomEventInfo.Builder().setServerExtras(serverExtras).build();
            String pricePoint = serverExtras != null ? serverExtras.get(PRICE_POINT_KEY) : null;
            if (info == null || TextUtils.isEmpty(pricePoint)) return null;
            return new LorlevikBidLiftInfo(info, pricePoint);
        }
    }
}
