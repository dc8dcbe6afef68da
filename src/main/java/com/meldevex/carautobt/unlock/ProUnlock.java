/*
 * Asks a separate unlock app, through an explicit activity launch, whether the pro features are
 * licensed, and stores the outcome as a boolean preference. Both start methods send the check code
 * and a mode flag. The answer comes back in the caller's onActivityResult under request code 55,
 * and any failure to launch is turned into a RESULT_CANCELED call to that same method.
 */
package com.meldevex.carautobt.unlock;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

import com.meldevex.carautobt.consent.Defaults;

public class ProUnlock {
	public static final String UNLOCK_PACKAGE = "com.meldevex.carautobt.unlock";

	private static final String CHECK_CODE = "CHECK_CODE_PLACEHOLDER";
	
	private static final String CHECK_ACTIVITY = ".CheckLicenseActivity";

	public static final int UNLOCK_REQUEST_CODE = 55;
	
	public static void startUnlockCheck(Activity activity) {
		try {
			Intent check = new Intent(Intent.ACTION_MAIN);
			// The leading dot in CHECK_ACTIVITY makes unflattenFromString prepend the package,
			// giving com.meldevex.carautobt.unlock.CheckLicenseActivity.
			check.setComponent(ComponentName.unflattenFromString(UNLOCK_PACKAGE + "/" + CHECK_ACTIVITY));
			check.putExtra("carautobt.unlock.check.code", CHECK_CODE);
			// Mode is fixed to false and online to true here. startUnlockCheckMode lets the caller
			// pick the mode and sends no online extra.
			check.putExtra("carautobt.unlock.check.mode", false);
			check.putExtra("carautobt.unlock.check.online", true);

			// The answer arrives in the caller's onActivityResult under request code 55; if the
			// unlock app is not installed, the caller gets a refusal instead.
			activity.startActivityForResult(check, UNLOCK_REQUEST_CODE);
		} catch (Exception e) {
			answerRefused(activity);
		}
	}

	public static void startUnlockCheckMode(Activity activity, boolean checkMode) {
		try {
			Intent check = new Intent(Intent.ACTION_MAIN);
			check.setComponent(ComponentName.unflattenFromString(UNLOCK_PACKAGE + "/" + CHECK_ACTIVITY));
			check.putExtra("carautobt.unlock.check.code", CHECK_CODE);
			check.putExtra("carautobt.unlock.check.mode", checkMode);

			activity.startActivityForResult(check, UNLOCK_REQUEST_CODE);
		} catch (Exception e) {
			answerRefused(activity);
		}
	}

	/** Answers the caller's onActivityResult (protected) with RESULT_CANCELED on its UI thread. */
	private static void answerRefused(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The method is looked up on Activity itself because onActivityResult is
					// protected. The data Intent passed is null, so callers must handle a null
					// Intent for this request code. A reflection failure is ignored, and the
					// caller then gets no answer at all.
					Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					result.setAccessible(true);
					result.invoke(activity, UNLOCK_REQUEST_CODE, Activity.RESULT_CANCELED, null);
				} catch (Exception e) {
				}
			}
		});
	}

	public static void setProUnlocked(Context context, boolean unlocked) {
		new AppPreferences(context).edit().putBoolean("pro_unlocked", unlocked).commit();
	}

	public static boolean isProUnlocked(Context context) {
		// When the preference was never written, the result is Defaults.DEFAULT_SHOW_ADS.
		return new AppPreferences(context).getBoolean("pro_unlocked", Defaults.DEFAULT_SHOW_ADS);
	}
	
	public static String getCheckCode() {
		return CHECK_CODE;
	}
	
	public static String getUnlockPackage() {
		return UNLOCK_PACKAGE;
	}
}
