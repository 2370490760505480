/*
 * Feeds a list widget with the rows of SelectedFileList.selectedFiles, reading that shared list on
 * every call. Each row shows an icon by file type, the name, a formatted size and the transfer
 * progress. While percent is below 100 the progress bar shows. From 100 up the bar is hidden and a
 * more button appears, whose tap reports the row's position to the OnMoreClickListener.
 */
package com.mivevik.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.mivevik.wifi.R;
import com.mivevik.wifi.transfer.SelectedFileList;
import com.mivevik.wifi.utils.AppUtils;

/****
 * 选择文件列表
 */
public class FileTransferAdapter extends BaseAdapter {
	
	public Context context;
	LayoutInflater inflater;

	public FileTransferAdapter(Context context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public static interface OnMoreClickListener {
		void onMoreClick(int position);
	}

	public static class FileViewHolder {
		public ImageView icon;
		public TextView name;
		private ImageView moreButton;
		public TextView size;
		public ProgressBar progress;
	}

	private OnMoreClickListener listener;

	public void setListener(OnMoreClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// Count and items come straight from the shared list, so after it changes the adapter
		// needs notifyDataSetChanged for the widget to match.
		return SelectedFileList.selectedFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return SelectedFileList.selectedFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final FileViewHolder holder;
		
		// A new row is inflated and its views are cached in a holder stored as the view's tag; a
		// reused row takes that holder back instead of searching its views again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_file_transfer_item, null);
			holder = new FileViewHolder();
			
			holder.icon = (ImageView) convertView.findViewById(R.id.file_image);//icon
			holder.name = (TextView) convertView.findViewById(R.id.file_name);//文件名字
			holder.moreButton = (ImageView) convertView.findViewById(R.id.file_trans_threepoints);
			// Attached once per inflated row; the position is read from the button's tag at click
			// time, and listener is used without a null check, so it must be set by then.
			holder.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onMoreClick((Integer) v.getTag());
				}
			});
			
			holder.size = (TextView) convertView.findViewById(R.id.file_size);//文件大小
			holder.progress = (ProgressBar) convertView
					.findViewById(R.id.trans_progress);
			convertView.setTag(holder);
		} else {
			holder = (FileViewHolder) convertView.getTag();
		}
		// 复用的视图也要回调当前的位置
		holder.moreButton.setTag(position);

		P2PFileInfo fileInfo = SelectedFileList.selectedFiles.get(position);
		if (fileInfo != null) {
			
			// Type 0, as set by AppListAdapter, gets icon_apk_send and type 4, as set by
			// FileListAdapter, gets icon_wenhao; a type outside 0 to 4 sets no icon, so a reused
			// row keeps its old one.
			if (fileInfo.type == 0) {
				holder.icon.setImageResource(R.drawable.icon_apk_send);
			} else if (fileInfo.type == 1) {
				holder.icon.setImageResource(R.drawable.icon_picture_send);
			} else if (fileInfo.type == 2) {
				holder.icon.setImageResource(R.drawable.icon_music_send);
			} else if (fileInfo.type == 3) {
				holder.icon.setImageResource(R.drawable.icon_video_send);
			} else if(fileInfo.type == 4){
				holder.icon.setImageResource(R.drawable.icon_wenhao);
			}
			
			holder.name.setText(fileInfo.name);//文件名字设置
			holder.size.setText(AppUtils.formatFileSize(fileInfo.size));//文件大小设置
			holder.progress.setProgress(fileInfo.percent);//进度设置
			// At 100 percent or more the bar turns INVISIBLE and keeps its space while the button
			// appears; below that the button is GONE and takes no space.
			if(fileInfo.percent >= 100){
				holder.progress.setVisibility(View.INVISIBLE);
				holder.moreButton.setVisibility(View.VISIBLE);
			} else {
				holder.moreButton.setVisibility(View.GONE);
				holder.progress.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

}
