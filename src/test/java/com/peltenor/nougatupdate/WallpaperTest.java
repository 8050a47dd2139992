/*
 * Tests the wallpaper flow against a local HTTP server on port 8321 that serves PNGs from a
 * temporary folder. setUp clears ApplicationCache and Picasso's singleton so that no list or image
 * carries over between tests. It then writes a red "a" and a blue "b c" PNG, both 400 by 300,
 * starts the server and opens MainActivity. Helpers reach the grid and preview screens through
 * real clicks, and until polls while running the main looper. The tests cover the grid, preview
 * and setting the wallpaper, caching with the server down, and a list that deletes stored images.
 */
package com.peltenor.nougatupdate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peltenor.nougatupdate.activities.*;
import com.peltenor.nougatupdate.application.ApplicationCache;
import com.peltenor.nougatupdate.utils.FileUtils;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import in.srain.cube.views.GridViewWithHeaderAndFooter;
import wallpaperserver.WallpaperServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    /**
     * Opaque ARGB colours. The tests tell which wallpaper was shown or set by its top-left pixel.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        ApplicationCache.sCache.clear();
        // Picasso keeps one process-wide instance with its own memory cache. Clearing it stops a
        // bitmap loaded in one test from satisfying a later test.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        for (int i = 0; i < 2; i++) {
            BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = image.createGraphics();
            // With the second argument true, the int is read as ARGB, so the alpha byte is kept.
            g.setColor(new java.awt.Color(i == 0 ? RED : BLUE, true));
            g.fillRect(0, 0, 400, 300);
            // The second name contains a space, so the tests also check that the image URL is
            // percent-encoded.
            ImageIO.write(image, "png", new File(tmp.getRoot(), (i == 0 ? "a" : "b c") + ".png"));
        }
        server = WallpaperServer.start(tmp.getRoot(), 8321);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    @Test
    public void gridPreviewSetWallpaper() {
        WallPaperGridActivity grid = grid();
        // The list loads off the main thread, so the test polls until the adapter is set. After
        // that the list and the thumbnails must be cached in ApplicationCache and in storage.
        until(() -> gridView(grid).getOriginalAdapter() != null);
        GridViewWithHeaderAndFooter view = gridView(grid);
        assertEquals(2, view.getOriginalAdapter().getCount());
        assertEquals(View.GONE, grid.findViewById(R.id.progress_bar).getVisibility());
        // Grid child 1 is the blue item. Its thumbnail is 200 wide, against the 400-pixel source.
        Bitmap thumb = bitmap(view.getChildAt(1), R.id.image_view);
        assertEquals(200, thumb.getWidth());
        assertEquals(BLUE, thumb.getPixel(0, 0));
        assertNotNull(ApplicationCache.get(ApplicationCache.WALLPAPER_KEY));
        assertNotNull(FileUtils.getBitmapThumbFromInternalDirectory("b c"));

        ((ViewGroup) view.getChildAt(2)).getChildAt(0).performClick();
        assertEquals(MoreWallpaperActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());

        // Clicking item 1 passes the encoded URL and the raw name as the "ImageUrl" and
        // "ImageName" extras.
        view.performItemClick(view.getChildAt(1), 1, 1);
        Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals("http://localhost:8321/b%20c.png", intent.getStringExtra("ImageUrl"));
        assertEquals("b c", intent.getStringExtra("ImageName"));
        // Set wallpaper tapped before any image arrived: applied once the download ends
        WallpaperPreviewActivity preview = Robolectric.buildActivity(WallpaperPreviewActivity.class, intent).create().get();
        // The preview is only created, not started, so its image is still empty when the button is
        // pressed.
        assertNull(((ImageView) preview.findViewById(R.id.img_preview)).getDrawable());
        preview.findViewById(R.id.btn_set_wallpaper).performClick();
        assertWallpaperSetAndExit(preview, BLUE);
        // After the download the preview holds the full 400-pixel image, not the 200-pixel
        // thumbnail.
        assertEquals(400, bitmap(preview.getWindow().getDecorView(), R.id.img_preview).getWidth());
    }

    @Test
    public void cachesAndServerDown() throws Exception {
        WallPaperGridActivity grid = grid();
        until(() -> gridView(grid).getOriginalAdapter() != null);
        WallpaperPreviewActivity preview = preview(grid, 0);
        // Waiting for width 400 makes sure the full image of "a" has arrived before the server
        // stops, since the reopened preview must find it in storage.
        until(() -> width(preview) == 400);
        server.stop(0);
        server = null;

        // Reopened with the server down: the list from ApplicationCache, the image from storage.
        WallPaperGridActivity again = grid();
        // No wait is needed here, because the count is already available when setup returns.
        assertEquals(2, gridView(again).getOriginalAdapter().getCount());
        WallpaperPreviewActivity cached = preview(again, 0);
        until(() -> width(cached) == 400);
        cached.findViewById(R.id.btn_set_wallpaper).performClick();
        assertWallpaperSetAndExit(cached, RED);
        // Full image not cached: the cached thumbnail stays.
        WallpaperPreviewActivity thumb = preview(again, 1);
        until(() -> width(thumb) == 200);
        // Nothing stored under the name: the load fails, and a tap opens the screen again to retry.
        Intent missing = new Intent(thumb.getIntent()).putExtra("ImageName", "missing");
        WallpaperPreviewActivity none = Robolectric.buildActivity(WallpaperPreviewActivity.class, missing).setup().get();
        // The button becomes enabled once the load has failed. Tapping it finishes the screen and
        // starts one with an identical intent, compared through toUri.
        until(() -> none.findViewById(R.id.btn_set_wallpaper).isEnabled());
        none.findViewById(R.id.btn_set_wallpaper).performClick();
        assertTrue(none.isFinishing());
        assertEquals(missing.toUri(0), shadowOf(none).getNextStartedActivity().toUri(0));

        // With the list cache cleared and the server down, the fetch gets nothing. Once its
        // AsyncTask finishes, no adapter is set, the spinner stays visible and nothing is cached.
        ApplicationCache.sCache.clear();
        WallPaperGridActivity failed = grid();
        // The task is read by reflection so the test waits for it to end instead of sleeping for a
        // fixed time.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(failed, "mWallpapersListFetchTask");
        until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(gridView(failed).getOriginalAdapter());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.progress_bar).getVisibility());
        assertNull(ApplicationCache.get(ApplicationCache.WALLPAPER_KEY));

        // With the server back, a new grid loads, and the full image of "a" stored earlier is
        // still present afterwards.
        server = WallpaperServer.start(tmp.getRoot(), 8321);
        WallPaperGridActivity next = grid();
        until(() -> gridView(next).getOriginalAdapter() != null);
        assertNotNull(FileUtils.getBitmapFromInternalDirectory("a"));
    }

    @Test
    public void otherListVersionDeletesCachedImages() throws Exception {
        // Stores an "old" image, then replaces the shared server with one that always answers with
        // a fixed JSON list at Version 2 with no wallpapers. Loading that list must remove the
        // stored image.
        server.stop(0);
        FileUtils.copyBitmapToInternalDirectory(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), "old");
        server = HttpServer.create(new InetSocketAddress("localhost", 8321), 0);
        server.createContext("/", ex -> {
            byte[] body = "{\"Count\":0,\"Version\":2,\"Wallpapers\":[]}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        WallPaperGridActivity grid = grid();
        // An empty list still sets an adapter, which is what the wait checks.
        until(() -> gridView(grid).getOriginalAdapter() != null);
        assertNull(FileUtils.getBitmapFromInternalDirectory("old"));
    }

    /**
     * Opens the grid by clicking MainActivity's wallpaper button and building the activity from
     * the intent that click started, the same path a user takes.
     */
    private WallPaperGridActivity grid() {
        main.findViewById(R.id.btn_wallpaper).performClick();
        return Robolectric.buildActivity(WallPaperGridActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static GridViewWithHeaderAndFooter gridView(WallPaperGridActivity grid) {
        return (GridViewWithHeaderAndFooter) grid.findViewById(R.id.grid_view);
    }

    private static WallpaperPreviewActivity preview(WallPaperGridActivity grid, int position) {
        // Idles first so pending work on the main looper, such as laying out the grid's children,
        // has run before an item is clicked by position.
        shadowOf(Looper.getMainLooper()).idle();
        GridViewWithHeaderAndFooter view = gridView(grid);
        view.performItemClick(view.getChildAt(position), position, position);
        return Robolectric.buildActivity(WallpaperPreviewActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
    }

    private static Bitmap bitmap(View root, int id) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable();
        // Returns null while the ImageView has no drawable yet, which width() treats as 0.
        return drawable == null ? null : drawable.getBitmap();
    }

    private static int width(WallpaperPreviewActivity preview) {
        Bitmap bitmap = bitmap(preview.getWindow().getDecorView(), R.id.img_preview);
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    /**
     * Waits until the screen starts MainActivity with kill_self, which MainActivity's base class
     * uses to finish it. It then checks that the system wallpaper in the WallpaperManager shadow
     * is the full 400-pixel image of the expected colour.
     */
    private static void assertWallpaperSetAndExit(WallpaperPreviewActivity preview, int color) {
        until(() -> shadowOf(preview).peekNextStartedActivity() != null);
        Intent exit = shadowOf(preview).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("kill_self", false));
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(400, wallpaper.getWidth());
        assertEquals(color, wallpaper.getPixel(0, 0));
    }

    /**
     * Polls every 10 ms for up to 10 seconds and fails with "timed out" after that. Each round
     * idles the main looper, so results posted from background downloads and tasks are delivered.
     */
    private static void until(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
