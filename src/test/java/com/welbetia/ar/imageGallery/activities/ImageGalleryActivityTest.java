/*
 * Drives ImageGalleryActivity and FullScreenImageGalleryActivity under Robolectric against
 * FakeMediaStore, a content provider registered under MediaStore's authority that serves the
 * static rows list and deletes from it. Every test first calls openGallery, which resets the
 * shared static state (rows, cursors, foreign), creates one real photo file, adds a second row
 * whose file does not exist, and builds the gallery. The tests then act through views: clicks,
 * long clicks, dialog buttons and pager moves. They check the activities' imagePaths, imageUris,
 * selection and started intents, and which rows are left in the provider. rows, cursors and
 * foreign are static, so the provider and the test share them, and each test relies on openGallery
 * clearing them.
 */
package com.welbetia.ar.imageGallery.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;
import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.R;
import com.welbetia.ar.control.EditorActivity;

import app.peaks.OriginalsStorage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The gallery: the grid lists the stored photos as the viewer does, and removes the selected ones. */
@RunWith(AppTestRunner.class)
public class ImageGalleryActivityTest {

    /** MediaStore's images, as rows of _ID, DISPLAY_NAME, BUCKET_DISPLAY_NAME, DATA (newest first). */
    public static final List<Object[]> rows = new ArrayList<>();
    /** The cursors the queries gave out. */
    public static final List<Cursor> cursors = new ArrayList<>();
    /** The _ID of a photo another app owns, whose delete needs the user's consent (0: none). */
    public static long foreign;

