/*
 * Holds one image directory: its display name, canonical path, image paths, upper-cased file
 * extensions and modification time. It also holds parallel thumbnail-path and thumbnail-exists
 * arrays sized to the image count, which GalleryScanner fills in later.
 */
package com.sydetro.imagepicker;

public class GalleryAlbum {

		public GalleryAlbum(String canonical_album_path, String[] images_path, long modified_date)
		{
			// Takes the text after the last '/', so "/storage/DCIM/Camera" gives "Camera"; a path
			// without '/' gives index 0 and the whole string.
			name = canonical_album_path.subSequence(canonical_album_path.lastIndexOf("/") + 1, canonical_album_path.length()).toString();
			this.canonical_album_path = canonical_album_path;
			this.images_paths = images_path;
			this.modified_date = modified_date;

			images_count = images_paths.length;
			images_thumbs = new String[images_count];
			thumb_exists = new boolean[images_count];
			setImagesTypes(images_paths);
			
			// With no images both fields stay null; with one image only main_image_path is set.
			if (images_count > 0)
				main_image_path =  images_path[0];
			if (images_count > 1)
				bg_image_path = images_path[1];
		}
		
		private void setImagesTypes(String[] images_paths) {
			int paths_count = images_paths.length;
			images_types = new String[paths_count];
			
			for (int i = 0; i < paths_count; i++) {
				String current_path = images_paths[i];
				// Takes the text after the last '.', so "/x/a.jpg" gives "JPG"; a path without a
				// dot yields the whole path upper-cased.
				images_types[i] = current_path.substring(current_path.lastIndexOf(".") + 1).toUpperCase();
			}
		}
		
		public String name;
		public String canonical_album_path;
		public String[] images_paths;
		public String[] images_types;
		public final int images_count;
		public long modified_date;
		public String main_image_path, bg_image_path;
		public String[] images_thumbs;
		public boolean[] thumb_exists;
}
