/*
 * Repo plus a jar directory name; Lombok equality and toString include Repo's fields.
 */
package by.dalbera.util.model.download;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class JarRepo extends Repo {

    private String jarDirectoryName;
}
