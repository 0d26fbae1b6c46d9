/*
 * Finds image directories on device storage, turns each non-empty one into a GalleryAlbum and
 * writes JPEG thumbnails into the app's files directory. scan() starts a background thread and
 * returns the list at once. That thread first revisits, without recursion, the directories
 * recorded in the "albums" file from the previous run, then walks the public DCIM, Pictures and
 * Downloads folders, an optional extra storage root and the storage root recursively, rewriting
 * the file as it goes. Static maps link image paths and thumbnail paths both ways, and after a
 * complete scan unmapped files in the thumbnail folder are deleted. releaseResources sets a flag
 * that the scan polls to stop early; the constructor sets the static folder and activity that
 * createAlbum and buildThumbnail rely on.
 */
package com.sydetro.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.sydetro.handyphoto.HandyPhotoLib;
import com.sydetro.handyphoto.ImageOptions;
import com.sydetro.handyphoto.ImagePicker;
import com.sydetro.handyphoto.SystemOperations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GalleryScanner {
	/**
	 * Called on the scan thread while the album list's lock is held, once after each album is
	 * appended.
	 */
	public interface OnChangeListener {
		public abstract void galleryUpdated();
	}
	
	/**
	 * Roots that are never scanned; the static block below stores their canonical forms.
	 */
	private static final String ACCT = "/acct";
	private static final String CACHE = "/cache";
	private static final String D = "/d";
	private static final String ETC = "/etc";
	private static final String FACTORY = "/factory";
	private static final String SYSTEM = "/system";
	private static final String SYS = "/sys";
	private static final String SBIN = "/sbin";
	private static final String PROC = "/proc";
	private static final String LIB = "/lib";
	private static final String DATA = "/data";
	private static final String ROOT = "/root";
	private static final String DEV = "/dev";
	private static final String EFS = "/efs";
	private static final String PRELOAD = "/preload";
	private static final String CONFIG = "/config";
	/**
	 * Read once when ANDROID_DATA is initialised, so assigning it later does not change
	 * ANDROID_DATA.
	 */
	public static String ANDROID = "Android";
	/**
	 * Any directory with this name, in any letter case, is skipped.
	 */
	private static final String APP_CACHE_FOLDER = "cache";
	/**
	 * Lives in the thumbnail folder and lists album directories one per line, so the next scan can
	 * visit them first.
	 */
	private static final String ALBUMS_LIST_FILE_NAME = "albums";	

	private int max_thumb_w, max_thumb_h;
	private OnChangeListener m_on_change_listener;
	private FileFilter m_gallery_content_filter;
	private static List<String> black_list;
	/**
	 * Static, so they are shared by all scanners; each constructor replaces them with empty maps.
	 */
	private static HashMap<String, GalleryAlbum> m_path_album_map;
	private static HashMap<String, String> m_image_thumbnail_map, m_thumbnail_image_map;
	private static boolean release_resources;
	private static Activity m_activity;
	private static String THUMBNAILS_FOLDER;
	private static String ALBUMS_LIST_FULL_PATH;
	/**
	 * Declared before the static block that builds black_list, so it is already set when that
	 * block reads it.
	 */
	private static final String ANDROID_DATA = buildPath(Environment
		.getExternalStorageDirectory(), ANDROID, "data")
		.getAbsolutePath(); // android data dir

	/**
	 * Appends each segment in turn; a null base makes the first segment the start, so (null, "a",
	 * "b") gives "a/b".
	 */
	private static File buildPath(File base, String... segments)
	{
		File cur = base;
		for (String segment : segments)
		{
			if (cur == null)
				cur = new File(segment);
			else
				cur = new File(cur, segment);
		}
		
		return cur;
	}
	
	/**
	 * The context is cast to Activity, so a non-Activity context throws here. Building a new
	 * scanner also clears the stop flag and the mappings left by any earlier scanner.
	 */
	public GalleryScanner(Context context, int max_thumb_w, int max_thumb_h) {
		m_activity = (Activity) context;
		THUMBNAILS_FOLDER = context.getFilesDir().getAbsolutePath(); 
		// invisible directory, part of internal storage, that app can read and write to
		ALBUMS_LIST_FULL_PATH = THUMBNAILS_FOLDER + "/" + ALBUMS_LIST_FILE_NAME;
		m_path_album_map = new HashMap<String, GalleryAlbum>();
		m_image_thumbnail_map = new HashMap<String, String>();
		m_thumbnail_image_map = new HashMap<String, String>();
		release_resources = false;
		this.max_thumb_w = max_thumb_w;
		this.max_thumb_h = max_thumb_h;
	}

	public void setOnChangeListener(OnChangeListener on_change_listener) {
		this.m_on_change_listener = on_change_listener;
	}

	public void setContentFilter(FileFilter filter) {
		m_gallery_content_filter = filter;		
	}

	/**
	 * Without a filter every entry is accepted, so any non-empty directory, even one holding only
	 * subdirectories, becomes an album.
	 */
	private FileFilter getContentFilter()
	{
		if (m_gallery_content_filter == null)
			m_gallery_content_filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return true;
				}
			};
		return m_gallery_content_filter;
	}

	/**
	 * Paths that cannot be canonicalised are left out. Matching in isInBlackList is exact, and
	 * scan stops at a match, so that directory's subtree is not walked from there.
	 */
	static
	{

		black_list = new ArrayList<String>();
		String[] canon_paths = new String[] {
				EFS, PRELOAD, CONFIG, CACHE, ACCT, D, ETC,
				FACTORY, SYSTEM, SYS, SBIN,
				PROC, LIB, DATA, ROOT, DEV, ANDROID_DATA };

		for (String path : canon_paths)
		{
			String canon = getCanonicalPath(path);
			if (canon != null)
				black_list.add(canon);
		}
	}

	/**
	 * The list starts empty and grows on the scan thread; readers must synchronize on it, as
	 * addAlbumToGallery does when appending.
	 */
	public List<GalleryAlbum> scan() {

		final List<GalleryAlbum> albums = new ArrayList<GalleryAlbum>();
		new Thread() {
			@Override
			public void run() {
				performScan(albums);
			}
		}.start();
		
		return albums;
	}
	
	private void performScan(List<GalleryAlbum> albums) {
		File albums_list_file = new File(ALBUMS_LIST_FULL_PATH);
		
		List<File> albums_list = getAlbumsList(albums_list_file);
		
		// Opened without append after the old list has been read, because opening it truncates the
		// file; swapping these two steps would lose the remembered directories.
		OutputStreamWriter writer = getStreamWriter(albums_list_file);
		
		for (File album_dir : albums_list) {
			if (areResourcesReleased()) {
				closeWriter(writer);
				return;
			}
			// A non-recursive pass, so previously found albums reach the list before the slow full
			// walk.
			scan(album_dir, albums, false, writer);
		}		
		
		File ext_storage_dir = getExternalFilesDir();
		// Indices 0 to 2 hold the public folders and the last index holds the root. With an extra
		// storage, index 3 is that storage and index 4 the root; without it, index 3 is the root.
		int scan_dirs_count = ext_storage_dir == null ? 4 : 5;
		File[] scan_dirs = new File[scan_dirs_count];
		
		scan_dirs[0] = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		scan_dirs[1] = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		scan_dirs[2] = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (ext_storage_dir != null)
			scan_dirs[scan_dirs_count - 2] = ext_storage_dir;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			scan_dirs[scan_dirs_count - 1] = Environment.getExternalStorageDirectory();
		else
			scan_dirs[scan_dirs_count - 1] = File.listRoots()[0];
		
		for (File scan_dir : scan_dirs) {
			if (areResourcesReleased()) {
				closeWriter(writer);
				return;
			}
			scan(scan_dir, albums, true, writer);
		}
		
		closeWriter(writer);
		
		// Reached only when the scan was not stopped, so a partial scan never deletes thumbnails
		// it has not yet mapped.
		removeUnusedThumbnails();		
	}

	/**
	 * On API 22 and later, lists "/storage/" and keeps the last readable, non-empty directory that
	 * is not the primary storage; otherwise it returns null.
	 */
	private File getExternalFilesDir() {
		File ext_storage;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			ext_storage = null;
			
			File[] storages = new File("/storage/").listFiles();
			
			for (int i = 0; storages != null && i < storages.length; i++) {
				if (!storages[i].getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath())
						&& storages[i].isDirectory() && storages[i].canRead()) {
					File[] storage_content = storages[i].listFiles();
					if (storage_content != null && storage_content.length > 0) {
						ext_storage = storages[i];
					}
				}
			}
		}
		else {
			ext_storage = null;
		}		
		
		return ext_storage;
	}
	
	/**
	 * Keeps only lines naming paths that still exist; a missing file, as on a first run, gives an
	 * empty list.
	 */
	private List<File> getAlbumsList(File albums_list_file) {
		String line;
		List<File> albums_list = new ArrayList<File>();
		try {
			FileReader file_reader = new FileReader(albums_list_file);
			BufferedReader buffered_reader = new BufferedReader(file_reader);
			while ((line = buffered_reader.readLine()) != null) {
				File album_dir = new File(line);
				
				if (album_dir.exists()) {
					albums_list.add(album_dir);
				}
			}
			buffered_reader.close();
			
		} catch (FileNotFoundException e) {
			SystemOperations.d("getAlbumsList " + e);
			e.printStackTrace();
		} catch (IOException e) {
			SystemOperations.d("getAlbumsList " + e);
			e.printStackTrace();
		}

		return albums_list;
	}
	
	/**
	 * Returns null if the file cannot be created.
	 */
	private OutputStreamWriter getStreamWriter(File albums_list_file) {
		OutputStreamWriter writer;
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(albums_list_file, false);
			writer = new OutputStreamWriter(fileOutputStream);
		} catch (FileNotFoundException e) {
			SystemOperations.e("getStreamWriter " + e);
			e.printStackTrace();
			writer = null;
		}		
		
		return writer;
	}
	
	private void closeWriter(Writer writer) {
		try {
			writer.close();
		} catch (IOException e) {
			SystemOperations.e("closeWriter " + e);
			e.printStackTrace();
		}
	}
	
	private void appendAlbumsListFile(OutputStreamWriter writer, String text) {
		try {						
			writer.write(text + '\n');
		} catch (IOException e1) {
			SystemOperations.d("appendAlbumsListFile " + e1);
			e1.printStackTrace();
		}	
	}
	
	/**
	 * Returns early when the scan is stopping, when dir is not a directory, when it is blacklisted
	 * or hidden, or when it has no canonical path. A directory is listed as an album only when it
	 * has content and was not already added in this scan with an unchanged time; its
	 * subdirectories are then walked if recursive is set.
	 */
	private void scan(File dir, List<GalleryAlbum> albums, boolean recursive, OutputStreamWriter writer) {
		if (areResourcesReleased()) {
			return;
		}
		
		if (!dir.isDirectory() || albums == null) {
			return;
		}

		if (isInBlackList(dir)) {
			return;
		}

		String canonical_path = getCanonicalPath(dir);
		if (canonical_path == null) {
			return;
		}

		boolean not_modified = false;
		GalleryAlbum album = m_path_album_map.get(canonical_path);
		long dir_modified_date = dir.lastModified();
		// A directory already in this scan's list whose modification time has not advanced is not
		// re-added, so a directory found in the remembered pass is not added twice by the
		// recursive pass. One mapped by an earlier scan is added again to this scan's list.
		if (album != null && dir_modified_date <= album.modified_date && albums.contains(album)) {
			not_modified = true;
		}

		if (!not_modified) {
			// Uses the content filter, so only accepted entries count as the album's images.
			File[] content = dir.listFiles(getContentFilter());
			if (content != null && content.length > 0) {
				addAlbumToGallery(albums, canonical_path, dir_modified_date, content, writer);
			}
		}

		if (!recursive) {
			return;
		}

		if (areResourcesReleased()) {
			return;
		}
		
		File[] content = dir.listFiles();
		if (content == null) {
			return;
		}
		
		int i = 0;
		while (i < content.length) {
			if (content[i].isDirectory()) {
				// Subdirectories are visited even when their parent was itself an album.
				scan(content[i], albums, recursive, writer);
			}
			i++;
		}
	}
	
	/**
	 * Writes the path to the albums file and registers the album before building the first one or
	 * two thumbnails on the scan thread. The album is appended and the listener notified only
	 * after that, so a row bound on notification finds thumbnail files already written.
	 */
	private void addAlbumToGallery(List<GalleryAlbum> albums, String canonical_path, long dir_modified_date, File[] content, OutputStreamWriter writer) {
		GalleryAlbum album = new GalleryAlbum(canonical_path, getCanonicalPathsList(canonical_path, content), dir_modified_date);
		appendAlbumsListFile(writer, canonical_path);
		
		m_path_album_map.put(canonical_path, album);	//<album path, album> map

		mapImagesToThumbnailsPaths(album.images_paths, album.images_thumbs);		
		
		buildThumbnail(album, 0, max_thumb_w, max_thumb_h);
		if (content.length > 1) {
			buildThumbnail(album, 1, max_thumb_w, max_thumb_h);
		}
		
		synchronized (albums) {
			albums.add(album);
			if (m_on_change_listener != null) {
				m_on_change_listener.galleryUpdated();
			}
		}
	}
	
	/**
	 * Builds an album with the same thumbnail naming but without touching the maps or generating
	 * thumbnails. It needs THUMBNAILS_FOLDER from a constructed scanner and returns null if the
	 * path is missing or not a directory.
	 */
	public static GalleryAlbum createAlbum(String path, FileFilter filter) {
		File album_directory = new File(path);
		if (!album_directory.exists() || !album_directory.isDirectory()) {
			return null;
		}

		GalleryAlbum new_album;
		String canon_path = getCanonicalPath(album_directory);

		File[] content = album_directory.listFiles(filter);
		new_album = new GalleryAlbum(canon_path, getCanonicalPathsList(canon_path, content), album_directory.lastModified());
		
		int images_count = new_album.images_count;
		for (int i = 0; i < images_count; i++) {
			String image_path = new_album.images_paths[i];
			String img_thumb_key;
			// For the folder "/files" and image "/sd/a.jpg", the thumbnail is
			// "/files/.sd.a.jpg.jpg". Longer names use the path's hash code, which may be
			// negative, such as "/files/-1234.jpg".
			if (THUMBNAILS_FOLDER.length() + image_path.length() + 5 < 254) {
				img_thumb_key = THUMBNAILS_FOLDER + "/" + image_path.replace("/", ".") + ".jpg";
			}
			else {
				img_thumb_key = THUMBNAILS_FOLDER + "/" + image_path.hashCode() + ".jpg";
			}
			new_album.images_thumbs[i] = img_thumb_key;
		}

		return new_album;
	}

	/**
	 * Gallery scanning stops after this call
	 */
	public synchronized void releaseResources() {
		release_resources = true;
	}	
	
	/**
	 * Synchronized with releaseResources, so the scan thread sees a flag set from another thread.
	 * Once the flag is set, each call drops the path and image-to-thumbnail maps and returns true.
	 */
	public synchronized boolean areResourcesReleased() {
		if (release_resources) {
			return release();
		}
		return false;
	}
	 
	private boolean release() {
		m_path_album_map = null;
		m_image_thumbnail_map = null;
		return true;
	}

	/**
	 * Joins each entry's name to the album's canonical path: "/x" and "a.jpg" give "/x/a.jpg".
	 */
	private static String[] getCanonicalPathsList(String canon_path, File[] images) {
		String[] canon_paths;
		int images_count = images.length;	
		canon_paths = new String[images_count];

		for (int i = 0; i < images_count; i++) {
			canon_paths[i] = canon_path + '/' + images[i].getName();
		}

		return canon_paths;
	}
	
	/**
	 * An image already mapped, for example by an earlier scan, keeps its key and only fills an
	 * empty slot. New images are registered in both maps, and the reverse map is what decides
	 * which thumbnails survive cleanup.
	 */
	private void mapImagesToThumbnailsPaths(String[] images, String[] thumbnails) {
		int images_count = images.length;
		
		for (int i = 0; i < images_count; i++) {
			String image_path = images[i];
			String img_thumb_key = m_image_thumbnail_map.get(image_path);
			
			if (img_thumb_key == null) {				
				if (THUMBNAILS_FOLDER.length() + image_path.length() + 5 < 254) {	//replaced '/' to '.', 5 = "/" + ".jpg"
					img_thumb_key = THUMBNAILS_FOLDER + "/" + image_path.replace("/", ".") + ".jpg";
				}
				else {
					img_thumb_key = THUMBNAILS_FOLDER + "/" + image_path.hashCode() + ".jpg";
				}

				m_image_thumbnail_map.put(image_path, img_thumb_key);	//<image path, thumb path> map
				m_thumbnail_image_map.put(img_thumb_key, image_path);	//<thumb path, image path> map

				thumbnails[i] = img_thumb_key;
			}
			else {
				if (thumbnails[i] == null)
					thumbnails[i] = img_thumb_key;
			}			
		}
	}
	
	/**
	 * Looper.prepare lets the scan thread call code that needs a looper; on a thread that already
	 * has one it throws, and that exception is ignored. An orientation that is not a number leaves
	 * 0.
	 */
	private static int getImageRotation(String image_path) {		
		int rotation = 0;
		
		try {
			Looper.prepare();
		} catch (RuntimeException e) {}
		
		String img_orientation = SystemOperations.GetImageOrientationPath(image_path, m_activity);
		try	{
			rotation = Integer.parseInt(img_orientation);
		} catch(NumberFormatException e) {
			SystemOperations.d("Error: " + e.getMessage()); 
		}
		
		return rotation;
	}
	
	/**
	 * Used only for its side effect of writing the thumbnail file; the returned bitmap is recycled
	 * immediately.
	 */
	public static void buildThumbnail(GalleryAlbum album, int image_index, int max_thumb_w, int max_thumb_h) {		
		
		Bitmap thumb = buildAndGetThumbnail(album, image_index, max_thumb_w, max_thumb_h);			
		if (thumb != null) {
			thumb.recycle();
		}
	}
	
	private static final BitmapFactory.Options read_header_options = new BitmapFactory.Options();
	private static final BitmapFactory.Options decompress_options = new BitmapFactory.Options();

	static {
		read_header_options.inJustDecodeBounds = true;
		// Overwritten by each thumbnail build before decoding.
		decompress_options.inSampleSize = 8;
	}

	/**
	 * Returns the cached thumbnail when it is at least as new as the image; otherwise it decodes
	 * and scales the image, applies rotation, saves the result as the thumbnail and returns it. It
	 * returns null if the image cannot be read.
	 */
	public static Bitmap buildAndGetThumbnail(GalleryAlbum album, int image_index, int max_thumb_w, int max_thumb_h) {		
		
		boolean need_recreate = true;
		Bitmap bmp = null;

		String image_path = album.images_paths[image_index];
		String thumb_path = album.images_thumbs[image_index];

		File thumbnail_file = new File(thumb_path);
		if (thumbnail_file.exists()) {
			File image_file = new File(image_path);
			long image_modified_date = image_file.lastModified();
			long thumb_modified_date = thumbnail_file.lastModified();
			if (image_modified_date <= thumb_modified_date) {
				need_recreate = false;
				album.thumb_exists[image_index] = true;
				return BitmapFactory.decodeFile(thumb_path);
			}
		}
		
		if (need_recreate) {
			ImageOptions image_opt = ImagePicker.getImageOptions(image_path, m_activity);

			// No thumbnail is written and thumb_exists stays false.
			if(image_opt.getImageType() == ImageOptions.KPixTypeUndefined) {
				SystemOperations.d("Can't open the picture. Path : " + image_path);
				return null;
			}

			int original_image_width = image_opt.outWidth;
			int original_image_height = image_opt.outHeight;
			float z = 1.0f;
			image_opt.rotation = getImageRotation(image_path);

			// decompress bitmap to fit into new size
			float scale = Math.max(Math.max((float) original_image_width / max_thumb_w, (float) original_image_height / max_thumb_h), 1.0f);
			decompress_options.inSampleSize = Math.round(scale);
			
			z = 1.0f/scale;
			
			{
				//handle bitmap description
				boolean handled_by_library = true;
				// JPEG and PNG are decoded here; every other type goes to HandyPhotoLib with z and
				// the rotation.
				switch(image_opt.imageType) {
					case ImageOptions.KPixTypeJPG:
					case ImageOptions.KPixTypePNG:
						handled_by_library = false;
						break;
				}

				if(handled_by_library) {			    	
					bmp = HandyPhotoLib.buildThumbnail(image_path, original_image_width, original_image_height, z, image_opt.rotation, image_opt.imageType, image_opt);
					
					if (bmp == null) {
						return null;
					}
				}
				else {
					Bitmap img1 = BitmapFactory.decodeFile(image_path, decompress_options);
					if (img1 == null) {
						Log.e("", "Cannot create bitmap. File : " + image_path);
						return null;
					}

					// After decoding, these hold the sampled size. If the decoder returns 250x188,
					// the second scale of 1.25 gives a 200x150 bitmap.
					float resampled_bmp_width = decompress_options.outWidth;
					float resampled_bmp_height = decompress_options.outHeight;
					if(resampled_bmp_width < 1 || resampled_bmp_height < 1) {
						return null;
					}

					scale = Math.max(resampled_bmp_width/max_thumb_w, resampled_bmp_height/max_thumb_h);
					scale = Math.max(scale, 1);
					// A scale of 1 means the decoded bitmap already fits, so it is used as is.
					if(scale == 1)
						bmp = img1;
					else {
						int w = (int) Math.max(resampled_bmp_width/scale, 1);
						int h =  (int) Math.max(resampled_bmp_height/scale, 1); 
						bmp = Bitmap.createScaledBitmap(img1, w, h, true);
						img1.recycle();
						img1 = null;
					}
				}
			}

			//fix rotation
			if (image_opt.rotation > 0) {
				Matrix rotateM = new Matrix();
				rotateM.postRotate(image_opt.rotation);            
				Bitmap new_bmp = Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),
						bmp.getHeight(),rotateM,false);
				bmp.recycle();
				bmp = new_bmp;
			}

			//recompress
			try {
				// thumb_exists is set only if the write succeeds; on failure the error is logged
				// and the bitmap is still returned.
				FileOutputStream out = new FileOutputStream(thumb_path);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				album.thumb_exists[image_index] = true;
			} 
			catch (Exception e) {
				SystemOperations.d("buildAndGetThumbnail " + e);
				e.printStackTrace();
			}
		}
		
		return bmp;
	}
	
	/**
	 * Blocks exact canonical matches with the list, hidden directories whose name starts with '.',
	 * and directories named "cache".
	 */
	private boolean isInBlackList(File dir) {
		String canonical_path = getCanonicalPath(dir);
		if (canonical_path == null)
			return false;

		if (black_list.contains(canonical_path))
			return true;

		String name = dir.getName();
		return name.startsWith(".") || name.equalsIgnoreCase(APP_CACHE_FOLDER);
	}	
	
	private static String getCanonicalPath(String path) {
		return getCanonicalPath(new File(path));
	}

	/**
	 * Returns null when canonicalisation fails; callers skip such paths.
	 */
	private static String getCanonicalPath(File file) {
		String canon_path = null;
		try	{
			canon_path = file.getCanonicalPath();
		}
		catch (Exception e)	{
			SystemOperations.d("getCanonicalPath " + e);
			e.printStackTrace();
		}
		return canon_path;
	}
	
	/**
	 * Deletes every file in the thumbnail folder that is neither the albums list nor a thumbnail
	 * mapped since the scanner was built.
	 */
	private static void removeUnusedThumbnails() {
		File[] thumbnails = getThumbnailsFolderContent();	
		int thumbs_count = thumbnails.length;
		
		long start = System.currentTimeMillis();
		
		for (int i = 0; i < thumbs_count; i++) {
			String thumbnail_path = THUMBNAILS_FOLDER + "/" + thumbnails[i].getName();
			
			if (notInUse(thumbnail_path)) {
				thumbnails[i].delete();
			}	
		}
		
		long finish = System.currentTimeMillis();
	}
	
	private static boolean notInUse(String thumbnail_path) {
		
		// The albums list shares the folder with the thumbnails, so it is excluded here to keep it
		// from being deleted.
		if (thumbnail_path.equalsIgnoreCase(ALBUMS_LIST_FULL_PATH)) {
			return false;
		}
		
		String image_path = m_thumbnail_image_map.get(thumbnail_path);
		if (image_path == null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private static File[] getThumbnailsFolderContent() {
		File directory = new File(THUMBNAILS_FOLDER);
		return directory.listFiles();
	}
}
