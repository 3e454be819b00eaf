/*
 * Models one object declared by a bundle, with its id, type, scope, owner, JSON configuration and
 * links to other objects. Relation text such as "target:type:name:TYPE/SCOPE:group" is first
 * parsed into descriptors; relation() then turns a descriptor and a resolved target into an
 * ObjectRelation. That relation is stored in this object's outgoing map and in the target's
 * incoming list, so both ends must be changed together. makeGhost removes the links this object
 * defines from both ends, and updateFrom moves state and outgoing links from a newer instance into
 * this one.
 */
package ru.alrevia.platform.base.objects.service.impl;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.objects.AlreviaObject;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.JSONUtils;

/**
 * Default implementation for OSGI tracked objects
 */
public class TrackedAlreviaObject implements AlreviaObject{

	private final static Logger log = LoggerFactory.getLogger(TrackedAlreviaObject.class);

	protected BundleContext bundleContext;
	protected String objectId;
	protected String objectType;
	protected String displayName;

	public static TrackedAlreviaObject create(BundleContext bundleContext, String objectId, String objectType){
		log.debug("\n\t CREATING TrackedAlreviaObject: [{}]:[{}]", objectId, objectType);
		return new TrackedAlreviaObject(bundleContext, objectId, objectType);
	}

	public static TrackedAlreviaObject create(BundleContext bundleContext, String objectId, String objectType, String scope){
		log.debug("\n\t CREATING TrackedAlreviaObject: [{}]:[{}]", objectId, objectType);
		return new TrackedAlreviaObject(bundleContext, objectId, objectType, scope);
	}

	/**
	 * Kept by the three-argument constructor, so objects created without a scope are public until
	 * scope() or updateFrom changes it.
	 */
	protected String objectScope = "public";
	protected String objectOwner ="";

	/**
	 * Stays "UNKNOWN" until a configuration carrying a "factoryId" member is applied.
	 */
	protected String factoryId = "UNKNOWN";

	protected boolean isGhost = false;

	protected JsonObject configuration;

	/**
	 * Set only by bundle(); null until then and again after clear().
	 */
	protected BundleInfoImpl bundleInfoImpl;

	protected boolean isProvided = false;

	protected TrackedAlreviaObject(BundleContext bundleContext, String objectId, String objectType){
		this.bundleContext = bundleContext;
		this.objectId = objectId;
		this.objectType = objectType;
	}

	protected TrackedAlreviaObject(BundleContext bundleContext, String objectId, String objectType, String scope){
		this(bundleContext, objectId, objectType);
		this.objectScope = scope;
	}

	@Override
	public String getId() {
		return objectId;
	}

	@Override
	public String getType() {
		return objectType;
	}

	@Override
	public String getDisplayName() {
		// Falls back to the id when no usable display name was given, so callers always get some
		// label.
		return CommonUtils.isValid(displayName) ? displayName : getId();
	}

	@Override
	public String getScope() {
		return objectScope;
	}

	@Override
	public String getOwner() {
		return objectOwner;
	}

	@Override
	public String getFactoryId() {
		return factoryId;
	}

	@Override
	public BundleInfo getBundleInfo() {
		return bundleInfoImpl;
	}

	@Override
	public String getConfiguration() {
		// Returns "{}" while no configuration is set, for example after clear().
		return configuration == null ? "{}" : configuration.toString();
	}

	@Override
	public List<Relation> getRelations() {
		// Builds a new list on each call, in the insertion order of the LinkedHashMap, so changing
		// the result does not touch the stored relations.
		return relations.values().stream().map(r -> (Relation) r).collect(Collectors.toList());
	}

	public TrackedAlreviaObject bundle(Bundle bundleValue){
		// Keeps only the bundle id and needs bundleContext to be set.
		this.bundleInfoImpl = new BundleInfoImpl(bundleContext, bundleValue.getBundleId());
		return this;
	}

	public TrackedAlreviaObject configuration(String configurationValue){
		// Any parsing failure is swallowed: configuration and factoryId keep whatever they held
		// before the failing step.
		try{
			configuration = JSONUtils.getJsonRootObject(configurationValue);
			if(configuration.has("factoryId")){
				this.factoryId = configuration.get("factoryId").getAsString();
			}
		}catch(Exception e){
		}
		// Guarantees a non-null configuration after this call, which isComplete relies on.
		if(configuration == null){
			configuration = new JsonObject();
		}
		return this;
	}

	@Override
	public boolean isProvided() {
		return isProvided;
	}

	public void setProvided(boolean isProvided) {
		this.isProvided = isProvided;
	}

	@Override
	public boolean isComplete(){
		return bundleContext != null && configuration != null;
	}

	/**
	 * Parsed form of one relation text; unset parts keep the defaults below, for example "x:t"
	 * prints as "x:t:relation:AGGREGATION/RUNTIME:".
	 */
	protected static class RelationDescriptor {
		String targetId;
		String targetType;
		String relationName = "relation";
		AlreviaObject.OBJECT_RELATION relationType = DEFAULT_RELATION;
		boolean relationInverse = false;
		String relationGroup = "";

