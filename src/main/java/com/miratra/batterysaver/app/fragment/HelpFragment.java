/*
 * Shows a help screen with three collapsible sections (how to use, FAQ, battery-saving tips), each
 * toggled by its own image button, plus a back button. onViewCreated looks up each section's
 * layout and button and registers the fragment as the click listener for all four buttons. onClick
 * then expands or collapses a section and swaps its icon between ic_close (open) and ic_add
 * (closed). Opening a section also calls the close helpers for the other two, so opening one
 * through its button leaves the rest collapsed.
 */
package com.miratra.batterysaver.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miratra.batterysaver.R;

public class HelpFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = HelpFragment.class.getSimpleName();

    /**
     * Each details layout is paired with the image button of the same prefix, and its visibility
     * is the only record of whether that section is open.
     */
    private LinearLayout howToUseDetailsLayout, faqDetailsLayout, batterySavingTipsDetailsLayout;
    private ImageView howToUseAppImageView, faqImageView, batterySavingTipsImageView;
    private ImageView backBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false so the container attaches the view itself; the child views are
        // looked up later in onViewCreated.
        return inflater.inflate(R.layout.fr_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // These lookups must complete before any click arrives, because onClick and the close
        // helpers use the fields without null checks.
        howToUseAppImageView = (ImageView) view.findViewById(R.id.how_to_use_imageView);
        howToUseDetailsLayout = (LinearLayout) view.findViewById(R.id.how_to_use_details_layout);
        faqImageView = (ImageView) view.findViewById(R.id.faq_imageView);
        faqDetailsLayout = (LinearLayout) view.findViewById(R.id.faq_details_layout);
        batterySavingTipsImageView = (ImageView) view.findViewById(R.id.battery_saving_tips_imageView);
        batterySavingTipsDetailsLayout = (LinearLayout) view.findViewById(R.id.battery_saving_tips_details_layout);
        backBtn = (ImageView) view.findViewById(R.id.help_back_btn);

        howToUseAppImageView.setOnClickListener(this);
        faqImageView.setOnClickListener(this);
        batterySavingTipsImageView.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each section case follows one rule. A VISIBLE layout becomes GONE and its button shows
        // ic_add; otherwise the layout becomes VISIBLE with ic_close and the other two sections
        // are collapsed. For example, with FAQ open, tapping the how-to-use button shows
        // how-to-use, then closeFAQDetailsView hides FAQ and resets its icon.
        switch (v.getId()) {
            case R.id.how_to_use_imageView:
                if (howToUseDetailsLayout.getVisibility() == View.VISIBLE) {
                    howToUseDetailsLayout.setVisibility(View.GONE);
                    howToUseAppImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_add));
                } else {
                    howToUseDetailsLayout.setVisibility(View.VISIBLE);
                    howToUseAppImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
                    closeFAQDetailsView();
                    closeBatterySavingTipsDetailsView();
                }
                break;
            case R.id.faq_imageView:
                if (faqDetailsLayout.getVisibility() == View.VISIBLE) {
                    faqDetailsLayout.setVisibility(View.GONE);
                    faqImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_add));
                } else {
                    faqDetailsLayout.setVisibility(View.VISIBLE);
                    faqImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
                    closeHowToUseDetailsView();
                    closeBatterySavingTipsDetailsView();
                }
                break;
            case R.id.battery_saving_tips_imageView:
                if (batterySavingTipsDetailsLayout.getVisibility() == View.VISIBLE) {
                    batterySavingTipsDetailsLayout.setVisibility(View.GONE);
                    batterySavingTipsImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_add));
                } else {
                    batterySavingTipsDetailsLayout.setVisibility(View.VISIBLE);
                    batterySavingTipsImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
                    closeHowToUseDetailsView();
                    closeFAQDetailsView();
                }
                break;
            case R.id.help_back_btn:
                // Ends the hosting activity instead of popping a fragment back stack.
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    /**
     * Collapses a section only if it is visible, so calling it on a closed section changes neither
     * layout nor icon; the other two helpers follow the same pattern.
     */
    private void closeHowToUseDetailsView() {
        if (howToUseDetailsLayout.getVisibility() == View.VISIBLE) {
            howToUseDetailsLayout.setVisibility(View.GONE);
            howToUseAppImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_add));
        }
    }

    private void closeFAQDetailsView() {
        if (faqDetailsLayout.getVisibility() == View.VISIBLE) {
            faqDetailsLayout.setVisibility(View.GONE);
            faqImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_add));
        }
    }

    private void closeBatterySavingTipsDetailsView() {
        if (batterySavingTipsDetailsLayout.getVisibility() == View.VISIBLE) {
            batterySavingTipsDetailsLayout.setVisibility(View.GONE);
            batterySavingTipsImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_add));
        }
    }

}
