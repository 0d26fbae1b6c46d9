/*
 * Finds, versions and deletes the app's expansion (.obb) files in the package's obb directory on
 * external storage. needDownloadFile needs both a main and a patch path. Each is found in two
 * steps: getExpansionFileVersion scans the names returned by getObbFilesList for the highest
 * version with the right prefix, then getAPKExpansionFiles checks that the exact file
 * "main.<v>.<package>.obb" or "patch.<v>.<package>.obb" exists. The public path getters return an
 * empty string rather than null when storage is unmounted or nothing matches, and callers treat ""
 * as missing.
 */
package com.sydetro.handyphoto;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.util.Vector;

public class APKExpansionFilesManager {
    /**
     * Placed between the external storage root and the package name to form the obb directory
     * path; getExpansionObbFileDir builds the same path with a literal instead.
     */
    private static final String EXP_PATH = "/Android/obb/";

    /**
     * True when either file is absent, so a device holding only a main file still needs a
     * download; for example main v68 present and no patch gives a patch path of "" and so true. A
     * failed package lookup gives false.
     */
    public static boolean needDownloadFile(Context context) {
        try {
            return getAPKExpansionMainFile(context).equals("") || getAPKExpansionPatchFile(context).equals("");
        } catch (PackageManager.NameNotFoundException e) {
            SystemOperations.e("needDownloadFile " + e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the package's obb directory itself as well as everything inside it.
     */
    public static void deleteAPKExpansionFiles(Context context) {
        String sdFilepathExpansion = getExpansionFileDir(context);
        File file = new File(sdFilepathExpansion);
        deleteFileAndDirRecursive(file);
    }

    /**
     * Finds the newest main version on disk, then asks only for that main file; passing -1 as the
     * patch version skips the patch check, so element 0 can only be the main path.
     */
    public static String getAPKExpansionMainFile(Context context) throws PackageManager.NameNotFoundException {
        int pv = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        int mv = getExpansionFileVersion(context, true);
        String[] expansionFiles = getAPKExpansionFiles(context, mv, -1);
        String mainFile = (expansionFiles.length > 0) ? expansionFiles[0] : "";
        SystemOperations.d("----main getAPKExpansionFiles : " + mainFile);
        return mainFile;
    }

    /**
     * Mirrors the main lookup with the version arguments swapped, so element 0 can only be the
     * patch path.
     */
    public static String getAPKExpansionPatchFile(Context context) throws PackageManager.NameNotFoundException {
        int pv = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        int patch_version = getExpansionFileVersion(context, false);
        SystemOperations.d("----patches getExpansionFileVersion : " + String.valueOf(patch_version));
        String[] expansionFiles = getAPKExpansionFiles(context, -1, patch_version);
        String patchFile = (expansionFiles.length > 0) ? expansionFiles[0] : "";
        SystemOperations.d("----patches getAPKExpansionFiles : " + patchFile);
        return patchFile;

    }

    /**
     * Depth-first, so children are deleted before their parent, because File.delete does not
     * remove a non-empty directory. Results of delete are not checked.
     */
    private static void deleteFileAndDirRecursive(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (File child : children) {
                deleteFileAndDirRecursive(child);
            }
        }

        dir.delete();
    }

    /**
     * Keeps plain file names whose dot-separated part count equals that of "<package>.obb" plus
     * two, leaving room for a prefix and a version. Returns null when the directory does not
     * exist, otherwise an array that may be empty.
     */
    private static String[] getObbFilesList(Context self, String filePath) {
        String mPackageName = self.getPackageName();
        // Used only to count the parts the package name and "obb" contribute.
        String patchFileNamePattern = new String(mPackageName + ".obb");
        String[] parts = patchFileNamePattern.split("\\.");
        Vector<String> vector = new Vector<>();
        File sdFilepath = new File(filePath);
        if (!sdFilepath.exists()) {
            return null;
        }

        File[] filesList = sdFilepath.listFiles();
        for (File aFilesList : filesList) {
            if (aFilesList.isDirectory()) continue;
            String fileName = aFilesList.getName();
            String[] fileParts = fileName.split("\\.");
            // For package "com.sydetro.handyphoto", the pattern "com.sydetro.handyphoto.obb"
            // splits into 4 parts. A name like "main.68.com.sydetro.handyphoto.obb" has 6 parts
            // and is kept.
            if (fileParts.length == (parts.length + 2)) {
                int offset = 0;
                // Suffix parts are read but not compared; every name with the matching part count is kept.
                for (int j = parts.length - 1; j >= 0; --j, offset++) {
                    String filePart = fileParts[fileParts.length - offset - 1];
                    String part = parts[j];
                }
                vector.add(fileName);
            }

        }

        String[] retval = new String[vector.size()];
        vector.toArray(retval);
        return retval;
    }


    /**
     * Gives the package's obb directory when external storage is mounted, otherwise "".
     */
    private static String getExpansionFileDir(Context self) {
        String mPackageName = self.getPackageName();
        String sdFilepath = "";
        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isSDPresent) {
            File sdRootDirFile = Environment.getExternalStorageDirectory();
            sdFilepath = sdRootDirFile.toString() + EXP_PATH + mPackageName;
        }
        return sdFilepath;
    }

    public static String getExpansionObbFileDir(Context self) {
        String mPackageName = self.getPackageName();
        String sdFilepath = "";
        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isSDPresent) {
            File sdRootDirFile = Environment.getExternalStorageDirectory();
            sdFilepath = sdRootDirFile.toString() + "/Android/obb/" + mPackageName;
        }
        return sdFilepath;
    }

