/*
 * Supplies the downloader base class with the key, salt and alarm receiver class it asks for
 * through three overrides, logging each call; the activity names this class when creating its
 * client stub and starting the download.
 */
package com.sydetro.handyphoto.expansionfile;

import com.sydetro.handyphoto.SystemOperations;
import com.sydetro.handyphoto.impl.DownloaderService;

public class ExpansionFileDownloaderService extends DownloaderService {
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    private static final byte[] SALT = new byte[]{
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };

    public static final String TAG = "MyServiceTag";

    @Override
    public String getPublicKey() {
        SystemOperations.d("------------------getPublicKey");
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        SystemOperations.d("------------------getSALT");
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        SystemOperations.d("------------------getAlarmReceiverClassName");
        // Built from the class itself, so renaming or moving the receiver keeps this name in step.
        return ExpansionFileAlarmReceiver.class.getName();
    }
}
