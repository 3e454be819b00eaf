/*
 * Builds a Javassist class from the primary type of a JavaParser compilation unit. convert reads
 * the unit's imports into a name table, creates a new class or interface in the shared default
 * ClassPool, then copies the type's annotations, fields and methods onto it. Before a type or
 * annotation name is turned into bytecode, it is rewritten in the AST to a fully qualified name
 * through getFQN. Fields and concrete methods are compiled from their regenerated source text.
 * Annotations, generic signatures and parameter names are written as separate class-file
 * attributes. Import state lives on the instance and builds up across calls until clearImports.
 */
package ru.alrevia.platform.core.support.design.classgen;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.CharLiteralExpr;
import com.github.javaparser.ast.expr.ClassExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.type.ArrayType;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.PrimitiveType;
import com.github.javaparser.ast.type.Type;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.MethodParametersAttribute;
import javassist.bytecode.ParameterAnnotationsAttribute;
import javassist.bytecode.SignatureAttribute;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.AnnotationMemberValue;
import javassist.bytecode.annotation.ArrayMemberValue;
import javassist.bytecode.annotation.BooleanMemberValue;
import javassist.bytecode.annotation.ByteMemberValue;
import javassist.bytecode.annotation.CharMemberValue;
import javassist.bytecode.annotation.ClassMemberValue;
import javassist.bytecode.annotation.DoubleMemberValue;
import javassist.bytecode.annotation.FloatMemberValue;
import javassist.bytecode.annotation.IntegerMemberValue;
import javassist.bytecode.annotation.LongMemberValue;
import javassist.bytecode.annotation.MemberValue;
import javassist.bytecode.annotation.ShortMemberValue;
import javassist.bytecode.annotation.StringMemberValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Import tables are per instance, but the class pool and primitive map are static, so every
 * instance creates classes in the same default pool.
 */
@SuppressWarnings("all")
@Deprecated(since = "1.10", forRemoval = true)
public class Cu2JaConverter {

	private static final Logger log = LoggerFactory.getLogger(Cu2JaConverter.class);
	

	
	/**
	 * Default Javassist pool; created classes, placeholders from getOrCreate and the javax.ws.rs
	 * import added in addMethods all stay in it for later conversions.
	 */
	public static final ClassPool classPool;
	/**
	 * Maps each JavaParser primitive keyword to the matching Javassist primitive CtClass for
	 * convertType; void is handled separately and is not a key.
	 */
	public static final Map<PrimitiveType.Primitive, CtClass> primitivesMap;
	
	static {
		classPool = ClassPool.getDefault();
		
		primitivesMap = new HashMap<>(); 
		primitivesMap.put(PrimitiveType.Primitive.BOOLEAN, CtClass.booleanType);
		primitivesMap.put(PrimitiveType.Primitive.BYTE, CtClass.byteType);
		primitivesMap.put(PrimitiveType.Primitive.CHAR, CtClass.charType);
		primitivesMap.put(PrimitiveType.Primitive.DOUBLE, CtClass.doubleType);
		primitivesMap.put(PrimitiveType.Primitive.FLOAT, CtClass.floatType);
		primitivesMap.put(PrimitiveType.Primitive.INT, CtClass.intType);
		primitivesMap.put(PrimitiveType.Primitive.LONG, CtClass.longType);
		primitivesMap.put(PrimitiveType.Primitive.SHORT, CtClass.shortType);
	}
		
	/**
	 * Import targets in insertion order: package names from wildcard imports and full names from
	 * single-type imports. getFQN tries each one as a prefix.
	 */
	protected List<String> imports = new ArrayList<>();

	/**
	 * Packages tried last by getFQN, after every explicit import has failed to load.
	 */
	protected List<String> defaultImports = Arrays.asList("java.util", "java.lang");
 
	/**
	 * Simple class name to qualified name, filled only from single-type imports; a later import
	 * with the same simple name replaces the earlier entry.
	 */
	protected Map<String, String> importMap = new HashMap<>();
	
	/**
	 * convert never clears imports itself, so call this between unrelated units or their imports
	 * will resolve names in each other.
	 */
	public void clearImports() {
		importMap.clear();
		imports.clear();
	} 
	
