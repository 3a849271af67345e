package com.pritedex.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the subfolders of a folder and its files with one of the given extensions (any case).
 * Choosing a folder opens it, ".." goes up; choosing a file closes the dialog and hands the file
 * to the listener.
 */
public class OpenFileDialog extends Dialog implements AdapterView.OnItemClickListener {

	private static final String UP = "..";

	public interface OnFileSelectedListener {
		void onFileSelected(File file);
	}

	private final String[] extensions;
	private final OnFileSelectedListener listener;
	private final ArrayAdapter<String> adapter;
	private final ArrayList<File> entries = new ArrayList<File>();

	/**
	 * @throws IllegalStateException when the start folder is not a readable folder
	 */
	public OpenFileDialog(Context context, String startFolder, String[] extensions,
			OnFileSelectedListener listener) {
		super(context);
		File folder = new File(startFolder);
		if (!folder.isDirectory() || !folder.canRead()) {
			throw new IllegalStateException("Folder is not readable: " + startFolder);
		}
		this.extensions = extensions;
		this.listener = listener;
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setContentView(list);
		open(folder);
	}

	private void open(File folder) {
		setTitle(folder.getAbsolutePath());
		entries.clear();
		adapter.clear();
		File parent = folder.getParentFile();
		if (parent != null && parent.canRead()) {
			entries.add(parent);
			adapter.add(UP);
		}
		File[] files = folder.listFiles();
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files);
		// Folders first, then the files with a wanted extension
		for (File file : files) {
			if (file.isDirectory()) {
				entries.add(file);
				adapter.add(file.getName() + "/");
			}
		}
		for (File file : files) {
			if (file.isFile() && hasExtension(file.getName())) {
				entries.add(file);
				adapter.add(file.getName());
			}
		}
	}

	private boolean hasExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		for (String extension : extensions) {
			if (dot >= 0 && fileName.substring(dot + 1).equalsIgnoreCase(extension)) {
				return true;
			}
		}
		return false;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = entries.get(position);
		if (file.isDirectory()) {
			open(file);
		} else {
			dismiss();
			listener.onFileSelected(file);
		}
	}
}
