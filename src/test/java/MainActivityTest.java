/*
 * Drives MainActivity and OpenBookActivity under Robolectric the way the launcher, the user and a
 * viewer app would: launch intents, button and menu clicks, dialog buttons and calling packages.
 * The download side runs against a local BookServer answering with the temporary file "served".
 * Each test writes, deletes or truncates that file to choose what the server returns. setUp resets
 * the shared state before every test: storage mounted, no book at the save path, the download dir
 * present, and the app signed with MAKER. The app does its work in the background and reports
 * through the main looper, so results are awaited with waitFor, which keeps idling that looper and
 * checking until a toast, button state or dialog appears.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import net.ralrenex.material120411164437_4d6a083e.MainActivity;
import net.ralrenex.material120411164437_4d6a083e.OpenBookActivity;
import net.ralrenex.material120411164437_4d6a083e.R;
import net.ralrenex.material120411164437_4d6a083e.util.Const;
import net.ralrenex.material120411164437_4d6a083e.util.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The book's app, job by job, as the launcher and a viewer start it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The book's maker's key, which signs the book's app and the maker's viewer. */
	private static final String MAKER = "6d616b6572";
	/** The test's asset "setting": the book's password. */
	private static final byte[] PASSWORD = "test book password".getBytes();

	/**
	 * The body the server sends back; a test sets the download's size and bytes by writing here,
	 * or deletes the file so there is nothing to download.
	 */
	private File served;
	/**
	 * Replaced in failedDownloadsLeaveNoBook after a deliberate stop; tearDown stops whichever
	 * server is current then.
	 */
	private BookServer server;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		served = File.createTempFile("book", ".zip");
		server = new BookServer(served);
		File work = new File(Path.WORK_DIR);
		// A plain file at the work dir's path, as launchEndsWhenTheStorageCanNotBeUsed leaves one,
		// is removed so the app can make its directory; an existing directory is left alone.
		if (work.isFile()) work.delete();
		new File(Path.DOWNLOAD_DIR).mkdirs();
		// With no book at the save path, each test starts from the download state rather than the
		// open-book state.
		book().delete();
		// The viewer chosen in the open-book tests is the one whose signature matches this one, so
		// the app must carry MAKER too.
		shadowOf(packageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.signatures = new Signature[] {new Signature(MAKER)};
	}

	@After
	public void tearDown() {
		server.stop();
		served.delete();
	}

	@Test
	public void launchShowsDownloadUntilTheBookIsThere() throws Exception {
		MainActivity activity = launch();
		assertTrue(new File(Path.DOWNLOAD_DIR).isDirectory());
		assertEquals(View.VISIBLE, button(activity, R.id.btnDownload).getVisibility());
		assertEquals(View.GONE, button(activity, R.id.btnOpenBook).getVisibility());
		// Enabling happens only after launch's background work reports back; waiting here keeps
		// that work from overlapping the second launch.
		waitFor(() -> button(activity, R.id.btnDownload).isEnabled());

		// Any file at the save path, here a single byte, is enough for a fresh launch to offer
		// opening instead of downloading.
		Files.write(book().toPath(), new byte[] {1});
		MainActivity again = launch();
		assertEquals(View.GONE, button(again, R.id.btnDownload).getVisibility());
		assertEquals(View.VISIBLE, button(again, R.id.btnOpenBook).getVisibility());
	}

	@Test
	public void launchEndsWhenTheStorageCanNotBeUsed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, the activity finishes straight away and says why in a toast.
		assertTrue(launch().isFinishing());
		assertToast(R.string.toast_unmounted_sdcard);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Path.DOWNLOAD_DIR).delete();
		new File(Path.WORK_DIR).delete();
		// An empty plain file now holds the work dir's path, so the app cannot create the
		// directory and finishes instead.
		Files.write(new File(Path.WORK_DIR).toPath(), new byte[0]);
		assertTrue(launch().isFinishing());
		assertToast(R.string.toast_failed_make_work_dir);
	}

	@Test
	public void downloadSavesTheServersBytes() throws Exception {
		byte[] bytes = new byte[3000];
		// A fixed seed gives the same 3000 bytes on every run, so the byte-for-byte check below is
		// repeatable.
		new Random(1).nextBytes(bytes);
		Files.write(served.toPath(), bytes);
		MainActivity activity = launch();
		waitFor(() -> button(activity, R.id.btnDownload).isEnabled());

		button(activity, R.id.btnDownload).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// 3000 bytes are expected as kilobytes: 3000 / 1024 = 2.9297, shown as "2.93".
		assertEquals(String.format(activity.getString(R.string.dialog_message_donwload_confirm_kilo), "2.93"),
				shadowOf(confirm).getMessage().toString());
		click(confirm, AlertDialog.BUTTON_POSITIVE);
		// The download runs in the background; its completion toast is the signal that the file
		// has been written.
		waitForToast(R.string.toast_complete_download);

		assertArrayEquals(bytes, Files.readAllBytes(book().toPath()));
		assertEquals(View.GONE, button(activity, R.id.btnDownload).getVisibility());
		assertEquals(View.VISIBLE, button(activity, R.id.btnOpenBook).getVisibility());
	}

	@Test
	public void confirmNamesTheSizeInBytesOrMegabytes() throws Exception {
		Files.write(served.toPath(), new byte[1000]);
		MainActivity small = launch();
		waitFor(() -> button(small, R.id.btnDownload).isEnabled());
		button(small, R.id.btnDownload).performClick();
		// 1000 bytes are expected in the bytes form, with the plain count 1000 formatted in.
		assertEquals(String.format(small.getString(R.string.dialog_message_donwload_confirm_byte), 1000),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// 3 * 1048576 + 524288 = 3670016 bytes, which is 3.5 MB and is expected as "3.50".
		Files.write(served.toPath(), new byte[3 * 1024 * 1024 + 512 * 1024]);
		MainActivity large = launch();
		waitFor(() -> button(large, R.id.btnDownload).isEnabled());
		// The menu item opens the same confirmation as the button.
		shadowOf(large).clickMenuItem(R.id.menuitem_download);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(large.getString(R.string.dialog_message_donwload_confirm_mega), "3.50"),
				shadowOf(confirm).getMessage().toString());
		// Declining closes the dialog without downloading, so no book appears.
		click(confirm, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(confirm.isShowing());
		assertFalse(book().exists());
	}

	@Test
	public void failedDownloadsLeaveNoBook() throws Exception {
		served.delete();
		MainActivity missing = launch();
		// The launch tries to fetch the size, gets a 404 because served was deleted, and shows the
		// I/O error toast.
		waitForToast(R.string.toast_io_error); // the size can't be had: the user is told
		download(missing);
		waitForToast(R.string.toast_download_error);
		assertFalse(book().exists());

		// no answer: a book that is there already stays
		Files.write(book().toPath(), new byte[] {1});
		server.stop();
		// Cleared so the count below covers only this launch and this download.
		ShadowToast.reset();
		download(launch());
		waitFor(() -> ShadowToast.shownToastCount() == 2); // the size's and the download's
		// Of the two toasts, the later one is the I/O error.
		assertToast(R.string.toast_io_error);
		// A failed download leaves an existing book in place.
		assertTrue(book().exists());

		book().delete();
		// The stopped server is not reused; a new one serves the same file.
		server = new BookServer(served);
		// A 2 MB body gives the download time to be cancelled while it is running.
		Files.write(served.toPath(), new byte[2 * 1024 * 1024]);
		MainActivity cancelled = launch();
		shadowOf(cancelled).clickMenuItem(R.id.menuitem_download);
		// Clicked directly rather than through click(), because click() idles the looper and that
		// would let the whole download finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Only until the download starts: idling on would let the whole download through.
		while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The dialog hands its cancel to its listener through the main looper; called at once here,
		// so that it comes before the download's result, however fast the download is.
		Dialog progress = ShadowDialog.getLatestDialog();
		shadowOf(progress).getOnCancelListener().onCancel(progress);
		waitForToast(R.string.toast_cancelled);
		assertFalse(book().exists());
		// After the cancel, the download button is offered again.
		assertEquals(View.VISIBLE, button(cancelled, R.id.btnDownload).getVisibility());

		// the connection drops partway: no part of the book is kept
		server.dropAfter(1000);
		// Cleared so that only this download's toast can end the wait below.
		ShadowToast.reset();
		download(launch());
		waitForToast(R.string.toast_io_error);
		assertFalse(book().exists());
	}

	@Test
	public void openBookHandsTheBookToTheViewer() throws Exception {
		Files.write(book().toPath(), new byte[] {1});
		MainActivity activity = launch();
		// Registered with a signature different from MAKER, so this viewer must not be chosen.
		installViewer("other.viewer", "6f74686572");
		installViewer("net.ralrenex.viewer", MAKER);

		button(activity, R.id.btnOpenBook).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("net.ralrenex.OPEN_BOOK", started.getAction());
		// getPackage is the package that the started intent was addressed to.
		assertEquals("only the maker's viewer gets the password", "net.ralrenex.viewer", started.getPackage());
		assertBookDetails(activity, started, PASSWORD);
	}

	@Test
	public void openBookWithoutViewerOffersTheMarket() throws Exception {
		Files.write(book().toPath(), new byte[] {1});
		MainActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.menuitem_openbook);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_message_required_viewer),
				shadowOf(dialog).getMessage().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pname:net.ralrenex", market.getDataString());

		button(activity, R.id.btnOpenBook).performClick();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		click(again, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(again.isShowing());
		// The market intent was already taken at getNextStartedActivity above, so null shows that
		// declining started nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void menuOffersOpenBookOnlyOnceTheBookIsThere() throws Exception {
		MainActivity activity = launch();
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menuitem_openbook).isEnabled());

		Files.write(book().toPath(), new byte[] {1});
		// The menu is prepared again only after invalidation and an idle looper, which is when the
		// item picks up that the book now exists.
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menuitem_openbook).isEnabled());
	}

	@Test
	public void viewerGetsTheBookDetailsFromOpenBookActivity() throws Exception {
		Files.write(book().toPath(), new byte[] {1});
		installViewer("net.ralrenex.viewer", MAKER);
		installViewer("other.viewer", "6f74686572");
		for (String caller : new String[] {"net.ralrenex.viewer", "other.viewer"}) {
			ActivityController<OpenBookActivity> controller = Robolectric.buildActivity(OpenBookActivity.class,
					new Intent(Intent.ACTION_VIEW));
			// Set before setup so that the activity already sees its caller in onCreate.
			shadowOf(controller.get()).setCallingPackage(caller);
			OpenBookActivity activity = controller.setup().get();
			// OpenBookActivity shows no screen; it finishes at once with RESULT_OK and the details
			// as its result.
			assertTrue(activity.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			// The caller signed with MAKER receives the password; the other caller gets the rest
			// of the details but no PASSWORD extra.
			assertBookDetails(activity, shadowOf(activity).getResultIntent(), caller.equals("other.viewer") ? null : PASSWORD);
		}

		// started by class name with no action: the screen, as from the launcher
		assertFalse(Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get().isFinishing());
		// This is the Path class of the net.ralrenex.material package, not the imported one, so
		// this is that activity's own save path.
		File template = new File(net.ralrenex.material.util.Path.getSavePath(RuntimeEnvironment.getApplication()));
		// The save path's directory may not exist yet, and Files.write does not create parents.
		template.getParentFile().mkdirs();
		Files.write(template.toPath(), new byte[] {1});
		assertFalse(Robolectric.buildActivity(net.ralrenex.material.MainActivity.class, new Intent()).setup().get().isFinishing());
	}

	/**
	 * A viewer is an activity answering OPEN_BOOK with the DEFAULT category, which Android
	 * requires of activities started by implicit intents; its package is given the signature
	 * passed in.
	 */
	private static void installViewer(String packageName, String signature) {
		ComponentName viewer = new ComponentName(packageName, packageName + ".ViewerActivity");
		IntentFilter filter = new IntentFilter("net.ralrenex.OPEN_BOOK");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(packageManager()).addActivityIfNotPresent(viewer);
		shadowOf(packageManager()).addIntentFilterForActivity(viewer, filter);
		shadowOf(packageManager()).getInternalMutablePackageInfo(packageName).signatures = new Signature[] {new Signature(signature)};
	}

	private static PackageManager packageManager() {
		return RuntimeEnvironment.getApplication().getPackageManager();
	}

	/**
	 * getByteArrayExtra gives null when PASSWORD is absent, so passing null asserts that the
	 * password was withheld.
	 */
	private static void assertBookDetails(Activity activity, Intent intent, byte[] password) {
		assertEquals(book().getPath(), intent.getStringExtra("PATH"));
		assertEquals(activity.getString(R.string.app_name), intent.getStringExtra("APP_NAME"));
		assertEquals("ralrenex", intent.getStringExtra("MARKET_KEYWORD"));
		assertEquals(activity.getPackageName(), intent.getStringExtra("PACKAGE_NAME"));
		assertEquals(Const.PAGE_DIRECTION.toString(), intent.getStringExtra("PAGE_DIRECTION"));
		assertArrayEquals(password, intent.getByteArrayExtra("PASSWORD"));
	}

	/**
	 * Launcher-style intent; setup takes the activity through create, start and resume, so the
	 * screen is built and launch-time work has started.
	 */
	private static MainActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static void download(MainActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.menuitem_download);
		// click() also idles the looper, so the download has started, but not necessarily
		// finished, when this returns.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The main looper is idled so that work posted by the click, such as dismissing the dialog
		// and starting tasks, runs before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File book() {
		// A new File every call; its path is where the app saves the downloaded book.
		return new File(Path.getSavePath(RuntimeEnvironment.getApplication()));
	}

	private static Button button(Activity activity, int id) {
		return (Button) activity.findViewById(id);
	}

	private static void assertToast(int resId) {
		// Checks only the latest toast, so earlier toasts in the same test are not checked.
		assertEquals(RuntimeEnvironment.getApplication().getString(resId),
				ShadowToast.getTextOfLatestToast());
	}

	private static void waitForToast(int resId) throws InterruptedException {
		// The expected text is resolved once, outside the polled lambda.
		String text = RuntimeEnvironment.getApplication().getString(resId);
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Runs the main looper until the app's background work has brought what is awaited. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// A 20-second limit, so a result that never comes fails the test instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs whatever background threads have posted to the main looper before the condition
			// is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			// The latest toast is included in the failure message because it usually shows what
			// the app reported instead.
			if (System.currentTimeMillis() > end) fail("timed out; latest toast: " + ShadowToast.getTextOfLatestToast());
			// Gives the background threads real time to make progress between polls.
			Thread.sleep(20);
		}
	}
}
