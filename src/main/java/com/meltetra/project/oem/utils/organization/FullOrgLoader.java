/*
 * Unfiltered OrgLoader that lists the whole organization tree through OrgXmlParser and searches
 * through OrgXmlHelper; it never reads the viewRange flag.
 */
package com.meltetra.project.oem.utils.organization;

import com.meltetra.project.oem.model.OrganizationModel;

import java.util.List;

public class FullOrgLoader extends OrgLoader {

	@Override
	public List<OrganizationModel> getOrgLevel1() {

		return OrgXmlParser.parseOrgLevel1();
	}

	@Override
	public List<OrganizationModel> getOrgByElement(long element) {

		return OrgXmlParser.parseOrgByElement(element);
	}

	@Override
	protected List<OrganizationModel> searchOrgUser(String keywords) {
		return OrgXmlHelper.searchOrgUser(keywords);
	}

}
