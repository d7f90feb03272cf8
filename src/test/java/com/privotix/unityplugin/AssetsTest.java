/*
 * Exercises the asset side of the plugin: unzipping a resource pack from the APK's assets into
 * external storage, reading and checking single assets, copying a native library into the app's
 * lib folder, and the CPU check. Each test launches the Unity activity first. Calls that need the
 * main thread go through host.run or host.onMain. Unzips work in the background and answer Unity
 * by message, which the tests read once the work has had time to settle.
 */
package com.privotix.unityplugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.privotix.unityplugin.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AssetsTest
{
	/**
	 * Asset path, relative to src/main/assets, of the armeabi-v7a library; the byte comparisons
	 * read the same file straight from disk.
	 */
	private static final String LIB = "comlibs/armeabi-v7a/libmoba.bytes";
	private final Host host = new Host();
	private Activity unity;
	private File dest;

	@Before
	public void launch()
	{
		unity = host.launch(null);
		// Every unzip in this class writes under this folder in the app's external files
		// directory.
		dest = new File(unity.getExternalFilesDir(null), "pack");
	}

	@Test
	public void packIsUnzippedAndUnityTold() throws Exception
	{
		unzip("respack.zip");
		assertEquals("respack 1.0.3\n", new String(Files.readAllBytes(new File(dest, "config/version.txt").toPath()), "UTF-8"));
		assertTrue(new File(dest, LIB).isFile());
	}

	@Test
	public void missingPackStillAnswersUnity()
	{
		unzip("missing.zip");
		// A missing asset still answers its caller, as unzip checks, but creates no folder.
		assertFalse(dest.exists());
	}

	@Test
	public void assetsAreCheckedAndRead() throws Throwable
	{
		assertTrue(host.onMain(() -> FileUtile.IsFileExist("respack.zip")));
		assertFalse(host.onMain(() -> FileUtile.IsFileExist("missing.zip")));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", LIB)), host.onMain(() -> FileUtile.ReadFile(LIB)));
		assertNull(host.onMain(() -> FileUtile.ReadFile("missing.bytes")));
		// IsApkValidate accepts this APK with its bundled pack.
		assertTrue(host.onMain(() -> CPUChecker.IsApkValidate(unity, unity.getAssets())));
	}

	@Test
	public void libraryIsTakenFromDownloadsBeforeAssets() throws Throwable
	{
		// Architecture 2 makes the copy come from comlibs/armeabi-v7a, as the byte comparison
		// below shows.
		host.run(() -> DynamicSOLoader.SetCPUArchitecture(2));
		assertTrue(host.onMain(() -> DynamicSOLoader.CopySOToApplib("libmoba", unity)));
		File applib = new File(DynamicSOLoader.GetApplibPath("libmoba"));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", LIB)), Files.readAllBytes(applib.toPath()));
		// A file at the same relative path in the app's files folder is preferred over the asset
		// on the next copy.
		File download = new File(unity.getFilesDir(), LIB);
		download.getParentFile().mkdirs();
		Files.write(download.toPath(), "downloaded".getBytes("UTF-8"));
		assertTrue(host.onMain(() -> DynamicSOLoader.CopySOToApplib("libmoba", unity)));
		assertEquals("downloaded", new String(Files.readAllBytes(applib.toPath()), "UTF-8"));
		// Not a library this JVM can load: the copy is deleted all the same.
		host.run(() -> DynamicSOLoader.LoadSO("libmoba", unity));
		assertFalse(applib.exists());
		// There is neither an asset nor a download for this name, so the copy reports false.
		assertFalse(host.onMain(() -> DynamicSOLoader.CopySOToApplib("libother", unity)));
	}

	@Test
	public void overlappingUnzipsEachAnswerTheirCaller()
	{
		host.run(() -> {
			FileUtile.UnzipResToFolder(unity, "respack.zip", dest.getPath(), "ResLoader", "OnUnzipped");
			FileUtile.UnzipResToFolder(unity, "respack.zip", new File(dest, "patch").getPath(), "Patcher", "OnPatched");
		});
		// The two unzips may finish in either order, hence the sort; each must answer only the
		// object and method it was given.
		host.settle(500);
		List<String> got = host.unityMessages();
		Collections.sort(got);
		assertEquals(asList("Patcher.OnPatched()", "ResLoader.OnUnzipped()"), got);
	}

	@Test
	@Config(shadows = X86Device.class)
	public void armOnlyPackIsValidOnX86AtTheFirstCheck() throws Throwable
	{
		// Clears the cached asset manager so that IsApkValidate makes its first check again, now
		// with the x86 shadow in place.
		ReflectionHelpers.setStaticField(CPUChecker.class, "mAssetManager", null);
		X86Device.root = Files.createTempDirectory("system").toFile();
		File libc = new File(X86Device.root, "lib/libc.so");
		libc.getParentFile().mkdirs();
		// Twenty bytes reach past offset 18, where the ELF header keeps its two-byte machine
		// field; byte 19 stays 0.
		byte[] elf = new byte[20];
		elf[18] = 62; // ELF machine x86-64
		Files.write(libc.toPath(), elf);
		assertTrue(host.onMain(() -> CPUChecker.IsX86()));
		// An APK that carries only armeabi-v7a libraries is still valid on x86 at this first
		// check.
		assertTrue(host.onMain(() -> CPUChecker.IsApkValidate(unity, unity.getAssets())));
	}

	/** An x86 device: its system folder. */
	@Implements(Environment.class)
	public static class X86Device extends ShadowEnvironment
	{
		/**
		 * Static because Robolectric calls the shadow's static getRootDirectory; each test that
		 * uses the shadow sets it first.
		 */
		static File root;

		@Implementation
		protected static File getRootDirectory()
		{
			return root;
		}
	}

	/**
	 * Runs one unzip on the main thread and gives its background work 500 ms. It then requires
	 * exactly one answer, ResLoader.OnUnzipped with an empty argument, whether or not the asset
	 * exists.
	 */
	private void unzip(String asset)
	{
		host.run(() -> FileUtile.UnzipResToFolder(unity, asset, dest.getPath(), "ResLoader", "OnUnzipped"));
		host.settle(500);
		assertEquals(asList("ResLoader.OnUnzipped()"), host.unityMessages());
	}
}
