/*
 * Builds a ranked list of the activities that can handle an intent, such as the shared image-send
 * intent, for a chooser. getActivities queries the package manager, gives each activity a priority
 * and sorts by it, then drops activities whose required permission is not granted. It returns one
 * copy of the intent per activity, pinned to that activity's class. A priority comes from a saved
 * per-activity count in shared preferences, or, if none is saved, from the built-in MAIL, SOCIAL
 * and DRIVES groups. Results are kept in a static cache only when icons and labels were built,
 * until clearCache is called.
 */
package com.sydetro.handyphoto.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.sydetro.handyphoto.SystemOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ActivityResolver extends Activity
{
	public static final Intent ACTION_SEND_IMAGE = new Intent(Intent.ACTION_SEND);
	static
	{
		ACTION_SEND_IMAGE.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ACTION_SEND_IMAGE.setType("image/*");
	}

	/**
	 * Keyed by the caller's intent object; filled only by getActivities calls with build_cache
	 * set.
	 */
	private static HashMap<Intent, ItemWithPriority<Intent>[]> m_cache = new HashMap<Intent, ItemWithPriority<Intent>[]>(5);
	public static void clearCache()
	{
		m_cache.clear();
	}

	/**
	 * Intent copy that also remembers the resolved activity, so its icon and label can be loaded
	 * once and read many times.
	 */
	public static class IntentWithCache extends Intent
	{
		private final ResolveInfo info;
		private Drawable icon;
		private String  label;

		public IntentWithCache(ResolveInfo in, Intent i)
		{
			super(i);
			info = in;
		}

		public Drawable getIcon()
		{
			return icon;
		}
		public String   getLabel()
		{
			return label;
		}

		/**
		 * Until this runs, getIcon and getLabel return null.
		 */
		public void buildCache(PackageManager pm)
			throws PackageManager.NameNotFoundException
		{
			icon = pm.getActivityIcon(this);
			label = info.loadLabel(pm).toString();
		}

		public void clearCache()
		{
			icon  = null;
			label = null;
		}
	}

	/**
	 * Returns the activities that can handle the intent, ordered by priority.
	 */
	public static ItemWithPriority<Intent>[] getActivities(Context ctx, Intent i)
	{
		return getActivities(ctx, i, false);
	}

	/**
	 * Returns the cached array for this intent if one exists, without re-ranking it. Otherwise the
	 * steps run in a fixed order: rank and sort, then filter, then wrap. Filtering keeps the
	 * sorted order, so result[0] is the highest-priority permitted activity.
	 */
	public static ItemWithPriority<Intent>[] getActivities(Context ctx, Intent i, boolean build_cache)
	{
		PackageManager pm = ctx.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(i, PackageManager.GET_RESOLVED_FILTER);

		SharedPreferences prefs = getSharedPrefs(ctx);
		ItemWithPriority<Intent>[] result = m_cache.get(i);
		if(result != null)
			return result;

		ItemWithPriority<ResolveInfo>[] by_priority_orig = getItemsWithPriority(ctx, prefs, activities);
		ItemWithPriority<ResolveInfo>[] by_priority = filter(ctx, by_priority_orig);
		int rsize = by_priority.length;
		result = new ItemWithPriority[rsize];
		for(int pp = 0; pp < rsize; pp++)
		{
			ResolveInfo ri = by_priority[pp].item;
			ActivityInfo ai = by_priority[pp].item.activityInfo;
			String name = ai.name;
			IntentWithCache ei = new IntentWithCache(ri, i);
			// Makes the copy explicit, so launching it opens exactly this activity.
			ei.setClassName(ai.packageName, name);
			if(build_cache)
			{
				try
				{
					ei.buildCache(pm);
				}
				catch(PackageManager.NameNotFoundException e)
				{
					SystemOperations.e("getActivities " + e);
					e.printStackTrace();
				}
			}

			// The activity class name is the preference key, so increasePriority on this item
			// updates the same entry that getItemWithPriority reads.
			result[pp] = new ItemWithPriority<Intent>(ei, name, by_priority[pp].priority);
		}

		if(build_cache)
			m_cache.put(i, result);
		return result;
	}

	public static class ItemWithPriority<Item> implements Comparable<ItemWithPriority<Item>>
	{
		public final Item item;
		public final String save_key;
		public       int priority;

		public ItemWithPriority(Item a, String k, int p)
		{
			item = a;
			save_key = k;
			priority = p;
		}

		/**
		 * Reversed subtraction sorts higher priorities first: priority 5 against 3 gives -2, so
		 * the 5 comes before the 3.
		 */
		public int compareTo(ItemWithPriority<Item> another)
		{
			return another.priority - priority;
		}

		/**
		 * Saturates at Integer.MAX_VALUE and writes only to preferences. The in-memory priority
		 * field and any cached array keep the old value until the next uncached getActivities
		 * call.
		 */
		public void increasePriority(Context ctx)
		{
			int np = (priority < Integer.MAX_VALUE) ? priority + 1 : Integer.MAX_VALUE;
			SharedPreferences prefs = getSharedPrefs(ctx);
			SharedPreferences.Editor e = prefs.edit();
			e.putInt(save_key, np);
			e.commit();
		}
	}

	/**
	 * Returns the items sorted highest priority first.
	 */
	private static <Item> ItemWithPriority<Item>[] getItemsWithPriority(Context ctx, SharedPreferences p, List<Item> ll)
	{
		int size = ll.size();
		ItemWithPriority[] aitems = new ItemWithPriority[size];
		int i = 0;
		for(Item it : ll)
		{
			aitems[i++] = getItemWithPriority(ctx, p, it);
		}
		Arrays.sort(aitems);
		return aitems;
	}

	/**
	 * An activity is kept if it needs no permission, or if its permission is granted to the caller
	 * or to this app.
	 */
	private static ItemWithPriority<ResolveInfo>[] filter(Context ctx, ItemWithPriority<ResolveInfo>[] in)
	{
		int size = in.length;
		List<ItemWithPriority<ResolveInfo>> l = new ArrayList<ItemWithPriority<ResolveInfo>>(size);
		for(ItemWithPriority<ResolveInfo> i : in)
		{
			ResolveInfo ri = i.item;
			String perm = ri.activityInfo.permission;
			boolean just_add = false;
			if(perm == null)
				just_add = true;
			else
			{
				if(checkPermission(ctx, perm))
					just_add = true;
			}

			if(just_add)
				l.add(i);
		}

		ItemWithPriority<ResolveInfo>[] aitems = new ItemWithPriority[l.size()];
		return l.toArray(aitems);
	}

	private static final Group MAIL = new Group
		(
		new String[] { "com.google.android.gm.ComposeActivityGmail" }
		, 1431655764 // MAX_VALUE / 1.5F
		, 100
		);
	private static final Group SOCIAL = new Group
		(
		new String[]
		{
			"com.facebook.composer.shareintent.ImplicitShareIntentHandler"
			, "com.twitter.android.composer.ComposerActivity"
			, "com.tumblr.ui.activity.PostFragmentActivity"
			, "com.instagram.android.activity.MainTabActivity"
			, "com.google.android.apps.plus.phone.SignOnActivity"
			, "com.yahoo.mobile.client.android.flickr.activity.FilterUploadActivity"
		}
		, 1073741823 // MAX_VALUE / 2.0F
		, 100
		);
	private static final Group DRIVES = new Group
		(
		new String[]
		{
			"com.dropbox.android.activity.DropboxSendTo"
			, "com.twitter.android.composer.ComposerActivity"
			, "com.microsoft.skydrive.actionsend.ReceiveActionSendActivity"
		}
		, 715827882 // MAX_VALUE / 3.0F
		, 100
		);

	/**
	 * Fixed list of activity class names with preset priorities, sorted by name so they can be
	 * found by binary search.
	 */
	private static class Group
	{
		private static final Comparator<ItemWithPriority<String>> SORT_COMPARATOR = new Comparator<ItemWithPriority<String>>()
		{
			public int compare(ItemWithPriority<String> lhs, ItemWithPriority<String> rhs)
			{
				return lhs.item.compareTo(rhs.item);
			}
		};
		// Compares a stored item with the searched activity name
		private static final Comparator<Object> FIND_COMPARATOR = new Comparator<Object>()
		{
			public int compare(Object lhs, Object rhs)
			{
				String rs = (String)rhs;
				String ls = ((ItemWithPriority<String>)lhs).item;
				return ls.compareTo(rs);
			}
		};

		private final ItemWithPriority<String>[] packages;

		/**
		 * Priorities fall by step in list order, starting at max + step * (size - 1). For SOCIAL's
		 * six names with step 100, the first gets 1073742323 and the last gets 1073741823, so
		 * earlier names rank higher.
		 */
		Group(String[] pp, int max, int step)
		{
			int size = pp.length;
			ItemWithPriority<String>[] ip = new ItemWithPriority[size];

			int pr = max + step * (size - 1);
			for(int i = 0; i < size; i++, pr -= step)
				ip[i] = new ItemWithPriority<String>(pp[i], "", pr);

			// Sorting by name after assigning priorities keeps each name's priority but allows
			// binarySearch in search.
			Arrays.sort(ip, SORT_COMPARATOR);
			packages = ip;
		}

		int search(String s)
		{
			return Arrays.binarySearch(packages, s, FIND_COMPARATOR);
		}

		/**
		 * Returns 0 for a name not in the group, which callers treat as having no priority.
		 */
		int getPriority(String s)
		{
			int p = search(s);
			if(p >= 0)
				return packages[p].priority;
			else
				return 0;
		}
	}

	/**
	 * A saved nonzero count takes precedence. Otherwise the groups are tried in the order MAIL,
	 * SOCIAL, DRIVES, so a name listed in both SOCIAL and DRIVES gets SOCIAL's value. Activities
	 * found nowhere get priority 0.
	 */
	private static <Item> ItemWithPriority<Item> getItemWithPriority(Context ctx, SharedPreferences p, Item i)
	{
		if(!(i instanceof ResolveInfo))
			return null;
		ResolveInfo info = (ResolveInfo)i;

		String key = info.activityInfo.name;
		int priority = p.getInt(key, 0);
		if(priority == 0)
		{
			priority = MAIL.getPriority(key);
			if(priority == 0)
			{
				priority = SOCIAL.getPriority(key);
				if(priority == 0)
				{
					priority = DRIVES.getPriority(key);
				}
			}
		}
		return new ItemWithPriority<Item>(i, key, priority);
	}

	private static SharedPreferences getSharedPrefs(Context ctx)
	{
		return ctx.getSharedPreferences("ActivityResolverPreferences", MODE_PRIVATE);
	}

	private static boolean checkPermission(Context ctx, String permission)
	{
		if(permission == null)
			return true;

		int res = ctx.checkCallingOrSelfPermission(permission);
		if(res != PackageManager.PERMISSION_GRANTED)
			return false;

		return true;
	}
}
