/*
 * Shows download progress for the app's expansion files and closes when the download finishes.
 * onCreate builds the view and a client stub, checks whether both listed files are present, and if
 * not asks the marshaller to start ExpansionFileDownloaderService with a pending intent that
 * reopens this screen. The stub connects in onStart and disconnects in onStop; once connected, the
 * service proxy gets the stub's messenger and then drives onDownloadStateChanged and
 * onDownloadProgress. A static, synchronized download state keeps the last reported state so other
 * code can read it.
 */
package com.sydetro.handyphoto.expansionfile;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydetro.handyphoto.DownloadProgressInfo;
import com.sydetro.handyphoto.DownloaderClientMarshaller;
import com.sydetro.handyphoto.DownloaderServiceMarshaller;
import com.sydetro.handyphoto.Helpers;
import com.sydetro.handyphoto.IDownloaderClient;
import com.sydetro.handyphoto.IDownloaderService;
import com.sydetro.handyphoto.IStub;
import com.sydetro.handyphoto.R;
import com.sydetro.handyphoto.SystemOperations;

public class ExpansionFileDownloaderActivity extends Activity implements IDownloaderClient {
    /**
     * Expected expansion files, each with a main-or-patch flag, a version and a size in bytes;
     * both delivery checks walk this table.
     */
    private static final XAPKFile[] xAPKS = {
            new XAPKFile(true, 9, 81929725),
            new XAPKFile(false, 9, 5630)
    };

    /**
     * Last state passed to setDownloadState, shared by all instances; it stays at -1 until a state
     * is reported.
     */
    private static int m_download_state = -1;
    private boolean m_state_paused;
    private IDownloaderService m_remote_service;
    private IStub m_downloader_client_stub;

    private Button m_pause_button, m_run_in_background_button, m_close_button;
    private ProgressBar m_progress_bar;
    private TextView m_status_text, m_progress_fraction, m_progress_percent;
    private TextView m_average_speed, m_time_remaining;
    /**
     * Set only in onCreate's error branch; once true, onDownloadStateChanged ignores every later
     * state so the error view stays.
     */
    private boolean m_download_error = false;

    public static synchronized void setDownloadState(int downloadstate) {
        m_download_state = downloadstate;
    }

    public static synchronized int getDownloadState() {
        return m_download_state;
    }

    /**
     * Pause and close are shown as alternatives: when paused, run-in-background is hidden, close
     * appears, and the pause button offers resume instead.
     */
    private void setButtonPausedState(boolean paused) {
        m_state_paused = paused;
        int stringResourceID = paused ? R.string.resume_download : R.string.pause_download;
        m_pause_button.setText(stringResourceID);
        m_run_in_background_button.setVisibility(paused ? View.GONE : View.VISIBLE);
        m_close_button.setVisibility(paused ? View.VISIBLE : View.GONE);
    }

    private int mState;

