// Stand-in for the uni-app runtime's SDK entry: it keeps the privacy-consent flag that
// PangleAdModule reads and writes by reflection.
package io.dcloud;

import android.content.Context;

public class SDK {
    private static volatile boolean sAgreePrivacy;

    public static boolean isAgreePrivacy() {
        return sAgreePrivacy;
    }

    public static void setAgreePrivacy(Context context, boolean agree) {
        sAgreePrivacy = agree;
    }
}
