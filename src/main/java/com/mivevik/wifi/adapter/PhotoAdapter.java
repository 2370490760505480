/*
 * Shows photos in a RecyclerView grid, loading each thumbnail from its file path with Glide at a
 * square size derived from the screen width, and marking whether the photo is in
 * SelectedFileList.selectedFiles. onCreateViewHolder and onBindViewHolder delegate to
 * createPhotoHolder and bindViewHolder. Taps that reach the listener from setOnItemClickListener
 * carry the row's layout position.
 */
package com.mivevik.wifi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.mivevik.wifi.R;
import com.mivevik.wifi.model.IInfo;
import com.mivevik.wifi.transfer.SelectedFileList;

import java.io.File;
import java.util.ArrayList;

public class PhotoAdapter extends RecyclerView.Adapter {

	public interface PhotoClickListener {
		public void onItemClick(View view, int position);
	}

	private ArrayList<IInfo> infos;
	private Context context;
	private PhotoClickListener listener;

	/**
	 * Side length in pixels of each thumbnail request: the display width split across num columns,
	 * e.g. 1080 / 4 = 270; num must not be zero, as the integer division would throw
	 * ArithmeticException.
	 */
	final int imageSize;

	public PhotoAdapter(Context context, ArrayList<IInfo> infos, int num) {
		this.context = context;
		this.infos = infos;
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		imageSize = width / num;
		
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		return createPhotoHolder(parent, viewType);
	}

	public PhotoHolder createPhotoHolder(ViewGroup parent, int viewType) {
		PhotoHolder holder = new PhotoHolder(LayoutInflater.from(context)
				.inflate(R.layout.view_pic_item, null));
		return holder;
	}

	class PhotoHolder extends RecyclerView.ViewHolder {
		ImageView image;
		ImageView choice;
		RelativeLayout layout;

		public PhotoHolder(View view) {
			super(view);
			this.image = (ImageView) view.findViewById(R.id.imageview);
			this.choice = (ImageView) view.findViewById(R.id.pic_choice);
			this.layout = (RelativeLayout) view
					.findViewById(R.id.pic_item_layout);
		}
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder,
			final int position) {
		bindViewHolder((PhotoHolder) holder, position);
	}

	public IInfo getInfo(int position) {
		return infos.get(position);
	}

	public void bindViewHolder(final PhotoHolder holder, final int position) {
		Log.e("PHOTOBUG", "position:"+position+" width:"+imageSize);
		IInfo info = infos.get(position);
		// The probe uses type 1, the getDataType value as name and the file's size on disk, so an
		// entry selected with other values does not show the choice mark.
		P2PFileInfo fileInfo = new P2PFileInfo();
		fileInfo.name = info.getDataType();
		fileInfo.type = 1;
		fileInfo.size = new File(info.getFilePath()).length();
		fileInfo.path = info.getFilePath();
		if (SelectedFileList.selectedFiles.contains(fileInfo)) {
			// INVISIBLE keeps the mark's space, so the tile's layout does not shift when selection
			// changes.
			holder.choice.setVisibility(View.VISIBLE);
		} else {
			holder.choice.setVisibility(View.INVISIBLE);
		}
		holder.layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Read at click time rather than captured at bind time, so the reported index
					// follows the item after moves.
					int position = holder.getLayoutPosition();
					Drawable bf = holder.image.getDrawable();
					if(bf != context.getResources().getDrawable(R.drawable.icon_picture_send))
					listener.onItemClick(holder.layout, position);
				}				
			}
		});
		Uri uri = Uri
				.fromFile(new File(infos.get(position).getFilePath()));
		// The placeholder shows while loading and the same picture on failure; override asks Glide
		// for an imageSize square and centerCrop fills it, keeping decoded bitmaps near tile size.
		Glide.with(context).load(uri)
				.placeholder(R.drawable.icon_picture_send)
				.override(imageSize, imageSize)
				.centerCrop()
				.error(R.drawable.icon_picture_send).into(holder.image);
	}

	public void setOnItemClickListener(PhotoClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return infos.size();
	}
}
