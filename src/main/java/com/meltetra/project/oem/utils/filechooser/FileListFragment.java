/*
 * Lists the files of the folder passed in newInstance's argument bundle, folders first and then by
 * name ignoring case, with a slash after each folder's name. A tap passes the File at that row to
 * the host activity, which must implement OnFileSelectedListener.
 */
package com.meltetra.project.oem.utils.filechooser;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/**
 * Lists one folder's files, folders first, each part by name. A tap hands the file to the host
 * activity.
 */
public class FileListFragment extends ListFragment {

	public interface OnFileSelectedListener {
		void onFileSelected(File file);
	}

	private File[] files;

	public static FileListFragment newInstance(String path) {
		FileListFragment fragment = new FileListFragment();
		Bundle args = new Bundle();
		args.putString("path", path);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// listFiles gives null when the path is not a readable folder; the empty array then shows
		// an empty list.
		files = new File(getArguments().getString("path")).listFiles();
		if (files == null)
			files = new File[0];
		// A folder sorts before a file, and two of the same kind compare by name ignoring case:
		// for example, folder "zeta" comes before file "alpha".
		Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
				: a.getName().compareToIgnoreCase(b.getName()));
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++)
			names[i] = files[i].isDirectory() ? files[i].getName() + "/" : files[i].getName();
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
	}

	/**
	 * The row position indexes files directly because names was built from the same sorted array.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((OnFileSelectedListener) getActivity()).onFileSelected(files[position]);
	}
}
