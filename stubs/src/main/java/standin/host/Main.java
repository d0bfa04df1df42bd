// Stand-in for Confluence's start-up: starts the stand-in host with the plugin jars given.
package standin.host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class Main {

  private static final String USAGE =
      "usage: standin.host.Main [--port N (8090)] [--seed seed.json] [--home dir] [--cluster-nodes this,other...] plugin.jar...";

  private Main() {
  }

  public static void main(String[] args) throws Exception {
    int port = 8090;
    Path seed = null;
    Path home = null;
    List<String> clusterNodes = List.of();
    List<Path> plugins = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--port" -> port = Integer.parseInt(value(args, ++i));
        case "--seed" -> seed = Path.of(value(args, ++i));
        case "--home" -> home = Path.of(value(args, ++i));
        case "--cluster-nodes" -> clusterNodes = List.of(value(args, ++i).split(","));
        case "-h", "--help" -> {
          System.out.println(USAGE);
          return;
        }
        default -> plugins.add(Path.of(args[i]));
      }
    }
    // Without --home, each run gets a new temporary home, so nothing from earlier runs is kept.
    // Confluence, by contrast, always runs on one configured home directory.
    if (home == null) {
      home = Files.createTempDirectory("standin-confluence");
    }
    StandInHost host = StandInHost.start(port, seed, home, plugins, clusterNodes);
    System.out.println("Stand-in Confluence running at " + host.baseUrl() + " (home " + home + "); Ctrl-C stops it.");
    CountDownLatch stopped = new CountDownLatch(1);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      host.stop();
      stopped.countDown();
    }));
    stopped.await();
  }

  private static String value(String[] args, int i) {
    if (i >= args.length) {
      throw new IllegalArgumentException(USAGE);
    }
    return args[i];
  }
}
