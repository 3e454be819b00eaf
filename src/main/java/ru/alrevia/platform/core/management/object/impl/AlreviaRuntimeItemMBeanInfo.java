/*
 * Tracks one management item: its MBean holder, its lifecycle status, its parent and child infos,
 * its factory and the bundle context used to register it. createHolder creates the item, and
 * register registers it, passing this info's bundle context to the holder when the holder has
 * none. Child MBeans are read from the MBean itself, and subclasses can narrow which of them count
 * as primary.
 */
package ru.alrevia.platform.core.management.object.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

import ru.alrevia.platform.core.management.object.AlreviaRuntimeItemMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBeanFactory;

public class AlreviaRuntimeItemMBeanInfo<T extends AlreviaRuntimeItemMBean>{
    public MBeanHolder<T> mbeanHolder=null;

    boolean isVirtual=false;
    protected BundleContext bundleContext;

    public static enum ItemStatus{
        NEW,
        ACTIVE,
        REREGISTER,
        RECREATE,
        REMOVE,
        UNKNOWN
    }

    public ItemStatus itemStatus=ItemStatus.UNKNOWN;
    public ItemStatus status(){
        return itemStatus;
    }

    public ItemStatus status(ItemStatus newStatus){
        // A null argument is stored as UNKNOWN, so this setter never leaves itemStatus null for
        // isInStatus to call equals on.
        if(newStatus==null) return status(ItemStatus.UNKNOWN);
        itemStatus=newStatus;
        return status();
    }

    public boolean isInStatus(final ItemStatus checkStatus){
        return itemStatus.equals(checkStatus);
    }

    AlreviaRuntimeItemMBeanInfo<?> parentMBeanInfo;
    List<AlreviaRuntimeItemMBeanInfo<?>> children = new ArrayList<>();

    protected AlreviaRuntimeObjectMBeanFactory factory;

    public String getId() {
        // Until a holder exists, this returns an empty id instead of reading the MBean.
        return (mbeanHolder==null)?"":mbeanHolder.mbean.getId();
    }


    public boolean createHolder(T mbean) {
        mbeanHolder = MBeanHolder.create(mbean);
        return isCreated();
    }

    public boolean isCreated(){
        if(mbeanHolder ==null) return false;
        return mbeanHolder.mbean !=null;
    }

    public boolean isRegistered() {
        return isCreated() && mbeanHolder.registration != null;
    }

    public void setBundleContext(final BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public void register(final BundleContext bundleContext) {
        setBundleContext(bundleContext);
        this.register();
    }

    public void register(){
        // Any exception, including the NullPointerException thrown when no holder was created, is
        // caught here and not passed to the caller.
        try {
            // A context already set on the holder takes precedence over this info's own.
            if (mbeanHolder.bundleContext == null) {
                mbeanHolder.bundleContext = this.bundleContext;
            }
            mbeanHolder.register();
        } catch (Exception e) {
        }
    }
    public void unregister(){
        try {
            mbeanHolder.unregister();
        } catch (Exception e) {
        }
    }

    public Map<String, AlreviaRuntimeItemMBean> getAllChildMBeans() {
        if(mbeanHolder!=null) {
            return this.mbeanHolder.mbean.getChildMBeans();
        }
        return Collections.emptyMap();
    }

    public Map<String, AlreviaRuntimeItemMBean> getPrimaryChildMBeans() {
        // By default every child counts as primary, and AlreviaRuntimeObjectMBeanInfo overrides
        // this to drop secondary children.
        return getAllChildMBeans();
    }
}
