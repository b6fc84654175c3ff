/*
 * Tests the gallery grid and the photo viewer over a real Pictures folder filled with empty files,
 * with the photo store reloaded before each scenario. Before each test, the external storage root
 * is moved to the parent of Pictures and the file provider's cached roots are cleared, so provider
 * URIs for files in the folder are built fresh. Helpers fill the folder, open the viewer at a
 * position, confirm a delete dialog and read the title, and the main looper is idled for a second
 * after each step. Covers grid cells, video length and scroll restore, the viewer's title, bars,
 * playback, sharing, and deleting down to an empty store.
 */
package studio.talvelix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import studio.talvelix.camera.PhotoStore;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery grid, the viewer, sharing and deleting. */
@RunWith(RobolectricTestRunner.class)
public class GalleryViewerTest {
    private File dir;

    @Before
    public void folder() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // As on a device, so the provider's external-path covers Pictures; its cache keeps old roots.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The app's folder inside Pictures, named by a string resource.
        dir = new File(pictures, NVApplication.getInstance().getString(R.string.folder_name));
    }

    /** Fills the folder with the named files and reloads the store; returns the index of the video. */
    private int store(String... names) throws Exception {
        dir.mkdirs();
        // Emptying the folder first means the store sees only the names given to this call.
        for (File f : dir.listFiles()) f.delete();
        for (String name : names) new File(dir, name).createNewFile();
        PhotoStore.getInstance().reload();
        int video = 0;
        while (PhotoStore.getInstance().getPath(video).endsWith("jpg")) video++;
        return video;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void confirmDelete(Activity activity, String title) {
        activity.findViewById(R.id.btnDelete).performClick();
        // The delete button opens an AlertDialog; its title names the item type being deleted.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(title, text.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static PhotoViewActivity viewer(int pos) {
        // The pos extra picks the page the viewer opens on.
        Intent intent = new Intent().putExtra("pos", pos);
        PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString();
    }

    @Test
    public void galleryShowsItemsOpensViewerAndKeepsScroll() throws Exception {
        String[] names = new String[30];
        names[0] = "b.mp4";
        for (int i = 1; i < names.length; i++) names[i] = "p" + i + ".jpg";
        // One video and 29 photos.
        int video = store(names);
        // A duration of 3725000 ms is 3725 s, one hour, two minutes and five seconds, shown as
        // 01:02:05.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(NVApplication.getAppContext(),
                Uri.parse(PhotoStore.getInstance().getUri(video))), METADATA_KEY_DURATION, "3725000");
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class).setup();
        idle();
        RecyclerView grid = gallery.get().findViewById(R.id.recView);
        assertEquals(30, grid.getAdapter().getItemCount());
        // Last visible position 29 means all 30 cells are laid out.
        assertEquals(29, ((LinearLayoutManager) grid.getLayoutManager()).findLastVisibleItemPosition());
        grid.scrollToPosition(video);
        idle();
        // Only the cell at the video's adapter position shows the video icon.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            boolean isVideo = grid.getChildAdapterPosition(cell) == video;
            assertEquals(isVideo ? View.VISIBLE : View.GONE, cell.findViewById(R.id.iconVideo).getVisibility());
        }
        TextView length = grid.getLayoutManager().findViewByPosition(video).findViewById(R.id.txtLength);
        assertEquals("01:02:05", length.getText().toString());

        grid.scrollToPosition(0);
        idle();
        gallery.recreate();
        idle();
        grid = gallery.get().findViewById(R.id.recView);
        // After recreation the grid is back at position 0, where it was scrolled before.
        assertEquals(0, ((LinearLayoutManager) grid.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // Tapping the image in cell 4 opens the viewer with pos 4.
        grid.getLayoutManager().findViewByPosition(4).findViewById(R.id.img).performClick();
        Intent opened = shadowOf(gallery.get()).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(4, opened.getIntExtra("pos", -1));

        gallery.get().findViewById(R.id.btnClose).performClick();
        assertTrue(gallery.get().isFinishing());
    }

    @Test
    public void viewerTitleFollowsPagerTapTogglesBarsAndPlayOpensPlayer() throws Exception {
        int video = store("a.jpg", "b.mp4");
        PhotoViewActivity activity = viewer(video);
        // The title is position plus one over the count.
        assertEquals((video + 1) + "/2", title(activity));
        ViewPager pager = activity.findViewById(R.id.viewPager);
        pager.setCurrentItem(video ^ 1);
        idle();
        // With the video at 0 the other page is 1 and the title reads 2/2; with the video at 1 it
        // reads 1/2, both equal to 2 - video.
        assertEquals((2 - video) + "/2", title(activity));

        FrameLayout page = null;
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i) instanceof FrameLayout) page = (FrameLayout) pager.getChildAt(i);
        // The first tap hides both bars and the second shows them again.
        for (int visibility : new int[]{View.GONE, View.VISIBLE}) {
            page.performClick();
            assertEquals(visibility, activity.findViewById(R.id.layBar).getVisibility());
            assertEquals(visibility, activity.findViewById(R.id.bottomBar).getVisibility());
        }

        page.getChildAt(1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("content://studio.talvelix.provider/pictures/TalvelixMacro/b.mp4", play.getData().toString());
    }

    @Test
    public void shareSendsProviderUriAsImageOrVideo() throws Exception {
        int video = store("a.jpg", "b.mp4");
        PhotoViewActivity activity = viewer(video);
        // The first pass shares the video; moving to the other page makes the second share an
        // image.
        for (String type : new String[]{"video/*", "image/*"}) {
            activity.findViewById(R.id.btnShare).performClick();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(type, send.getType());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("studio.talvelix.provider", uri.getAuthority());
            ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(video ^ 1);
            idle();
        }
    }

    @Test
    public void deleteWaitsForPagerThenClosesOnLastItem() throws Exception {
        int video = store("a.jpg", "b.mp4");
        // video ^ 1 is the photo's index, the other of the two items.
        File photo = new File(PhotoStore.getInstance().getPath(video ^ 1));
        PhotoViewActivity activity = viewer(video ^ 1);
        confirmDelete(activity, "Delete photo");
        // The file is still present: deletion waits until the pager has settled.
        assertTrue(photo.exists());
        // Robolectric draws no frames: the two that end the pager's smooth scroll and let it settle.
        View pager = activity.findViewById(R.id.viewPager);
        pager.computeScroll();
        pager.computeScroll();
        idle();
        assertFalse(photo.exists());
        // One item left, and the title now counts it as 1/1.
        assertEquals(1, PhotoStore.getInstance().size());
        assertEquals("1/1", title(activity));
        activity.findViewById(R.id.btnBack).performClick();
        // Back reports the remaining item's position, 0, in the result.
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("newPosition", -1));

        activity = viewer(0);
        confirmDelete(activity, "Delete video");
        assertEquals(0, PhotoStore.getInstance().size());
        assertEquals(0, dir.list().length);
        // Deleting the last item empties store and folder and closes the viewer.
        assertTrue(activity.isFinishing());
    }
}