	/**
	 * Example: "java.util.*" stores "java.util" in imports only, while "java.util.List" stores the
	 * full name and also maps List to java.util.List. A repeated target is ignored.
	 */
	public void addImport(String importString) {
		log.trace("--> Adding import: " + importString);
		String targetString = importString;
		boolean isPackage = importString.endsWith("*");
		// Drops the trailing ".*" so that only the package prefix is kept.
		if (isPackage) targetString = targetString.substring(0, targetString.lastIndexOf('.'));
		
		if (imports.contains(targetString)) return;
		imports.add(targetString);
		
		if (!isPackage) {
			String className = targetString.substring(targetString.lastIndexOf('.')+1);
			importMap.put(className, targetString);
		}
	}
	
	/**
	 * Returns null when the unit has no primary type or when that type is not a class or interface
	 * (for example an enum or record). Otherwise the returned class is not yet loaded or written
	 * out.
	 */
	public CtClass convert(CompilationUnit compilationUnit) {
		CtClass result = null;
		
		Optional<TypeDeclaration<?>> opt = compilationUnit.getPrimaryType();
		if (opt.isEmpty()) return null;
		
		NodeList<ImportDeclaration> importDecls = compilationUnit.getImports();
		
		// Imports are registered before any member is converted, because every later name
		// resolution reads them.
		for (ImportDeclaration imp : importDecls) {
			addImport(imp.getNameAsString());
		}
		
		// A unit without a package declaration gets an empty package name.
		String packageName = compilationUnit.getPackageDeclaration().map(p -> p.getName().asString()).orElse("");
		
		TypeDeclaration<?> primaryType = opt.get();
		
		if (!primaryType.isClassOrInterfaceDeclaration()) return null;
		
		ClassOrInterfaceDeclaration primaryClass = primaryType.asClassOrInterfaceDeclaration();
		
		String typeName = primaryClass.getNameAsString();
		// Example: package "a.b" and type "Foo" give "a.b.Foo"; with no package the name stays
		// "Foo".
		String qualifiedName = packageName.isEmpty() ? typeName : packageName+"."+typeName;
		log.trace("Converting: "+packageName+":"+typeName);
		
		try {
			// An existing class of that name is detached from the pool, so the make call below can
			// define a new one instead of failing on a duplicate name. Result is reset to null, so
			// a new class is always created.
			result = classPool.get(qualifiedName);
			result.detach();
			result = null;
		}
		catch(NotFoundException nfe) {
		}
		
		if (result == null) {
			if (primaryClass.isInterface()) {
				result = classPool.makeInterface(qualifiedName);
			}
			else {
				result = classPool.makeClass(qualifiedName);
			}
			log.trace("\tCreated "+(result.isInterface()?"interface":"class")+": "+result.getName());
		}
		// Type annotations go first; fields and methods follow, so that field initialisers and
		// method bodies compile against a class that already has its earlier members.
		addAnnotations(primaryClass, result);
		
		addFields(primaryClass, result);
		
		addMethods(primaryClass, result);
		
		return result;
	}
	
	/**
	 * Each declaration is handled on its own; an exception is logged and the remaining
	 * declarations are still added.
	 */
	protected void addFields(ClassOrInterfaceDeclaration source, CtClass target) {
		List<FieldDeclaration> fieldDecls = source.getFields();
		if (fieldDecls == null || fieldDecls.isEmpty()) return;
		
		for (FieldDeclaration decl : fieldDecls) {
			try {
				List<CtField> fields = createFields(decl, target);
				for (CtField field : fields) {
					if (field == null) continue;
					target.addField(field);					
				}
			}
			catch (Exception e) {
				log.error("Error creting field", e);
			}
		}

	}
	
