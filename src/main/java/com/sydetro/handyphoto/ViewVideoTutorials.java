/*
 * Shows a paged gallery of tutorial cards and opens the matching video link when one is tapped.
 * inflateTutorials sizes the cards to the screen, builds one TutPageFragment per page through a
 * FragmentPagerAdapter along with a row of page indicators, and keeps the index of the first
 * visible card so a recreated activity reopens at the same card. Each card is filled from one row
 * of KTutorialResources and carries that row's view id, which onTutorialClick maps to a URL.
 * Opening a link shows a progress overlay that swallows clicks and starts a chooser activity for
 * result; onActivityResult then starts the chosen intent and hides the overlay.
 */
package com.sydetro.handyphoto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.sydetro.handyphoto.utils.Fonts;

import java.util.List;

/**
 * Its own onClick and each page fragment's onClick both route to onTutorialClick, so a card or
 * button behaves the same wherever the listener is attached.
 */
public class ViewVideoTutorials extends FragmentActivity implements View.OnClickListener {

    /**
     * Left non-final so replaceURLs can reassign every tutorial link; onTutorialClick reads them
     * at click time, so a reassignment takes effect on the next tap.
     */
    private static String URL_TUTORIAL_GENERAL        = "http://www.youtube.com/watch?v=CukEIFl2ioQ";
    private static String URL_TUTORIAL_UNCROP_IMAGES  = "http://www.youtube.com/watch?v=wnBsXC_K1-I";
    private static String URL_TUTORIAL_STRAIGHTEN     = "http://www.youtube.com/watch?v=_Wukd9lak4M";
    private static String URL_TUTORIAL_RETOUCH        = "http://www.youtube.com/watch?v=MVhLPm8CeCE";
    private static String URL_TUTORIAL_CLONE          = "http://www.youtube.com/watch?v=Pnx8_RTY_Uw";
    private static String URL_TUTORIAL_MOVEME         = "http://www.youtube.com/watch?v=QwL-F0bI1Qw";
    private static String URL_TUTORIAL_ADJUST         = "http://www.youtube.com/watch?v=AAn6e451kiA";
    private static String URL_TUTORIAL_FILTERS        = "http://www.youtube.com/watch?v=4PaXZOR3meU&list=UUFtW1wbykCuqLcAXrPpiddg&index=7";
    private static String URL_TUTORIAL_TEXTURES       = "http://www.youtube.com/watch?v=SPWm3zJLb5s&list=UUFtW1wbykCuqLcAXrPpiddg&index=6";
    private static String URL_TUTORIAL_FRAMES         = "http://www.youtube.com/watch?v=rqqdZ1IxMcA&list=UUFtW1wbykCuqLcAXrPpiddg";

