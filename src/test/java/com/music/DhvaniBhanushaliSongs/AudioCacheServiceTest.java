/*
 * Exercises AudioCacheService under Robolectric against a local HttpServer. It covers downloads
 * and their failure branches, deletes, saving, loading and merging lists, writing into a list that
 * is no longer current, and eviction past the size limit. Android's part of running started
 * services is done by hand: runStartedServices takes each queued start intent, runs that
 * IntentService's worker looper and idles the main looper so local broadcasts reach the receiver
 * from setUp. That receiver keeps every AudioCache broadcast in order and, on each PROGRESS, reads
 * the download notification's progress. Tests judge only by broadcasts, files on disk and the
 * service's getters.
 */
package com.music.DhvaniBhanushaliSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.music.DhvaniBhanushaliSongs.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Served for every path not ending in .html; its eight bytes are what the file and
	 * progressShown must reach.
	 */
	private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

	private Application app;
	private HttpServer server;
	/**
	 * The Accept header of the latest request the server got.
	 */
	private String acceptHeader;
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Starts at -1, so a download that never reports progress fails the equality check.
	 */
	private int progressShown = -1;

	@Before
	public void setUp () throws Exception
	{
		// LocalBroadcastManager and the cache registry are static and outlive a test.
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		setStatic(AudioCacheService.class, "cacheRegistry", null);
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.DOWNLOADING");
		filter.addAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.ERROR");
		filter.addAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.DELETED");
		filter.addAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.SAVED");
		filter.addAction("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.LOADED");
		filter.addAction("com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.PROGRESS");
		// The services add CATEGORY_DEFAULT to their broadcasts, and an intent only matches a
		// filter that lists all its categories.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive (Context context, Intent intent)
			{
				// PROGRESS is not kept in broadcasts, so counts and lookups there ignore it.
				if (!"com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.PROGRESS".equals(intent.getAction())) broadcasts.add(intent);
				else {
					// The service's receiver has just updated the download notification.
					Notification notification = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
					progressShown = notification.extras.getInt(Notification.EXTRA_PROGRESS);
				}
			}
		}, filter);
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			String path = exchange.getRequestURI().getPath();
			// Paths ending in .html get an HTML page typed text/html; charset=utf-8, paths
			// starting with /missing get 404, and the rest get AUDIO as audio/mpeg.
			byte[] body = path.endsWith(".html")? "<html></html>".getBytes() : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html")? "text/html; charset=utf-8" : "audio/mpeg");
			// Passing the body length sends it as Content-Length, so the downloader's total is 8
			// for AUDIO.
			exchange.sendResponseHeaders(path.startsWith("/missing")? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown ()
	{
		server.stop(0);
	}

	private static void setStatic (Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// A null target is how reflection sets a static field.
		field.set(null, value);
	}

	private String url (String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private AudioCacheService startService ()
	{
		// This uses start id 1; later direct onStartCommand calls use 2, 3 and 4, so each start
		// gets its own id.
		return Robolectric.buildService(AudioCacheService.class, new Intent("com.music.DhvaniBhanushaliSongs.AudioCache.action.START")).create().startCommand(0, 1).get();
	}

	/**
	 * Plays Android's part: runs each service that was started, waits for its worker thread and
	 * delivers the local broadcasts, until no more services are started.
	 */
	private void runStartedServices () throws Exception
	{
		// Delivers broadcasts that are already queued before any service is run.
		shadowMainLooper().idle();
		// getNextStartedService takes intents off the queue, so services started while a reply is
		// delivered are run on a later turn.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			runService(intent);
			shadowMainLooper().idle();
		}
	}

	// Starts the service that the intent names and runs its worker thread; its broadcasts wait.
	private static void runService (Intent intent) throws Exception
	{
		// Start intents are expected to name their component class.
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		// mServiceLooper is IntentService's private worker looper; idling it returns once the
		// worker has handled the intent.
		shadowOf((Looper)looper.get(service)).idle();
	}

	// Waits for the AsyncTasks started so far, then delivers their results.
	private static void finishTasks () throws Exception
	{
		FutureTask<Void> marker = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so once the marker finishes, every
		// task queued before it has too; the main idle then runs their onPostExecute.
		marker.get(10, TimeUnit.SECONDS);
		shadowMainLooper().idle();
	}

	private Intent received (String action)
	{
		Intent found = null;
		// The loop keeps overwriting, so the last broadcast of the action is returned, or null if
		// none came.
		for (Intent intent : broadcasts) if (action.equals(intent.getAction())) found = intent;
		return found;
	}

	private Intent downloadIntent (String url)
	{
		return new Intent("com.music.DhvaniBhanushaliSongs.AudioCache.action.DOWNLOAD").putExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI", url);
	}

	@Test
	public void startsAndBinds ()
	{
		AudioCacheService service = startService();
		NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Starting the service creates the audio_cache channel, named from the string resource.
		assertEquals(app.getString(R.string.audio_manager_notification_channel), manager.getNotificationChannel("audio_cache").getName());
		ServiceBinder<?> binder = (ServiceBinder<?>)service.onBind(new Intent(app, AudioCacheService.class));
		// onBind hands back a ServiceBinder holding the very same service object.
		assertSame(service, binder.getService());
	}

	@Test
	public void downloadsIntoTheCacheAndSavesTheList () throws Exception
	{
		AudioCacheService service = startService();
		// Any service work from the switch is run before the download is asked for.
		service.switchCurrentFile("list", false);
		runStartedServices();
		String url = url("song.mp3");
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		// AUTOPLAY_INTENT is the PendingIntent whose play broadcast is checked at the end.
		service.onStartCommand(downloadIntent(url).putExtra("com.music.DhvaniBhanushaliSongs.extra.AUTOPLAY", true)
				.putExtra("com.music.DhvaniBhanushaliSongs.extra.AUTOPLAY_INTENT", play), 0, 2);
		runStartedServices();

		assertEquals("audio/*", acceptHeader);
		String path = service.getFilePath(url);
		// The file is named after the URL's last segment, with no number, since the name was free.
		assertEquals(new File(service.getCacheDirPath(), "song.mp3").getPath(), path);
		assertEquals("song.mp3", service.getFileName(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals(path, received("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.DOWNLOADING").getStringExtra("com.music.DhvaniBhanushaliSongs.extra.TO_PATH"));
		assertEquals(url, received("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.DOWNLOADED").getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI"));
		assertEquals(AUDIO.length, progressShown);
		assertTrue(service.isCached(url));
		assertEquals(Status.DOWNLOADED, service.getItem(url).status);
		// A sent PendingIntent shows up among the app's global broadcasts, where local ones are
		// not listed, so play is the first.
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The last download has ended: the list is saved and the notification is gone.
		assertEquals("list", received("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.SAVED").getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME"));
		assertTrue(AudioCacheMap.read(app.getFileStreamPath("list")).isCached(url));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void downloadBranches () throws Exception
	{
		AudioCacheService service = startService();
		String url = url("song.mp3");
		// downloadFile returns true once the request is accepted, before any service has run.
		assertTrue(service.downloadFile(url));
		runStartedServices();
		broadcasts.clear();
		// Already cached with its file on disk: nothing is fetched.
		assertTrue(service.download(url, false, false, null));
		assertNull(shadowOf(app).getNextStartedService());
		shadowMainLooper().idle();
		assertEquals(url, received("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI"));
		assertEquals(Status.READY, service.getItem(url).status);
		// With nothing left to download, the service has already left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		// The HTML page fails the content type check before any file is written, and the error
		// text names that type.
		service.onStartCommand(downloadIntent(url("page.html")), 0, 2);
		runStartedServices();
		assertTrue(received("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.ERROR").getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILE").contains("text/html"));
		assertEquals(Status.ERROR, service.getItem(url("page.html")).status);
		assertFalse(new File(service.getFilePath(url("page.html"))).exists());

		// A 404 comes back as an error whose text holds the status code.
		service.downloadFile(url("missing.mp3"));
		runStartedServices();
		assertTrue(received("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.ERROR").getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILE").contains("404"));
		assertEquals(Status.ERROR, service.getItem(url("missing.mp3")).status);

		assertFalse(service.downloadFile(""));
	}

	@Test
	public void deletesACachedFile () throws Exception
	{
		AudioCacheService service = startService();
		String url = url("song.mp3");
		service.downloadFile(url);
		runStartedServices();
		String path = service.getFilePath(url);
		// Deletion is waited for with finishTasks rather than runStartedServices, since it runs as
		// an AsyncTask.
		service.onStartCommand(new Intent("com.music.DhvaniBhanushaliSongs.AudioCache.action.DELETE").putExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI", url), 0, 2);
		finishTasks();
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		assertEquals(Status.READY, service.getItem(url).status);
		Intent deleted = received("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.DELETED");
		assertEquals(url, deleted.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI"));
		assertEquals(path, deleted.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.TO_PATH"));
		// A URL with no item cannot be deleted.
		assertFalse(service.deleteCachedFile(url("other.mp3")));
	}

	@Test
	public void savesTheCacheList () throws Exception
	{
		AudioCacheService service = startService();
		service.switchCurrentFile("current", false);
		runStartedServices();
		// These are marked in memory only; the save below is what puts them on disk.
		service.setSaved("http://host/a.mp3", true);
		service.setStatus("http://host/a.mp3", Status.DOWNLOADED);
		// FILENAME sends the save to that name instead of the current list.
		service.onStartCommand(new Intent("com.music.DhvaniBhanushaliSongs.AudioCache.action.SAVE_CACHE").putExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME", "saved"), 0, 2);
		runStartedServices();
		assertEquals("saved", received("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.SAVED").getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME"));
		assertTrue(AudioCacheMap.read(app.getFileStreamPath("saved")).isCached("http://host/a.mp3"));
		// A change made after the saver has written the list, before its SAVED arrives, is written
		// by the next change-only save.
		service.onStartCommand(new Intent("com.music.DhvaniBhanushaliSongs.AudioCache.action.SAVE_CACHE"), 0, 3);
		// Only the saver runs here; its SAVED broadcast waits on the main looper.
		runService(shadowOf(app).getNextStartedService());
		// The sleep puts the next change at least a millisecond after the write.
		Thread.sleep(2);
		service.setStatus("http://host/c.mp3", Status.QUEUED);
		// Only now does SAVED arrive, after the change.
		shadowMainLooper().idle();
		// ONLY_IF_CHANGED saves just when something changed since the last write, and the change
		// to c counts.
		service.onStartCommand(new Intent("com.music.DhvaniBhanushaliSongs.AudioCache.action.SAVE_CACHE").putExtra("com.music.DhvaniBhanushaliSongs.extra.ONLY_IF_CHANGED", true), 0, 4);
		runStartedServices();
		assertTrue(AudioCacheMap.read(app.getFileStreamPath("current")).hasItem("http://host/c.mp3"));
		// A change after that save, in a later millisecond, is saved to the current file in onDestroy.
		Thread.sleep(2);
		service.setStatus("http://host/b.mp3", Status.QUEUED);
		// onDestroy is called directly; runStartedServices then runs the saver it queued.
		service.onDestroy();
		runStartedServices();
		assertTrue(AudioCacheMap.read(app.getFileStreamPath("current")).hasItem("http://host/b.mp3"));
	}

	private void writeList (String name, String url) throws Exception
	{
		// Writes a one-item list whose item is saved at /music/ plus the name; no real file exists
		// there.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		map.setFilePath(url, "/music/" + name);
		map.setSaved(url, true);
		map.write(app.getFileStreamPath(name));
	}

	@Test
	public void opensAndLoadsACacheList () throws Exception
	{
		writeList("saved", "http://host/a.mp3");
		AudioCacheService service = startService();
		service.switchCurrentFile("saved", false);
		// Changed while the list loads: kept after the switch.
		service.setStatus("http://host/b.mp3", Status.QUEUED);
		runStartedServices();
		assertEquals("saved", received("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.LOADED").getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME"));
		assertTrue(service.isCached("http://host/a.mp3"));
		// The path read back is the one written, with no check for a file at that place.
		assertEquals("/music/saved", service.getFilePath("http://host/a.mp3"));
		assertTrue(service.hasItem("http://host/b.mp3"));

		writeList("other", "http://host/c.mp3");
		service.onStartCommand(new Intent("com.music.DhvaniBhanushaliSongs.AudioCache.action.LOAD_CACHE").putExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME", "other"), 0, 2);
		runStartedServices();
		// LOAD_CACHE registers the list under its name without making it current.
		assertTrue(AudioCacheService.getCacheMap("other").isCached("http://host/c.mp3"));

		service.switchCurrentFile("never-saved", false);
		runStartedServices();
		// A list that was never written ends in the service's ERROR broadcast.
		assertNotNull(received("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.ERROR"));
	}

	@Test
	public void mergesAnOldCacheList () throws Exception
	{
		writeList("old", "http://host/a.mp3");
		AudioCacheService service = startService();
		service.switchCurrentFile("current", false);
		runStartedServices();
		// The loader is started directly with MERGE_AND_DELETE, so the service handles its reply.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME", "old")
				.putExtra("com.music.DhvaniBhanushaliSongs.extra.MERGE_AND_DELETE", true));
		runStartedServices();
		// The old file is removed on an AsyncTask, so finishTasks waits for it.
		finishTasks();
		assertTrue(service.isCached("http://host/a.mp3"));
		assertFalse(app.getFileStreamPath("old").exists());
		assertTrue(AudioCacheService.isNotFound(app, "old"));

		// A list that does not exist is marked not found as well.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME", "gone")
				.putExtra("com.music.DhvaniBhanushaliSongs.extra.MERGE_AND_DELETE", true));
		runStartedServices();
		assertTrue(AudioCacheService.isNotFound(app, "gone"));
	}

	@Test
	public void recordsADownloadInAListNoLongerCurrent () throws Exception
	{
		AudioCacheService service = startService();
		service.switchCurrentFile("A", false);
		runStartedServices();
		String url = url("song.mp3");
		service.download(url, false, true, PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
		// The switch comes before the queued downloader runs, so the finished download belongs to
		// a list that is no longer current.
		service.switchCurrentFile("B", false);
		runStartedServices();
		// The download was recorded in A's file, not in B.
		AudioCacheMap listA = AudioCacheMap.read(app.getFileStreamPath("A"));
		assertTrue(listA.isCached(url));
		assertTrue(new File(listA.getFilePath(url)).exists());
		assertFalse(service.hasItem(url));
		assertEquals(url, received("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.DOWNLOADED").getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI"));
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void looksUpAndMarksItems ()
	{
		AudioCacheService service = startService();
		// Two changes, QUEUED then DOWNLOADING, give two broadcasts, and received returns the
		// last.
		service.setStatus("http://host/a.mp3", Status.QUEUED);
		service.setProgressWithStatus("http://host/a.mp3", 40, Status.DOWNLOADING);
		shadowMainLooper().idle();
		Intent changed = received("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.STATUS_CHANGE");
		assertEquals("DOWNLOADING", changed.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.STATUS"));
		assertEquals("http://host/a.mp3", changed.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILE"));
		assertEquals(2, broadcasts.size());
		assertEquals(40, service.getItem("http://host/a.mp3").progress);
		assertTrue(service.hasItem("http://host/a.mp3"));
		assertFalse(service.isCached("http://host/a.mp3"));
		service.setSaved("http://host/a.mp3", true);
		assertTrue(service.isCached("http://host/a.mp3"));
		assertEquals(Status.READY, service.getItem("http://host/unknown.mp3").status);
		assertFalse(service.hasItem("http://host/unknown.mp3"));
	}

	@Test
	public void dropsTheLeastRecentlyUsedItemPastTheSize () throws Exception
	{
		AudioCacheService service = startService();
		File file = new File(app.getFilesDir(), "first.mp3");
		assertTrue(file.createNewFile());
		// cacheMap is reached directly to give items paths without marking them saved.
		service.cacheMap.setFilePath("http://host/first.mp3", file.getPath());
		// A folder with a file in it can't be deleted.
		File folder = new File(app.getFilesDir(), "second");
		assertTrue(new File(folder, "inside").mkdirs());
		service.cacheMap.setFilePath("http://host/second.mp3", folder.getPath());
		// Together with first and second, this fills the map to exactly the maximum, so nothing is
		// evicted yet.
		for (int index = 0; index < AudioCacheService.getMaxCacheSize() - 2; index++) service.setSaved("http://host/" + index, true);
		shadowMainLooper().idle();
		assertNull(received("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.DELETED"));
		// Each new key passes the maximum by one: new1 evicts first, whose file goes, and new2
		// evicts second, whose folder cannot be deleted and so brings ERROR.
		service.setSaved("http://host/new1", true);
		service.setSaved("http://host/new2", true);
		shadowMainLooper().idle();
		assertFalse(file.exists());
		assertFalse(service.hasItem("http://host/first.mp3"));
		Intent deleted = received("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.DELETED");
		assertEquals("http://host/first.mp3", deleted.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.TO_PATH"));
		assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
				received("com.music.DhvaniBhanushaliSongs.AudioCache.broadcast.ERROR").getStringExtra("com.music.DhvaniBhanushaliSongs.extra.ERROR_MESSAGE"));
	}

	@Test
	public void mapRules () throws Exception
	{
		// A size of two keeps the eviction easy to trace.
		AudioCacheMap map = new AudioCacheMap(2, null);
		map.setSaved("a", true);
		map.setSaved("b", true);
		// A lookup makes "a" the most recently used, so "b" goes.
		map.getItem("a");
		map.setSaved("c", true);
		assertTrue(map.hasItem("a"));
		assertFalse(map.hasItem("b"));

		AudioCacheMap other = new AudioCacheMap(4, null);
		other.setStatus("a", Status.ERROR);
		other.setStatus("d", Status.QUEUED);
		map = new AudioCacheMap(4, null);
		map.setSaved("a", true);
		// Other's item for a replaces this one, so the saved flag set here is gone, and d comes
		// along.
		map.mergeFrom(other);
		assertEquals(Status.ERROR, map.getItem("a").status);
		assertFalse(map.isCached("a"));
		assertTrue(map.hasItem("d"));

		map.setFilePath("a", "/music/a.mp3");
		map.setSaved("a", true);
		File file = new File(app.getFilesDir(), "list");
		map.write(file);
		// Path, saved flag and status survive the round trip.
		AudioCacheMap read = AudioCacheMap.read(file);
		assertTrue(read.isCached("a"));
		assertEquals("/music/a.mp3", read.getFilePath("a"));
		assertEquals(Status.QUEUED, read.getItem("d").status);
	}
}
