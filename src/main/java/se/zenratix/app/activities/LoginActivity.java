/*
 * Takes a username and password, starts a login through UserHandler and reports to the caller
 * through the activity result. The close button gives RESULT_CANCELED, a successful login gives
 * RESULT_OK with ACTION_NONE, and "read more" or "forgot password" give RESULT_OK with ACTION_PAGE
 * and a page name for the caller to open. While a request runs, a cancelable progress dialog is
 * shown. Cancelling that dialog or destroying the activity calls UserHandler.cancelLogin, and an
 * error hides the dialog and shows an alert for network or credential failures.
 */
package se.zenratix.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mikepenz.materialize.util.KeyboardUtil;

import se.zenratix.app.R;
import se.zenratix.app.Utils;
import se.zenratix.app.utils.UserHandler;

public class LoginActivity extends BaseActivity {
	/**
	 * Values for EXTRA_ACTION in the result. With ACTION_PAGE, EXTRA_PAGE holds "membership" or
	 * "forgot_password".
	 */
	public static final String ACTION_NONE = "se.zenratix.app.action_none";
	public static final String ACTION_PAGE = "se.zenratix.app.action_page";

	public static final String EXTRA_ACTION = "se.zenratix.app.extra_action";
	public static final String EXTRA_PAGE   = "se.zenratix.app.extra_page";

	private EditText mUsername;
	private EditText mPassword;

	private ProgressDialog mProgressDialog;

	private DialogInterface.OnCancelListener mOnCancelLoginListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialogInterface) {
			UserHandler.cancelLogin();
		}
	};

	private View.OnClickListener mLoginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String username = mUsername.getText().toString();
			String password = mPassword.getText().toString();

			boolean isValid = true;

			// Both fields are checked before returning, so both errors can show at once.
			if (!isValidUsername(username)) {
				mUsername.setError("Användarnamn kan inte vara tomt");
				isValid = false;
			}

			if (!isValidPassword(password)) {
				mPassword.setError("Lösenord kan inte vara tomt");
				isValid = false;
			}

			if (!isValid) {
				return;
			}

			login(username, password);
		}
	};

	private View.OnClickListener mCloseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			cancelLogin();
		}
	};

	private View.OnClickListener mReadMoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openPage("membership");
		}
	};

	private View.OnClickListener mForgotPasswordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openPage("forgot_password");
		}
	};

	/**
	 * On success the activity finishes with ACTION_NONE. A status other than the two handled codes
	 * only hides the dialog.
	 */
	private UserHandler.OnLoginResponseListener mLoginListener = new UserHandler.OnLoginResponseListener() {
		@Override
		public void onSuccess() {
			closeLogin();
			Toast.makeText(getApplicationContext(), R.string.login_success, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError(int status) {
			mProgressDialog.hide();

			switch (status) {
				case UserHandler.ERROR_NETWORK:
					new AlertDialog.Builder(LoginActivity.this)
						.setMessage(R.string.login_network_error)
						.setNeutralButton(R.string.login_close, mDialogOnClick)
						.show();
					break;
				case UserHandler.ERROR_WRONG_CREDENTIALS:
					new AlertDialog.Builder(LoginActivity.this)
						.setMessage(R.string.login_wrong_credentials)
						.setNeutralButton(R.string.login_close, mDialogOnClick)
						.show();
					break;
			}
		}
	};

	private DialogInterface.OnClickListener mDialogOnClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			dialogInterface.dismiss();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mUsername = (EditText) findViewById(R.id.login_username);
		mPassword = (EditText) findViewById(R.id.login_password);

		mPassword.setTypeface(Typeface.DEFAULT);
		mPassword.setTransformationMethod(new PasswordTransformationMethod());

		findViewById(R.id.login_read_more).setOnClickListener(mReadMoreClickListener);

		View btnClose = findViewById(R.id.login_close);
		btnClose.setOnClickListener(mCloseClickListener);
		// Moves the close button down by the status bar height, so it is not drawn under the
		// status bar.
		btnClose.setTranslationY(Utils.getStatusBarOffset(this));

		findViewById(R.id.login_button).setOnClickListener(mLoginClickListener);
		findViewById(R.id.login_forgot_password).setOnClickListener(mForgotPasswordClickListener);

		String loadingMessage = getResources().getString(R.string.login_loading);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(loadingMessage);
		// Because the dialog is cancelable, Back dismisses it and its cancel listener stops the
		// pending login, while the user stays on this screen.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(mOnCancelLoginListener);

		new KeyboardUtil(this, findViewById(android.R.id.content)).enable();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any pending login when this screen is destroyed, and releases its dialog's window.
		UserHandler.cancelLogin();
		mProgressDialog.dismiss();
	}

	private boolean isValidUsername(String username) {
		return !TextUtils.isEmpty(username);
	}

	private boolean isValidPassword(String password) {
		return !TextUtils.isEmpty(password);
	}

	private void cancelLogin() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private void openPage(String pageName) {
		// The result reuses the starting intent, so any extras the caller put in it come back
		// along with the action and page.
		Intent resultIntent = getIntent();
		resultIntent.putExtra(EXTRA_ACTION, ACTION_PAGE);
		resultIntent.putExtra(EXTRA_PAGE, pageName);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	private void closeLogin() {
		Intent resultIntent = getIntent();
		resultIntent.putExtra(EXTRA_ACTION, ACTION_NONE);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * The dialog is shown first, then mLoginListener is registered before the request starts; the
	 * outcome arrives through onSuccess or onError.
	 */
	private void login(String username, String password) {
		mProgressDialog.show();
		UserHandler.addOnLoginResponseListener(mLoginListener);
		UserHandler.login(username, password);
	}
}
