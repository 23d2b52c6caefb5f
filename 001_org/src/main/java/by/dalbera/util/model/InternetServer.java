/*
 * Lombok data holder for a server's availability flag and its response time.
 */
package by.dalbera.util.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class InternetServer {

    private boolean available;

    private long responseTime;
}
