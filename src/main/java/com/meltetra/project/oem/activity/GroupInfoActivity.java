/*
 * Shows a group's details and lets the owner destroy the group or any other member leave it. The
 * caller passes a GroupInfo and a GroupMemberList as serializable extras "room" and "member".
 * initView copies and sorts the members so the owner comes first, fills the detail views, and
 * shows only one of the destroy and leave buttons. Both actions pass through a confirmation
 * dialog, then remove the group's local contact record on the app thread pool and close with
 * RESULT_OK. Both listeners and the delete task read groupInfo, so initView must set it before any
 * button is tapped.
 */
package com.meltetra.project.oem.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.database.ContactDao;
import com.meltetra.project.oem.database.OrmDatabaseHelper;
import com.meltetra.project.oem.service.RoomManager;
import com.meltetra.project.oem.utils.DateUtils;
import com.meltetra.project.oem.utils.DialogUtils;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.GroupInfo;
import org.jivesoftware.smackx.packet.GroupMemberList;

public class GroupInfoActivity extends BasePeopleActivity {

    private TextView showMembersView;
    private Button destroyButton;
    private Button leaveButton;
    private GroupInfo groupInfo;
    /**
     * A sorted copy of the members, ordered owner, admin, member. The same list is handed to the
     * member screen.
     */
    private List<GroupMemberList.Member> members = new ArrayList<GroupMemberList.Member>();
    private GroupMemberList memberList = new GroupMemberList();
    private TextView groupNameView;
    private TextView subjectView;
    private TextView createTimeView;
    private TextView holderView;
    private TextView descriptionView;
    private TextView groupNoticeView;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_showgroupmember:
                    GroupMemberActivity.startGroupMemberActivity(GroupInfoActivity.this, members);
                    break;
                case R.id.button_destroygroup:
                    DialogUtils.showDialog(GroupInfoActivity.this, R.string.warning,
                            R.string.sure_destroy_group, R.string.cancel, R.string.sure,
                            new DestroyGroupListener());
                    break;
                case R.id.button_leavegroup:
                    DialogUtils.showDialog(GroupInfoActivity.this, R.string.warning,
                            R.string.sure_leave_group, R.string.cancel, R.string.sure,
                            new LeaveGroupListener());
                    break;
                default:
                    break;
            }
        }
    };

    public GroupInfoActivity() {
        super(R.layout.activity_group_info);
    }

    public static void startGroupInfoActivity(Context ctx, GroupInfo info, GroupMemberList list) {
        Intent intent = new Intent(ctx, GroupInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("room", info);
        bundle.putSerializable("member", list);
        intent.putExtras(bundle);
        ctx.startActivity(intent);
    }

    /**
     * Takes the same extras as startGroupInfoActivity. Use this form when the caller needs the
     * RESULT_OK sent after leaving or destroying.
     */
    public static void startGroupInfoActivityForResult(Activity activity, GroupInfo info, GroupMemberList list, int requestCode) {
        Intent intent = new Intent(activity, GroupInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("room", info);
        bundle.putSerializable("member", list);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void initView() {
        super.initView();
        // This screen shows fixed data from the intent, so the inherited refresh layout is
        // disabled.
        refreshLayout.setEnabled(false);

        showMembersView = (TextView) findViewById(R.id.button_showgroupmember);
        showMembersView.setOnClickListener(clickListener);

        destroyButton = (Button) findViewById(R.id.button_destroygroup);
        destroyButton.setOnClickListener(clickListener);

        leaveButton = (Button) findViewById(R.id.button_leavegroup);
        leaveButton.setOnClickListener(clickListener);

        groupNameView = (TextView) findViewById(R.id.text_groupname);
        subjectView = (TextView) findViewById(R.id.text_groupsubject);
        createTimeView = (TextView) findViewById(R.id.text_groupcreattime);
        holderView = (TextView) findViewById(R.id.text_groupholder);
        descriptionView = (TextView) findViewById(R.id.text_groupdescription);
        groupNoticeView = (TextView) findViewById(R.id.text_groupnotice);


        memberList = (GroupMemberList) getIntent().getSerializableExtra("member");
        // Copied into a new list so that sorting does not reorder the list held by memberList.
        members = new ArrayList<GroupMemberList.Member>(memberList.getMembers());

        // Collections.sort is stable, so members with the same rank keep their incoming order.
        Collections.sort(members, new MemberComparator());

        groupInfo = (GroupInfo) getIntent().getSerializableExtra("room");
        if (groupInfo != null) {
            groupNameView.setText(groupInfo.getName());
            subjectView.setText(groupInfo.getSubject());

            if (groupInfo.getCreatedate() != null) {
                String format = DateUtils.formatyyyyMMddHHmm2(groupInfo.getCreatedate());
                // The prefix text "本群创建于" is joined directly to the formatted date.
                createTimeView.setText("本群创建于" + format);
            }

            if (groupInfo.getIntroduction() != null) {
                // Both description texts pass through UuidUtils.transform and are then indented
                // with two spaces.
                descriptionView.setText("  " + UuidUtils.transform(groupInfo.getIntroduction()));
            }

            if (groupInfo.getDescription() != null) {
                groupNoticeView.setText("  " + UuidUtils.transform(groupInfo.getDescription()));
            }

        }
        // The first member after sorting is the owner
        String ownerJid = members.get(0).getName();
        holderView.setText(UuidUtils.getUsername(ownerJid));
        // Only the owner sees the destroy button and everyone else sees the leave button, so the
        // two are never visible together.
        if (ownerJid.equals(UserConfig.getJid())) {
            destroyButton.setVisibility(View.VISIBLE);
            leaveButton.setVisibility(View.GONE);
        } else {
            destroyButton.setVisibility(View.GONE);
            leaveButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getTitleName() {
        return R.string.group_info;
    }

    /**
     * Ranks affiliations as owner, then admin, then member. For example, members with affiliations
     * member, owner, admin sort to owner, admin, member. Two members with the same affiliation
     * compare equal. So does an affiliation outside these three when set against admin or member,
     * though it still sorts after an owner.
     */
    private class MemberComparator implements Comparator<GroupMemberList.Member> {
        @Override
        public int compare(GroupMemberList.Member lhs, GroupMemberList.Member rhs) {
            // An owner on the left sorts first, except against another owner, which compares equal.
            if ((lhs.getAffiliation().equals("owner") && !rhs.getAffiliation().equals("owner")) ||
                    (lhs.getAffiliation().equals("admin") && rhs.getAffiliation().equals("member"))) {
                return -1;
            } else if ((rhs.getAffiliation().equals("owner") && !lhs.getAffiliation().equals("owner")) ||
                    (lhs.getAffiliation().equals("member") && rhs.getAffiliation().equals("admin"))) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private class LeaveGroupListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 1 发送退群报文
            Message message = new Message(groupInfo.getJid(), Message.Type.groupchat);
            message.setUID(UuidUtils.getUUID());
            message.setBody("我要退群");
            message.setIsleavegroup("1");
            BeemService.sendPacket(message);
            Toast.makeText(GroupInfoActivity.this, R.string.leave_group_success, Toast.LENGTH_SHORT).show();
            // 2 去除会话类型
            UuidUtils.removefromConferenceTypeMap(groupInfo.getJid());
            // 3 后台删除本地群记录
            BeemApplication.getContext().getThreadPool().execute(new DeleteLocalGroupTask());
            // 4 返回
            setResult(RESULT_OK);
            // The result is set before onBackPressed, so the caller receives RESULT_OK when this
            // screen closes.
            onBackPressed();

        }
    }

    private class DestroyGroupListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Nothing happens when the service is not bound. A RemoteException from the destroy
            // call is only logged, and the screen stays open.
            try {
                if (service != null) {
                    RoomManager manager = (RoomManager) service.GetMUC();
                    manager.destroygroup(groupInfo.getJid());
                    Toast.makeText(GroupInfoActivity.this, R.string.destroy_group_success, Toast.LENGTH_SHORT).show();
                    // 后台删除本地群记录
                    BeemApplication.getContext().getThreadPool().execute(new DeleteLocalGroupTask());

                    setResult(RESULT_OK);
                    finish();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the app thread pool and deletes the contact row keyed by the group's jid. It may run
     * after the activity has finished, reading the groupInfo it still holds.
     */
    private class DeleteLocalGroupTask implements Runnable {
        @Override
        public void run() {
            OrmDatabaseHelper helper = BeemApplication.getContext().getHelper();
            ContactDao contactDao = new ContactDao(helper);
            contactDao.deleteByJid(groupInfo.getJid());
        }
    }
}
