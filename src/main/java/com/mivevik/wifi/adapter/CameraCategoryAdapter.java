/*
 * Lists photo categories in a RecyclerView. Each row is a header with the category name over a
 * GridView, whose PhotoGridAdapter shows that category's items. A tap in any grid is sent to one
 * listener as the pair of category position and item position. setListener must therefore be
 * called before the user can tap.
 */
package com.mivevik.wifi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.mivevik.wifi.R;
import com.mivevik.wifi.model.CameraFileCategory;

import java.util.ArrayList;
import java.util.List;

public class CameraCategoryAdapter extends RecyclerView.Adapter<CameraCategoryAdapter.CategoryViewHolder>{
	/**
	 * Holds only the adapter made by the latest bind; each bound row keeps its own grid adapter
	 * through its GridView.
	 */
	private PhotoGridAdapter itemAdapter;
    private List<CameraFileCategory> categories;
    private Context context;
    private OnCategoryItemClickListener listener;

    public static interface OnCategoryItemClickListener {
    	void onItemClick(int categoryPosition,int itemPosition);
    }
    
	public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView header;
        GridView grid;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            header = (TextView)itemView.findViewById(R.id.view_pic_header);
            grid = (GridView)itemView.findViewById(R.id.view_pic_item_gv);
        }
    }


    public CameraCategoryAdapter(Context context,ArrayList<CameraFileCategory> categories) {
        super();
        this.context = context;
        this.categories = categories;
    }
    public CategoryViewHolder createHolder(ViewGroup parents, int viewType) {
		// With no parent view passed, the layout_ attributes on the row's root in XML are not
		// applied.
		return new CategoryViewHolder(LayoutInflater.from(context).inflate(
				R.layout.view_pic_item_header, null));
	}
    
    public CameraFileCategory getItem(int position){
    	return categories.get(position);
    }
    
    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parents, int viewType) {
        return createHolder(parents, viewType);
    }
    
    public void setListener(
    		OnCategoryItemClickListener listener){
    	this.listener = listener;
    }
    
    public void bindHolder(final CategoryViewHolder holder, final int position) {
    	holder.header.setText(categories.get(position).mCategoryName);
        // A new grid adapter is made on every bind, so a recycled row shows the new category's
        // items and drops the old click handler.
        itemAdapter = new PhotoGridAdapter(context, 
        		categories.get(position).mCategoryItem);
        holder.grid.setAdapter(itemAdapter);
        itemAdapter.setOnItemClickListener(new PhotoGridAdapter.GridItemClickListener() {
			@Override
			public void onItemClick(View v, int pos) {				
				// The category position is the one captured at bind time, and listener is read at
				// tap time without a null check, so it must already be set.
				listener.onItemClick(position,pos);
			}
		});
    }
    
    @Override
    public int getItemCount() {
        return categories.size();
    }
    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        bindHolder(holder, position);
    }
    
}
