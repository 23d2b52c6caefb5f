/*
 * Holds a list of DccRecord entries and stores it as pretty-printed UTF-8 JSON through Gson. read
 * returns a new instance parsed from the file instead of filling this one. write serializes its
 * argument, not this.
 */
package org.openjfx.programmerfx.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DccRecords {

  private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

  private List<DccRecord> loks;

  /**
   * Starts with an empty list, so a freshly built instance has no null list.
   */
  public DccRecords() {
    this.setLoks(new ArrayList<>());
  }

  public DccRecords read(String filename) throws IOException {
    return gson.fromJson(new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8), DccRecords.class);
  }

  public void write(String filename, DccRecords dccRecords) throws Exception {
    try (OutputStreamWriter out =
        new OutputStreamWriter(new FileOutputStream(Paths.get(filename).toFile()), StandardCharsets.UTF_8)) {
      out.write(gson.toJson(dccRecords));
    }
  }
}
