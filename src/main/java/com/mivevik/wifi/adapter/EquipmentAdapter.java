/*
 * Shows EquipmentInfo entries in a RecyclerView, each row with an icon, a name and a time. The
 * icon is looked up in the app-wide head icon array by the entry's icon number.
 */
package com.mivevik.wifi.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevik.wifi.MyApplication;
import com.mivevik.wifi.R;
import com.mivevik.wifi.activity.EquipmentActivity;
import com.mivevik.wifi.model.EquipmentInfo;

import java.util.List;

public class EquipmentAdapter extends RecyclerView.Adapter<EquipmentAdapter.EquipmentViewHolder> {
    public List<EquipmentInfo> equipments;
    public EquipmentActivity activity;

    public EquipmentAdapter(EquipmentActivity activity,List<EquipmentInfo> equipmentList) {
        this.activity = activity;
        this.equipments = equipmentList;
    }

    /**
     * Read once when the adapter is built; every entry's getIcon value must lie between 0 and
     * icons.length - 1, or binding throws ArrayIndexOutOfBoundsException.
     */
    public int[] icons = MyApplication.getInstance().getHeadIcons();

    class EquipmentViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView time;
        TextView name;

        public EquipmentViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.item_equipment_icon);
            name = (TextView) itemView.findViewById(R.id.item_equipment_name);
            time = (TextView) itemView.findViewById(R.id.music_item_time);

        }
    }

    // 创建ViewHolder
    @Override
    public EquipmentViewHolder onCreateViewHolder(ViewGroup parents, int viewType) {
        return createHolder(parents, viewType);
    }

    // 加载设备条目布局
    public EquipmentViewHolder createHolder(ViewGroup parents, int viewType) {
        Log.i("EquipmentLog","设备适配器"+viewType);
        // The activity supplies the inflater, and with no parent view the layout_ attributes on
        // the row's root are not applied.
        return new EquipmentViewHolder(LayoutInflater.from(activity).inflate(
                R.layout.item_activity_equipment, null));
    }

    @Override
    public void onBindViewHolder(EquipmentViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(final EquipmentViewHolder holder, final int position) {
        // Rows are fully rewritten on each bind, so recycled rows keep nothing from their earlier
        // entry.
        holder.icon.setImageResource(icons[equipments.get(position).getIcon()]);
        holder.name.setText(equipments.get(position).getName());
        holder.time.setText(equipments.get(position).getTime());
        Log.i("EquipmentLog","设备适配器"+position);
    }

    @Override
    public int getItemCount() {
        return equipments.size();
    }

}
