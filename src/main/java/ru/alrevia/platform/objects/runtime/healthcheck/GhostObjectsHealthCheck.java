/*
 * Reports a health check result from the runtime objects that the injected service flags as
 * ghosts. With no ghosts it returns OK with an empty message. Otherwise it builds a log with one
 * WARN entry per ghost, each carrying that object's full id.
 */
package ru.alrevia.platform.objects.runtime.healthcheck;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.felix.hc.annotation.HealthCheckMBean;
import org.apache.felix.hc.annotation.HealthCheckService;
import org.apache.felix.hc.api.HealthCheck;
import org.apache.felix.hc.api.Result;
import org.apache.felix.hc.api.ResultLog;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectService;

@Component
@HealthCheckService(name = "Ghost Objects HealthCheck", tags = {"runtime", "objects"})
@HealthCheckMBean(name = "Alrevia.Objects.Ghosts")
public class GhostObjectsHealthCheck implements HealthCheck {

    @Reference
    AlreviaRuntimeObjectService objectService;

    @Override
    public Result execute() {

        // The ghosts are collected into a list first so that the empty case can return before any
        // log is built.
        List<AlreviaRuntimeObject> ghosts = objectService.getObjects().stream()
                .filter(runtimeObject -> runtimeObject.isGhost())
                .collect(Collectors.toList());

        if(ghosts.isEmpty()){
            return new Result(Result.Status.OK, "");
        }

        ResultLog resultLog = new ResultLog();
        for(AlreviaRuntimeObject obj : ghosts){
            resultLog.add(new ResultLog.Entry(
                Result.Status.WARN, obj.getObjectFullId()
            ));
        }
        // Felix derives the overall status from the log entries, so any ghost makes the whole
        // check WARN.
        Result result = new Result(resultLog);
        return result;
    }
}
