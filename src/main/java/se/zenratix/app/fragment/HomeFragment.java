/*
 * Home screen with a burger button and three shortcut buttons. It wires its own burger listener
 * instead of BaseFragment's action-bar helpers. The shortcuts either open a named fragment or the
 * login screen through the MainActivity host.
 */
package se.zenratix.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import se.zenratix.app.R;
import se.zenratix.app.Utils;
import se.zenratix.app.activities.MainActivity;

public class HomeFragment extends BaseFragment {

    private View.OnClickListener mBurgerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).openDrawer();
        }
    };
    /**
     * Maps each button id to a fragment name for openFragment. The login button opens login and
     * returns early, and any other id leaves the name null so nothing opens.
     */
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity activity = (MainActivity) getActivity();
            String fragment = null;

            switch (v.getId()) {
                case R.id.home_activities:
                    fragment = "activities";
                    break;
                case R.id.home_carbon:
                    fragment = "membership";
                    break;
                case R.id.home_login:
                    activity.openLogin();
                    return;
            }

            if (fragment != null) {
                activity.openFragment(fragment);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        Button burger = (Button) rootView.findViewById(R.id.burger);
        burger.setOnClickListener(mBurgerClickListener);
        // Moves the burger down by the status-bar offset, since this layout gets none of
        // BaseFragment's action-bar padding.
        burger.setTranslationY(Utils.getStatusBarOffset(getActivity()));

        rootView.findViewById(R.id.home_activities).setOnClickListener(mButtonClickListener);
        rootView.findViewById(R.id.home_carbon).setOnClickListener(mButtonClickListener);
        rootView.findViewById(R.id.home_login).setOnClickListener(mButtonClickListener);

        return rootView;
    }
}
