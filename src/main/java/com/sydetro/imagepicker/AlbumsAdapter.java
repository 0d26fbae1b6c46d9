/*
 * Shows each GalleryAlbum as one list row with its name, image count and one or two thumbnails.
 * Every read of the album list locks the list object itself, the same monitor GalleryScanner holds
 * while its scan thread appends albums. When no row is recycled, getView builds one with
 * createGalleryAlbum, which stores the row's child views in an AlbumInfo tag. A recycled row is
 * rebound with setItemAttributes, which depends on that tag being present.
 */
package com.sydetro.imagepicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydetro.handyphoto.R;
import com.sydetro.handyphoto.utils.Fonts;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class AlbumsAdapter extends BaseAdapter {
	private LayoutInflater m_inflater;
	/**
	 * Passed as the parent when inflating so the row's layout params are resolved against it; the
	 * row is not attached to it.
	 */
	private ViewGroup m_owner;
	private List<GalleryAlbum> m_albums;
	
	public AlbumsAdapter(Context context, ViewGroup owner, List<GalleryAlbum> albums) {
		m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_owner = owner;
		m_albums = albums;
	}


	/**
	 * A null list gives zero rows, so the widget asks for no views.
	 */
	public int getCount() {
		if (m_albums != null) {
			synchronized (m_albums) {
				return m_albums.size();
			}
		}
		return 0;
	}


	public Object getItem(int position) {
		return null;
	}


	public long getItemId(int position) {
		return position/4;
	}
	
	/**
	 * Holds the list's lock so the read does not overlap an append from the scan thread; an
	 * out-of-range position throws from List.get.
	 */
	public GalleryAlbum getAlbum(int position) {
		synchronized (m_albums) {
			return m_albums.get(position);
		}
	}
	
	/**
	 * Linear search comparing canonical paths without regard to case, so "/sdcard/DCIM" matches
	 * "/SDCARD/dcim"; returns the first match, or null if none matches.
	 */
	public GalleryAlbum getAlbum(String canonicalPath) {
		GalleryAlbum result;
		synchronized (m_albums) {
			Iterator<GalleryAlbum> iterator = m_albums.iterator();
			while (iterator.hasNext()) {
				result = iterator.next();
				if (result.canonical_album_path.equalsIgnoreCase(canonicalPath))
					return result;				
			}			
		}		
		return null;
	}

	/**
	 * Builds a fresh row when nothing is recycled; otherwise it reuses the given view, whose
	 * AlbumInfo tag was set when that view was created.
	 */
	public View getView(int position, View view, ViewGroup parent) {
		View v = null;
		if (view == null) {
			synchronized (m_albums) {
				v = createGalleryAlbum(m_albums.get(position));
			}
		}
		else {
			v = view;
			synchronized (m_albums) {
				setItemAttributes(v, m_albums.get(position));
			}
		}

		return v;
	}
	
	/**
	 * View holder kept in each row's tag so rebinding does not repeat the findViewById lookups.
	 */
	private static class AlbumInfo {
		public final TextView name;
		public final ImageView first, second;
		public final TextView photos_count;
		
		public AlbumInfo(TextView name, ImageView first, ImageView second, TextView photos_count) {
			super();
			this.name = name;
			this.photos_count = photos_count;
			this.first = first;
			this.second = second;
		}
	}
	
	/**
	 * The tag must be set before setItemAttributes, which reads it; the font is applied last so it
	 * covers every text view in the inflated row.
	 */
	public View createGalleryAlbum(GalleryAlbum album) {
		ViewGroup v = (ViewGroup) m_inflater.inflate(R.layout.album_layout, m_owner, false);
		TextView name = (TextView) v.findViewById(R.id.albumName);
		ImageView first = (ImageView) v.findViewById(R.id.albumFirstImage);
		ImageView second = (ImageView) v.findViewById(R.id.albumSecondImage);
		TextView photos_count = (TextView) v.findViewById(R.id.albumPhotosCount);
		v.setTag(new AlbumInfo(name, first, second, photos_count));
		setItemAttributes(v, album);

		Fonts.applyFontToViewHierarchy(v, Fonts.get(v.getContext(), "fonts/" + "NeoSans.otf"));		
		return v;
	}
	
	/**
	 * Expects an album whose first thumbnail path is set. Both branches reset the first frame's
	 * margins, gravity and the second frame's visibility, because a recycled row may still hold
	 * the other layout. With two or more images, the first frame is pinned top-left and the second
	 * frame is shown; with one image, the first frame is centred and the second is hidden.
	 */
	public void setItemAttributes(View view, GalleryAlbum album) {
		AlbumInfo labels = (AlbumInfo) view.getTag();
		labels.name.setText(album.name);
		labels.photos_count.setText(String.valueOf(album.images_count));
		
		loadBitmap(album.images_thumbs[0], labels.first);
		FrameLayout first_parent = (FrameLayout) labels.first.getParent();
		FrameLayout second_parent = (FrameLayout) labels.second.getParent();
		
		if (album.images_count > 1) {
			Resources resources = view.getContext().getResources();
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) first_parent.getLayoutParams();
			// getDimension returns pixels as a float; the cast drops the fraction.
			params.leftMargin = (int) resources.getDimension(R.dimen.album_main_image_margin_left);
			params.topMargin = (int) resources.getDimension(R.dimen.album_main_image_margin_top);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			first_parent.requestLayout();
			
			((View) labels.second.getParent()).setVisibility(View.VISIBLE);
			second_parent.setVisibility(View.VISIBLE);
			loadBitmap(album.images_thumbs[1], labels.second);
		}
		else {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) first_parent.getLayoutParams();
			params.topMargin = 0;
			params.leftMargin = 0;
			params.gravity = Gravity.CENTER;
			first_parent.requestLayout();
			
			second_parent.setVisibility(View.GONE);
		}
	}


	/**
	 * Decodes the whole thumbnail file on the calling thread; if the file is missing, the
	 * placeholder drawable is shown instead.
	 */
	public void loadBitmap(String path, ImageView imageview) {
		
		File file = new File(path);
		if (file.exists())
			imageview.setImageBitmap(BitmapFactory.decodeFile(path));
		else
			imageview.setImageResource(R.drawable.image_picker_no_thumb);
	}

	public void loadBitmap(int resid, ImageView imageview) {
		imageview.setImageResource(resid);				
	}
}
