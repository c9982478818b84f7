/*
 * Builds the view for one tree node, showing the organization's name and an icon text taken from
 * the string resource in the node's NodeData. Nodes use the custom container style, and toggle is
 * empty, so expanding or collapsing a node does not change its view.
 */
package com.meltetra.project.oem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;
import com.meltetra.project.oem.R;

public class ProfileNodeFactory extends TreeNode.BaseNodeViewHolder<OrganizationNodeView.NodeData> {

  public ProfileNodeFactory(Context context) {
    super(context);
  }

  @Override
  public int getContainerStyle() {
    return R.style.TreeNodeStyleCustom;
  }

  @Override
  public View createNodeView(TreeNode node, OrganizationNodeView.NodeData value) {
    // context is the context passed in through the superclass constructor.
    final LayoutInflater inflater = LayoutInflater.from(context);
    // With a null root, the layout's root layout parameters are not applied; the tree view sets
    // its own when it attaches the view.
    View view = inflater.inflate(R.layout.layout_profile_node, null, false);
    final TextView nodeValue = (TextView) view.findViewById(R.id.node_value);
    nodeValue.setText(value.organization.getName());
    final PrintView iconView = (PrintView) view.findViewById(R.id.icon);
    // textRes is a string resource ID whose text is drawn by PrintView as the icon.
    iconView.setIconText(context.getResources().getString(value.textRes));
    return view;
  }

	@Override
	public void toggle(boolean active) {
	}
}
