/*
 * Builds a selectable organization tree on screen and returns the members the user has ticked.
 * initData creates a root entry from the stored organization name and attaches the tree view. It
 * then loads the first level on a thread pool, and each department on that level loads its own
 * subtree in further pool tasks. Every node is attached through expandHandler, and once the first
 * level is queued, message 1 expands the tree. On confirm, the selection is gathered into
 * selectedList, either from loaded nodes or by parsing unloaded departments, and returned as the
 * "selectlist" extra. initData uses container and expandHandler, which initView creates, so
 * initView has to run first.
 */
package com.meltetra.project.oem.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralsaria.framework2.core.BaseActivity;
import com.ralsaria.framework2.utils.AppInitializer;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.adapter.HeaderNodeViewFactory;
import com.meltetra.project.oem.adapter.ItemNodeViewFactory;
import com.meltetra.project.oem.adapter.OrganizationNodeView.NodeData;
import com.meltetra.project.oem.adapter.ProfileNodeFactory;
import com.meltetra.project.oem.model.OrganizationModel;
import com.meltetra.project.oem.utils.organization.OrgXmlParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SelectMembersActivity extends BaseActivity {

	private AndroidTreeView treeView;
	private RelativeLayout container;
	private ExpandHandler expandHandler;
	private TreeNode rootNode;
	private List<OrganizationModel> selectedList;
	private List<OrganizationModel> visitedList;
	private ExecutorService executor;

	public SelectMembersActivity() {
		super(R.layout.activity_select_members);
		selectedList = new ArrayList<OrganizationModel>();
		visitedList = new ArrayList<OrganizationModel>();
	}

	/**
	 * Created without an explicit looper in initView, so it handles messages and posted runnables
	 * on that thread's queue; message 1 expands the tree from the root node's level.
	 */
	private class ExpandHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				treeView.expandLevel(rootNode.getLevel());
				break;
			}
		}
	}

	/**
	 * The tree is read and drawn on the UI thread, so the loading tasks add their nodes there; the
	 * expand message, sent after the first level's nodes, comes after them.
	 */
	private void addChildOnUiThread(final TreeNode parent, final TreeNode child) {
		expandHandler.post(new Runnable() {
			@Override
			public void run() {
				parent.addChild(child);
			}
		});
	}

	/**
	 * Parses the entries under this department's getNext value on a pool thread, and queues a
	 * further task for each sub-department, so branches load concurrently and in no fixed order.
	 */
	private void loadNodeChildren(final TreeNode node) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				List<OrganizationModel> ormList = OrgXmlParser
						.parseOrgByElement(((NodeData) node.getValue()).organization
								.getNext());
				for (OrganizationModel orm : ormList) {
					// Item type "1" marks a department: it is wrapped in NodeData with the group
					// icon and a header view, while members are stored as plain OrganizationModel
					// values; collectSelectedNodes tells the two apart by this.
					if (orm.getItemType().equals("1")) {
						TreeNode deptNode = new TreeNode(new NodeData(
								R.string.ic_group, orm))
								.setViewHolder(new HeaderNodeViewFactory(
										SelectMembersActivity.this));
						addChildOnUiThread(node, deptNode);
						if (ormList.size() > 0) {
							loadNodeChildren(deptNode);
						}
					} else {
						TreeNode child = new TreeNode(orm)
								.setViewHolder(new ItemNodeViewFactory(
										SelectMembersActivity.this));
						addChildOnUiThread(node, child);
					}
				}
			}
		});
	}

	/**
	 * Walks a department's subtree from parsed data instead of tree nodes, adding selected
	 * non-department entries not already in selectedList. visitedList makes a second walk of the
	 * same department return at once; a model is marked only after all its children are done.
	 */
	private void collectSelected(OrganizationModel model) {
		if (visitedList.contains(model)) {
			return;
		}
		List<OrganizationModel> ormList = OrgXmlParser
				.parseOrgByElement(model.getNext());
		for (OrganizationModel orm : ormList) {
			if (!selectedList.contains(orm)) {
				if (!orm.getItemType().equals("1")) {
					if (orm.isSelected()) {
						selectedList.add(orm);
					}
				}
			}
			collectSelected(orm);
		}
		visitedList.add(model);
	}

	/**
	 * Walks nodes already attached to the tree: plain models are members and are added when
	 * selected. A selected department descends into its loaded children, or falls back to
	 * collectSelected when it has none yet, so branches still loading are covered too.
	 */
	private void collectSelectedNodes(TreeNode node) {
		for (TreeNode child : node.getChildren()) {
			Object value = child.getValue();
			if (value instanceof OrganizationModel) {
				OrganizationModel model = (OrganizationModel) value;
				if (!selectedList.contains(model)) {
					if (!model.getItemType().equals("1")) {
						if (model.isSelected()) {
							selectedList.add(model);
						}
					}
				}
			} else {
				if (((NodeData) value).organization.isSelected()) {
					if (child.getChildren().size() > 0) {
						collectSelectedNodes(child);
					} else {
						collectSelected(((NodeData) value).organization);
					}
				}
			}
		}
	}

	@Override
	public int getTitleName() {
		return R.string.select_members;
	}

	@Override
	public void initData() {
		// A cached pool creates threads as needed, so many department loads can run at the same
		// time.
		executor = Executors.newCachedThreadPool();
		TreeNode root = TreeNode.root();
		String orgName = (String) AppInitializer.getPrefsHelper().getPref(
				"org_name");
		// Synthetic top entry: department type "1", deptId "0" and next -1L; it is the only node
		// made unselectable.
		OrganizationModel orgModel = new OrganizationModel();
		orgModel.setItemType("1");
		orgModel.setName(orgName);
		orgModel.setDeptId("0");
		orgModel.setNext(-1L);
		orgModel.setShowUser(true);
		rootNode = new TreeNode(new NodeData(R.string.ic_communities, orgModel))
				.setViewHolder(new ProfileNodeFactory(this));
		rootNode.setSelectable(false);
		root.addChildren(rootNode);
		treeView = new AndroidTreeView(this, root);
		treeView.setDefaultAnimation(true);
		treeView.setSelectionModeEnabled(true);
		treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
		container.addView(treeView.getView());

		executor.execute(new Runnable() {
			@Override
			public void run() {
				List<OrganizationModel> orgList = OrgXmlParser
						.parseOrgLevel1();
				for (OrganizationModel orm : orgList) {
					if (orm.getItemType().equals("1")) {
						TreeNode deptNode = new TreeNode(new NodeData(
								R.string.ic_group, orm))
								.setViewHolder(new HeaderNodeViewFactory(
										SelectMembersActivity.this));
						addChildOnUiThread(rootNode, deptNode);
						loadNodeChildren(deptNode);
					} else {
						TreeNode child = new TreeNode(orm)
								.setViewHolder(new ItemNodeViewFactory(
										SelectMembersActivity.this));
						addChildOnUiThread(rootNode, child);
					}
				}
				// Sent after every first-level add has been posted, so the expansion runs behind
				// them; deeper nodes from other tasks can still arrive later.
				expandHandler.sendEmptyMessage(1);
			}
		});
	}

	@Override
	public void initView() {
		findViewById(R.id.btn_selectAll).setOnClickListener(this);
		findViewById(R.id.btn_deselectAll).setOnClickListener(this);
		findViewById(R.id.btn_sure).setOnClickListener(this);
		container = (RelativeLayout) findViewById(R.id.container);
		expandHandler = new ExpandHandler();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_selectAll:
			treeView.selectAll(true);
			break;
		case R.id.btn_deselectAll:
			treeView.deselectAll();
			break;
		case R.id.btn_sure:
			// Read on the UI thread, where the tree is changed; a second press runs after the first.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Plain models are added directly; selected departments are expanded into
					// their members. The contains checks keep repeated presses from adding the
					// same model twice, since selectedList lives as long as the activity.
					List<TreeNode> selectedNodes = treeView.getSelected();
					for (TreeNode node : selectedNodes) {
						Object value = node.getValue();
						if (value instanceof OrganizationModel) {
							OrganizationModel model = (OrganizationModel) value;
							if (!selectedList.contains(model)) {
								selectedList.add(model);
							}
						} else {
							if (((NodeData) value).organization.isSelected()) {
								collectSelectedNodes(node);
							}
						}
					}
					Intent intent = new Intent();
					// The cast works because selectedList is an ArrayList, which is Serializable.
					intent.putExtra("selectlist",
							(Serializable) selectedList);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			break;
		}
	}

	@Override
	protected void onDestroy() {
		OrgXmlParser.release();
		// shutdown stops new submissions but lets already queued load tasks finish.
		executor.shutdown();
		super.onDestroy();
	}
}
