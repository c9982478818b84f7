/*
 * Fills a group member row with a display name and an avatar. The row at position 0 gets a fixed
 * "everyone" label. Every other row shows the user name taken from the member's full name and
 * writes it back into the member through setRealname. The avatar for every row, position 0
 * included, comes from the shared AvatarCache, keyed by the bare address of the full name.
 */
package com.meltetra.project.oem.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsaria.framework2.ui.adapter.ViewBinder;
import com.ralsaria.framework2.ui.adapter.ViewHolder;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.utils.AvatarCache;
import com.meltetra.project.oem.utils.UuidUtils;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.GroupMemberList;

/**
 * Description : GroupMemberList
 */
public class GroupMemberBinder implements ViewBinder<GroupMemberList.Member> {

    /**
     * Reads the holder from the view's tag, which matches the ViewHolder that newView builds the
     * row through.
     */
    @Override
    public void bindView(View convertView, int position, GroupMemberList.Member item) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        String fullName = item.getName();
        TextView textName = holder.getView(R.id.text_groupmember_name);
        if (position == 0) {
            textName.setText("所有人");
        } else {
            String userName = UuidUtils.getUsername(fullName);
            textName.setText(userName);
            // Changes the bound item itself, so the real name is set only once the row has been
            // bound, and the item at position 0 never gets it.
            item.setRealname(userName);
        }
        // parseBareAddress drops any resource part after a slash, so one avatar serves every
        // resource of the same account.
        String bareAddress = StringUtils.parseBareAddress(fullName);
        Bitmap avatarImage = AvatarCache.getInstance().getAvatar(bareAddress);
        ImageView imageView = holder.getView(R.id.image_groupmember_affiliation);
        imageView.setImageBitmap(avatarImage);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, GroupMemberList.Member item) {
        return new ViewHolder(inflater, parent, R.layout.item_groupmember_list).getConvertView();
    }

    @Override
    public void releaseView(View view, GroupMemberList.Member item) {

    }
}
