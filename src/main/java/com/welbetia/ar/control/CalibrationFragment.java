/*
 * Runs a motion calibration and tells the host activity when the device has been moved enough.
 * After startCalibration installs the fragment as angleListener on the shared
 * WelbeTia.sensorProvider, each onAngles call checks five goals: an azimuth sweep over 10 distinct
 * 10° sectors, pitch below -30° and above +30°, and a roll to each side. The first time a goal is
 * met it adds 10 to the progress bar. When all five are met, or the done button is tapped, the
 * fragment unhooks itself from the provider and calls onCalibrated on the host. calType, read from
 * the arguments, decides whether the fragment also attaches, starts and unregisters the sensor;
 * when it is false, startCalibration runs from onViewCreated.
 */
package com.welbetia.ar.control;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.welbetia.ar.R;

import app.ui.SensorOrientation;

import java.util.HashSet;
import java.util.Set;

public class CalibrationFragment extends Fragment implements SensorOrientation.AngleListener {

    /**
     * The host activity, set in onAttach and cleared in onDetach; each call site checks it for
     * null, so a callback after onDetach reports nothing.
     */
    public CalibrationListener listener;
    public ImageView imageView;
    public ProgressBar progressBar;
    public Button doneButton;
    /**
     * Set by startCalibration; onCalibrated receives null if the done button is tapped before
     * that.
     */
    public AnimationDrawable animation;

    /**
     * Each flag is set once and never cleared here, so each goal adds to the progress only once
     * per fragment instance.
     */
    public boolean sweepDone;
    public boolean pitchLowDone;
    public boolean pitchHighDone;
    public boolean rollLeftDone;
    public boolean rollRightDone;

    // When true, this fragment attaches, starts and stops the orientation sensor itself
    public boolean calType = true;
    /**
     * Radians: ±0.523599 is ±30°, and pitch must reach each end, at or beyond it.
     */
    public final float[] pitchRange = new float[]{
            -0.523599F,
            0.523599F
    };
    /**
     * Radians: ±2.61799 is ±150°; onAngles accepts any roll between zero and the bound on the
     * matching side.
     */
    public final float[] rollRange = new float[]{
            -2.61799F,
            2.61799F
    };

    /**
     * Sector indexes seen so far; as a set, returning to a sector adds nothing.
     */
    public Set<Integer> visitedSectors = new HashSet<>();
    public final float[][] sectorBounds = new float[36][2];
    /**
     * π/18 radians, or 10°, so 36 sectors cover -π to π.
     */
    public final float sectorWidth = 0.17453294F;

    {
        // Sector i spans [-π + i·width, -π + (i+1)·width]; sector 0 starts at -π and sector 35
        // ends at about π.
        for (int i = 0; i < sectorBounds.length; i++) {
            sectorBounds[i][0] = sectorWidth * i - (float) Math.PI;
            sectorBounds[i][1] = sectorWidth * (i + 1) - (float) Math.PI;
        }
    }

    public CalibrationFragment() {}

