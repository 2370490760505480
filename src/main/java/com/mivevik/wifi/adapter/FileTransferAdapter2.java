/*
 * Lists the entries of SelectedFileList.selectedFiles in a BaseAdapter, showing for each an icon
 * by type code, its name, formatted size and transfer progress. getCount and getItem read that
 * shared list directly, so each refresh reflects whatever it holds at that moment. Rows are
 * recycled through a FileItemHolder kept in the view's tag. The more button, shown once an entry
 * reaches 100 percent, reports its row position to the MoreClickListener; that listener is called
 * without a null check, so it needs setting before a finished row's button is tapped.
 */
package com.mivevik.wifi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.mivevik.wifi.R;
import com.mivevik.wifi.activity.SendActivity;
import com.mivevik.wifi.transfer.SelectedFileList;
import com.mivevik.wifi.utils.AppUtils;

public class FileTransferAdapter2 extends BaseAdapter {

	LayoutInflater inflater;
	private MoreClickListener moreListener;

	public SendActivity activity;

	public FileTransferAdapter2(SendActivity activity) {
		this.activity = activity;
		// from is a static method of LayoutInflater, so calling it through the field works even
		// while the field is still null.
		this.inflater = this.inflater.from(this.activity);
	}

	public void setOnMoreClickListener(MoreClickListener listener) {
		moreListener = listener;
	}

	@Override
	public int getCount() {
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
	public View getView(final int position, View convertview, ViewGroup parent) {
		FileItemHolder holder = null;
		if (convertview == null) {
			convertview = inflater.inflate(R.layout.view_file_transfer_item,
					null);
			holder = new FileItemHolder();
			holder.image = (ImageView) convertview
					.findViewById(R.id.file_image);
			holder.name = (TextView) convertview.findViewById(R.id.file_name);
			holder.moreButton = (ImageView) convertview
					.findViewById(R.id.file_trans_threepoints);
			// The click handler is attached once per inflated view and reads the position from the
			// button's tag, so recycled rows need no new listener.
			holder.moreButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					moreListener.onMoreClick((Integer) arg0.getTag());
				}
			});
			holder.size = (TextView) convertview.findViewById(R.id.file_size);
			holder.progress = (ProgressBar) convertview
					.findViewById(R.id.trans_progress);
			convertview.setTag(holder);
		} else {
			holder = (FileItemHolder) convertview.getTag();
		}
		// The row's position now, which the more button reports.
		holder.moreButton.setTag(position);
		P2PFileInfo fileInfo = SelectedFileList.selectedFiles.get(position);
		if (fileInfo != null) {
			
			// Type codes 0 to 4 pick the apk, picture, music, video and icon_wenhao icons; any
			// other code keeps the image the recycled row last showed.
			if(fileInfo.type == 0){
				holder.image.setImageResource(R.drawable.icon_apk_send);
			}
			else if(fileInfo.type == 1){
				holder.image.setImageResource(R.drawable.icon_picture_send);
			}
			else if(fileInfo.type == 2){
				holder.image.setImageResource(R.drawable.icon_music_send);
			}
			else if(fileInfo.type == 3){
				holder.image.setImageResource(R.drawable.icon_video_send);
			}
			else if(fileInfo.type == 4){
				holder.image.setImageResource(R.drawable.icon_wenhao);
			}
			holder.name.setText(fileInfo.name);
			holder.size.setText(AppUtils.formatFileSize(fileInfo.size));
			holder.progress.setProgress(fileInfo.percent);
			// At 100 or more the progress bar is hidden but keeps its space (INVISIBLE) while the
			// more button appears; below that the button is removed from layout (GONE).
			if (fileInfo.percent >= 100) {
				holder.progress.setVisibility(View.INVISIBLE);
				holder.moreButton.setVisibility(View.VISIBLE);
			} else {
				holder.moreButton.setVisibility(View.GONE);
				holder.progress.setVisibility(View.VISIBLE);
			}
		} 

		return convertview;
	}

	public static class FileItemHolder {
		public TextView name;
		public TextView size;
		public ImageView image;
		private ImageView moreButton;
		public ProgressBar progress;
	}

	public interface MoreClickListener {
		public void onMoreClick(int position);
	}

}
