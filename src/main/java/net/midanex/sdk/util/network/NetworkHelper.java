package net.midanex.sdk.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The active network and the mobile carrier, which a call reports to the engine once ACTIVE.
 */
public final class NetworkHelper {

    private NetworkHelper() {
    }

    public static final class Info {
        /**
         * "WIFI", "MOBILE", ... as android.net.NetworkInfo names it, or "NONE" with no active
         * network.
         */
        public final String typeName;

        Info(String typeName) {
            this.typeName = typeName;
        }

        @Override
        public String toString() {
            return typeName;
        }
    }

    public static Info getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = manager != null ? manager.getActiveNetworkInfo() : null;
        return new Info(active != null ? active.getTypeName() : "NONE");
    }

    /**
     * Empty when no operator name is known.
     */
    public static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager != null ? manager.getNetworkOperatorName() : null;
        return carrierName != null ? carrierName : "";
    }
}
