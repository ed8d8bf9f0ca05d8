/*
 * Shared action-bar helpers for the app's fragments. They find the bar's views by id inside the
 * layout passed in. They adjust the bar for the status bar, set the title, and show, hide or wire
 * the burger and back buttons. The two click listeners are fields, so every call reuses the same
 * instances.
 */
package se.zenratix.app.fragment;

import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import se.zenratix.app.R;
import se.zenratix.app.Utils;
import se.zenratix.app.activities.MainActivity;

public abstract class BaseFragment extends Fragment {
    /**
     * Assumes the host activity is a MainActivity; attach it through addBurgerClick only in
     * fragments hosted there.
     */
    private View.OnClickListener mBurgerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).openDrawer();
        }
    };

    private View.OnClickListener mActionBarBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Delegates to the host's back handling, so the bar button behaves like the system
            // back key.
            getActivity().onBackPressed();
        }
    };

    /**
     * Only acts when there is a status-bar offset. The bar gets top padding equal to the offset,
     * and its styled height grows by the same amount so the content keeps its size. For example,
     * 56 plus 24 gives 80.
     */
    protected void setActionBarPadding(View layout) {
        int offset = Utils.getStatusBarOffset(getActivity());

        if (offset > 0) {
            FrameLayout actionBar = (FrameLayout) layout.findViewById(R.id.action_bar);

            actionBar.setPadding(0, offset, 0, 0);

            TypedArray styledAttributes = getActivity().obtainStyledAttributes(R.style.ActionBar, new int[]{android.R.attr.layout_height});

            int newHeight = styledAttributes.getLayoutDimension(0, android.R.attr.layout_height) + offset;

            // TypedArray instances are pooled and must be recycled after reading; the value is
            // already copied into newHeight.
            styledAttributes.recycle();

            actionBar.getLayoutParams().height = newHeight;
        }
    }

    protected void setActionBarTitle(View layout, String title) {
        TextView text = (TextView) layout.findViewById(R.id.action_bar_title);

        text.setText(title);
    }

    protected void addBurgerClick(View layout) {
        Button burger = (Button) layout.findViewById(R.id.burger);

        burger.setOnClickListener(mBurgerClickListener);
    }

    protected void hideBurger(View layout) {
        Button burger = (Button) layout.findViewById(R.id.burger);

        burger.setVisibility(View.GONE);
    }

    protected void showBurger(View layout) {
        Button burger = (Button) layout.findViewById(R.id.burger);

        burger.setVisibility(View.VISIBLE);
    }

    protected void addActionBarBackClick(View layout) {
        Button back = (Button) layout.findViewById(R.id.action_bar_back);

        back.setOnClickListener(mActionBarBackClickListener);
    }

    protected void hideActionBarBack(View layout) {
        Button back = (Button) layout.findViewById(R.id.action_bar_back);

        back.setVisibility(View.GONE);
    }

    protected void showActionBarBack(View layout) {
        Button back = (Button) layout.findViewById(R.id.action_bar_back);

        back.setVisibility(View.VISIBLE);
    }
}
