/*
 * Describes a firmware file whose name encodes its name, id, major, minor and an optional patch,
 * all separated by underscores. The display name is the name plus a formatted version. Names the
 * pattern rejects, or that fail to parse, are logged and leave path null. getVersion and
 * getVersionAsNumber treat a null patch as "no patch part".
 */
package org.openjfx.programmerfx.models;

import java.io.File;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FwItemModel {
  private static final Logger log = LoggerFactory.getLogger(FwItemModel.class);

  protected File path = null;

  protected StringProperty filename = new SimpleStringProperty();
  protected StringProperty name = new SimpleStringProperty();
  protected StringProperty displayname = new SimpleStringProperty();
  protected IntegerProperty id = new SimpleIntegerProperty();
  protected IntegerProperty major = new SimpleIntegerProperty();
  protected IntegerProperty minor = new SimpleIntegerProperty();
  protected IntegerProperty patch = new SimpleIntegerProperty();

  public FwItemModel() {}

  public FwItemModel(File fs, String filename) {

    // Rejects names ending in ".special" or ".2": the lookahead after each character fails if the
    // rest ends that way.
    if (filename.matches("^(.(?!.*\\.special$|\\.2$))*$")) {
      try {
        // "fw_12_1_4_7" gives name fw, id 12, major 1, minor 4, patch 7. The numeric parts must be
        // plain integers, so "fw_12_1_4.bin" fails to parse and is ignored.
        String[] temp = filename.split("_");
        this.name.setValue(temp[0].toString());
        this.id.set(Integer.parseInt(temp[1]));
        this.major.set(Integer.parseInt(temp[2]));
        this.minor.set(Integer.parseInt(temp[3]));
        if (temp.length > 4) {
          this.patch.set(Integer.parseInt(temp[4]));
        } else {
          // The patch property is replaced by null, and the version methods test for that null to
          // drop the patch part.
          this.patch = null;
        }
        this.path = fs;
        this.filename.set(filename);
        this.displayname.set(this.name.getValue() + " " + getVersion());
      } catch (Exception e) {
        // Fields set before the failing part, such as name or id, keep their values, but path and
        // filename stay unset.
        log.info(String.format("Ignoring file (%s) - no firmware ...", filename));
      }
    } else {
      log.info(String.format("Ignoring file (%s) - special firmware file ...", filename));
    }
  }

  public File getFile() {
    return path;
  }

  public int getId() {
    return this.id.getValue();
  }

  public String getFilename() {
    return filename.getValue();
  }

  public String getName() {
    return this.name.getValue();
  }


  public String getVersion() {
    if (patch == null) {
      // Major 1 and minor 4 give "v01.04". With patch 7 the result is "v01.04.07".
      return String.format("v%02d.%02d", major.get(), minor.get()).toString();
    } else {
      return String.format("v%02d.%02d.%02d", major.get(), minor.get(), patch.get()).toString();
    }
  }

  public String getVersionAsNumber() {
    if (patch == null) {
      // Without a patch the last pair is "00", so 1.4 gives "010400" and 1.4.7 gives "010407".
      // This keeps both forms six digits for comparison.
      return String.format("%02d%02d00", major.get(), minor.get()).toString();
    } else {
      return String.format("%02d%02d%02d", major.get(), minor.get(), patch.get()).toString();
    }
  }

  public String getDisplayName() {
    return this.displayname.getValue();
  }


}
