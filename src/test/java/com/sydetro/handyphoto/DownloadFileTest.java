/*
 * Runs expansion-file downloads against a local FileServer that serves a temporary folder, then
 * checks the bytes written, the requests the server saw and the action reported to the
 * native-library shadow. Before each test, StartApp.newProcess runs, both server URLs of
 * DownloadUrlQueue point at that server, the shared queue is emptied and external storage is
 * mounted. Robolectric does not run services by itself, so the helpers do the system's part.
 * downloadService creates the service and hands its binder to bind calls, awaitStart waits for the
 * app's bind and start, run handles the intent on the test thread, and stopped destroys the
 * service and tells bound clients it is gone. Tests that need the service's own thread call
 * onStartCommand instead of run.
 */
package com.sydetro.handyphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.sydetro.handyphoto.downloadfile.DownloadFileActivity;
import com.sydetro.handyphoto.downloadfile.DownloadFileAuthenticator;
import com.sydetro.handyphoto.downloadfile.DownloadFileIntentService;
import com.sydetro.handyphoto.downloadfile.DownloadUrlQueue;
import com.sydetro.handyphoto.enums.PEAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import fileserver.FileServer;

/** Expansion-file downloads from the stand-in file server, in the background and with their screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileTest {
	/**
	 * The folder holds the files the server serves and is deleted after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Its shadow sets the active network, and the app reads that network to decide whether to ask,
	 * wait or start.
	 */
	private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	private FileServer server;

	@Before
	public void serve() throws Exception {
		StartApp.newProcess();
		server = new FileServer(folder.getRoot(), DownloadFileAuthenticator.KUserNameKey, DownloadFileAuthenticator.KPasswordKey);
		// Main and alternative server are the same by default, so a file missing on one is missing
		// on both. One test points KServerURL elsewhere to split them.
		DownloadUrlQueue.KServerURL = DownloadUrlQueue.KAlternativeServerURL = server.url();
		DownloadUrlQueue.getInstance().clear();
		// The download screen counts as not shown unless a test opens it.
		DownloadFileActivity.setActivityVisibleState(false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		server.stop();
	}

	private byte[] serverFile(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding Random with the size makes the content depend only on the size: two 50000-byte
		// files get the same bytes. The returned array is what the downloaded file is compared
		// with.
		new Random(size).nextBytes(data);
		Files.write(new File(folder.getRoot(), name).toPath(), data);
		return data;
	}

	private File downloaded(String name) {
		return new File(APKExpansionFilesManager.getExpansionFolderPath(app), name);
	}

	private void network(int type) {
		// A negative type means no active network; any other type means a connected network of
		// that type.
		shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The system's part: the download service is created and its binder goes to whoever binds it. */
	private IntentServiceController<DownloadFileIntentService> downloadService() {
		Intent intent = new Intent(app, DownloadFileIntentService.class);
		IntentServiceController<DownloadFileIntentService> service = Robolectric.buildIntentService(DownloadFileIntentService.class, intent).create();
		// A later bindService for this component receives this binder, which is how the app's bind
		// call reaches this service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
		return service;
	}

	/** Waits until the manager's thread has bound and started the service (Robolectric counts each as a start). */
	private void awaitStart() throws Exception {
		// A bind plus a start makes two entries. Clearing afterwards lets a later wait count from
		// zero.
		StartApp.waitFor(() -> shadowOf(app).getAllStartedServices().size() == 2);
		shadowOf(app).clearStartedServices();
	}

	/** The system's part once the service has stopped itself: it is destroyed and its bound clients hear it is gone. */
	private void stopped(IntentServiceController<DownloadFileIntentService> service) {
		StartApp.idle();
		service.destroy();
		// The connections are copied before the loop, so the iteration does not depend on the list
		// staying unchanged while callbacks run.
		for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections()))
			connection.onServiceDisconnected(service.getIntent().getComponent());
		StartApp.idle();
	}

	/** The service handles the start the app gave it (on the test's thread, as Robolectric does), then stops itself. */
	private void run(IntentServiceController<DownloadFileIntentService> service) throws Exception {
		awaitStart();
		service.handleIntent();
		stopped(service);
	}

	/** The editor on Wi-Fi asks for the file in the background, and the service runs until it stops. */
	private void downloadOnWifi(String name) throws Exception {
		ViewCommon editor = StartApp.editor(new Intent());
		network(ConnectivityManager.TYPE_WIFI);
		IntentServiceController<DownloadFileIntentService> service = downloadService();
		editor.downloadExpansionFile(name);
		run(service);
	}

	/** What an earlier run left: the first 20000 bytes of data in the file's .tmp. */
	private File partial(String name, byte[] data) throws Exception {
		File tmp = new File(downloaded(name) + ".tmp");
		tmp.getParentFile().mkdirs();
		// The first 20000 bytes are already on disk, so a resumed request must start there, as the
		// Range header bytes=20000- the server records.
		Files.write(tmp.toPath(), Arrays.copyOf(data, 20000));
		return tmp;
	}

	@Test
	public void aBackgroundDownloadFetchesTheFileAndReportsDone() throws Exception {
		byte[] data = serverFile("b.bin", 300000);
		downloadOnWifi("b.bin");
		// Success is reported to the library shadow as the done action, and the downloaded file
		// must match the served bytes exactly.
		assertEquals(PEAction.KDownloadExpansionFileDone.getId(), ShadowHandyPhotoLib.lastAction);
		assertArrayEquals(data, Files.readAllBytes(downloaded("b.bin").toPath()));
		// The service must have created the HP_channel notification channel.
		assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("HP_channel"));
	}

	@Test
	public void onMobileDataItAsksOnceThroughDialogYesNo() throws Exception {
		ViewCommon editor = StartApp.editor(new Intent());
		network(ConnectivityManager.TYPE_MOBILE);
		editor.downloadExpansionFile("a.bin");
		// On mobile data the editor asks first, with request code 511, rather than starting the
		// download.
		ShadowActivity.IntentForResult ask = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(511, ask.requestCode);
		Activity dialog = StartApp.launch(ask.intent);
		dialog.findViewById(R.id.btnYes).performClick();
		// The dialog's result is passed back as the editor would receive it, and only then is the
		// service bound and started.
		shadowOf(editor).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		awaitStart();
		assertEquals("a.bin", DownloadUrlQueue.getInstance().peek().getFileAlias());
		editor.downloadExpansionFile("b.bin");
		// A second file requested while the first is queued does not ask again.
		assertNull(shadowOf(editor).getNextStartedActivityForResult());
		// The head is removed by hand. The test then polls until b.bin is at the front, because it
		// may reach the queue from another thread.
		DownloadUrlQueue.getInstance().poll();
		StartApp.waitFor(() -> DownloadUrlQueue.getInstance().peek() != null);
		assertEquals("b.bin", DownloadUrlQueue.getInstance().peek().getFileAlias());
	}

	@Test
	public void aPartialDownloadContinuesFromTheAlternativeServerWhenTheMainOneLacksTheFile() throws Exception {
		byte[] data = serverFile("t.bin", 50000);
		// This main server serves an empty folder, so every request to it fails.
		FileServer empty = new FileServer(folder.newFolder(), DownloadFileAuthenticator.KUserNameKey, DownloadFileAuthenticator.KPasswordKey);
		DownloadUrlQueue.KServerURL = empty.url();
		File tmp = partial("t.bin", data);
		downloadOnWifi("t.bin");
		empty.stop();
		// Each request is recorded as path and Range value. The main server sees one request with
		// no range; the alternative sees a probe with no range, then the resume from byte 20000.
		assertEquals(Arrays.asList("/t.bin null"), empty.requests);
		assertEquals(Arrays.asList("/t.bin null", "/t.bin bytes=20000-"), server.requests);
		assertArrayEquals(data, Files.readAllBytes(downloaded("t.bin").toPath()));
		// The .tmp file must be gone once the whole file is in place.
		assertFalse(tmp.exists());
		assertEquals(PEAction.KDownloadExpansionFileDone.getId(), ShadowHandyPhotoLib.lastAction);
	}

	@Test
	public void aServerThatIgnoresTheRangeGetsTheFileWrittenOnceFromItsStart() throws Exception {
		byte[] data = serverFile("t.bin", 50000);
		partial("t.bin", data);
		// The server answers the ranged request with the whole file. The result must still equal
		// data, so the 20000 kept bytes must not be written twice.
		server.ignoresRange = true;
		downloadOnWifi("t.bin");
		assertEquals(Arrays.asList("/t.bin null", "/t.bin bytes=20000-"), server.requests);
		assertArrayEquals(data, Files.readAllBytes(downloaded("t.bin").toPath()));
		assertEquals(PEAction.KDownloadExpansionFileDone.getId(), ShadowHandyPhotoLib.lastAction);
	}

	@Test
	public void aFileMissingOnBothServersEndsInFailed() throws Exception {
		downloadOnWifi("missing.bin");
		assertEquals(PEAction.KDownloadExpansionFileFailed.getId(), ShadowHandyPhotoLib.lastAction);
		// With both URLs on one server, the same unranged request fails twice, and no file is left
		// behind.
		assertEquals(Arrays.asList("/missing.bin null", "/missing.bin null"), server.requests);
		assertFalse(downloaded("missing.bin").exists());
	}

	@Test
	public void aTemporaryFileThatCannotBeOpenedEndsInFailed() throws Exception {
		serverFile("t.bin", 50000);
		// A directory at the .tmp path cannot be opened as a file, so the download must fail and
		// produce no file.
		assertTrue(new File(downloaded("t.bin") + ".tmp").mkdirs());
		downloadOnWifi("t.bin");
		assertEquals(PEAction.KDownloadExpansionFileFailed.getId(), ShadowHandyPhotoLib.lastAction);
		assertFalse(downloaded("t.bin").exists());
	}

	@Test
	public void closingTheEditorCancelsTheDownloadThatWaitsForTheNetwork() throws Exception {
		serverFile("t.bin", 1000);
		ViewCommon editor = StartApp.editor(new Intent());
		network(ConnectivityManager.TYPE_WIFI);
		IntentServiceController<DownloadFileIntentService> service = downloadService();
		editor.downloadExpansionFile("t.bin");
		awaitStart();
		// The network drops after the start, so the service, on its own thread, waits and the
		// editor shows the paused toast.
		network(-1);
		service.get().onStartCommand(service.getIntent(), 0, 1); // runs on the service's own thread
		StartApp.waitFor(() -> editor.getString(R.string.ios_download_paused_len15).equals(ShadowToast.getTextOfLatestToast()));
		// Finishing the editor while the service waits cancels the download. When Wi-Fi returns,
		// the service stops itself with no request sent, no file written and an empty queue.
		editor.finish();
		network(ConnectivityManager.TYPE_WIFI);
		StartApp.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertTrue(server.requests.isEmpty());
		assertFalse(downloaded("t.bin").exists());
		assertNull(DownloadUrlQueue.getInstance().peek());
	}

	@Test
	public void downloadScreenPausesResumesAndClosesWhenDone() throws Exception {
		byte[] data = serverFile("t.bin", 200000);
		ViewCommon editor = StartApp.editor(new Intent());
		IntentServiceController<DownloadFileIntentService> service = downloadService();
		editor.downloadExpansionFileWithDialog("t.bin");
		// The dialog variant starts the download screen, which the test launches itself.
		Activity screen = StartApp.launch(StartApp.nextStarted());
		StartApp.idle();
		network(-1);
		service.get().onStartCommand(service.getIntent(), 0, 1); // runs on the service's own thread
		TextView status = screen.findViewById(R.id.statusText);
		StartApp.waitFor(() -> screen.getString(R.string.ios_download_paused_len15).equals(status.getText().toString()));
		// The first posted notification uses HP_channel and the ongoing progress layout.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("HP_channel", notification.getChannelId());
		assertEquals(R.layout.status_bar_ongoing_event_progress_bar, notification.contentView.getLayoutId());

		Button pause = screen.findViewById(R.id.btnExpPause);
		// Pausing relabels the button to resume. With Wi-Fi back, 600 ms pass with no request, so
		// a paused download does not restart on its own.
		pause.performClick();
		assertEquals(screen.getString(R.string.resume_download), pause.getText().toString());
		network(ConnectivityManager.TYPE_WIFI);
		Thread.sleep(600);
		assertTrue(server.requests.isEmpty());
		// The second click resumes. The service completes and stops itself, and the screen shows
		// 100% and closes.
		pause.performClick();
		StartApp.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		stopped(service);
		assertEquals(PEAction.KDownloadExpansionFileDone.getId(), ShadowHandyPhotoLib.lastAction);
		assertEquals("100%", ((TextView) screen.findViewById(R.id.progressAsParcent)).getText().toString());
		assertTrue(screen.isFinishing());
		assertArrayEquals(data, Files.readAllBytes(downloaded("t.bin").toPath()));
	}

	@Test
	public void tapsOnTheDownloadScreenBeforeItsServiceConnectsAreIgnored() throws Exception {
		ViewCommon editor = StartApp.editor(new Intent());
		// No service is created here, so the screen never connects. The pause click must leave the
		// button's label unchanged.
		editor.downloadExpansionFileWithDialog("t.bin");
		Activity screen = StartApp.launch(StartApp.nextStarted());
		Button pause = screen.findViewById(R.id.btnExpPause);
		pause.performClick();
		screen.findViewById(R.id.btnClose).performClick();
		assertEquals(screen.getString(R.string.pause_download), pause.getText().toString());
	}
}
