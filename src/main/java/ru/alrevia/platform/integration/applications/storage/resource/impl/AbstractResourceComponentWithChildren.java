/*
 * Extends the single-resource component with child components keyed by string. After the root data
 * is loaded, init creates and initializes a child for each stored key and caches it. Creating or
 * removing a child updates the key list through the subclass hooks and rewrites the root resource,
 * all under childrenCacheLock.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl;

import java.util.List;

public abstract class AbstractResourceComponentWithChildren<T, C extends AbstractResourceComponent<?>> extends AbstractResourceComponent<T> {

	protected final ComponentCache<C> childrenCache = new ComponentCache<C>();
	protected final Object childrenCacheLock = new Object();
	
	/**
	 * loadChild skips a key when this returns null.
	 */
	protected abstract C createChildComponent(String key) throws Exception;
	
	protected abstract List<String> getChildrenKeyList();
	
	protected abstract void addChildKey(String key);
	protected abstract void removeChildKey(String key);
	
	/**
	 * Called once for each failing key, so one broken child does not stop the others from loading.
	 */
	protected abstract void handleChildLoadException(String key, Exception e); 

	protected AbstractResourceComponentWithChildren(ResourceContext resourceContext) {
		super(resourceContext);
	}
	
	/**
	 * Children are loaded after super.init because their keys come from the root data object that
	 * super.init reads.
	 */
	public void init(){
		super.init();
		initChildrenCache();
	}
	
	protected void initChildrenCache(){
		synchronized (childrenCacheLock) {
			for(String key : getChildrenKeyList()){
				try {
					C component = loadChild(key);
					if(component == null){
						continue;
					}
					childrenCache.put(component);
				} catch (Exception e) {
					handleChildLoadException(key, e);
				}
			}
		}
	}
	
	protected C loadChild(String key) throws Exception {
		C component = createChildComponent(key);
		if(component == null) {
			return null;
		}
		component.init();
		return component;
	}
	
	/**
	 * The child is initialized outside the lock. Its key is stored and persisted before the child
	 * becomes visible in the cache.
	 */
	protected C createNewChild(String key) throws Exception {
		C component = createChildComponent(key);
		component.init();
		synchronized (childrenCacheLock){
			addChildKey(key);
			updateRootResource();
			childrenCache.put(component);
		}
		return component;
	}
	
	/**
	 * A key that has no cached child is ignored.
	 */
	protected void removeChild(String key) throws Exception {
		synchronized (childrenCacheLock){
			C component = childrenCache.get(key);
			if(component == null){
				return;
			}
			//Сначала удаляем ресурсы компонента, затем его ключ
			component.delete();
			childrenCache.remove(key);
			removeChildKey(key);
			updateRootResource();
		}
	}
	
}
