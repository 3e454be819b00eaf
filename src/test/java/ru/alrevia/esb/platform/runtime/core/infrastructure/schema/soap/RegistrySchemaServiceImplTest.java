/*
 * Stores XSL text through the schema registry service and reads it back. The save helper first
 * loads the bytes, which gives the new resource id. It then attaches a name, path, version and
 * namespace to that id. The first test looks the entry up by name, full name, full path and path
 * prefix, then removes it. The second test hands the registry's resource service to
 * XslUrlResolver, so a transformer fetches an imported stylesheet from the store.
 */
package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.impl.ResourceServiceImpl;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.resolver.resource.XslUrlResolver;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.GetResourceInfoListByFullNameRequest;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.GetResourceInfoListByFullPathRequest;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.GetResourceInfoListByNameRequest;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.GetResourceInfoListByPathRequest;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.LoadResourceType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.ResourceInfoFullType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.ResourceInfoType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.mapper.ResourceMapperImpl;

/**
 * The schema registry's SOAP service over its Hibernate store on an in-memory H2 database, and an
 * XSL transformation whose xsl:import is resolved from the registry.
 */
class RegistrySchemaServiceImplTest {

    /**
     * A stylesheet holding only the named template greet, which prints Hello followed by the
     * person's name; this is the text stored in the registry.
     */
    private static final String COMMON = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:template name=\"greet\">Hello, <xsl:value-of select=\"/person/name\"/></xsl:template></xsl:stylesheet>";
    /**
     * Imports common.xsl by a bare name, so compiling it depends on the URI resolver. It calls
     * greet from the root template and writes text output.
     */
    private static final String MAIN = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:import href=\"common.xsl\"/><xsl:output method=\"text\"/>"
            + "<xsl:template match=\"/\"><xsl:call-template name=\"greet\"/></xsl:template></xsl:stylesheet>";

    private SessionFactory sessionFactory;
    private ResourceServiceImpl resourceService;
    /**
     * JUnit makes a new test instance for each test, so every test gets a new service, and setUp
     * wires it to a fresh resource service.
     */
    private final RegistrySchemaServiceImpl service = new RegistrySchemaServiceImpl();

    @BeforeEach
    void setUp() {
        // configure() reads the default Hibernate configuration from the classpath, and only the
        // URL and the schema mode are overridden. With create-drop, the tables are built here and
        // dropped when tearDown closes the factory, so no data carries over between tests.
        sessionFactory = new Configuration().configure()
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:registry")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .buildSessionFactory();
        resourceService = new ResourceServiceImpl();
        resourceService.setSessionFactory(sessionFactory);
        service.setResourceService(resourceService);
        service.setResourceMapper(new ResourceMapperImpl());
    }

    @AfterEach
    void tearDown() {
        sessionFactory.close();
    }

    /**
     * Stores text as a resource and returns its id. The bytes are loaded first because
     * loadResource returns the new id as a string, and the info record needs that id.
     */
    private long save(String name, String path, String text) {
        LoadResourceType resource = new LoadResourceType();
        resource.setResourceValue(text.getBytes(StandardCharsets.UTF_8));
        long id = Long.parseLong(service.loadResource(resource, "admin"));
        ResourceInfoType info = new ResourceInfoType();
        info.setName(name);
        info.setPath(path);
        info.setIdResource(id);
        info.setVersion("1.0");
        info.setNamespace("urn:" + name);
        info.setDescription(name);
        service.loadResourceInfo(info, "admin");
        return id;
    }

    @Test
    void savedSchemaIsListedByNamePathAndFullName() {
        long id = save("common.xsl", "xsl/shared", COMMON);

        GetResourceInfoListByNameRequest byName = new GetResourceInfoListByNameRequest();
        byName.setName("common.xsl");
        List<ResourceInfoFullType> found = service.getResourceInfoListByName(byName).getResourceInfoFullType();
        assertEquals(1, found.size());
        // The path is stored as xsl/shared but read back with a trailing slash, as xsl/shared/.
        assertEquals("xsl/shared/", found.get(0).getPath());
        assertEquals(COMMON, new String(service.getResource(id).getResourceValue(), StandardCharsets.UTF_8));

        GetResourceInfoListByFullNameRequest byFullName = new GetResourceInfoListByFullNameRequest();
        // The full name is the path and the name joined by a slash.
        byFullName.setFullName("xsl/shared/common.xsl");
        assertEquals(1, service.getResourceInfoListByFullName(byFullName).getResourceInfoFullType().size());
        GetResourceInfoListByFullPathRequest byFullPath = new GetResourceInfoListByFullPathRequest();
        byFullPath.setPath("xsl/shared");
        assertEquals(1, service.getResourceInfoListByFullPath(byFullPath).getResourceInfoFullType().size());
        GetResourceInfoListByPathRequest byPath = new GetResourceInfoListByPathRequest();
        // The plain path lookup matches by prefix, so xsl/ reaches the entry stored under
        // xsl/shared.
        byPath.setPath("xsl/");
        assertEquals(1, service.getResourceInfoListByPath(byPath).getResourceInfoFullType().size());
        // The full path lookup needs the whole path, so xsl alone finds nothing.
        byFullPath.setPath("xsl");
        assertTrue(service.getResourceInfoListByFullPath(byFullPath).getResourceInfoFullType().isEmpty());

        // Removal goes by the id of the info record, not by the resource id returned from save,
        // and takes that id as a string.
        service.removeResourceInfo(String.valueOf(found.get(0).getId()));
        assertTrue(service.getResourceInfoListByName(byName).getResourceInfoFullType().isEmpty());
    }

    @Test
    void xslImportsAreResolvedFromTheRegistry() throws Exception {
        // Stored under the path xsl, while MAIN imports it by the bare name common.xsl; the
        // expected output shows the resolver finds it by that name.
        save("common.xsl", "xsl", COMMON);
        XslUrlResolver resolver = new XslUrlResolver();
        resolver.setResourceService(resourceService);
        TransformerFactory factory = TransformerFactory.newInstance();
        // While compiling MAIN, the factory passes the href of each xsl:import to this resolver.
        factory.setURIResolver(resolver);

        Transformer transformer = factory.newTransformer(new StreamSource(new StringReader(MAIN)));
        StringWriter out = new StringWriter();
        transformer.transform(new StreamSource(new StringReader("<person><name>Ann</name></person>")), new StreamResult(out));

        assertEquals("Hello, Ann", out.toString());
        // A name with no stored resource gives null, which JAXP reads as leaving resolution to the
        // processor's default.
        assertNull(resolver.resolve("missing.xsl", null));
    }
}
