// Stand-in for part of Confluence's host: the class loader of one plugin. The plugin's own
// classes (its jar or class folder) are loaded by this loader even when the host's class path
// holds them too (tests); its libraries (the jars in <jar dir>/lib/) and everything else come
// from the host first.
package standin.host;

import java.net.URL;
import java.net.URLClassLoader;

class PluginClassLoader extends URLClassLoader {

  static {
    registerAsParallelCapable();
  }

  private final URLClassLoader own;

  PluginClassLoader(URL location, URL[] libraries, ClassLoader parent) {
    super(libraries, parent);
    this.own = new URLClassLoader(new URL[] {location}, null);
    addURL(location);
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      Class<?> loaded = findLoadedClass(name);
      if (loaded == null && own.findResource(name.replace('.', '/') + ".class") != null) {
        loaded = findClass(name);
      }
      if (loaded == null) {
        return super.loadClass(name, resolve);
      }
      if (resolve) {
        resolveClass(loaded);
      }
      return loaded;
    }
  }

  @Override
  public URL getResource(String name) {
    URL url = own.findResource(name);
    return url != null ? url : super.getResource(name);
  }

  @Override
  public void close() throws java.io.IOException {
    own.close();
    super.close();
  }
}