	/**
	 * Splits one declaration such as "int a, b;" into one CtField per variable, each compiled from
	 * its own single-variable clone of the declaration.
	 */
	protected List<CtField> createFields(FieldDeclaration decl, CtClass target) {

		List<CtField> fields = new ArrayList<>();
		
		NodeList<AnnotationExpr> annotationExprs = decl.getAnnotations();
		// The annotations are removed from the declaration, so the source text given to
		// CtField.make has none. They are attached afterwards as a bytecode attribute with their
		// resolved names. This also changes the caller's AST.
		decl.setAnnotations(new NodeList<>());

		resolveAnnotations(annotationExprs);
		List<Annotation> annotations = convertAnnotations(annotationExprs, target.getClassFile().getConstPool());
		// Converted once and shared by every variable of the declaration.
		Annotation[] annotationsArray = annotations.stream().toArray(Annotation[]::new);

		NodeList<VariableDeclarator> vars = decl.getVariables();
		for (VariableDeclarator vd : vars) {
			FieldDeclaration clone = decl.clone();
			clone.setVariables(NodeList.nodeList(vd));
			
			Type fieldType = vd.getType();
			// Rewrites the type name in place inside the AST. The clone below shares the same
			// variable node, so its text carries the qualified type.
			resolveType(fieldType);
			
			AnnotationsAttribute attr = new AnnotationsAttribute(target.getClassFile().getConstPool(), AnnotationsAttribute.visibleTag);
			attr.setAnnotations(annotationsArray);

			log.trace("-- FOUND FIELD :: ["+vd.getNameAsString()+"]:"+fieldType.asString()+"\n"+clone.toString());		
			try {
				// A field that fails to compile is printed and left out of the returned list; the
				// other variables are still returned.
				CtField field = CtField.make(clone.toString(), target);
				field.getFieldInfo().addAttribute(attr);				
				fields.add(field);
			} catch (CannotCompileException e) {
				e.printStackTrace();
			}			
		}	
		return fields;
	}
	
	protected void addMethods(ClassOrInterfaceDeclaration source, CtClass target) {
		List<MethodDeclaration> methodDecls = source.getMethods();
		if (methodDecls == null || methodDecls.isEmpty()) return;
		
		// Lets the Javassist compiler resolve simple names from javax.ws.rs in method source text.
		classPool.importPackage("javax.ws.rs");
		
		for (MethodDeclaration decl : methodDecls) {
			try {
				CtMethod method = createMethod(decl, target);
				if (method != null) {
					target.addMethod(method);
					// Rebuilds the StackMapTable after the method is attached, because
					// createMethod added attributes and the verifier needs frames consistent with
					// the final bytecode.
					method.getMethodInfo().rebuildStackMap(classPool);
				}
			}
			catch (Exception e) {
				log.error("Error creating method " + decl.getNameAsString(), e);
			}
			
		}		
	}
	
