/*
 * Stands in for the sync FTP server: Apache FtpServer on 127.0.0.1:<port> with one user who may
 * write, its home a local folder. Passive data connections open on 127.0.0.1 too.
 */
package com.pg.stubs;

import java.nio.file.Path;
import java.util.List;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public final class FtpStub implements AutoCloseable {

	public static final String USER = "pg";
	public static final String PASSWORD = "pg";

	private final FtpServer server;
	private final Listener listener;

	private FtpStub(FtpServer server, Listener listener) {
		this.server = server;
		this.listener = listener;
	}

	/** Starts the server on 127.0.0.1 with user pg/pg at home in homeFolder. */
	public static FtpStub start(int port, String homeFolder) throws Exception {
		Path home = Folders.create(homeFolder);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		Listener bound = listener.createListener();
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", bound);
		factory.setUserManager(users(home));
		FtpServer server = factory.createServer();
		server.start();
		return new FtpStub(server, bound);
	}

	private static UserManager users(Path home) throws FtpException {
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.toString());
		user.setAuthorities(List.of(new WritePermission()));
		users.save(user);
		return users;
	}

	public int port() {
		return listener.getPort();
	}

	@Override
	public void close() {
		server.stop();
	}
}
