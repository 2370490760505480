/*
 * Shows music entries in a RecyclerView, one row per IInfo with icon, name, writer, size and a
 * mark telling whether the track is in SelectedFileList.selectedFiles. onCreateViewHolder and
 * onBindViewHolder delegate to createMusicHolder and bindViewHolder. Each item must be a
 * MusicInfo, since bindViewHolder casts to it. A row tap forwards the position that row was bound
 * with to the listener from setOnItemClickListener.
 */
package com.mivevik.wifi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.mivevik.wifi.R;
import com.mivevik.wifi.model.IInfo;
import com.mivevik.wifi.model.MusicInfo;
import com.mivevik.wifi.transfer.SelectedFileList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicAdapter extends RecyclerView.Adapter {

	public static interface MusicClickListener {
		public void onItemClick(View view, int position);
	}

	private Context context;
	private MusicClickListener listener;
	public List<IInfo> infos;

	/**
	 * infos must not be null: its size is logged here and read again by getItemCount.
	 */
	public MusicAdapter(Context context, ArrayList<IInfo> infos) {
		this.context = context;
		this.infos = infos;
		Log.i("MusicAdapter", "adapter" + infos.size());
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		return createMusicHolder(parent, viewType);
	}

	/**
	 * The row is inflated with no parent, so layout params on the root of fragment_music_item are
	 * not applied by the inflater.
	 */
	public MusicHolder createMusicHolder(ViewGroup parent, int viewType) {
		MusicHolder holder = new MusicHolder(LayoutInflater.from(context)
				.inflate(R.layout.fragment_music_item, null));
		return holder;
	}

	public static class MusicHolder extends RecyclerView.ViewHolder {
		ImageView image;
		TextView name;
		TextView writer;
		TextView size;
		ImageView selected;
		LinearLayout layout;

		public MusicHolder(View view) {
			super(view);
			this.image = (ImageView) view.findViewById(R.id.music_item_singer_image);
			this.name = (TextView) view.findViewById(R.id.music_item_music_name);
			this.writer = (TextView) view.findViewById(R.id.music_item_singer);
			this.size = (TextView) view.findViewById(R.id.music_item_size);
			this.selected = (ImageView) view
					.findViewById(R.id.music_item_selected);
			this.layout = (LinearLayout) view.findViewById(R.id.fragment_music_item);
		}

	}

	public IInfo getInfo(int position) {
		return infos.get(position);
	}

	public void setOnItemClickListener(MusicClickListener listener) {
		this.listener = listener;
	}

	public void bindViewHolder(final MusicHolder holder, final int position) {
		MusicInfo info = (MusicInfo) infos.get(position);
		// The lookup probe takes its name from getDataType, its type from getFileType and its size
		// from the file on disk, so the selection mark shows only when a stored entry compares
		// equal to those values; a missing file gives size 0 from File.length.
		P2PFileInfo fileInfo = new P2PFileInfo();
		fileInfo.name = info.getDataType();
		fileInfo.type = info.getFileType();
		fileInfo.size = new File(info.getFilePath()).length();
		fileInfo.path = info.getFilePath();
		if (SelectedFileList.selectedFiles.contains(fileInfo)) {

			holder.selected.setImageResource(R.drawable.icon_selected);
		} else {
			holder.selected.setImageResource(R.drawable.icon_selected02);
		}
		holder.image.setImageDrawable(infos.get(position).getFileIcon());
		holder.name.setText(infos.get(position).getFileName());
		 holder.writer.setText(infos.get(position).getFileWriter());
		holder.size.setText(infos.get(position).getFileSize());
		// The listener captures the bind-time position, so if items shift without a rebind the tap
		// reports the index the row had when it was bound.
		holder.layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onItemClick(holder.layout, position);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return infos.size();
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder,
			final int position) {
		bindViewHolder((MusicHolder) holder, position);
	}

}
