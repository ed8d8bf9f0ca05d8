/*
 * Shows one post on a screen whose content is drawn under a transparent status bar. The intent
 * must carry a nonzero "post_id"; otherwise the activity finishes at once. Notifications, other
 * posts and pages chosen on the login screen are added on top as back stack entries, and Back pops
 * them one at a time before leaving. Login is started for result with request code 1, and
 * onActivityResult opens a page only for an ACTION_PAGE result with a known page name.
 */
package se.zenratix.app.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import se.zenratix.app.R;
import se.zenratix.app.Utils;
import se.zenratix.app.fragment.ActivityFragment;
import se.zenratix.app.fragment.BaseFragment;
import se.zenratix.app.fragment.DynamicPageFragment;
import se.zenratix.app.fragment.NotificationsFragment;
import se.zenratix.app.fragment.WebviewFragment;

public class ActivityActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();

		// The flags SYSTEM_UI_FLAG_LAYOUT_STABLE and SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN let content
		// extend under the status bar. Views that must stay clear of it are offset by
		// Utils.getStatusBarOffset.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getAttributes().flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}

		final Intent i = getIntent();
		final int activityId = i.getIntExtra("post_id", 0);

		if (activityId == 0) {
			finish();
			return;
		}

		setContentView(R.layout.activity_activity);

		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

		// The fragment is null only on first creation. After recreation the fragment manager has
		// restored it, so it is not added twice.
		if (fragment == null) {
			fragment = ActivityFragment.newInstance(activityId);

			// The first fragment is not put on the back stack, so Back with an empty stack
			// finishes the activity.
			fragmentManager.beginTransaction()
				.setCustomAnimations(
					R.anim.slide_in_left,
					R.anim.slide_out_left,
					R.anim.slide_in_right,
					R.anim.slide_out_right
				)
				.add(R.id.fragment_container, fragment)
				.commit();
		}
	}

	public void openNotifications() {
		Fragment fragment = NotificationsFragment.newInstance(true);
		openFragment(fragment);
	}

	public void openActivity(int activityId) {
		Fragment fragment = ActivityFragment.newInstance(activityId);
		openFragment(fragment);
	}

	public void openLogin() {
		Intent loginIntent = new Intent(this, LoginActivity.class);
		startActivityForResult(loginIntent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode != 1) {
			return;
		}

		if (resultCode != RESULT_OK) {
			return;
		}

		String action = data.getStringExtra(LoginActivity.EXTRA_ACTION);
		if (!action.equals(LoginActivity.ACTION_PAGE)) {
			return;
		}

		BaseFragment fragment = null;

		String pageName = data.getStringExtra(LoginActivity.EXTRA_PAGE);

		// "forgot_password" opens a web page and "membership" opens the dynamic page of that name.
		// Any other name leaves fragment null and opens nothing.
		switch (pageName) {
			case "forgot_password":
				fragment = WebviewFragment.newInstance(
					true,
					Utils.getStringResource(this, R.string.forgot_password_title),
					Utils.getStringResource(this, R.string.url_forgot_password)
				);
				break;
			case "membership":
				fragment = DynamicPageFragment.newInstance(true, "membership");
				break;
		}

		if (fragment == null) {
			return;
		}

		openFragment(fragment);
	}

	/**
	 * add keeps the previous fragment underneath, and addToBackStack lets onBackPressed remove the
	 * new one again.
	 */
	private void openFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction()
			.setCustomAnimations(
				R.anim.slide_in_left,
				R.anim.slide_out_left,
				R.anim.slide_in_right,
				R.anim.slide_out_right
			)
			.add(R.id.fragment_container, fragment)
			.addToBackStack(null)
			.commit();
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			super.onBackPressed();
		}
	}
}
