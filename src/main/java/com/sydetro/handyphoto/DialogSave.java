/*
 * Lets the user choose how an image leaves the app (saved, or sent to another app) along with its
 * size and format, and returns that choice to the caller as a RESULT_OK intent with action, size
 * and format extras. If the "dialog_save" preferences hold a remembered action, onCreate returns
 * that stored choice at once without showing any layout, after first checking that a send target's
 * package is still enabled and permitted. Otherwise the size and format button groups start from
 * remembered or caller-supplied values. Send targets are laid out in a paged ViewPager with one
 * indicator per page, and each size or format tap is written straight to preferences. The "don't
 * ask again" checkbox decides whether a picked target is stored for later runs.
 */
package com.sydetro.handyphoto;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sydetro.handyphoto.R;
import com.sydetro.handyphoto.utils.ActivityResolver;
import com.sydetro.handyphoto.utils.Device;

public class DialogSave extends FeedbackActivity implements View.OnClickListener, ExportWithAdapter.OnClickPageItemListener {

    /**
     * These keys name both the result extras and the stored preference entries, so one value read
     * from preferences can be copied straight into the result bundle.
     */
    public static final String KEY_ACTION = "action";
    public static final int ACTION_SAVE = 0;
    public static final int ACTION_SEND = 1;
    private static final int ACTION_UNDEFINED = -1;
    public static final String KEY_SIZE = "size";
    public static final int SIZE_ORIGINAL = 0;
    public static final int SIZE_LARGE = 1;
    public static final int SIZE_MEDIUM = 2;
    public static final int SIZE_SMALL = 3;
    public static final String KEY_FORMAT = "format";
    public static final int FORMAT_JPG = 401;
    public static final int FORMAT_PNG = 402;
    public static final int FORMAT_TIFF = 403;

    private static final String KEY_CLASS_NAME = "class_name";
    private static final String KEY_PACKAGE_NAME = "package_name";
    private static final String PREFS_NAME = "dialog_save";
    private static final String KEY_REMEMBER_CHOICE = "remember_choice";

    /**
     * Bundle key for the position of the first target shown, kept across activity recreation so
     * the pager can reopen on the same page.
     */
    private static final String KEY_FIRST_ITEM_INDEX = "index";

    /**
     * Static hooks are set from outside; onCreate and onStart call them only when they are not
     * null.
     */
    private static IUPSWMobiroo UPSWAppPass;

    public static void setUPSWMobiroo(IUPSWMobiroo UPSWAppPass) {
        DialogSave.UPSWAppPass = UPSWAppPass;
    }

    private static IUPSWAusp UPSWAusp;

    public static void setUPSWAusp(IUPSWAusp UPSWAusp) {
        DialogSave.UPSWAusp = UPSWAusp;
    }

    /**
     * Maps button view ids to size and format codes. The maps are static, so the initializer below
     * fills them once and every instance shares them; onClick looks codes up by id, and onCreate
     * reverses the size map by value.
     */
    protected static final SparseIntArray m_id_size_map = new SparseIntArray();
    protected static final SparseIntArray m_id_format_map = new SparseIntArray();
    protected int m_size;
    protected int m_format;
    protected int m_first_item_index;
    protected ViewGroup m_group_size;
    protected ViewGroup m_group_format;
    protected CheckBox m_dont_ask_again;

    static {
        m_id_format_map.put(R.id.btnJpg, FORMAT_JPG);
        m_id_format_map.put(R.id.btnPng, FORMAT_PNG);
        m_id_format_map.put(R.id.btnTiff, FORMAT_TIFF);

        m_id_size_map.put(R.id.btnOriginal, SIZE_ORIGINAL);
        m_id_size_map.put(R.id.btnLarge, SIZE_LARGE);
        m_id_size_map.put(R.id.btnMedium, SIZE_MEDIUM);
        m_id_size_map.put(R.id.btnSmall, SIZE_SMALL);
    }

