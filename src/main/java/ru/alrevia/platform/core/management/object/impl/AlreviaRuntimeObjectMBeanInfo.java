/*
 * Describes the MBean of one runtime object and holds the object, its parent object, the relation
 * from that parent, a load status and secondary MBean infos grouped by key. register registers
 * this MBean before its secondaries, and unregister removes the secondaries before this MBean.
 * Primary children are all child MBeans except those whose id belongs to a secondary info.
 */
package ru.alrevia.platform.core.management.object.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.alrevia.platform.core.management.object.AlreviaRuntimeItemMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeRelation;

public class AlreviaRuntimeObjectMBeanInfo extends AlreviaRuntimeItemMBeanInfo<AlreviaRuntimeObjectMBean>{
    String foundPattern;
    AlreviaRuntimeObject runtimeObject;
    AlreviaRuntimeObject parentObject;

    AlreviaRuntimeRelation relationFromParent;

    public AlreviaRuntimeObjectMBeanInfo(AlreviaRuntimeObject runtimeObject) {
        this.runtimeObject=runtimeObject;
    }

    public static enum LOAD_STATUS {AUTO_LOADED, LOADED, NONE };
    /**
     * NONE after construction or resetStatus, and isUpdatedByLoad is true for both AUTO_LOADED and
     * LOADED.
     */
    LOAD_STATUS loadStatus = LOAD_STATUS.NONE;


    Map<String, List<AlreviaRuntimeObjectMBeanInfo>> secondaryBeans= new HashMap<>();

    public boolean isGhost(){
        return this.runtimeObject.isGhost();
    }

    public void resetStatus(){
        this.loadStatus = LOAD_STATUS.NONE;
    }

    public void makeAutoLoaded(){
        this.loadStatus = LOAD_STATUS.AUTO_LOADED;
    }

    public boolean isAutoLoaded(){
        return LOAD_STATUS.AUTO_LOADED.equals(this.loadStatus);
    }


    public void makeLoaded(){
        this.loadStatus = LOAD_STATUS.LOADED;
    }

    public boolean isLoaded(){
        return LOAD_STATUS.LOADED.equals(this.loadStatus);
    }

    public boolean isUpdatedByLoad(){
        return !LOAD_STATUS.NONE.equals(this.loadStatus);
    }

    @Override
    public void register() {
        super.register();
        for(String key:secondaryBeans.keySet()){
            List<AlreviaRuntimeObjectMBeanInfo> list = secondaryBeans.get(key);
            for(AlreviaRuntimeObjectMBeanInfo sMBean:list){
                // Each secondary receives this info's bundle context, which
                // register(BundleContext) also stores in that secondary.
                sMBean.register(bundleContext);
            }
        }
    }

    @Override
    public void unregister() {
        // Secondaries are removed first, the reverse of the order used in register.
        for(String key:secondaryBeans.keySet()){
            List<AlreviaRuntimeObjectMBeanInfo> list = secondaryBeans.get(key);
            for(AlreviaRuntimeObjectMBeanInfo sMBean:list){
                sMBean.unregister();
            }
        }
        super.unregister();
    }

    @Override
    public Map<String, AlreviaRuntimeItemMBean> getPrimaryChildMBeans() {

        // Every secondary must already hold an MBean, because its id is read through the holder.
        List<String> secondariesIds = secondaryBeans.values().stream().flatMap(list -> list.stream()).map(bi -> bi.mbeanHolder.mbean.getId()).collect(Collectors.toList());

        // Example: children keyed a, b and c, with one secondary whose MBean id is b, leave a and
        // c. The match is on the MBean id, not the map key, and the result is a new map.
        Map<String, AlreviaRuntimeItemMBean> result=getAllChildMBeans().entrySet().stream().filter(e->!secondariesIds.contains(e.getValue().getId())).collect(Collectors.toMap(e->e.getKey(), e->e.getValue()));
        return result;
    }
}