	/**
	 * Interfaces get an abstract method built from converted types. Classes get a method compiled
	 * from the declaration text plus the body. Generic signature, parameter names, method
	 * annotations and parameter annotations are then written as attributes.
	 */
	protected CtMethod createMethod(MethodDeclaration decl, CtClass target) throws CannotCompileException, NotFoundException, BadBytecode {
		CtMethod method = null;
		
		log.trace("	--> Adding method: "+decl.getNameAsString());
		
		Type returnType = decl.getType();
		resolveType(returnType);
		
		Optional<BlockStmt> bodyOpt = decl.getBody();
		String body = "";
		
		if (bodyOpt.isPresent()) {
			// A missing body (abstract or interface method) leaves the text empty.
			body = bodyOpt.get().toString();
		}
		
		log.trace("		--> Result: "+decl.getDeclarationAsString()+body);
		
		NodeList<AnnotationExpr> methodAnnotations = decl.getAnnotations();
		
		Map<String, NodeList<AnnotationExpr>> paramAnnotations = new HashMap<>();
		
		List<CtClass> paramClasses = new LinkedList<>();
		NodeList<Parameter> parameters = decl.getParameters();
		
		List<String> paramNames = new LinkedList<>();
		List<Integer> paramFlags = new LinkedList<>();
		
		for (Parameter parameter : parameters) {
			resolveType(parameter.getType());
			
			NodeList<AnnotationExpr> annotations = parameter.getAnnotations();
			resolveAnnotations(annotations);
			
			// Annotations are keyed by parameter name and removed from the AST, so the compiled
			// declaration text has no parameter annotations. They are re-added below as a
			// ParameterAnnotationsAttribute.
			NodeList<AnnotationExpr> annos = parameter.getAnnotations();
			if (annos != null && !annos.isEmpty()) {
				paramAnnotations.put(parameter.getNameAsString(), annos);
				parameter.setAnnotations(new NodeList<>());
			}
			// Converting the type also registers it in the pool, creating an empty placeholder
			// class when the name is not found.
			paramClasses.add(convertType(parameter.getType(), target));
			
			paramNames.add(parameter.getNameAsString());
			// Every parameter gets access flags 0 in the MethodParameters attribute.
			paramFlags.add(0);
		}
		
		CtClass[] parameterClasses = paramClasses.toArray(new CtClass[0]);
		
		if (target.isInterface()) {
			method = CtNewMethod.abstractMethod(
					convertType(returnType, target), decl.getNameAsString(), parameterClasses, null, target);
		}
		else {
			// The return value is discarded; the call ensures the return type exists in the pool
			// before the source text is compiled.
			convertType(returnType, target);

			log.trace("^^^ CREATING METHOD ::: \n"+decl.getDeclarationAsString()+body+"\n\n");

			// The declaration text contains the names already qualified by resolveType, so the
			// compiler does not depend on this converter's import table.
			method = CtNewMethod.make(decl.getDeclarationAsString()+body, target);
		}
		
		if (method != null) {
			
			List<SignatureAttribute.Type> sigParamTypes = new LinkedList<>();
			for (Parameter p : parameters) {
				sigParamTypes.add(convertToSignatureType(p.getType(), target));
			}
			
			SignatureAttribute.Type sigReturnType = 
					convertToSignatureType(returnType, target);
			
			// No type parameters or exceptions are recorded. Example: List<String> get(int i)
			// encodes parameter int and return type java.util.List<java.lang.String>.
			SignatureAttribute.MethodSignature ms = new SignatureAttribute.MethodSignature(null, sigParamTypes.toArray(new SignatureAttribute.Type[0]), sigReturnType, null);
			method.setGenericSignature(ms.encode());
			
			// Records parameter names in the class file so that reflection can report them rather
			// than arg0, arg1 and so on.
			if (paramNames.size() > 0) {
				MethodParametersAttribute mpa = new MethodParametersAttribute(
						method.getMethodInfo().getConstPool(), 
						paramNames.toArray(new String[0]), 
						paramFlags.stream().mapToInt(v -> v).toArray());
				method.setAttribute(MethodParametersAttribute.tag, mpa.get());
			}
			
			resolveAnnotations(methodAnnotations);			
			List<Annotation> methodAnnotationsFinal = 
					convertAnnotations(methodAnnotations, method.getMethodInfo().getConstPool());
			
			if (!methodAnnotationsFinal.isEmpty()) {
				AnnotationsAttribute attributeAnno = new AnnotationsAttribute(method
						.getMethodInfo().getConstPool(), AnnotationsAttribute.visibleTag);
				for (Annotation anno : methodAnnotationsFinal) {
					attributeAnno.addAnnotation(anno);
				}
				method.getMethodInfo().addAttribute(attributeAnno);
			}
			
			ParameterAnnotationsAttribute paa = 
					(ParameterAnnotationsAttribute)method.getMethodInfo().getAttribute(ParameterAnnotationsAttribute.visibleTag);
			
			Annotation[][] methodParamAnnotations = new Annotation[paramNames.size()][];
			// Every slot starts as an empty array, so parameters without annotations still line up
			// by index with those that have them.
			Arrays.fill(methodParamAnnotations, new Annotation[0]);
			
			String[] paramNamesArray = paramNames.toArray(new String[0]);
			boolean annotationsExist = false;
			for (int i=0; i<paramNamesArray.length; i++) {
				String paramName = paramNamesArray[i];
				// Lookup is by parameter name, matching the keys stored while scanning the
				// parameters.
				NodeList<AnnotationExpr> currentParamAnnotations = 
						paramAnnotations.getOrDefault(paramName, new NodeList<>());
				if (!currentParamAnnotations.isEmpty()) {
					List<Annotation> annos = 
						convertAnnotations(currentParamAnnotations, method.getMethodInfo().getConstPool())
						.stream()
						.filter(f -> f!= null)
						.collect(Collectors.toList());
					
					Annotation[] annotToSet = annos.toArray(new Annotation[0]);
					if (annotToSet == null) {
						methodParamAnnotations[i] = new Annotation[0];
					}
					else {
						methodParamAnnotations[i] = annotToSet;
						annotationsExist = true;
					}
				}
			}
			
			if (annotationsExist && methodParamAnnotations != null) {
				// Reuses a parameter-annotation attribute the compiler may already have produced;
				// otherwise adds a new one.
				if (paa == null) {
					paa = new ParameterAnnotationsAttribute(
							method.getMethodInfo().getConstPool(), 
							ParameterAnnotationsAttribute.visibleTag);
					method.getMethodInfo().addAttribute(paa);
				}
				paa.setAnnotations(methodParamAnnotations);				
			}
			
			method.getMethodInfo().rebuildStackMap(classPool);
		}
		
		return method;
	}
	
