/*
 * Feeds a BaseAdapter grid with image files, each tile showing a Glide-loaded thumbnail and a
 * choice mark when the file is in SelectedFileList.selectedFiles. getView reuses the row through a
 * GridItemHolder kept in the view's tag and binds a new click listener on every call. A tap hands
 * the listener the choice ImageView, rather than the tapped layout, together with the position of
 * that getView call.
 */
package com.mivevik.wifi.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.mivevik.wifi.R;
import com.mivevik.wifi.transfer.SelectedFileList;

import java.io.File;
import java.util.ArrayList;

public class PhotoGridAdapter extends BaseAdapter {

	public static interface GridItemClickListener {
		public void onItemClick(View view, int position);
	}

	private Context context;
	private ArrayList<File> files;
	private GridItemClickListener listener;
	final int imageSize;

	public PhotoGridAdapter(Context context, ArrayList<File> files) {
		this.context = context;
		this.files = files;
		this.context = context;
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// Three columns are assumed: on a 1080-pixel-wide display each tile is requested at 360 by
		// 360.
		imageSize = width / 3;
	}

	public void setOnItemClickListener(GridItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty here and in getItem, but getView indexes it directly.
		return files == null ? 0 : files.size();
	}

	@Override
	public Object getItem(int position) {

		return files == null ? null : files.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		GridItemHolder holder = null;
		LayoutInflater vi = LayoutInflater.from(context);
		if (view == null) {
			holder = new GridItemHolder();
			view = vi.inflate(R.layout.view_pic_item_one, null);
			view.setTag(holder);
			holder.image = (ImageView) view.findViewById(R.id.one_imageview);
			holder.choice = (ImageView) view.findViewById(R.id.one_pic_choice);
			holder.layout = (RelativeLayout) view
					.findViewById(R.id.pic_item_one_layout);
		} else {
			holder = (GridItemHolder) view.getTag();
		}
		final GridItemHolder clickHolder = holder;
		File file = files.get(position);
		// The probe uses the absolute path, type 1 and size on disk; the mark appears only when a
		// stored entry compares equal to these values.
		P2PFileInfo fileInfo = new P2PFileInfo();
		fileInfo.name = file.getName();
		fileInfo.type = 1;
		fileInfo.size = file.length();
		fileInfo.path = file.getAbsolutePath();
		if (SelectedFileList.selectedFiles.contains(fileInfo)) {

			holder.choice.setVisibility(View.VISIBLE);
		} else {
			holder.choice.setVisibility(View.INVISIBLE);
		}

		// Replacing the listener on each getView keeps the captured position and holder in step
		// with the data now shown by the recycled view.
		holder.layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(clickHolder.choice, position);
				}

			}
		});
		Uri uri = Uri.fromFile(new File(files.get(position).getAbsolutePath()));
		Glide.with(context).load(uri)
		.centerCrop().placeholder(R.drawable.icon_picture_send)
		.override(imageSize, imageSize)
		.error(R.drawable.icon_picture_send).into(holder.image);
		return view;
	}

	public final class GridItemHolder {
		private ImageView image;
		private ImageView choice;
		private RelativeLayout layout;
	}

}
