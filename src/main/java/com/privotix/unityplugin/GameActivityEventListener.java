/*
 * Receives an activity result's request code, result code and data, and a permission request's
 * permissions and grant results.
 */
package com.privotix.unityplugin;

import android.content.Intent;

/**
 * Added through MobaGameUnityActivity.AddGameActivityEventListener; gets the activity's results.
 */
public interface GameActivityEventListener {
	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