	/**
	 * Example: public static final gives 0x1 | 0x8 | 0x10 = 0x19. Keywords without a case add no
	 * bits.
	 */
	protected int convertModifiers(NodeList<Modifier> modifiers) {
		int result = 0;
		
		// JVM access flag values
		for (Modifier m : modifiers) {
			switch (m.getKeyword()) {
				case ABSTRACT :
					result |= 0x400;
					break;
				case FINAL :
					result |= 0x10;
					break;
				case NATIVE:
					result |= 0x100;
					break;
				case PRIVATE:
					result |= 0x2;
					break;
				case PROTECTED:
					result |= 0x4;
					break;
				case PUBLIC:
					result |= 0x1;
					break;
				case STATIC:
					result |= 0x8;
					break;
				case STRICTFP:
					result |= 0x800;
					break;
				case SYNCHRONIZED:
					result |= 0x20;
					break;
				case TRANSIENT:
					result |= 0x80;
					break;
				case VOLATILE:
					result |= 0x40;
					break;
				default :
		}
		}
		
		return result;
	}
	
	/**
	 * Builds the generic-signature form of a type, using the names left in the AST by resolveType.
	 * Kinds other than void, primitive, array or class/interface return null.
	 */
	protected SignatureAttribute.Type convertToSignatureType(Type source, CtClass owner) {
		if (source.isVoidType()) return new SignatureAttribute.BaseType("void");
		
		if (source.isPrimitiveType()) {
			// Convert all primitives except 'void'
			return new SignatureAttribute.BaseType(source.asPrimitiveType().getType().name().toLowerCase());
		}

		if (source.isArrayType()) {
			// Convert only component type
			return new SignatureAttribute.ArrayType(1, convertToSignatureType(source.asArrayType().getComponentType(), owner));
		}
		if (source.isClassOrInterfaceType()) { 
			ClassOrInterfaceType cit = source.asClassOrInterfaceType();
			List<SignatureAttribute.TypeArgument> sigTypeArguments = 
					new LinkedList<>();
			if (cit.getTypeArguments().isPresent()) {
				NodeList<Type> typeArguments = cit.getTypeArguments().get();
				
				for (Type t : typeArguments) {
					SignatureAttribute.Type ta = convertToSignatureType(t, owner);
					// Arguments that do not convert to an object type, such as wildcards (which
					// yield null), are dropped. If none remain, the raw class type is produced.
					if (ta instanceof SignatureAttribute.ObjectType) {
						sigTypeArguments.add(new SignatureAttribute.TypeArgument((SignatureAttribute.ObjectType)ta));
					}
				}
			}
			if (sigTypeArguments.isEmpty()) return new SignatureAttribute.ClassType(cit.getNameAsString());
			return new SignatureAttribute.ClassType(cit.getNameAsString(), sigTypeArguments.toArray(new SignatureAttribute.TypeArgument[0]));
		}
		
		return null;
	}
	
