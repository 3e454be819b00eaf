/*
 * Uploads an artifact to a repository manager's REST components endpoint as a multipart POST. init
 * must run first: it reads the host, suffix, credentials and repository name from the descriptor.
 * deploy then builds the URL from those fields and adds a Basic auth header when a username is
 * set. It sends the binary with its Maven coordinates and treats any status other than 200 or 204
 * as a failure.
 */
package ru.alrevia.platform.core.artifact.repository.impl.remote;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.core.artifact.Artifact;

public class NexusRepository extends AbstractRemoteRepository {

    private static final String DEFAULT_REPOSITORY_NAME = "alrevia";
    /**
     * Appended after host and hostSuffix to form apiAddress.
     */
    private static final String NEXUS_ADDRESS = "/service/rest/v1";
    String username;
    String password;
    String host;
    String repositoryName;
    String hostSuffix;
    String apiAddress;
    boolean isSystem;

    /**
     * When the repository path fails CommonUtils.isValid, init returns after setting only host, so
     * repositoryName, apiAddress and the credentials stay null.
     */
    @Override
    public void init(RemoteRepositoryDescriptor repositoryDescriptor) {
        host = repositoryDescriptor.getHost();
        String repositoryPath = repositoryDescriptor.getRepositoryPath();
        // Trimming happens only after the first check so that a null path is never dereferenced,
        // and the trimmed value is checked again.
        if (CommonUtils.isValid(repositoryPath)) {
            repositoryPath = repositoryPath.trim();
        }
        if (!CommonUtils.isValid(repositoryPath))
            return;
        // One trailing slash is stripped before splitting, e.g. "repo/alrevia-releases/" becomes
        // "repo/alrevia-releases" and the name becomes "alrevia-releases".
        if (repositoryPath.endsWith("/")) {
            repositoryPath = repositoryPath.substring(0, repositoryPath.length() - 1);
        }
        // the repository name is the last segment of the path
        String[] splitted = repositoryPath.split("/");
        repositoryName = splitted[splitted.length - 1];
        // If the last segment is not valid, the name falls back to "alrevia".
        if (!CommonUtils.isValid(repositoryName)) {
            repositoryName = DEFAULT_REPOSITORY_NAME;
        }

        hostSuffix = repositoryDescriptor.getHostSuffix();
        // The parts are concatenated with no separators added, so host and hostSuffix must carry
        // any slashes themselves.
        apiAddress = host + hostSuffix + NEXUS_ADDRESS;

        username = repositoryDescriptor.getUsername();
        password = repositoryDescriptor.getPassword();
        isSystem = repositoryDescriptor.isSystem();
    }

    /**
     * Each call builds its own SSL socket factory, connection manager and client and closes them
     * all before returning, so no connection is reused between deploys.
     */
    @Override
    public void deploy(Artifact artifact) throws Exception {
        // The default SSL context relies on the JVM's default trust material to verify HTTPS
        // hosts.
        SSLContext sslContext = SSLContexts.createDefault();
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);

        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                .<ConnectionSocketFactory>create()
                .register("https", sslsf)
                .register("http", new PlainConnectionSocketFactory())
                .build();

        try (BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(socketFactoryRegistry)) {
            // The repository query parameter selects which repository the component is stored in.
            HttpPost httpPost = new HttpPost(apiAddress +"/components?repository=" + repositoryName);

            // The header is attached before sending; with no username the request goes out without
            // credentials.
            addAuth(httpPost);

            HttpEntity entity = createMultipartEntityBuilder(artifact)
                    .build();
            httpPost.setEntity(entity);

            try (CloseableHttpClient httpClient = HttpClients.custom()
                    .setSSLSocketFactory(sslsf)
                    .setConnectionManager(connectionManager)
                    .build();
                    CloseableHttpResponse response = httpClient.execute(httpPost)) {

                // Only the status line is checked. The response body is not read, and the try
                // block closes the response.
                checkAnswer(response);
            }

        }
    }

    /**
     * For example, a 204 or a 200 returns normally, while a 401 throws HttpResponseException
     * carrying 401 and the server's reason phrase.
     */
    private void checkAnswer(CloseableHttpResponse response) throws HttpResponseException {
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT &&
                response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new HttpResponseException(response.getStatusLine().getStatusCode(),
                    response.getStatusLine().getReasonPhrase());
        }
    }

    private void addAuth(HttpRequest httpRequest) throws AuthenticationException {
        if (CommonUtils.isValid(username)) {
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
            // BasicScheme builds the Authorization header up front, so the credentials travel on
            // the first request rather than after a challenge.
            httpRequest.addHeader(new BasicScheme().authenticate(creds, httpRequest, null));
        }
    }

    /**
     * Sends the binary as a single asset under the "asset1" field names, along with its Maven
     * coordinates. The type is sent as the asset extension, the classifier only when there is one.
     */
    private MultipartEntityBuilder createMultipartEntityBuilder(Artifact artifact) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody("maven2.asset1", artifact.asByteArray());
        builder.addTextBody("maven2.groupId", artifact.getCoordinates().getGroupId());
        builder.addTextBody("maven2.artifactId", artifact.getCoordinates().getArtifactId());
        builder.addTextBody("maven2.version", artifact.getCoordinates().getVersion());
        builder.addTextBody("maven2.asset1.extension", artifact.getCoordinates().getType());
        // A null classifier omits the field entirely, while an empty one is still sent.
        if (artifact.getCoordinates().getClassifier() != null) {
            builder.addTextBody("maven2.asset1.classifier", artifact.getCoordinates().getClassifier());
        }

        return builder;
    }

}
