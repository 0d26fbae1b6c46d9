// Stand-in for the APK-expansion downloader library's DownloaderService: it downloads nothing. It runs the
// licence check through the licensing stand-in, which always refuses, and reports the outcome to its client.
package com.sydetro.handyphoto.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings.Secure;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.sydetro.handyphoto.DownloaderClientMarshaller;
import com.sydetro.handyphoto.DownloaderServiceMarshaller;
import com.sydetro.handyphoto.IDownloaderClient;

public abstract class DownloaderService extends Service {
    private int mState = IDownloaderClient.STATE_FETCHING_URL;
    private Messenger mClient;
    private LicenseChecker mChecker;

    /** Pause, continue, abort and flags have nothing to act on: no download ever runs. */
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClient = msg.replyTo;
                sendState();
            } else if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_DOWNLOAD_STATE) {
                sendState();
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicence();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding also starts the licence check in this stub. The downloader library's service
        // only hands back its messenger on bind.
        checkLicence();
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        if (mChecker != null) mChecker.onDestroy();
        super.onDestroy();
    }

    private void checkLicence() {
        if (mChecker != null) return;
        String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
        mChecker = new LicenseChecker(this,
                new ServerManagedPolicy(this, new AESObfuscator(getSALT(), getPackageName(), deviceId)), getPublicKey());
        mChecker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                // There is no download source here.
                setState(IDownloaderClient.STATE_FAILED);
            }

            @Override
            public void dontAllow(int reason) {
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }

            @Override
            public void applicationError(int errorCode) {
                setState(IDownloaderClient.STATE_FAILED);
            }
        });
    }

    private void setState(int state) {
        mState = state;
        sendState();
        stopSelf();
    }

    private void sendState() {
        if (mClient == null) return;
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            mClient = null;
        }
    }
}