	/**
	 * Maps an AST type to a pool CtClass. Unknown class names become empty placeholder classes,
	 * and any other kind of type maps to void. The owner is only passed along in recursion.
	 */
	protected CtClass convertType(Type source, CtClass owner) {
		if (source.isVoidType()) return CtClass.voidType;
		if (source.isPrimitiveType()) {
			PrimitiveType pt = source.asPrimitiveType();
			return primitivesMap.get(pt.getType());
		}
		
		if (source.isArrayType()) {
			ArrayType at = source.asArrayType();
			Type componentType = at.getComponentType();
			resolveType(componentType);
			CtClass componentClass = convertType(componentType, owner);
			// Array classes are looked up by component name plus "[]". Example: String[] resolves
			// to java.lang.String[].
			CtClass result = getOrCreate(componentClass.getName()+"[]", classPool);
			
			return result;
		}
		
		if (source.isClassOrInterfaceType()) {
			ClassOrInterfaceType cit = source.asClassOrInterfaceType();
			
			resolveType(cit);
			
			return getOrCreate(cit.getNameAsString(), classPool);
		}
		
		return CtClass.voidType;
	}
	
	/**
	 * A miss creates an empty class in the pool under that name, so later lookups find it instead
	 * of failing.
	 */
	protected CtClass getOrCreate(String className, ClassPool classPool) {
		CtClass result;
		try {
			result = classPool.get(className);
		}
		catch(NotFoundException nfe) {
			result = classPool.makeClass(className);
		}
		return result;
	}
	
	protected void resolveAnnotations(NodeList<AnnotationExpr> annotations) {
		if (annotations == null || annotations.isEmpty()) return;
		
		for (AnnotationExpr annotation : annotations) {
			resolveAnnotation(annotation);
		}
	}
	
	protected void resolveAnnotation(AnnotationExpr annotation) {
		// Replaces the annotation's name in the AST with its qualified form. convertAnnotation and
		// getTargetMemberType read that name afterwards.
		annotation.setName(getFQN(annotation.getNameAsString()));
		return;
	}
	
	/**
	 * Qualifies a class type and, recursively, its type arguments in place. Other types are
	 * returned unchanged. Example: Map<String, List<Foo>> becomes java.util.Map<java.lang.String,
	 * java.util.List<...>>.
	 */
	protected Type resolveType(Type origin) {
		if (origin.isClassOrInterfaceType()) {
			ClassOrInterfaceType classType = origin.asClassOrInterfaceType();
			String className = classType.getNameAsString();
			
			// names containing a dot are taken as already qualified
			if (!className.contains(".")) {
				className = getFQN(className);
			}
			
			// Also rewrites already-dotted names, with the same value.
			classType.setName(className);
			
			Optional<NodeList<com.github.javaparser.ast.type.Type>> typeArgumentsOpt = 
					classType.getTypeArguments();
			if (typeArgumentsOpt.isPresent()) {
				NodeList<com.github.javaparser.ast.type.Type> typeArguments = 
						typeArgumentsOpt.get();
				for (Type typeArgument : typeArguments) {
					resolveType(typeArgument);
				}
			}
			
			return classType;
		}
		
		return origin;
	}
	
	/**
	 * Resolution order is single-type imports, then each stored import prefix, then java.util and
	 * java.lang. A candidate wins only if this class's loader can load it. An unresolved name is
	 * returned unchanged, for example a class from the same package.
	 */
	protected String getFQN(String className) {
		if (importMap.containsKey(className)) {
			return importMap.get(className);
		}

		for (String pkg : imports) {
			try {
				this.getClass().getClassLoader().loadClass(pkg+"."+className);
			} catch (ClassNotFoundException e) {
				continue;
			}
			return pkg+"."+className;
		}
		
		for (String pkg : defaultImports) {
			try {
				this.getClass().getClassLoader().loadClass(pkg+"."+className);
			} catch (ClassNotFoundException e) {
				continue;
			}
			return pkg+"."+className;
		}

		return className;
	}
	
	/**
	 * Class-level annotations are written as one runtime-visible attribute; null results are
	 * skipped.
	 */
	protected void addAnnotations(ClassOrInterfaceDeclaration source, CtClass target) {
		NodeList<AnnotationExpr> annotationExpressions = source.getAnnotations();
		if (annotationExpressions == null || annotationExpressions.isEmpty()) return;
		
		ClassFile classFile = target.getClassFile();
		ConstPool constPool = classFile.getConstPool();
		
		AnnotationsAttribute annotationsAttribute = new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);
		