		AlreviaObject.OBJECT_RELATION_SCOPE relationScope = DEFAULT_RELATION_SCOPE;

		@Override
		public String toString(){
			return targetId.concat(":").concat(targetType)
					.concat(":").concat(relationName)
					.concat(":").concat(relationInverse ? "-" : "").concat(relationType.name()).concat("/").concat(relationScope.name())
					.concat(":").concat(relationGroup);
		}
	}

	protected List<RelationDescriptor> relationDescriptors = new ArrayList<>();

	public static final OBJECT_RELATION DEFAULT_RELATION = OBJECT_RELATION.AGGREGATION;
	public static final OBJECT_RELATION_SCOPE DEFAULT_RELATION_SCOPE= OBJECT_RELATION_SCOPE.RUNTIME;
	/**
	 * Used only when the fourth field is not a type, so such relations are always treated as
	 * inverse.
	 */
	public static final boolean DEFAULT_RELATION_INVERSE= true;

	/**
	 * One directed link, held both in the source's relations map and in the target's
	 * incomingRelations list.
	 */
	protected static class ObjectRelation implements Relation {

		TrackedAlreviaObject source;
		TrackedAlreviaObject target;
		OBJECT_RELATION type;
		String name;
		String group;

		OBJECT_RELATION_SCOPE scope;

		/**
		 * False when the descriptor was inverse, which makes makeGhost remove the link from the
		 * target's side rather than the source's.
		 */
		boolean isDefinedInSource = true;

		@Override
		public AlreviaObject getSource() {
			return source;
		}

		@Override
		public AlreviaObject getTarget() {
			return target;
		}

		@Override
		public OBJECT_RELATION getType() {
			return type;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getGroup() {
			return group;
		}

		@Override
		public OBJECT_RELATION_SCOPE getScope() {
			return scope;
		}

		@Override
		public boolean isDefinedInSource() {
			return isDefinedInSource;
		}

		public String getUniqueId(){
			// Key in the source's relations map. For example, name "relation", an empty group and
			// target "x" give "AGGREGATION/RUNTIME:relation::x". The inverse flag and the source
			// are not part of the key.
			return type.name().concat("/").concat(scope.name())
					.concat(":").concat(name)
					.concat(":").concat(group)
					.concat(":").concat(target.getId());
		}
	}

	protected Map<String, ObjectRelation> relations = new LinkedHashMap<>();
	/**
	 * Entries are removed by object identity, because ObjectRelation does not override equals.
	 */
	protected List<Relation> incomingRelations = new ArrayList<>();

	public void relation(TrackedAlreviaObject target, RelationDescriptor descriptor) {
		ObjectRelation rel = new ObjectRelation();

		rel.source = this;
		rel.target = target;
		rel.type = descriptor.relationType;
		rel.scope = descriptor.relationScope;
		rel.name = descriptor.relationName;
		rel.group = descriptor.relationGroup;
		rel.isDefinedInSource = !descriptor.relationInverse;
		// A relation with the same unique id replaces the stored one; the old one is dropped from
		// its target's incoming list so no stale entry remains there.
		ObjectRelation old = relations.put(rel.getUniqueId(), rel);
		if(old != null){
			old.target.removeIncomingRelation(old);
		}
		target.incomingRelation(rel);
	}

	public void removeRelation(ObjectRelation relation) {
		// Leaves the target's incoming list as it is; callers such as makeGhost clear that side
		// themselves.
		relations.remove(relation.getUniqueId());
	}

	public void incomingRelation(Relation relation){
		incomingRelations.add(relation);
	}

	public void removeIncomingRelation(Relation relation){
		incomingRelations.remove(relation);
	}

	public boolean hasRelations(){
		return !relations.isEmpty() || !incomingRelations.isEmpty();
	}

	@Override
	public List<Relation> getIncomingRelations() {
		return incomingRelations;
	}

	/**
	 * A descriptor that fails to parse is logged as "null" and not stored.
	 */
	public void relationDescription(String descriptor){
		RelationDescriptor rd = createRelationDescription(descriptor);
		String message = "\n\tPARSING: ".concat(descriptor).concat("; RESULT: ");
		if(rd != null){
			relationDescriptors.add(rd);
			message = message.concat(rd.toString());
		}else{
			message = message.concat("null");
		}
		log.debug(message);
	}

	protected RelationDescriptor createRelationDescription(String descriptor) {
		// Traces: "a:t" keeps all defaults. "a:t:uses:-aggregation/runtime:g" gives an inverse
		// AGGREGATION/RUNTIME relation in group g. "a:t:uses:g1" makes g1 the group and sets the
		// relation to inverse. Trailing empty fields are dropped by split, so "a:t:" counts as two
		// fields.
		String[] parsed = descriptor.split(":");
		RelationDescriptor rd = new RelationDescriptor();
		if(parsed.length <2){
			return null;
		}
		rd.targetId = parsed[0];
		rd.targetType = parsed[1];

		if(parsed.length < 3){
			return rd;
		}
		rd.relationName = CommonUtils.getValid(parsed[2], "relation");

		if(parsed.length < 4){
			return rd;
		}

		// A fourth field that is not a type is read as the group, and any fifth field is ignored.
		if(!parseRelationType(parsed[3], rd)){
			//if this is not type description
			rd.relationType = DEFAULT_RELATION;
			rd.relationInverse = DEFAULT_RELATION_INVERSE;
			rd.relationGroup = CommonUtils.getValid(parsed[3], "");
			return rd;
		}

		if(parsed.length < 5){
			return rd;
		}

		rd.relationGroup = CommonUtils.getValid(parsed[4], "");

		return rd;
	}

