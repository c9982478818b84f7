/*
 * Builds the row for an expandable organization node in a tree view: its name, an icon text from
 * the node data, an expand arrow and a selection checkbox. Checking the box marks the node and its
 * organization selected, and pushes the same state to each direct child through the tree view, so
 * selection cascades down. toggle swaps the arrow icon. toggleSelectionMode shows or hides the
 * checkbox and resyncs it from the node.
 */
package com.meltetra.project.oem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.meltetra.project.oem.R;

public class HeaderNodeViewFactory extends com.unnamed.b.atv.model.TreeNode.BaseNodeViewHolder<OrganizationNodeView.NodeData> {
    /**
     * Both fields are set in createNodeView, so toggle and toggleSelectionMode rely on the view
     * having been created first.
     */
    private PrintView arrowIcon;

    private CheckBox selector;
    private TextView valueView;

    public HeaderNodeViewFactory(Context context) {
        super(context);
    }

    @Override
	public View createNodeView(final com.unnamed.b.atv.model.TreeNode node, final OrganizationNodeView.NodeData value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_selectable_header, null, false);
        valueView = (TextView) view.findViewById(R.id.node_value);
        valueView.setText(value.organization.getName());
        
        PrintView iconView = (PrintView) view.findViewById(R.id.icon);
        iconView.setIconText(context.getResources().getString(value.textRes));
        
        arrowIcon = (PrintView) view.findViewById(R.id.arrow_icon);
        // A leaf has nothing to expand, so its arrow is hidden; toggle still sets the arrow's
        // text.
        if (node.isLeaf()) {
        	arrowIcon.setVisibility(View.GONE);
        }
        
        selector = (CheckBox) view.findViewById(R.id.node_selector);
        selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				node.setSelected(isChecked);
				value.organization.setSelected(isChecked);
				for(com.unnamed.b.atv.model.TreeNode n :node.getChildren()){
					getTreeView().selectNode(n,isChecked);
				}
			}
		});
		// This is called after the listener is attached. If it changes the box's state, the
		// listener fires and re-applies the selection to the organization and the children.
		selector.setChecked(node.isSelected());
        return view;
    }

    @Override
    public void toggle(boolean active) {
    	arrowIcon.setIconText(context.getResources().getString(active ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
    }

    @Override
    public void toggleSelectionMode(boolean editModeEnabled) {
        selector.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
        selector.setChecked(mNode.isSelected());
    }
}
