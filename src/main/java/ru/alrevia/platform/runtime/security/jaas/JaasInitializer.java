/*
 * Installs and starts the bundles listed in init/install/jaas.properties under the karaf.etc
 * directory when the component activates. Each property key is an artifact URL, and each value is
 * a semicolon-separated string that InstallationParams.parse turns into a target, an artifact
 * category and a start level. Each URL becomes a deployed artifact with a "mvn:" location, which
 * goes to the cluster or local installer from ArtifactService and is installed only if missing,
 * with retries. The mandatory reference targeted at id=artifacts keeps this component from
 * activating until that initializer is available. A failed installation is logged, and the loop
 * moves on to the next entry.
 */
package ru.alrevia.platform.runtime.security.jaas;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.felix.utils.properties.Properties;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.runtime.core.initializer.api.AbstractStandaloneInitializer;
import ru.alrevia.esb.platform.runtime.core.initializer.api.Initialized;
import ru.alrevia.esb.platform.runtime.core.initializer.api.StandaloneInitializer;
import ru.alrevia.platform.core.artifact.Artifact;
import ru.alrevia.platform.core.artifact.ArtifactCoordinates;
import ru.alrevia.platform.core.artifact.Artifacts;
import ru.alrevia.platform.core.artifact.DeployedArtifact;
import ru.alrevia.platform.core.artifact.installer.builder.InstallationResult;
import ru.alrevia.platform.core.artifact.installer.builder.Installer;
import ru.alrevia.platform.core.artifact.installer.builder.typed.CommonBundleInstaller;
import ru.alrevia.platform.core.artifact.repository.impl.DeployedArtifactImpl;
import ru.alrevia.platform.core.artifact.service.ArtifactService;

@Deprecated (since = "1.10", forRemoval = true)
@StandaloneInitializer (id = "jaas")
public class JaasInitializer extends AbstractStandaloneInitializer {

    private static final Logger log = LoggerFactory.getLogger(JaasInitializer.class);

    // The number of attempts, and the pause in milliseconds between them, used by the retry loop
    // in activate.
    private static final int REPEAT_COUNT = 5;
    private static final int INTERVAL = 15000;
    public static final String PATH_SUFFIX = "init/install/jaas.properties";

    @Reference (cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY, target = "(id=artifacts)")
    volatile Initialized artifactsInitializerReady;
    
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	ArtifactService artifactService;

    @Activate
    public void activate(ComponentContext componentContext){
    	// Hands the bundle context to the base initializer before any installation work starts.
    	super.setBundleContext(componentContext.getBundleContext());
    	Path configPath = Paths.get(System.getProperty("karaf.etc"), PATH_SUFFIX);
	    File configFile = configPath.toFile();
        // If the file is absent there is nothing to install, and activation ends without logging.
        if(!configFile.exists()){
			return;
        }
         
	    try {
			// A load failure goes to the IOException handler below, which logs it, and no entries
			// are processed.
			Properties properties = new Properties(configFile);
			for (Map.Entry<String, String> entry : properties.entrySet()){
				String url = entry.getKey();
				String paramsData = entry.getValue();
				InstallationParams params = InstallationParams.parse(paramsData);
				
				Artifact artifact = Artifacts.create(params.artifactCategory);
				// The coordinates come from the same URL that, prefixed with "mvn:", becomes the
				// deployed artifact's location.
				artifact.getCoordinates().set(ArtifactCoordinates.fromUrl(url));
				DeployedArtifactImpl deployedArtifact = new DeployedArtifactImpl(artifact, "mvn:" + url);
				
				Installer installer;
				// Example: the value "shared;bundle;80" selects the cluster installer, while
				// "local", or any first field other than exactly "shared", selects the local one.
				if (params.installShared)
					installer = artifactService.installers().cluster();
				else
					installer = artifactService.installers().local();
				installer.artifact(deployedArtifact);
				CommonBundleInstaller bundleInstaller = installer.typed(CommonBundleInstaller.class);
		        InstallationResult result = null;
		        // Up to 5 attempts. The sleep of 15 s also follows the last failed attempt, so a
		        // failing entry holds activation for about 75 s. An interrupt restores the interrupt
		        // flag and ends processing of all remaining entries.
		        for (int i = 0; i < REPEAT_COUNT; i++) {
					// installOnlyIfMissing means a bundle that is already present is not installed
					// again; startLevel applies the parsed level, which is 100 by default.
					result = bundleInstaller.installOnlyIfMissing().start()
		    			.startLevel(params.startLevel)
		    			.install();
					if (result != null && result.isSuccessful()) break;
					try {
						Thread.sleep(INTERVAL);
					} catch (InterruptedException e) {
						log.trace(e.getMessage());
						Thread.currentThread().interrupt();
						return;
					}
		        }
				if (result != null && result.isSuccessful()) {
					log.info("Installed successfully: [{}]", url);
				} else {
					// Only the result of the last attempt is reported.
					log.error("Installation failed: [{}] :: {}", url, result == null ? "Result is null" : result.getMessage());
					if (result != null && result.getError() != null) {
						log.error("DETAILS:", result.getError());
					}
				}
			}
				
		} catch (IOException e) {
			log.error("Error processing properties", e);
		}
	    
    	
    }

    // Parsed form of one property value, "target;category;startLevel", in which the fields after
    // the first are optional.
    protected static class InstallationParams {

        protected static final String SHARED_TARGET = "shared";

        public static InstallationParams parse(String data) {
            InstallationParams result = new InstallationParams();
            String [] values = data.split(";");
            // The comparison is untrimmed and case-sensitive, so " shared" or "SHARED" means a
            // local install. Example: "shared" alone gives a cluster install with category "jar"
            // and level 100.
            result.installShared = values[0].equals(SHARED_TARGET);
            if (values.length > 1) {
            	result.artifactCategory = values[1].trim();
            }
            if (values.length > 2)
				try {
					// A level that is not a number, such as "high", fails to parse and leaves the
					// default of 100.
					result.startLevel = Integer.parseInt(values[2].trim());
				} catch (Exception e) { /* keep default start level */ }

            return result;
        }

        /**
         * Defaults for values with fewer fields; parse always overwrites installShared.
         */
        boolean installShared = true;
        String artifactCategory = "jar";
        int startLevel = 100;
    }

}
