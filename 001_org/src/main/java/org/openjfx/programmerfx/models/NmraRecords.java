/*
 * Holds a list of NmraItem entries and moves it to and from a UTF-8 JSON file using one shared,
 * pretty-printing Gson instance; Lombok's @Data supplies the accessors.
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
public class NmraRecords {

    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private List<NmraItem> manufakturer;

    public NmraRecords() {
        this.setManufakturer(new ArrayList<>());
    }

    /**
     * Returns a new object parsed from the file and leaves this instance untouched.
     */
    public NmraRecords read(String filename) throws IOException {
        return gson.fromJson(new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8), NmraRecords.class);
    }

    /**
     * Writes dccRecords rather than this instance, replacing any existing file contents.
     */
    public void write(String filename, NmraRecords dccRecords) throws Exception {
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(Paths.get(filename).toFile()), StandardCharsets.UTF_8)) {
            out.write(gson.toJson(dccRecords));
        }
    }
}
