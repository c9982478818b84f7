/*
 * Answers lookups against an organization tree read from an XML file. In that tree, departments
 * are SUBGROUP elements keyed by PID with a parentid link, and people are JID elements carrying
 * JID and NAME attributes. getDocument parses the file and caches the Document in a static field,
 * and every method shares it until reset clears it; orgInfo resets first so it re-reads the file.
 * Lookups by JID or search keyword pass the value as an XPath variable rather than formatting it
 * into the expression. Each lookup that returns a value gives null when anything throws, while
 * competionViewRange writes its results into SelectionCache.
 */
package com.meltetra.project.oem.utils.organization;

import com.apkfuns.logutils.LogUtils;
import com.meltetra.project.oem.model.OrganizationModel;
import com.meltetra.project.oem.utils.SelectionCache;
import com.meltetra.project.oem.utils.UsernameCache;
import com.meltetra.project.oem.utils.UserConfig;

import com.ralsaria.framework2.utils.AppInitializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OrgXmlHelper {

    /**
     * Parsed on first use by getDocument; null means the file must be read again.
     */
    private static Document orgDocument;

    /**
     * The resolver answers every variable, whatever its name, with the given JID; a null jid
     * resolves to the text "null" through String.valueOf.
     */
    private static XPath newJidXPath(final String jid) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setXPathVariableResolver(new XPathVariableResolver() {
            @Override
            public Object resolveVariable(QName variableName) {
                return String.valueOf(jid);
            }
        });
        return xpath;
    }

    private static Document getDocument()
            throws IOException, ParserConfigurationException, SAXException {
        // Parses only when the cache is empty, so later changes to the file are seen only after
        // reset.
        if (orgDocument == null) {
            OrgXmlFileManager mgr = new OrgXmlFileManager();
            DocumentBuilder db = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();
            orgDocument = db.parse(mgr.getOrgXMLFile());
        }
        return orgDocument;
    }

    /**
     * 根据选中的部门ID,将所有子用户加入选中联系人中,并补全该部门的所有上级部门
     */
    public static void competionViewRange() {
        // Runs only while SelectionCache reports isFirst; otherwise nothing changes.
        if (SelectionCache.getInstance().isFirst()) {
            Set<String> selectedDept = SelectionCache.getInstance().keySet();

            Map<String, Boolean> parentDepts = new HashMap<>(); // 所有要出现的父级部门

            for (String deptID : selectedDept) {
                // Only non-empty numeric IDs are used, which also keeps the PID value formatted
                // into the XPath below limited to digits.
                if (StringUtils.isEmpty(deptID) || !StringUtils.isNumeric(deptID)) {
                    continue;
                }

                // Each department has its own try block, so a failing lookup skips only that
                // department.
                try {
                    Document document = OrgXmlHelper.getDocument();
                    XPath xpath = XPathFactory.newInstance().newXPath();

                    // ancestor-or-self returns nodes in document order, from the root down to the
                    // department itself. Example: ORG > SUBGROUP PID 3 (parentid 0) > SUBGROUP PID
                    // 7 (parentid 3) yields [ORG, 3, 7] for department 7; after ORG is skipped, 3
                    // adds nothing because its parentid is 0, and 7 records parent 3.
                    String groupDetailExpression = String.format(
                            "//SUBGROUP[@PID='%s']/ancestor-or-self::*", deptID);
                    XPathExpression groupDetailPath = xpath
                            .compile(groupDetailExpression);
                    NodeList resultList = (NodeList) groupDetailPath.evaluate(
                            document, XPathConstants.NODESET);

                    // 获取所有父级部门
                    // resultList中第一个元素是根节点,跳过
                    for (int i = 1; i < resultList.getLength(); i++) {
                        NamedNodeMap attributes = resultList.item(i).getAttributes();
                        String parentID = attributes.getNamedItem("parentid").getNodeValue();

                        if (!parentID.equals("0")) {
                            // A parent that the cache already marks true is left as it is; any
                            // other parent is recorded as false.
                            if (!SelectionCache.getInstance().get(parentID)) {
                                parentDepts.put(parentID, false);
                            }
                        }
                    }

                    // 获取所有子用户
                    String userOfDeptExpression = String.format(
                            "//SUBGROUP[@PID='%s']/child::*", deptID);
                    // child::* takes only the department's direct children, so users in nested
                    // subdepartments are not added here.
                    XPathExpression userOfDeptPath = xpath
                            .compile(userOfDeptExpression);
                    NodeList userOfDeptList = (NodeList) userOfDeptPath
                            .evaluate(document, XPathConstants.NODESET);
                    for (int i = 0; i < userOfDeptList.getLength(); i++) {
                        NamedNodeMap attributes = userOfDeptList.item(i).getAttributes();
                        String itemType = attributes
                                .getNamedItem("ITEMTYPE").getNodeValue();
                        // Only children with ITEMTYPE 2 are read as users, and their JID and NAME
                        // go into the cache.
                        if (itemType.equals("2")) {
                            String userID = attributes.getNamedItem("JID").getNodeValue();
                            String name = attributes.getNamedItem("NAME").getNodeValue();

                            OrganizationModel model = new OrganizationModel();
                            model.setJid(userID);
                            model.setName(name);
                            SelectionCache.getInstance().addUser(model);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The collected parent departments are merged only after every selected department is
            // processed, each with the value false.
            SelectionCache.getInstance().putAll(parentDepts);
        }
    }

    /**
     * 根据JID获取部门ID
     */
    public static String getDeptID(String userJID) {
        String deptNum = null;
        try {
            Document document = getDocument();

            XPath xpath = newJidXPath(userJID);
            // Matches the person whose JID attribute equals userJID exactly, including case, and
            // takes its parent department's PID. If nothing matches, evaluate gives null, the
            // attribute read throws, and null is returned.
            String expression = "//JID[@JID=$jid]/..";
            XPathExpression groupDetailPath = xpath
                    .compile(expression);

            // groupDetailNode为该部门
            Node groupDetailNode = (Node) groupDetailPath.evaluate(
                    document, XPathConstants.NODE);

            // 获取部门id
            deptNum = groupDetailNode.getAttributes()
                    .getNamedItem("PID").getNodeValue();
        } catch (Exception ignored) {
        }

        return deptNum;
    }

    /**
     * 获取当前用户的部门ID路径
     */
    public static List<String> getOwnDeptPath() {
        List<String> deptPath = null;
        try {
            // Any exception below replaces this list with null, so callers get either the complete
            // path or null.
            deptPath = new ArrayList<>();
            String ownJid = UserConfig.getJid(); // 当前用户的JID

            Document document = getDocument();

            XPath xpath = newJidXPath(ownJid);
            String expression = "//JID[@JID=$jid]/..";
            XPathExpression userInfoPath = xpath
                    .compile(expression);

            // 表达式选取当前用户节点的父节点,即所属部门信息
            Node userInfo = (Node) userInfoPath.evaluate(document,
                    XPathConstants.NODE);

            // 获取用户所在部门信息,后续在循环内根据其parentID判断是否是最高级部门
            NamedNodeMap deptInfo = userInfo.getAttributes();

            // 获取部门的序号及父级部门id
            String deptPID = deptInfo.getNamedItem("PID").getNodeValue();
            String deptParentID = deptInfo
                    .getNamedItem("parentid").getNodeValue();
            // The path runs from the user's own department upward; for example, a user in
            // department 12 whose parentid is 5, where 5 has parentid 0, gives [12, 5].
            deptPath.add(deptPID);

            if (!deptParentID.equals("0")) {
                // Each pass appends one more /.. to the expression and evaluates it again from the
                // document, climbing one level, until it reaches a department whose parentid is 0.
                while (true) {
                    // 每次向上多取一级部门
                    userInfoPath = xpath
                            .compile(expression += "/..");
                    Node deptInfoTemp = (Node) userInfoPath.evaluate(document,
                            XPathConstants.NODE);

                    deptInfo = deptInfoTemp.getAttributes();
                    deptParentID = deptInfo
                            .getNamedItem("parentid").getNodeValue();
                    deptPID = deptInfo.getNamedItem("PID").getNodeValue();
                    deptPath.add(deptPID);
                    if (deptParentID.equals("0")) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            deptPath = null;
        }

        return deptPath;
    }

    /**
     * 根据JID获取用户的性别
     */
    public static String getSex(String userJID) {
        String sex = null;
        try {
            Document document = getDocument();
            XPath xpath = newJidXPath(userJID);
            // Uses the same exact-case JID match as getDeptID, but reads the sex attribute of the
            // person element itself.
            XPathExpression userPath = xpath.compile("//JID[@JID=$jid]");
            Node node = (Node) userPath.evaluate(document, XPathConstants.NODE);
            NamedNodeMap namedNodeMap = node.getAttributes();
            sex = namedNodeMap.getNamedItem("sex").getNodeValue();
        } catch (Exception ignored) {
        }

        return sex;
    }

    public static String getUsernameByJid(String jid) {
        String res = null;
        try {
            Document document = getDocument();
            // Both sides are lower-cased, the argument here and the attribute through translate in
            // the expression, so JIDs match regardless of letter case.
            XPath xpath = newJidXPath(jid.toLowerCase());
            String expression =
                    "//JID[translate(@JID, 'ABCDEFGHJIKLMNOPQRSTUVWXYZ', 'abcdefghjiklmnopqrstuvwxyz')=$jid]/@NAME";
            XPathExpression userPath = xpath.compile(expression);
            // With STRING as the result type, no match yields an empty string rather than an
            // exception, and that value is still stored in UsernameCache under the original jid.
            res = (String) userPath.evaluate(document, XPathConstants.STRING);
            UsernameCache.getInstance().setUsername(jid, res);
        } catch (Exception e) {
            res = null;
        }

        return res;
    }

    /**
     * 保存XML中的组织信息
     */
    public static void orgInfo() {
        try {
            // Clearing the cache first makes getDocument parse the file again, so the name and
            // version come from its current contents.
            reset();
            Document document = getDocument();

            XPath xpath = XPathFactory.newInstance().newXPath();
            String name = (String) xpath.compile("/ORG/@name_ext")
                    .evaluate(document, XPathConstants.STRING);
            String version = (String) xpath.compile("/ORG/@Version")
                    .evaluate(document, XPathConstants.STRING);

            // Stores the root ORG element's name_ext and Version attributes under org_name and
            // org_version; a missing attribute yields an empty string.
            AppInitializer.getPrefsHelper().savePref(
                    "org_name", name);
            AppInitializer.getPrefsHelper().savePref(
                    "org_version", version);
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    public static void reset() {
        orgDocument = null;
    }

    /**
     * 在组织机构中搜索人员信息
     */
    public static List<OrganizationModel> searchOrgUser(final String keyName) {
        List<OrganizationModel> res = null;
        try {
            res = new ArrayList<>();
            Document xmlDoc = getDocument();
            XPath xpath = XPathFactory.newInstance().newXPath();
            // 关键字作为变量传入,避免拼接进表达式
            xpath.setXPathVariableResolver(new XPathVariableResolver() {
                @Override
                public Object resolveVariable(QName variableName) {
                    return String.valueOf(keyName);
                }
            });
            // contains is a case-sensitive substring test on NAME; an empty keyword matches every
            // JID element.
            String expression = "//JID[contains(@NAME, $keyName)]";
            XPathExpression userPath = xpath.compile(expression);
            NodeList nodeList = (NodeList) userPath.evaluate(xmlDoc,
                    XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node item = nodeList.item(i);
                NamedNodeMap namedNodeMap = item.getAttributes();

                OrganizationModel model = new OrganizationModel();
                model.setJid(namedNodeMap.getNamedItem("JID").getNodeValue());
                model.setName(namedNodeMap.getNamedItem("NAME").getNodeValue());
                res.add(model);
            }

        } catch (Exception ignored) {
            res = null;
        }
        return res;
    }

    /**
     * 在组织机构中搜索人员信息
     */
    public static List<OrganizationModel> searchOrgUserViewRange(final String keyName) {
        List<OrganizationModel> res = null;
        try {
            res = new ArrayList<>();
            Document xmlDoc = getDocument();
            XPath xpath = XPathFactory.newInstance().newXPath();
            // 关键字作为变量传入,避免拼接进表达式
            xpath.setXPathVariableResolver(new XPathVariableResolver() {
                @Override
                public Object resolveVariable(QName variableName) {
                    return String.valueOf(keyName);
                }
            });
            String expression = "//JID[contains(@NAME, $keyName)]";
            XPathExpression userPath = xpath.compile(expression);
            NodeList nodeList = (NodeList) userPath.evaluate(xmlDoc,
                    XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node item = nodeList.item(i);
                NamedNodeMap namedNodeMap = item.getAttributes();

                OrganizationModel model = new OrganizationModel();
                String jid = namedNodeMap.getNamedItem("JID").getNodeValue();
                model.setJid(jid);
                model.setName(namedNodeMap.getNamedItem("NAME").getNodeValue());

                // Runs the same search as searchOrgUser, then keeps a person only when
                // SelectionCache reports their department, found by getDeptID, as true; each match
                // queries the document again for its department.
                String deptID = OrgXmlHelper.getDeptID(jid);
                if (SelectionCache.getInstance().get(deptID)) {
                    res.add(model);
                }
            }

        } catch (Exception ignored) {
            res = null;
        }
        return res;
    }
}
