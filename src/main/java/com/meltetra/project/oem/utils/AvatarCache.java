/*
 * Returns people's pictures, loading each one once and keeping it in memory. getAvatar looks in
 * the in-memory map first, then asks the avatar table through load, and falls back to the preset
 * keyed "11". putAvatar writes the table row and evicts the memory entry, so the next getAvatar
 * decodes the new picture.
 */
package com.meltetra.project.oem.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.database.VCardDao;
import com.meltetra.project.oem.database.table.AvatarTable;
import com.ralsaria.framework2.utils.AppCacheUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.util.StringUtils;

/**
 * People's pictures, by bare JID. The avatar table says where each comes from: type 2 a file in
 * the photos folder, type 1 one of the preset pictures (AvatarEnum key). Anyone else gets the
 * first preset.
 */
public class AvatarCache {
	private static final AvatarCache instance = new AvatarCache();

	/**
	 * ConcurrentHashMap takes no null values, which is why only successful loads are put. A failed
	 * load is therefore retried on every call.
	 */
	private final Map<String, Bitmap> avatars = new ConcurrentHashMap<String, Bitmap>();

	public static AvatarCache getInstance() {
		return instance;
	}

	public Bitmap getAvatar(String jid) {
		// A null JID is looked up as the empty key. The resource is cut off, so "bob@host/pc" and
		// "bob@host" share an entry.
		String bare = jid == null ? "" : StringUtils.parseBareAddress(jid);
		Bitmap avatar = avatars.get(bare);
		if (avatar == null) {
			avatar = load(bare);
			if (avatar != null) {
				avatars.put(bare, avatar);
			}
		}
		return avatar != null ? avatar : preset("11");
	}

	public void putAvatar(String jid, int type, String fileName) {
		String bare = StringUtils.parseBareAddress(jid);
		AvatarTable row = new AvatarTable();
		row.setJid(bare);
		row.setType(type);
		row.setAvatarUrl(fileName);
		new VCardDao(BeemApplication.getContext().getHelper()).createOrUpdateEntity(row);
		// Without this removal, the picture decoded before the update would keep being returned.
		avatars.remove(bare);
	}

	private Bitmap load(String jid) {
		AvatarTable row = new VCardDao(BeemApplication.getContext().getHelper()).getAvatar(jid);
		if (row == null || row.getAvatarUrl() == null) {
			return null;
		}
		// Only type 2 means a file; any other type is treated as a preset key. A missing file
		// yields null, so the caller falls back to the default preset.
		if (row.getType() == 2) {
			File file = new File(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.photos), row.getAvatarUrl());
			return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		}
		return preset(row.getAvatarUrl());
	}

	private Bitmap preset(String key) {
		String drawable = AvatarEnum.getValueByKey(key);
		if (drawable == null) {
			return null;
		}
		Context context = BeemApplication.getContext();
		// With no type given, the drawable name must carry its resource type itself, e.g.
		// "drawable/name".
		int id = context.getResources().getIdentifier(drawable, null, context.getPackageName());
		return BitmapFactory.decodeResource(context.getResources(), id);
	}
}
