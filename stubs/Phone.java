/*
 * Stand-in for the phone and its user, the start of the app here: Robolectric creates the app's
 * real activities and this class plays the user's taps on them, printing what the screen shows
 * after each step. It is not a test; run it alone (see README):
 *   -Dbook=FILE      the book file that stubs/BookServer serves as the store's download
 *   -Dsdcard=STATE   the SD card's state, mounted unless given (e.g. removed)
 *   -Dviewer=true    the maker's viewer app for net.ralrenex.OPEN_BOOK is installed, signed with the app's key
 *   -Dtaps=A,B,...   btnDownload, btnOpenBook, menuitem_download, menuitem_openbook, positive, negative
 *   -Daction=ACTION  then the viewer starts OpenBookActivity for a result with that action
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

import net.ralrenex.material120411164437_4d6a083e.MainActivity;
import net.ralrenex.material120411164437_4d6a083e.OpenBookActivity;
import net.ralrenex.material120411164437_4d6a083e.R;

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

@RunWith(RobolectricTestRunner.class)
public class Phone {

	private Activity activity;

	@Test
	public void run() throws Exception {
		BookServer server = new BookServer(new File(System.getProperty("book", "book.zip")));
		try {
			ShadowEnvironment.setExternalStorageState(System.getProperty("sdcard", Environment.MEDIA_MOUNTED));
			if (Boolean.getBoolean("viewer")) installViewer();

			activity = Robolectric.buildActivity(MainActivity.class,
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
			show("launch");
			for (String tap : System.getProperty("taps", "").split(",")) {
				if (tap.isEmpty()) continue;
				tap(tap.trim());
				show("tap " + tap.trim());
			}
			String action = System.getProperty("action");
			if (action != null) {
				ActivityController<OpenBookActivity> controller = Robolectric.buildActivity(OpenBookActivity.class, new Intent(action));
				shadowOf(controller.get()).setCallingPackage("net.ralrenex.viewer");
				activity = controller.setup().get();
				show("the viewer starts OpenBookActivity with " + action);
			}
		} finally {
			server.stop();
		}
	}

	private void installViewer() {
		ComponentName viewer = new ComponentName("net.ralrenex.viewer", "net.ralrenex.viewer.ViewerActivity");
		IntentFilter filter = new IntentFilter("net.ralrenex.OPEN_BOOK");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).addActivityIfNotPresent(viewer);
		shadowOf(pm).addIntentFilterForActivity(viewer, filter);
		Signature[] makersKey = {new Signature("6d616b6572")};
		shadowOf(pm).getInternalMutablePackageInfo("net.ralrenex.viewer").signatures = makersKey;
		// Both packages get the one key here; on a phone each package's signatures come from the
		// certificate its APK was signed with.
		shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = makersKey;
	}

	private void tap(String name) {
		if (name.equals("positive") || name.equals("negative")) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog == null || !dialog.isShowing()) {
				System.out.println("no dialog to tap " + name + " on");
				return;
			}
			dialog.getButton(name.equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			return;
		}
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		View view = id == 0 ? null : activity.findViewById(id);
		if (view != null) {
			if (view.isShown() && view.isEnabled()) view.performClick();
			else System.out.println(name + " can't be tapped: it is hidden or disabled");
			return;
		}
		// the menu is prepared afresh each time that it opens
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem item = id == 0 ? null : shadowOf(activity).getOptionsMenu().findItem(id);
		if (item == null) System.out.println("nothing on screen is called " + name);
		else if (!item.isEnabled()) System.out.println(name + " can't be tapped: it is disabled");
		else shadowOf(activity).clickMenuItem(id);
	}

	/** Waits for the app's background work, then prints what the screen shows. */
	private void show(String step) throws InterruptedException {
		ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		do {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle());

		System.out.println("== " + step + " (" + activity.getClass().getSimpleName() + ")");
		for (int id : new int[] {R.id.btnDownload, R.id.btnOpenBook}) {
			Button button = (Button) activity.findViewById(id);
			System.out.println("  button " + activity.getResources().getResourceEntryName(id) + " \"" + button.getText() + "\": "
					+ (button.isShown() ? "shown" : "hidden") + ", " + (button.isEnabled() ? "enabled" : "disabled"));
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			if (dialog instanceof AlertDialog) {
				AlertDialog alert = (AlertDialog) dialog;
				System.out.println("  dialog: " + shadowOf(alert).getMessage() + " [positive \""
						+ alert.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "\", negative \""
						+ alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "\"]");
			} else {
				System.out.println("  dialog: " + dialog.getClass().getSimpleName());
			}
		}
		System.out.println("  newest toast: " + ShadowToast.getTextOfLatestToast());
		Intent started;
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			System.out.println("  started: action " + started.getAction() + ", data " + started.getDataString()
					+ ", extras " + extras(started));
		}
		if (activity.isFinishing()) {
			Intent result = shadowOf(activity).getResultIntent();
			System.out.println("  finished with result " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED")
					+ (result == null ? "" : ", extras " + extras(result)));
		}
	}

	private static String extras(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) return "{}";
		StringBuilder text = new StringBuilder("{");
		for (String key : new TreeSet<>(bundle.keySet())) {
			Object value = bundle.get(key);
			text.append(text.length() > 1 ? ", " : "").append(key).append('=')
					.append(value instanceof byte[] ? ((byte[]) value).length + " bytes" : value);
		}
		return text.append('}').toString();
	}
}
