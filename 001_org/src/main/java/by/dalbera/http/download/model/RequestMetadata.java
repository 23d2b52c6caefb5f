package by.dalbera.http.download.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Outcome of a request: URL, HTTP status and content length (-1 if unknown).
 */
@Data
@AllArgsConstructor
public class RequestMetadata {

    private String url;

    private int status;

    private long size;
}
