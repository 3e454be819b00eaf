package ru.alrevia.platform.runtime.connections;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * FTP and explicit-TLS FTP (Apache FtpServer, a keystore made for the run) and SFTP (Apache MINA SSHD) servers on
 * 127.0.0.1 with the user alrevia/alrevia, for the connection components' tests and the smoke step:
 * {@code FileServers <root> <ftpPort> <sftpPort> <ftpsPort>}.
 */
public class FileServers {

    /**
     * Serves as the user name, the password and, in ftps, the keystore and key password.
     */
    public static final String USER = "alrevia";

    public static FtpServer ftp(Path home, int port) throws Exception {
        return ftp(home, port, null);
    }

    public static FtpServer ftps(Path home, int port) throws Exception {
        // The keystore sits beside home; an old one is deleted first because keytool -genkeypair
        // fails when the alias already exists in the store.
        Path keystore = home.resolveSibling("ftps-keystore.jks");
        Files.createDirectories(home);
        Files.deleteIfExists(keystore);
        // Runs the keytool of the running JDK, so nothing else is needed on the path; inheritIO
        // sends its output to this process's console.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "ftps", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-storetype", "JKS", "-keystore", keystore.toString(), "-storepass", USER, "-keypass", USER).inheritIO().start();
        // waitFor blocks until keytool exits; a non-zero status means no usable keystore was
        // written.
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore.toFile());
        ssl.setKeystorePassword(USER);
        ssl.setKeyPassword(USER);
        return ftp(home, port, ssl.createSslConfiguration());
    }

    private static FtpServer ftp(Path home, int port, SslConfiguration ssl) throws Exception {
        Files.createDirectories(home.resolve("inbox"));
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        // ftp(home, port) passes null here, which leaves a plain FTP listener; ftps passes the
        // keystore-backed configuration.
        listener.setSslConfiguration(ssl);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        // Passive data ports are the twenty ports after the control port, for example 2122-2141
        // for port 2121, so those must be free as well.
        data.setPassivePorts((port + 1) + "-" + (port + 20));
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(USER);
        user.setHomeDirectory(home.toString());
        // WritePermission lets the user upload into its home tree.
        user.setAuthorities(List.of(new WritePermission()));
        // The user manager is built with default settings and then given the one user through
        // save.
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    public static SshServer sftp(Path home, int port) throws Exception {
        Files.createDirectories(home.resolve("inbox"));
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        // The host key file lives beside home; it is reused when it exists and generated and
        // written otherwise.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(home.resolveSibling("sftp-hostkey.ser")));
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && USER.equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Makes home the SFTP root, so a client path inbox maps to <home>/inbox.
        server.setFileSystemFactory(new VirtualFileSystemFactory(home));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // Arguments are root directory, FTP port, SFTP port and FTPS port; each server gets its
        // own subdirectory of the absolute root.
        Path root = Path.of(args[0]).toAbsolutePath();
        ftp(root.resolve("ftp"), Integer.parseInt(args[1]));
        sftp(root.resolve("sftp"), Integer.parseInt(args[2]));
        ftps(root.resolve("ftps"), Integer.parseInt(args[3]));
        System.out.println("file servers up");
        // Joining the current thread never returns, which keeps the servers up until the process
        // is stopped.
        Thread.currentThread().join();
    }
}