		resolveAnnotations(annotationExpressions);
		List<Annotation> annotations = convertAnnotations(annotationExpressions, constPool);
		for (Annotation anno : annotations) {
			if (anno != null) annotationsAttribute.addAnnotation(anno);
		}
		
		classFile.addAttribute(annotationsAttribute);
		
	}
	
	/**
	 * Returns an immutable empty list for null or empty input; otherwise one entry per expression,
	 * in order.
	 */
	protected List<Annotation> convertAnnotations(NodeList<AnnotationExpr> annotationExpressions, ConstPool constPool) {
		if (annotationExpressions == null || annotationExpressions.isEmpty()) return Collections.emptyList();
		
		List<Annotation> result = new ArrayList<>();
		for (AnnotationExpr expr : annotationExpressions) {
			result.add(convertAnnotation(expr, constPool));
		}
		return result;
	}
	
	/**
	 * Single-member annotations store their value under "value", normal annotations store each
	 * pair, and marker annotations get no members.
	 */
	protected Annotation convertAnnotation(AnnotationExpr expr, ConstPool constPool) {
		String name = expr.getNameAsString();
		Annotation annotation = new Annotation(name, constPool);
		
		if (expr.isSingleMemberAnnotationExpr()) {
			SingleMemberAnnotationExpr smae = expr.asSingleMemberAnnotationExpr();
			Expression memberValue = smae.getMemberValue();
			annotation.addMemberValue("value", convertMemberValue(memberValue, "value", name, constPool));
		}
		else if (expr.isNormalAnnotationExpr()) {
			NormalAnnotationExpr nae = expr.asNormalAnnotationExpr();
			
			NodeList<MemberValuePair> pairs = nae.getPairs();
			for (MemberValuePair pair : pairs) {
				annotation.addMemberValue(pair.getNameAsString(), convertMemberValue(pair.getValue(), pair.getNameAsString(), name, constPool));
			}
		}
		return annotation;		
	}
	
	protected MemberValue convertMemberValue(Expression value, String memberName, String annotationName, ConstPool constPool) {
		
		// The member's declared return type is used only by the numeric branch below, to choose
		// byte, short, int, long, float or double.
		Class<?> targetType = getTargetMemberType(annotationName, memberName);
		
		if (value.isStringLiteralExpr()) {
			StringMemberValue smv = new StringMemberValue(constPool);
			smv.setValue(value.asStringLiteralExpr().getValue());
			return smv;
		}
		else if (value.isArrayInitializerExpr()) {
			ArrayInitializerExpr aie = value.asArrayInitializerExpr();
			ArrayMemberValue amv = new ArrayMemberValue(constPool);
			
			List<MemberValue> values = new ArrayList<>();
			for (Expression member : aie.getValues()) {
				// Each element is converted with the same member name, so numeric elements take
				// the array's component type.
				MemberValue newMember = convertMemberValue(member, memberName, annotationName, constPool);
				if (newMember != null) values.add(newMember);
			}
			
			amv.setValue(values.toArray(new MemberValue[0]));
			return amv;
		}
		else if (value.isAnnotationExpr()) {
			AnnotationExpr ann = value.asAnnotationExpr();
			// Nested annotations are qualified before conversion, the same as top-level ones.
			resolveAnnotation(ann);
			AnnotationMemberValue amv = new AnnotationMemberValue(constPool);
			Annotation anno = convertAnnotation(ann, constPool);
			amv.setValue(anno);
			return amv;
		}
		else if (value.isIntegerLiteralExpr() || value.isLongLiteralExpr() || value.isDoubleLiteralExpr()) {
			
			if (targetType == null) {
				// Without a loadable annotation, the literal kind decides. Example: 5 becomes int,
				// 5L becomes long, and 5.0 becomes double.
				targetType = value.isIntegerLiteralExpr() ? int.class : value.isLongLiteralExpr() ? long.class : double.class;
			}
			else if (targetType.isArray()) {
				// For an array member such as long[], the component type long is used for each
				// element.
				targetType = targetType.getComponentType();
			}
			
			Number numValue = 0; 
			if (value.isIntegerLiteralExpr()) numValue = value.asIntegerLiteralExpr().asNumber();
			if (value.isLongLiteralExpr()) numValue = value.asLongLiteralExpr().asNumber();
			if (value.isDoubleLiteralExpr()) {
				double d = value.asDoubleLiteralExpr().asDouble();
				numValue = d;
			}
			
			// Example: value 300 for a byte member gives byteValue() 44. A target type outside
			// these six primitives, such as String, falls through to the marker string at the end.
			if ("byte".equals(targetType.getName())) {
				byte v = numValue.byteValue();
				ByteMemberValue mv = new ByteMemberValue(constPool);
				mv.setValue(v);
				return mv;
			}
			else if ("short".equals(targetType.getName())) {
				short v = numValue.shortValue();
				ShortMemberValue mv = new ShortMemberValue(constPool);
				mv.setValue(v);
				return mv;				
			}
			else if ("int".equals(targetType.getName())) {
				int v = numValue.intValue();
				IntegerMemberValue mv = new IntegerMemberValue(constPool);
				mv.setValue(v);
				return mv;				
			}
			else if ("long".equals(targetType.getName())) {
				long v = numValue.longValue();
				LongMemberValue mv = new LongMemberValue(constPool);
				mv.setValue(v);
				return mv;				
			}
			else if ("float".equals(targetType.getName())) {
				float v = numValue.floatValue();
				FloatMemberValue mv = new FloatMemberValue(constPool);
				mv.setValue(v);
				return mv;				
			}
			else if ("double".equals(targetType.getName())) {
				double v = numValue.doubleValue();
				DoubleMemberValue mv = new DoubleMemberValue(constPool);
				mv.setValue(v);
				return mv;				
			}
			
		}
		else if (value.isBooleanLiteralExpr()) {
			BooleanLiteralExpr ble = value.asBooleanLiteralExpr();
			BooleanMemberValue bmv = new BooleanMemberValue(constPool);
			bmv.setValue(ble.getValue());
			return bmv;
		}
		else if (value.isCharLiteralExpr()) {
			CharLiteralExpr сle = value.asCharLiteralExpr();
			CharMemberValue сmv = new CharMemberValue(constPool);
			сmv.setValue(сle.asChar());
			return сmv;			
		}
		else if (value.isClassExpr()) {
			// Stores the converted class name; a primitive literal such as int.class yields "int".
			ClassExpr ce = value.asClassExpr();
			ClassMemberValue cmv = new ClassMemberValue(constPool);
			Type t = resolveType(ce.getType());
			CtClass converted = convertType(t, null);
			cmv.setValue(converted.getName());
			return cmv;
		}
		
		StringMemberValue smv = new StringMemberValue(constPool);
		// Expressions that are not handled are stored as a string holding a marker and the
		// expression's class name, e.g. "@ALREVIA_NOT_SUPPORTED: FieldAccessExpr".
		smv.setValue("@ALREVIA_NOT_SUPPORTED: "+value.getClass().getSimpleName());
		return smv;
	}
	
	/**
	 * Returns null, after printing the exception where one is thrown, when the annotation class
	 * cannot be loaded, is not an annotation, or has no member with that name.
	 */
	protected Class<?> getTargetMemberType(String annotationClass, String memberName) {
		try {
			Class<?> clazz = this.getClass().getClassLoader().loadClass(annotationClass);
			
			if (!clazz.isAnnotation()) return null;
			
			log.trace("	+++ FOUND ANNOTATION CLASS: "+clazz.getName());
			
			try {
				// getMethod finds only public members; annotation members are always public.
				Method m = clazz.getMethod(memberName);
				
				if (m == null) {
					log.trace("		+++ Method not found: "+memberName);
					return null;
				}
				Class<?> returnType = m.getReturnType();
				log.trace("		+++ Method ["+memberName+"] returns: "+returnType.getName());
				
				return returnType;
			} catch (NoSuchMethodException | SecurityException e) {
				e.printStackTrace();
			}
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
