package com.sydetro.handyphoto.utils;

import java.io.File;
import java.util.ArrayList;

public class FileUtil
{
	/**
	 * Returns folder/file_name, or, when that exists, the first free "name_N.ext" in the folder.
	 */
	public static File getUniqueFile(String folder, String file_name)
	{
		int dot = file_name.lastIndexOf('.');
		String name = dot < 0 ? file_name : file_name.substring(0, dot);
		String ext = dot < 0 ? "" : file_name.substring(dot);
		File file = new File(folder, file_name);
		for(int i = 1; file.exists(); i++)
			file = new File(folder, name + "_" + i + ext);
		return file;
	}

	public static String getUniqueFilePath(String folder, String file_name)
	{
		return getUniqueFile(folder, file_name).getAbsolutePath();
	}

	/**
	 * Deletes a file, or a directory with all its content.
	 */
	public static boolean deleteDirectory(File path)
	{
		File[] files = path.listFiles();
		if(files != null)
		{
			for(File f : files)
				deleteDirectory(f);
		}
		return path.delete();
	}

	/**
	 * Adds the path of every file in dir to files; scan_sub_folders also takes the files of its
	 * subfolders.
	 */
	public static void getFilesListFromDirectory(String dir, ArrayList<String> files, boolean scan_sub_folders)
	{
		File[] content = new File(dir).listFiles();
		if(content == null)
			return;
		for(File f : content)
		{
			if(!f.isDirectory())
				files.add(f.getPath());
			else if(scan_sub_folders)
				getFilesListFromDirectory(f.getPath(), files, true);
		}
	}
}
