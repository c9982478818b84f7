/*
 * OrgLoader that filters by the view range in SelectionCache. Listings come from the ViewRange
 * variants of OrgXmlParser, with the viewRange flag that getOrgByElementThread sets. Searches scan
 * the cached user list by name, or fall back to the full OrgXmlHelper search when that list is
 * empty.
 */
package com.meltetra.project.oem.utils.organization;

import com.meltetra.project.oem.model.OrganizationModel;
import com.meltetra.project.oem.utils.SelectionCache;

import java.util.ArrayList;
import java.util.List;

public class ViewRangeOrgLoader extends OrgLoader {

	@Override
	public List<OrganizationModel> getOrgLevel1() {

		return OrgXmlParser.parseOrgLevel1ViewRange();
	}

	@Override
	public List<OrganizationModel> getOrgByElement(long element) {

		return OrgXmlParser.parseOrgByElementViewRange(element, viewRange);
	}

	@Override
	protected List<OrganizationModel> searchOrgUser(final String keywords) {
		// 选择器返回的数据为空时，去全量里搜索
		List<OrganizationModel> localData = SelectionCache.getInstance()
				.getUserList();
		if (localData.isEmpty())
			return OrgXmlHelper.searchOrgUser(keywords);
		else {
			List<OrganizationModel> searchData = new ArrayList<OrganizationModel>();
			for (OrganizationModel org : localData) {
				// contains is case-sensitive, and empty keywords match every name.
				if (org.getName().contains(keywords))
					searchData.add(org);
			}
			return searchData;
		}
	}
}
