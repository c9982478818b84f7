/*
 * Part of the stand-in for the company's servers (stubs/server; see ServerStandIn): its FTP side, Apache
 * FtpServer on 127.0.0.1, where the company's users log in with their JID and password and share one folder
 * (ftp/ in the work folder) for the group files.
 */
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpPart {

	private final Company company;
	private final int port;
	private FtpServer ftp;

	FtpPart(Company company, int port) {
		this.company = company;
		this.port = port;
	}

	void start() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		File file = new File(company.workDir, "ftpusers.properties");
		file.createNewFile();
		users.setFile(file);
		UserManager manager = users.createUserManager();
		List<Authority> write = new ArrayList<>();
		write.add(new WritePermission());
		for (Company.User u : company.users.values()) {
			BaseUser user = new BaseUser();
			user.setName(u.jid);
			user.setPassword(u.password);
			user.setHomeDirectory(company.folder("ftp").getAbsolutePath());
			user.setAuthorities(write);
			manager.save(user);
		}
		factory.setUserManager(manager);
		ftp = factory.createServer();
		ftp.start();
	}

	void stop() {
		if (ftp != null)
			ftp.stop();
	}
}
