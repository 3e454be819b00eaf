/*
 * Prints a startup banner and a health-check report to standard output once the OSGi framework has
 * reached its beginning start level. The immediate component registers itself as a framework
 * listener on activation and prints straight away if that level is already reached; later STARTED
 * and STARTLEVEL_CHANGED events can print again, so the report may appear more than once. Each
 * print runs on its own thread: banner, half-second pause, execution of the checks chosen by an
 * empty tag, then the overall status, the table from Utils and a notice.
 */
package ru.alrevia.platform.manager.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.felix.hc.api.HealthCheck;
import org.apache.felix.hc.api.execution.HealthCheckExecutionResult;
import org.apache.felix.hc.api.execution.HealthCheckExecutor;
import org.apache.felix.hc.api.execution.HealthCheckSelector;
import org.apache.karaf.shell.api.console.SessionFactory;
import org.apache.karaf.shell.support.ansi.SimpleAnsi;
import org.apache.karaf.shell.support.table.ShellTable;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.manager.AlreviaPlatformManager;
import ru.alrevia.platform.manager.shell.Utils;

@Component(service = AlreviaPlatformManager.class, immediate = true)
public class AlreviaPlatformManagerImpl implements AlreviaPlatformManager, FrameworkListener {

    private static final Logger log = LoggerFactory.getLogger(AlreviaPlatformManagerImpl.class);

    /**
     * Dynamic references can be replaced while the component stays active, so the field is
     * volatile for the printing thread, which reads it only when it runs.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
    volatile HealthCheckExecutor healthCheckExecutor;

    @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
    volatile SessionFactory sessionFactory;

    /**
     * The platform's own health check (053): the component, and so its report, waits for it.
     */
    @Reference(target = "(hc.name=Ghost Objects HealthCheck)")
    HealthCheck ghostObjectsHealthCheck;

    protected BundleContext bundleContext;

    /**
     * Static so that a newer instance can unregister the listener left by an earlier instance.
     */
    protected static AlreviaPlatformManagerImpl registeredInstance;

    @Activate
    public void activate(ComponentContext componentContext) {
        this.bundleContext = componentContext.getBundleContext();
        // stop any previously registered FrameworkListener
        if (registeredInstance != null) this.bundleContext.removeFrameworkListener(registeredInstance);
        // Recorded so that deactivate can tell whether this instance is still the registered one.
        registeredInstance = this;
        this.bundleContext.addFrameworkListener(this);
        // Once the level is already reached, a later STARTLEVEL_CHANGED event is not guaranteed,
        // so the report is printed here.
        if(checkStartLevel()) {
            executeInitialHealthcheckPrinting();
        }
    }

    @Deactivate
    public void deactivate() {
        this.bundleContext.removeFrameworkListener(this);
        // Cleared only if no newer instance has taken over, so the newer instance's record is
        // kept.
        if (registeredInstance == this) registeredInstance = null;
    }

    @Override
    public void frameworkEvent(FrameworkEvent event) {
        // print on framework start, and on start level changes once the beginning start level is reached
        if(event.getType() == org.osgi.framework.FrameworkEvent.STARTED) {
            executeInitialHealthcheckPrinting();
        }
        // A start-level change prints only at or above the beginning level: with beginning level
        // 100, changes to 60 and 80 print nothing and the change to 100 prints.
        if(event.getType() == org.osgi.framework.FrameworkEvent.STARTLEVEL_CHANGED && checkStartLevel()) {
            executeInitialHealthcheckPrinting();
        }
    }

    protected boolean checkStartLevel() {
        // The system property must hold an integer; if it is absent, parseInt gets null and throws
        // NumberFormatException, which reaches activate or the event callback.
        String beginningStartLevel = System.getProperty("org.osgi.framework.startlevel.beginning");
        int defStartLevel = Integer.parseInt(beginningStartLevel);
        // Bundle 0 is the system bundle; adapting it to FrameworkStartLevel gives the framework's
        // current active start level.
        int startLevel = bundleContext.getBundle(0).adapt(FrameworkStartLevel.class).getStartLevel();
        return startLevel >= defStartLevel;
    }

    protected void executeInitialHealthcheckPrinting() {
        // A separate thread keeps activate and the listener callback from blocking on the sleep
        // and the check run.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                doOutput();
            }
        });
        thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
        thread.start();
    }

    public void doOutput() {

        System.out.println("\n\t******************");
        System.out.println("\t* " + Utils.WLC + SimpleAnsi.INTENSITY_BOLD + "Alrevia started " + Utils.NOR + SimpleAnsi.INTENSITY_NORMAL + "*");
        System.out.println("\t******************\n\n");
        try {
            // An interrupt only shortens the pause; the report is still produced.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        //we run health check
        HealthCheckSelector tags = HealthCheckSelector.tags(new String[]{""});
        Collection<HealthCheckExecutionResult> results = this.healthCheckExecutor.execute(tags);
        printHealthCheckResults(results);
    }

    protected void printHealthCheckResults(Collection<HealthCheckExecutionResult> results) {
        // Utils reduces the results to OK, WARN or CRITICAL before colouring.
        System.out.println("Overall HealthCheck status: " + Utils.colored(Utils.getOverallStatus(results)));
        try (
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            PrintStream printStream = new PrintStream(outputStream)
        ) {
            ShellTable table = Utils.createTable(results);
            // The table is rendered into an in-memory buffer so it can be written with one
            // println; toString decodes the buffer with the platform default charset.
            table.print(printStream, StandardCharsets.ISO_8859_1, true);
            System.out.println(outputStream.toString());
            System.out.println("\n\t ***" + SimpleAnsi.INTENSITY_BOLD + "NOTICE" + SimpleAnsi.INTENSITY_NORMAL + "***");
            System.out.println("Some bundles may start slowly");
            System.out.println("\tUse " + SimpleAnsi.COLOR_BLUE + SimpleAnsi.INTENSITY_BOLD + "alrevia:platform-health" + SimpleAnsi.RESET + SimpleAnsi.INTENSITY_NORMAL + " command to check platform health");
            System.out.println("\tUse " + SimpleAnsi.COLOR_BLUE + SimpleAnsi.INTENSITY_BOLD + "alrevia:inactive" + SimpleAnsi.RESET + SimpleAnsi.INTENSITY_NORMAL + " command to view inactive bundles");
            System.out.println();
        } catch (IOException e) {
        }
    }

}
