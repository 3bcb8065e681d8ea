/*
 * Shows the app's photos as a grid and lets the user open one full screen, share a selection, or
 * delete a selection together with its original files. onCreate only checks and requests media
 * permissions, and onResume builds the photo list, inflates the layout and calls setupGrid. The
 * adapter calls back into this activity for taps, long presses and thumbnails. A long press starts
 * an action mode over the shared MultiSelector, whose remove action deletes the selected rows on a
 * background task. A delete that needs the user's consent is parked in pendingDeleteUri and
 * pendingDeletePath until onActivityResult retries it.
 */
package com.welbetia.ar.imageGallery.activities;

import android.Manifest;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.android.multiselector.ModalMultiSelectorCallback;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welbetia.ar.R;
import com.welbetia.ar.control.WelbeTia;

import app.gallery.adapter.GalleryAdapter;
import app.gallery.decoration.GridSpacingItemDecoration;
import app.gallery.dialog.BackKeyBlockListener;
import app.gallery.dialog.BackKeyDismissListener;
import app.gallery.dialog.GalleryRemoveTask;
import app.gallery.dialog.StoragePermissionClickListener;
import app.peaks.DialogDismissClickListener;
import app.peaks.OriginalsStorage;
import app.util.AppUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

public class ImageGalleryActivity extends AppCompatActivity implements
        GalleryAdapter.SelectionListener,
        GalleryAdapter.ThumbnailLoader {

    /**
     * Request code for the runtime permission requests made in onCreate, and the only code
     * onRequestPermissionsResult reacts to.
     */
    private static final int STORAGE_PERMISSION_CODE = 0;
    /**
     * Request code for the consent prompt started when a MediaStore delete throws
     * RecoverableSecurityException; onActivityResult only retries for this code.
     */
    private static final int PERMISSION_CODE = 666;

    public Context context;
    public static final String TAG = ImageGalleryActivity.class.getName();
    public RecyclerView recyclerView;
    public GridSpacingItemDecoration gridSpacingDecoration;

    /**
     * One file path per grid position, replaced on every onResume. On Q and later it holds the
     * MediaStore rows whose files exist; below Q it is whatever AppUtils.listGalleryUris returns.
     */
    public ArrayList<String> imagePaths;
    /**
     * On Q and later, content URIs paired with imagePaths by index, so the same index names the
     * same photo in both lists; never assigned below Q.
     */
    public List<Uri> imageUris;
    /**
     * Holds a single pending photo, written by the removal worker and read in onActivityResult;
     * each refused delete replaces the previous one.
     */
    public Uri pendingDeleteUri;
    public String pendingDeletePath;
    /**
     * Shared by the adapter, the long-press handler and the action-mode callback; the positions it
     * holds are grid positions that index imagePaths and imageUris.
     */
    public MultiSelector selectionManager = new MultiSelector();


    @Override
    public void onItemClicked(int position) {
        // The full path list and the tapped position are both passed, so the list order must match
        // the grid order for the viewer to open the tapped photo.
        Intent intent = new Intent(this, FullScreenImageGalleryActivity.class);
        Bundle args = new Bundle();
        args.putStringArrayList("KEY_IMAGES", imagePaths);
        args.putInt("KEY_POSITION", position);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Builds a new layout manager, spacing decoration and adapter on each call. recyclerView and
     * imagePaths must already be set, and any previous decoration must be removed first, because
     * RecyclerView applies the offsets of every added decoration.
     */
    public final void setupGrid() {
        // Four columns in landscape and three in portrait; the same count is passed to the
        // decoration so the spacing matches the columns.
        int numCols = AppUtils.isLandscape(this) ? 4 : 3;

        GridLayoutManager layoutManager = new GridLayoutManager(this, numCols);

        recyclerView.setLayoutManager(layoutManager);

        // get the screens density for the recycler view item decoration
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        // Converts 2dp to pixels, rounded to nearest: density 2.75 gives 2 * 2.75 + 0.5 = 6.0, so
        // 6px; density 1.5 gives 3.5, so 3px.
        int spacing = (int) (2 * density + 0.5f);

        gridSpacingDecoration = new GridSpacingItemDecoration(spacing, numCols);
        recyclerView.addItemDecoration(gridSpacingDecoration);

        GalleryAdapter adapter;
        // On Q and later the adapter also receives the content URIs, which the URI overload of
        // loadThumbnail can load; below Q only the paths are passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            adapter = new GalleryAdapter(imagePaths, imageUris, selectionManager);
        } else {
            adapter = new GalleryAdapter(imagePaths, selectionManager);
        }

        // The activity serves as both the click and long-click listener and the thumbnail loader;
        // both are assigned before setAdapter hands the adapter to the RecyclerView.
        adapter.itemListener = ImageGalleryActivity.this;
        adapter.thumbnailLoader = ImageGalleryActivity.this;

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Removing the old decoration before setupGrid makes the new one, built with the new
        // column count, replace it instead of adding its spacing on top.
        super.onConfigurationChanged(newConfig);

        // remove the existing item decoration from recycler view.
        recyclerView.removeItemDecoration(gridSpacingDecoration);

        setupGrid();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only permissions are handled here; the list and the layout are built in onResume, which
        // also runs after onCreate.
        super.onCreate(savedInstanceState);
        context = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Tiramisu on, both READ_MEDIA_IMAGES and ACCESS_MEDIA_LOCATION must be granted
            // before nothing needs to be requested.
            boolean permissionsGranted =
                    (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES)
                            == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_MEDIA_LOCATION)
                            == PackageManager.PERMISSION_GRANTED);

            if (!permissionsGranted) {
                ArrayList<String> permissionsToRequest = new ArrayList<>();

                boolean hasReadImagesPermission =
                        ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES)
                                == PackageManager.PERMISSION_GRANTED;
                boolean hasMediaLocationPermission =
                        ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_MEDIA_LOCATION)
                                == PackageManager.PERMISSION_GRANTED;

                // Reaching this with the location permission granted means only READ_MEDIA_IMAGES
                // is missing, so it is requested at once with no explanation dialog.
                if (hasMediaLocationPermission) {
                    // If media location is granted, only request READ_MEDIA_IMAGES
                    permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES);
                    ActivityCompat.requestPermissions(this,
                            permissionsToRequest.toArray(new String[0]),
                            STORAGE_PERMISSION_CODE);
                } else {
                    // Otherwise collect the missing permissions and explain them in a dialog
                    if (!hasReadImagesPermission) {
                        // In this branch ACCESS_MEDIA_LOCATION is always missing and gets added,
                        // so the list holds one or two permissions and the dialog is shown.
                        permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES);
                    }
                    if (!hasMediaLocationPermission) {
                        permissionsToRequest.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
                    }

                    if (!permissionsToRequest.isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        // The dialog cannot be cancelled by touching outside; the positive
                        // button's listener receives the list of missing permissions to request.
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.storage_permission_request));
                        builder.setMessage(getString(R.string.storage_permission_rationale));
                        builder.setPositiveButton(getString(R.string.okay), new StoragePermissionClickListener(this, permissionsToRequest));
                        AlertDialog dialog = builder.create();

                        dialog.setOnKeyListener(new BackKeyDismissListener(this, dialog));
                        dialog.setOnKeyListener(new BackKeyBlockListener(this));
                        dialog.show();
                    }
                }
            }
        } else {
            // Below Tiramisu, when READ_EXTERNAL_STORAGE is missing the request asks for
            // WRITE_EXTERNAL_STORAGE, and onRequestPermissionsResult checks the answer under that
            // name.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request storage permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        STORAGE_PERMISSION_CODE);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The action bar's up arrow behaves exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only permissions[0] and grantResults[0] decide the outcome. The activity finishes when
        // the first permission is not the expected one, when no result came back, or when that
        // first one was denied. For example, [READ_MEDIA_IMAGES, ACCESS_MEDIA_LOCATION] answered
        // [granted, denied] keeps the activity open.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (requestCode == STORAGE_PERMISSION_CODE) {
                if (permissions.length > 0 && permissions[0].equals(Manifest.permission.READ_MEDIA_IMAGES)) {
                    if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        } else {
            if (requestCode == STORAGE_PERMISSION_CODE) {
                if (permissions.length > 0 && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public void onResume() {
        // The list is rebuilt and the layout re-inflated on every resume, so photos added or
        // removed while the activity was away show up on return.
        super.onResume();

        // These indexes follow the order of the projection below; DATA, the fourth column, is
        // looked up by name instead.
        final int COLUMN_ID = 0;
        final int COLUMN_DISPLAY_NAME = 1;
        final int COLUMN_BUCKET_DISPLAY_NAME = 2;

        // Below Q this is the final list; on Q and later it is replaced by the MediaStore query.
        imagePaths = AppUtils.listGalleryUris(WelbeTia.appContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATA
            };


            // Filter list to only WelbeTia images
            String selectionClause = MediaStore.Images.Media.BUCKET_DISPLAY_NAME +
                    " LIKE ? AND " +
                    MediaStore.Images.Media.DISPLAY_NAME +
                    " LIKE ? ";

            // This finds any album matching the word WelbeTia, not just the one WelbeTia album
            String[] selectionArgs = {"%WelbeTia%", "PKLNS_%"};


            // Display images in descending order (new to old)
            String sortOrder =  MediaStore.Images.Media.DATE_ADDED + " desc";

            // With the projection setup specify the content type.
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            Cursor cursor = getContentResolver().query(contentUri, projection, selectionClause, selectionArgs, sortOrder);
            ArrayList<String> listOfAllImages = new ArrayList<>();
            ArrayList<Uri> listOfAllUris = new ArrayList<>();
            // Rows arrive newest first, because of the DATE_ADDED desc sort order. A null cursor
            // (no MediaStore) lists nothing.
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(COLUMN_ID);
                String name = cursor.getString(COLUMN_DISPLAY_NAME);
                String album = cursor.getString(COLUMN_BUCKET_DISPLAY_NAME);
                // This column is looked up by name, and getColumnIndexOrThrow throws if the row
                // set has no DATA column.
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                Uri uri = ContentUris.withAppendedId(contentUri, id);
                // The DATA path is turned into a file URI and its path is read back, so f names
                // the file the MediaStore row points at.
                File f = new File(Uri.parse("file://" + path).getPath());

                // Rows whose file is gone are skipped, as the full-screen viewer does, so a grid
                // position names the same photo there.
                if (f.exists()) {
                    listOfAllImages.add(f.getPath());
                    listOfAllUris.add(uri);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // Both lists are replaced together so that their indexes stay paired.
            this.imagePaths = listOfAllImages;
            this.imageUris = listOfAllUris;
        }

        // Gallery View Inflate and Connect UI
        setContentView(R.layout.activity_image_gallery);
        recyclerView = findViewById(R.id.grid_recycler_view);
        setupGrid();
    }

    @Override
    public void onItemLongClicked(GalleryAdapter.GalleryViewHolder viewHolder) {
        // The action mode starts first, and then the pressed item is selected;
        // notifyDataSetChanged redraws every cell so the selection state shows.
        startSupportActionMode(actionModeCallback);
        // mark the long-pressed item as selected
        int position = viewHolder.getAdapterPosition();
        // The item is selected by adapter position and item id, the same pair the share action
        // later tests with isSelected.
        selectionManager.setSelected(position, viewHolder.getItemId(), true);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void loadThumbnail(ImageView view, String path, int size) {

        // TextUtils.isEmpty is true for null as well as "", and clearing the drawable in that case
        // stops a recycled cell from showing its previous photo.
        if (!TextUtils.isEmpty(path)) {
            RequestCreator loader = Picasso.get().load(path);
            loader.placeholder(new ColorDrawable(ContextCompat.getColor(this, R.color.transparent_grey)));
            // The thumbnail is resized to a size-by-size square and centre-cropped, so it fills
            // the cell without distortion; the grey placeholder shows while it loads.
            loader.resize(size, size);
            loader.centerCrop();

            loader.into(view, null);
        } else {
            view.setImageDrawable(null);
        }
    }

    @Override
    public void loadThumbnail(ImageView view, Uri uri, int size) {
        // Unlike the path overload, the URI is passed to Picasso unchecked.
        RequestCreator loader = Picasso.get().load(uri);
        loader.placeholder(new ColorDrawable(ContextCompat.getColor(this, R.color.transparent_grey)));
        loader.resize(size, size);
        loader.centerCrop();

        loader.into(view, null);
    }

    /**
     * Field initializers run in declaration order, so selectionManager is already set when this
     * callback is built around it.
     */
    public ModalMultiSelectorCallback actionModeCallback = new ModalMultiSelectorCallback(selectionManager) {

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

            // For quick check if nothing is selected
            if (!selectionManager.getSelectedPositions().isEmpty()) {
                if (item.getItemId() == R.id.remove) {

                    int title = R.string.confirmation;
                    // The confirmation uses the custom progress layout, which can later be
                    // switched into a progress view; its text shows the selection count when more
                    // than one photo is selected.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ImageGalleryActivity.this, R.style.AppDialog);
                    builder.setView(R.layout.dialog_with_progress);
                    builder.setCancelable(false);
                    final AlertDialog dialog = builder.create();

                    if (selectionManager.getSelectedPositions().size() == 1) {
                        AppUtils.setDialogTexts(dialog, title, R.string.remove_message);
                    } else {
                        AppUtils.setDialogTexts(dialog, title, getString(R.string.remove_message_more, selectionManager.getSelectedPositions().size()));
                    }
                    // Every view lookup on the dialog is null-checked, and a view that is not
                    // found just skips its step.
                    Button cancelButton = dialog.findViewById(R.id.cancel);
                    if (cancelButton != null) {
                        cancelButton.setText(R.string.no);
                        cancelButton.setOnClickListener(new DialogDismissClickListener(dialog));
                    }
                    Button okButton = dialog.findViewById(R.id.okay);
                    if (okButton != null) {
                        okButton.setText(R.string.yes);

                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The action mode is finished before the selected positions are
                                // read.
                                mode.finish();
                                final List<Integer> selected = selectionManager.getSelectedPositions();
                                // With more than five photos, for example six, the dialog turns
                                // into a progress view and stays until the worker finishes; with
                                // five or fewer it is dismissed at once.
                                final boolean hasMore = selected.size() > 5;
                                if (hasMore) {
                                    View actions = dialog.findViewById(R.id.dialog_actions);
                                    if (actions != null) {
                                        actions.setVisibility(View.GONE);
                                    }
                                    View controls = dialog.findViewById(R.id.controls);
                                    if (controls != null) {
                                        controls.setVisibility(View.GONE);
                                    }
                                    FabButton progress = dialog.findViewById(R.id.progress);
                                    if (progress != null) {
                                        progress.setVisibility(View.VISIBLE);
                                        progress.setIcon(R.drawable.ic_done, R.drawable.ic_error);
                                        progress.showProgress(true);
                                    }
                                    TextView title = dialog.findViewById(R.id.title);
                                    if (title != null) {
                                        title.setText(R.string.removing_title);
                                    }
                                    TextView message = dialog.findViewById(R.id.message);
                                    if (message != null) {
                                        message.setText(R.string.removing_message);
                                    }
                                } else {
                                    dialog.dismiss();
                                }
                                // Deletion runs on an AsyncTask worker thread, and each grid
                                // update is posted back to the UI thread.
                                new AsyncTask<Integer, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Integer... params) {
                                        // delete images from gallery
                                        for (int i = imagePaths.size(); i >= 0; i--) {
                                            if (selected.contains(i)) {
                                                try {
                                                    // A path with characters that java.net.URI rejects,
                                                    // such as a space, throws URISyntaxException. That
                                                    // skips every delete for this photo, yet its cell is
                                                    // still removed below.
                                                    URI imgUri = new URI(imagePaths.get(i));
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                        // If/else for File API > URI
                                                        // try to delete. if fails, ask the user for permission
                                                        int rowsDeleted = -1;
                                                        // rowsDeleted stays -1 when the delete throws, and
                                                        // only a positive count leads on to deleting the
                                                        // originals.
                                                        try {
                                                            // non-privisioned delete (i.e: used with read external)
                                                            rowsDeleted = getContentResolver().delete(imageUris.get(i), null, null);
                                                        } catch (SecurityException e) {
                                                            // The URI and path are kept so onActivityResult can
                                                            // retry the delete once the user consents. The request
                                                            // is sent with PERMISSION_CODE, not STORAGE_PERMISSION_CODE.
                                                            pendingDeleteUri = imageUris.get(i);
                                                            pendingDeletePath = imagePaths.get(i);
                                                            // For any other SecurityException the pending fields
                                                            // are set but no prompt is started, so nothing
                                                            // retries that delete.
                                                            if (e instanceof RecoverableSecurityException) {
                                                                // User Action for Permission Granting/Denial
                                                                RecoverableSecurityException exception =
                                                                        (RecoverableSecurityException) e;
                                                                IntentSender intentSender =
                                                                        exception.getUserAction().getActionIntent().getIntentSender();
                                                                try {
                                                                    // The three zeros are the flags mask, the flag
                                                                    // values and the extra flags; no fill-in intent or
                                                                    // options are given.
                                                                    startIntentSenderForResult(intentSender, PERMISSION_CODE, null,
                                                                            0, 0, 0, null);
                                                                } catch (IntentSender.SendIntentException ex) {
                                                                    ex.printStackTrace();
                                                                }

                                                            }
                                                        }
                                                        if (rowsDeleted > 0) {
                                                            // delete sidecar files for file

                                                            deleteImageFiles(imgUri);
                                                        }
                                                    } else {
                                                        // delete sidecar files for file
                                                        deleteImageFiles(imgUri);
                                                    }

                                                } catch (URISyntaxException e) {
                                                    e.printStackTrace();
                                                }

                                                // Posted for every selected position, whether or not
                                                // the delete succeeded.
                                                runOnUiThread(new GalleryRemoveTask(ImageGalleryActivity.this, i));
                                            }
                                        }
                                        // Only the progress case still has the dialog open; the
                                        // other case dismissed it before the task started.
                                        if (hasMore) {
                                            dialog.dismiss();
                                        }
                                        return null;
                                    }
                                }.execute();
                                // Runs on the UI thread straight after execute, without waiting
                                // for the worker to finish.
                                selectionManager.clearSelections();
                            }
                        });
                    }
                }
                // This is a separate check, but an item has only one id, so remove and share never
                // both run for one click.
                if (item.getItemId() == R.id.share) {
                    ArrayList<Uri> imageUriList = new ArrayList<>();

                    for (int i = imagePaths.size(); i >= 0; i--) {
                        // Selection is tested by position with item id 0.
                        if (selectionManager.isSelected(i, 0)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                imageUriList.add(imageUris.get(i));
                                // Each shared content URI also gets a read grant recorded for the
                                // app's own package.
                                WelbeTia.appContext.grantUriPermission(WelbeTia.appContext.getPackageName(), imageUris.get(i), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                // Below Q the stored path string is parsed as the URI to share.
                                imageUriList.add(Uri.parse(imagePaths.get(i)));
                            }
                        }
                    }
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUriList);
                    // Every shared photo is sent with the one MIME type image/jpg, whatever its
                    // real format.
                    shareIntent.setType("image/jpg");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The read-grant flag lets the app picked in the chooser open the content
                        // URIs in EXTRA_STREAM.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_images_to)));
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.no_media_selected, Toast.LENGTH_SHORT).show();
            }
            // Returns false whichever action ran, including the empty-selection toast.
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The superclass call runs ModalMultiSelectorCallback's own setup before the remove
            // and share menu is inflated; returning true lets the mode start.
            super.onCreateActionMode(mode, menu);
            getMenuInflater().inflate(R.menu.menu_works, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // leave selection mode and refresh the grid
            selectionManager.setSelectable(false);
            // Turning selection off and redrawing every cell returns the grid to plain tap mode
            // once the action mode ends.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    };

    /**
     * The consent prompt of a refused MediaStore delete: once the user allows it, the delete is
     * retried with the originals. The photo's cell is already gone from the grid.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when the consent prompt from the removal worker came back approved and a photo
        // is still parked; any other result leaves the photo in place.
        if (requestCode == PERMISSION_CODE && resultCode == RESULT_OK && pendingDeleteUri != null) {
            try {
                if (getContentResolver().delete(pendingDeleteUri, null, null) > 0) {
                    // The originals go only when the retried row delete removed something, and the
                    // stored path must parse as a java.net.URI, as in the worker.
                    deleteImageFiles(new URI(pendingDeletePath));
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Derives the base name from the last path segment without its extension. For example
     * "/DCIM/WelbeTia/PKLNS_42.jpg" gives "PKLNS_42". The last segment must contain a '.', or the
     * substring bounds are invalid. Each existing original is deleted from disk, and its
     * MediaStore row is deleted by matching DATA.
     */
    public final void deleteImageFiles(URI imgUri) {
        // delete original versions of the image
        String fileName = imgUri.getPath();
        // A path with no '/' gives lastIndexOf -1, so start becomes 0 and the base name starts at
        // the first character.
        int start = fileName.lastIndexOf('/') + 1;
        int end = fileName.lastIndexOf('.');
        String partialname = imgUri.getPath().substring(start, end);
        // The base name is the key for finding the stored originals; each returned file is checked
        // before anything is deleted.
        List<File> oFiles = OriginalsStorage.getOriginalFiles(partialname);

        for (File oFile : oFiles){
            if (oFile.exists()) {
                // A failed file delete shows a toast, but the MediaStore row below is still
                // deleted.
                if (!oFile.delete()) {
                    // Called from the removal task's worker thread, so the toast is posted to the UI thread.
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.video_delete_failed, Toast.LENGTH_SHORT).show());
                }
                // The row is matched by exact equality of its DATA column with the original's
                // path.
                getContentResolver().delete(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media.DATA + "=?",
                        new String[]{oFile.getPath()}
                );
            }
        }
    }
}
