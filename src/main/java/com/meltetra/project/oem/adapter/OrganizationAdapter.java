/*
 * Lists the entries of one organization level: departments show their name, and users show name,
 * title, presence level and cached avatar. addList replaces the contents with the new items, users
 * first, and may then order users by presence through notifyData. Binding a user row schedules a
 * pool task. If the database has no avatar for that JID, the task sends a vCard photo request, and
 * loadingJids keeps later binds from scheduling it again. shutdown clears that set and stops the
 * pool from taking new tasks.
 */
package com.meltetra.project.oem.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsaria.framework2.ui.adapter.ViewHolder;
import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.database.VCardDao;
import com.meltetra.project.oem.database.table.AvatarTable;
import com.meltetra.project.oem.model.OrganizationModel;
import com.meltetra.project.oem.utils.AvatarCache;
import com.meltetra.project.oem.utils.PresenceCache;
import com.meltetra.project.oem.utils.UserConfig;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.VCardPhoto;

public class OrganizationAdapter extends BaseAdapter{


    private Context context;

    /**
     * The caller's list, filled and cleared in place.
     */
    private List<OrganizationModel> models;
    private VCardDao vCardDao;

    //存放正在加载vCard的JID集合（头像线程池的线程写入，UI线程读取，所以是同步集合）
	private Set<String> loadingJids = Collections.synchronizedSet(new HashSet<String>());
	//头像加载线程池
	private ExecutorService executor = Executors.newScheduledThreadPool(5);

    /**
     * 构造器
     * @param context ：上下文
     * @param models ：机构模型实体集合
     */
    public OrganizationAdapter(Context context, List<OrganizationModel>models){
        this.context = context;
        this.models = models;
        vCardDao = new VCardDao(BeemApplication.getContext().getHelper());
    }

    /**
     * 倒序排序：用户在前，部门在后
     */
    private class ItemTypeComparator implements Comparator<OrganizationModel> {
		@Override
		public int compare(OrganizationModel lhs, OrganizationModel rhs) {
			// item_type : 1 部门 2 用户
			return rhs.getItemType().compareTo(lhs.getItemType());
		}
	}
    /**
     * 在线状态排序
     */
    private class PresenceComparator implements Comparator<OrganizationModel>{
		@Override
		public int compare(OrganizationModel lhs, OrganizationModel rhs)
		{
		    int returnValue = 0;
			// Pairs involving a department compare as equal. Between two users, the higher
			// presence value comes first: 3 before 1.
			if(lhs.getItemType().equals("2") && rhs.getItemType().equals("2"))
			{
			    Integer lhsPresence = PresenceCache.getInstance().getPresence(lhs.getJid());				
				Integer rhsPresence = PresenceCache.getInstance().getPresence(rhs.getJid());
				returnValue = rhsPresence.compareTo(lhsPresence);
			}
			return returnValue;
		}
	}
    
    /**
     * 添加元素 设置adapter为reset状态
     * @param newModels : 机构模型集合
     */
    public void addList(List<OrganizationModel> newModels){
    	if(!this.models.isEmpty())
    	{
    		this.models.clear();
    	}
    	// Sorts the caller's newModels list in place before copying it.
    	Collections.sort(newModels, new ItemTypeComparator());
        this.models.addAll(newModels);
        notifyData(true);
    }
    
    /**
     * 清空列表，加载数据时可以调用将原数据清空
     */
    public void clear(){
    	if(!this.models.isEmpty())
    	{
    		this.models.clear();
    	}
    	this.notifyDataSetChanged();
    }
    /**
     * 通知Adapter数据已经变化
     * @param sort : 是否需要重新排序
     */
    public void notifyData(boolean sort){
    	// Presence ordering runs only when sort is requested and the user setting enables it;
    	// Collections.sort is stable, so equal users keep their current order.
    	if(sort && UserConfig.getPresenceSort())
    	{
    		//状态排序
        	Collections.sort(this.models, new PresenceComparator());
    	}
    	this.notifyDataSetChanged();
    }
    
	@Override
	public int getCount() {
		return models.size();
	}

	@Override
	public OrganizationModel getItem(int position) {
		return models.get(position);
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

        RelativeLayout userLayOut = holder.getView(R.id.orgUserLayOut);
        ImageView userAvatar = holder.getView(R.id.iv_avatar);
		ImageView userStatus = holder.getView(R.id.org_status);
        TextView userName = holder.getView(R.id.orgUserName);
        TextView userJob = holder.getView(R.id.orgUserJob);

        OrganizationModel model = getItem(position);
        if("1".equals(model.getItemType())){ //部门
            userLayOut.setVisibility(View.GONE);
            deptLayOut.setVisibility(View.VISIBLE);
            departmentName.setText(model.getName());
        }else{ //用户
            deptLayOut.setVisibility(View.GONE);
            userLayOut.setVisibility(View.VISIBLE);
            userName.setText(model.getName());
            userJob.setText(model.getTitle());
            String jid = model.getJid(); 
            
            // The presence value is used as an image level, which picks the matching state from
            // the status drawable.
            userStatus.setImageLevel(PresenceCache.getInstance().getPresence(jid));
            userAvatar.setImageBitmap(AvatarCache.getInstance().getAvatar(jid));
            
            //异步加载用户头像
            if(!loadingJids.contains(jid)){
            	executor.execute(new AvatarLoadTask(jid));
            }
        }
		return holder.getConvertView();
	}
	/**
	 * 停止adapter的全部工作
	 */
	public void shutdown()
	{
		loadingJids.clear();
		// shutdown lets queued tasks finish but rejects new ones.
		executor.shutdown();
	}
	
	private class AvatarLoadTask implements Runnable{

		private String jid;
		
		public AvatarLoadTask(String jid){
			this.jid = jid;
		}
		
		@Override
		public void run(){
			//当数据库中没有存储Jid对应的用户头像时，加载用户的头像
            AvatarTable avatar = vCardDao.getAvatar(jid); 
            if(avatar == null){
            	loadingJids.add(jid);
                VCardPhoto vCardPhoto = new VCardPhoto();
                vCardPhoto.setTo(jid);
                // A GET IQ addressed to the user asks for that user's vCard photo.
                vCardPhoto.setType(IQ.Type.GET);
                BeemService.sendPacket(vCardPhoto);
            }			
		}
		
	}
	
}
