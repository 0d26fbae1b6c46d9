/*
 * Turns a gallery URI or a camera capture into a readable local image path plus decoded
 * ImageOptions, and reports the outcome through the ImagePickerInterface callbacks.
 * SetImagePickerListener has to run before anything else, because the listener doubles as the
 * Activity used for content resolvers, strings and launching intents. StartPickFromCamera prepares
 * a target file (and, below M, a MediaStore entry) and launches the capture chooser. On return,
 * PickImageFromCamera tries that file, then the MediaStore entry, then the result intent's URI.
 * When a URI does not map to an existing file, getPathViaContentResolver copies its bytes into the
 * cache directory, and getImageOptions then classifies the result.
 */
package com.sydetro.handyphoto;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.sydetro.handyphoto.utils.FileExtensions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class ImagePicker {

	public static final int PICK_IMAGE_REQUEST = 301;
	/**
	 * Not used as the launch request code: it rides as an extra inside the capture intent, while
	 * the chooser itself is started under ViewCommon.KDialogSelectOpen.
	 */
	public static final int PICK_IMAGE_CAMERA = 303;

	/**
	 * Set only below M by StartPickFromCamera, and read only when the camera returns a null result
	 * intent; from M on it stays null, so getPathFromUri receives null there.
	 */
	private Uri mCapturedImageURI;
	/**
	 * Target file of the latest camera launch, given a new timestamped name on each
	 * StartPickFromCamera; PickImageFromCamera checks it first.
	 */
	File m_photo;

	ImagePickerInterface m_pickerCaller;
	Activity m_activity;

	public void SetImagePickerListener(
			ImagePickerInterface imagePickerListener) {
		m_pickerCaller = imagePickerListener;
		// The listener must itself be an Activity, otherwise this cast throws ClassCastException.
		m_activity = (Activity) m_pickerCaller;
	}

	/**
	 * Returns the provider's display name for content URIs, falling back to the last path segment.
	 * File URIs always give the last segment; any other scheme gives null.
	 */
	private String getFileName(ContentResolver cr, Uri uri) {
		String result = null;
		String scheme = uri.getScheme();
		if (scheme.equals("content")) {
			Cursor cursor = null;

			try {
				// A SQLiteException here is only logged, which leaves cursor null so the
				// last-path-segment fallback applies.
				cursor = cr.query(uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null,
						null);
			} catch (SQLiteException e) {
				e.printStackTrace();
				SystemOperations.e("getFileName " + e);
			}

			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						// Column 0 is DISPLAY_NAME, the first entry of the projection above.
						result = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
			if (result == null) {
				result = uri.getLastPathSegment();
			}
		} else if (scheme.equals("file")) {
			result = uri.getLastPathSegment();
		}
		return result;
	}

	/**
	 * Copies the URI's bytes into the cache directory and returns the copy's absolute path. It
	 * returns null if the stream is empty or any exception occurs, and callers treat null as a
	 * pick failure.
	 */
	private String getPathViaContentResolver(String filePath, Uri uri) {
		InputStream is = null;
		OutputStream os = null;
		try {

			ContentResolver cr = m_activity.getContentResolver();
			String sourceFileName;
			String fileName = null;
			String fileExtension = null;
			if (filePath != null) {
				File sourceFile = new File(filePath);
				sourceFileName = sourceFile.getName();
			} else {
				sourceFileName = getFileName(cr, uri);
				if (sourceFileName != null) {
					// Keeps only the last name component, so a display name containing separators
					// cannot add subdirectories.
					sourceFileName = new File(sourceFileName).getName();
				}
			}
			if (sourceFileName != null) {
				fileName = SystemOperations.stripExtension(sourceFileName);
				fileExtension = SystemOperations.getExtension(sourceFileName,
						true);
			} else {
				// With no name at all the copy is named "temp", and its extension comes from the
				// signature check below.
				fileName = "temp";
			}
			is = cr.openInputStream(uri);
			File tempDir = SystemOperations.getCacheDirectory(m_activity);
			File tempFile = null;
			byte[] bytesBuffer = new byte[1024];
			for (int bytesRead; (bytesRead = is.read(bytesBuffer)) > 0;) {
				// The output file is created lazily on the first non-empty chunk, so an empty
				// stream leaves no file behind and yields null.
				if (os == null) {
					// no extension known, detect it from the file signature
					if (fileExtension == null) {
						// Takes exactly 11 bytes from the first chunk; if that read was shorter,
						// the rest are zeros from the freshly allocated buffer.
						ByteArrayBuffer bab = new ByteArrayBuffer(11);
						bab.append(bytesBuffer, 0, 11);
						byte[] bytesSignature = bab.buffer();
						fileExtension = FileExtensions.getExtensionBySignature(bytesSignature);
						if (fileExtension == null) {
							fileExtension = "";
						}
						bab.clear();
					}
					// An unknown signature sets the extension to "", so the file is saved as the
					// bare base name.
					tempFile = new File(tempDir.getAbsolutePath(), fileName + fileExtension);
					File canonicalParent = tempFile.getCanonicalFile().getParentFile();
					// If the resolved file would not sit directly inside the cache directory, the
					// name is replaced with "temp" plus the extension.
					if (canonicalParent == null || !canonicalParent.equals(tempDir.getCanonicalFile())) {
						tempFile = new File(tempDir.getAbsolutePath(), "temp" + fileExtension);
					}
					os = new FileOutputStream(tempFile);
				}
				os.write(bytesBuffer, 0, bytesRead);
			}
			is.close();

			// os is still null only when no bytes were read.
			if (os != null) {
				os.close();
			} else {
				return null;
			}
			return tempFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			SystemOperations.e("PickImageFromGallery FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			SystemOperations.e("PickImageFromGallery IOException");
			e.printStackTrace();
		} catch (SecurityException e) {
			SystemOperations.e("PickImageFromGallery SecurityException");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including after the explicit closes above, so streams left open
			// by an exception are released too.
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Identifies the format from the first 11 bytes alone and returns null when the file is
	 * missing, shorter than 11 bytes or an unlisted format.
	 */
	private static String getImageMimeType(String filePath) {
		File f = new File(filePath);
		String mime = null;
		InputStream fis = null;
		try {
			fis = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			SystemOperations.e("getImageMimeType " + e);
			e.printStackTrace();
			return null;
		}
		byte[] signature = new byte[11];
		try {
			int bytesRead = fis.read(signature);
			if (bytesRead == 11) {
				String ext = FileExtensions.getExtensionBySignature(signature);

				if (ext != null) {
					if (ext.equals(".jpeg")) {
						mime = "image/jpeg";
					} else if (ext.equals(".png")) {
						mime = "image/png";
					} else if (ext.equals(".tiff")) {
						mime = "image/tiff";
					} else if (ext.equals(".cr2") || ext.equals(".crw")
							|| ext.equals(".nef") || ext.equals(".mrw")
							|| ext.equals(".dng")) {
						// Every listed camera RAW extension collapses to one "image/raw" type,
						// which getImageOptions maps to KPixTypeRAW.
						mime = "image/raw";
					}
				}
			}
		} catch (IOException e) {
			SystemOperations.e("getImageMimeType " + e);
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mime;
	}

	/**
	 * Builds options from a bounds-only decode, so no pixels are allocated; outWidth, outHeight
	 * and outMimeType come from the header. When the type is unrecognised it returns early with
	 * outMimeType null and imageType unset, and callers must check for that.
	 */
	public static ImageOptions getImageOptions(String imgPath, Activity a) {
		File mediaFile = new File(imgPath);
		Uri imgUri = Uri.fromFile(mediaFile);
		ImageOptions opt = new ImageOptions();// for photoediting
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inSampleSize = 1;
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, opt);

		// Fix The Rotation And GetTheOrientation
		opt.rotation = SystemOperations.getImageRotationFromUri(imgUri, a);
		// A RAW file name overrides whatever MIME type the decoder reported.
		if (FileExtensions.isRawFile(imgPath)) {
			opt.outMimeType = "image/raw";
		}
		// Name-based TIFF detection comes before the byte-signature check because the decoder
		// leaves the MIME type null for these formats.
		if (opt.outMimeType == null) {
			if ((FileExtensions.isTiffFile(imgPath))) {
				opt.outMimeType = "image/tiff";
			} else {
				String mime = getImageMimeType(imgPath);
				if (mime == null) {
					return opt;
				}
				opt.outMimeType = mime;
			}
		}

		// Case-insensitive, so "IMAGE/JPEG" still maps to KPixTypeJPG.
		if (opt.outMimeType.equalsIgnoreCase("image/jpeg")) {
			opt.imageType = ImageOptions.KPixTypeJPG;
		} else if (opt.outMimeType.equalsIgnoreCase("image/png")) {
			opt.imageType = ImageOptions.KPixTypePNG;
		} else if (opt.outMimeType.equalsIgnoreCase("image/tiff")) {
			opt.imageType = ImageOptions.KPixTypeTIFF;
		} else if (opt.outMimeType.equalsIgnoreCase("image/raw")) {
			opt.imageType = ImageOptions.KPixTypeRAW;
		} else
			opt.imageType = ImageOptions.KPixTypeOthers;

		// A failed bounds decode reports -1 dimensions, and the native library then measures the
		// file instead.
		if ((opt.outWidth < 0) || (opt.outHeight < 0)) {
			// if opt.inJustDecodeBounds works incorrect then
			HandyPhotoLib.getImageSize(imgPath, opt);
		}
		return opt;
	}

	// trying to pick the image
	public void PickImageFromGallery(Uri imgUri) {
		// Uri.EMPTY counts as no selection and reports an error, just like null.
		if (imgUri != null && !imgUri.equals(Uri.EMPTY)) {
			String SelectedPathOfImage = SystemOperations.getPathFromUri(imgUri, m_activity);
			// Percent-escapes are decoded, so "%20" becomes a space before the existence check.
			SelectedPathOfImage = Uri.decode(SelectedPathOfImage);
			SystemOperations.d("PickImageFromGallery Got the path!!! = " + SelectedPathOfImage);
			// A path that is null or points at a missing file falls back to copying the content
			// into the cache.
			if ((SelectedPathOfImage == null) || (!(new File(SelectedPathOfImage)).exists())) {
				SelectedPathOfImage = getPathViaContentResolver(SelectedPathOfImage, imgUri);
				if (SelectedPathOfImage == null) {
					m_pickerCaller.onErrorWhilePick(m_activity.getString(R.string.ios_error_len5));
					return;
				}
			}

			ImageOptions opt = getImageOptions(SelectedPathOfImage, m_activity);

			// An unrecognised file comes back with no MIME type.
			if (opt.outMimeType == null) {
				SystemOperations.d("PickImageFromGallery opt.outMimeType == null");
				m_pickerCaller.onErrorWhilePick(m_activity.getString(R.string.ios_error_len5));
				return;
			}

			m_pickerCaller.onPicturePicked(SelectedPathOfImage, opt);

		} else {
			m_pickerCaller.onErrorWhilePick(m_activity.getString(R.string.ios_error_len5));
		}
	}

	// Calls for trying to Pick the Image
	public void PickImageFromCamera(Intent data) {
		// If the camera wrote into the file named by EXTRA_OUTPUT, that file wins over anything in
		// the result intent.
		if ((m_photo != null) && m_photo.exists()) {
			SystemOperations.d("m_photo exists... "
					+ m_photo.getAbsolutePath());
			ImageOptions opt = getImageOptions(m_photo.getAbsolutePath(),
					m_activity);
			m_pickerCaller.onPicturePicked(m_photo.getAbsolutePath(), opt);
		}

		else {

			{
				SystemOperations.ShowLog("handyphoto",
						"m_photo doesn't exist... take data");
				// Check if this is a real camera intent, or data intent
				if (data == null) {
					// With no result intent, the MediaStore entry inserted by StartPickFromCamera
					// below M is used; from M on there is none and the error callback fires.
					String FileName = SystemOperations.getPathFromUri(mCapturedImageURI, m_activity);
					// A null path means the MediaStore entry could not be resolved, for example
					// when it was never created.
					if (FileName == null) {
						m_pickerCaller.onErrorWhilePick(m_activity.getString(R.string.ios_error_len5));
						return;
					}

					SystemOperations.d("It's a motorola Xoom gues");
					SystemOperations.d("path for picture is = " + FileName);

					ImageOptions opt = getImageOptions(FileName, m_activity);
					m_pickerCaller.onPicturePicked(FileName, opt);

				} else {

					SystemOperations.d("no one variant has been chosed");
					// Some camera apps return a URI in the result intent instead of filling the
					// requested output.
					Uri imageUri = data.getData();
					if (imageUri != null) {
						try {
							String realPath = SystemOperations
									.getPathFromUri(imageUri, m_activity);
							SystemOperations.ShowLog("handyphoto",
									"realPath = " + realPath);
							File photo = null;
							if (realPath != null) {
								photo = new File(realPath);
								if (photo.exists()) {
									// Image
									// locates
									// correctly
									// and we
									// can load
									// it
									// directly.
									ImageOptions opt = getImageOptions(
											realPath, m_activity);
									m_pickerCaller.onPicturePicked(
											photo.getAbsolutePath(), opt);
									return;

								}
							}
							// try to copy image data
							realPath = getPathViaContentResolver(realPath,
									imageUri);
							if (realPath == null) {
								SystemOperations
										.d("file not exist, can't load photo file");
								m_pickerCaller
										.onErrorWhilePick(m_activity.getString(R.string.ios_error_len5));
								return;
							}
							ImageOptions opt = getImageOptions(realPath,
									m_activity);
							m_pickerCaller
									.onPicturePicked(realPath, opt);

						} catch (Exception e) {
							SystemOperations.e("pickImageFromCamera "
									+ e);
							m_pickerCaller
									.onErrorWhilePick(m_activity.getString(R.string.ios_error_len5));
						}
					} else {
						// A result without data, such as a thumbnail only, and no capture file.
						m_pickerCaller.onErrorWhilePick(m_activity.getString(R.string.ios_error_len5));
					}
				}
			}
		}
	}

	// calls for trying to invoke the camera.
	public void StartPickFromCamera() {
		try {
			// Taking a picture.
			SystemOperations.ShowLog("handyphoto", "OnCameraSelected");
			// The millisecond timestamp keeps names distinct between launches, and any existing
			// file with the same name is deleted first.
			m_photo = new File(SystemOperations.getShareFolderPath(),
					"camera_temp_" + String.valueOf(System.currentTimeMillis())
							+ ".jpg");
			if (m_photo.exists()) {
				DeletePhotoFile(m_photo);
			}
			SystemOperations.ShowLog("handyphoto", "m_photo init");

			// The media store entry is handed only to cameras below M; from M on it would stay empty.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, m_photo.getName());
				mCapturedImageURI = m_activity.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			SystemOperations.ShowLog("handyphoto", "mCapturedImageURI = "
					+ mCapturedImageURI);
			SystemOperations.ShowLog("handyphoto", "m_photo.getAbsolutePath() = "
					+ m_photo.getAbsolutePath());

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Below M, HTC devices get a plain path string as EXTRA_OUTPUT and others get the
			// MediaStore URI.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				if (SystemOperations.IsHtc()) {
					SystemOperations.ShowLog("handyphoto", "Device is htc");
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							m_photo.getAbsolutePath());
				} else {
					SystemOperations.ShowLog("handyphoto", "Device is not htc");
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (m_photo != null) {
					// From M on, a FileProvider content URI is passed, and it only works with
					// explicit grants to the camera apps.
					Uri photoUri = FileProvider.getUriForFile(m_activity,
							"com.csqianyu.blocks.photo.fileprovider", m_photo);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					PackageManager manager =  m_activity.getPackageManager();
					List<ResolveInfo> activities = manager.queryIntentActivities(
							intent, PackageManager.MATCH_DEFAULT_ONLY);
					// let every camera app write into the shared file
					for (ResolveInfo info : activities) {
						String packageName = info.activityInfo.packageName;
						 m_activity.grantUriPermission(packageName, photoUri,
								Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
				}
			}

			SystemOperations.ShowLog("handyphoto", "Start activity for result");
			intent.putExtra(DialogSaveOpen.KIntentRequestCode,
					ImagePicker.PICK_IMAGE_CAMERA);

			// The capture intent is wrapped in a chooser dialog with a label and icon, and the
			// caller's result arrives under ViewCommon.KDialogSelectOpen.
			m_activity.startActivityForResult(DialogSaveOpen.createDialog(
					m_activity, intent, R.string.ios_camera_len6,
					R.drawable.camera_btn_2), ViewCommon.KDialogSelectOpen);

			m_activity.overridePendingTransition(R.anim.fade_in,
					R.anim.fade_out);
		} catch (UnsupportedOperationException e) {
			SystemOperations.e("StartPickFromCamera " + e);
			m_pickerCaller.onStartPickFromCameraError(m_activity.getString(R.string.ios_error_len5));
		} catch (Exception e) {
			SystemOperations.e("StartPickFromCamera " + e);
			m_pickerCaller.onStartPickFromCameraError(m_activity.getString(R.string.ios_error_len5));
		}

	}

	// delete the photo file
	private void DeletePhotoFile(File f) {
		// A failed delete is only logged, and StartPickFromCamera goes on using the same file
		// object.
		boolean deleted = f.delete();
		if (!deleted) {
			SystemOperations.d("Can't delete temp photo file!");
		}
	}

}