    /**
     * Takes the largest numeric second part among names that start with "main" or "patch" and end
     * in "obb"; for example main.67... and main.68... give 68. Names with a non-numeric version
     * are skipped, and -1 means none was found or the directory is missing.
     */
    private static int getExpansionFileVersion(Context self, boolean isMain) {
        String prefix = isMain ? new String("main") : new String("patch");
        int version = -1;
        String filePath = getExpansionFileDir(self);
        if (filePath != "") {
            String[] fileList = getObbFilesList(self, filePath);
            if (fileList == null) {
                return -1;
            }

            for (String fileName : fileList) {
                String[] parts = fileName.split("\\.");
                // Four parts is the minimum: prefix, version, at least one package part, and
                // "obb".
                if ((parts.length >= 4) && (parts[parts.length - 1].equals("obb")) && (parts[0].equals(prefix))) {
                    try {
                        int currentVersion = Integer.parseInt(parts[1]);
                        if (version < currentVersion) {
                            version = currentVersion;
                        }
                    } catch (NumberFormatException e) {
                    }

                }
            }
        }
        return version;
    }

    /**
     * Points to Android/data/<package>/expansion_files, not to the obb directory the other methods
     * use, and gives "" when storage is not mounted.
     */
    public static String getExpansionFolderPath(Context context) {
        String mPackageName = context.getPackageName();
        String sdFilepath = "";

        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isSDPresent) {
            File sdRootDirFile = Environment.getExternalStorageDirectory();
            File expansionFilesFolderPath = new File(sdRootDirFile.toString() + "/Android/data/" + mPackageName + "/expansion_files");
            sdFilepath = expansionFilesFolderPath.getPath();
        }
        else {
            SystemOperations.d("Failed expension folder path");
        }

        return sdFilepath;

    }


    /**
     * Builds the exact expected paths for the given versions and keeps only those that exist as
     * regular files, main before patch. A version of zero or less skips that kind, so -1 from
     * getExpansionFileVersion adds no entry. The array is empty when storage is unmounted or the
     * directory is missing.
     */
    private static String[] getAPKExpansionFiles(Context ctx, int mainVer, int patchVer) {
        Vector<String> ret = new Vector<>();
        String mPackageName = ctx.getPackageName();

        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isSDPresent) {
            File sdRootDirFile = Environment.getExternalStorageDirectory();
            File expPath = new File(sdRootDirFile.toString() + EXP_PATH + mPackageName);
            String strPath;
            if (expPath.exists()) {
                if (mainVer > 0) {
                    strPath = expPath + File.separator + "main." + mainVer + "." + mPackageName + ".obb";
                    if (new File(strPath).isFile()) {
                        ret.add(strPath);
                    }
                }
                if (patchVer > 0) {
                    strPath = expPath + File.separator + "patch." + patchVer + "." + mPackageName + ".obb";
                    if (new File(strPath).isFile()) {
                        ret.add(strPath);
                    }
                }
            }
        }
        String[] retArray = new String[ret.size()];
        ret.toArray(retArray);
        return retArray;
    }


}
