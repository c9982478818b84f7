/*
 * Reads Organize.xml once into a static TBXML document and turns its element handles into
 * OrganizationModel lists. Each model stores its own element handle as next and its parent's
 * handle as prev, so a caller passes next back into parseOrgByElement or
 * parseOrgByElementViewRange to go down one level. The ViewRange variants keep ITEMTYPE "1" nodes
 * only when SelectionCache holds their PID, and parseOrgLevel1ViewRange can extend the cache
 * through OrgXmlHelper.competionViewRange and retry. release drops the document, so the next call
 * parses the file again. TBXML exceptions are caught and printed, leaving an empty or partial
 * list.
 */
package com.meltetra.project.oem.utils.organization;

import com.apkfuns.logutils.LogUtils;
import com.meltetra.project.oem.model.OrganizationModel;
import com.meltetra.project.oem.utils.SelectionCache;
import com.meltetra.tbxml.TBXML;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * XML组织结构解析器
 */
public class OrgXmlParser {

	/**
	 * A single document shared by every parse method and every thread that calls them.
	 */
	private static TBXML xmlDocument;

	/**
	 * Parses lazily on first use; if the file read failed, parse receives null and throws, and
	 * nothing is cached, so the next call reads the file again.
	 */
	private static TBXML getDocument() throws TBXML.TBXMLException {
		if (xmlDocument == null) {
			TBXML document = new TBXML();
			document.parse(readXmlFile());
			xmlDocument = document;
		}
		return xmlDocument;
	}

	private static void closeQuietly(Closeable closeable) {

		try {
			// Throwable is caught so that a null reader, left when the file could not be opened,
			// is logged instead of thrown.
			closeable.close();
		} catch (Throwable ioe) {
			LogUtils.e("Error closing stream", ioe);
		}
	}

	private static String readXmlFile() {
		Reader reader = null;
		String fileBody = null;
		try {
			FileInputStream fileIn = null;
			OrgXmlFileManager manager = new OrgXmlFileManager();
			// A missing or unreadable file throws here, which is logged, and the method then
			// returns null.
			fileIn = new FileInputStream(manager.getOrgXMLFile());
			// No charset is given, so the platform default charset decodes the file.
			reader = new InputStreamReader(fileIn);
			StringBuilder builder = new StringBuilder();
			char[] tmpBuff = new char[4096];
			int size = 0;
			// Reads 4096-char chunks until read returns -1 at end of stream.
			while ((size = reader.read(tmpBuff)) != -1) {
				builder.append(tmpBuff, 0, size);
			}
			fileBody = builder.toString();
		} catch (Throwable e) {
			LogUtils.e("Error reading XML file", e);
		} finally {
			closeQuietly(reader);
		}
		return fileBody;
	}

	/**
	 * 通过元素获取子组件集合（广写）
	 * 
	 * @param item
	 *            目标元素
	 */
	public static List<OrganizationModel> parseOrgByElement(long item) {

		List<OrganizationModel> dataList = new ArrayList<OrganizationModel>();

		try {
			TBXML tbXml = getDocument();

			// A zero handle marks the end of the chain, so an element with no children yields an
			// empty list.
			long nextElement = tbXml.firstChild(item);

			while (nextElement != 0) {

				String name = tbXml.valueOfAttributeNamed("NAME",
						nextElement);
				String itemtype = tbXml.valueOfAttributeNamed("ITEMTYPE",
						nextElement);
				String pid = tbXml.valueOfAttributeNamed("PID",
						nextElement);
				String indexs = tbXml.valueOfAttributeNamed("indexs",
						nextElement);
				OrganizationModel model = new OrganizationModel();
				// JID and title are read only for ITEMTYPE "2"; other types leave them unset.
				if (itemtype.equals("2")) {
					String jid = tbXml.valueOfAttributeNamed("JID", nextElement);
					String title = tbXml.valueOfAttributeNamed("title", nextElement);
					model.setJid(jid);
					model.setTitle(title);
				}
				model.setName(name);
				model.setIndex(indexs);
				model.setItemType(itemtype);
				model.setDeptId(pid);
				// next is this child's own handle, used to descend, and prev is the handle of the
				// element passed in.
				model.setNext(nextElement);
				model.setPrev(item);
				dataList.add(model);
				nextElement = tbXml.nextSibling(nextElement);
			}
		} catch (TBXML.TBXMLException e) {
			e.printStackTrace();
		}
		return dataList;
	}

