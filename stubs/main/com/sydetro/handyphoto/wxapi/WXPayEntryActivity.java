// Stand-in for the payment page the ad layer opens by name: there is no payment service, so it answers unpaid
// at once and marks nothing bought.
package com.sydetro.handyphoto.wxapi;

import android.app.Activity;
import android.os.Bundle;

public class WXPayEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
