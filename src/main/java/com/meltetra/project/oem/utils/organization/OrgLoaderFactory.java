/*
 * Picks FullOrgLoader when SelectionCache reports isNull, otherwise the filtering
 * ViewRangeOrgLoader.
 */
package com.meltetra.project.oem.utils.organization;

import com.meltetra.project.oem.utils.SelectionCache;

/**
 * 
 * 组件加载器工厂<br>
 * 返回合适的组件加载器
 */
public class OrgLoaderFactory {
	
	
	public static OrgLoader create() {
		return SelectionCache.getInstance().isNull() ? new FullOrgLoader()
				: new ViewRangeOrgLoader();
	}
	
}
