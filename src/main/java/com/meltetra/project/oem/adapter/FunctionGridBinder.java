/*
 * Shows a list of FunctionModel entries as a grid of icon-and-label cells and reports taps through
 * the default EventBus. bindView builds a new FunctionAdapter over the list, plus a listener that
 * shares that same adapter, so a tap at a position posts the exact FunctionModel drawn there. Each
 * cell's image and text come from resource ids held by the model. Cells are recycled through a
 * holder kept in the view's tag.
 */
package com.meltetra.project.oem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsaria.framework2.ui.adapter.ViewBinder;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.model.FunctionModel;

import java.util.List;

import de.greenrobot.event.EventBus;

public class FunctionGridBinder implements ViewBinder<List<FunctionModel>> {
        /**
         * Expects the bound view to be a GridView, since the cast throws otherwise. Replacing the
         * adapter on each bind drops whatever list the grid showed before.
         */
        @Override
        public void bindView(View convertView, int position, List<FunctionModel> item) {
            GridView view = (GridView) convertView;
            FunctionAdapter adapter = new FunctionAdapter(convertView.getContext(), item);
            view.setOnItemClickListener(new FunctionItemClickListener(adapter));
            view.setAdapter(adapter);
        }

        @Override
        public View newView(LayoutInflater inflater, ViewGroup parent, List<FunctionModel> item) {
            return inflater.inflate(R.layout.gridview_function, parent, false);
        }

        @Override
        public void releaseView(View view, List<FunctionModel> item) {

        }

        /**
         * Description : GridView 适配器
         */
        private class FunctionAdapter extends BaseAdapter {

            private List<FunctionModel> functions;
            private LayoutInflater inflater;

            public FunctionAdapter(Context context, List<FunctionModel> functions) {
                this.inflater = LayoutInflater.from(context);
                this.functions = functions;
            }

            @Override
            public int getCount() {
                return functions.size();
            }

            @Override
            public FunctionModel getItem(int position) {
                return functions.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            /**
             * Inflates a cell and caches its holder in the tag only when no recycled view is
             * given. A recycled cell keeps its holder. Both branches then overwrite the image and
             * the label, so no content from an earlier position remains.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FunctionViewHolder holder = null;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.grid_item_function, parent, false);
                    holder = new FunctionViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (FunctionViewHolder) convertView.getTag();
                }
                FunctionModel function = getItem(position);
                // setText with an int looks the value up as a string resource, so an id that does
                // not exist throws Resources.NotFoundException.
                holder.imageView.setImageResource(function.getDrawableRes());
                holder.textView.setText(function.getStringRes());
                return convertView;
            }
        }

        /**
         * Description : 图片、文字封装类
         */
        private static class FunctionViewHolder {
            private final ImageView imageView;
            private final TextView textView;

            public FunctionViewHolder(View parent) {
                imageView = (ImageView) parent.findViewById(R.id.function_image);
                textView = (TextView) parent.findViewById(R.id.tv_function);
            }
        }

        private class FunctionItemClickListener implements AdapterView.OnItemClickListener {

            private FunctionAdapter adapter;

            public FunctionItemClickListener(FunctionAdapter adapter) {
                this.adapter = adapter;
            }

            /**
             * Posts the FunctionModel object itself, so subscribers receive the model rather than
             * the position.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventBus.getDefault().post(adapter.getItem(position));
            }
        }
    }