    /**
     * One row per card, in display order: the view id given to the card, the tablet picture or
     * phone tool icon, the phone picture, the header text and the body text. The row count drives
     * both the page count and the indicator count.
     */
    private final static int[][] KTutorialResources = {
       { R.id.tutGeneralOverview,    R.drawable.tut_general_selector,        R.drawable.tut_general_selector,          R.string.ios_general_overview_len16,                                               R.string.ios_acquaint_yourself_with_the_app_to_start_creating_with_its_complete_set_of_powerful_photo_editing_toolsd_len103 },
       { R.id.tutAdjust,             R.drawable.tut_adjust_selector,         R.drawable.tut_adjust_selector_phone,     R.string.ios_making_tonal_and_color_adjustments_selectively_with_the_tonecolor_tool_len71,         R.string.ios_use_the_selective_editing_options_to_make_your_photos_look_vivid_and_vibrantd_len77 },
       { R.id.tutUncropImages,       R.drawable.tut_uncrop_selector,         R.drawable.tut_uncrop_selector_phone,     R.string.ios_uncropping_images_with_magic_crop_len33,                                              R.string.ios_crop_and_uniquely_expand_images_with_the_handy_photos_magic_crop_toold_len73 },
       { R.id.tutStraightenHorizon,  R.drawable.tut_straighten_selector,     R.drawable.tut_straighten_selector_phone, R.string.ios_straightening_uneven_horizons_with_magic_crop_len45,                                  R.string.ios_straighten_crooked_horizon_lines_in_photos_while_keeping_their_sized_len68 },
       { R.id.tutRetouch,            R.drawable.tut_retouch_selector,        R.drawable.tut_retouch_selector_phone,    R.string.ios_removing_unwanted_content_with_the_retouch_tool_len47,                                R.string.ios_make_your_photos_perfectly_clear_by_removing_unwanted_content_from_them_fast_and_easilyd_len88 },
       { R.id.tutClone,              R.drawable.tut_clone_selector,          R.drawable.tut_clone_selector_phone,      R.string.ios_using_the_handy_photos_clone_stamp_tool_len42,                                        R.string.ios_clone_content_in_your_photos_to_repair_the_background_in_them_or_to_duplicate_objectsd_len86 },
       { R.id.tutFilters,            R.drawable.tut_filters_selector,        R.drawable.tut_filters_selector_phone,    R.string.ios_applying_the_handy_photos_filters_partially_len46,                                    R.string.ios_combine_the_apps_filters_within_your_images_to_create_truly_artistic_effects_in_themd_len88 },
       { R.id.tutMoveme,             R.drawable.tut_moveme_selector,         R.drawable.tut_moveme_selector_phone,     R.string.ios_moving_objects_with_the_move_me_tool_len36,                                           R.string.ios_make_your_photos_motionless_objects_come_alive_and_arrange_them_all_as_desiredd_len82 },
       { R.id.tutTextures,           R.drawable.tut_textures_selector,       R.drawable.tut_textures_selector_phone,   R.string.ios_applying_the_handy_photos_textures_partially_len47,                                  R.string.ios_give_your_photos_or_its_parts_a_tactile_look_by_using_the_tools_partial_application_modesd_len93},
       { R.id.tutFrames,             R.drawable.tut_frames_selector,         R.drawable.tut_frames_selector_phone,     R.string.ios_applying_the_handy_photos_frames_len35,                                               R.string.ios_make_your_photos_look_complete_and_more_personal_with_the_handy_photos_pack_of_frames_of_different_categoriesd_len113},
    };

    /**
     * Index into KTutorialResources of the first card on the selected page; it is saved across
     * recreation so the pager can reopen on the page that holds it, even if the number of cards
     * per page changes.
     */
    private int m_first_visible_item_id;
    private final static String KFirstVisibleItemKey = "FirstVisibleItem";
    /**
     * Most recently created instance, let go when it is destroyed; the static progress helpers act
     * on it, so callers without an activity reference can show the overlay.
     */
    private static Activity m_tutorials_activity;


    /**
     * Optional hooks installed through the static setters; when they are unset, onCreate and
     * onStart skip them.
     */
    private static IUPSWMobiroo UPSWAppPass;
    public static void setUPSWMobiroo(final IUPSWMobiroo aAppPass)
    {
        UPSWAppPass = aAppPass;
    }
    private static IUPSWAusp UPSWAusp;
    public static void setUPSWAusp(final IUPSWAusp aAppPass)
    {
        UPSWAusp = aAppPass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_tutorials);

        if (UPSWAppPass != null)
            UPSWAppPass.getInstanceWithStartAuth(this, this);

        // Must be restored before inflateTutorials, which derives the starting page from it; on a
        // fresh start it stays 0, the first page.
        if(savedInstanceState != null) {
            m_first_visible_item_id = savedInstanceState.getInt(KFirstVisibleItemKey, 0);
        }

        inflateTutorials();

        m_tutorials_activity = this;

