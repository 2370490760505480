/*
 * Shows a list of plain files in a RecyclerView, one row per File with its name, a readable size,
 * an icon picked from the name's ending and a mark telling whether the file is in
 * SelectedFileList.selectedFiles. onCreateViewHolder and onBindViewHolder hand off to
 * createSeekHolder and bindViewHolder, which inflate the row and fill it. A row tap goes to the
 * listener given by setOnItemClickListener with the row's layout position; with no listener set,
 * taps are only logged.
 */
package com.mivevik.wifi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.mivevik.wifi.MyApplication;
import com.mivevik.wifi.R;
import com.mivevik.wifi.transfer.SelectedFileList;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class FileSeekAdapter extends RecyclerView.Adapter {

	public static interface SeekClickListener {
		public void onItemClick(View view, int position);
	}
	private static final String TAG = MyApplication.class
			.getCanonicalName();
	/**
	 * Public and held by reference from the caller; getItemCount treats null as an empty list, but
	 * getFile and bindViewHolder index it directly, so it must be set before rows are bound.
	 */
	public List<File> files;
	public Context context;
	private SeekClickListener listener;

	public FileSeekAdapter() {
	}

	public FileSeekAdapter(Context context, List<File> files) {
		this.context = context;
		this.files = files;

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		return createSeekHolder(parent, viewType);
	}

	/**
	 * The row is inflated with no parent, so layout params declared on the root of
	 * fragment_searc_seek are not applied by the inflater.
	 */
	public SeekHolder createSeekHolder(ViewGroup parent, int viewType) {
		SeekHolder holder = new SeekHolder(LayoutInflater.from(context)
				.inflate(R.layout.fragment_searc_seek, null));
		return holder;
	}

	class SeekHolder extends RecyclerView.ViewHolder {
		ImageView image;
		TextView name;
		TextView size;
		ImageView selected;
		RelativeLayout layout;

		public SeekHolder(View view) {
			super(view);
			this.image = (ImageView) view.findViewById(R.id.seek_item_image);
			this.name = (TextView) view.findViewById(R.id.seek_item_name);
			this.size = (TextView) view.findViewById(R.id.seek_item_size);
			this.selected = (ImageView) view
					.findViewById(R.id.seek_item_selected);
			this.layout = (RelativeLayout) view
					.findViewById(R.id.fragment_seek_item);
		}

	}

	public File getFile(int position) {
		return files.get(position);
	}

	public void bindViewHolder(final SeekHolder holder, final int position) {
		File file = files.get(position);
		long length;
		// A probe entry with type 4 is built only to ask whether this file is already selected; it
		// is found only if a stored entry compares equal to these name, path, type and size
		// values.
		P2PFileInfo fileInfo = new P2PFileInfo();
		fileInfo.name = file.getName();
		fileInfo.path = file.getPath();
		fileInfo.type = 4;
		fileInfo.size = file.length();

		if (SelectedFileList.selectedFiles.contains(fileInfo)) {
			holder.selected.setImageResource(R.drawable.icon_selected);
			Log.v(TAG, "fileInfo1" +fileInfo.name);
			Log.v(TAG, "fileInfo2" +fileInfo.type);
			Log.v(TAG, "fileInfo3" +fileInfo.size);
			Log.v(TAG, "fileInfo4" +fileInfo.path);
		} else {
			holder.selected.setImageResource(R.drawable.icon_selected02);
		}
		

		holder.name.setText(files.get(position).getName());

		// Sizes above 1 MiB show in MB and above 1 KiB in KB with two decimals: 1572864 bytes
		// gives "1.50MB", 2048 gives "2.00KB", and exactly 1024 stays "1024B".
		length = file.length();
		if (length > 1024 * 1024) {
			
			holder.size.setText(new DecimalFormat("#.00")
					.format(length / (1024 * 1024f)) + "MB");
		} else if (length > 1024) {
			holder.size.setText(new DecimalFormat("#.00").format(length / 1024f)
					+ "KB");
		} else {
			holder.size.setText(length + "B");
		}
		// Suffix checks are case-sensitive and don't look for a dot, so "clip.MP4" gets the
		// fallback icon while a name ending in "xmp3" counts as music.
		if (file.getName().endsWith("mp4")) {
			holder.image.setImageResource(R.drawable.icon_video_send);
		} else if (file.getName().endsWith("mp3")) {
			holder.image.setImageResource(R.drawable.icon_music_send);
		} else if (file.getName().endsWith("apk")) {
			holder.image.setImageResource(R.drawable.icon_apk_send);
		} else if (file.getName().endsWith("jpg")) {
			holder.image.setImageResource(R.drawable.icon_picture_send);
		} else {
			holder.image.setImageResource(R.drawable.icon_wenhao);
		}
		holder.layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.i(TAG, "选择了");
				if (listener != null) {
					// The position is read at click time rather than captured at bind time, so it
					// follows the item after moves that happen without a rebind.
					int position = holder.getLayoutPosition();
					Log.i(TAG, "选择了" + position);
					listener.onItemClick(holder.layout, position);
				}
			}
		});
	}

	public void setOnItemClickListener(SeekClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {

		return files != null ? files.size() : 0;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder,
			final int position) {
		bindViewHolder((SeekHolder) holder, position);
	}

}
