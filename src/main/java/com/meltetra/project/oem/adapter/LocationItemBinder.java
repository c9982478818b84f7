/*
 * Renders place search results, each row showing a PoiItem title over its snippet, and marks one
 * row as chosen. The chosen row is the one whose position equals selectedIndex, which setSelection
 * changes. That row shows the check image and blue text, while every other row hides the check and
 * uses the normal colors.
 */
package com.meltetra.project.oem.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.ralsaria.framework2.ui.adapter.ViewBinder;
import com.ralsaria.framework2.ui.adapter.ViewHolder;
import com.meltetra.project.oem.R;

public class LocationItemBinder implements ViewBinder<PoiItem> {

    /**
     * Starts at 0, so the first row appears chosen until setSelection is called.
     */
    private int selectedIndex;

    @Override
    public void bindView(View convertView, int position, PoiItem item) {
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        TextView name = viewHolder.getView(R.id.adapter_baidumap_location_name);
        TextView address = viewHolder.getView(R.id.adapter_baidumap_location_address);
        ImageView checked = viewHolder.getView(R.id.adapter_baidumap_location_checked);
        // Both branches set the visibility and both colors because recycled rows keep the look of
        // their last position. For example, with selectedIndex 2, a row reused from position 2 for
        // position 5 would otherwise keep its check mark and blue text.
        if (position == selectedIndex) {
            checked.setVisibility(View.VISIBLE);
            name.setTextColor(ColorStateList.valueOf(convertView.getResources()
                    .getColor(R.color.text_blue_color)));
            address.setTextColor(ColorStateList.valueOf(convertView.getResources()
                    .getColor(R.color.text_blue_color)));
        } else {
            checked.setVisibility(View.GONE);
            name.setTextColor(ColorStateList.valueOf(convertView.getResources()
                    .getColor(R.color.text_color)));
            address.setTextColor(ColorStateList.valueOf(convertView.getResources()
                    .getColor(R.color.gray)));
        }
        name.setText(item.getTitle());
        address.setText(item.getSnippet());
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, PoiItem item) {
        return new ViewHolder(inflater, parent, R.layout.list_item_location_share).getConvertView();
    }

    @Override
    public void releaseView(View view, PoiItem item) {

    }

    /**
     * Only stores the index, so rows already on screen change only when they are bound again.
     */
    public void setSelection(int position) {
        selectedIndex = position;
    }
}
