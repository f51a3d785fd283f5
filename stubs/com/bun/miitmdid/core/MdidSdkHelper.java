// Stand-in for the phone's device-id service: for a covered maker it answers 1008614 and later
// hands the device's OAID (made once, then kept) to the listener on the main thread; for any other
// maker it answers 1008611 and never calls the listener.
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MdidSdkHelper {
    private static final int MAKER_NOT_SUPPORTED = 1008611;
    private static final int RESULT_DELAYED = 1008614;

    private static final List<String> MAKERS = Arrays.asList("HUAWEI", "HONOR", "XIAOMI", "REDMI",
            "OPPO", "ONEPLUS", "REALME", "VIVO", "SAMSUNG", "MEIZU", "NUBIA", "ZTE", "LENOVO",
            "MOTOROLA", "ASUS");

    /** The device's OAID: made once and then the same for every call. */
    private static final String OAID = UUID.randomUUID().toString();

    public static int InitSdk(Context context, boolean isLogOn, final IIdentifierListener listener) {
        String maker = Build.MANUFACTURER != null ? Build.MANUFACTURER.toUpperCase(Locale.ROOT) : "";
        if (!MAKERS.contains(maker)) {
            return MAKER_NOT_SUPPORTED;
        }
        final IdSupplier ids = new IdSupplier() {
            @Override
            public boolean isSupported() {
                return true;
            }

            @Override
            public String getOAID() {
                return OAID;
            }
        };
        new Handler(Looper.getMainLooper()).post(() -> listener.OnSupport(true, ids));
        return RESULT_DELAYED;
    }
}