	/**
	 * 通过元素获取子组件集合（权限控制）
	 * 
	 * @param item
	 *            当前位置
	 * @param viewRange
	 *            ITEMTYPE为1的节点仅在缓存中存在时加入<br>
	 *            其它节点仅在[true]时加入
	 */
	public static List<OrganizationModel> parseOrgByElementViewRange(
			long item, boolean viewRange) {

		List<OrganizationModel> dataList = new ArrayList<OrganizationModel>();

		try {
			TBXML tbXml = getDocument();
			long nextElement = tbXml.firstChild(item);
			while (nextElement != 0) {
				String name = tbXml.valueOfAttributeNamed("NAME",
						nextElement);
				String itemtype = tbXml.valueOfAttributeNamed("ITEMTYPE",
						nextElement);
				String pid = tbXml.valueOfAttributeNamed("PID",
						nextElement);
				String indexs = tbXml.valueOfAttributeNamed("indexs",
						nextElement);
				OrganizationModel model = new OrganizationModel();
				if (itemtype.equals("2")) {
					String jid = tbXml.valueOfAttributeNamed("JID", nextElement);
					String title = tbXml.valueOfAttributeNamed("title", nextElement);
					model.setJid(jid);
					model.setTitle(title);
				}
				model.setName(name);
				model.setIndex(indexs);
				model.setItemType(itemtype);
				model.setDeptId(pid);
				model.setNext(nextElement);
				model.setPrev(item);
				// An ITEMTYPE "1" node is kept only when its PID is a SelectionCache key, carrying
				// the cached value whatever viewRange is, and every other type is kept only when
				// viewRange is true. E.g. with viewRange false and children of types 1 (PID
				// cached), 2 and 1 (PID not cached), only the first is returned.
				if ("1".equals(itemtype)) {
					if (SelectionCache.getInstance().containsKey(pid)){
						model.setShowUser(SelectionCache.getInstance().get(pid));
						dataList.add(model);
					}
						
				} else if(viewRange) {
					dataList.add(model);
				}
				nextElement = tbXml.nextSibling(nextElement);
			}
		} catch (TBXML.TBXMLException e) {
			e.printStackTrace();
		}
		return dataList;
	}

	/**
	 * 获取顶级节点集合（广写）
	 */
	public static List<OrganizationModel> parseOrgLevel1() {

		List<OrganizationModel> orgMenuList = new ArrayList<OrganizationModel>();

		try {
			TBXML tbXml = getDocument();

			long rootElement = tbXml.rootXMLElement();

			// A zero root handle means the document has no root element.
			if (rootElement == 0L)
				return orgMenuList;

			long child = tbXml.firstChild(rootElement);

			while (child != 0) {
				String elementName = tbXml.elementName(child);
				// Only SUBGROUP children become entries, and at this level no JID or title is
				// read.
				if ("SUBGROUP".equals(elementName)) {
					String name = tbXml.valueOfAttributeNamed("NAME",
							child);
					String itemtype = tbXml.valueOfAttributeNamed("ITEMTYPE",
							child);
					String pid = tbXml.valueOfAttributeNamed("PID",
							child);
					String indexs = tbXml.valueOfAttributeNamed("indexs",
							child);

					OrganizationModel model = new OrganizationModel();
					model.setName(name);
					model.setIndex(indexs);
					model.setItemType(itemtype);
					model.setDeptId(pid);
					model.setNext(child);
					model.setPrev(rootElement);
					orgMenuList.add(model);
				}
				child = tbXml.nextSibling(child);
			}
		} catch (TBXML.TBXMLException e) {
			e.printStackTrace();
		}
		return orgMenuList;
	}

