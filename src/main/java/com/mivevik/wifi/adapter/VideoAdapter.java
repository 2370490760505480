/*
 * Shows video entries in a RecyclerView, one row per IInfo with a thumbnail, name, size and a mark
 * telling whether the video is in SelectedFileList.selectedFiles. onCreateViewHolder and
 * onBindViewHolder delegate to createVideoHolder and bindViewHolder, and each item must be a
 * VideInfo because bindViewHolder casts to it. A tap forwards the bind-time position to the
 * listener from setOnItemClickListener.
 */
package com.mivevik.wifi.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.mivevik.wifi.R;
import com.mivevik.wifi.model.IInfo;
import com.mivevik.wifi.model.VideInfo;
import com.mivevik.wifi.transfer.SelectedFileList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter {

	public static interface VideoClickListener {
		public void onItemClick(View view, int position);
	}

	private Context context;
	private List<IInfo> videos;
	private VideoClickListener listener;

	public VideoAdapter(Context context, ArrayList<IInfo> videos) {
		this.context = context;
		this.videos = videos;
	}

	public VideoHolder createVideoHolder(ViewGroup parent, int viewType) {
		VideoHolder holder = new VideoHolder(LayoutInflater.from(context)
				.inflate(R.layout.fragment_video_item, null));
		return holder;
	}

	public static class VideoHolder extends RecyclerView.ViewHolder {
		private ImageView image;
		private TextView name;
		private TextView size;
		private ImageView selected;
		private LinearLayout layout;

		public VideoHolder(View view) {
			super(view);
			this.image = (ImageView) view.findViewById(R.id.video_item_image);
			this.name = (TextView) view.findViewById(R.id.viedeo_item_name);
			this.size = (TextView) view.findViewById(R.id.viedeo_item_size);
			this.selected = (ImageView) view
					.findViewById(R.id.viedeo_item_selected);
			this.layout = (LinearLayout) view
					.findViewById(R.id.fragment_video_item);

		}

	}

	public IInfo getInfo(int position) {
		return videos.get(position);
	}

	public void setOnItemClickListener(VideoClickListener listener) {
		this.listener = listener;

	}

	public void bindViewHolder(final VideoHolder holder, final int position) {
		VideInfo info = (VideInfo) videos.get(position);
		// The probe carries type 3, the getDataType value as name and the size on disk, which is 0
		// when the file is missing.
		P2PFileInfo fileInfo = new P2PFileInfo();
		fileInfo.name = info.getDataType();
		fileInfo.type = 3;
		fileInfo.size = new File(info.getFilePath()).length();
		fileInfo.path = info.getFilePath();
		if (SelectedFileList.selectedFiles.contains(fileInfo)) {

			holder.selected.setImageResource(R.drawable.icon_selected);
		} else {
			holder.selected.setImageResource(R.drawable.icon_selected02);
		}
		// A non-null getFileWriter value is loaded as an image file path for the thumbnail; when
		// it is null the video icon resource is loaded instead, through Glide too, so any earlier
		// request into this recycled ImageView is replaced.
		String tempWriter = videos.get(position).getFileWriter();
		// Only a non-empty file path leads to the thumbnail, text and click handler being set;
		// with an empty path those views keep what the recycled holder last showed, though the
		// selection mark is still updated.
		if (!TextUtils.isEmpty(videos.get(position).getFilePath())) {
			if (tempWriter == null) {
				
				Glide.with(context).load(R.drawable.icon_video_send)
						.centerCrop().placeholder(R.drawable.icon_video_send)
						.error(R.drawable.icon_video_send).into(holder.image);
			}

			else {
				Uri uri = Uri.fromFile(new File(tempWriter));
				Glide.with(context).load(uri)

				.centerCrop().placeholder(R.drawable.icon_video_send)
						.error(R.drawable.icon_video_send).into(holder.image);
			}

			holder.name.setText(videos.get(position).getFileName());
			holder.size.setText(videos.get(position).getFileSize());
			// The listener captures the bind-time position rather than reading it at click time,
			// so the index stays as bound until the row is rebound.
			holder.layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					if (listener != null) {
						listener.onItemClick(holder.layout, position);
					}
				}
			});
		}
	}

	@Override
	public int getItemCount() {

		// videos must not be null, as its size is read without a check.
		return videos.size();
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		bindViewHolder((VideoHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createVideoHolder(parent, viewType);
	}

}
