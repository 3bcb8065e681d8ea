/*
 * Runs a six-page swipeable tutorial with next and skip buttons and a progress bar that tracks the
 * current page. The "turorialFromAbout" extra picks the mode. Started from settings, it hides the
 * show-again checkbox and just finishes at the end. Otherwise it locks to sensor landscape, lets
 * the checkbox store the showTutorial preference, and opens InitActivity when done. The page
 * listener and tutorialNext both write the button label, skip visibility and progress, and
 * whichever runs last wins.
 */
package com.welbetia.ar.control;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.TutorialPageFragment;

import com.welbetia.ar.R;

public class TutorialActivity extends AppCompatActivity
{
    /**
     * Key under which each page receives its index.
     */
    public String fragmentPositionKey = "FragmentPosition";
    public Button nextButton;
    public Button skipButton;
    public ViewPager pager;
    public ProgressBar progressBar;
    public Boolean fromAbout=false;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            fromAbout = intent.getBooleanExtra("turorialFromAbout", false);
        }

        setContentView(R.layout.activity_tutorial);

        //Fragment PageViewer
        pager = findViewById(R.id.tutorialPager);
        // Keeps all six pages alive, so swiping back does not rebuild them.
        pager.setOffscreenPageLimit(6);
        TutorialPagerAdapter adapter = new TutorialPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int position)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // Progress is 16 per page, so pages one to five show 16 to 80; the last page shows
                // 100 with the finish label and no skip button.
                if (position + 1 == 6) {
                    nextButton.setText(getString(R.string.finish));
                    skipButton.setVisibility(View.GONE);
                    progressBar.setProgress(100);
                }
                else {
                    nextButton.setText(getString(R.string.next));
                    skipButton.setVisibility(View.VISIBLE);
                    progressBar.setProgress(Math.round((position + 1) * 16));
                }
            }
        });

        // Assigned after the page listener is registered; the listener reads it only when a page
        // is selected later.
        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tutorialNext(v);
            }
        });
        skipButton = findViewById(R.id.skip_button);

        skipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishTutorial(TutorialActivity.this);
            }
        });

        CheckBox showAgain = findViewById(R.id.hideTutorialCheckBox);

        if(fromAbout) {
            showAgain.setVisibility(View.GONE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            showAgain.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Context context = getApplicationContext();
                    // A checked box means do not show again, stored as false under showTutorial in
                    // the same preference file WelbeTia uses.
                    boolean showTutorial = !((CheckBox) view).isChecked();
                    SharedPreferences.Editor editor = context.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE)
                            .edit();
                    editor.putBoolean("showTutorial", showTutorial);
                    editor.apply();
                }
            });
        }

        progressBar = findViewById(R.id.tutorial_progress_bar);
        progressBar.setProgress(Math.round(16.0F));
    }

    /**
     * Keep information across different orientations
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the current page index under "CurrentFragment".
        savedInstanceState.putInt("CurrentFragment",pager.getCurrentItem());
    }

    public class TutorialPagerAdapter extends FragmentPagerAdapter
    {
        public TutorialPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Each page gets the launch intent's extras plus its own position, so pages also see
            // the from-about flag.
            Fragment fragment = new app.ui.TutorialPageFragment();
            Bundle args = getIntent().getExtras();
            if (args == null) {
                args = new Bundle();
            }
            //send the fragment's position as an argument
            args.putInt(fragmentPositionKey, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() //the number of pages to show
        {
            return 6;
        }
    }

    /**
     * On click listener for the next button.
     */
    public void tutorialNext(View view)
    {
        // Example: on page index 0, next is 1; progress is set to 16 here and then to 32 by
        // onPageSelected. On index 4, next is 5: the first block sets 100 and finish, the else
        // branch sets 80, and the page listener sets 100 again. On the last index, 5, next is 6
        // and the tutorial ends.
        int current = pager.getCurrentItem();
        int next = current + 1;

        if ((next+1) == 6) {
            //progress bar completed before last page
            progressBar.setProgress(100);
            nextButton.setText(getString(R.string.finish));
            skipButton.setVisibility(View.GONE);
        }

        if(next == 6) {
            openInitOrFinish();
        }
        else {
            // Show next screen
            progressBar.setProgress(Math.round(next * 16));
            pager.setCurrentItem(next);
        }
    }

    /**
     * On click listener for the skip button.
     */
    public static void finishTutorial(TutorialActivity activity)
    {
        activity.openInitOrFinish();
    }

    /**
     * CLEAR_TOP removes activities above an existing InitActivity in the task before it is shown;
     * this activity finishes either way.
     */
    public final void openInitOrFinish() {
        if(fromAbout) {
            finish();
        }
        else {
            Intent intent = new Intent(this, InitActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
