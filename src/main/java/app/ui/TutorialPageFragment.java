/*
 * Builds one tutorial page from its position argument. Title, description and background image are
 * looked up by resource name from that position, and pages 1 and 4 show extra views: a
 * notification-permission block, and a start layout with both of its buttons disabled.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welbetia.ar.R;

public class TutorialPageFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_tutorial_home, container, false);
		// The fragment must carry arguments with a "FragmentPosition" int; without arguments this
		// throws, and a missing key gives 0.
		int tutorialPosition = this.getArguments().getInt("FragmentPosition");

		// Position 3, for example, looks up tutorial_title_page_3; getIdentifier returns 0 for an
		// unknown name, and getString(0) below would then throw.
		int titleId = getResources().getIdentifier( String.format("tutorial_title_page_%s", tutorialPosition), "string", getActivity().getBaseContext().getPackageName());

		int resId = getResources().getIdentifier( String.format("tutorial_description_page_%s", tutorialPosition), "string", getActivity().getBaseContext().getPackageName());


		// Pages 0 and 5 keep the layout's own background; every other page loads
		// tutorial_image_page_N as a drawable.
		if(tutorialPosition != 0 && tutorialPosition != 5)
		{
			int imageId = getResources().getIdentifier(String.format("tutorial_image_page_%s", tutorialPosition), "drawable", getActivity().getBaseContext().getPackageName());

			// set background if page is not 0 or 5
			ImageView imageView = view.findViewById(R.id.background);
			imageView.setImageResource(imageId);
		}

		if(tutorialPosition == 1)
		{
			view.findViewById(R.id.icon_layout).setVisibility(View.VISIBLE);
			ImageView iconView = view.findViewById(R.id.feature);
			iconView.setImageResource(R.drawable.ic_tutorial_notification);

			TextView titleView = view.findViewById(R.id.title);
			titleView.setText(getString(R.string.notifications_permissions));
			titleView.setVisibility(View.VISIBLE);

			TextView mTextView = view.findViewById(R.id.capture_instructions);
			mTextView.setVisibility(View.VISIBLE);
			mTextView.setText(getString(R.string.notifications_permissions_description));
		}

		if(tutorialPosition == 4)
		{
			view.findViewById(R.id.startLayout).setVisibility(View.VISIBLE);
			View button = view.findViewById(R.id.tutorial_button);
			button.setEnabled(false);
			View skipButton = view.findViewById(R.id.skip_tutorial_button);
			skipButton.setEnabled(false);
		}

		// Title and description are set for every page, after the page-specific blocks.
		TextView mTextView = view.findViewById(R.id.tutorialTitle);
		mTextView.setText(getString(titleId));

		TextView mTextView2 = view.findViewById(R.id.description);
		mTextView2.setText(getString(resId));

		return view;
	}
}