	/**
	 * 获取顶级节点集合（权限控制）
	 */
	public static List<OrganizationModel> parseOrgLevel1ViewRange() {

		List<OrganizationModel> orgMenuList = new ArrayList<OrganizationModel>();

		try {
			TBXML tbXml = getDocument();

			long rootElement = tbXml.rootXMLElement();

			if (rootElement != 0L) {

				long child = tbXml.firstChild(rootElement);

				while (child != 0) {
					String elementName = tbXml.elementName(child);
					if ("SUBGROUP".equals(elementName)) {
						String name = tbXml.valueOfAttributeNamed("NAME",
								child);
						String itemtype = tbXml.valueOfAttributeNamed("ITEMTYPE",
								child);
						String pid = tbXml.valueOfAttributeNamed("PID",
								child);
						String indexs = tbXml.valueOfAttributeNamed("indexs",
								child);

						OrganizationModel model = new OrganizationModel();
						model.setName(name);
						model.setIndex(indexs);
						model.setItemType(itemtype);
						model.setDeptId(pid);
						model.setNext(child);
						model.setPrev(rootElement);
						// Same cache rule as the child listing, but SUBGROUPs that are not
						// ITEMTYPE "1" are always kept, since there is no viewRange flag here.
						if ("1".equals(itemtype)){
							if(SelectionCache.getInstance().containsKey(pid)){
								model.setShowUser(SelectionCache.getInstance().get(pid));
								orgMenuList.add(model);
							}
						}
						else
							orgMenuList.add(model);
					}
					child = tbXml.nextSibling(child);
				}
			}

		} catch (TBXML.TBXMLException e) {
			e.printStackTrace();
		}
		// When nothing passes the filter, the view range is completed and the method calls itself
		// again, but only if the completion added departments; otherwise the list stays empty.
		if (orgMenuList.isEmpty()) {
			int known = SelectionCache.getInstance().keySet().size();
			OrgXmlHelper.competionViewRange();
			// The retry depends on the key count growing, so each further recursion needs the
			// completion to add keys again.
			if (SelectionCache.getInstance().keySet().size() > known)
				orgMenuList = parseOrgLevel1ViewRange();
		}
		return orgMenuList;
	}

	/**
	 * 解析本部门
	 */
	public static List<OrganizationModel> parseOwnDept() {
		List<OrganizationModel> orgMenuList = null;
		List<String> deptPath = OrgXmlHelper.getOwnDeptPath();
		// With no own-department path, the full unfiltered top level is returned instead.
		if (deptPath == null || deptPath.isEmpty()) {
			orgMenuList = parseOrgLevel1();
		} else {
			orgMenuList = new ArrayList<OrganizationModel>();

			try {

				TBXML tbXml = getDocument();

				long rootElement = tbXml.rootXMLElement();

				if (rootElement == 0L)
					return orgMenuList;
				String query = null;
				String targetId = null;
				int rangeSize = deptPath.size();
				// A path [A, B, C] searches second-level SUBGROUPs for PID B, while a path [A]
				// searches top-level SUBGROUPs for PID A.
				if (rangeSize > 1) {
					query = "SUBGROUP.SUBGROUP";
					targetId = deptPath.get(rangeSize - 2);
				} else {
					query = "SUBGROUP";
					targetId = deptPath.get(rangeSize - 1);
				}

				long[] results = tbXml.listElementsForQuery(query, rootElement);
				for (int i = 0; i < results.length; i++) {

					long eleIdx = results[i];

					String pid = tbXml.valueOfAttributeNamed("PID", eleIdx);

					// The loop stops at the first matching PID, so the list holds at most one
					// model and stays empty when none matches.
					if (pid.equals(targetId)) {
						String name = tbXml.valueOfAttributeNamed("NAME",
								eleIdx);
						String itemtype = tbXml.valueOfAttributeNamed(
								"ITEMTYPE", eleIdx);
						String indexs = tbXml.valueOfAttributeNamed("indexs",
								eleIdx);
						OrganizationModel model = new OrganizationModel();
						model.setName(name);
						model.setIndex(indexs);
						model.setItemType(itemtype);
						model.setDeptId(pid);
						model.setNext(eleIdx);
						model.setPrev(rootElement);
						orgMenuList.add(model);
						break;
					}
				}
			} catch (TBXML.TBXMLException e) {
				e.printStackTrace();
			}
		} // end else

		return orgMenuList;
	}

	public static void release() {
		// Calls release on the document and clears the field, so the next getDocument reads and
		// parses the file again.
		if (xmlDocument != null) {
			xmlDocument.release();
			xmlDocument = null;
		}
	}


}
