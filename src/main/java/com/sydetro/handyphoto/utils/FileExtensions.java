/*
 * Detects an image format from leading file bytes, and tests file names against lists of
 * extensions. getExtensionBySignature checks the bytes against every mapped signature and returns
 * the extension of a match. The is*File helpers match names without regard to case.
 */
package com.sydetro.handyphoto.utils;

import java.util.HashMap;

public class FileExtensions
{
	public static final Byte[] PNG_SIGNATURE =
	{
		-0x77, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
	};

	public static final Byte[] JPEG_SIGNATURE =
	{
		-0x01, -0x28, -0x01
	};
	public static final Byte[] JPEG_SIGNATURE1 =
	{
		-0x01, -0x28, -0x01, -0x20
	};
	public static final Byte[] JPEG_SIGNATURE2 =
	{
		-0x01, -0x28, -0x01, -0x1F
	};
	public static final Byte[] JPEG_SIGNATURE3 =
	{
		-0x01, -0x28, -0x01, -0x12
	};

	public static final Byte[] TIFF_SIGNATURE =
	{
		0x49, 0x20, 0x49
	};
	public static final Byte[] TIFF_SIGNATURE1 =
	{
		0x49, 0x49, 0x2A, 0x00
	};
	public static final Byte[] TIFF_SIGNATURE2 =
	{
		0x4D, 0x4D, 0x00, 0x2A
	};
	public static final Byte[] TIFF_SIGNATURE3 =
	{
		0x4D, 0x4D, 0x00, 0x2A
	};

	public static final Byte[] CR2_SIGNATURE =
	{
		0x49, 0x49, 0x2A, 0x00, 0x10, 0x00, 0x00, 0x00, 0x43, 0x52
	};

	public static final Byte[] CRW_SIGNATURE =
	{
		0x49, 0x49, 0x1A, 0x00, 0x00, 0x00, 0x48, 0x45, 0x41, 0x50, 0x43, 0x43, 0x44, 0x52, 0x02, 0x00
	};

	public static final Byte[] NEF_SIGNATURE =
	{
		0x4D, 0x4D, 0x00, 0x2A, 0x00, 0x00, 0x00, 0x08, 0x00
	};

	public static final Byte[] MRW_SIGNATURE =
	{
		0x00, 0x4D, 0x52, 0x4D
	};

	public static final Byte[] DNG_SIGNATURE =
	{
		0x43, 0x52
	};

	/**
	 * Keys are arrays, so lookups work only with the same array objects used here, which is how
	 * getExtensionBySignature uses them.
	 */
	private static final HashMap<Byte[], String> sig_map;
	static
	{
		sig_map = new HashMap<Byte[], String>();
		sig_map.put(PNG_SIGNATURE, ".png");
		sig_map.put(JPEG_SIGNATURE, ".jpeg");
		sig_map.put(TIFF_SIGNATURE, ".tiff");
		sig_map.put(TIFF_SIGNATURE1, ".tiff");
		sig_map.put(TIFF_SIGNATURE2, ".tiff");
		sig_map.put(TIFF_SIGNATURE3, ".tiff");
		sig_map.put(CR2_SIGNATURE, ".cr2");
		sig_map.put(CRW_SIGNATURE, ".crw");
		sig_map.put(NEF_SIGNATURE, ".nef");
		sig_map.put(MRW_SIGNATURE, ".mrw");
		sig_map.put(DNG_SIGNATURE, ".dng");
	}

	/**
	 * Compares only the first min(left.length, right.length) bytes, so a shorter input matches on
	 * a prefix and an empty input matches any signature.
	 */
	public static boolean compareSignatures(byte[] left, Byte[] right)
	{
		int length = Math.min(left.length, right.length);
		int count = 0;
		for(int i = 0; i < length; i++)
		{
			if(left[i] == right[i].byteValue())
				count++;
		}

		if(count == length)
			return true;
		else
			return false;
	}

	/**
	 * HashMap iteration order is unspecified, so when several signatures match the same bytes,
	 * which extension is returned is not fixed. Returns null if none match.
	 */
	public static String getExtensionBySignature(byte[] bytes)
	{
		for(Byte[] sig : sig_map.keySet())
		{
			if(compareSignatures(bytes, sig))
				return sig_map.get(sig);
		}

		return null;
	}

	/**
	 * Lowercases only the file name, so the extensions must be lowercase: "IMG.JPG" matches
	 * ".jpg".
	 */
	public static boolean isSupportedExtension(String file, String[] supported)
	{
		String temp_dest;
		temp_dest = file.toLowerCase();

		for(String ext : supported)
		{
			if(temp_dest.endsWith(ext))
				return true;
		}

		return false;
	}

	public static boolean isTiffFile(String file)
	{
		String supported[] = { ".tiff", ".tif" };
		return isSupportedExtension(file, supported);
	}

	public static boolean isRawFile(String file)
	{
		// Includes ".tif", so a name ending in ".tif" is treated as both raw and TIFF. A name
		// ending in ".tiff" is not treated as raw.
		final String[] raw_extensions =
		{
			".dng", ".raw", ".nef", ".raf", ".orf", ".srf", ".sr2", ".arw", ".k25"
			, ".kdc", ".dcr", ".mef", ".nrw", ".mos", ".pnx", ".crw", ".cr2", ".tif"
			, ".mrw", ".pef", ".srw", ".rwl"
		};
		return isSupportedExtension(file, raw_extensions);
	}

	public static boolean isJpegFile(String file)
	{
		String supported[] = { ".jpg", ".jpeg" };
		return isSupportedExtension(file, supported);
	}
}