	/**
	 * Returns false without changing rd when the type is invalid. A leading "-" marks the relation
	 * inverse, and text after the first "/" is the scope; both parts are upper-cased before the
	 * enum lookup.
	 */
	protected boolean parseRelationType(String data, RelationDescriptor rd){
		if(!CommonUtils.isValid(data)){
			return false;
		}

		boolean inverse = data.startsWith("-");
		String type = inverse ? data.substring(1) : data;

		String typeToParse = type;
		String scopeToParse = "";
		int ind = type.indexOf("/");
		// A slash at position 0, as in "/RUNTIME", leaves the whole text as the type, so the
		// lookup fails.
		if(ind >0){
			typeToParse = type.substring(0, ind);
			scopeToParse = type.substring(ind+1);
		}

		try{
			rd.relationType = AlreviaObject.OBJECT_RELATION.valueOf(typeToParse.toUpperCase());
			rd.relationInverse = inverse;
		}catch(Exception e){
			return false;
		}

		// A missing or unknown scope keeps the current scope and still counts as success; for
		// example, "aggregation" keeps RUNTIME.
		try{
			rd.relationScope = AlreviaObject.OBJECT_RELATION_SCOPE.valueOf(scopeToParse.toUpperCase());
		}catch(Exception e){

		}

		return true;

	}

	public List<RelationDescriptor> getRelationDescriptors() {
		return relationDescriptors;
	}

	public void setRelationDescriptors(List<RelationDescriptor> relationDescriptors) {
		// Stores the given list itself, so later changes to it show here.
		this.relationDescriptors = relationDescriptors;
	}

	/**
	 * Copies everything but id, type and the ghost flag. newOne must carry a bundle context and
	 * bundle info, otherwise the bundle lookup throws.
	 */
	public void updateFrom(TrackedAlreviaObject newOne) {
		this.objectScope = newOne.getScope();
		this.objectOwner = newOne.getOwner();
		this.bundleContext = newOne.bundleContext;
		this.bundle(this.bundleContext.getBundle(newOne.getBundleInfo().getBundleId()));
		this.configuration = newOne.configuration;
		this.factoryId = newOne.factoryId;
		this.displayName = newOne.displayName;
		this.setProvided(newOne.isProvided);
		this.setRelationDescriptors(newOne.getRelationDescriptors());
		// Sources are re-pointed before merging, so moved links report this object. Entries with
		// an existing key replace the old ones, and other existing entries stay.
		for(ObjectRelation rel: newOne.relations.values()){
			rel.source = this;
		}
		this.relations.putAll(newOne.relations);
	}

	/**
	 * Afterwards isComplete is false. Id, type, relations and the ghost flag stay, and factoryId
	 * becomes empty rather than "UNKNOWN".
	 */
	public void clear(){
		this.objectScope = "";
		this.objectOwner = "";
		this.displayName = null;
		this.bundleContext = null;
		this.bundleInfoImpl = null;
		this.configuration = null;
		this.factoryId = "";

		this.setProvided(false);
	}

	public void makeGhost(){
		this.isGhost = true;
		// Keys are collected first and removed after the loop, so the map is not changed while it
		// is being iterated.
		List<String> idsToRemove = new ArrayList<>();
		for(ObjectRelation rel: relations.values()){
			if(rel.isDefinedInSource()){
				idsToRemove.add(rel.getUniqueId());
				rel.target.removeIncomingRelation(rel);
			}
		}
		for(String id: idsToRemove){
			relations.remove(id);
		}

		// Second pass: inverse links that point at this object are dropped from their source's map
		// and from this object's incoming list.
		List<Relation> relationsToRemove = new ArrayList<>();
		for(Relation rel: this.incomingRelations){
			if(!rel.isDefinedInSource() && rel instanceof  ObjectRelation){
				((ObjectRelation)rel).source.removeRelation((ObjectRelation)rel);
				relationsToRemove.add(rel);
			}
		}

		for(Relation rel: relationsToRemove){
			this.incomingRelations.remove(rel);
		}
	}

	/**
	 * Only clears the flag; links removed by makeGhost are not restored.
	 */
	public void unmakeGhost(){
		this.isGhost = false;
	}

	@Override
	public boolean isGhost() {
		return this.isGhost;
	}

	/**
	 * Fluent setters used while building the object, each returning this.
	 */
	public TrackedAlreviaObject scope(String scope) {
		this.objectScope = scope;
		return this;
	}

	public TrackedAlreviaObject owner(String owner) {
		this.objectOwner = owner;
		return this;
	}

	public TrackedAlreviaObject displayName(String displayName) {
		this.displayName = displayName;
		return this;
	}
}
