/*
 * Load copies the asset through copyAsset, opens the copy with a DexClassLoader whose parent is
 * the activity's loader, then takes both loaders' dexElements arrays by reflection and writes
 * their join back into the app's path list. The asset is marked in mLoadedAssets only after that
 * write, all under the set's lock. Call Load before anything looks up a class from the asset.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

/**
 * Loads a dex (an apk or jar holding classes.dex) shipped in the assets into the app's class
 * loader, so its classes can be found like the app's own. The asset is copied to the private
 * "dex" folder; a DexClassLoader opens it there, and its dex elements are appended to the path
 * list of the activity's class loader. The app's own classes keep priority.
 */
public class AddtionDexLoader {
	private static final String TAG = "AddtionDexLoader";

	private static final String DEX_FOLDER_NAME = "dex";
	private static final String DEX_OPT_FOLDER_NAME = "dex_opt";

	/**
	 * Assets already added in this process. Adding one again would list its classes twice and
	 * overwrite a file the class loader has open.
	 */
	private static final Set<String> mLoadedAssets = new HashSet<String>();

	/**
	 * Throws when the asset is missing (the FileNotFoundException of AssetManager.open), when it
	 * can not be copied, or when the class loader takes no dex elements.
	 */
	public static void Load(Activity activity, String assetName) throws Exception {
		synchronized (mLoadedAssets) {
			if (mLoadedAssets.contains(assetName)) {
				if (Utile.isDebug()) Utile.LogDebug(TAG, "Load, already loaded: " + assetName);
				return;
			}

			File dexFile = copyAsset(activity, assetName);
			if (Utile.isDebug()) Utile.LogDebug(TAG, "Load, copied " + assetName + " to " + dexFile.getAbsolutePath() + ", size: " + dexFile.length());

			ClassLoader classLoader = activity.getClassLoader();
			// The check runs after the copy, so with an unsupported loader the file stays in the
			// dex folder and the asset is not marked loaded.
			if (!(classLoader instanceof BaseDexClassLoader)) {
				throw new UnsupportedOperationException("class loader takes no dex: " + classLoader);
			}

			File optimizedDir = activity.getDir(DEX_OPT_FOLDER_NAME, Context.MODE_PRIVATE);
			// Parented to the activity's loader and given no native library path, this loader
			// serves to open the copy into dex elements, which Load then takes from its path list.
			DexClassLoader dexClassLoader = new DexClassLoader(dexFile.getAbsolutePath(), optimizedDir.getAbsolutePath(), null, classLoader);

			// Read through the field declared on BaseDexClassLoader, so any subclass of it works.
			Object appPathList = getField(classLoader, BaseDexClassLoader.class, "pathList");
			Object dexPathList = getField(dexClassLoader, BaseDexClassLoader.class, "pathList");
			// Found on the app path list's runtime class or a superclass, the same Field is then
			// read on the new loader's path list too.
			Field elementsField = findField(appPathList.getClass(), "dexElements");
			Object appElements = elementsField.get(appPathList);
			Object dexElements = elementsField.get(dexPathList);

			int appLength = Array.getLength(appElements);
			int dexLength = Array.getLength(dexElements);
			// The joined array uses the element type of the app's array so the field accepts it.
			// Example: 3 app elements and 1 from the asset give 4 slots, with the asset's element
			// at index 3.
			Object elements = Array.newInstance(appElements.getClass().getComponentType(), appLength + dexLength);
			System.arraycopy(appElements, 0, elements, 0, appLength);
			System.arraycopy(dexElements, 0, elements, appLength, dexLength);
			elementsField.set(appPathList, elements);

			// Any throw before this line leaves the asset unmarked, so a later Load tries it
			// again.
			mLoadedAssets.add(assetName);
			if (Utile.isDebug()) Utile.LogDebug(TAG, "Load, added " + dexLength + " dex element(s) from " + assetName + " to " + classLoader);
		}
	}

	private static File copyAsset(Activity activity, String assetName) throws Exception {
		InputStream inputStream = activity.getAssets().open(assetName);
		FileOutputStream outputStream = null;
		try {
			File dexDir = activity.getDir(DEX_FOLDER_NAME, Context.MODE_PRIVATE);
			// Only the file name of the asset is kept, so an asset "libs/a.jar" is copied to
			// dex/a.jar.
			File dexFile = new File(dexDir, new File(assetName).getName());
			// A read-only copy left by an earlier process is replaced, not written through.
			if (dexFile.exists() && !dexFile.delete()) {
				if (Utile.isDebug()) Utile.LogWarn(TAG, "copyAsset, can't delete " + dexFile.getAbsolutePath());
			}

			outputStream = new FileOutputStream(dexFile);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
			outputStream.flush();
			outputStream.close();
			// Cleared after a normal close, so the finally block closes the output only when the
			// copy stopped part-way.
			outputStream = null;

			// From Android 14 a dex file that is loaded must not be writable.
			dexFile.setReadOnly();
			return dexFile;
		} finally {
			try {
				inputStream.close();
			} catch (Throwable th) {
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Throwable th) {
				}
			}
		}
	}

	private static Object getField(Object object, Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
		// Checks cls first, then each superclass in turn; only when none declares the name does it
		// throw.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
