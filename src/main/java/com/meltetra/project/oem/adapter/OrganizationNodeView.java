/*
 * Draws one node of a tree of organizations. createNodeView inflates a row holding the
 * organization name, an icon glyph and an expand arrow, and toggle later flips that arrow between
 * down and right glyphs. createNodeView keeps the arrow view in a field, so toggle must run only
 * after the node view has been created. NodeData carries the icon string resource and the
 * organization for each node.
 */
package com.meltetra.project.oem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.model.OrganizationModel;

/**
 * Description : 组织节点视图
 */
public class OrganizationNodeView extends com.unnamed.b.atv.model.TreeNode.BaseNodeViewHolder<OrganizationNodeView.NodeData> {
    private TextView valueView;
    private PrintView arrowView;

    public OrganizationNodeView(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(com.unnamed.b.atv.model.TreeNode node, NodeData value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_icon_node , null, false);
        valueView = (TextView) view.findViewById(R.id.node_value);
        valueView.setText(value.organization.getName());

        PrintView iconView = (PrintView) view.findViewById(R.id.icon);
        // textRes names a string resource whose text PrintView draws as an icon glyph; it is not a
        // drawable id.
        iconView.setIconText(context.getResources().getString(value.textRes));

        arrowView = (PrintView) view.findViewById(R.id.arrow_icon);
        // Nodes at level 1 hide their delete button; nodes at other levels leave it as the layout
        // defines.
        if (node.getLevel() == 1) {
            View deleteView = view.findViewById(R.id.btn_delete);
            deleteView.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void toggle(boolean active) {
        // When active is true the down arrow is shown; when it is false the right arrow is shown.
        arrowView.setIconText(context.getResources()
                .getString(active ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
    }

    public static class NodeData {
        public int textRes;
        public OrganizationModel organization;

        public NodeData(int textRes, OrganizationModel organization) {
            this.textRes = textRes;
            this.organization = organization;
        }
    }
}
