/*
 * Models an IQ in the jabber:iq:access:auth namespace with two directions. For the outgoing
 * request, the setters fill login fields, and getChildElementXML serializes whichever of them are
 * non-null at the moment it is called into a query element. For the reply, the nested Provider
 * builds a fresh AccessPacket and fills an attached AccessInfo field by field from child element
 * text. Callers read that reply back through getMAccessInfo; AccessInfo itself is a plain holder
 * with no behavior.
 */
package org.jivesoftware.smack.packet;

import java.io.IOException;
import java.io.StringWriter;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class AccessPacket extends IQ {

	private String user;
	/**
	 * Kept on the packet and read back with getMPasswd; getChildElementXML does not write it.
	 */
	private String password;
	// 客户端软件版本号
	private String clientVersion;
	// session id
	private String sessionId;
	// 客户端ip
	private String clientIp;
	/**
	 * Written as the digest element, placed between ClientVer and Session_ID in the output.
	 */
	private String digest;

	/**
	 * Filled only by Provider.parseIQ or by an explicit setMAccessInfo call; it is null on a
	 * packet a caller builds itself.
	 */
	private AccessInfo accessInfo;

	/**
	 * Writes the non-null fields in the fixed order username, ClientVer, digest, Session_ID,
	 * Client_IP. For example, user u1 and digest d with everything else null yield <query
	 * xmlns="jabber:iq:access:auth"><username>u1</username><digest>d</digest></query>. No XML
	 * declaration appears because startDocument is never called. If any of the caught exceptions
	 * is thrown, its stack trace is printed and null is returned instead of a partial string.
	 */
	@Override
	public String getChildElementXML() {
		String childStr = null;
		try {
			StringWriter w = new StringWriter();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlSerializer serializer;
				serializer = factory.newSerializer();
				serializer.setOutput(w);
				serializer.startTag(null, "query");
				// The namespace goes out as an ordinary attribute because every tag is started
				// with a null namespace.
				serializer.attribute(null, "xmlns", "jabber:iq:access:auth");
				if (user != null) {
					serializer.startTag(null, "username");
					serializer.text(user);
					serializer.endTag(null, "username");
				}
				if (clientVersion != null) {
					serializer.startTag(null, "ClientVer");
					serializer.text(clientVersion);
					serializer.endTag(null, "ClientVer");
				}
				if (digest != null) {
					serializer.startTag(null, "digest");
					serializer.text(digest);
					serializer.endTag(null, "digest");
				}
				if (sessionId != null) {
					serializer.startTag(null, "Session_ID");
					serializer.text(sessionId);
					serializer.endTag(null, "Session_ID");
				}
				if (clientIp != null) {
					serializer.startTag(null, "Client_IP");
					serializer.text(clientIp);
					serializer.endTag(null, "Client_IP");
				}
				serializer.endTag(null, "query");
				// endDocument closes anything still open and flushes the serializer, so the
				// StringWriter buffer is complete when it is read next.
				serializer.endDocument();
				childStr = w.getBuffer().toString();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return childStr;
	}

	public String getClient_IP() {
		return clientIp;
	}

	public AccessInfo getMAccessInfo() {
		return accessInfo;
	}

	public String getMPasswd() {
		return password;
	}

	public String getMSession_ID() {
		return sessionId;
	}

	public String getMUser() {
		return user;
	}

	public String getMdigest() {
		return digest;
	}

	public void setClient_IP(String clientIp) {
		this.clientIp = clientIp;
	}

	public void setMAccessInfo(AccessInfo accessInfo) {
		this.accessInfo = accessInfo;
	}

	public void setMPasswd(String password) {
		this.password = password;
	}

	public void setMSession_ID(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setMUser(String user) {
		this.user = user;
	}

	public void setMdigest(String digest) {
		this.digest = digest;
	}

	/**
	 * Every field starts null, or false for isAdmin, and stays that way for any element missing
	 * from the reply.
	 */
	public static class AccessInfo {
		private String userId;
		private String userName;
		private String jid;
		private String pid;
		private String accountName;
		private String accountId;
		private String host;
		private String domain;
		private String codeType;
		private boolean isAdmin;
		private String password;
		private String assistantUrl;
		private String errorInfo;
		private String hasAdvert;// 是否有广播
		private String pushOrgState;

		
		public String getErrorInfo() {
			return errorInfo;
		}
		public String getHasAdvert(){
			return hasAdvert;
		}

		public String getMAccountID() {
			return accountId;
		}

		public String getMAccountName() {
			return accountName;
		}

		public String getMAssistantURL() {
			return assistantUrl;
		}

		public String getMCode_Type() {
			return codeType;
		}

		public String getMDomain() {
			return domain;
		}

		public String getMHost() {
			return host;
		}

		public String getMJID() {
			return jid;
		}

		public String getMPID() {
			return pid;
		}

		public String getMUserID() {
			return userId;
		}

		public String getMUserName() {
			return userName;
		}
		public String getPassword() {
			return password;
		}
		public String getPushOrgState() {
			return this.pushOrgState;
		}

		public boolean isMIsAdmin() {
			return isAdmin;
		}

		public void setErrorInfo(String errorInfo) {
			this.errorInfo = errorInfo;
		}
		public void setHasAdvert(String hasAdvert) {
			this.hasAdvert = hasAdvert;
		}

		public void setMAccountID(String accountId) {
			this.accountId = accountId;
		}

		public void setMAccountName(String accountName) {
			this.accountName = accountName;
		}

		public void setMAssistantURL(String assistantUrl) {
			this.assistantUrl = assistantUrl;
		}

		public void setMCode_Type(String codeType) {
			this.codeType = codeType;
		}

		public void setMDomain(String domain) {
			this.domain = domain;
		}

		public void setMHost(String host) {
			this.host = host;
		}

		public void setMIsAdmin(boolean isAdmin) {
			this.isAdmin = isAdmin;
		}

		public void setMJID(String jid) {
			this.jid = jid;
		}

		public void setMPID(String pid) {
			this.pid = pid;
		}

		public void setMUserID(String userId) {
			this.userId = userId;
		}

		public void setMUserName(String userName) {
			this.userName = userName;
		}
		public void setPassword(String password) {
			this.password = password;
		}
		public void setPushOrgState(String pushOrgState) {
			this.pushOrgState = pushOrgState;
		}
	}

	/**
	 * Reads the reply: one child element per AccessInfo field (UserID, UserName, JID, PID,
	 * AccountName, AccountID, Host, Domain, Code_Type, IsAdmin, Password, AssistantURL, ErrorInfo,
	 * HasAdvert, PushOrgState).
	 */
	public static class Provider implements IQProvider {

		/**
		 * Expects the parser positioned on the element that wraps the reply fields. Its depth is
		 * recorded so the loop ends at that element's matching end tag. Each child start tag is
		 * read with nextText, which consumes the child's text and leaves the parser on the child's
		 * end tag, so a child holding nested elements makes nextText throw. Unknown names are
		 * skipped after their text is read, and a name that appears twice keeps the later value.
		 */
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			AccessPacket reply = new AccessPacket();
			AccessInfo info = new AccessInfo();
			reply.setMAccessInfo(info);
			int depth = parser.getDepth();
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
					return reply;
				} else if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				String text = parser.nextText();
				switch (name) {
				case "UserID": info.setMUserID(text); break;
				case "UserName": info.setMUserName(text); break;
				case "JID": info.setMJID(text); break;
				case "PID": info.setMPID(text); break;
				case "AccountName": info.setMAccountName(text); break;
				case "AccountID": info.setMAccountID(text); break;
				case "Host": info.setMHost(text); break;
				case "Domain": info.setMDomain(text); break;
				case "Code_Type": info.setMCode_Type(text); break;
				// TRUE in any letter case or 1 gives true; any other text, such as yes or an empty
				// string, gives false.
				case "IsAdmin": info.setMIsAdmin("true".equalsIgnoreCase(text) || "1".equals(text)); break;
				case "Password": info.setPassword(text); break;
				case "AssistantURL": info.setMAssistantURL(text); break;
				case "ErrorInfo": info.setErrorInfo(text); break;
				case "HasAdvert": info.setHasAdvert(text); break;
				case "PushOrgState": info.setPushOrgState(text); break;
				default: break;
				}
			}
		}
	}
}
