/*
 * Lists the contents of a folder in a RecyclerView for browsing and picking files. Position 0 is
 * the parent folder, shown only when the folder is not the root, followed by the folder's
 * children. A folder row shows an icon and a name. A file row also shows a formatted size and a
 * mark that is filled when an equal entry is in SelectedFileList.selectedFiles. Empty files and
 * names with a full-width colon are hidden, and every tap reports the position captured at bind
 * time.
 */
package com.mivevik.wifi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.mivevik.wifi.R;
import com.mivevik.wifi.transfer.SelectedFileList;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileListAdapter extends
		RecyclerView.Adapter<FileListAdapter.FileItemViewHolder> {

	public static interface OnFileClickListener {
		void onItemClick(View view, int position);
	}

	private List<File> files;
	private Context context;
	private OnFileClickListener listener;
	private boolean showRoot;

	public static class FileItemViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		RelativeLayout content;
		ImageView selected;
		TextView name;
		TextView size;

		public FileItemViewHolder(View itemView) {
			super(itemView);
			content = (RelativeLayout) itemView
					.findViewById(R.id.file_item_content);
			icon = (ImageView) itemView
					.findViewById(R.id.file_item_file_image);
			name = (TextView) itemView
					.findViewById(R.id.file_item_file_name);
			size = (TextView) itemView
					.findViewById(R.id.file_item_file_size);
			selected = (ImageView) itemView
					.findViewById(R.id.file_item_selected);
		}
	}

	public FileListAdapter(Context context, ArrayList<File> files,boolean showRoot) {
		super();
		this.context = context;
		this.files = files;
		this.showRoot = showRoot;
	}

	/**
	 * An adapter for the folder: its parent folder first, hidden when the folder is root, then
	 * its entries by name.
	 */
	public static FileListAdapter forFolder(Context context, File folder, File root, OnFileClickListener listener) {
		ArrayList<File> files = new ArrayList<File>();
		// Position 0 is always taken by the parent even when it is hidden, so children start at
		// position 1.
		files.add(folder.getParentFile());
		File[] children = folder.listFiles();
		// listFiles returns null when the folder can't be listed, and then the adapter holds only
		// the parent row.
		if (children != null) {
			Arrays.sort(children);
			files.addAll(Arrays.asList(children));
		}
		// showRoot is true for any folder other than root, which makes the parent row visible.
		FileListAdapter adapter = new FileListAdapter(context, files, !folder.equals(root));
		adapter.setListener(listener);
		return adapter;
	}

	public FileItemViewHolder createHolder(ViewGroup parents, int viewType) {
		return new FileItemViewHolder(LayoutInflater.from(context).inflate(
				R.layout.fragment_file_item, null));
	}

	public File getItem(int position) {
		return files.get(position);
	}

	@Override
	public FileItemViewHolder onCreateViewHolder(ViewGroup parents, int viewType) {
		return createHolder(parents, viewType);
	}

	public void setListener(OnFileClickListener listener) {
		this.listener = listener;
	}

	public void bindHolder(final FileItemViewHolder holder, final int position) {
		File tFile = files.get(position);
		P2PFileInfo fileInfo = new P2PFileInfo();
		fileInfo.name = tFile.getName();
		// Type 4 marks a plain file; FileTransferAdapter shows it with icon_wenhao.
		fileInfo.type = 4;			
		fileInfo.size = tFile.length();
		fileInfo.path = tFile.getAbsolutePath();
		// Both branches set the mark because rows are reused.
		if (SelectedFileList.selectedFiles.contains(fileInfo)) {
			holder.selected.setImageResource(R.drawable.icon_selected);
		} else {
			holder.selected.setImageResource(R.drawable.icon_selected02);
		}

		File file = getItem(position);
		// Reset first because a recycled row may have been hidden by an earlier bind.
		holder.content.setVisibility(View.VISIBLE);
		if (position == 0 && !showRoot) {
			holder.content.setVisibility(View.GONE);
		} else {
			String name = file.getName();
			holder.name.setText(name);
			if (file.isDirectory()) {// 如果是文件夹的话
				holder.icon.setImageResource(R.drawable.icon_folder);// 设置对应的图片
				holder.name.setGravity(Gravity.FILL_VERTICAL);
				holder.size.setVisibility(View.GONE);
				holder.selected.setVisibility(View.GONE);
			} else if (file.getName().contains("：") || file.length() == 0) {
				holder.content.setVisibility(View.GONE);
			} else {
				// The folder branch hides size and the mark, so a recycled row must turn them back
				// on here.
				holder.selected.setVisibility(View.VISIBLE);
				holder.size.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(R.drawable.icon_file_others);
				long fileSize = file.length();
				// Sizes over 1 MiB show in MB, over 1 KiB in KB, and otherwise in bytes, so
				// 1,572,864 bytes gives 1.50MB, 1536 gives 1.50KB and 800 gives 800B.
				if (fileSize > 1024 * 1024) {
					holder.size.setText(new DecimalFormat("#.00")
							.format(fileSize / 1024.0f / 1024.0f) + "MB");
				} else if (fileSize > 1024) {
					holder.size.setText(new DecimalFormat("#.00")
							.format(fileSize / 1024.0f) + "KB");
				} else {
					holder.size.setText(fileSize + "B");
				}

			}
		}
		holder.content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.e("FileListLog",
						"position = " + String.valueOf(listener));
				// Uses the position captured at bind time, so it is right only while the list is
				// unchanged since this row was bound; listener is used without a null check, so it
				// must be set first.
				listener.onItemClick(view, position);
			}
		});
	}

	@Override
	public int getItemCount() {
		return files.size();
	}

	@Override
	public void onBindViewHolder(FileItemViewHolder holder, int position) {
		bindHolder(holder, position);
	}
	
}
