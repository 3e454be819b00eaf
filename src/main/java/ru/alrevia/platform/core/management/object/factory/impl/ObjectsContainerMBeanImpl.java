/*
 * Manages runtime objects over JMX: it starts, stops and uninstalls an object given its id or name
 * plus a runtime type, and reports the outcome as a JSON string. Each lifecycle call first checks
 * that ServiceHelper is initialised, then resolves the object to its full id through the object
 * service. It then calls the forced, soft or plain variant of the runtime manager and formats the
 * result with getOutput. refresh and findObjects use the manager field instead, which this class
 * never assigns, so it must be set before either is called.
 */
package ru.alrevia.platform.core.management.object.factory.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.stream.Collectors;

import javax.management.NotCompliantMBeanException;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.core.management.object.ContainerMBean;
import ru.alrevia.platform.core.management.object.factory.AbstractObjectContainerMBean;
import ru.alrevia.platform.core.management.object.factory.ObjectsContainerMBean;
import ru.alrevia.platform.core.management.object.impl.AlreviaRuntimeObjectMBeanManager;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectManager;

@ContainerMBean(id = "objects", subQualifierValue = "objects")
public class ObjectsContainerMBeanImpl extends AbstractObjectContainerMBean<ObjectsContainerMBean> implements ObjectsContainerMBean {

	/**
	 * Null until something outside this class assigns it; while it is null, refresh and
	 * findObjects throw NullPointerException.
	 */
	protected AlreviaRuntimeObjectMBeanManager manager;

	protected ObjectsContainerMBeanImpl() throws NotCompliantMBeanException {
	    super(ObjectsContainerMBean.class);
	}

	@Override
	public void refresh() {
		manager.refresh();
	}


	@Override
    public String startBundle(String idOrName, String runtimeType, boolean forced, boolean soft) throws Exception {
        // Failing fast here gives a clear message instead of a NullPointerException on the
        // ServiceHelper fields below.
        if (ServiceHelper.getInstance() == null) {
            throw new IllegalStateException("Service helper is not initialized");
        }
	    // An object that findObject cannot resolve surfaces as IllegalArgumentException, not as a
	    // JSON result.
	    String objectFullId = findObjectFullId(ServiceHelper.getInstance().alreviaObjectService, idOrName, runtimeType);
	    AlreviaRuntimeObjectManager.OperationResult result;
	    // forced wins over soft: with forced=true and soft=true, startForced runs. Only when both
	    // are false does the plain start run.
	    if (forced) {
	        result = ServiceHelper.getInstance().alreviaRuntimeObjectManager.startForced(objectFullId);
	    }
	    else if (soft) {
	        result = ServiceHelper.getInstance().alreviaRuntimeObjectManager.startSoft(objectFullId);
	    } else {
	        result = ServiceHelper.getInstance().alreviaRuntimeObjectManager.start(objectFullId);
	    }
	    return getOutput(result);
    }



    @Override
	public String stopBundle(String idOrName, String runtimeType, boolean forced, boolean soft) throws Exception {
        if (ServiceHelper.getInstance() == null) {
            throw new IllegalStateException("Service helper is not initialized");
        }
        String objectFullId = findObjectFullId(ServiceHelper.getInstance().alreviaObjectService, idOrName, runtimeType);
        AlreviaRuntimeObjectManager.OperationResult result;
        // The flag precedence is the same as in startBundle: forced first, then soft, then the
        // plain stop.
        if (forced) {
            result = ServiceHelper.getInstance().alreviaRuntimeObjectManager.stopForced(objectFullId);
        }
        else if (soft) {
            result = ServiceHelper.getInstance().alreviaRuntimeObjectManager.stopSoft(objectFullId);
        } else {
            result = ServiceHelper.getInstance().alreviaRuntimeObjectManager.stop(objectFullId);
        }
        return getOutput(result);
    }



    @Override
	public String uninstallBundle(String idOrName, String runtimeType, boolean forced, boolean soft) throws Exception {
        if (ServiceHelper.getInstance() == null) {
            throw new IllegalStateException("Service helper is not initialized");
        }
        String objectFullId = findObjectFullId(ServiceHelper.getInstance().alreviaObjectService, idOrName, runtimeType);
        AlreviaRuntimeObjectManager.OperationResult result;
        // The precedence is again forced, then soft, then the plain uninstall, using the same
        // resolved full id.
        if (forced) {
            result = ServiceHelper.getInstance().alreviaRuntimeObjectManager.uninstallForced(objectFullId);
        }
        else if (soft) {
            result = ServiceHelper.getInstance().alreviaRuntimeObjectManager.uninstallSoft(objectFullId);
        } else {
            result = ServiceHelper.getInstance().alreviaRuntimeObjectManager.uninstall(objectFullId);
        }
        return getOutput(result);
    }

    /**
     * Example output:
     * {"result":"...","affected":"[{\"objectId\":\"a\",\"action\":\"...\"}]","message":"..."}. The
     * affected entries are added as a string holding serialized JSON, not as a nested array, so a
     * client must parse that field a second time.
     */
    private String getOutput(AlreviaRuntimeObjectManager.OperationResult result) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("result", result.getResult().name());
        // The affected map must be non-null. Each key is an object id mapped to an enum action,
        // and entries follow the map's key iteration order.
        if (!result.getAffected().isEmpty()) {
            JsonArray affectedArray = new JsonArray();
            for(String key : result.getAffected().keySet()) {
                JsonObject affected = new JsonObject();
                affected.addProperty("objectId", key);
                affected.addProperty("action", result.getAffected().get(key).name());
                affectedArray.add(affected);
            }
            jsonObject.addProperty("affected", affectedArray.toString());
        }
        // The message key appears only when CommonUtils.isValid accepts the message; otherwise it
        // is omitted entirely.
        if (CommonUtils.isValid(result.getMessage())) {
            jsonObject.addProperty("message", result.getMessage());
        }
        return jsonObject.toString();
    }

    @Override
    public String findObjects(String osgiFilter) throws Exception {
	    // The filter goes to the manager unchanged, and the result is a JSON array holding only
	    // the full ids of the matching objects.
	    return JSONUtils.GSON.toJson(manager.findObjects(osgiFilter).stream().map(object -> object.getObjectFullId()).collect(Collectors.toList()));
    }

}
