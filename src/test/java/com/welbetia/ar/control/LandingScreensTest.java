/*
 * Walks the app's entry screens under Robolectric: each test starts an activity, clicks its views
 * and reads the intent it fires from the activity's shadow. The helper next only names the target
 * screen, while open also builds and sets up that screen, so a screen that fails to load fails the
 * test. Several flows depend on the shared "preference_file_key" preferences (showTutorial,
 * debugOptions). Timed flows such as the splash delay are driven by advancing the paused main
 * looper.
 */
package com.welbetia.ar.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.R;
import com.welbetia.ar.imageGallery.activities.ImageGalleryActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The landing screens: splash to landing, the landing buttons and drawer, the tutorial, settings, the about screen and the licences. */
@RunWith(AppTestRunner.class)
public class LandingScreensTest {

    /**
     * Takes the next started intent off the shadow's queue, so each call sees a different start;
     * returns null when the activity started nothing further.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Opens the screen the activity started last; a screen that cannot open (e.g. a missing resource) throws. */
    private static String open(Activity activity) throws ClassNotFoundException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Building the target with the same intent and running setup takes it through create,
        // start and resume, so its layout and resources are actually loaded.
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        return intent.getComponent().getClassName();
    }

    @Test
    public void splashOpensLandingUnlessTheUserLeft() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // 2.5 s of looper time lets the splash delay run out, and the splash then starts the
        // landing screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(LandingActivity.class.getName(), next(splash));

        ActivityController<SplashScreenActivity> left = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The user leaves with saved state before the delay ends; 3 s later the splash has still
        // started nothing.
        left.pause().saveInstanceState(new Bundle()).stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(next(left.get()));

        // back during the delay finishes the splash without saving its state
        ActivityController<SplashScreenActivity> back = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Back is pressed during the delay, then the splash is torn down without
        // saveInstanceState, the other way a user can leave.
        back.get().onBackPressed();
        back.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(next(back.get()));
    }

    @Test
    public void landingButtonsOpenTheirScreens() throws ClassNotFoundException {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // Parallel arrays: button i must open screens[i]. With the default preferences, the start
        // button goes to the tutorial.
        int[] buttons = {R.id.download_maps_button, R.id.gallery_button, R.id.upload_button, R.id.settings_button, R.id.start_button};
        Class<?>[] screens = {DownloadActivity.class, ImageGalleryActivity.class, UploadImageActivity.class, SettingsActivity.class, TutorialActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            landing.findViewById(buttons[i]).performClick();
            // open consumes the intent, so the next click's start is read on its own.
            assertEquals(screens[i].getName(), open(landing));
        }
        // commit writes synchronously, so the click below already sees the tutorial turned off.
        landing.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).edit().putBoolean("showTutorial", false).commit();
        landing.findViewById(R.id.start_button).performClick();
        assertEquals(InitActivity.class.getName(), open(landing));
        // Going straight to InitActivity also finishes the landing screen.
        assertTrue(landing.isFinishing());
    }

    @Test
    public void tutorialAndSettingsList() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Ticking the box writes showTutorial=false at once, before any page is left.
        tutorial.findViewById(R.id.hideTutorialCheckBox).performClick();
        assertFalse(tutorial.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).getBoolean("showTutorial", true));
        // Six presses of next page through the tutorial and past its end, which opens
        // InitActivity.
        for (int page = 0; page < 6; page++) {
            tutorial.findViewById(R.id.next_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(InitActivity.class.getName(), next(tutorial));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.settingsListView);
        // The shadow list creates its rows, so item clicks reach the adapter's listener.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        // The settings list's second row opens the tutorial with this extra set; the key is
        // spelled exactly as the activity reads it.
        assertTrue(intent.getBooleanExtra("turorialFromAbout", false));
        shadowOf(list).performItemClick(2);
        assertEquals(AboutActivity.class.getName(), next(settings));
    }

    @Test
    public void drawerItemsActWhenTheDrawerCloses() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        NavigationView nav = landing.findViewById(R.id.nav_view);
        // Selecting an item only records it; the drawer listener acts on it once onDrawerClosed is
        // called.
        WelbeTia.drawerListener.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_start_ar));
        WelbeTia.drawerListener.onDrawerClosed(nav);
        assertEquals(InitActivity.class.getName(), next(landing));
        WelbeTia.drawerListener.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_config));
        WelbeTia.drawerListener.onDrawerClosed(nav);
        // The configuration item opens a dialog rather than an activity, and the test finds that
        // dialog through its confirm button.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.button_peak_confirm));
    }

    @Test
    public void aboutRowsAndTenTapDebugUnlock() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView list = about.findViewById(R.id.aboutList);
        shadowOf(list).populateItems();
        // Row 0 shows the app version string.
        assertEquals(about.getString(R.string.app_version), ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Nine taps on the version row leave debug options off; the tenth tap turns them on.
        for (int tap = 1; tap <= 9; tap++) {
            shadowOf(list).performItemClick(0);
        }
        assertFalse(about.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).getBoolean("debugOptions", false));
        shadowOf(list).performItemClick(0);
        assertTrue(about.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).getBoolean("debugOptions", false));

        shadowOf(list).performItemClick(1);
        // Row 1 starts no screen, while row 3 opens the licence list.
        assertNull(next(about));
        shadowOf(list).performItemClick(3);
        assertEquals(LicensesActivity.class.getName(), next(about));
    }

    @Test
    public void licencesAreListedAndShownInFull() {
        LicensesActivity licenses = Robolectric.buildActivity(LicensesActivity.class).setup().get();
        // The position in namesArray is used as the list position, so the list must show the names
        // in that same order.
        int apache = licenses.namesArray.indexOf("Apache License 2.0");
        assertTrue(licenses.namesArray.contains("OpenCV"));
        ListView list = licenses.findViewById(R.id.licensesListView);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(apache);
        Intent intent = shadowOf(licenses).getNextStartedActivity();
        // The intent from the row click is fed to LicenceActivity, which must load and show the
        // licence text all the way to its final sentence.
        LicenceActivity licence = Robolectric.buildActivity(LicenceActivity.class, intent).setup().get();
        String text = ((TextView) licence.findViewById(R.id.licenceTextView)).getText().toString();
        assertTrue(text.trim().endsWith("limitations under the License."));
    }
}
