/*
 * Lays out the Save item and the share targets as pages of a ViewPager, page capacity items to a
 * page, in one or two rows of equal-width cells. Each cell carries its global index: index 0 is
 * Save, and index i above 0 is m_items[i - 1], whose label and icon are loaded when the cell is
 * first built. A tap on a share cell raises that target's priority, then hands the listener a new
 * Intent copied from the target, so the caller may change it without touching the stored one.
 */
package com.sydetro.handyphoto;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.sydetro.handyphoto.utils.ActivityResolver;

/**
 * Pages of the targets DialogSave offers. Item 0 of the first page is the plain Save item,
 * reported with a null intent; the share targets follow, each reported with a copy of its intent.
 */
public class ExportWithAdapter extends PagerAdapter {

    public interface OnClickPageItemListener {
        void onClickPageItem(View clickedView, Intent intent);
    }

    private final Context m_context;
    private final ActivityResolver.ItemWithPriority<Intent>[] m_items;
    private final OnClickPageItemListener m_listener;
    /**
     * Items per page, six by default. getCount and instantiateItem both divide by it, so it must
     * stay above zero.
     */
    private int m_page_capacity = 6;

    public ExportWithAdapter(Context context, ActivityResolver.ItemWithPriority<Intent>[] items, OnClickPageItemListener listener) {
        m_context = context;
        m_items = items;
        m_listener = listener;
    }

    public int getPageCapacity() {
        return m_page_capacity;
    }

    public void setPageCapacity(int capacity) {
        m_page_capacity = capacity;
    }

    /**
     * Equals ceil((targets + 1) / capacity). For example, 11 targets plus Save at capacity 6 give
     * (11 + 6) / 6 = 2 pages, and 5 targets give (5 + 6) / 6 = 1.
     */
    @Override
    public int getCount() {
        // The Save item is one more item, so there is always a page.
        return (m_items.length + m_page_capacity) / m_page_capacity;
    }

    /**
     * The page view itself is the key that instantiateItem returns, so identity is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // More than 4 items a page are laid out in two rows, otherwise in one.
        int columns = m_page_capacity > 4 ? (m_page_capacity + 1) / 2 : m_page_capacity;
        // With capacity 6 the columns are (6 + 1) / 2 = 3, so a full page is two rows of three.
        // Capacity 5 also gives 3 columns, with a second row of two.
        LinearLayout page = new LinearLayout(m_context);
        page.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        // first and end count Save as index 0, so end is capped at targets + 1. On the last page
        // of 11 targets at capacity 6, first is 6 and end is 12.
        int first = position * m_page_capacity;
        int end = Math.min(first + m_page_capacity, m_items.length + 1);
        for (int i = first; i < end; i++) {
            if ((i - first) % columns == 0) {
                row = new LinearLayout(m_context);
                // The weight sum stays at the column count while each cell has width 0 and weight
                // 1. A short last row therefore keeps its cells as wide as a full row's instead of
                // stretching them.
                row.setWeightSum(columns);
                page.addView(row);
            }
            row.addView(createItem(row, i), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // The page is added to the container here, and destroyItem removes the same view.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private View createItem(ViewGroup row, final int index) {
        View item = LayoutInflater.from(m_context).inflate(R.layout.dialog_button, row, false);
        ImageView icon = (ImageView) item.findViewById(R.id.btnIcon);
        TextView caption = (TextView) item.findViewById(R.id.btnCaption);
        if (index == 0) {
            icon.setImageResource(R.drawable.open_btn_2);
            caption.setText(R.string.ios_gallery_len7);
        } else {
            // The cast holds only for IntentWithCache items; any other item type fails here.
            ActivityResolver.IntentWithCache target = (ActivityResolver.IntentWithCache) m_items[index - 1].item;
            // Labels and icons are loaded here when ViewCommon has not cached them yet.
            if (target.getLabel() == null) {
                try {
                    target.buildCache(m_context.getPackageManager());
                } catch (PackageManager.NameNotFoundException e) {
                    // A failed lookup is only logged, and the cell still takes whatever icon and
                    // label the target holds.
                    SystemOperations.e("ExportWithAdapter " + e);
                }
            }
            icon.setImageDrawable(target.getIcon());
            caption.setText(target.getLabel());
        }
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index == 0) {
                    m_listener.onClickPageItem(v, null);
                    return;
                }
                ActivityResolver.ItemWithPriority<Intent> target = m_items[index - 1];
                // The priority is raised on each tap of a share cell, never for Save.
                target.increasePriority(m_context);
                m_listener.onClickPageItem(v, new Intent(target.item));
            }
        });
        return item;
    }
}
