/*
 * Binds a list of face image names into a grid. bindView wraps the list in a new adapter on the
 * grid, and the adapter turns each name into a drawable in a recycled cell. A tap posts the tapped
 * name on the default EventBus. The adapter and its click listener share one adapter instance, so
 * the posted value is always the string that cell displays, including the "delete_icon" entry.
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

import com.ralsaria.framework2.ui.adapter.ViewBinder;
import com.meltetra.project.oem.R;

import java.util.List;

import de.greenrobot.event.EventBus;

public class FaceGridBinder implements ViewBinder<List<String>> {
    /**
     * Casts the view to GridView, so any other view type throws ClassCastException. A new adapter
     * is built on every bind, so the grid always shows the list passed in this call.
     */
    @Override
    public void bindView(View convertView, int position, List<String> item) {
        GridView view = (GridView) convertView;
        FaceAdapter adapter = new FaceAdapter(convertView.getContext(), item);
        view.setOnItemClickListener(new FaceItemClickListener(adapter));
        view.setAdapter(adapter);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, List<String> item) {
        return inflater.inflate(R.layout.list_item_face_viewpager, parent, false);
    }

    @Override
    public void releaseView(View view, List<String> item) {

    }

    private class FaceAdapter extends BaseAdapter {

        private List<String> faces;
        private Context context;
        private LayoutInflater inflater;

        public FaceAdapter(Context context, List<String> faces) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.faces = faces;
        }

        @Override
        public int getCount() {
            return faces.size();
        }

        @Override
        public String getItem(int position) {
            return faces.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the cell and its holder from the tag when a recycled view is passed in. Otherwise
         * it inflates a cell and stores a new holder in the tag, so later reuse skips
         * findViewById.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FaceViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.imageview_face, parent, false);
                holder = new FaceViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (FaceViewHolder) convertView.getTag();
            }
            String faceImageName = getItem(position);
            // The literal name "delete_icon" maps straight to its drawable. Any other name goes
            // through getIdentifier with a null type, so the name itself must carry the type, as
            // in "drawable/x". An unmatched name yields 0, and the cell then shows no image.
            if (faceImageName.equals("delete_icon")) {
                holder.imageView.setImageResource(R.drawable.delete_icon);
            } else {
                int resId = context.getResources().getIdentifier(faceImageName, null, context.getPackageName());
                holder.imageView.setImageResource(resId);
            }
            return convertView;
        }
    }

    private static class FaceViewHolder {
        private final ImageView imageView;

        public FaceViewHolder(View parent) {
            imageView = (ImageView) parent.findViewById(R.id.iv_face);
        }
    }

    private class FaceItemClickListener implements AdapterView.OnItemClickListener {

        private FaceAdapter adapter;

        public FaceItemClickListener(FaceAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Posts the face name string at the tapped position, so any EventBus subscriber that takes
         * a String receives it.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            EventBus.getDefault().post(adapter.getItem(position));
        }
    }
}
