/*
 * Runs as a thread that reads a stream line by line until it ends, logging each line at debug
 * level prefixed with the stream type when logLines is set. It also collects the lines into one
 * string. That string is assigned only once the stream is exhausted, so getOutput returns null
 * before run finishes and also when reading fails.
 */
package com.cyririx.confluence.plugins.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamGobbler extends Thread {
  private final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.utils.StreamGobbler");
  private final InputStream stream;
  private final String streamType;
  private final boolean logLines;
  private String output;

  public StreamGobbler(InputStream stream, String streamType, boolean logLines) {
    this.stream = stream;
    this.streamType = streamType;
    this.logLines = logLines;
  }

  @Override
  public void run() {
    InputStreamReader inputStreamReader = new InputStreamReader(stream);
    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
    String line;
    try {
      StringBuilder sb = new StringBuilder();
      while ((line = bufferedReader.readLine()) != null) {
        if (logLines) logger.debug(streamType + ">" + line);
        // The separator goes only between lines, so lines "a" and "b" give "a" + separator + "b"
        // with no trailing separator, and an empty stream gives "".
        if (sb.length() > 0) sb.append(System.lineSeparator());
        sb.append(line);
      }
      output = sb.toString();
    } catch (IOException ioe) {
      logger.error("Failed to consume and display the input stream of type " + streamType + ".", ioe);
    }
  }

  public String getOutput() {
    return output;
  }
}
