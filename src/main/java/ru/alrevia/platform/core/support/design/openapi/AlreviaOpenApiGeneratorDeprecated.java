/*
 * Turns an OpenAPI specification, read from a URL, into compiled class files by running a plan of
 * phases in order. The default plan first checks that the specification can be read. It then has
 * openapi-generator write jaxrs-cxf Java sources, parses those sources with JavaParser into JSON
 * files and compilation units, and converts the units with Cu2JaConverter into javassist classes
 * written to disk. Phases hand data to each other through one shared GenerationResult whose
 * properties map carries paths and parsed units between them. After each status or state change
 * the registered callback receives that same object. Later phases need the target folder that
 * GENERATE_JAVA creates, so the phase order matters.
 */
package ru.alrevia.platform.core.support.design.openapi;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.serialization.JavaParserJsonSerializer;
import com.github.javaparser.utils.SourceRoot;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javassist.CtClass;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import org.apache.commons.io.FileUtils;
import org.openapitools.codegen.ClientOptInput;
import org.openapitools.codegen.DefaultGenerator;
import org.openapitools.codegen.Generator;
import org.openapitools.codegen.config.CodegenConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.core.support.design.classgen.Cu2JaConverter;

/**
 * Each instance owns one GenerationResult and one temporary working folder under the Karaf home,
 * and is driven by calling generate() once the URL and optional settings are set.
 */
@Deprecated(forRemoval = true, since = "1.10")
public class AlreviaOpenApiGeneratorDeprecated {
	private static final Logger log = LoggerFactory.getLogger(AlreviaOpenApiGeneratorDeprecated.class);

	/**
	 * Status values shared by the whole run and by each phase; isFinished treats only OK and
	 * FAILED as terminal.
	 */
	public static enum GENERATION_STATUS {
		NONE, IN_PROGRESS, OK, FAILED
	}

	/**
	 * Phase keys; the static block puts every phase except NONE into the default plan in the order
	 * listed here.
	 */
	public static enum GENERATION_PHASE {
		NONE, CHECK, GENERATE_JAVA, PARSE_JAVA, GENERATE_CLASSES
	}

	/**
	 * Lifecycle of a single phase, kept apart from its status so a phase can be DONE while still
	 * either OK or FAILED.
	 */
	public static enum GENERATION_PHASE_STATE {
		PRE_EXECUTE, IN_PROGRESS, DONE
	}

	/**
	 * Invoked synchronously on the generating thread, always with the same mutable
	 * GenerationResult, so a listener that keeps it sees later changes too.
	 */
	public static interface GenerationCallback {
		public void event(GenerationResult generationResult);
	}

	/**
	 * Common holder for a status, the exceptions collected so far and a free-form property map
	 * used to pass values between phases.
	 */
	public static abstract class AbstractResult {
		public GENERATION_STATUS status = GENERATION_STATUS.NONE;

		public List<Throwable> exceptions = new ArrayList<>();

		public Map<String, Object> properties = new HashMap<>();

		public AbstractResult status(GENERATION_STATUS newStatus) {
			this.status = newStatus;
			return this;
		}

		public boolean isOk() {
			return GENERATION_STATUS.OK.equals(status);
		}

		public boolean isFailed() {
			return GENERATION_STATUS.FAILED.equals(status);
		}

		public boolean isInProgress() {
			return GENERATION_STATUS.IN_PROGRESS.equals(status);
		}

		public boolean isFinished() {
			return isOk() || isFailed();
		}
	}

	/**
	 * Полный результат генерации
	 */
	public static class GenerationResult extends AbstractResult {
		public GENERATION_PHASE currentPhase = GENERATION_PHASE.NONE;
		/**
		 * Insertion order keeps phases in the order they first ran; putting the same phase again
		 * replaces its result without moving it.
		 */
		public Map<GENERATION_PHASE, PhaseResult> phases = new LinkedHashMap<>();
		/**
		 * Must be set before phaseStatus or its helpers are called, because they notify through
		 * it; generate() assigns it first.
		 */
		public AlreviaOpenApiGeneratorDeprecated generator;

		public GenerationResult phase(GENERATION_PHASE phase) {
			return phase(phase, new PhaseResult());
		}

