/*
 * Inflates a notice layout, and when its check button is tapped, swaps the prompt for a warning:
 * the button, title and picture are hidden and the warning text is shown. The click handler finds
 * these views through the captured root view. The change is one-way, since nothing in this
 * fragment shows the prompt again.
 */
package com.welbetia.ar.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welbetia.ar.R;

public class GyroscopeMissingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_gyroscope_missing, container, false);

        final Button leftButton = root.findViewById(R.id.gyroCheckButton);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replace the prompt with the warning
                leftButton.setVisibility(View.GONE);
                TextView labelGray = root.findViewById(R.id.bs_title);
                labelGray.setVisibility(View.GONE);

                TextView labelBlack = root.findViewById(R.id.gyrocheckWarning);
                labelBlack.setVisibility(View.VISIBLE);
                
                ImageView resultImage = root.findViewById(R.id.dialogPic);

                resultImage.setVisibility(View.GONE);
            }
        });

        return root;
    }
}
