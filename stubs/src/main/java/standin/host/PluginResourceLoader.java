// Stand-in for part of Confluence's host: Velocity reads a plugin's templates through the
// plugin's own class loader.
package standin.host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ExtProperties;

class PluginResourceLoader extends ResourceLoader {

  private final ClassLoader classLoader;

  PluginResourceLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  @Override
  public void init(ExtProperties configuration) {
  }

  @Override
  public Reader getResourceReader(String source, String encoding) {
    InputStream in = classLoader.getResourceAsStream(LoadedPlugin.stripSlash(source));
    if (in == null) {
      throw new ResourceNotFoundException("No template " + source);
    }
    return new InputStreamReader(in, encoding == null ? StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(encoding));
  }

  @Override
  public boolean isSourceModified(Resource resource) {
    return false;
  }

  @Override
  public long getLastModified(Resource resource) {
    return 0;
  }
}
