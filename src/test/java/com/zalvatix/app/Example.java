package com.zalvatix.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): MainActivity in its host, fed the page's calls from the file of JSON
 * lines named by -Dcalls; prints each answer and event sent back to the page, one line each.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() throws Exception {
    Host host = new Host();
    for (String call : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (call.isBlank()) continue;
      for (JSONObject reply : host.post(call)) System.out.println(reply);
    }
  }
}