		/**
		 * Registers a fresh result for the phase and makes it current, so currentPhaseResult and
		 * the phase* helpers act on it from then on.
		 */
		public GenerationResult phase(GENERATION_PHASE phase, PhaseResult phaseResult) {
			this.phases.put(phase, phaseResult);
			currentPhase = phase;

			return this;
		}

		/**
		 * Changes only the current phase's status, not the overall one, then notifies the
		 * callback.
		 */
		public GenerationResult phaseStatus(GENERATION_STATUS newStatus) {
			this.currentPhaseResult().status = newStatus;
			this.generator.callback(this);
			return this;
		}

		public GenerationResult phaseInProgress() {
			this.currentPhaseResult().state(GENERATION_PHASE_STATE.IN_PROGRESS);
			return phaseStatus(GENERATION_STATUS.IN_PROGRESS);
		}

		public GenerationResult phaseOk() {
			this.currentPhaseResult().state(GENERATION_PHASE_STATE.DONE);
			return phaseStatus(GENERATION_STATUS.OK);
		}

		public GenerationResult phaseFailed() {
			this.currentPhaseResult().state(GENERATION_PHASE_STATE.DONE);
			return phaseStatus(GENERATION_STATUS.FAILED);
		}

		public PhaseResult currentPhaseResult() {
			return this.phases.get(this.currentPhase);
		}

		/**
		 * Reads the status of whichever phase was registered last, which is NONE until a processor
		 * starts.
		 */
		public boolean isCurrentPhaseOk() {
			return this.currentPhase != null && this.currentPhaseResult().status.equals(GENERATION_STATUS.OK);
		}
	}

	/**
	 * Результат одной фазы генерации
	 */
	public static class PhaseResult extends AbstractResult {
		public List<Object> resultObjects = new ArrayList<>();
		public GENERATION_PHASE_STATE currentState = GENERATION_PHASE_STATE.PRE_EXECUTE;

		public PhaseResult state(GENERATION_PHASE_STATE state) {
			this.currentState = state;
			return this;
		}
	}

	/**
	 * One processor instance runs one phase; generate() creates a new one per phase through its
	 * public no-argument constructor.
	 */
	protected static abstract class PhaseProcessor {
		protected AlreviaOpenApiGeneratorDeprecated generator;
		protected GenerationResult generationResult;

		/**
		 * Stores the generator and shared result before anything else because execute, doExecute
		 * and failWithException all read these fields.
		 */
		public void process(AlreviaOpenApiGeneratorDeprecated generator, GenerationResult generationResult) {
			this.generator = generator;
			this.generationResult = generationResult;
			this.generationResult.phase(getPhase());
			this.generator.callback(this.generationResult);
			execute();
		}

		protected abstract GENERATION_PHASE getPhase();

		/**
		 * Wraps doExecute with IN_PROGRESS and DONE notifications; DONE is set afterwards even
		 * when doExecute has already failed the phase, so listeners get one more event in that
		 * case.
		 */
		protected void execute() {
			generationResult.currentPhaseResult().state(GENERATION_PHASE_STATE.IN_PROGRESS);
			generator.callback(generationResult);
			doExecute();
			generationResult.currentPhaseResult().state(GENERATION_PHASE_STATE.DONE);
			generator.callback(generationResult);
		}

		protected abstract void doExecute();

		/**
		 * Records the error in both the overall and the phase lists and marks the phase FAILED;
		 * generate() then sees FAILED and stops the plan.
		 */
		protected void failWithException(Throwable e) {
			generationResult.exceptions.add(e);
			generationResult.currentPhaseResult().exceptions.add(e);
			generationResult.currentPhaseResult().state(GENERATION_PHASE_STATE.DONE);
			generationResult.phaseFailed();
			generator.callback(generationResult);
		}
	}

	protected static class CheckPhaseProcessor extends PhaseProcessor {
		// public constructor is required for instantiation via getConstructor()
		public CheckPhaseProcessor() {
		}

		@Override
		protected GENERATION_PHASE getPhase() {
			return GENERATION_PHASE.CHECK;
		}