    // Returns true if Dialog was skipped because default settings are found.
    private boolean openWithDefaultActivity() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Only onClickPageItem writes KEY_ACTION, and only while the checkbox is checked, so the
        // default ACTION_UNDEFINED means no target was ever remembered.
        int action = prefs.getInt(KEY_ACTION, ACTION_UNDEFINED);
        if (action == ACTION_UNDEFINED) return false;

        String packageName = prefs.getString(KEY_PACKAGE_NAME, null);
        String className = prefs.getString(KEY_CLASS_NAME, null);
        int size = prefs.getInt(KEY_SIZE, SIZE_ORIGINAL);
        int format = prefs.getInt(KEY_FORMAT, FORMAT_JPG);

        // A send goes out as the image send action the dialog listed its targets for.
        Intent intent = action == ACTION_SEND ? new Intent(ActivityResolver.ACTION_SEND_IMAGE) : new Intent();
        // A remembered save, or a target without a component, stores null names; the intent then
        // carries no explicit class, only the extras.
        if (packageName != null && className != null) {
            intent.setClassName(packageName, className);
        }
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ACTION, action);
        bundle.putInt(KEY_SIZE, size);
        bundle.putInt(KEY_FORMAT, format);
        intent.putExtras(bundle);

        // Only a send is verified. If the stored package is gone, disabled or lacks permission, no
        // result is set and onCreate goes on to show the dialog; a save is returned without any
        // check.
        if (action == ACTION_SEND && verifyIntent(packageName) == false) {
            return false;
        } else {
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs before the shortcut below, so it is called even when the dialog is
        // skipped.
        if (UPSWAppPass != null)
            UPSWAppPass.getInstanceWithStartAuth(this, this);
        // This must stay ahead of setContentView; everything after it assumes the layout exists.
        if (openWithDefaultActivity()) return;
        setContentView(R.layout.dialog_save);
        m_first_item_index = savedInstanceState == null ? 0 : savedInstanceState.getInt(KEY_FIRST_ITEM_INDEX, 0);
        // Builds the pager first, and it reads m_first_item_index, so the restore on the line
        // above must come before this call.
        initActions();
        m_dont_ask_again = (CheckBox) findViewById(R.id.checkBoxDontShowAgain);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With the flag set, both size and format come from preferences; without it, format comes
        // from the caller's extra and size is reset to original further down.
        boolean remember_choice = prefs.getBoolean(KEY_REMEMBER_CHOICE, false);
        if (remember_choice) {
            m_size = prefs.getInt(KEY_SIZE, SIZE_ORIGINAL);
            m_format = prefs.getInt(KEY_FORMAT, FORMAT_JPG);
            m_dont_ask_again.setChecked(remember_choice);
        } else
            m_format = getIntent().getIntExtra(KEY_FORMAT, FORMAT_JPG);

        // An unknown stored or passed format falls back to JPG, so the ternary below always has a
        // matching button.
        if (m_format != FORMAT_JPG && m_format != FORMAT_PNG && m_format != FORMAT_TIFF)
            m_format = FORMAT_JPG;

        m_group_format = (ViewGroup) findViewById(R.id.groupFormat);
        View btnJpg = initBtn(R.id.btnJpg);
        View btnPng = initBtn(R.id.btnPng);
        View btnTiff = initBtn(R.id.btnTiff);
        select(m_group_format, m_format == FORMAT_JPG ? btnJpg : m_format == FORMAT_PNG ? btnPng : btnTiff);

        m_group_size = (ViewGroup) findViewById(R.id.groupSize);
        View btnOriginal = initBtn(R.id.btnOriginal);
        initBtn(R.id.btnLarge);
        initBtn(R.id.btnMedium);
        initBtn(R.id.btnSmall);
        if (remember_choice) {
            // This reverse lookup finds the stored size value in the map and turns it back into a
            // button id, e.g. SIZE_MEDIUM gives R.id.btnMedium.
            View btnForSize = findViewById(m_id_size_map.keyAt(m_id_size_map.indexOfValue(m_size)));
            select(m_group_size, btnForSize);
        } else {
            select(m_group_size, btnOriginal);
            m_size = SIZE_ORIGINAL;
        }

        initBtn(R.id.btnClose);

        // Checking the box stores the current selections along with the flag; unchecking only
        // rewrites the flag and leaves the stored values in place.
        m_dont_ask_again.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) getCurrentSettings();
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(KEY_REMEMBER_CHOICE, isChecked);
                editor.commit();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Relies on initActions having set the adapter. For example, page 2 with capacity 6 saves
        // index 12.
        ViewPager pager = (ViewPager) findViewById(R.id.pagerActions);
        ExportWithAdapter adapter = (ExportWithAdapter) pager.getAdapter();
        // we should keep index of first available item.
        outState.putInt(KEY_FIRST_ITEM_INDEX, pager.getCurrentItem() * adapter.getPageCapacity());
        super.onSaveInstanceState(outState);    
    }

    /**
     * Registers this activity as the click listener and returns the view so callers can pass it to
     * select.
     */
    protected View initBtn(int id) {
        View btn = findViewById(id);
        btn.setOnClickListener(this);
        return btn;
    }

    protected void initActions() {
        ActivityResolver.ItemWithPriority<Intent> actionItems[] = ActivityResolver.getActivities(this,
                ActivityResolver.ACTION_SEND_IMAGE);

        final ViewPager actions = (ViewPager) findViewById(R.id.pagerActions);
        final ExportWithAdapter adapter = new ExportWithAdapter(this, actionItems, this);
        // Pages hold 4 items on tablets or in landscape, otherwise 6. The value also
        // scales the saved index.
        if (Device.getType(this) == Device.TABLET || Device.getOrientation(this) == Device.ORIENTATION_LANDSCAPE)
            adapter.setPageCapacity(4);
        else
            adapter.setPageCapacity(6);
        actions.setAdapter(adapter);
        // Posted to the view's queue, so the page change runs after onCreate returns. For example,
        // a saved index of 12 with capacity 6 gives page 2.
        actions.post(new Runnable() {
            @Override
            public void run() {
                actions.setCurrentItem((int) Math.ceil(m_first_item_index / adapter.getPageCapacity()));
            }
        });

        // Indicators are drawn for the current page, which is still 0 at this point; the posted
        // page change later reaches the listener set here and moves the highlight.
        initIndicators(actions);
    }

    private void initIndicators(ViewPager pager) {
        final ViewGroup indicators = (ViewGroup) findViewById(R.id.groupIndicators);
        PagerAdapter adapter = pager.getAdapter();

        // Adds one indicator per page, so indicator index equals page index, as select(ViewGroup,
        // int) expects.
        addIndicators(indicators, adapter.getCount());
        select(indicators, pager.getCurrentItem());

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                select(indicators, page);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnJpg || id == R.id.btnPng || id == R.id.btnTiff) {
            // Each tap is saved at once, so a remembered choice follows the latest tap even before
            // any target is picked.
            m_format = m_id_format_map.get(id);
            select(m_group_format, v);
            saveSettings(KEY_FORMAT, m_format);
        } else if (id == R.id.btnOriginal || id == R.id.btnLarge || id == R.id.btnMedium || id == R.id.btnSmall) {
            m_size = m_id_size_map.get(id);
            select(m_group_size, v);
            saveSettings(KEY_SIZE, m_size);
        } else if (id == R.id.btnClose) {
            finish();
        }
    }

    @Override
    public void onClickPageItem(View clickedView, Intent intent) {
        // A null intent from the adapter stands for the plain save item; any other intent is a
        // send target.
        Bundle bundle = new Bundle();
        if (intent == null) {
            intent = new Intent();
            bundle.putInt(KEY_ACTION, ACTION_SAVE);
        } else {
            bundle.putInt(KEY_ACTION, ACTION_SEND);
        }
        bundle.putInt(KEY_SIZE, m_size);
        bundle.putInt(KEY_FORMAT, m_format);
        intent.putExtras(bundle);
        // Remembered under the keys openWithDefaultActivity reads, so later saves skip the dialog.
        if (dontAskAgainSelected()) {
            // Stores no explicit class when the component is null, which openWithDefaultActivity
            // then leaves unset.
            ComponentName target = intent.getComponent();
            SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putInt(KEY_ACTION, bundle.getInt(KEY_ACTION));
            editor.putString(KEY_PACKAGE_NAME, target != null ? target.getPackageName() : null);
            editor.putString(KEY_CLASS_NAME, target != null ? target.getClassName() : null);
            editor.commit();
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    private boolean dontAskAgainSelected() {
        return m_dont_ask_again.isChecked();
    }

    private void getCurrentSettings() {
        // Reads the selected state of the buttons rather than m_size and m_format, and defaults to
        // original and JPG when none of the other buttons is selected.
        int size = m_id_size_map.get(R.id.btnOriginal);
        if (findViewById(R.id.btnLarge).isSelected()) size = m_id_size_map.get(R.id.btnLarge);
        else if (findViewById(R.id.btnMedium).isSelected()) size = m_id_size_map.get(R.id.btnMedium);
        else if (findViewById(R.id.btnSmall).isSelected()) size = m_id_size_map.get(R.id.btnSmall);
        int format = m_id_format_map.get(R.id.btnJpg);
        if (findViewById(R.id.btnPng).isSelected()) format = m_id_format_map.get(R.id.btnPng);
        else if (findViewById(R.id.btnTiff).isSelected()) format = m_id_format_map.get(R.id.btnTiff);
        saveSettings(KEY_SIZE, size);
        saveSettings(KEY_FORMAT, format);
    }

    /**
     * commit writes synchronously, so a value is stored before any later read in this activity.
     */
    private void saveSettings(String key, int value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private boolean verifyIntent(String packageName) {
        try {
            // An unknown package throws NameNotFoundException, which is logged; the method then
            // returns false.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // ai.permission is the permission the target app declares it requires; null means
            // none, which checkPermission accepts.
            if (ai != null && ai.enabled && checkPermission(this, ai.permission)) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException nfe) {
            SystemOperations.e("verifyIntent " + nfe);
        }
        return false;
    }

    /**
     * Check if the caller has a specific permission granted permGranted can be null, in which case its ignored
     */
    private boolean checkPermission(Context context, String permGranted) {
        if (permGranted == null) {
            return true;
        }

        // checkCallingOrSelfPermission tests the calling process of an IPC, or this app itself
        // when there is none.
        boolean granted = (context.checkCallingOrSelfPermission(permGranted) == PackageManager.PERMISSION_GRANTED);
        if (!granted) {
            return false;
        }

        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set after super.finish(); phones use the hide animation,
        // others fade out.
        if (Device.getType(this) == Device.PHONE)
            overridePendingTransition (0, R.anim.dialog_save_hide);
        else
            overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * Selects a child by position; the page indicators use this with the page number.
     */
    protected void select(ViewGroup group, int what) {
        select(group, group.getChildAt(what));
    }

    /**
     * Clears every child and then selects v, so exactly one child per group is selected, which
     * getCurrentSettings relies on. A view outside the group throws instead.
     */
    protected void select(ViewGroup group, View v) {
        int index = group.indexOfChild(v);
        if (index < 0) {
            throw new RuntimeException("View v is not child of group.");
        }
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            group.getChildAt(i).setSelected(false);
        }
        v.setSelected(true);
    }

    private void addIndicators(ViewGroup indicators, int count) {
        // Removing existing views first means repeated calls do not pile up extra indicators.
        indicators.removeAllViews();
        for (int i = 0; i < count; i++) {
            indicators.addView(createIndicator());
        }
    }

    private View createIndicator() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // getDimension returns pixels as a float, truncated here to an int margin.
        int margins = (int) getDimen(R.dimen.help_page_indicators_left_right_margins);
        lp.setMargins(margins, 0, margins, 0);
        
        View view = new ImageView(this);
        ((ImageView)view).setImageResource(R.drawable.indicator);
        view.setLayoutParams(lp);
        
        return view;
    }
    
    private float getDimen (int id) {
        return getResources().getDimension(id);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called on every start, not only on the first one, whenever the hook is set.
        if (UPSWAusp != null)
            UPSWAusp.getInstance(this);
    }
}
