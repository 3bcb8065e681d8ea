/*
 * Shows gallery photos full screen in a swipeable pager, one photo per page, with share, edit and
 * delete actions in the action bar. onCreate builds the photo list and then calls setupPager. On
 * Android Q and later the list comes from a MediaStore query; below Q it comes from the intent
 * extras or AppUtils.listGalleryUris. On Tiramisu and later setupPager waits for the
 * ACCESS_MEDIA_LOCATION permission answer. The adapter calls back into loadImage to fill each page
 * through Picasso, and onPageSelected stores the page in position and rebuilds the menu and title
 * so each action works on the current photo. On Q and later imagePaths and imageUris are parallel
 * lists shared by all these steps and must be changed together; deletion goes through a
 * confirmation dialog and, when MediaStore asks for user consent, resumes in onActivityResult.
 */
package com.welbetia.ar.imageGallery.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welbetia.ar.R;
import com.welbetia.ar.control.EditorActivity;
import com.welbetia.ar.control.WelbeTia;

import app.gallery.adapter.ImagePagerAdapter;
import app.peaks.DialogDismissClickListener;
import app.peaks.OriginalsStorage;
import app.util.AppUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Also serves as the adapter's ImageLoader: setupPager assigns this activity to adapter.loader, so
 * page images are fetched by the two loadImage overloads below.
 */
