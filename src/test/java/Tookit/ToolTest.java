/*
 * Robolectric tests of the Tool helpers: Chinese detection, sentence-ending punctuation, copying
 * the asset tree to a folder, and loading and recycling skin drawables. AssetListShadow makes
 * asset listing return a path's own entries, as on a device, so the recursive copy can be checked.
 */
package Tookit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssetListShadow.class)
public class ToolTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		// Tool's asset and resource calls need an application context, so it is set before every
		// test.
		Tool.setContext(RuntimeEnvironment.getApplication());
	}

	@Test
	public void ischineseFindsChineseButNotFullWidthPunctuation() {
		assertTrue(Tool.Ischinese("hello 你好"));
		assertFalse(Tool.Ischinese("hello, world."));
		// Full-width punctuation alone does not count as Chinese.
		assertFalse(Tool.Ischinese("，。？！"));
	}

	@Test
	public void addPunctualEndsASentenceOnce() {
		// Chinese text gets a full-width full stop and other text gets ".". Text already ending in
		// ？ or ! is returned unchanged, null returns null, and a blank string stays as it is.
		assertEquals("你好。", Tool.AddPunctual("你好", true));
		assertEquals("hello.", Tool.AddPunctual("hello", false));
		assertEquals("你好？", Tool.AddPunctual("你好？", true));
		assertEquals("hello!", Tool.AddPunctual("hello!", false));
		assertNull(Tool.AddPunctual(null, true));
		assertEquals("  ", Tool.AddPunctual("  ", false));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void copyAssetToSdcardCopiesNestedFoldersAndSkipsImages() throws Exception {
		File out = folder.getRoot();
		// The existing file with other content shows that the copy overwrites it.
		Files.write(new File(out, "readme.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// An empty asset path copies from the asset root.
		Tool.CopyAssetToSdcard("", out.getPath());
		assertEquals("readme text\n", read(new File(out, "readme.txt")));
		assertEquals("first note\n", read(new File(out, "docs/a.txt")));
		assertEquals("nested note\n", read(new File(out, "docs/notes/b.txt")));
		// The skin image is copied while the images folder is not created.
		assertTrue(new File(out, "skin/2/bg.png").isFile());
		assertFalse(new File(out, "images").exists());
	}

	@Test
	public void getDrawableFromAssetsAndRecycle() {
		// Skin 2's bg image loads at its 12×8 size, and an unknown name gives null instead of
		// throwing.
		Drawable drawable = Tool.getDrawableFromAssets(2, "bg");
		assertEquals(12, drawable.getIntrinsicWidth());
		assertEquals(8, drawable.getIntrinsicHeight());
		assertNull(Tool.getDrawableFromAssets(2, "missing"));
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// Recycling the drawable recycles the bitmap taken from it; a null drawable is accepted
		// without an exception.
		Tool.recycleBitmapResource(drawable);
		assertTrue(bitmap.isRecycled());
		Tool.recycleBitmapResource(null);
	}
}