		/**
		 * Reads the specification with no authorization values and no parse options; a null model
		 * means it could not be read.
		 */
		@Override
		protected void doExecute() {
			this.generationResult.currentPhaseResult().status(GENERATION_STATUS.IN_PROGRESS);
			SwaggerParseResult result = new OpenAPIV3Parser().readLocation(this.generator.getUrl(), null, null);
			OpenAPI api = result.getOpenAPI();
			if (api != null) {
				this.generationResult.currentPhaseResult().properties.put("api", api);
				this.generationResult.properties.put("api", api);
				this.generationResult.currentPhaseResult().status(GENERATION_STATUS.OK);
			} else {
				// Only the status is set here and no exception is recorded, so the run fails with
				// an empty exceptions list for this phase.
				this.generationResult.currentPhaseResult().status(GENERATION_STATUS.FAILED);
			}
		}
	}

	protected static class GenerateJavaPhaseProcessor extends PhaseProcessor {
		public GenerateJavaPhaseProcessor() {
		}

		@Override
		protected GENERATION_PHASE getPhase() {
			return GENERATION_PHASE.GENERATE_JAVA;
		}

		@Override
		protected void doExecute() {
			// Creates the working folder here, so PARSE_JAVA and GENERATE_CLASSES, which read
			// targetDir, need this phase to have run earlier in the plan.
			this.generationResult.generator.initializeRootFolder();

			generationResult.phaseInProgress();
			CodegenConfigurator configurator = new CodegenConfigurator();

			// Default package example: title "unknown_api" and version "1_0_0" give
			// "alrevia.openapi.unknown_api.v_1_0_0", with models in
			// "alrevia.openapi.unknown_api.v_1_0_0.model".
			if (!CommonUtils.isValid(this.generator.getApiPackage())) {
				this.generator.setApiPackage(
						"alrevia.openapi." + this.generator.apiTitleConverted + ".v_" + this.generator.apiVersionConverted);
			}
			if (!CommonUtils.isValid(this.generator.getModelPackage())) {
				this.generator.setModelPackage(this.generator.apiPackage + ".model");
			}
			configurator.setApiPackage(this.generator.apiPackage);
			configurator.setModelPackage(this.generator.modelPackage);
			configurator.setGeneratorName("jaxrs-cxf");
			// With karaf.home "/opt/k" the sources go to /opt/k/temp/<rootFolder>/sources.
			configurator.setOutputDir(Paths.get(this.generator.targetDir.getAbsolutePath(), "sources").toFile()
					.getAbsolutePath());
			configurator.setInputSpec(this.generator.getUrl());

			try {
				ClientOptInput clientOptInput = configurator.toClientOptInput();
				Generator codeGenerator = new DefaultGenerator(false);
				codeGenerator.opts(clientOptInput);
				codeGenerator.generate();

				// Stored relative to targetDir; PARSE_JAVA joins it back onto targetDir to find
				// the generated sources.
				generationResult.properties.put("generator.java.source.path", "sources/src/gen/java");

				generationResult.phaseOk();
			} catch (Exception e) {
				AlreviaOpenApiGeneratorDeprecated.log.error("openapi-generator finished with exception", e);
				failWithException(e);
			}
		}
	}

	protected static class ParseJavaPhaseProcessor extends PhaseProcessor {
		public ParseJavaPhaseProcessor() {
		}

		@Override
		protected GENERATION_PHASE getPhase() {
			return GENERATION_PHASE.PARSE_JAVA;
		}

