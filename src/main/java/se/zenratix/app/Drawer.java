/*
 * Builds the three button lists of a navigation drawer from fixed key arrays and reports taps as
 * string keys. The constructor finds the three list layouts inside the drawer view, then
 * setupDrawer pads the activity's left_drawer scroll view below the status bar, wires the logo and
 * inflates one item layout per key into each list. The logo and every button share one click
 * listener, which sends "home" for the logo or the key stored in a button's tag to the select
 * listener, if one is set. Menus are addressed by the MENU_ constants, and each item layout must
 * hold its button at child 0 and its badge at child 1.
 */
package se.zenratix.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class Drawer {
	/**
	 * Menu ids for hideMenu, showMenu and setBadge; getMenu maps them to the layouts, and any
	 * other value gives null, so those calls then do nothing.
	 */
	public static final int MENU_PRIMARY   = 0;
	public static final int MENU_USER      = 1;
	public static final int MENU_ANONYMOUS = 2;

	/**
	 * Keys in display order. Each key's label is the string resource "drawer_item_" + key, so
	 * "shop" reads drawer_item_shop, and the key is passed unchanged to onSelect. A key's position
	 * in its array is the child index setBadge expects.
	 */
	public static final String[] MENU_ITEMS_PRIMARY = {
		"about", "activities", "partners", "shop",
		"jewelery", "recipe", "membership"
	};
	public static final String[] MENU_ITEMS_USER = {
		"notifications", "tips_tricks",
		"delete_account", "logout"
	};
	public static final String[] MENU_ITEMS_ANONYMOUS = {
		"login"
	};

	private Activity mActivity;
	private View mDrawerView;
	private DrawerLayout mDrawer;

	private LinearLayout mMenuPrimary;
	private LinearLayout mMenuUser;
	private LinearLayout mMenuAnonymous;

	private OnItemSelectedListener mSelectListener;

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mSelectListener == null) return;

			// The logo carries no ItemInfo tag, so it is matched by id first; every other view
			// that uses this listener gets its tag in addMenuItems.
			String key = view.getId() == R.id.drawer_logo ? "home" : ((ItemInfo) view.getTag()).key;
			mSelectListener.onSelect(key);
		}
	};

	public Drawer(Activity activity, View drawerView, DrawerLayout drawerLayout) {
		mActivity = activity;
		mDrawerView = drawerView;
		mDrawer = drawerLayout;

		mMenuPrimary = (LinearLayout) mDrawerView.findViewById(R.id.menu_primary);
		mMenuUser = (LinearLayout) mDrawerView.findViewById(R.id.menu_user);
		mMenuAnonymous = (LinearLayout) mDrawerView.findViewById(R.id.menu_anonymous);

		setupDrawer();
	}

	public void open() {
		if (mDrawer != null) {
			mDrawer.openDrawer(Gravity.LEFT);
		}
	}

	public void close() {
		if (mDrawer != null) {
			mDrawer.closeDrawer(Gravity.LEFT);
		}
	}

	public void hideMenu(int menu) {
		LinearLayout menuView = getMenu(menu);
		if (menuView != null) {
			menuView.setVisibility(View.GONE);
		}
	}

	public void showMenu(int menu) {
		LinearLayout menuView = getMenu(menu);
		if (menuView != null) {
			menuView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * index is the item's position in that menu's key array, so MENU_USER with index 0 is
	 * "notifications". A count of 0 hides the badge, and any other count is shown as text, so 3
	 * shows "3".
	 */
	public void setBadge(int menu, int index, int count) {
		LinearLayout menuView = getMenu(menu);
		if (menuView != null) {
			FrameLayout itemView = (FrameLayout) menuView.getChildAt(index);
			TextView badge = (TextView) itemView.getChildAt(1);
			if (count == 0) {
				badge.setVisibility(View.GONE);
			} else {
				badge.setVisibility(View.VISIBLE);
				badge.setText(String.valueOf(count));
			}
		}
	}

	private LinearLayout getMenu(int menu) {
		LinearLayout menuView = null;
		switch (menu) {
			case MENU_PRIMARY: menuView = mMenuPrimary; break;
			case MENU_USER: menuView = mMenuUser; break;
			case MENU_ANONYMOUS: menuView = mMenuAnonymous; break;
		}
		return menuView;
	}

	private void setupDrawer() {
		ScrollView drawerView = (ScrollView) mActivity.findViewById(R.id.left_drawer);
		// The top padding equals the status bar height, so the drawer content starts below the
		// status bar; getStatusBarOffset gives 0 below KitKat.
		drawerView.setPadding(0, Utils.getStatusBarOffset(mActivity), 0, 0);
		mDrawerView.findViewById(R.id.drawer_logo).setOnClickListener(mClickListener);

		addMenuItems(mMenuPrimary, MENU_ITEMS_PRIMARY, R.layout.drawer_item_primary);
		addMenuItems(mMenuUser, MENU_ITEMS_USER, R.layout.drawer_item_secondary);
		addMenuItems(mMenuAnonymous, MENU_ITEMS_ANONYMOUS, R.layout.drawer_item_secondary);
	}

	private void addMenuItems(LinearLayout menu, String[] items, int layout) {
		ItemInfo itemInfo;
		FrameLayout itemLayout;
		Button button;
		String text;

		LayoutInflater inflater = mActivity.getLayoutInflater();

		for (String item : items) {
			itemInfo = new ItemInfo();
			itemInfo.key = item;
			text = Utils.getStringResourceByStringId(mActivity, "drawer_item_" + item);

			// Inflated without a parent and then appended, so items appear in the same order as
			// the key array.
			itemLayout = (FrameLayout) inflater.inflate(layout, null);
			menu.addView(itemLayout);

			button = (Button) itemLayout.getChildAt(0);
			button.setOnClickListener(mClickListener);
			button.setText(text);
			button.setTag(itemInfo);

			// Hide badge
			itemLayout.getChildAt(1).setVisibility(View.GONE);
		}
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mSelectListener = listener;
	}

	private class ItemInfo {
		public String key;
	}

	public interface OnItemSelectedListener {
		void onSelect(String key);
	}
}