public class FullScreenImageGalleryActivity extends AppCompatActivity implements ImagePagerAdapter.ImageLoader {
    /**
     * Static, so it is shared by every instance of this activity; it is true while hideShowBar has
     * hidden the bars, and the visibility listener in onCreate resyncs it.
     */
    public static boolean uiHidden;
    public ViewPager pager;
    /**
     * Index of the shown page, used for both imagePaths and imageUris; seeded from KEY_POSITION
     * and updated by onPageSelected and after deletions.
     */
    public int position = 0;
    public List<String> imagePaths;
    /**
     * Filled only on Android Q and later, where entry i is the MediaStore content URI for the file
     * path at imagePaths index i; below Q it stays null.
     */
    public List<Uri> imageUris;
    /**
     * Set from the fromUploadImage extra; it hides the edit action and makes a successful delete
     * close the screen.
     */
    public boolean fromUploadImage;
    /**
     * Created on the first delete click and reused afterwards.
     */
    public AlertDialog deleteDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_list_full);
        pager = findViewById(R.id.pager);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            applyBarColors();
        }
        // Keeps uiHidden in step when the system itself changes bar visibility, not only when
        // hideShowBar does.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // No flags set means the bars are visible. Only that and hidden navigation with
                // fullscreen change the flag; any other value leaves it as is.
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                    uiHidden = false;
                if (visibility == (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN))
                    uiHidden = true;
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Each extra is read only when present, so missing keys keep the defaults: a null
                // list, position 0 and fromUploadImage false.
                if (extras.containsKey("KEY_IMAGES")) {
                    imagePaths = extras.getStringArrayList("KEY_IMAGES");
                }
                if (extras.containsKey("KEY_POSITION")) {
                    position = extras.getInt("KEY_POSITION", 0);
                }
                if (extras.containsKey("fromUploadImage")) {
                    fromUploadImage = extras.getBoolean("fromUploadImage", false);
                }
            }
        }


        // On Q and later the list is always rebuilt from MediaStore here, replacing whatever the
        // intent or listGalleryUris supplied, because sharing and deleting on these versions use
        // content URIs alongside the paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imagePaths = AppUtils.listGalleryUris(this);
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATA
            };
            // Matches rows whose bucket name contains WelbeTia and whose display name matches the
            // LIKE pattern PKLNS_%.
            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " LIKE ? AND " + MediaStore.Images.Media.DISPLAY_NAME + " LIKE ? ";

            String[] selectionArgs = new String[]{"%WelbeTia%", "PKLNS_%"};

            // Sorted by DATE_ADDED descending, so the newest photo is page 0.
            @SuppressLint("SimpleDateFormat") Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    MediaStore.Images.Media.DATE_ADDED + " desc");
            ArrayList<String> imageFiles = new ArrayList<String>();
            ArrayList<Uri> imageUri = new ArrayList<>();
            // Columns 0 to 2 follow the projection order, while DATA is looked up by name. A row
            // is kept only if its file still exists on disk, and path and URI are added together
            // so both lists keep the same indexes.
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                String bucket = cursor.getString(2);
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                File f = new File(Uri.parse("file://" + filePath).getPath());
                if (f.exists()) {
                    imageFiles.add(f.getPath());
                    imageUri.add(uri);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            imagePaths = imageFiles;
            imageUris = imageUri;
        } else {
            // Below Q the intent's list wins; listGalleryUris is the fallback only when KEY_IMAGES
            // was absent.
            if (imagePaths == null) {
                imagePaths = AppUtils.listGalleryUris(this);
            }
        }

        // On Tiramisu and later the pager is built at once only if ACCESS_MEDIA_LOCATION is
        // granted; otherwise it waits for onRequestPermissionsResult and the pager has no adapter
        // until then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean granted = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (granted) {
                setupPager();
            } else {
                List<String> permissions = new ArrayList<String>();
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
                }
                if (!permissions.isEmpty()) {
                    ActivityCompat.requestPermissions(
                            FullScreenImageGalleryActivity.this,
                            permissions.toArray(new String[permissions.size()]),
                            REQUEST_PERMISSION_READ_MEDIA_LOCATION);
                }
            }
        } else {
            setupPager();
        }
    }

    /**
     * Request code that ties the permission request in onCreate to its result in
     * onRequestPermissionsResult.
     */
    static final int REQUEST_PERMISSION_READ_MEDIA_LOCATION = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Both branches build the pager, so a denial still shows the photos; the request only
            // delays setup until the user answers.
            case REQUEST_PERMISSION_READ_MEDIA_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupPager();
                } else {
                    setupPager();
                }
                return;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the bar styling so a rotation switches between the landscape and portrait
        // look.
        applyBarColors();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back button.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_helper, menu);
        MenuItem shareItem = menu.findItem(R.id.action_share);
        if (shareItem != null) {
            shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Share sends the current photo. On Q and later it uses the content URI from
                    // imageUris; otherwise it parses the path string as a Uri. Returning false
                    // lets the normal menu handling run afterwards.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        WelbeTia.appContext.grantUriPermission(
                                WelbeTia.appContext.getPackageName(),
                                imageUris.get(position),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    }
                    Intent intent =
                            new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpg");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(position));
                    } else {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePaths.get(position)));
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Share Image"));
                    return false;
                }
            });
        }

        MenuItem itemDel = menu.findItem(R.id.action_delete);
        if (itemDel != null) {
            itemDel.setOnMenuItemClickListener(new DeleteClickListener());
        }

        // This method runs again on each page change through invalidateOptionsMenu, so the edit
        // action's visibility is recomputed for the current photo.
        MenuItem itemEdit = menu.findItem(R.id.action_edit);
        // With no photo there is nothing to edit.
        if (fromUploadImage == true || imagePaths.isEmpty()) {
            itemEdit.setVisible(false);
        } else {
            if (itemEdit != null) {
                boolean originalsExist = false;
                try {
                    // The edit action is offered only when the first two files OriginalsStorage
                    // returns for the photo's base name both exist. A path that is not a valid
                    // URI, for example one containing a space, throws URISyntaxException and
                    // leaves the action hidden.
                    List<File> originalFiles = OriginalsStorage.getOriginalFiles(getFileNameFromUri(new URI(imagePaths.get(position))));
                    if (originalFiles.get(0).exists() && originalFiles.get(1).exists()) {
                        originalsExist = true;
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (originalsExist == false) {
                    itemEdit.setVisible(false);
                } else {
                    itemEdit.setVisible(true);
                    itemEdit.setOnMenuItemClickListener(item -> {
                        try {
                            // Passes the base name without extension, for example name from
                            // /dir/name.jpg, to EditorActivity as imageName.
                            String fileName = getFileNameFromUri(new URI(imagePaths.get(position)));
                            WelbeTia.analytics.logEvent("peaks_from_pics_edit", new Bundle());
                            Intent intent = new Intent(FullScreenImageGalleryActivity.this, EditorActivity.class);
                            intent.putExtra("imageName", fileName);
                            startActivity(intent);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        return false;
                    });
                }
            }
        }
        // Returning true lets the menu be shown.
        return true;
    }

    /**
     * Any orientation other than portrait gets the landscape look: translucent status and
     * navigation bars and a black_overlay action bar. Portrait clears both flags and uses
     * colorPrimaryDark. Below KitKat nothing is changed.
     */
    public final void applyBarColors() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ActionBar actionBar = getSupportActionBar();
            Window window = getWindow();
            boolean landscape = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
            if (landscape) {
                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(WelbeTia.appContext, R.color.black_overlay)));
                }
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(WelbeTia.appContext, R.color.colorPrimaryDark)));
                }
            }
        }
    }

    @Override
    public void loadImage(ImageView imageView, String url, final int size, LinearLayout hide) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets page content lay out behind the system bars, so toggling them with hideShowBar
            // does not resize the page.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hide.setSystemUiVisibility(uiOptions);
            imageView.setSystemUiVisibility(uiOptions);
        }

        // An empty or null url clears the view and never hides the progress container, because
        // HideOnLoad runs only on a successful load. resize(size, 0) scales to width size and
        // takes the height from the aspect ratio.
        if (!TextUtils.isEmpty(url)) {
            RequestCreator request = Picasso.get().load(url);
            request.placeholder(new ColorDrawable(ContextCompat.getColor(this, R.color.loading)));
            request.resize(size, 0);
            request.into(imageView, new HideOnLoad(hide));
        } else {
            imageView.setImageDrawable(null);
        }
    }

    @Override
    public void loadImage(ImageView imageView, Uri url, final int size, LinearLayout hide) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hide.setSystemUiVisibility(uiOptions);
            imageView.setSystemUiVisibility(uiOptions);
        }
        // Same steps as the String overload but with no empty check before loading.
        RequestCreator request = Picasso.get().load(url);
        request.placeholder(new ColorDrawable(ContextCompat.getColor(this, R.color.loading)));
        request.resize(size, 0);
        request.into(imageView, new HideOnLoad(hide));
    }

    /**
     * Toggles the bars. From KitKat on, hiding adds HIDE_NAVIGATION, FULLSCREEN and IMMERSIVE to
     * the layout flags, while showing keeps only the layout flags so the content stays full size.
     * Older versions just hide or show the action bar. uiHidden is flipped in either case.
     */
    public void hideShowBar(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (uiHidden) {
                View decorView = getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);
                uiHidden = false;
            } else {
                View decorView = getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE;
                decorView.setSystemUiVisibility(uiOptions);
                uiHidden = true;
            }
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (uiHidden) {
                if (actionBar != null) {
                    actionBar.show();
                }
                uiHidden = false;
            } else {
                if (actionBar != null) {
                    actionBar.hide();
                }
                uiHidden = true;
            }
        }
    }

    /**
     * Builds a new adapter from the current lists each time, so this is also how the screen
     * refreshes after a delete; it then jumps to position and sets the title.
     */
    public final void setupPager() {
        ImagePagerAdapter adapter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            adapter = new ImagePagerAdapter(imagePaths, imageUris);
        } else {
            adapter = new ImagePagerAdapter(imagePaths);
        }
        adapter.loader = this;
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(pageChangeListener);
        pager.setCurrentItem(position);
        updateTitle(position);
    }

    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            // nothing for now
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // nothing for now
        }

        @Override
        public void onPageSelected(int position) {
            // Storing the page index here is what makes share, edit and delete act on the visible
            // photo; invalidateOptionsMenu rebuilds the menu for it.
            FullScreenImageGalleryActivity.this.position = position;
            if (pager != null) {
                pager.setCurrentItem(position);
                invalidateOptionsMenu();
                updateTitle(position);
            }
        }
    };

    @SuppressLint("DefaultLocale")
    public final void updateTitle(int position) {
        // The title is set only when there are at least two photos; with one photo the action bar
        // title is left as is.
        if (pager != null && imagePaths != null && imagePaths.size() > 1) {
            int nItems = pager.getAdapter().getCount();

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                String dateText = null;
                String timeText = null;
                try {
                    String imageName = imagePaths.get(position);
                    String dateString = parseDateFromName(imageName);
                    // The yyyy-MM-dd string from parseDateFromName is parsed and shown in the
                    // device's long date format.
                    Date date = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
                    dateText = DateFormat.getLongDateFormat(getApplicationContext()).format(date);
                    int lastIndexOfSlash = imageName.lastIndexOf('/') + 1;
                    int lastIndexOfDot = imageName.lastIndexOf('.');

                    // Hour and minute are cut from the name at fixed offsets from the last slash
                    // and the last dot. For a name of 21 characters before the dot, hours are
                    // characters 15 and 16 and minutes 17 and 18, giving HH:mm as the subtitle.
                    String imageTime = imageName.substring(lastIndexOfSlash + 15, lastIndexOfDot - 4);
                    imageTime += ":";
                    imageTime += imageName.substring(lastIndexOfSlash + 17, lastIndexOfDot - 2);
                    timeText = imageTime;
                } catch (Exception ex) {
                    // Any failure, such as a short name or an unparsable date, falls back to a
                    // page counter: position 2 of 10 pages gives 3/10, and the subtitle is not
                    // changed.
                    dateText = String.format("%d/%d", position + 1, nItems);
                }
                actionBar.setTitle(dateText);
                if (timeText != null) {
                    actionBar.setSubtitle(timeText);
                }
            }
        }
    }

    // Takes the yyyyMMdd part of the file name and returns it as yyyy-MM-dd
    public final String parseDateFromName(String path) {
        int lastIndexOfSlash = path.lastIndexOf('/') + 1;
        int lastIndexOfDot = path.lastIndexOf('.');
        // The date starts six characters after the last slash, the length of PKLNS_, and ends
        // seven characters before the dot; for a 21-character name that is characters 6 to 13. A
        // name that is too short throws StringIndexOutOfBoundsException, which updateTitle
        // catches.
        String dateString = path.substring(lastIndexOfSlash + 6, lastIndexOfDot - 7);
        return dateString.substring(0, 4) + "-" + dateString.substring(4, 6) + "-" + dateString.substring(6, 8);
    }

    /**
     * Handles the delete action: it asks for confirmation in deleteDialog and, on OK, removes the
     * current photo and its original files.
     */
    public class DeleteClickListener implements MenuItem.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The dialog and its button listeners are created once; later clicks only set its
            // texts again.
            if (deleteDialog == null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(FullScreenImageGalleryActivity.this, R.style.DeleteDialog);
                builder.setView(R.layout.dialog_editor_only);
                // Back presses and outside taps do not close it, so it closes only through its
                // buttons.
                builder.setCancelable(false);
                deleteDialog = builder.create();
                AppUtils.setDialogTexts(deleteDialog, R.string.delete_edit_alert_title, R.string.delete_edit_alert);
                Button cancel = deleteDialog.findViewById(R.id.button_cancel);
                if (cancel != null) {
                    cancel.setText(R.string.dialog_cancel);
                    cancel.setOnClickListener(new DialogDismissClickListener(deleteDialog));
                }

                Button ok = deleteDialog.findViewById(R.id.button_ok);
                if (ok != null) {
                    ok.setText(R.string.dialog_ok);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog closes before the work starts, so errors appear only as
                            // toasts.
                            deleteDialog.dismiss();
                            int rowsDeleted = 0;
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    String fileName;
                                    try {
                                         // On Q and later, deleting media this app may not modify
                                         // raises RecoverableSecurityException. The user is then
                                         // asked through its IntentSender with request code 666,
                                         // and the delete is retried in onActivityResult. Any
                                         // other SecurityException leaves rowsDeleted at 0, which
                                         // leads to the delete_error toast.
                                         rowsDeleted = getContentResolver().delete(imageUris.get(position), null, null);
                                    } catch (SecurityException e) {
                                        if (e instanceof RecoverableSecurityException) {

                                            RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) e;

                                            IntentSender intentSender = recoverableSecurityException
                                                    .getUserAction()
                                                    .getActionIntent()
                                                    .getIntentSender();
                                            try {
                                                FullScreenImageGalleryActivity.this.startIntentSenderForResult(intentSender, 666, null, 0, 0, 0, null);
                                            } catch (IntentSender.SendIntentException ex) {
                                                ex.printStackTrace();
                                            }
                                            // The outcome comes to onActivityResult.
                                            return;
                                        }
                                    }
                                    // The originals are deleted only after MediaStore has removed
                                    // the row. Each existing file is removed from disk and its
                                    // MediaStore row is removed by DATA path, with a toast for
                                    // each file that could not be deleted.
                                    if (rowsDeleted > 0) {
                                        URI uri = new URI(imagePaths.get(position));
                                         fileName = getFileNameFromUri(uri);
                                        List<File> files = OriginalsStorage.getOriginalFiles(fileName);
                                        for (File file : files) {
                                            if (file.exists()) {
                                                if (!file.delete()) {
                                                    Toast.makeText(getApplicationContext(), R.string.delete_error, Toast.LENGTH_SHORT).show();
                                                }
                                                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{file.getPath()});
                                            }
                                        }
                                        // Both lists drop the same index so they stay aligned.
                                        imagePaths.remove(position);
                                        imageUris.remove(position);
                                        // When the screen was opened from an upload, it closes
                                        // right after the delete.
                                        if ( fromUploadImage == true){
                                            finish();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.delete_error, Toast.LENGTH_SHORT).show();
                                    }

                                } else {
                                    // Below Q only the files from OriginalsStorage and their
                                    // MediaStore rows are removed before the path is dropped;
                                    // imageUris is not touched.
                                    URI uri = new URI(imagePaths.get(position));
                                    String fileName = getFileNameFromUri(uri);
                                    List<File> files = OriginalsStorage.getOriginalFiles(fileName);
                                    for (File file : files) {
                                        if (file.exists()) {
                                            if (!file.delete()) {
                                                Toast.makeText(getApplicationContext(), R.string.delete_error, Toast.LENGTH_SHORT).show();
                                            }
                                            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{file.getPath()});
                                        }
                                    }
                                    imagePaths.remove(position);
                                    if ( fromUploadImage == true){
                                        finish();
                                    }
                                }
                                // If the last page was deleted the index would be past the end, so
                                // it wraps to 0: deleting index 4 of 5 leaves 4 photos and
                                // position 0. An empty list closes the screen; otherwise
                                // setupPager rebuilds the pager.
                                position = position < imagePaths.size() ? position : 0;
                                pager.getAdapter().notifyDataSetChanged();
                                if (imagePaths.isEmpty()) {
                                    finish();
                                } else {
                                    setupPager();
                                }


                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            } else {
                AppUtils.setDialogTexts(deleteDialog, R.string.delete_edit_alert_title, R.string.delete_edit_alert);
            }
            // Returning false lets the normal menu handling run too.
            return false;
        }
    }

    /**
     * Hides a page's progress container once its photo is shown.
     */
    public static class HideOnLoad extends Callback.EmptyCallback {
        /**
         * The page's progress container, passed in as hide by loadImage.
         */
        public final View progress;

        public HideOnLoad(View progress) {
            this.progress = progress;
        }

        @Override
        public void onSuccess() {
            // Picasso calls this only after a successful load; on error the container stays
            // visible because EmptyCallback's onError does nothing.
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the last path segment without its extension, for example name from /dir/name.jpg.
     * The path needs a dot after its last slash; otherwise substring throws
     * StringIndexOutOfBoundsException.
     */
    public final String getFileNameFromUri(URI path) {
        String fullPath = path.getPath();
        int lastIndexOfSlash = fullPath.lastIndexOf('/') + 1;
        int lastIndexOfDot = fullPath.lastIndexOf('.');
        return path.getPath().substring(lastIndexOfSlash, lastIndexOfDot);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 666 is the request code of the consent prompt started by DeleteClickListener. Once the
        // user allows it, the same delete is repeated for position, followed by the same clean-up
        // as the dialog path. A refusal, or a delete that still removes no row, shows
        // delete_error.
        if (requestCode == 666) {
            if (resultCode == RESULT_OK ) {
                try {
                    int rowsDeleted = getContentResolver().delete(imageUris.get(position), null, null);
                    if (rowsDeleted > 0) {
                        List<File> files = OriginalsStorage.getOriginalFiles(getFileNameFromUri(new URI(imagePaths.get(position))));
                        for (File file : files) {
                            if (file.exists()) {
                                if (!file.delete()) {
                                    Toast.makeText(getApplicationContext(), R.string.delete_error, Toast.LENGTH_SHORT).show();
                                }
                                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{file.getPath()});

                            }
                        }
                        imagePaths.remove(position);
                        imageUris.remove(position);

                    } else {
                        Toast.makeText(getApplicationContext(), R.string.delete_error, Toast.LENGTH_SHORT).show();
                    }
                    // Same wrap and refresh as after a delete from the dialog.
                    position = position < imagePaths.size() ? position : 0;
                    pager.getAdapter().notifyDataSetChanged();
                    if (imagePaths.isEmpty()) {
                        finish();
                    } else {
                        setupPager();
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.delete_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the listener that setupPager added to the pager.
        pager.removeOnPageChangeListener(pageChangeListener);
    }
}