        ViewGroup root = (ViewGroup)findViewById(android.R.id.content);
        Fonts.applyFontToViewHierarchy(root, Fonts.get(this, "fonts/Roboto-Light.ttf"));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if no newer instance has replaced it, so destroying an
        // old instance after rotation does not null out the live one.
        if (m_tutorials_activity == this)
            m_tutorials_activity = null;
        super.onDestroy();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onSaveInstanceState(Bundle outState) {

        // On a configuration change every pager fragment is removed before state is saved, so the
        // recreated adapter builds each page again through getItem with the padding and cards per
        // page of the new screen, instead of restoring pages laid out for the old one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if(isChangingConfigurations()) {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                for(Fragment fragment : fragments) {
                    transaction.remove(fragment);
                }
                transaction.commit();
            }
        }

        outState.putInt(KFirstVisibleItemKey, m_first_visible_item_id);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void finish() {

        // Clears FirstScreenMenu's long-operation state before closing; the transition override
        // has to come right after super.finish() to replace the default exit animation.
        FirstScreenMenu.FinishLongOperation();

        super.finish();
        overridePendingTransition(R.anim.show_tutorials, R.anim.hide_tutorials);
    }

    /**
     * Posted to the UI thread so it can be called from any thread; it needs a live instance in
     * m_tutorials_activity and a ProgressLayout view in that instance's layout.
     */
    public static void StartLongOperation() {

        m_tutorials_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                View progress_layout = m_tutorials_activity.findViewById(R.id.ProgressLayout);

                // Keeps the swallowed taps on the overlay silent.
                progress_layout.setSoundEffectsEnabled(false);

                // swallow clicks while the progress overlay is shown
                progress_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                progress_layout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the overlay again on the UI thread; onActivityResult calls it after every result,
     * whether or not the chooser succeeded.
     */
    private void FinishLongOperation() {

        m_tutorials_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                m_tutorials_activity.findViewById(R.id.ProgressLayout).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Sizes the cards to the screen, then wires the pager, its indicators and the saved start page
     * together.
     */
    private void inflateTutorials() {

        final Resources resources = getResources();
        final DisplayMetrics dm = resources.getDisplayMetrics();

        final boolean is_tablet = ViewCommon.isThisATablet(this);

        // Card width in pixels: 375dp on tablets in either orientation, 500dp on phones in
        // landscape and 200dp on phones in portrait.
        int item_width;
        if(dm.widthPixels > dm.heightPixels) {
            item_width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                is_tablet ? 375 : 500, dm);
        }
        else {
            item_width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                is_tablet ? 375 : 200, dm);
        }

        // Number of cards that fit across the width, at least one. Example: a tablet in landscape
        // 2560px wide at density 2 has 750px cards, so 2560 / 750 gives 3 per page with 310px left
        // over.
        int items_per_page = Math.max(dm.widthPixels / item_width, 1);

        // drop one item when the leftover space per item would be too small
        if(((float)(dm.widthPixels % item_width) / (float)items_per_page) <
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm) &&
                        items_per_page > 1) {
            // Continuing the example, 310 / 3 is about 103px, which is above the 20px that 10dp
            // gives at density 2, so three cards stay; with only 10px left over, 10 / 3 is about
            // 3px and the page drops to two cards.
            items_per_page--;
        }

        // Half of the leftover width, used as the left and right padding of each page; in the
        // example, 310px left over gives 155px on each side.
        final int padding = (dm.widthPixels % item_width) / 2;

        // Pages needed for all rows, rounded up: 10 rows at 3 per page give 4 pages, the last one
        // holding a single card.
        final int pages_count = (int)Math.ceil(KTutorialResources.length * 1.0f / items_per_page);

        final ViewPager pager = (ViewPager)findViewById(R.id.pageViewTutorials);

        // Effectively final copy for the anonymous classes, since items_per_page may be
        // decremented above.
        final int items_per_page2 = items_per_page;
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return pages_count;
            }

            @Override
            public Fragment getItem(int position) {
SystemOperations.d("!!! init");
                // Every page gets the same padding and card count; only the position changes which
                // rows it shows.
                return TutPageFragment.init(padding, position, items_per_page2);
            }
        });

        final ViewGroup indicators = (ViewGroup)findViewById(R.id.tutorialsIndicatorsView);
        // One indicator per page, the same count as pages_count.
        addIndicators(indicators, (int)Math.ceil(KTutorialResources.length * 1.0f / items_per_page));
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Stores the first row of the selected page, so page 2 at 3 per page gives row 6.
                m_first_visible_item_id = items_per_page2 * position;
                highlightIndicator(indicators, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Maps the saved row onto the current layout: row 6 saved at 3 per page becomes page 6
        // after rotating to 1 per page, and row 0 always gives page 0.
        final int current_page = m_first_visible_item_id / items_per_page;
SystemOperations.d("!!! m_first_visible_item_id = " + m_first_visible_item_id + " items_per_page = " + items_per_page +  " current_page = " + current_page);

        // Posted so the page change and the highlight run on a later pass of the main loop, after
        // onCreate has finished.
        new Handler().post(new Runnable() {

            @Override
            public void run() {

                pager.setCurrentItem(current_page, true);
                highlightIndicator(indicators, current_page);
            }
        });
    }

    /**
     * Clears every indicator's selected state, then selects one; index must be below the indicator
     * count, since getChildAt returns null past the end.
     */
    private void highlightIndicator(ViewGroup indicatorsGroup, int index) {

        final int count = indicatorsGroup.getChildCount();
        for(int i = 0; i < count; ++i) {
            indicatorsGroup.getChildAt(i).setSelected(false);
        }

        indicatorsGroup.getChildAt(index).setSelected(true);
        indicatorsGroup.invalidate();
    }

    public static class TutPageFragment extends Fragment implements View.OnClickListener {

        /**
         * Copied from the arguments bundle in onCreate; the bundle is what survives when the
         * system recreates the fragment, which fields set directly would not.
         */
        private int padding;
        private int page_id;
        private int items_per_page;

        private static String PADDING = "Padding";
        private static String PAGE_ID = "PageId";
        private static String ITEMS_PER_PAGE = "ItemsPerPage";

        /**
         * Factory that stores the values as arguments rather than constructor parameters, because
         * fragments are recreated through their no-argument constructor.
         */
        static TutPageFragment init(int padding, int page_id, int items_per_page) {

            TutPageFragment fragment = new TutPageFragment();
            Bundle args = new Bundle();
            args.putInt(PADDING, padding);
            args.putInt(PAGE_ID, page_id);
            args.putInt(ITEMS_PER_PAGE, items_per_page);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle stored_args = getArguments();
            // Without arguments all three default to 0, and a count of 0 leaves the page empty.
            padding = stored_args != null ? stored_args.getInt(PADDING) : 0;
            page_id = stored_args != null ? stored_args.getInt(PAGE_ID) : 0;
            items_per_page = stored_args != null ? stored_args.getInt(ITEMS_PER_PAGE) : 0;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            final Context context = container.getContext();

            final ViewGroup root = createPage(context, padding, padding);
            final Resources resources = context.getResources();
            final DisplayMetrics dm = resources.getDisplayMetrics();

            final boolean is_tablet = ViewCommon.isThisATablet(context);
            final boolean is_landscape = dm.widthPixels > dm.heightPixels;

            // Shows rows from page_id * items_per_page up to the next page's first row, clipped at
            // the end of the table: page 3 at 3 per page shows only row 9.
            for(int i = page_id * items_per_page; i < (page_id + 1) * items_per_page &&
                i < KTutorialResources.length; ++i) {
                View item = inflater.inflate(R.layout.view_tutorials_item, root, false);
                // The fragment itself is the click listener and forwards to onTutorialClick with
                // its host activity.
                configureItem(item, KTutorialResources[i], is_tablet, is_landscape, this);
                root.addView(item);
            }

            // Centres the padded row of cards inside a full-size frame.
            return wrapPage(root);
        }

        private ViewGroup createPage(Context context, int left_padding, int right_padding) {

            ViewGroup root = new LinearLayout(context);

            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            root.setPadding(left_padding, 0, right_padding, 0);

            return root;
        }

        @Override
        public void onClick(View v) {
            onTutorialClick(v, getActivity());
        }
    }

    /**
     * Wraps a page in a transparent frame that fills the pager, with the page at its natural size
     * centred inside it.
     */
    private static ViewGroup wrapPage(View page) {

        final FrameLayout page_frame = new FrameLayout(page.getContext());
                page_frame.setBackgroundColor(Color.TRANSPARENT);
                page_frame.setClickable(false);
                page_frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));

        final FrameLayout.LayoutParams wrapped_page_layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

        wrapped_page_layout.gravity = Gravity.CENTER;
        page.setLayoutParams(wrapped_page_layout);

        page_frame.addView(page);

        return page_frame;
    }

    /**
     * Fills one inflated card from a KTutorialResources row; a card whose root is not a
     * LinearLayout is left as inflated, with no id and no click listener.
     */
    private static void configureItem(View item, int[] data, boolean is_tablet, boolean is_landscape, View.OnClickListener listener) {

        if(item instanceof LinearLayout) {

            LinearLayout ll_item = (LinearLayout)item;

            // The row's id is how onTutorialClick later tells which tutorial was tapped.
            ll_item.setId(data[0]);

            ImageView tutorial_icon;
            ImageView tutorial_picture;
            // Tablets show column 1 as the picture; phones use column 1 as a tool icon and column
            // 2 as the picture, and stack the icon and the text vertically in portrait.
            if(is_tablet) {
                tutorial_picture = (ImageView)ll_item.findViewById(R.id.tutorialImage);
                tutorial_picture.setImageResource(data[1]);
            }
            else {
                ll_item.setOrientation(!is_landscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                tutorial_icon = (ImageView)ll_item.findViewById(R.id.tutorialToolIcon);

                // The overview row has no tool icon on phones, so its icon view is removed from
                // the layout.
                if(data[0] == R.id.tutGeneralOverview) {
                    tutorial_icon.setVisibility(View.GONE);
                }
                else {
                    tutorial_icon.setImageResource(data[1]);
                    if(is_landscape)
                        changeGravity(tutorial_icon, Gravity.BOTTOM | Gravity.RIGHT);
                }

                tutorial_picture = (ImageView)ll_item.findViewById(R.id.tutorialImage);
                tutorial_picture.setImageResource(data[2]);
            }

            final TextView text_header = (TextView)ll_item.findViewById(R.id.tutorialHeaderText);
            final TextView text_main   = (TextView)ll_item.findViewById(R.id.tutorialMainText);

            text_header.setText(data[3]);
            text_main.setText(data[4]);

            // Cards on a phone in landscape align their text left both inside the text views and
            // within their parent.
            if(!is_tablet && is_landscape) {
                text_header.setGravity(Gravity.LEFT);
                text_main.setGravity(Gravity.LEFT);
                changeGravity(text_header, Gravity.LEFT);
                changeGravity(text_main, Gravity.LEFT);
            }

            ll_item.setOnClickListener(listener);
        }
    }

    /**
     * Only frame and linear layout params carry gravity here; views with any other params are left
     * unchanged.
     */
    private static void changeGravity(View view, int new_gravity) {

        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params instanceof FrameLayout.LayoutParams)
            ((FrameLayout.LayoutParams)params).gravity = new_gravity;
        else if(params instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams)params).gravity = new_gravity;
    }


    /**
     * Clears existing children first, so calling it again leaves exactly count indicators.
     */
    private void addIndicators(ViewGroup indicators, int count) {

        indicators.removeAllViews();

        for(int i = 0; i < count; ++i) {
            indicators.addView(createIndicator(indicators.getContext()));
        }
    }

    private View createIndicator(Context context) {

        ImageView image = new ImageView(context);

        image.setImageResource(R.drawable.indicator);

        LinearLayout.LayoutParams indicator_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        Resources resources = context.getResources();
        // The same margin is applied to the left and right of each indicator.
        int offset = (int)resources.getDimension(R.dimen.help_page_indicators_left_right_margins);

        indicator_lp.setMargins(offset, 0, offset, 0);
        image.setLayoutParams(indicator_lp);

        return image;
    }

    /**
     * Static so page fragments can route their cards here with their host activity. Ids with no
     * match do nothing, and the close button id finishes the activity instead of opening a link.
     */
    public static void onTutorialClick(View v, Activity activity) {

        int view_id = v.getId();
        if(view_id == R.id.tutGeneralOverview)
            viewTutorial(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TUTORIAL_GENERAL)), activity);
        else if(view_id == R.id.tutUncropImages)
            viewTutorial(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TUTORIAL_UNCROP_IMAGES)), activity);
        else if(view_id == R.id.tutStraightenHorizon)
            viewTutorial(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TUTORIAL_STRAIGHTEN)), activity);
        else if(view_id == R.id.tutAdjust)
            viewTutorial(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TUTORIAL_ADJUST)), activity);
        else if(view_id == R.id.tutRetouch)
            viewTutorial(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TUTORIAL_RETOUCH)), activity);
        else if(view_id == R.id.tutClone)
            viewTutorial(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TUTORIAL_CLONE)), activity);
        else if(view_id == R.id.tutMoveme)
            viewTutorial(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TUTORIAL_MOVEME)), activity);
        else if(view_id == R.id.tutFilters)
            viewTutorial(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TUTORIAL_FILTERS)), activity);
        else if(view_id == R.id.tutTextures)
            viewTutorial(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TUTORIAL_TEXTURES)), activity);
        else if(view_id == R.id.tutFrames)
            viewTutorial(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TUTORIAL_FRAMES)), activity);
        else if(view_id == R.id.btnCloseTutorials)
            activity.finish();
    }

    /**
     * Shows the overlay first, then starts the chooser for the view intent with request code 503,
     * which onActivityResult watches for.
     */
    private static void viewTutorial(Intent action, Activity activity) {

        StartLongOperation();

        activity.startActivityForResult(DialogSaveOpen.createDialog(activity,action,0,0),503);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 503 launches DialogSaveOpen.ResolvedIntent; the overlay is
        // hidden afterwards whatever the result.
        if (requestCode == 503 && resultCode == Activity.RESULT_OK) {
            startActivity(DialogSaveOpen.ResolvedIntent);
        }

        FinishLongOperation();
    }

    @Override
    public void onClick(View v) {
        onTutorialClick(v, this);
    }

    /**
     * Points every tutorial link at a page on another host; uncrop and straighten then share one
     * page.
     */
    private void replaceURLs() {

        URL_TUTORIAL_GENERAL        = "http://www.partner.example/handyphoto/AppPass/function_common.html";
        URL_TUTORIAL_ADJUST         = "http://www.partner.example/handyphoto/AppPass/function_color.html";
        URL_TUTORIAL_FILTERS        = "http://www.partner.example/handyphoto/AppPass/function_filter.html";
        URL_TUTORIAL_TEXTURES       = "http://www.partner.example/handyphoto/AppPass/function_texture.html";
        URL_TUTORIAL_FRAMES         = "http://www.partner.example/handyphoto/AppPass/function_frame.html";
        URL_TUTORIAL_UNCROP_IMAGES  = "http://www.partner.example/handyphoto/AppPass/function_magic.html";
        URL_TUTORIAL_STRAIGHTEN     = "http://www.partner.example/handyphoto/AppPass/function_magic.html";
        URL_TUTORIAL_RETOUCH        = "http://www.partner.example/handyphoto/AppPass/function_retouch.html";
        URL_TUTORIAL_CLONE          = "http://www.partner.example/handyphoto/AppPass/function_copy_stamp.html";
        URL_TUTORIAL_MOVEME         = "http://www.partner.example/handyphoto/AppPass/function_moveme.html";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Runs on each start, not only on creation.
        if (UPSWAusp != null)
            UPSWAusp.getInstance(this);
    }
}
