/*
 * Sends bridge-profile commands to another ESB over HTTP. The target URL comes from the same
 * configuration that BridgeServiceImpl reads, so the ESB names listed there are the names accepted
 * here. Each call builds one POST, waits synchronously for the answer and turns anything but
 * status 200 into an exception.
 */
package ru.alrevia.esb.system.management.bridge.profile.manager.sender;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;

import com.google.gson.Gson;

import ru.alrevia.esb.system.management.bridge.profile.manager.service.BridgeServiceImpl;

/**
 * POSTs the BridgeProfileType as JSON to &lt;URL of the ESB&gt;/&lt;command&gt;, the URL being the
 * property esb.&lt;esbName&gt; of the configuration ru.alrevia.esb.bridge, and returns the body of a
 * 200 answer; any other answer is an error.
 */
@Component(service = BridgeProfileSender.class, configurationPid = BridgeServiceImpl.PID, configurationPolicy = ConfigurationPolicy.REQUIRE)
public class BridgeProfileSenderImpl implements BridgeProfileSender {

    private static final Gson gson = new Gson();

    private final HttpClient client = HttpClient.newHttpClient();
    /**
     * Replaced as a whole on activation and on each configuration change. Being volatile, a send
     * in progress sees either the old map or the new one.
     */
    private volatile Map<String, Object> properties;

    @Activate
    @Modified
    public void activate(Map<String, Object> properties) {
        this.properties = properties;
    }

    @Override
    public String sendOnOtherEsb(BridgeProfileType bridgeProfileType, String esbName, String command) {
        // With esbName "b" and command "start", property esb.b is read and the request goes to its
        // value followed by "/start". The body is the Gson JSON of bridgeProfileType.
        HttpRequest request = HttpRequest.newBuilder(URI.create(properties.get(BridgeServiceImpl.ESB_PREFIX + esbName) + "/" + command))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(bridgeProfileType)))
                .build();
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Only 200 counts as success: 201 or 204 also throw, with the body included in the
            // message.
            if (response.statusCode() != 200) {
                throw new IllegalStateException("ESB " + esbName + " answered " + response.statusCode() + " to " + command + ": " + response.body());
            }
            return response.body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so the calling thread can still see
            // that it was interrupted.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
