/*
 * Shows installed apps in a RecyclerView, one row per AppInfo with an icon, a name and a size. A
 * row shows the choice image when an equal entry is in SelectedFileList.selectedFiles. A row tap
 * is passed on with the row's current layout position to the listener given to setListener. The
 * app list belongs to the caller and is read as it stands on every bind.
 */
package com.mivevik.wifi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.mivevik.wifi.MyApplication;
import com.mivevik.wifi.R;
import com.mivevik.wifi.model.AppInfo;
import com.mivevik.wifi.transfer.SelectedFileList;

import java.io.File;
import java.util.List;

/**
 * 此类介绍
 * 	手机已安装应用的适配器
 */
public class AppListAdapter extends
		RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
	private static final String TAG = MyApplication.class.getSimpleName();
	private Context context;
	public List<AppInfo> apps;
	private OnItemClickListener listener;

	// RecyclerView使用的自定义ViewHolder类
	class AppViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView name;
		TextView size;
		ImageView choice;
		RelativeLayout itemLayout;

		public AppViewHolder(View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.AppIcon);
			name = (TextView) view.findViewById(R.id.AppName);
			size = (TextView) view.findViewById(R.id.AppSize);
			choice = (ImageView) view.findViewById(R.id.app_choice);
			itemLayout = (RelativeLayout) view.findViewById(R.id.app_item_layout);
		}
	}

	public AppListAdapter(Context context, List<AppInfo> appList) {
		this.context = context;
		this.apps = appList;
	}

	// 创建ViewHolder
	@Override
	public AppViewHolder onCreateViewHolder(ViewGroup parents, int viewType) {
		return createHolder(parents, viewType);
	}

	// 加载应用条目布局
	public AppViewHolder createHolder(ViewGroup parents, int viewType) {
		// With no parent view passed, the layout_ attributes on the row's root in XML are not
		// applied.
		return new AppViewHolder(LayoutInflater.from(context).inflate(
				R.layout.view_app_item, null));
	}

	// 获得指定位置的应用数据
	public AppInfo getItem(int position) {
		return apps.get(position);
	}

	@Override
	public int getItemCount() {
		return apps.size();
	}

	@Override
	public void onBindViewHolder(AppViewHolder holder, int position) {
		bindHolder(holder, position);
	}

	public void bindHolder(final AppViewHolder holder, final int position) {
		holder.icon.setImageDrawable(apps.get(position).getFileIcon());
		AppInfo app = apps.get(position);
		// A P2PFileInfo is rebuilt from the app's name, path and current file length with type 0,
		// which FileTransferAdapter shows with icon_apk_send, so contains() can compare it with
		// the selected entries by P2PFileInfo's own equality.
		P2PFileInfo fileInfo = new P2PFileInfo();
		fileInfo.name = app.getFileName();
		fileInfo.type = 0;			
		fileInfo.size = new File(app.getFilePath()).length();
		fileInfo.path = app.getFilePath();
		// Rows are reused, so both branches set the visibility; otherwise a recycled row could
		// keep the mark from an earlier app.
		if (SelectedFileList.selectedFiles.contains(fileInfo)) {
			holder.choice.setVisibility(View.VISIBLE);
		} else {
			holder.choice.setVisibility(View.GONE);
		}	 	
		holder.name.setText(apps.get(position).getFileName());
		holder.size.setText(apps.get(position).getFileSize());

		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The position is read at click time instead of using the captured one, so the
					// index stays right after items move without a rebind.
					int pos = holder.getLayoutPosition();
					listener.onItemClick(holder.itemLayout, pos);
				}

			}
		});
	}

	public static interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	public void setListener(OnItemClickListener listener) {
		// The instanceof test only rejects null, since every non-null argument already has this
		// type.
		if (listener instanceof OnItemClickListener) {
			this.listener = listener;
		}
	}
}
