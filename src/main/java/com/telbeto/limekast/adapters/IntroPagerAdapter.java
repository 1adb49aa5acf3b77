package com.telbeto.limekast.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.database.AppConfig;

/**
 * Intro pages, one per slide of the server's app intro (AppConfig.introTexts and introImages,
 * same index): the slide's image above its text.
 */
public class IntroPagerAdapter extends FragmentPagerAdapter {

    public Context context;

    public IntroPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return IntroPageFragment.newInstance(AppConfig.introTexts[position], AppConfig.introImages[position]);
    }

    /**
     * No intro loaded counts as no pages.
     */
    @Override
    public int getCount() {
        return AppConfig.introTexts == null ? 0 : AppConfig.introTexts.length;
    }

    /**
     * One intro slide. The image (a URL) is loaded with Glide; a slide without one shows only its
     * text.
     */
    public static class IntroPageFragment extends Fragment {

        public static IntroPageFragment newInstance(String text, String image) {
            IntroPageFragment page = new IntroPageFragment();
            Bundle args = new Bundle();
            args.putString("introText", text);
            args.putString("introImage", image);
            page.setArguments(args);
            return page;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_intro_page, container, false);
            ((TextView) view.findViewById(R.id.intro_text)).setText(getArguments().getString("introText"));

            ImageView imageView = (ImageView) view.findViewById(R.id.intro_image);
            String image = getArguments().getString("introImage");
            if (image == null || image.isEmpty()) {
                imageView.setVisibility(View.GONE);
            } else {
                Glide.with(this).load(image).into(imageView);
            }
            return view;
        }
    }
}
