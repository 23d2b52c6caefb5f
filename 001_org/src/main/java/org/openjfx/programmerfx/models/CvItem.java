/*
 * Pairs a CV index with its value. Lombok @Data adds the accessors, and the constructor requires
 * both numbers.
 */
package org.openjfx.programmerfx.models;

import lombok.Data;
import lombok.NonNull;

@Data
public class CvItem {
    /**
     * CV index
     */
    @NonNull private int cv;

    /**
     * CV value
     */
    @NonNull private int value;

    public CvItem(@NonNull int cv, @NonNull int value) {
        this.cv = cv;
        this.value = value;
    }
}
