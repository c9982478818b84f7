/*
 * Builds the row for a leaf organization entry in a tree view, with its name and a selection
 * checkbox. Checking the box marks only this node and its model, with no cascade. The last child
 * hides its bottom line, and toggleSelectionMode shows or hides the checkbox and resyncs it from
 * the node.
 */
package com.meltetra.project.oem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.meltetra.project.oem.R;
import com.meltetra.project.oem.model.OrganizationModel;

public class ItemNodeViewFactory extends com.unnamed.b.atv.model.TreeNode.BaseNodeViewHolder<OrganizationModel> {

	private CheckBox selector;
	private TextView valueView;

	public ItemNodeViewFactory(Context context) {
		super(context);
	}

	@Override
	public View createNodeView(final com.unnamed.b.atv.model.TreeNode node, final OrganizationModel value) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.layout_selectable_item, null, false);
		valueView = (TextView) view.findViewById(R.id.node_value);
		valueView.setText(value.getName());

		selector = (CheckBox) view.findViewById(R.id.node_selector);
		selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				node.setSelected(isChecked);
				value.setSelected(isChecked);
			}
		});

		// This is set after the listener is attached, so a state change here also copies the
		// node's selection onto the model.
		selector.setChecked(node.isSelected());

		if (node.isLastChild()) {
			View botLine = view.findViewById(R.id.bot_line);
			botLine.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	@Override
	public void toggleSelectionMode(boolean editModeEnabled) {
		selector.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
		selector.setChecked(mNode.isSelected());
	}

}
