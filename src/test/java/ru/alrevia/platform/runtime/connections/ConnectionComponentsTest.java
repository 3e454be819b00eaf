/*
 * Exercises the file, FTP and SFTP connection components inside a plain Camel context, each
 * registered under its own scheme. The file test sets a root directory and checks how endpoint
 * URIs resolve beneath it and that a producer writes there. The network test starts local FTP and
 * SFTP servers from FileServers on free ports, configures each component with host, port,
 * directory and credentials, and checks that bodies land in each server's inbox and can be read
 * back over SFTP. The servers are stopped in finally even when the context fails.
 */
package ru.alrevia.platform.runtime.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.camel.CamelContext;
import org.apache.camel.ConsumerTemplate;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.ResolveEndpointFailedException;
import org.apache.camel.component.file.FileEndpoint;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.alrevia.platform.runtime.connections.file.FileConnectionComponent;
import ru.alrevia.platform.runtime.connections.ftp.FtpConnectionComponent;
import ru.alrevia.platform.runtime.connections.sftp.SftpConnectionComponent;

class ConnectionComponentsTest {

    static int freePort() throws Exception {
        // Binding port 0 lets the OS pick an unused port; the socket is closed on return so a
        // server can bind it next.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void fileComponentResolvesTheDirectoryUnderItsRoot(@TempDir Path root) throws Exception {
        try (CamelContext context = new DefaultCamelContext()) {
            FileConnectionComponent file = new FileConnectionComponent();
            file.setRootDirectory(root.toString());
            context.addComponent("alrevia-file", file);
            context.start();

            // A leading slash is still taken relative to the root, so /in resolves to <root>/in.
            assertEquals(new File(root.toFile(), "in"), ((FileEndpoint) context.getEndpoint("alrevia-file:/in")).getFile());
            // A path of . maps to the root itself.
            assertEquals(new File(root.toString()), ((FileEndpoint) context.getEndpoint("alrevia-file:.")).getFile());
            // Expression placeholders in the path are refused when the endpoint is resolved.
            assertThrows(ResolveEndpointFailedException.class, () -> context.getEndpoint("alrevia-file:in/${date:now:yyyy}"));

            // The CamelFileName header names the file, which is written to <root>/out/a.txt.
            context.createProducerTemplate().sendBodyAndHeader("alrevia-file:out", "hello", Exchange.FILE_NAME, "a.txt");
            assertEquals("hello", Files.readString(root.resolve("out/a.txt")));
        }
    }

    @Test
    void ftpAndSftpComponentsTakeAddressAndCredentialsFromTheirProperties(@TempDir Path root) throws Exception {
        int ftpPort = freePort(), sftpPort = freePort();
        FtpServer ftpServer = FileServers.ftp(root.resolve("ftp"), ftpPort);
        SshServer sftpServer = FileServers.sftp(root.resolve("sftp"), sftpPort);
        try (CamelContext context = new DefaultCamelContext()) {
            FtpConnectionComponent ftp = new FtpConnectionComponent();
            ftp.setHost("127.0.0.1");
            ftp.setPort(String.valueOf(ftpPort));
            // Despite the leading space and slash, uploads end up in ftp/inbox, as the assertion
            // below shows.
            ftp.setDirectoryName(" /inbox");
            ftp.setUsername(FileServers.USER);
            ftp.setPassword(FileServers.USER);
            SftpConnectionComponent sftp = new SftpConnectionComponent();
            sftp.setHost("127.0.0.1");
            sftp.setPort(String.valueOf(sftpPort));
            sftp.setDirectoryName("inbox");
            sftp.setUsername(FileServers.USER);
            sftp.setPassword(FileServers.USER);
            context.addComponent("alrevia-ftp", ftp);
            context.addComponent("alrevia-sftp", sftp);
            context.start();
            ProducerTemplate producer = context.createProducerTemplate();
            ConsumerTemplate consumer = context.createConsumerTemplate();

            // passiveMode=true makes the client open data connections to the passive port range
            // FileServers sets up.
            producer.sendBodyAndHeader("alrevia-ftp:PATH_PLACEHOLDER?passiveMode=true", "via ftp", Exchange.FILE_NAME, "f.txt");
            assertEquals("via ftp", Files.readString(root.resolve("ftp/inbox/f.txt")));

            // Host-key checks and the known-hosts file are switched off because the server's host
            // key is made for the run and unknown to the client.
            producer.sendBodyAndHeader("alrevia-sftp:PATH_PLACEHOLDER?strictHostKeyChecking=no&useUserKnownHostsFile=false",
                    "via sftp", Exchange.FILE_NAME, "s.txt");
            assertEquals("via sftp", Files.readString(root.resolve("sftp/inbox/s.txt")));
            // Reads back the file just written, waiting up to 10000 ms; the assertion message
            // shows what was read if it differs.
            String read = consumer.receiveBody("alrevia-sftp:PATH_PLACEHOLDER?strictHostKeyChecking=no&useUserKnownHostsFile=false", 10000, String.class);
            assertTrue("via sftp".equals(read), read);
        } finally {
            // The servers are started outside the context's try-with-resources, so they are
            // stopped here explicitly.
            ftpServer.stop();
            sftpServer.stop();
        }
    }
}
