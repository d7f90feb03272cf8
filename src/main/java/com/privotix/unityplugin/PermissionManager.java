/*
 * Runs runtime permission requests for Unity and reports each outcome through UnitySendMessage to
 * the PermissionManagerPlugin object, calling RequestSuccess, RequestFailed or ShowRationale.
 * Results are text of the form "permission|code" joined by ";", with 0 for granted and -1 for
 * denied. A request checks each permission and asks the system only for the first one not yet
 * granted. The activity must forward its onRequestPermissionsResult to the static method here for
 * the system's answer to reach Unity. Both settings are static and apply to every later request.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {
	private static final String TAG = "PermissionManager";

	/**
	 * Tags the requests made here so that onRequestPermissionsResult can ignore results from other
	 * requests.
	 */
	private static final int kPERMISSION_REQUEST_CODE = 10001;
	private static final String PERMISSION_GAMEOBJECT_NAME = "PermissionManagerPlugin";
	private static final String PERMISSION_REQUEST_SUCCESS = "RequestSuccess";
	private static final String PERMISSION_REQUEST_FAILED = "RequestFailed";
	private static final String PERMISSION_REQUEST_SHOW_RATIONALE = "ShowRationale";
	/**
	 * When true, a denied permission the system wants explained goes to Unity through
	 * ShowRationale instead of being requested; RequestPermissionsAfterShowRationale can then
	 * request it.
	 */
	private static boolean mShouldShowRationale = false;
	/**
	 * When true, devices below M run the normal checks instead of reporting everything as granted.
	 */
	private static boolean mIsSDKINTBelow23Required = false;

	public static void SetSDKINTBelow23Required(boolean isRequired){
		mIsSDKINTBelow23Required = isRequired;
	}

	public static void SetShowRationale(boolean isShow){
		mShouldShowRationale = isShow;
	}

	/**
	 * Takes a ";"-separated list. Below M and not required, it reports each entry as granted, so
	 * "a;b" gives "a|0;b|0".
	 */
	public static void RequestUserPermissions(Activity activity, String permission){
		if(Utile.isDebug()){
			Utile.LogDebug(
					TAG,
					"RequestUserPermissions" +
							", permission: " + permission
			);
		}

		if(permission == null){
			permission = "";
		}

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			if(Utile.isDebug()){
				Utile.LogDebug(
						TAG,
						"RequestUserPermissions" +
								", SDK_INT: " + Build.VERSION.SDK_INT +
								", isRequired: " + mIsSDKINTBelow23Required
				);
			}

			if(!mIsSDKINTBelow23Required){
				// An empty input still succeeds here, and Unity receives "|0".
				onSuccess(permission.replace(";", "|0;") + "|" + PackageManager.PERMISSION_GRANTED);
				return;
			}
		}

		if(permission.isEmpty()){
			// When no permission is named, Unity gets RequestFailed with "|-1".
			onFailed(permission + "|" + PackageManager.PERMISSION_DENIED);
		} else {
			String[] permissions = permission.split(";");
			requestPermissions(activity, permissions);
		}
	}

	/**
	 * Requests every listed permission at once and skips the granted and rationale checks; the
	 * system's answer arrives through onRequestPermissionsResult.
	 */
	public static void RequestPermissionsAfterShowRationale(Activity activity, String permission){
		if(Utile.isDebug()){
			Utile.LogDebug(
					TAG,
					"RequestPermissionAfterShowRationale" +
							", permission: " + permission
			);
		}

		if(permission == null){
			permission = "";
		}

		if(permission.isEmpty()){
			onFailed(permission + "|" + PackageManager.PERMISSION_DENIED);
		} else {
			String[] permissions = permission.split(";");
			ActivityCompat.requestPermissions(activity, permissions, kPERMISSION_REQUEST_CODE);
		}
	}

	public static boolean IsPermissionGranted(Activity context, String permission){
		// Starts out as granted, so below M, or when a check throws, the permission counts as
		// granted.
		boolean isGranted = true;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int targetSdkVersion = GetTargetSdkVersion(context);
				// Apps targeting below M, including the case where GetTargetSdkVersion returns 0,
				// use PermissionChecker, which also takes app-op state into account.
				if (targetSdkVersion >= Build.VERSION_CODES.M) {
					isGranted = (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
				} else {
					isGranted = (PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
				}
				if (Utile.isDebug()) {
					Utile.LogDebug(
							TAG,
							"IsPermissionGranted" +
									", permission: " + permission +
									", isGranted: " + isGranted +
									", SDK_INT: " + Build.VERSION.SDK_INT +
									", targetSdkVersion: " + targetSdkVersion
					);
				}
			}
		} catch (Throwable throwable){
			if(Utile.isDebug()) {
				Utile.LogError(
						TAG,
						"IsPermissionGranted" +
								", Throwable: " + throwable.toString()
				);
			}
		}
		return isGranted;
	}

	/**
	 * Returns false if the check throws, which makes requestPermissions request the permission
	 * directly.
	 */
	public static boolean ShouldShowRequestPermissionRationale(Activity activity, String permission){
		boolean ret = false;
		try {
			ret = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
		} catch (Throwable throwable) {
			if(Utile.isDebug()){
				Utile.LogError(
						TAG,
						"ShouldShowRequestPermissionRationale, Throwable: " + throwable.toString()
				);
			}
		}
		return ret;
	}

	/**
	 * Returns 0 when the package info cannot be found.
	 */
	public static int GetTargetSdkVersion(Context context) {
		int targetSdkVersion = 0;
		try {
			PackageInfo info;
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			targetSdkVersion = info.applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException exception) {
			if(Utile.isDebug()) {
				Utile.LogError(
						TAG,
						"GetTargetSdkVersion, Throwable: " + exception.toString()
				);
			}
		}
		return targetSdkVersion;
	}

	/**
	 * Acts only on the first permission that is not granted, requests just that one, and then
	 * stops the loop; Unity hears back later through onRequestPermissionsResult or ShowRationale.
	 * For "a;b;c" with a granted and b denied, only b is requested and c is never checked.
	 */
	private static void requestPermissions(Activity activity, String[] permissions) {
		boolean needsToBeRequested = false;
		try {
			for (String permission : permissions) {
				boolean isGranted = IsPermissionGranted(activity, permission);
				if(!isGranted){
					needsToBeRequested = true;
					boolean shouldShowRequestPermissionRationale = ShouldShowRequestPermissionRationale(activity, permission);
					if(shouldShowRequestPermissionRationale) {
						if (Utile.isDebug()) {
							Utile.LogDebug(
									TAG,
									"requestPermissions" +
											", permission: " + permission +
											", isGranted: " + isGranted +
											", should show request permission rationale"
							);
						}

						if (mShouldShowRationale) {
							onShowRequestPermissionRationale(permission + "|" + PackageManager.PERMISSION_DENIED);
						} else {
							RequestPermissionsAfterShowRationale(activity, permission);
						}
					} else {
						if (Utile.isDebug()) {
							Utile.LogDebug(
									TAG,
									"requestPermissions" +
											", permission: " + permission +
											", isGranted: " + isGranted
							);
						}

						RequestPermissionsAfterShowRationale(activity, permission);
					}
					break;
				}
			}
		} catch (Throwable throwable) {
			if(Utile.isDebug()){
				Utile.LogError(
						TAG,
						"requestPermissions" +
								", Throwable: " + throwable.toString()
				);
			}
		}

		// Success is sent only when every entry passed the check, and each entry gets "|0" in
		// input order.
		if(!needsToBeRequested) {
			StringBuilder stringBuilder = new StringBuilder();
			for(int j = 0; j < permissions.length; ++j){
				if(j > 0){
					stringBuilder.append(";");
				}
				stringBuilder.append(permissions[j]);
				stringBuilder.append("|");
				stringBuilder.append(PackageManager.PERMISSION_GRANTED);
			}
			String permissionsString = stringBuilder.toString();
			if (Utile.isDebug()) {
				Utile.LogDebug(
						TAG,
						"requestPermissions" +
								", all granted" +
								", permissionResults: " + permissionsString
				);
			}
			onSuccess(permissionsString);
		}
	}

	/**
	 * The three senders differ only in the Unity method they call and their log level; each
	 * replaces null with an empty string before sending.
	 */
	private static void onSuccess(String permissionResults){
		if(permissionResults == null){
			permissionResults = "";
		}

		if(Utile.isDebug()){
			Utile.LogDebug(
					TAG,
					"onSuccess, permissionResults:" + permissionResults
			);
		}

		UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SUCCESS, permissionResults);
	}

	private static void onFailed(String permissionResults){
		if(permissionResults == null){
			permissionResults = "";
		}

		if(Utile.isDebug()) {
			Utile.LogWarn(
					TAG,
					"onFailed, permissionResults:" + permissionResults
			);
		}

		UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_FAILED, permissionResults);
	}

	private static void onShowRequestPermissionRationale(String permissionResults){
		if(permissionResults == null){
			permissionResults = "";
		}

		if(Utile.isDebug()) {
			Utile.LogWarn(
					TAG,
					"onShowRequestPermissionRationale, permissionResults:" + permissionResults
			);
		}

		UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SHOW_RATIONALE, permissionResults);
	}

	/**
	 * Other request codes are ignored. Null or empty arrays (an interrupted request) report
	 * RequestFailed with an empty string.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == kPERMISSION_REQUEST_CODE) {
			StringBuilder stringBuilder = new StringBuilder();
			if(permissions == null || grantResults == null || grantResults.length == 0){
				if (Utile.isDebug()) {
					Utile.LogError(
							TAG,
							"onRequestPermissionsResult" +
									", requestCode:" + requestCode +
									", permissions or grantResults is null or empty"
					);
				}
				onFailed("");
				return;
			}

			// Pairs each permission with the grant result at the same index, so {"a","b"} with
			// {0,-1} gives "a|0;b|-1".
			for(int j = 0; j < permissions.length; ++j){
				if(j > 0){
					stringBuilder.append(";");
				}
				stringBuilder.append(permissions[j]);
				stringBuilder.append("|");
				stringBuilder.append(grantResults[j]);
			}
			if (Utile.isDebug()) {
				Utile.LogDebug(
						TAG,
						"onRequestPermissionsResult" +
								", requestCode:" + requestCode +
								", permissionResults: " + stringBuilder.toString()
				);
			}

			boolean isAllGranted = true;
			try {
				// On any denial, only the first denied entry is sent through RequestFailed.
				for (int i = 0; i < grantResults.length; ++i) {
					int result = grantResults[i];
					if (result != PackageManager.PERMISSION_GRANTED) {
						isAllGranted = false;
						String permission = permissions[i];
						if (Utile.isDebug()) {
							Utile.LogWarn(
									TAG,
									"onRequestPermissionsResult" +
											", permission: " + permission +
											", result: " + result +
											", was not be granted"
							);
						}
						onFailed(permission + "|" + result);
						break;
					}
				}
			} catch (Throwable throwable) {
				if(Utile.isDebug()) {
					Utile.LogError(
							TAG,
							"onRequestPermissionsResult" +
									", Throwable: " + throwable.toString()
					);
				}
			}

			// With {0,-1}, isAllGranted is false, so only RequestFailed with "b|-1" is sent and
			// the full joined string is only logged.
			if(isAllGranted) {
				String permissionResults = stringBuilder.toString();
				if (Utile.isDebug()) {
					Utile.LogDebug(
							TAG,
							"onRequestPermissionsResult" +
									", all granted" +
									", permissionResults: " + permissionResults
					);
				}
				onSuccess(permissionResults);
			}
		}
	}
}