    /**
     * openGallery registers this provider under MediaStore.AUTHORITY, so the activities'
     * MediaStore queries and deletes land here; getType, insert and update do nothing.
     */
    public static class FakeMediaStore extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, selection, arguments and sort, and answers every query with all of rows
         * in list order, so that order is the order the activities see.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The columns are the caller's projection, and addRow throws when a row's length
            // differs from it; values are matched to columns by position only.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            // Every cursor handed out is kept, so a test can later check that the activity closed
            // each one.
            cursors.add(cursor);
            return cursor;
        }

        public int delete(Uri uri, String selection, String[] args) {
            // Only a delete of the exact content uri of the foreign _ID throws; with foreign at 0
            // nothing throws, since the rows' _IDs start at 1.
            if (foreign != 0 && ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, foreign).equals(uri)) {
                PendingIntent consent = PendingIntent.getActivity(getContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
                // The RecoverableSecurityException carries a RemoteAction whose PendingIntent lets
                // the activity ask the user; the second test reads that request back through
                // getLastIntentSenderRequest.
                throw new RecoverableSecurityException(new SecurityException(uri.toString()), "another app's photo",
                        new RemoteAction(Icon.createWithData(new byte[0], 0, 0), "Allow", "Allow", consent));
            }
            // Removes the row whose _ID, appended to EXTERNAL_CONTENT_URI, equals the uri, and
            // reports 1 deleted row, or 0 when none matches; for example, deleting .../media/2
            // leaves only row 1.
            return rows.removeIf(row -> ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, (Long) row[0]).equals(uri)) ? 1 : 0;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The one photo that exists on disk, set by openGallery; its path is row 1's DATA value.
     */
    public File photo;

    /** The grid over one photo saved where the app saves them and one whose file is gone. */
    public ImageGalleryActivity openGallery() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION);
        // as on a device, DCIM lies in external storage (Robolectric keeps the two apart)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps the first test's folders as its roots; each test has new ones
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // createNewFile makes an empty file at the path where the app saves a photo of that name,
        // which is enough for the gallery to count it as present.
        photo = new File(OriginalsStorage.getPublicJpgPath("PKLNS_20240102_120000"));
        photo.createNewFile();
        // These statics outlive each test, so they are reset here before new rows are added.
        rows.clear();
        cursors.clear();
        foreign = 0;
        // Row 1 is the newest and its file exists; row 2 points at a file that is never created.
        rows.add(new Object[]{1L, photo.getName(), "WelbeTia", photo.getPath()});
        rows.add(new Object[]{2L, "PKLNS_20240101_090000.jpg", "WelbeTia", OriginalsStorage.getPublicJpgPath("gone")});
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // on a device Picasso's provider comes in by manifest merge
        Robolectric.setupContentProvider(PicassoProvider.class, "com.welbetia.ar.com.squareup.picasso");
        // setup() runs create, start and resume; the main looper is then drained, so work the
        // activity posted during setup has run before any check.
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    @Test
    public void gridListsStoredPhotosAndRemovesTheSelected() throws Exception {
        ImageGalleryActivity gallery = openGallery();
        // The non-empty check keeps this from passing when no query ran at all, since allMatch is
        // true on an empty stream.
        assertTrue(!cursors.isEmpty() && cursors.stream().allMatch(Cursor::isClosed));
        // the row whose file is gone is left out, as the viewer leaves it out
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        assertEquals(List.of(photo.getPath()), gallery.imagePaths);
        assertEquals(List.of(uri), gallery.imageUris);

        // a tap opens the viewer on the same photo
        RecyclerView grid = gallery.findViewById(R.id.grid_recycler_view);
        // getChildAt(0) is the first laid-out cell, which shows the photo at position 0.
        View thumbnail = grid.getChildAt(0).findViewById(R.id.image);
        thumbnail.performClick();
        // getNextStartedActivity takes the intent off the queue, so each later call sees only
        // newer starts.
        Intent open = shadowOf(gallery).getNextStartedActivity();
        // The viewer is built from that very intent, which proves the intent leads to the tapped
        // photo's path.
        FullScreenImageGalleryActivity viewer = Robolectric.buildActivity(FullScreenImageGalleryActivity.class, open).setup().get();
        assertEquals(photo.getPath(), viewer.imagePaths.get(viewer.position));

        // long press selects, the action mode shares or removes the photo and its originals
        thumbnail.performLongClick();
        assertTrue(gallery.selectionManager.isSelected(0, 0));
        gallery.getWindow().getDecorView().findViewById(R.id.share).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does; its
        // EXTRA_STREAM list holds the content uri, not a file path.
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(List.of(uri), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // The originals are created as empty files, with their folders, so the removal has files
        // to delete.
        List<File> originals = OriginalsStorage.getOriginalFiles("PKLNS_20240102_120000");
        for (File original : originals) {
            original.getParentFile().mkdirs();
            original.createNewFile();
        }
        // AsyncTask work then runs inline on the calling thread, so the removal is done within the
        // click and the idle that follow.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        gallery.getWindow().getDecorView().findViewById(R.id.remove).performClick();
        // The removal goes ahead only once the confirm dialog's okay button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.okay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only row 2 is left: row 1 was deleted through the provider, and row 2 was never shown in
        // the gallery.
        assertTrue(rows.size() == 1 && (Long) rows.get(0)[0] == 2L);
        for (File original : originals) {
            assertFalse(original.exists());
        }
        assertTrue(gallery.imagePaths.isEmpty() && gallery.imageUris.isEmpty());
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    /** Removing a photo another app owns asks the user, and deletes it and its originals once allowed. */
    @Test
    public void aForeignPhotoIsDeletedOnceTheUserAllows() throws Exception {
        ImageGalleryActivity gallery = openGallery();
        // foreign is set after the gallery has loaded, so the listing is unchanged and only the
        // delete of _ID 1 throws.
        foreign = 1;
        List<File> originals = OriginalsStorage.getOriginalFiles("PKLNS_20240102_120000");
        for (File original : originals) {
            original.getParentFile().mkdirs();
            original.createNewFile();
        }
        RecyclerView grid = gallery.findViewById(R.id.grid_recycler_view);
        grid.getChildAt(0).findViewById(R.id.image).performLongClick();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        gallery.getWindow().getDecorView().findViewById(R.id.remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both rows remain, because the delete threw and the removal now waits for the user.
        assertEquals(2, rows.size());
        // the user allows it
        foreign = 0;
        // The result carries the request code the activity used for its intent sender request, so
        // it matches what the activity waits for, and with foreign cleared the retried delete
        // succeeds.
        gallery.onActivityResult(shadowOf(gallery).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        assertTrue(rows.size() == 1 && (Long) rows.get(0)[0] == 2L);
        for (File original : originals) {
            assertFalse(original.exists());
        }
    }

    /** With no photo saved, the viewer opens on an empty pager. */
    @Test
    public void viewerOpensWithNoPhoto() throws Exception {
        openGallery();
        // rows is emptied after the gallery loaded, so only the viewer's own query sees no photos.
        rows.clear();
        FullScreenImageGalleryActivity viewer = Robolectric.buildActivity(FullScreenImageGalleryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The viewer must not finish itself just because its list is empty.
        assertTrue(viewer.imagePaths.isEmpty() && !viewer.isFinishing());
        assertEquals(0, viewer.pager.getAdapter().getCount());
    }

    @Test
    public void checkboxesFollowTheSelection() throws Exception {
        ImageGalleryActivity gallery = openGallery();
        RecyclerView grid = gallery.findViewById(R.id.grid_recycler_view);
        CheckBox box = grid.getChildAt(0).findViewById(R.id.gallery_checkbox);
        // Outside selection mode the checkbox is GONE.
        assertEquals(View.GONE, box.getVisibility());
        View thumbnail = grid.getChildAt(0).findViewById(R.id.image);
        thumbnail.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The checkbox is looked up again after idling, so a rebound or replaced cell is read
        // rather than an old reference.
        box = grid.getChildAt(0).findViewById(R.id.gallery_checkbox);
        assertTrue(box.getVisibility() == View.VISIBLE && box.isChecked());
        // in selection mode a tap unticks instead of opening the viewer
        thumbnail.performClick();
        assertFalse(box.isChecked() || gallery.selectionManager.isSelected(0, 0));
        // A tap in selection mode starts no activity, so nothing is queued.
        assertEquals(null, shadowOf(gallery).getNextStartedActivity());
    }

    /** The full-screen viewer, on a screen wide enough for the viewer's three actions to show in its bar. */
    @Test
    @Config(qualifiers = "w820dp-h480dp")
    public void viewerPagesTogglesBarsSharesEditsAndDeletes() throws Exception {
        openGallery();
        File older = new File(OriginalsStorage.getPublicJpgPath("PKLNS_20240101_090000"));
        older.createNewFile();
        // Row 2 now points at a real file too, so the viewer has two photos, with the older one at
        // index 1.
        rows.set(1, new Object[]{2L, older.getName(), "WelbeTia", older.getPath()});
        // only the newer photo keeps its originals, so only it can be edited
        List<File> originals = OriginalsStorage.getOriginalFiles("PKLNS_20240102_120000");
        for (File original : originals) {
            original.getParentFile().mkdirs();
            original.createNewFile();
        }
        // uiHidden is static and carries over between tests, so it is reset before the viewer is
        // built.
        FullScreenImageGalleryActivity.uiHidden = false;
        FullScreenImageGalleryActivity viewer = Robolectric.buildActivity(FullScreenImageGalleryActivity.class,
                new Intent().putExtra("KEY_POSITION", 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = viewer.getWindow().getDecorView();
        // The subtitle matches the time in the file name: PKLNS_20240102_120000 shows as 12:00.
        assertEquals("12:00", viewer.getSupportActionBar().getSubtitle());

        decor.findViewById(R.id.action_edit).performClick();
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the photo's name without the .jpg extension.
        assertEquals("PKLNS_20240102_120000", edit.getStringExtra("imageName"));

        // a tap on the photo hides the bars, the next shows them
        viewer.pager.getChildAt(0).findViewById(R.id.image).performClick();
        assertTrue(FullScreenImageGalleryActivity.uiHidden);
        // Hiding the bars sets SYSTEM_UI_FLAG_FULLSCREEN on the decor view.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        viewer.pager.getChildAt(0).findViewById(R.id.image).performClick();
        assertFalse(FullScreenImageGalleryActivity.uiHidden);

        // Paging to 1 moves position and the subtitle to the older photo, PKLNS_20240101_090000,
        // giving 09:00.
        viewer.pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, viewer.position);
        assertEquals("09:00", viewer.getSupportActionBar().getSubtitle());
        // The edit action is either absent or hidden for the older photo, which has no originals.
        assertFalse(decor.findViewById(R.id.action_edit) != null && decor.findViewById(R.id.action_edit).isShown());
        decor.findViewById(R.id.action_share).performClick();
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri second = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2);
        // Unlike the gallery's list, the viewer's EXTRA_STREAM is a single uri, here the content
        // uri with _ID 2.
        assertEquals(second, share.getParcelableExtra(Intent.EXTRA_STREAM));

        decor.findViewById(R.id.action_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // Deleting the shown photo removes row 2; the viewer then drops its path, falls back to
        // position 0, and its pager shrinks to one page.
        assertTrue(rows.size() == 1 && (Long) rows.get(0)[0] == 1L);
        assertEquals(List.of(photo.getPath()), viewer.imagePaths);
        assertEquals(0, viewer.position);
        assertEquals(1, viewer.pager.getAdapter().getCount());
    }
}