    /**
     * The status text changes only when the state differs from mState, which starts at 0, so a
     * first reported state of 0 leaves the text as laid out.
     */
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
            m_status_text.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    /**
     * Returns false at the first table entry whose file, named from its main flag and version, is
     * not found with its recorded size; returns true only when every entry passes.
     */
    boolean expansionFilesDelivered() {
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
            if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false)) return false;
        }
        return true;
    }

    /**
     * Same check with a context from the caller, usable without an instance of this activity.
     */
    public static boolean expansionFilesDelivered(Context context) {
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(context, xf.mIsMain, xf.mFileVersion);
            if (!Helpers.doesFileExist(context, fileName, xf.mFileSize, false)) return false;
        }
        return true;
    }

    private void cancelAllNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    /**
     * Creates the client stub before inflating the layout so onStart can connect it; calling this
     * again replaces both the stub and every view reference.
     */
    private void initializeDownloadUIView() {
        m_downloader_client_stub = DownloaderClientMarshaller.CreateStub(this, ExpansionFileDownloaderService.class);

        setContentView(R.layout.expansion_file_download_view);
        m_status_text = (TextView) findViewById(R.id.statusText);
        m_progress_bar = (ProgressBar) findViewById(R.id.expDownProgressBar);
        m_progress_fraction = (TextView) findViewById(R.id.progressAsFraction);
        m_progress_percent = (TextView) findViewById(R.id.progressAsParcent);
        m_average_speed = (TextView) findViewById(R.id.progressAverageSpeed);
        m_time_remaining = (TextView) findViewById(R.id.progressTimeRemaining);

        m_run_in_background_button = (Button) findViewById(R.id.btnExpRunInBackground);
        m_run_in_background_button.setText(R.string.run_in_background);
        m_run_in_background_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the service to keep going without this screen; finish runs even when no
                // service is connected yet.
                if (m_remote_service != null) m_remote_service.requestContinueDownload();
                finish();
            }
        });

        m_pause_button = (Button) findViewById(R.id.btnExpPause);
        m_pause_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until onServiceConnected has set the proxy. The local paused flag flips
                // at once, and the next reported state may set it again.
                if (m_remote_service == null) return;
                if (m_state_paused) {
                    m_remote_service.requestContinueDownload();
                } else {
                    m_remote_service.requestPauseDownload();
                }
                setButtonPausedState(!m_state_paused);
            }
        });

        m_close_button = (Button) findViewById(R.id.btnClose);
        m_close_button.setText(R.string.close_download);
        m_close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showProcessButtons();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeDownloadUIView();

        if (!expansionFilesDelivered()) {
            try {
                Intent launchIntent = getIntent();
                // The notification intent copies this launch's action and categories; NEW_TASK is
                // needed to start an activity from outside one, and CLEAR_TOP reuses an existing
                // instance instead of stacking another.
                Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                // Build PendingIntent used to open this activity from Notification
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

                // Request to start the download
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, ExpansionFileDownloaderService.class);
                // Any result other than NO_DOWNLOAD_REQUIRED leaves the progress view up for the
                // service callbacks; otherwise, with files still missing, the screen switches to
                // the error view and marks the error.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    SystemOperations.d("DOWNLOAD_REQUIRED");
                    initializeDownloadUIView();
                    SystemOperations.d("DOWNLOAD_REQUIRED");
                    return;
                }
                SystemOperations.d("NO_DOWNLOAD_REQUIRED");
                m_pause_button.setVisibility(View.GONE);
                m_run_in_background_button.setVisibility(View.GONE);
                m_close_button.setVisibility(View.VISIBLE);
                m_status_text.setText("Download error");
                m_download_error = true;
            } catch (PackageManager.NameNotFoundException e) {
                SystemOperations.d("Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        // onCreate always creates the stub, so it exists here; connect and disconnect stay paired
        // across onStart and onStop.
        if (null != m_downloader_client_stub) {
            SystemOperations.d("---------------onStart");
            m_downloader_client_stub.connect(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (null != m_downloader_client_stub) {
            SystemOperations.d("---------------onStop");
            m_downloader_client_stub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service messenger, gives the service the stub's messenger so state and
        // progress come back to this activity, then asks it to continue, which resumes a paused
        // download on each reconnect.
        m_remote_service = DownloaderServiceMarshaller.CreateProxy(m);
        m_remote_service.onClientUpdated(m_downloader_client_stub.getMessenger());
        m_remote_service.requestContinueDownload();
        showProcessButtons();
    }

    private void showErrorButtons() {
        m_run_in_background_button.setVisibility(View.GONE);
        m_pause_button.setVisibility(View.GONE);
        m_close_button.setVisibility(View.VISIBLE);
    }

    private void showProcessButtons() {
        m_run_in_background_button.setVisibility(View.VISIBLE);
        m_pause_button.setVisibility(View.VISIBLE);
        m_close_button.setVisibility(View.GONE);
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        if (m_download_error) return;
        boolean paused = true;
        // State 16 is reported as state 6 while Wi-Fi is not connected, or there is no Wi-Fi
        NetworkInfo wifi = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (newState == 16 && (wifi == null || !wifi.isConnected())) {
            newState = 6;
        }
        setState(newState);

        boolean indeterminate = false;
        // Example: state 2 sets indeterminate, falls into case 4 and clears paused, so the bar
        // spins and pause and run-in-background show; state 6, including a rewritten 16, takes the
        // default and ends paused and indeterminate.
        switch (newState) {
            case 1:
            case 2:
            case 3:
                indeterminate = true;
                // fall through
            case 4:
                paused = false;
                break;
            // Cancels notifications, returns RESULT_OK with extra ExpansionFileDownloadRes set to
            // 5 and finishes; the return skips the progress-bar and button updates below.
            case 5: {
                Intent returnIntent = new Intent();
                cancelAllNotification(this);
                returnIntent.putExtra("ExpansionFileDownloadRes", 5);
                setResult(Activity.RESULT_OK, returnIntent);
                setDownloadState(newState);
                finish();
            }
            return;
            // These states stay paused with a determinate bar.
            case 7:
            case 8:
            case 9:
            case 12:
            case 14:
                break;
            // Failure states hide pause and run-in-background; setButtonPausedState(true) below
            // then keeps close visible.
            case 15:
            case 16:
            case 18:
            case 19:
                SystemOperations.d("--------STATE_FAILED");
                showErrorButtons();
                break;
            default:
                indeterminate = true;
                break;
        }

        // Recorded after the switch so getDownloadState matches the state the view shows.
        setDownloadState(newState);

        m_progress_bar.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        m_average_speed.setText(getString(R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed)));
        m_time_remaining.setText(getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining)));

        progress.mOverallTotal = progress.mOverallTotal;
        // Both byte counts are shifted right by 8 to fit the bar's int range while keeping their
        // ratio; a total of 81929725 gives a max of 320037.
        m_progress_bar.setMax((int) (progress.mOverallTotal >> 8));
        m_progress_bar.setProgress((int) (progress.mOverallProgress >> 8));
        // Multiplying in long arithmetic before dividing gives the floored percentage: 40964862 of
        // 81929725 gives 4096486200 / 81929725 = 49%.
        m_progress_percent.setText(Long.toString(
                progress.mOverallProgress * 100 /
                        progress.mOverallTotal) + "%");
        m_progress_fraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                        progress.mOverallTotal));
    }

    @Override
    protected void onDestroy() {
        SystemOperations.d("---------------onDestroy");
        super.onDestroy();
    }

    /**
     * Immutable record of one expected expansion file: whether it is the main file, its version
     * and its size in bytes.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

}
