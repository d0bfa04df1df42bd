// Stand-in for part of Confluence's host: reads a plugin (a jar, or a class folder in tests),
// gives it a class loader of its own and parses its atlassian-plugin.xml.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

final class PluginLoader {

  static final String DESCRIPTOR = "atlassian-plugin.xml";

  private PluginLoader() {
  }

  static LoadedPlugin load(Path location, ClassLoader parent) throws Exception {
    location = location.toAbsolutePath().normalize();
    List<URL> libraries = new ArrayList<>();
    List<String> classNames;
    if (Files.isDirectory(location)) {
      classNames = classNamesInFolder(location);
    } else {
      classNames = classNamesInJar(location);
      // Libraries come from a lib folder next to the jar. Confluence's plugin framework instead
      // reads a bundled plugin's libraries from META-INF/lib inside the jar, and a class-folder
      // plugin gets no libraries at all here.
      Path lib = location.getParent().resolve("lib");
      if (Files.isDirectory(lib)) {
        try (Stream<Path> jars = Files.list(lib)) {
          for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
            libraries.add(jar.toUri().toURL());
          }
        }
      }
    }
    PluginClassLoader loader = new PluginClassLoader(location.toUri().toURL(),
        libraries.toArray(new URL[0]), parent);
    URL descriptor = loader.getResource(DESCRIPTOR);
    if (descriptor == null) {
      throw new IllegalArgumentException("No " + DESCRIPTOR + " in " + location);
    }
    Element root;
    try (InputStream in = descriptor.openStream()) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(false);
      root = factory.newDocumentBuilder().parse(in).getDocumentElement();
    }
    return new LoadedPlugin(location, loader, root, classNames);
  }

  private static List<String> classNamesInFolder(Path folder) throws IOException {
    try (Stream<Path> files = Files.walk(folder)) {
      return files.filter(p -> p.toString().endsWith(".class"))
          .map(p -> folder.relativize(p).toString().replace('\\', '/'))
          .map(PluginLoader::className)
          .filter(name -> name != null)
          .sorted()
          .toList();
    }
  }

  private static List<String> classNamesInJar(Path jar) throws IOException {
    List<String> names = new ArrayList<>();
    try (JarFile file = new JarFile(jar.toFile())) {
      Enumeration<JarEntry> entries = file.entries();
      while (entries.hasMoreElements()) {
        String name = className(entries.nextElement().getName());
        if (name != null) {
          names.add(name);
        }
      }
    }
    names.sort(null);
    return names;
  }

  private static String className(String path) {
    if (!path.endsWith(".class") || path.endsWith("module-info.class")
        || path.endsWith("package-info.class") || path.startsWith("META-INF/")) {
      return null;
    }
    return path.substring(0, path.length() - ".class".length()).replace('/', '.');
  }
}
