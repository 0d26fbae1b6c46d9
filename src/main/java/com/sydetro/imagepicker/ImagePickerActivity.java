/*
 * Lets the user pick an image in two steps, switching a ViewSwitcher between an album grid and an
 * image grid. onCreate restores the last album and image position from shared preferences and
 * scans the gallery with a thumbnail size and a file filter. It reopens the saved album if that
 * album still loads. Choosing an image turns its path into a URI, saves the album and position,
 * and returns the URI as the result. The images adapter's background threads are finished before
 * that adapter is replaced, when going back to albums, and when the activity finishes or is
 * destroyed.
 */
package com.sydetro.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.content.FileProvider;

import com.sydetro.handyphoto.R;
import com.sydetro.handyphoto.utils.Fonts;

import java.io.File;
import java.io.FileFilter;

public class ImagePickerActivity extends Activity{

	
	
	private ViewSwitcher m_switcher;

	private GridView m_albums_view;

	private GridView m_images_view;

	private GalleryScanner m_scanner;

	private String m_selected_album;

	private int m_selected_image_position;

	private int m_thumb_width;

	private int m_thumb_height;
	
	/**
	 * Preference file and keys that keep the last opened album path and tapped image position
	 * between runs.
	 */
	private final String IMAGE_PICKER_PREFS = "ImagePickerPrefs";
	private final String LAST_ALBUM = "LAST_ALBUM";
	private final String LAST_IMAGE_POS = "LAST_IMAGE_POS";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_image_picker);
		
		// Must run before the restore block below, which reads m_selected_album.
		loadSharedPrefs();
		
		m_switcher = (ViewSwitcher) findViewById(R.id.mainSwitcher);
		
		m_albums_view = (GridView) findViewById(R.id.gridviewAlbums);
		m_images_view = (GridView) findViewById(R.id.gridviewImages);
		
		m_thumb_width = (int) getResources().getDimension(R.dimen.thumb_max_width);
		m_thumb_height = (int) getResources().getDimension(R.dimen.thumb_max_height);
		
		m_scanner = new GalleryScanner(this, m_thumb_width, m_thumb_height);
		
		m_scanner.setContentFilter(new SupportedImageFilesFilter());
		
		final AlbumsAdapter adapter = new AlbumsAdapter(this, m_albums_view, 
						m_scanner.scan());
		
		// The callback posts to the UI thread, so the adapter is notified there whichever thread
		// reports the change.
		m_scanner.setOnChangeListener(new GalleryScanner.OnChangeListener() {
			
			@Override
			public void galleryUpdated() {
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
				
			}
		});
		
		
			m_albums_view.setAdapter(adapter);
			m_albums_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Toast.makeText(ImagePickerActivity.this, "" + adapter.getAlbum(position).canonical_album_path, Toast.LENGTH_SHORT).show();
					
					 GalleryAlbum album = adapter.getAlbum(position);
					 showAlbumImages(album);
					 
					 // Kept only in memory here; it reaches preferences when an image is returned.
					 m_selected_album = album.canonical_album_path;
				}
			});

		String header = "Albums";
		GalleryAlbum album = null;
		// The saved album is reopened only if a path was stored, the path still exists and
		// createAlbum returns an album; otherwise the header stays "Albums" and the albums grid
		// shows.
		if (m_selected_album != null)
			if (new File(m_selected_album).exists())
				if ((album = GalleryScanner.createAlbum(m_selected_album, new SupportedImageFilesFilter())) != null)
				{
					header = album.name;
					showAlbumImages(album);
					m_images_view.setSelection(m_selected_image_position);
				}

		// The first font goes to every view under the content root; the header then gets its own
		// typeface.
		Fonts.applyFontToViewHierarchy((ViewGroup) findViewById(android.R.id.content),
				Fonts.get(this, "fonts/RobotoCondensed-Regular.ttf"));
		TextView headerTV = (TextView) findViewById(R.id.pickerHeader);
		headerTV.setTypeface(Fonts.get(this, "fonts/DaxlinePro-Light.otf"));
		headerTV.setText(header);

		initOnClickListeners();
	}

	private void initOnClickListeners()
	{
		findViewById(R.id.btnBackToAlbums).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToAlbums();
			}
		});

		findViewById(R.id.btnClosePicker).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void loadSharedPrefs()
	{
		SharedPreferences pref = getSharedPreferences(IMAGE_PICKER_PREFS, MODE_PRIVATE);
		m_selected_album = pref.getString(LAST_ALBUM, null);
		m_selected_image_position = pref.getInt(LAST_IMAGE_POS, -1);
	}
	
	private void setSharedPrefs(String album, int image_pos)
	{
		SharedPreferences pref = getSharedPreferences(IMAGE_PICKER_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(LAST_ALBUM, album);
		edit.putInt(LAST_IMAGE_POS, image_pos);
		edit.commit();
	}
	
	
	@Override
	public void onBackPressed() {
		
		// Back from the images page returns to albums instead of closing.
		if(isCurrentView(m_albums_view))
			super.onBackPressed();
		else
			switchToAlbums();
	}
	
	
	
	public void switchToAlbums() {
		
		// showNext toggles between the two children, so without this check it would open the
		// images page.
		if(m_switcher.getCurrentView() == m_albums_view) return;
		
		// Thumbnail work for the album being left is stopped before switching.
		finishImagesAdapterBgThreads();
		
		TextView header = (TextView) findViewById(R.id.pickerHeader);
		header.setText("Albums");
		
		
		m_switcher.setInAnimation(this, R.anim.show_albums);
		m_switcher.setOutAnimation(this, R.anim.hide_images);
		
		m_switcher.showNext();
		
		findViewById(R.id.btnBackToAlbums).setVisibility(View.INVISIBLE);
		
	}
	
	public void switchToImages() {
		
		if(m_switcher.getCurrentView() == m_images_view) return;
		
		m_switcher.setAnimateFirstView(false);
		
		m_switcher.setInAnimation(this, R.anim.show_images);
		m_switcher.setOutAnimation(this, R.anim.hide_albums);
		
		m_switcher.showNext();
		
		findViewById(R.id.btnBackToAlbums).setVisibility(View.VISIBLE);
	}


	public boolean isCurrentView(View v) {
		
		return (m_switcher.getCurrentView() == v);
	}
	
	/**
	 * Creates a fresh images adapter for each album, sets the header to the album name and
	 * switches to the images page.
	 */
	public void showAlbumImages(final GalleryAlbum album)
	{
		TextView header = (TextView) findViewById(R.id.pickerHeader);
		header.setText(album.name);

		// The adapter replaced here may have restarted its threads since it was last finished.
		finishImagesAdapterBgThreads();
		final ImagesAdapter adapter = new ImagesAdapter(this, 
				m_images_view, album, m_thumb_width, m_thumb_height);
		
		m_images_view.setAdapter(adapter);
		 
		m_images_view.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_selected_image_position = position;
				Uri fileURI;
				// From Android N on, a file URI passed to another app throws
				// FileUriExposedException, so a FileProvider content URI is used there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					fileURI = FileProvider.getUriForFile(ImagePickerActivity.this,
							"com.csqianyu.blocks.photo.fileprovider",
							new File(album.images_paths[position]));
				else
					fileURI = Uri.fromFile(new java.io.File(album.images_paths[position]));

				returnImage(fileURI);
			}
		});
		
		switchToImages();
	}

	@Override
	public void finish() {
		
		// Stops the image threads and releases the scanner before the activity closes.
		finishImagesAdapterBgThreads();
		m_scanner.releaseResources();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Also released here for a destroy without finish, as when the system recreates the activity.
		finishImagesAdapterBgThreads();
		m_scanner.releaseResources();
		super.onDestroy();
	}

	public void returnImage(final Uri image)
	{
		// Preferences are written before finish, so the next launch reopens this album at this
		// position.
		setSharedPrefs(m_selected_album, m_selected_image_position);
		Intent returnIntent = new Intent("com.example.RESULT_ACTION", image);
		// The flag lets the receiver read the content URI carried as the intent data.
		returnIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Accepts files whose extension after the last dot is at most four characters and, lowercased,
	 * ends with a listed extension. "IMG_1.JPEG" passes as "jpeg", while "clip.mpeg4" and names
	 * without a dot fail.
	 */
	private static class SupportedImageFilesFilter implements FileFilter
	{
		private static String [] supported_extensions =
				{"jpg", "jpeg", "png", "tif", "tiff", "dng",
				"raw", "nef", "raf", "orf", "srf", "sr2",
				"arw", "k25", "kdc", "dcr", "mef", "nrw",
				"mos", "pnx", "crw", "cr2", "mrw", "pef",
				"srw", "rwl"
		};

		private static int supported_ext_count = supported_extensions.length;

		@Override
		public boolean accept(File pathname)
		{
			if(pathname.isDirectory()) return false;
			String ext = pathname.getName();
			int pos = ext.lastIndexOf(".");
			if(pos < 0) return false;

			ext = ext.substring(pos + 1);

			if(ext.length() > 4) return false;

			ext = ext.toLowerCase();
			for(int i=0; i < supported_ext_count; i++)
				if(ext.endsWith(supported_extensions[i])) return true;

			return false;
		}
	}

	public void finishImagesAdapterBgThreads()
	{
		// Before any album is opened the grid has no adapter, so nothing is stopped.
		ImagesAdapter adapter = (ImagesAdapter) m_images_view.getAdapter();
		if(adapter != null) adapter.finishThreads();
	}
	
}