    public void startCalibration() {
        progressBar.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.landscape_calibration_animation);
        // The animation is taken at once, so an early tap on the done button hands it over, and
        // started from a posted runnable so it begins after the view has been laid out and
        // attached. setAutoMirrored only exists from API 19 (KITKAT).
        animation = (AnimationDrawable) imageView.getDrawable();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            animation.setAutoMirrored(true);
        }
        imageView.post(new Runnable() {
            @Override
            public void run() {
                animation.start();
            }
        });

        // The provider is routed to this fragment before it is started, so its first reading
        // already reaches onAngles.
        WelbeTia.sensorProvider.frozen = true;
        WelbeTia.sensorProvider.angleListener = this;
        if (this.calType) {
            WelbeTia.sensorProvider.start();
        }
    }

    /* interface to communicate with the parent activity */
    public interface CalibrationListener {
        void onCalibrated(AnimationDrawable animation);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CalibrationListener) {
            this.listener = (CalibrationListener) context;
            if (this.calType) {
                WelbeTia.sensorProvider.attach(context);
            }
        } else {
            // A host without the interface fails here, at attach time, rather than at the first
            // callback.
            throw new RuntimeException(context.toString() + " must implement CalibrationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A bundle without the key yields false; with no arguments at all, calType keeps its
            // default of true.
            this.calType = getArguments().getBoolean("calType");
        }
        visitedSectors = new HashSet<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_calibration, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving before calibration completes applies the same teardown as the done button, so
        // no sensor callback reaches the views that are gone.
        if (WelbeTia.sensorProvider.angleListener == this) {
            // The listener is cleared only while it is still this fragment, so a listener
            // installed elsewhere is left in place.
            WelbeTia.sensorProvider.angleListener = null;
            if (calType) {
                WelbeTia.sensorProvider.sensorManager.unregisterListener(WelbeTia.sensorProvider);
                WelbeTia.sensorProvider.frozen = false;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.imageView = view.findViewById(R.id.catAnimation);
        this.progressBar = view.findViewById(R.id.calProgress);
        this.doneButton = view.findViewById(R.id.bsButton);
        if (!this.calType) {
            this.startCalibration();
        }
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so that a second tap cannot call onCalibrated again.
                doneButton.setEnabled(false);
                if (calType) {
                    WelbeTia.sensorProvider.angleListener = null;
                    WelbeTia.sensorProvider.sensorManager.unregisterListener(WelbeTia.sensorProvider);
                    WelbeTia.sensorProvider.frozen = false;
                } else {
                    WelbeTia.sensorProvider.angleListener = null;
                }
                if (listener != null) {
                    listener.onCalibrated(animation);
                }
            }
        });
        doneButton.setEnabled(true);
    }

    @Override
    public void onAngles(float azimuth, float pitch, float roll) {
        // Read once and then raised by 10 per newly met goal, so several goals met in one reading
        // all add up.
        int currentProgress = progressBar.getProgress();

        // Count the distinct azimuth sectors the device has pointed at
        if (!sweepDone && visitedSectors.add((int) ((azimuth + Math.PI) / (double) sectorWidth))) {
            // Progress is added only at the 10th distinct sector; the earlier sectors add nothing.
            if (visitedSectors.size() >= 10) {
                sweepDone = true;
                currentProgress += 10;
                progressBar.setProgress(currentProgress);
            }
        }

        if (!pitchLowDone && pitch <= pitchRange[0]) {
            pitchLowDone = true;
            currentProgress += 10;
            progressBar.setProgress(currentProgress);
        }

        if (!pitchHighDone && pitch >= pitchRange[1]) {
            pitchHighDone = true;
            currentProgress += 10;
            progressBar.setProgress(currentProgress);
        }

        // Any negative roll down to -150° counts, so a roll of -0.1 already sets the flag.
        if (!rollLeftDone && roll >= rollRange[0] && roll < 0) {
            rollLeftDone = true;
            currentProgress += 10;
            progressBar.setProgress(currentProgress);
        }

        if (!rollRightDone && roll <= rollRange[1] && roll > 0) {
            rollRightDone = true;
            currentProgress += 10;
            progressBar.setProgress(currentProgress);
        }

        // The five goals add 50 in total; the teardown matches the one the done button runs.
        if (sweepDone && pitchLowDone && pitchHighDone && rollLeftDone && rollRightDone) {
            doneButton.setEnabled(false);

            if (this.calType) {
                WelbeTia.sensorProvider.angleListener = null;
                WelbeTia.sensorProvider.sensorManager.unregisterListener(WelbeTia.sensorProvider);
                WelbeTia.sensorProvider.frozen = false;
            } else {
                WelbeTia.sensorProvider.angleListener = null;
            }

            if (listener != null) {
                listener.onCalibrated(this.animation);
            }
        }
    }
}
