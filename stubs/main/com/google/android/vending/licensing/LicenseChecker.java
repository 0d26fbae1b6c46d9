// Stand-in for the Play licensing library's LicenseChecker: there is no licence server, every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    /** The reason every check is refused with; tests may set Policy.RETRY to run the retry path. */
    public static int refusal = Policy.NOT_LICENSED;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        final int reason = refusal;
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(reason));
    }

    public void onDestroy() {
    }

    /** Opens the app's store page. */
    public void followLastLicensingUrl(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
