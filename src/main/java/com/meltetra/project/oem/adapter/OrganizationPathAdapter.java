/*
 * Shows the department path as a vertical list. It reads the given Stack from bottom to top and
 * indents each level further to the right. Only the department part of the shared organization row
 * layout is made visible and filled in.
 */
package com.meltetra.project.oem.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsaria.framework2.ui.adapter.ViewHolder;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.model.OrganizationModel;

import java.util.Stack;

public class OrganizationPathAdapter extends BaseAdapter{


    private Context context;

    /**
     * Stack.get indexes from the bottom, so position 0 is the first element pushed, the top of the
     * path.
     */
    private Stack<OrganizationModel> path;


    /**
     * 构造器
     * @param context ：上下文
     * @param path ：机构模型路径集合
     */
    public OrganizationPathAdapter(Context context, Stack<OrganizationModel> path){
        this.context = context;
        this.path = path;
    }

	@Override
	public int getCount() {
		return path.size();
	}

	@Override
	public OrganizationModel getItem(int position) {
		return path.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(context, convertView, parent, R.layout.item_org_list);
        RelativeLayout deptLayOut = holder.getView(R.id.orgDeptLayOut);
        TextView departmentName = holder.getView(R.id.orgDeptName);

        OrganizationModel model = getItem(position);
        deptLayOut.setVisibility(View.VISIBLE);
        // Each level is indented by 50 px, so position 2 gets 100 px of left padding.
        deptLayOut.setPadding(50*position, 0, 0, 0);
        departmentName.setText(model.getName());
		return holder.getConvertView();
	}
	
}