		@Override
		protected void doExecute() {
			// Root that JavaParser resolves package-relative paths against, e.g.
			// <targetDir>/sources/src/gen/java.
			String sourceRootFolder = Paths.get(this.generator.targetDir.getAbsolutePath(),
					generationResult.properties.get("generator.java.source.path").toString()).toAbsolutePath()
					.toString();
			// Turns a package into a folder path, e.g. "alrevia.openapi.unknown_api.v_1_0_0"
			// becomes "alrevia/openapi/unknown_api/v_1_0_0".
			String apiPackageFolder = this.generator.apiPackage.replace('.', '/');
			String modelPackageFolder = this.generator.modelPackage.replace('.', '/');

			String apiFolder = Paths.get(sourceRootFolder, apiPackageFolder).toAbsolutePath().toString();
			String modelFolder = Paths.get(sourceRootFolder, modelPackageFolder).toAbsolutePath().toString();

			File apiFolderFile = new File(apiFolder);
			// listFiles returns null when the folder is missing; both loops below check for
			// that.
			File[] apis = apiFolderFile
					.listFiles((dir, name) -> dir.getAbsolutePath().equals(apiFolderFile.getAbsolutePath())
							&& name.endsWith(".java"));

			File modelFolderFile = new File(modelFolder);
			File[] models = modelFolderFile
					.listFiles((dir, name) -> dir.getAbsolutePath().equals(modelFolderFile.getAbsolutePath())
							&& name.endsWith(".java"));

			String parsedRootFolder = Paths
					.get(this.generator.targetDir.getAbsolutePath(), "parsed").toAbsolutePath().toString();

			// Failure to create the folders is only logged; the later Files.write calls then throw
			// IOException and fail the phase.
			try {
				Files.createDirectories(Paths.get(parsedRootFolder));
				Files.createDirectories(Paths.get(parsedRootFolder, "model"));
			} catch (IOException e) {
				AlreviaOpenApiGeneratorDeprecated.log.error("Error creating directories", e);
			}

			SourceRoot sourceRoot = new SourceRoot(Paths.get(sourceRootFolder));
			JavaParserJsonSerializer serializer = new JavaParserJsonSerializer();
			String targetPath;
			List<CompilationUnit> apiCUs = new ArrayList<>();
			List<CompilationUnit> modelCUs = new ArrayList<>();
			// The first IOException ends the phase without phaseOk; JSON files already written
			// stay on disk.
			for (int i = 0; apis != null && i < apis.length; i++) {
				targetPath = Paths.get(parsedRootFolder, apis[i].getName() + ".json").toAbsolutePath().toString();
				try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
					// SourceRoot.parse looks up the file under the root using the package's folder
					// path plus the file name.
					CompilationUnit cu = sourceRoot.parse(this.generator.apiPackage, apis[i].getName());
					apiCUs.add(cu);
					JsonGenerator generator = Json.createGeneratorFactory(null).createGenerator(bos);
					serializer.serialize(cu, generator);
					// CREATE with TRUNCATE_EXISTING replaces an existing file completely, so no
					// old bytes remain at the
					// end.
					Files.write(Paths.get(targetPath), bos.toByteArray(), StandardOpenOption.CREATE,
							StandardOpenOption.TRUNCATE_EXISTING);
				} catch (IOException e) {
					AlreviaOpenApiGeneratorDeprecated.log.error("javaparser finished with exception", e);
					failWithException(e);
					return;
				}
			}

			// The model key is stored only when at least one model file exists; GENERATE_CLASSES
			// falls back to an empty list otherwise.
			if (models != null && models.length > 0) {
				for (int j = 0; j < models.length; j++) {
					targetPath = Paths.get(parsedRootFolder, "model", models[j].getName() + ".json").toAbsolutePath()
							.toString();
					try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
						CompilationUnit cu = sourceRoot.parse(this.generator.modelPackage, models[j].getName());
						modelCUs.add(cu);
						JsonGenerator generator = Json.createGeneratorFactory(null).createGenerator(bos);
						serializer.serialize(cu, generator);
						Files.write(Paths.get(targetPath), bos.toByteArray(), StandardOpenOption.CREATE,
								StandardOpenOption.TRUNCATE_EXISTING);
					} catch (IOException e) {
						AlreviaOpenApiGeneratorDeprecated.log.error("javaparser finished with exception", e);
						failWithException(e);
						return;
					}
				}
				generationResult.properties.put("parser.cu.model", modelCUs);
			}

			generationResult.properties.put("parser.java.path", parsedRootFolder);
			// Stored even when empty, so the next phase always finds an API list after a
			// successful parse.
			generationResult.properties.put("parser.cu.api", apiCUs);
			generationResult.phaseOk();
		}
	}

	protected static class GenerateClassesPhaseProcessor extends PhaseProcessor {
		public GenerateClassesPhaseProcessor() {
		}

		@Override
		protected GENERATION_PHASE getPhase() {
			return GENERATION_PHASE.GENERATE_CLASSES;
		}

		@Override
		protected void doExecute() {
			// Defaults to empty lists so a plan without PARSE_JAVA, or one that found no models,
			// still converts what is there.
			List<CompilationUnit> apiCUs = (List<CompilationUnit>) generationResult.properties.getOrDefault("parser.cu.api", Collections.emptyList());
			List<CompilationUnit> modelCUs = (List<CompilationUnit>) generationResult.properties.getOrDefault("parser.cu.model", Collections.emptyList());

			try {
				String classesRootFolder = Paths.get(this.generator.targetDir.getAbsolutePath(), "classes")
						.toString();

				Files.createDirectories(Paths.get(classesRootFolder));

				Cu2JaConverter converter = new Cu2JaConverter();

				List<String> modelClassesImports = new ArrayList<>();

				// Builds fully qualified model names, e.g.
				// "alrevia.openapi.unknown_api.v_1_0_0.model.Pet"; a unit with no package or
				// primary type throws from get() and the catch below fails the phase.
				for (CompilationUnit cu : modelCUs) {
					modelClassesImports.add(cu.getPackageDeclaration().get().getName().asString() + "."
							+ cu.getPrimaryType().get().getNameAsString());
				}

				List<CtClass> modelClasses = new ArrayList<>();
				List<CtClass> apiClasses = new ArrayList<>();


				// Imports are reset before each unit so every model and API class sees exactly the
				// full set of model imports and nothing from the previous unit.
				for (CompilationUnit cu : modelCUs) {
					converter.clearImports();
					for (String s : modelClassesImports) {
						converter.addImport(s);
					}
					modelClasses.add(converter.convert(cu));
				}

				// API units are converted after all models, with the same model imports added.
				for (CompilationUnit cu : apiCUs) {
					converter.clearImports();
					for (String s : modelClassesImports) {
						converter.addImport(s);
					}
					apiClasses.add(converter.convert(cu));
				}

				List<String> apiClassesFinal = new ArrayList<>();
				List<String> modelClassesFinal = new ArrayList<>();

				for (CtClass ctClass : modelClasses) {
					// A null from the converter is skipped, so that unit is absent from both the
					// class files and the reported names.
					if (ctClass == null){
						continue;
					}
					// javassist writes the class file into package subfolders below the given
					// root.
					ctClass.writeFile(classesRootFolder);
					modelClassesFinal.add(ctClass.getName());
				}

				for (CtClass ctClass : apiClasses) {
					if (ctClass == null){
						continue;
					}
					ctClass.writeFile(classesRootFolder);
					apiClassesFinal.add(ctClass.getName());
				}

				// Lists only the classes actually written, which can be fewer than the parsed
				// units.
				generationResult.properties.put("classes.path", classesRootFolder);
				generationResult.properties.put("classes.api", apiClassesFinal);
				generationResult.properties.put("classes.model", modelClassesFinal);

				generationResult.phaseOk();
			} catch (Exception e) {
				AlreviaOpenApiGeneratorDeprecated.log.error("javassist finished with exception", e);
				failWithException(e);
				return;
			}
		}
	}


	/**
	 * Every phase placed in a plan needs an entry here; the class must have a public no-argument
	 * constructor.
	 */
	protected static Map<GENERATION_PHASE, Class<? extends PhaseProcessor>> processorMap = new HashMap<>();
	protected static List<GENERATION_PHASE> defaultPlan = new LinkedList<>();

	static {
		processorMap.put(GENERATION_PHASE.CHECK, CheckPhaseProcessor.class);
		processorMap.put(GENERATION_PHASE.GENERATE_JAVA, GenerateJavaPhaseProcessor.class);
		processorMap.put(GENERATION_PHASE.PARSE_JAVA, ParseJavaPhaseProcessor.class);
		processorMap.put(GENERATION_PHASE.GENERATE_CLASSES, GenerateClassesPhaseProcessor.class);

		defaultPlan.add(GENERATION_PHASE.CHECK);
		defaultPlan.add(GENERATION_PHASE.GENERATE_JAVA);
		defaultPlan.add(GENERATION_PHASE.PARSE_JAVA);
		defaultPlan.add(GENERATION_PHASE.GENERATE_CLASSES);
	}

	protected String url;
	/**
	 * Random name for this instance's folder under <karaf.home>/temp; change it with setRootFolder
	 * before GENERATE_JAVA runs.
	 */
	protected String rootFolder = UUID.randomUUID().toString();
	protected SwaggerParseResult parseResult;
	/**
	 * Used with apiVersionConverted to build the default package names when none are set.
	 */
	protected String apiTitleConverted = "unknown_api";
	protected String apiVersionConverted = "1_0_0";
	protected String apiPackage;
	protected String modelPackage;
	/**
	 * Refers to the shared static list rather than a copy, so changing the list returned by
	 * getExecutionPlan changes the default plan for every instance that has not set its own.
	 */
	protected List<GENERATION_PHASE> executionPlan = defaultPlan;
	protected GenerationCallback callback;
	/**
	 * A single result per instance; a second generate() call reuses its phase map, properties and
	 * exceptions.
	 */
	protected GenerationResult result = new GenerationResult();
	/**
	 * Stays null until initializeRootFolder runs in GENERATE_JAVA; clean() and getTargetDir depend
	 * on that.
	 */
	protected File targetDir = null;

	public GenerationResult generate() {
		this.result.generator = this;
		// Registering NONE gives currentPhaseResult a target before the first processor runs,
		// which the instantiation-failure path below relies on.
		this.result.phase(GENERATION_PHASE.NONE).status(GENERATION_STATUS.NONE);
		callback(this.result);

		// With a null plan no phase runs and the result is returned with status NONE.
		if (executionPlan != null) {
			this.result.status(GENERATION_STATUS.IN_PROGRESS);
			callback(this.result);

			for (GENERATION_PHASE phase : executionPlan) {
				PhaseProcessor processor;
				try {
					processor = (PhaseProcessor) processorMap.get(phase).getConstructor().newInstance();
				} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
						| InvocationTargetException | NoSuchMethodException | SecurityException e) {
					// The failing phase has not been registered yet, so the exception is attached
					// to the previous phase's result, or to NONE's for the first phase.
					this.result.currentPhaseResult().exceptions.add(e);
					this.result.exceptions.add(e);
					this.result.status(GENERATION_STATUS.FAILED);
					callback(this.result);
					return this.result;
				}
				processor.process(this, this.result);
				// Stops at the first failed phase, so later phases never run and their outputs are
				// absent from the properties.
				if (this.result.currentPhaseResult().status.equals(GENERATION_STATUS.FAILED)) {
					this.result.status(GENERATION_STATUS.FAILED);
					callback(this.result);
					return this.result;
				}
			}
			this.result.status(GENERATION_STATUS.OK);
			callback(this.result);
		}

		return this.result;
	}

	/**
	 * Runs only once per instance; it needs the karaf.home system property, and for example
	 * "/opt/k" with root "abc" gives /opt/k/temp/abc.
	 */
	protected void initializeRootFolder() {
		if (targetDir != null) {
			return;
		}
		Path target = Paths.get(System.getProperty("karaf.home"), "temp", rootFolder);
		targetDir = target.toFile();
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}
	}

	/**
	 * Removes the whole working tree, including sources, parsed and classes; errors are only
	 * logged and targetDir keeps its value.
	 */
	public void clean() {
		if (targetDir == null) {
			return;
		}
		try {
			FileUtils.deleteDirectory(targetDir);
		} catch (IOException e) {
			AlreviaOpenApiGeneratorDeprecated.log.error("Failed deleting [" + targetDir.getAbsolutePath() + "]", e);
		}
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(String rootFolder) {
		this.rootFolder = rootFolder;
	}

	public SwaggerParseResult getParseResult() {
		return parseResult;
	}

	public GenerationCallback getCallback() {
		return callback;
	}

	public void setCallback(GenerationCallback callback) {
		this.callback = callback;
	}

	/**
	 * With no callback set, events are silently dropped.
	 */
	public void callback(GenerationResult generationResult) {
		if (callback != null) {
			callback.event(generationResult);
		}
	}

	public List<GENERATION_PHASE> getExecutionPlan() {
		return executionPlan;
	}

	public void setExecutionPlan(List<GENERATION_PHASE> executionPlan) {
		this.executionPlan = executionPlan;
	}

	public String getApiTitleConverted() {
		return apiTitleConverted;
	}

	public void setApiTitleConverted(String apiTitleConverted) {
		this.apiTitleConverted = apiTitleConverted;
	}

	public String getApiVersionConverted() {
		return apiVersionConverted;
	}

	public void setApiVersionConverted(String apiVersionConverted) {
		this.apiVersionConverted = apiVersionConverted;
	}

	public String getApiPackage() {
		return apiPackage;
	}

	public void setApiPackage(String apiPackage) {
		this.apiPackage = apiPackage;
	}

	public String getModelPackage() {
		return modelPackage;
	}

	public void setModelPackage(String modelPackage) {
		this.modelPackage = modelPackage;
	}

	/**
	 * Returns null until GENERATE_JAVA has created the working folder.
	 */
	public File getTargetDir() {
		return targetDir;
	}


}
